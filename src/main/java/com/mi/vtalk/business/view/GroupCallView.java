/*
 * Runs the screen of a group voice or video call. It keeps one float view per participant, lays
 * the views out by count and mode, attaches engine video to them, and reacts to call-state,
 * member, engine and UI events. Call-state changes go through updateByCallState, which sets the
 * status text, runs the speaking or finishing steps, checks the engine join and rebuilds the
 * bottom buttons. Member events add views with addFloatView or drop them with removeUserByVuid,
 * and each change is followed by adjustMargin, which picks a layout; bindFloatView then attaches
 * or detaches video. The constructor runs onCreate, which calls onViewCreated, which ends with
 * init, so every view exists before the engine and layout are set up; onDestroy undoes the
 * registrations.
 */
package com.mi.vtalk.business.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.adapter.HorizontalRecyclerViewAdapter;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.cache.AvatarDataCache;
import com.mi.vtalk.business.cache.GroupCache;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.database.ChatMessageDao;
import com.mi.vtalk.business.database.GroupMemberDao;
import com.mi.vtalk.business.database.pojo.CallLog;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.database.pojo.GroupMember;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.emoji.SmileyParser;
import com.mi.vtalk.business.event.FontChangedEvent;
import com.mi.vtalk.business.fragment.ChooseMultiUserFragment;
import com.mi.vtalk.business.fragment.FragmentDataListener;
import com.mi.vtalk.business.fragment.MessageFeedsFragment;
import com.mi.vtalk.business.fragment.PhotoPickerFragment;
import com.mi.vtalk.business.manager.ImageCacheManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.model.PhotoUploadItem;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.KeyboardUtils;
import com.mi.vtalk.business.utils.NetAvailableUtils;
import com.mi.vtalk.business.utils.NotificationUtils;
import com.mi.vtalk.business.utils.StaticticsWorkerHelper;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.StatisticWorkerKey;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.utils.VoipLockUtils;
import com.mi.vtalk.business.utils.VoipMediaUtils;
import com.mi.vtalk.chat.ChatManager;
import com.mi.vtalk.controller.CallActionController;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.engine.EnginePluginManager;
import com.mi.vtalk.engine.EngineTypeUtils;
import com.mi.vtalk.engine.MiEngineAdapter;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MLinkStatusObserver;
import com.mi.vtalk.preference.SettingsPreferenceUtils;
import com.mi.vtalk.upload.PhotoUploadTask;
import com.mi.vtalk.user.UserProfileManager;
import com.xiaomi.conferencemanager.videoRender.VideoStreamsView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupCallView extends BaseCallView implements OnFloatViewListener {
    private static final String TAG = "GroupCallView";
    /**
     * Set in init from CallStateManager. getBuddyType, getTarget, the read ack in onDestroy and
     * both message senders read it; while it is null the getters return 0 and no message is built.
     */
    private CallLog mCallLog;
    /**
     * Maps each float view's render layout to the id that unbindVideoOfLayout passes to
     * removeViewOfUid. addFloatView stores the view's layout id, and switchLocalAndRemoteVideo
     * overwrites entries with voip ids after a swap. onCallEnd walks its keys to detach every
     * video.
     */
    private Map<RelativeLayout, String> mLayoutMap = new ConcurrentHashMap();

    /**
     * Participants keyed by voip id string, including the own user added in onViewCreated.
     * addFloatView fills it and removeUserByVuid empties it. A size of exactly 2 means a
     * one-to-one call: it enables magic emotions and the background mask. The recall action reads
     * its values, and the chat list gets the same map through setCallToUsers.
     */
    private Map<String, User> mCallToUsers = new ConcurrentHashMap<>();

    /**
     * Flipped on a pool thread by action 101 and set back to false by reset() when the call ends.
     */
    private boolean mIsMute = false;

    /**
     * Tracks the active camera. The face-beauty video plugin is switched on only while this is
     * true and beauty is enabled; both the camera switch and the beauty dialog apply that rule.
     */
    private boolean mIsForegroundCamera = true;

    private boolean mIsOpenCamera = true;

    private boolean mHasDestory = false;

    private boolean mIsLoadingMsg = false;

    private boolean mIsPendingLoad = false;

    private ConcurrentHashMap<Long, PhotoUploadItem> photoUploadPercent = new ConcurrentHashMap<>();

    /**
     * Replaced in init with the engine's list of pending remote uids. refreshCurrentLayouts binds
     * these users with video in video mode, and switchLocalAndRemoteVideo uses the list to tell
     * whether the large remote has a live stream.
     */
    private List<String> mPendingRemoteId = new ArrayList<String>();

    /**
     * Created in onCreate on a shared image cache. The same worker is passed to the photo strip
     * adapter and to every float view, and it is stopped in onDestroy.
     */
    private ImageWorker mImageWorker;

    private boolean mIsFront = false;

    /**
     * Created lazily by startTimer and scheduled on the CallStateManager timer. cancelTask cancels
     * it and clears the field when the call ends or the view is destroyed.
     */
    private CheckNetworkQualityTask mCheckNetworkQualityTask;

    /**
     * Set by onSpeaking when this side received the call. The next audio layout pass enlarges
     * every view and then clears the flag, so it takes effect once per transition into speaking.
     */
    private boolean mIsGroupRingMode = false;

    /**
     * Group size taken from GroupCache for the current room. When it is positive, inviteOthers
     * caps new picks at 4 minus this count instead of 4 minus the joined users.
     */
    private int mGroupMemberCount = 0;

    /**
     * True for the grid layout, false for one full-screen view with small tiles. Double taps
     * toggle it, onSpeaking forces it to true, and a received video call starts with it false.
     */
    private boolean mIsSquareMode = true;

    private ValueAnimator mRingAnimator;

    /**
     * Shown only while the call is ringing in: showGroupRingMsg fills it with the inviter's name
     * and hideGroupRingMsg hides it again.
     */
    private TextView mInviteSenderTv;

    private TextView mInviteTipsTv;

    private TextView mMagicBtn;

    /**
     * Magic emotion picker inside the attachment panel, shown and hidden by
     * setCheckedStateForView.
     */
    private View mMagicView;

    /**
     * Time of the first tap in a pending double tap. Zero means no tap is pending; clickSwitchMode
     * resets it to 0 once a double tap is handled.
     */
    private long mClickTime;

    /**
     * Id of the float view that lay under the last finger-up on the chat list. A tap on a chat row
     * uses it, so the tap reaches the participant view underneath.
     */
    private String mClickVuid;

    /**
     * View count at the last layout pass. adjustMargin skips an unforced pass while the count has
     * not changed, so repeated join events do not redo the layout.
     */
    private int mLastCount = 0;

    /**
     * Set when the proximity sensor reports distance 0 in video mode. Only a later non-zero
     * reading that follows a near reading restarts video, so far readings on their own do nothing.
     */
    private boolean mHasProximityActived = false;

    /**
     * Sorts views by the time addFloatView stamped on them. adjustMarginOnLarge lays out small
     * tiles in this order, and index 0 gets the smallest right margin, so the earliest joiner sits
     * closest to the right edge.
     */
    private Comparator<BaseFloatView> FloatViewShowTimeComparator = new Comparator<BaseFloatView>() {
        @Override
        public int compare(BaseFloatView lhs, BaseFloatView rhs) {
            // Compares the long times instead of subtracting them, because the difference of two
            // millisecond times cannot be returned as an int without truncation.
            return lhs.getTime() < rhs.getTime() ? -1 : (lhs.getTime() == rhs.getTime() ? 0 : 1);
        }
    };

    /**
     * Created and registered once in init and unregistered in onDestroy. Null means no receiver is
     * registered.
     */
    private BroadcastReceiver mNetworkConnectionChangeReceiver = null;

    /**
     * Runs on the CallStateManager timer thread, not the UI thread. It reads the engine's current
     * quality and passes it to processNetworkQuality, which decides whether peers should be told.
     */
    private class CheckNetworkQualityTask extends TimerTask {
        @Override
        public void run() {
            // onDestroy sets mEngineAdapter to null, so a run that fires after that point does
            // nothing.
            if (mEngineAdapter != null) {
                processNetworkQuality(mEngineAdapter.getNetworkQuality());
            }
        }
    };

    /**
     * Registered with PhotoUploadTask in onCreate and removed in onDestroy. Upload progress
     * reaches the chat list through notifyChatView, which hops to the UI thread.
     */
    private PhotoUploadTask.UpdateChatViewDataChangeListener uploadPhotoDataChangeListener = new PhotoUploadTask.UpdateChatViewDataChangeListener(){
        @Override
        public void chatViewDataChange(ConcurrentHashMap<Long, PhotoUploadItem> mPhotoUploadPercent) {
            notifyChatView(mPhotoUploadPercent);
        }
    };

    /**
     * The chat list calls back here when a message with photo attachments needs uploading, and
     * startUploadTask starts the upload.
     */
    private ChatListView.ChatViewDataChangeListener chatViewDataChangeListener = new ChatListView.ChatViewDataChangeListener() {

        @Override
        public void onStartUploadPhoto(ChatMessage chat, List<Attachment> attachments) {
            startUploadTask(chat, attachments);
        }
    };

    // The view tag holds the action code of the clicked control.
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are ignored while the mode-switch rotation runs and on views with no tag. If
            // a view carries a statistic key under the tv_descrip tag, the press is counted before
            // its action runs.
            if (!mIsRotating && v.getTag() != null) {
                if (v.getTag(R.id.tv_descrip) != null) {
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", (String) v.getTag(R.id.tv_descrip), 1);
                }
                try {
                    // String.valueOf lets both Integer and String tags parse. A tag that is not a
                    // number throws NumberFormatException, which the catch below logs, and the
                    // click does nothing.
                    final int KEY = Integer.valueOf(String.valueOf(v.getTag())).intValue();
                    switch (KEY) {
                        // Mute toggle, done on a pool thread. The flag is flipped and the engine
                        // muted or unmuted to match, but only while an engine exists, so flag and
                        // engine stay in step.
                        case 101:
                            ThreadPool.runOnPool(new Runnable() {
                                @Override
                                public void run() {
                                    if (mEngineAdapter != null) {
                                        GroupCallView.this.mIsMute = !GroupCallView.this.mIsMute;
                                        if (GroupCallView.this.mIsMute) {
                                            mEngineAdapter.muteAudio();
                                        } else {
                                            mEngineAdapter.unMuteAudio();
                                        }
                                    }
                                }
                            });
                            break;
                        // Camera switch, used only in video mode. The beauty plugin is set for the
                        // new camera before switchCamera runs: on for the front camera with beauty
                        // enabled, off otherwise.
                        case 102:
                            if (mCallStateManager.isVideo()) {
                                ThreadPool.runOnPool(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mEngineAdapter != null) {
                                            GroupCallView.this.mIsForegroundCamera = !GroupCallView.this.mIsForegroundCamera;

                                            if (GroupCallView.this.mIsForegroundCamera && GroupCallView.this.mCallStateManager.isFaceBeauty()) {
                                                EnginePluginManager.getInstance().setVideoPacketPluginOn(true);
                                            } else {
                                                EnginePluginManager.getInstance().setVideoPacketPluginOn(false);
                                            }
                                            mEngineAdapter.switchCamera();
                                        }
                                    }
                                });
                            }
                            break;
                        // Toggles the outgoing video between muted and unmuted. It acts only with
                        // an engine, in video mode, while the group call is speaking.
                        case 103:
                            if (mEngineAdapter != null && mCallStateManager.isVideo() && mCallStateManager.isGroupSpeaking()) {
                                if (mEngineAdapter.isMuteVideo()) {
                                    if (mCallStateManager.isGroupSpeaking()) {
                                        mEngineAdapter.unMuteVideo();
                                    } else {
                                        ThreadPool.runOnUi(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                                    }
                                } else {
                                    if (mCallStateManager.isGroupSpeaking()) {
                                        mEngineAdapter.muteVideo();
                                    } else {
                                        ThreadPool.runOnUi(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                                    }
                                }
                            }
                            break;
                        case 104:
                            CallActionController.onActionAddUser();
                            break;
                        // Speaker toggle on a pool thread. The free-button status is set to the
                        // opposite of the current speakerphone state, audio is rerouted, and then
                        // message 214 is sent to mHandler.
                        case 105:
                            ThreadPool.runOnPool(new Runnable() {
                                @Override
                                public void run() {
                                    mCallStateManager.setFreeBtnStatus(!VoipMediaUtils.getInstance().isSpeakerphoneOn());
                                    mCallStateManager.updateAudioDevice(true);
                                    mHandler.sendEmptyMessage(214);
                                }
                            });
                            break;
                        // Marks the recall as cancelled and has no break, so it falls through into
                        // 106 and hangs up as well.
                        case 135:
                            mCallStateManager.setIsCancelRecall(true);
                        // The invite button is made unclickable so nobody can be invited while the
                        // call is cancelled. For a call placed by this user, a call-out record is
                        // sent before hangupCall.
                        case 106:
                            mInviteBtn.setClickable(false);
                            if (CallStateManager.getsInstance().getIsCallOut()) {
                                StaticticsWorkerHelper.detectCallOutWrong();
                            }
                            VoipLog.w(TAG, "cancel for self");
                            StatisticUtils.recordCountEvent(null, "call_cancel_for_normal");
                            hangupCall();
                            break;
                        // Answer with video: records the accept time, accepts in video, then
                        // onModeChanged(true) stores video mode and reruns updateByCallState so
                        // the panel leaves the ring state.
                        case 109: {
                            CallStateManager.getsInstance().setAcceptTime(System.currentTimeMillis());
                            MakeCallController.acceptCall(true);
                            onModeChanged(true);
                            break;
                        }

                        // Answer with audio. The proximity lock is held first so the screen can go
                        // dark at the ear. The mode is set to audio with the speaker off before
                        // acceptCall, and then the own view is bound. The invite button's tag
                        // becomes 122, so later taps open the add-person dialog.
                        case 108: {
                            VoipLockUtils.getInstance().holdProximityLock();
                            if (mEngineAdapter != null) {
                                onModeChanged(false);
                                mCallStateManager.setFreeBtnStatus(false);
                                mCallStateManager.updateAudioDevice(true);
                                MakeCallController.acceptCall(false);
                                bindFloatView(VTAccountManager.getInstance().getVoipId(), mEngineAdapter.isLocalCreated());
                                mInviteBtn.setImageResource(R.drawable.iv_small_add_selector);
                                mInviteBtn.setTag(122);
                            }
                            break;
                        }
                        case 110:
                            switchCallMode();
                            break;
                        // Builds a dialog with a beauty toggle and an invite button. Each button
                        // acts and then dismisses the dialog; the beauty label shows the action
                        // that a tap would take.
                        case 134:
                            AlertDialog.Builder beautyBuilder = new AlertDialog.Builder(getActivity());
                            View beautyView = LayoutInflater.from(GlobalData.app()).inflate(
                                R.layout.dialog_secret_beauty, null);
                            beautyBuilder.setView(beautyView);
                            final AlertDialog beautyDialog = beautyBuilder.create();
                            final Button mBeautyBtn = (Button) beautyView.findViewById(R.id.dsb_beauty);
                            mBeautyBtn.setText(mCallStateManager.isFaceBeauty() ? R.string.ext_talk_beauty_off
                                : R.string.ext_talk_beauty_on);

                            mBeautyBtn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The new beauty state goes to CallStateManager and is saved
                                    // in preferences. The plugin is then set with the same
                                    // front-camera rule as the camera switch.
                                    GroupCallView.this.mCallStateManager.setIsFaceBeauty(!mCallStateManager.isFaceBeauty());
                                    SettingsPreferenceUtils.setStateFaceBeauty(mCallStateManager.isFaceBeauty());

                                    if (mIsForegroundCamera && mCallStateManager.isFaceBeauty()) {
                                        EnginePluginManager.getInstance().setVideoPacketPluginOn(true);
                                    } else {
                                        EnginePluginManager.getInstance().setVideoPacketPluginOn(false);
                                    }

                                    mBeautyBtn.setText(mCallStateManager.isFaceBeauty() ? R.string.ext_talk_beauty_off
                                        : R.string.ext_talk_beauty_on);
                                    beautyDialog.dismiss();
                                }
                            });

                            Button mAddBtn = (Button) beautyView.findViewById(R.id.dsa_add);
                            mAddBtn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    inviteOthers();
                                    beautyDialog.dismiss();
                                }
                            });
                            beautyDialog.show();
                            break;
                        // A dialog with a single invite button, used once the call is set up; the
                        // invite button carries tag 122 from then on.
                        case 122:
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                            View view1 = LayoutInflater.from(GlobalData.app()).inflate(R.layout.dialog_secret_add,
                                null);
                            builder1.setView(view1);
                            final AlertDialog alert = builder1.create();
                            Button addBtn = (Button) view1.findViewById(R.id.dsa_add);
                            addBtn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    inviteOthers();

                                    alert.dismiss();
                                }
                            });
                            alert.show();
                            break;
                        // 111 is the tag of the root view and the cancel button, and 133 shares
                        // its action. Both toggle the panels through actionViewModeChange, as the
                        // back key does.
                        case 111:
                        case 133:
                            actionViewModeChange();
                            break;
                        // Fades the chat list to transparent over 300 ms. The animator is created
                        // once and reused. Both end and cancel delete the messages and restore
                        // alpha 1, so an interrupted fade still clears the list and leaves it
                        // visible for new messages.
                        case 132:
                            if (mMsgFadeAnimator == null) {
                                mMsgFadeAnimator = ObjectAnimator.ofFloat(mTalkChatview, "alpha", 1, 0);
                                mMsgFadeAnimator.setDuration(300);
                                mMsgFadeAnimator.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        deleteMessage();
                                        mTalkChatview.setAlpha(1f);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                        deleteMessage();
                                        mTalkChatview.setAlpha(1f);
                                    }
                                });
                            }
                            mMsgFadeAnimator.start();
                            break;
                        // Recall. The cancel flag is cleared first. With a positive room id the
                        // group room is called again; otherwise the users kept in mCallToUsers are
                        // called again with arguments 1 and true.
                        case 118:
                            mCallStateManager.setIsCancelRecall(false);
                            if (mCallStateManager.getRoomId() > 0) {
                                MakeCallController.reCallToGroup(true, mCallStateManager.getRoomId());
                                break;
                            }
                            List<User> callToUsersList = new ArrayList<>();
                            for (String voipId : mCallToUsers.keySet()) {
                                callToUsersList.add(mCallToUsers.get(voipId));
                            }
                            MakeCallController.reCallToUsers(callToUsersList, 1, true);
                            break;
                        // Tap on a participant view, honoured only while speaking. In video mode:
                        // in a grid of other than two views, or on the large view, the tap goes to
                        // double-tap detection, except that with two views it toggles the panels.
                        // A tap on a small tile swaps it with the large view only if the tile
                        // reports background state and neither view shows a foreground overlay. In
                        // audio mode every tap toggles the panels.
                        case 121:
                            if (mCallStateManager.isGroupSpeaking() && v instanceof GroupFloatView) {
                                if (mCallStateManager.isVideo()) {
                                    GroupFloatView gfv = (GroupFloatView) v;
                                    if ((mIsSquareMode && mFloatViews.size() != 2) || mVuidOfLargeView.equals(gfv.getUserId())) {
                                        if (mFloatViews.size() != 2) {
                                            clickSwitchMode(gfv.getUserId());
                                        } else {
                                            actionViewModeChange();
                                        }
                                    } else {
                                        if (gfv.isBackgroundState() && gfv.getForegroundInfo().foregroundVisibility == View.GONE
                                            && mFloatViews.get(mVuidOfLargeView).getForegroundInfo().foregroundVisibility == View.GONE) {
                                            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                                                    "ac_button_times", StatisticWorkerKey.T1_GROUP_BTN_CHANG_MAP, 1);
                                            switchLocalAndRemoteVideo(gfv.getUserId());
                                        }
                                    }
                                } else {
                                    actionViewModeChange();
                                }
                            }
                            break;
                        // Opens the photo picker, only while speaking. Fast repeat taps are
                        // refused with a toast. The picker allows up to 6 photos and starts from
                        // the strip's current selection; the result comes back to onFragmentResult
                        // with request code 1000 through the activity.
                        case 112:
                            if (CallStateManager.getsInstance().isGroupSpeaking()) {
                                if (CommonUtils.isFastDoubleClick()) {
                                    ToastUtils.showCallToast(getActivity(), R.string.operate_too_frequent);
                                    return;
                                }
                                VoipLog.d(TAG, "send photo start");
                                KeyboardUtils.hideSoftInput(getActivity());
                                PhotoPickerFragment.isShown = true;
                                Bundle data = new Bundle();
                                data.putInt("max_selected_count", 6);
                                data.putStringArrayList("selected_photo",
                                    mPhotoRecyclerViewAdapter.getSelectedSet());
                                Fragment frag = FragmentNaviUtils.addFragment(getActivity(), android.R.id.content,
                                    PhotoPickerFragment.class, data, true, true, true);
                                if (frag instanceof PhotoPickerFragment && getActivity() instanceof FragmentDataListener) {
                                    PhotoPickerFragment interfaceFragment = (PhotoPickerFragment) frag;
                                    interfaceFragment.initDataResult(1000,
                                        (FragmentDataListener) getActivity());
                                }
                            }
                            break;
                        // Sends the photos selected in the strip. The selection is copied into a
                        // new list before clearSelectPhoto empties it. The photos go to the room
                        // id, then the panel closes, and in video mode the buttons are hidden
                        // again.
                        case 131:
                            ArrayList<String> selectImageSet = new ArrayList<String>();
                            for (String imagePath : mPhotoRecyclerViewAdapter.getSelectedSet()) {
                                selectImageSet.add(imagePath);
                            }

                            sendPhotoMessage(CallStateManager.getsInstance().getRoomId(), 1,
                                selectImageSet, false);
                            clearSelectPhoto();
                            actionViewModeChange();

                            if (mCallStateManager.isVideo()) {
                                hideAllBtns();
                            }

                            break;
                        // Sends the typed text if the field is not empty; savedTalkInfoToDatabase
                        // stores and sends it off the UI thread, and the field is cleared right
                        // away.
                        case 114:
                            if (mTextEt != null && !TextUtils.isEmpty(mTextEt.getText())) {
                                savedTalkInfoToDatabase(mTextEt.getText().toString());
                                mTextEt.setText("");
                            }
                            break;
                        case 97:
                                CallActionController.onActionCallMinimise();
                            break;
                        default:
                            break;
                    }
                } catch (NumberFormatException e) {
                    VoipLog.e(TAG, e);
                }
            }
        }
    };

    /**
     * The layout is inflated with this view as its root, then onCreate builds the whole screen.
     * The chat database listener is added last and is removed again in onDestroy.
     */
    public GroupCallView(Context context, AttributeSet attrs, int creationCode) {
        super(context, attrs, creationCode);
        mRootView = LayoutInflater.from(context).inflate(2130903117, this, true);
        onCreate();
        ChatMessageDao.getInstance(true).addDatabaseDataChangeListener(mMsgChangeListener);
    }

    /**
     * Applies the video/audio switch once the rotation animation is done. If the engine has not
     * started, the mode stays as it is and only the animation tail runs. Otherwise the new mode is
     * stored, the audio route, camera, buttons, blur and float views are updated, the layout is
     * forced, peers are told the mode, and the proximity lock follows the mode.
     */
    protected void rotateAnimationChangeMode() {
        if (mEngineAdapter != null && mEngineAdapter.hasStarted()) {
            // The new mode is the opposite of the current one; the rest of the method uses it for
            // text and icons.
            final boolean isVideo = !mCallStateManager.isVideo() ? true : false;
            mCallStateManager.setIsVideoMode(isVideo);
            if (!mCallStateManager.isVideo()) {
                // Leaving video turns the speaker off before the audio route is refreshed on the
                // next line.
                mCallStateManager.setFreeBtnStatus(false);
            }
            mCallStateManager.updateAudioDevice(true);
            if (mCallStateManager.isVideo()) {
                mEngineAdapter.startCamera();
                mEngineAdapter.startVideo();
                mInviteBtn.setImageResource(R.drawable.iv_small_add_selector);
                mInviteBtn.setTag(122);
            } else {
                mEngineAdapter.stopVideo();
                mInviteBtn.setImageResource(R.drawable.iv_small_add_selector);
                mInviteBtn.setTag(122);
            }
            updateBottomBarBtns(mCallStateManager.getCallState());
            // The toast is shown only when switching to audio.
            if (!isVideo) {
                ToastUtils.showCallToast(getActivity(), R.string.intercall_switch_audio_chat_hint);
            }
            showTopBtns(isVideo);
            mChangeModeBtn.setImageResource(isVideo ? R.drawable.selector_to_video : R.drawable.selector_to_audio);
            mChangeModeTV.setText(isVideo ? R.string.action_exchange_to_video : R.string.action_exchange_to_audio);
            setBackgroundBlur();
            // Every float view is updated for the new mode before the forced relayout, so each is
            // sized with the right look.
            for (BaseFloatView floatView : mFloatViews.values()) {
                floatView.updateViewAfterAnimation(mCallStateManager.isVideo());
            }
            adjustMargin(true);
            // Tells the other participants the new mode, without any extra pass info.
            MakeCallController.groupPassInfo(isVideo, null);
            if (!isVideo) {
                updateMagicBtnState(false);
            }
            // In audio the proximity lock lets the screen go dark at the ear; in video it is
            // released so the screen stays on.
            if (mCallStateManager.isVideo()) {
                VoipLockUtils.getInstance().releaseProximityLock();
            } else {
                VoipLockUtils.getInstance().holdProximityLock();
            }
        }

        // mIsRotating is cleared last, even when the engine has not started, so mClickListener
        // accepts clicks again only after the switch is applied.
        setupAnimationAfterChangeMode(mCallStateManager.isVideo());
        mIsRotating = false;
    }

    /**
     * Acts only in video mode and only on the own view, found by the account voip id;
     * onViewCreated makes sure that view exists.
     */
    protected void setBackgroundMask(boolean isShow) {
        if (mCallStateManager.isVideo()) {
            if (isShow) {
                mFloatViews.get(VTAccountManager.getInstance().getVoipId()).showBackgroundIv();
            } else {
                mFloatViews.get(VTAccountManager.getInstance().getVoipId()).hideBackgroundIv();
            }
        }
    }

    /**
     * The own view's background is blurred in audio mode and unblurred in video mode.
     */
    private void setBackgroundBlur() {
        mFloatViews.get(VTAccountManager.getInstance().getVoipId()).setBackgroundBlur(!mCallStateManager.isVideo(), null);
    }

    private void setFloatViewsVisibility(int visibility) {
        for (BaseFloatView floatView : mFloatViews.values()) {
            floatView.setVisibility(visibility);
        }
    }

    /**
     * Engine callbacks, delivered on the main thread. They are ignored once onDestroy has cleared
     * mEngineAdapter.
     */
    public void onEventMainThread(MiEngineAdapter.ConferenceCallBackEvent event) {
        if (event != null && mEngineAdapter != null) {
            switch (event.type) {
                // Logged as a join. A view is added only while speaking, so joins seen during
                // ringing or inviting leave the layout alone.
                case 1:
                    if (mCallStateManager.isGroupSpeaking()) {
                        VoipLog.d(TAG, "TYPE_ON_JOIN " + event.retObj);
                        engineJoin(String.valueOf(event.retObj));
                    }
                    break;
                // Leave. retObj1, when present, is a room id: a leave for a different room is
                // ignored, so a late event from an earlier call cannot remove someone. An id that
                // is not a number is caught and printed.
                case 2:
                    if (mCallStateManager.isGroupSpeaking() || mCallStateManager.isGroupInviting()) {
                        VoipLog.d(TAG, "TYPE_ON_LEAVE " + event.retObj);
                        try {
                            if (event.retObj1 != null && Long.valueOf(String.valueOf(event.retObj1))
                                != CallStateManager.getsInstance().getRoomId()) {
                                return;
                            }
                            engineLeave(String.valueOf(event.retObj));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Remote stream ready. The magic button is asked to enable, which succeeds only in
                // a one-to-one call, and while speaking the remote's view is bound with video.
                case 5:
                    VoipLog.i(TAG, "TYPE_ON_REMOTE_STREAM_CREATED " + event.retObj);
                    updateMagicBtnState(true);
                    if (mCallStateManager != null && mCallStateManager.isGroupSpeaking()) {
                        bindFloatView(String.valueOf(event.retObj), true);
                    }
                    break;
                // Same as the stream-created case, but through bindVideoByForce, which passes the
                // force flag to the engine's showVideoOfUid.
                case 14:
                    VoipLog.d(TAG, "TYPE_ON_REMOTE_STREAM_CREATED_FORCE " + event.retObj);
                    updateMagicBtnState(true);
                    if (mCallStateManager != null && mCallStateManager.isGroupSpeaking()) {
                        boolean isForceRemoteStreamCreated = true;
                        bindVideoByForce(String.valueOf(event.retObj), isForceRemoteStreamCreated);
                    }
                    break;
                case 7:
                    VoipLog.i(TAG, "TYPE_ON_REMOTE_STREAM_REMOVED " + event.retObj);
                    break;
                // Local stream active and inactive both rebind the own view from the engine's
                // isLocalCreated, so the own view follows whatever the engine reports.
                case 8:
                case 10:
                    VoipLog.i(TAG, "TYPE_ON_LOCAL_STREAM_ACTIVE");
                    bindFloatView(VTAccountManager.getInstance().getVoipId(), mEngineAdapter.isLocalCreated());
                    break;
                case 11:
                    VoipLog.i(TAG, "TYPE_ON_LOCAL_STREAM_DEACTIVE");
                    bindFloatView(VTAccountManager.getInstance().getVoipId(), mEngineAdapter.isLocalCreated());
                    break;
                case 13:
                    VoipLog.i(TAG, "unBindRemoteView, " + "TYPE_ON_STREAM_REMOVED_ALL");
                    // After all streams are removed, views still waiting (STATE_RING) are left
                    // alone. The others are rebound without video.
                    for (BaseFloatView floatView : mFloatViews.values()) {
                        if (floatView.getState() != BaseFloatView.STATE_RING) {
                            bindFloatView(floatView.getUserId(), false);
                        }
                    }
                    break;
                // Audio mute and unmute callbacks are passed to the base class handlers.
                case 20:
                    onAudioMuted(true);
                    break;
                case 21:
                    onAudioUnMuted();
                    break;
                // Network lost: the shared overlay shows an icon and text, and each float view
                // stops updating its own foreground until the network returns.
                case 16:
                    TextView foregroundTV = (TextView) mForegroundView.getChildAt(0);
                    Drawable foregroundDrawable = getResources().getDrawable(R.drawable.ico_networkbreakoff);
                    foregroundTV.setCompoundDrawablesWithIntrinsicBounds(foregroundDrawable, null, null,
                        null);
                    foregroundTV.setCompoundDrawablePadding(DisplayUtils.dip2px(6f));
                    foregroundTV.setText(R.string.network_break_off);
                    mForegroundView.setVisibility(View.VISIBLE);
                    for (String voipId : mFloatViews.keySet()) {
                        mFloatViews.get(voipId).setNeedUpdateForeground(false);
                    }
                    break;
                // Network back: the overlay is hidden, per-view foreground updates resume, and the
                // quality carried in retObj goes to processNetworkQuality.
                case 17:
                    mForegroundView.setVisibility(View.GONE);
                    for (String voipId : mFloatViews.keySet()) {
                        mFloatViews.get(voipId).setNeedUpdateForeground(true);
                    }
                    processNetworkQuality((Integer) event.retObj);
                    break;
                // Shows or removes the remote hint text on that user's view; the view is looked up
                // directly, so the id must have one.
                case 18:
                    mFloatViews.get(String.valueOf(event.retObj)).setHintText(getResources().getString(R.string.remote_hint_text), true);
                    break;
                case 19:
                    mFloatViews.get(String.valueOf(event.retObj)).deleteHintText(getResources().getString(R.string.remote_hint_text));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Membership events from CallStateManager: 3 resyncs the view list, 2 removes a user who left,
     * and 4 removes a user who was busy, which changes only the toast text.
     */
    public void onEventMainThread(CallStateManager.MemberChangeEvent event) {
        if (event != null) {
            switch (event.type) {
                case 3:
                    signalMemberUpdate(event.fromVuid);
                    break;
                case 2:
                    signalMemberLeave(event.userInfo, false);
                    break;
                case 4:
                    signalMemberLeave(event.userInfo, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Type 5 means the group cache changed. The member count is refreshed, and for joined users
     * with no phone number the number is read from the group member table on a pool thread and
     * then applied on the UI thread.
     */
    public void onEventMainThread(VtalkEvent.GroupCacheChangeEvent event) {
        if (event.getEventType() == 5) {
            VoipLog.i(TAG, "group cache changed");
            Group group = GroupCache.getInstance().getGroupByVoipId(
                CallStateManager.getsInstance().getRoomId());
            if (group != null) {
                mGroupMemberCount = group.getGroupMemberCount();
                VoipLog.i(TAG, "group size is " + mGroupMemberCount);
                for (final User user : mCallStateManager.getJoinedUsers()) {
                    if (TextUtils.isEmpty(user.getPhoneNumber())) {
                        ThreadPool.runOnPool(new Runnable() {
                            @Override
                            public void run() {
                                GroupMember groupMember = GroupMemberDao.getInstance().getGroupMember(CallStateManager.getsInstance().getRoomId(),
                                        user.getVoipID());
                                if (groupMember != null) {
                                    final String phoneNumber = groupMember.getPhoneNumber();
                                    // By the time the database read returns the user may have
                                    // left, so the view is checked for null before the number is
                                    // set.
                                    ThreadPool.runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            BaseFloatView bf = mFloatViews.get(user.getVoipIDAsString());
                                            if (bf != null) {
                                                bf.updateUserPhoneNumber(phoneNumber);
                                            }
                                        }
                                    });
                                } else {
                                    VoipLog.w(TAG, "group member is null");
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * For each joined user with no avatar URL, the cached avatar for that voip id is pushed into
     * the user's view; every joined user is expected to have a view.
     */
    public void onEventMainThread(final VtalkEvent.AvatarDataCacheChangeEvent event) {
        VoipLog.i(TAG, "avatar cache changed");
        for (final User user : mCallStateManager.getJoinedUsers()) {
            if (TextUtils.isEmpty(user.getAvatarUrl())) {
                VoipLog.i(TAG, "update avatar");
                mFloatViews.get(user.getVoipIDAsString()).updateUserAvatar(AvatarDataCache.getInstance().getAvatarUrlByVoipId(
                        user.getVoipID()));
            }
        }
    }

    public void onEventMainThread(CallActionController.UpdateTimeEvent event) {
        if (event != null) {
            setCallElapsedTime(event.time);
        }
    }
    public void onEventMainThread(CallActionController.CallActionEvent event) {
        if (event != null) {
            VoipLog.i(TAG, "onEventMainThread action=" + event.action);
            switch (event.action) {
                // Pass info from a remote. With JSON: network_quality shows their quality on their
                // view, and run_in_background adds or removes a hint on their view; the
                // ScreenStateEvent handler on their side sends these keys. Without pass info the
                // event reports a camera change.
                case 126:
                    if (!TextUtils.isEmpty(event.passInfo)) {
                        try {
                            JSONObject jsonObject = new JSONObject(event.passInfo);
                            if (jsonObject.has("network_quality")) {
                                mFloatViews.get(String.valueOf(event.uuid)).setShowNetwork(jsonObject.getInt("network_quality"));
                            }
                            if (jsonObject.has("run_in_background")) {
                                BaseFloatView mBackgroundView = mFloatViews.get(String.valueOf(event.uuid));
                                String hintText = getResources().getString(2131296759);
                                if (jsonObject.getBoolean("run_in_background")) {
                                    mBackgroundView.setHintText(hintText, true);
                                } else {
                                    mBackgroundView.deleteHintText(hintText);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The remote turned video off: when isAgora reports true their remote
                        // video is also stopped, the magic button is recomputed, and their view is
                        // rebound without video.
                        boolean isRemoteVideo = event.isVideo;
                        if (!isRemoteVideo) {
                            if (EngineTypeUtils.getInstance().isAgora("") && mEngineAdapter != null) {
                                mEngineAdapter.stopRemoteVideo(String.valueOf(event.uuid));
                            }
                            updateMagicBtnState();
                            boolean isRemoteVideoOnResume = false;
                            bindFloatView(String.valueOf(event.uuid), isRemoteVideoOnResume);
                        }

                        BaseFloatView currentFloatview = mFloatViews.get(String.valueOf(event.uuid));
                        // The XOR is true only when the local and remote modes differ. Example:
                        // local video and remote off gives the closed-camera toast; both in video
                        // gives no toast.
                        if (mCallStateManager.isVideo() ^ isRemoteVideo) {
                            String name = currentFloatview.getUser().getDisplayName();
                            if (isRemoteVideo) {
                                ToastUtils.showCallToast(GlobalData.app(), String.format(GlobalData.app().getString(R.string.intercall_remote_open_camera_hint), name));
                            } else {
                                ToastUtils.showCallToast(GlobalData.app(), String.format(GlobalData.app().getString(R.string.intercall_remote_close_camera_hint), name));
                            }
                        }
                    }
                    break;
                // Remote without video: the magic button is recomputed and their view is rebound
                // without video.
                case 128:
                    if (!event.isVideo) {
                        updateMagicBtnState();
                        boolean isLargeStream = false;
                        bindFloatView(String.valueOf(event.uuid), isLargeStream);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void onEventMainThread(final FontChangedEvent event) {
        updateFontSize();
    }

    /**
     * When isAgora reports true, small tiles in the large layout are cropped to fill (CUT). Any
     * other case is fitted automatically. Example: four views in the large layout, a tile that is
     * not large, gives CUT; with exactly two views every tile gets AUTO.
     */
    private void updateRenderModeForAgora(BaseFloatView floatView) {
        if (mEngineAdapter != null) {
            if (mFloatViews.size() != 2 && !mIsSquareMode
                && !floatView.getUserId().equals(mVuidOfLargeView)) {
                mEngineAdapter.setRenderMode(floatView.getLayoutId(), VideoStreamsView.RenderModel.RENDER_MODEL_CUT);
            } else {
                mEngineAdapter.setRenderMode(floatView.getLayoutId(), VideoStreamsView.RenderModel.RENDER_MODEL_AUTO);
            }
        }
    }
    /**
     * The id is taken from mLayoutMap for this render view. Nothing is done without an engine,
     * without an activity, or for a null view.
     */
    private void unbindVideoOfLayout(RelativeLayout renderView) {
        if (mEngineAdapter != null && getActivity() != null && renderView != null) {
            String uid = mLayoutMap.get(renderView);
            mEngineAdapter.removeViewOfUid(renderView, uid);
        }
    }

    /**
     * Sets a view's state and video from the mode and from isRemoteCreated. In audio the video is
     * detached and the state is STATE_AUDIO. In video with no stream it is detached and the state
     * is STATE_WAVE. With a stream and a known size the video is shown at that size and the state
     * is STATE_VIDEO. Ids without a view are ignored.
     */
    private void bindFloatView(String vuid, boolean isRemoteCreated) {
        VoipLog.d(TAG, "bindFloatView " + vuid + ", isVideo=" + isRemoteCreated + ", CallState="
            + (mCallStateManager == null ? "null" : mCallStateManager.getCallState()));
        if (mEngineAdapter != null && mCallStateManager != null && mFloatViews.containsKey(vuid)) {
            BaseFloatView floatView = mFloatViews.get(vuid);
            if (mCallStateManager.isVideo()) {
                if (isRemoteCreated) {
                    int[] params = floatView.getCurrentSize();
                    if (params != null) {
                        // Any view other than the large one is marked small for the engine.
                        boolean isSmallView = !mVuidOfLargeView.equals(vuid);
                        mEngineAdapter.showVideoOfUid(floatView.getRenderView(), floatView.getLayoutId(), params[0], params[1], isSmallView, false);
                        if (EngineTypeUtils.getInstance().isAgora("")) {
                            updateRenderModeForAgora(floatView);
                        } else {
                            // For other engines only, with three views, the own view is fitted
                            // (FIT) rather than cropped.
                            if (mFloatViews.size() == 3 && floatView.isMyself()) {
                                mEngineAdapter.setRenderMode(floatView.getLayoutId(), VideoStreamsView.RenderModel.RENDER_MODEL_FIT);
                            }
                        }
                        floatView.setState(BaseFloatView.STATE_VIDEO);
                    } else {
                        unbindVideoOfLayout(floatView.getRenderView());
                    }
                } else {
                    unbindVideoOfLayout(floatView.getRenderView());
                    floatView.setState(BaseFloatView.STATE_WAVE);
                }
            } else {
                unbindVideoOfLayout(floatView.getRenderView());
                floatView.setState(BaseFloatView.STATE_AUDIO);
            }
        }
    }

    /**
     * Works like the video branch of bindFloatView, but the force flag goes to the engine and
     * nothing happens in audio mode. There is no containsKey check here, so the id is expected to
     * have a view.
     */
    private void bindVideoByForce(String vuid, boolean isForce) {
        VoipLog.i(TAG,
            "bindVideoByForce CallState = " + (mCallStateManager == null ? "null" : mCallStateManager.getCallState()));

        if (mEngineAdapter != null && mCallStateManager != null) {
            BaseFloatView floatView = mFloatViews.get(vuid);
            if (mCallStateManager.isVideo()) {
                int[] params = floatView.getCurrentSize();
                if (params != null) {
                    boolean isSmallView = !mVuidOfLargeView.equals(vuid);
                    mEngineAdapter.showVideoOfUid(floatView.getRenderView(), floatView.getLayoutId(), params[0], params[1],
                        isSmallView, isForce);
                    if (EngineTypeUtils.getInstance().isAgora("")) {
                        updateRenderModeForAgora(floatView);
                    }
                    floatView.setState(BaseFloatView.STATE_VIDEO);
                } else {
                    unbindVideoOfLayout(floatView.getRenderView());
                }
            }
        }
    }

    /**
     * The own id only triggers a forced relayout. For others: a busy or left toast with their
     * formatted name if known, the large role passes to the own view if they held it, they are
     * removed from the maps and the container, and the layout and magic button are recomputed.
     */
    private void removeUserByVuid(String voipId, boolean isBusy) {
        VoipLog.i(TAG, "removeUserByVuid: vuid=" + voipId);
        if (!TextUtils.isEmpty(voipId)) {
            if (voipId.equals(VTAccountManager.getInstance().getVoipId())) {
                adjustMargin(true);
            } else {
                User user = mCallToUsers.get(voipId);
                if (user != null) {
                    if (isBusy) {
                        ToastUtils.showCallToast(getActivity(), getResources().getString(R.string.intercall_group_user_busy, VTPhoneNumUtils.formatPhoneNum(user.getDisplayName())));
                    } else {
                        ToastUtils.showCallToast(getActivity(), getResources().getString(R.string.group_user_left_call, VTPhoneNumUtils.formatPhoneNum(user.getDisplayName())));
                    }
                }
                // The large id is moved before the view is removed, so adjustMargin never looks up
                // a view that is gone.
                if (voipId.equals(mVuidOfLargeView)) {
                    mVuidOfLargeView = VTAccountManager.getInstance().getVoipId();
                }
                // Removed from mCallToUsers even when the view block below is skipped for lack of
                // an engine.
                mCallToUsers.remove(voipId);
                BaseFloatView fv = mFloatViews.get(voipId);
                if (fv != null && mEngineAdapter != null) {
                    mEngineAdapter.removeViewOfUid(fv.getRenderView(), fv.getLayoutId());
                    mLayoutMap.remove(fv.getRenderView());
                    // Map.remove returns the removed view, which is then detached from the
                    // container.
                    mFloatContainer.removeView(mFloatViews.remove(voipId));
                }
                VoipLog.i(TAG, "removeUserByVuid, adjustMargin()");
                adjustMargin(true);
                updateMagicBtnState();
            }
        }
    }

    /**
     * Swaps who is shown where, without moving the views. The tapped tile's view takes the large
     * user's user, state and id, and the full-screen view takes the tapped user, which becomes the
     * new large id. The layout positions stay, so no relayout is needed; only the video binding
     * and overlays follow the users.
     */
    private void switchLocalAndRemoteVideo(String uid) {
        if (mCallStateManager.isVideo()) {
            BaseFloatView fv = mFloatViews.get(uid);
            if (fv != null) {
                BaseFloatView largeFloatView = mFloatViews.get(mVuidOfLargeView);
                if (largeFloatView == null) {
                    VoipLog.e(TAG, "view of mVuidOfLargeView is null" + mVuidOfLargeView);
                    return;
                }

                User tempUser = fv.getUser();
                int tempState = fv.getState();

                // Whether the current large user has a live stream: for the own view, whether the
                // engine created the local stream; for a remote, whether they are in the pending
                // remote list.
                boolean isLarge;
                if (largeFloatView.isMyself()) {
                    isLarge = mEngineAdapter != null && mEngineAdapter.isLocalCreated();
                } else {
                    isLarge = mPendingRemoteId.contains(mVuidOfLargeView);
                }

                // State and user are saved from the tapped view before it is overwritten, and
                // given to the large view below.
                fv.setUser(largeFloatView.getUser());
                fv.setState(largeFloatView.getState());
                mFloatViews.put(mVuidOfLargeView, fv);
                mLayoutMap.put(fv.getRenderView(), mVuidOfLargeView);

                largeFloatView.setUser(tempUser);
                largeFloatView.setState(tempState);
                mFloatViews.put(uid, largeFloatView);
                mLayoutMap.put(largeFloatView.getRenderView(), uid);
                mVuidOfLargeView = uid;

                // If both users have streams (the tapped user's saved state is 2), the engine
                // swaps the two render layouts directly. If only the large user had one, its old
                // layout is detached and the stream is bound in the tile. If only the tapped user
                // had one, the tile is detached and the new large view is bound. With neither,
                // nothing is bound.
                if (isLarge && tempState == 2 && mEngineAdapter != null) {
                    mEngineAdapter.switchRenderWithUid(largeFloatView.getLayoutId(),
                        fv.getLayoutId());
                    if (EngineTypeUtils.getInstance().isAgora("")) {
                        updateRenderModeForAgora(fv);
                        updateRenderModeForAgora(largeFloatView);
                    }
                } else if (isLarge) {
                    unbindVideoOfLayout(largeFloatView.getRenderView());
                    bindFloatView(fv.getUserId(), true);
                } else if (tempState == 2) {
                    unbindVideoOfLayout(fv.getRenderView());
                    bindFloatView(largeFloatView.getUserId(), true);
                }

                // Foreground overlay info is swapped too, so hints and overlays stay with their
                // users.
                BaseFloatView.ForegroundInfo temp = fv.getForegroundInfo();
                BaseFloatView.ForegroundInfo info = largeFloatView.getForegroundInfo();
                fv.setForegroundInfo(info);
                largeFloatView.setForegroundInfo(temp);
            }
        }
    }
    /**
     * Builds the top bar, attachment panel and operation panel, then disables magic emotions until
     * a stream arrives. An outgoing audio call holds the proximity lock from the start.
     */
    @Override
    public void onViewCreated() {
        VoipLog.d(TAG, "onViewCreated");
        super.onViewCreated();
        initCallTopContainer();

        initAttOpPanel();

        initCallOpPanel();

        updateMagicBtnState(false);

        if (!mCallStateManager.isVideo() && mCallStateManager.getIsCallOut()) {
            VoipLockUtils.getInstance().holdProximityLock();
        }

        mAvatarBlurIv = (ImageView) findViewById(R.id.ea_avatar);
        mBottomLeftTv.setOnClickListener(mClickListener);
        mBottomMiddleTv.setOnClickListener(mClickListener);
        mBottomRightTv.setOnClickListener(mClickListener);

        // On the lock screen the normal bottom area is hidden and the lock container's refuse,
        // video and audio icons are used instead; updateBottomBarBtns gives them their tags when
        // the call rings.
        if (mIsLockScreen) {
            mBottomArea.setVisibility(View.GONE);
            initLockContainer();
            mRefuseIv.setOnClickListener(mClickListener);
            mVideoIv.setOnClickListener(mClickListener);
            mAudioIv.setOnClickListener(mClickListener);
            initViewAnimator();
            initBounceAnimator();
        }

        mInviteSenderTv = (TextView) mRootView.findViewById(R.id.tv_invite_sender);
        mInviteTipsTv = (TextView) mRootView.findViewById(R.id.tv_invite_tips);
        // Tag 111 on the root view makes a tap on empty space toggle the panels.
        mRootView.setTag(111);
        mRootView.setOnClickListener(mClickListener);

        // A view is added for each joined user not yet known, and profile updates are requested
        // for all their ids. The own view is then made from account data if it is missing, because
        // later layout and blur code looks it up by the account voip id.
        Vector<User> list = mCallStateManager.getJoinedUsers();
        if (list != null) {
            List<Long> voipIds = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                User tempUser = list.get(i);
                if (!mCallToUsers.containsKey(tempUser.getVoipIDAsString())) {
                    addFloatView(tempUser);
                }
                voipIds.add(tempUser.getVoipID());
            }
            UserProfileManager.getInstance().postUsersUpdateRequest(voipIds);

            if (!mFloatViews.containsKey(VTAccountManager.getInstance().getVoipId())) {
                User tempMe = new User();
                tempMe.setVoipID(VTAccountManager.getInstance().getVoipIdAsLong());
                tempMe.setPhoneNumber(VTAccountManager.getInstance().getPhoneNumber());
                tempMe.setAvatarUrl(VTAccountManager.getInstance().getAvatarUrl());
                addFloatView(tempMe);
            }
            // A received video call starts in the large layout rather than the grid.
            if (!mCallStateManager.getIsCallOut() && mCallStateManager.isVideo()) {
                mIsSquareMode = false;
            }
            initLockAndResource();
        }
        Group group = GroupCache.getInstance().getGroupByVoipId(
            CallStateManager.getsInstance().getRoomId());
        if (group != null) {
            mGroupMemberCount = group.getGroupMemberCount();
        }
        // init runs last because it binds video and lays out the views built above.
        hideAllBtns();
        updateFontSize();

        init();
    }

    /**
     * Finds the top bar and wires minimise and invite. From KitKat on, the top container grows by
     * the status bar height and its placeholder gets that height, so content starts below a
     * translucent status bar.
     */
    private void initCallTopContainer() {
        mCallTopContainer = mRootView.findViewById(R.id.call_top_container);
        mCallTopInfoTv = mRootView.findViewById(R.id.call_top_info_tv);
        //status bar translucent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = FloatVideoView.getStatusBarHeight();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCallTopContainer
                .getLayoutParams();
            lp.height += statusBarHeight;
            mCallTopContainer.setLayoutParams(lp);
            ViewGroup.LayoutParams llp = mCallTopInfoTv
                .findViewById(R.id.status_bar_placeholder_tv).getLayoutParams();
            llp.height = statusBarHeight;
        }
        mMinimizeBtn = (ImageView) mCallTopContainer.findViewById(R.id.call_top_minimise_btn);
        mMinimizeBtn.setTag(97);
        mMinimizeBtn.setOnClickListener(mClickListener);
        mInviteBtn = (ImageView) mCallTopContainer.findViewById(R.id.call_top_invite_btn);
        mInviteBtn.setImageResource(R.drawable.iv_small_add_selector);
        mInviteBtn.setTag(122);
        mInviteBtn.setOnClickListener(mClickListener);
        mCallNameTv = (TextView) mCallTopContainer.findViewById(R.id.call_top_name_tv);
        // The name field is filled with the call time string from CallStateManager.
        mCallNameTv.setText(mCallStateManager.retrieveCallTime());
        mTrafficView = (TextView) mCallTopContainer.findViewById(R.id.call_top_traffic_tv);
        // The traffic monitor is shown only during a call, off wifi, with the mobile-call setting
        // on.
        if ((mCallStateManager.isSpeaking() || mCallStateManager.isGroupSpeaking())
            && !NetAvailableUtils.isNetWifiConnected(GlobalData.app()) && SettingsPreferenceUtils.getStateMobileCall()) {
            showMonitorTraffic();
        }
    }

    /**
     * Wires the attachment panel: text input with a length limit, a send button that appears with
     * text, a horizontal photo strip with send, the cancel button, and the magic emotion list with
     * its send button.
     */
    private void initAttOpPanel() {
        mAttPanel = mRootView.findViewById(R.id.att_panel);
        mAttButtonView = mAttPanel.findViewById(R.id.att_button_view);
        mAttButtonView.findViewById(R.id.att_add_text_iv).setOnClickListener(mAttClickChangeListener);
        mAttButtonView.findViewById(R.id.att_add_photo_iv).setOnClickListener(mAttClickChangeListener);
        mAttButtonView.findViewById(R.id.att_add_magic_iv).setOnClickListener(mAttClickChangeListener);
        mAttButtonView.findViewById(R.id.att_add_screen_iv).setOnClickListener(mAttClickChangeListener);
        mTextAreaView = mAttPanel.findViewById(R.id.text_area_view);
        mPhotoView = mAttPanel.findViewById(R.id.photo_view);
        mMagicView = mAttPanel.findViewById(R.id.magic_view);
        mTextEt = (EditText) mTextAreaView.findViewById(R.id.att_msg_input_tv);
        mTextEt.requestFocus();
        // CommonUtils returns -1 when the new text fits within 100. Any other value drops the
        // whole inserted chunk rather than cutting it, and a toast is shown.
        mTextEt.setFilters(new InputFilter[] { new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                int minFilterLength = CommonUtils.getLengthLimitIndex(source.toString(),
                    dest.toString(), 100);
                if (minFilterLength != -1) {
                    ToastUtils.showCallToast(getActivity(),
                        R.string.limit_length_notice_for_single_short_text);
                    source = "";
                }
                return source;
            }
        } });
        // The send button is shown with tag 114 and its statistic key only while the field has
        // text; clearing the field hides it.
        mTextEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String editTextStr = s.toString();
                if (editTextStr == null || editTextStr.length() == 0) {
                    mAttRightBtn.setVisibility(View.GONE);
                    mTextEt.setSelected(false);
                } else {
                    mAttRightBtn.setVisibility(View.VISIBLE);
                    mAttRightBtn.setTag(114);
                    mAttRightBtn.setTag(R.id.tv_descrip, StatisticWorkerKey.T1_1V1_BTN_SEND);
                    mTextEt.setSelected(true);
                }
            }
        });
        mTextEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                        "ac_button_times", StatisticWorkerKey.T1_1V1_BTN_TEXT_INPUT, 1);
                if (PhotoPickerFragment.isShown) {
                    KeyboardUtils.hideSoftInput(getActivity());
                }
                // Typing mode clears the flag that other attachment buttons set.
                setExceptTxtBtnClickFlag(false);
            }
        });
        mAttRightBtn = (TextView) mAttPanel.findViewById(R.id.user_drawer_btn);
        mAttRightBtn.setOnClickListener(mClickListener);
        mPhotoBtn = (TextView) mPhotoView.findViewById(R.id.photo_select_btn);
        mPhotoBtn.setTag(112);
        mPhotoBtn.setOnClickListener(mClickListener);
        mPhotoRecyclerView = (RecyclerView) mPhotoView.findViewById(R.id.photo_rv);
        mPhotoRecyclerView
                .setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mPhotoRecyclerViewAdapter = new HorizontalRecyclerViewAdapter(getActivity(), mImageWorker);
        mPhotoRecyclerView.setAdapter(mPhotoRecyclerViewAdapter);
        // Selecting a photo also scrolls it fully into view. A negative x scrolls left by x; an
        // item past the right edge scrolls by the overflow. Example: width 200, x 900, screen 1080
        // scrolls 20 px right.
        mPhotoRecyclerViewAdapter.setOnItemClickListener(new HorizontalRecyclerViewAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, int position, String data) {
                selectPhoto(data);
                float x = view.getX();
                if (x < 0) {
                    mPhotoRecyclerView.smoothScrollBy((int) x, 0);
                } else if (view.getWidth() + x > GlobalData.screenWidth) {
                    mPhotoRecyclerView.smoothScrollBy((int) (view.getWidth() - GlobalData.screenWidth + x), 0);
                }
            }
        });
        refreshAllPhotos();
        mSendBtn = (TextView) mPhotoView.findViewById(R.id.photo_send_btn);
        mSendBtn.setTag(131);
        mSendBtn.setOnClickListener(mClickListener);
        mCancelBtn = (TextView) mAttPanel.findViewById(R.id.att_cancel_btn);
        mCancelBtn.setTag(111);
        mCancelBtn.setOnClickListener(mClickListener);
        magicRecyclerView = (RecyclerView)findViewById(R.id.magic_rv_horizontal);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        magicRecyclerView.setLayoutManager(linearLayoutManager);
        magicRecyclerView.setAdapter(new BaseCallView.MagicRecyclerViewAdapter(getContext()));

        mSendMagicBtn = (TextView) mAttPanel.findViewById(R.id.magic_send_btn);
        mSendMagicBtn.setOnClickListener(sendMagicOnClickListener);
        // The send button starts enabled only if a magic emotion is already selected.
        if (magicResManager.hasSelected()) {
            mSendMagicBtn.setEnabled(true);
        } else {
            mSendMagicBtn.setEnabled(false);
        }
    }

    /**
     * Wires the bottom operation panel: camera switch 102, speaker 105, hang up 106, mode change
     * 110, and the attachment shortcuts. It also builds the chat list that lies over the
     * participant views.
     */
    private void initCallOpPanel() {
        mOpPanel = mRootView.findViewById(R.id.bottom_op_panel);
        mSwitchBtn = (ImageView) mOpPanel.findViewById(R.id.call_op_switch_btn);
        mSwitchTV = (TextView) mOpPanel.findViewById(R.id.call_op_switch_tv);
        mSwitchBtn.setTag(102);
        mSwitchBtn.setTag(R.id.tv_descrip, StatisticWorkerKey.T1_1V1_BTN_TURN);
        mSwitchBtn.setOnClickListener(mClickListener);
        mFreeBtn = (ImageView) mOpPanel.findViewById(R.id.call_op_free_btn);
        mFreeTV = (TextView) mOpPanel.findViewById(R.id.call_op_free_tv);
        mFreeBtn.setTag(105);
        mFreeBtn.setOnClickListener(mClickListener);
        mFreeBtn.setImageResource(mCallStateManager.getFreeBtnStatus() ? R.drawable.iv_free_on
            : R.drawable.iv_free_off);
        mHangUpBtn = (ImageView) mOpPanel.findViewById(R.id.call_op_hang_btn);
        mHangUpTV = (TextView) mOpPanel.findViewById(R.id.call_op_hang_tv);
        mHangUpBtn.setTag(106);
        mHangUpBtn.setTag(R.id.tv_descrip, StatisticWorkerKey.T1_1V1_BTN_HUNG);
        mHangUpBtn.setOnClickListener(mClickListener);
        mChangeModeBtn = (ImageView) mOpPanel.findViewById(R.id.call_op_change_btn);
        mChangeModeTV = (TextView) mOpPanel.findViewById(R.id.call_op_change_tv);
        mChangeModeBtn.setImageResource(mCallStateManager.isVideo() ? R.drawable.selector_to_video
            : R.drawable.selector_to_audio);
        mChangeModeTV.setText(mCallStateManager.isVideo() ? R.string.action_exchange_to_video
            : R.string.action_exchange_to_audio);
        mChangeModeBtn.setTag(110);
        mChangeModeBtn.setOnClickListener(mClickListener);
        mOpTextBtn = (TextView) mOpPanel.findViewById(R.id.att_add_text_iv);
        mOpTextBtn.setOnClickListener(mAttClickChangeListener);
        mOpPhotoBtn = (TextView) mOpPanel.findViewById(R.id.att_add_photo_iv);
        mOpPhotoBtn.setOnClickListener(mAttClickChangeListener);
        mOpMagicBtn = (TextView) mOpPanel.findViewById(R.id.att_add_magic_iv);
        mOpMagicBtn.setOnClickListener(mAttClickChangeListener);
        mOpScreenBtn = (TextView) mOpPanel.findViewById(R.id.att_add_screen_iv);
        mOpScreenBtn.setOnClickListener(mAttClickChangeListener);
        ListView chatView = (ListView) mRootView.findViewById(R.id.talk_test_lv);
        // Taps on chat rows act as taps on the participant under them, found below on finger-up,
        // so double-tap layout switching still works through the chat list.
        chatView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mCallStateManager != null && mCallStateManager.isGroupSpeaking()) {
                    clickSwitchMode(mClickVuid);
                }
            }
        });

        chatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The hit test runs on finger-up, before the item click fires, so mClickVuid is
                // ready when onItemClick reads it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Rect rect = new Rect();
                    for (BaseFloatView baseFloatView : mFloatViews.values()) {
                        baseFloatView.getHitRect(rect);
                        float x = event.getRawX();
                        float y = event.getRawY();
                        if (rect.contains((int) x, (int) y)) {
                            mClickVuid = baseFloatView.getUserId();
                            break;
                        }
                    }
                }
                // Returns false so the list still handles the touch and delivers the item click.
                return false;
            }
        });
        chatView.setSoundEffectsEnabled(false);
        mTalkChatview = new ChatListView(chatView, getActivity(), false);
        mLastChatView = mRootView.findViewById(R.id.last_chat_view);
        mDeleteBtn = (TextView) mRootView.findViewById(R.id.del_all_tv);
        mDeleteBtn.setTag(132);
        mDeleteBtn.setOnClickListener(mClickListener);
    }

    private void destroyMiEngine() {
    }

    /**
     * Registers with EventBus at priority 2, so the onEventMainThread methods receive events on
     * the main thread. The order matters: the image worker exists before onViewCreated passes it
     * to views, and the chat listeners are set after onViewCreated because it creates
     * mTalkChatview.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        VoipLog.i(TAG, "onCreate()");
        EventBus.getDefault().register(this, 2);
        // The sensor manager is kept for the proximity handling; onDestroy unregisters this view
        // from it.
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        // Image worker
        mImageWorker = new ImageWorker(getActivity());
        mImageWorker.setImageCache(ImageCacheManager.get(getActivity(), "common_image_cache_2"));
        onViewCreated();
        if (mTalkChatview != null) {
            mTalkChatview.setDataChangeListener(chatViewDataChangeListener);
            mTalkChatview.setCallToUsers(mCallToUsers);
        }
        //added for loading chat history.
        loadMsgFromDb();

        // 初始化文字表情
        SmileyParser.getInstance().init(GlobalData.app());
        // Paired with the removal in onDestroy.
        PhotoUploadTask.getInstance().addUploadPhotoDataListener(uploadPhotoDataChangeListener);
    }

    /**
     * Restores the per-call flags for camera, mute and camera-open; onCallEnd calls it.
     */
    private void reset() {
        mIsForegroundCamera = true;
        mIsMute = false;
        mIsOpenCamera = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsFront = false;
    }

    /**
     * The ear mode is refreshed for the current state, and one view statistic is counted for the
     * panel being shown: recall, invite, ring, or speaking.
     */
    @Override
    public void onResume() {
        super.onResume();
        mIsFront = true;

        updateEarMode(mCallStateManager.getCallState());

        if (isShowRecallPanel(mCallStateManager.getCallState())) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times", StatisticWorkerKey.CF_GROUP_VIEW, 1);
        } else if (isInvitePeriod(mCallStateManager.getCallState())) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times", StatisticWorkerKey.MC_GROUP_VIEW, 1);
        } else if (mCallStateManager.getCallState() == CallState.GROUP_RING) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times", StatisticWorkerKey.RC_GROUP_VIEW, 1);
        } else if (mCallStateManager.getCallState() == CallState.GROUP_SPEAKING){
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times", StatisticWorkerKey.T1_GROUP_VIEW, 1);
        }
    }

    @Override
    public void onBackPressed() {
        actionViewModeChange();
    }

    /**
     * Clears the message map and chat list, hides the last-chat line, and stores the clear time in
     * CallStateManager. In audio mode the buttons are toggled to the opposite of their hidden
     * state; in video only the delete button is hidden.
     */
    private void deleteMessage() {
        mMsgMap.clear();
        mTalkChatview.clearTalkViewData();
        mLastChatView.setVisibility(View.GONE);
        setShowListViewFlag(true);
        CallStateManager.getsInstance().setLastClearMessageTime(System.currentTimeMillis());
        if (!mCallStateManager.isVideo()) {
            hideAllBtns(!mIsHideAllBtns);
        } else {
            mDeleteBtn.setVisibility(View.GONE);
        }
    }
    /**
     * Opens the multi-user picker once the engine has started and an activity exists. Joined users
     * are excluded, and group member ids are passed nested inside a list. The result arrives in
     * onFragmentResult with code 1001.
     */
    private void inviteOthers() {
        if (mEngineAdapter != null && mEngineAdapter.hasStarted() && getActivity() != null) {
            KeyboardUtils.hideSoftInput(getActivity());
            Bundle data = new Bundle();
            ArrayList<String> filterUsers = new ArrayList<>();
            for (User excludeUser : CallStateManager.getsInstance().getJoinedUsers()) {
                filterUsers.add(excludeUser.getVoipIDAsString());
            }
            ArrayList<Long> groupMemberVuid = new ArrayList<>();
            Group group = GroupCache.getInstance().getGroupByVoipId(
                CallStateManager.getsInstance().getRoomId());
            if (group != null) {
                // The member id list is wrapped as the only element of this outer list before it
                // goes into the bundle.
                ArrayList groupMembers = new ArrayList();
                List<Long> originGroupMemberVuid = group.getGroupMemberVuidList();
                for (long vuid : originGroupMemberVuid) {
                    groupMemberVuid.add(vuid);
                }
                groupMembers.add(groupMemberVuid);
                data.putParcelableArrayList("origin_group_member",
                    groupMembers);
            }
            // Example: with no group count and two joined users, up to 4 - 2 = 2 users may be
            // picked.
            if (mGroupMemberCount > 0) {
                data.putInt("maxChoosedUsers", 4 - mGroupMemberCount);
            } else {
                data.putInt("maxChoosedUsers", 4 - filterUsers.size());
            }
            data.putBoolean("translucentStatus", true);
            data.putStringArrayList("filterUsers", filterUsers);
            Fragment frag = FragmentNaviUtils
                    .addFragment(getActivity(), android.R.id.content, ChooseMultiUserFragment.class, data, true, false, true);
            if (frag instanceof ChooseMultiUserFragment && getActivity() instanceof FragmentDataListener) {
                ChooseMultiUserFragment interfaceFragment = (ChooseMultiUserFragment) frag;
                interfaceFragment.initDataResult(1001,
                    (FragmentDataListener) getActivity());
            }
        }
    }

    /**
     * Turns one attachment icon on or off and shows or hides its panel. Selecting shows the cancel
     * button, except for text, which hides it. Deselecting text also hides the keyboard.
     */
    @Override
    protected void setCheckedStateForView(int viewId, boolean isSelect) {
        View attIconView = mAttButtonView.findViewById(viewId);
        if (attIconView != null && attIconView instanceof ImageView) {
            int attIcon = 0;
            if (isSelect) {
                mCancelBtn.setVisibility(View.VISIBLE);
                switch (viewId) {
                    case R.id.att_add_text_iv:
                        attIcon = R.drawable.chat_text_pressed;
                        mTextAreaView.setVisibility(View.VISIBLE);
                        mCancelBtn.setVisibility(View.GONE);
                        break;
                    case R.id.att_add_photo_iv:
                        attIcon = R.drawable.ic_gallery_pressed;
                        mPhotoView.setVisibility(View.VISIBLE);
                        break;
                    case R.id.att_add_magic_iv:
                        attIcon = R.drawable.chat_magic_pressed;
                        magicResManager.setSelectedId(0); // select none by default.
                        mMagicView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            } else {
                switch (viewId) {
                    case R.id.att_add_text_iv:
                        attIcon = R.drawable.chat_text_default;
                        KeyboardUtils.hideSoftInput(getActivity());
                        mTextAreaView.setVisibility(View.GONE);
                        break;
                    case R.id.att_add_photo_iv:
                        attIcon = R.drawable.ic_gallery_default;
                        mPhotoView.setVisibility(View.GONE);
                        break;
                    case R.id.att_add_magic_iv:
                        attIcon = R.drawable.chat_magic_default;
                        mMagicView.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
            ((ImageView) attIconView).setImageResource(attIcon);
        }
    }

    /**
     * Double-tap detection. The first tap records the time and re-posts MSG_VIEW_MODE_CHANGE for
     * 400 ms later. A second tap within 300 ms toggles between square and large layout and makes
     * the tapped user large. A slower second tap starts a new window.
     */
    private void clickSwitchMode(String vuid) {
        if (mClickTime == 0) {
            mClickTime = System.currentTimeMillis();
            mHandler.removeMessages(MSG_VIEW_MODE_CHANGE);
            mHandler.sendEmptyMessageDelayed(MSG_VIEW_MODE_CHANGE, 400);
        } else {
            // A second tap within 300 ms counts as a double tap. The 400 ms delayed message
            // handles a single tap once the window has passed without a second tap.
            if (Math.abs(System.currentTimeMillis() - mClickTime) < 300) {
                BaseFloatView searchView = mFloatViews.get(vuid);
                // A tap on a view still in STATE_RING (added but not yet connected) does not
                // toggle the layout and leaves the click time set.
                if (searchView != null && searchView.getState() == BaseFloatView.STATE_RING) {
                    // 等待状态不处理
                } else {
                    mHandler.removeMessages(MSG_VIEW_MODE_CHANGE);
                    mClickTime = 0;
                    mIsSquareMode = !mIsSquareMode;
                    if (mIsSquareMode) {
                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                                StatisticWorkerKey.T1_GROUP_BTN_PINGPULAYOUT, 1);
                    } else {
                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                                StatisticWorkerKey.T1_GROUP_BTN_DAXIAOLAYOUT, 1);
                    }
                    // The tapped id becomes large in both directions. The grid ignores it except
                    // with exactly two views, where the large layout is used.
                    mVuidOfLargeView = vuid;
                    adjustMargin(true);
                }
            } else {
                mClickTime = System.currentTimeMillis();
                mHandler.removeMessages(MSG_VIEW_MODE_CHANGE);
                mHandler.sendEmptyMessageDelayed(MSG_VIEW_MODE_CHANGE, 400);
            }
        }
    }

    /**
     * Does nothing once the state is already a group leave, so a repeated hang-up does not cancel
     * the call twice.
     */
    @Override
    public void hangupCall() {
        if (mCallStateManager.getCallState() != CallState.GROUP_LEAVE_ACTIVE
            && mCallStateManager.getCallState() != CallState.GROUP_LEAVE_POSITIVE) {
            MakeCallController.cancelGroupCall(true);
        }
    }

    /**
     * Both getters return 0 while no call log is set.
     */
    @Override
    public int getBuddyType() {
        return mCallLog != null ? mCallLog.getBuddyType() : 0;
    }

    @Override
    public long getTarget() {
        return mCallLog != null ? mCallLog.getVoipId() : 0;
    }

    /**
     * Only in a speaking call with exactly two views. The small view is asked to limit movement in
     * that direction. When it accepts, actions 1 and -1 set the top flag and any other action sets
     * the bottom flag.
     */
    protected void limitSmallView(int action) {
        if (mCallStateManager.isGroupSpeaking() && mFloatViews.size() == 2) {
            BaseFloatView view = mFloatViews.get(getSmallVuid(mVuidOfLargeView));
            if (view != null && view.setLimitDirection(action, mCallStateManager.isVideo())) {
                if (action == 1 || action == -1) {
                    mIsMoveTop = true;
                } else {
                    mIsMoveBottom = true;
                }
            }
        }
    }

    /**
     * Drags the small tile vertically by dy, only in a speaking two-view video call.
     */
    protected void moveSmallView(int dy) {
        if (mCallStateManager.isGroupSpeaking() && mCallStateManager.isVideo() && mFloatViews.size() == 2) {
            BaseFloatView view = mFloatViews.get(getSmallVuid(mVuidOfLargeView));
            if (view != null) {
                view.adjustMargin(dy);
            }
        }
    }

    /**
     * Returns the key that is not the given one. Callers use it only with exactly two views; with
     * two keys, the first is returned unless it is the given id, in which case the second is.
     */
    private String getSmallVuid(String vuidOfLargeView) {
        Set<String> sets = mFloatViews.keySet();
        Iterator<String> it = sets.iterator();
        String largeView = it.next();
        return vuidOfLargeView.equals(largeView) ? it.next() : largeView;
    }

    /**
     * The timers start only in GROUP_INVITING, not in the other invite states.
     */
    private void onSendInvite(CallState callState) {
        if (callState == CallState.GROUP_INVITING) {
            startTimer();
        }
        if (mCallStateManager.isVideo()) {
        }
    }

    private void onRing() {
        startTimer();
    }

    /**
     * Counts the view, forces the grid, and for a received call sets the ring flag so the next
     * audio layout enlarges every view once. It then relayouts, updates the blur, hides the mask
     * and updates the fixed text.
     */
    @Override
    protected void onSpeaking() {
        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                "ac_button_times", StatisticWorkerKey.T1_GROUP_VIEW, 1);
        VoipLog.i(TAG, "onSpeaking()");
        super.onSpeaking();
        mIsSquareMode = true;
        if (!mCallStateManager.getIsCallOut()) {
            mIsGroupRingMode = true;
        }
        adjustMargin(true);
        setBackgroundBlur();
        setBackgroundMask(false);
        updateFixedTv(1, false);
    }

    /**
     * The wifi lock is held for every call; the wake lock only for a call this user placed.
     */
    private void initLockAndResource() {
        VoipLockUtils.getInstance().holdWifiLock();
        if (mCallStateManager.getIsCallOut()) {
            VoipLockUtils.getInstance().holdWakeLock();
        }
    }

    /**
     * Undoes onCreate and init: timer task, handler messages, connectivity receiver, database,
     * upload and chat listeners, image worker, EventBus, proximity lock and sensor. It ends by
     * sending a read ack for the call log's target.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        VoipLog.i(TAG, "onDestroy()");
        cancelTask();
        // mHandler is nulled right after its messages are dropped, so code that uses it after
        // destroy would fail.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        if (mNetworkConnectionChangeReceiver != null) {
            getContext().unregisterReceiver(mNetworkConnectionChangeReceiver);
            mNetworkConnectionChangeReceiver = null;
        }
        ChatMessageDao.getInstance(true).removeDatabaseDataChangeListener(mMsgChangeListener);
        PhotoUploadTask.getInstance().removeUploadPhotoDataListener(uploadPhotoDataChangeListener);
        if (mTalkChatview != null) {
            mTalkChatview.removeDataChangeListener(chatViewDataChangeListener);
        }
        if (mImageWorker != null) {
            mImageWorker.stop();
        }
        mEngineAdapter = null;
        EventBus.getDefault().unregister(this);
        VoipLockUtils.getInstance().releaseProximityLock();
        mSensorManager.unregisterListener(this);

        if (mCallLog != null) {
            MessageFeedsFragment.sendReadAck(mCallLog.getVoipId(), mCallLog.getBuddyType(), true);
        }
        mHasDestory = true;
    }

    /**
     * Stops the quality task, detaches video from every render layout, hides all views, resets the
     * per-call flags, removes the in-call notification, posts a group status query for the room,
     * and hides the keyboard if it is up.
     */
    private void onCallEnd() {
        cancelTask();
        for (RelativeLayout renderView : mLayoutMap.keySet()) {
            unbindVideoOfLayout(renderView);
        }
        setFloatViewsVisibility(View.GONE);
        reset();
        NotificationUtils.removeNotification(VTalkApplication.getInstance(), NotificationUtils.INCALL_NOTIFICATON_ID);
        EventBus.getDefault().post(new VtalkEvent.GroupStatusQueryEvent(mCallStateManager.getRoomId()));
        if (mIsKeyboradShown) {
            KeyboardUtils.hideSoftInput(getActivity());
        }

    }

    /**
     * The floating mini window is removed before the common end-of-call steps.
     */
    private void onFinish() {
        mForegroundView.setVisibility(View.GONE);
        FloatVideoWindow.getInstance().removeFloatVideoView();
        VoipLog.i(TAG, "onFinish()");
        onCallEnd();
        destroyMiEngine();
    }

    private boolean isInvitePeriod(CallState state) {
        return state == CallState.SEND_GROUP_INVITE || state == CallState.GROUP_INVITING
            || state == CallState.SEND_GROUP_INVITE_TIMEOUT;
    }

    /**
     * States after which the call can be placed again: timeouts, offline, errors, busy and denied
     * invites.
     */
    private boolean isShowRecallPanel(CallState state) {
        return state == CallState.SEND_INVITE_TIMEOUT || state == CallState.CALL_TIMEOUT
            || state == CallState.OFFLINE || state == CallState.END_ON_ERROR
            || state == CallState.ENGINE_ERR || state == CallState.BUSY
            || state == CallState.INVITING_DENY;
    }

    /**
     * The bottom area is hidden and then set up for the state. Recall states get close (135) and
     * recall (118). Invite states get one cancel (106). Ringing gets refuse (106), video answer
     * (109, video calls only) and audio answer (108), or the lock-screen icons. Any other state
     * leaves the area hidden.
     */
    private void updateBottomBarBtns(CallState state) {
        hideBottomArea();
        if (isShowRecallPanel(state)) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times", StatisticWorkerKey.CF_GROUP_VIEW, 1);
            showBottomArea(true);
            mBottomLeftTv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.drawable_tip_close, 0, 0);
            mBottomLeftTv.setText(getResources().getString(R.string.set_close));
            mBottomLeftTv.setTag(135);
            mBottomLeftTv.setTag(R.id.tv_descrip, StatisticWorkerKey.CF_GROUP_BTN_CLOSE);
            mBottomLeftTv.setEnabled(true);
            ((RelativeLayout) mBottomLeftTv.getParent()).setVisibility(View.VISIBLE);

            mBottomMiddleTv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_recall, 0, 0);
            mBottomMiddleTv.setText(getResources().getString(R.string.confirm));
            mBottomMiddleTv.setTag(118);
            mBottomMiddleTv.setEnabled(true);
            ((RelativeLayout) mBottomMiddleTv.getParent()).setVisibility(View.VISIBLE);

            ((RelativeLayout) mBottomRightTv.getParent()).setVisibility(View.GONE);

        } else if (isInvitePeriod(state)) {
            // The invite period shows only the middle cancel button.
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times", StatisticWorkerKey.MC_GROUP_VIEW, 1);
            showBottomArea(true);

            ((RelativeLayout) mBottomLeftTv.getParent()).setVisibility(View.GONE);

            mBottomMiddleTv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_audio_on, 0, 0);
            mBottomMiddleTv.setText(getResources().getString(R.string.set_close));
            mBottomMiddleTv.setTag(106);
            mBottomMiddleTv.setTag(R.id.tv_descrip, StatisticWorkerKey.L1_GROUP_BTN_CANCEL);
            mBottomMiddleTv.setEnabled(true);
            ((RelativeLayout) mBottomMiddleTv.getParent()).setVisibility(View.VISIBLE);

            ((RelativeLayout) mBottomRightTv.getParent()).setVisibility(View.GONE);
        } else if (state == CallState.GROUP_RING) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times", StatisticWorkerKey.RC_GROUP_VIEW, 1);
            showBottomArea(false);
            if (mIsLockScreen) {
                mRefuseIv.setTag(106);
                mRefuseIv.setTag(R.id.tv_descrip, StatisticWorkerKey.L2_GROUP_BTN_REFUSE);
                if (mCallStateManager.isVideo()) {
                    mVideoIv.setTag(109);
                    mVideoIv.setTag(R.id.tv_descrip, StatisticWorkerKey.L2_GROUP_BTN_ANSWER);
                    // The padding is raw pixels: 90 on each side with the video answer shown, 120
                    // when only refuse and audio remain.
                    mLockContainer.setPadding(90, 0, 90, mLockContainer.getPaddingBottom());
                } else {
                    mVideoTipsTv.setVisibility(View.GONE);
                    mVideoArea.setVisibility(View.GONE);
                    mAudioIv.setBackgroundResource(R.drawable.bg_round_corner_padding_10dp_text_color_dark_green_no_stroke);
                    mLockContainer.setPadding(120, 0, 120, mLockContainer.getPaddingBottom());
                }
                mAudioIv.setTag(108);
                mAudioIv.setTag(R.id.tv_descrip, StatisticWorkerKey.L2_GROUP_BTN_AUDIO_ANSWER);
            } else {
                mBottomLeftTv.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.selector_hang_up), null, null);
                mBottomLeftTv.setText(getResources().getString(R.string.intercall_refuse));
                mBottomLeftTv.setTag(106);
                mBottomLeftTv.setTag(R.id.tv_descrip, StatisticWorkerKey.L2_GROUP_BTN_REFUSE);
                mBottomLeftTv.setEnabled(true);
                ((RelativeLayout) mBottomLeftTv.getParent()).setVisibility(View.VISIBLE);

                // The video-answer slot exists only for video calls; audio calls hide it and the
                // right button answers.
                if (mCallStateManager.isVideo()) {
                    mBottomMiddleTv.setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(R.drawable.ic_recall), null, null);
                    mBottomMiddleTv.setText(getResources().getString(R.string.action_answer));
                    mBottomMiddleTv.setTag(109);
                    mBottomMiddleTv.setTag(R.id.tv_descrip, StatisticWorkerKey.L2_GROUP_BTN_ANSWER);
                    mBottomMiddleTv.setEnabled(true);
                    ((RelativeLayout) mBottomMiddleTv.getParent()).setVisibility(View.VISIBLE);
                } else {
                    ((RelativeLayout) mBottomMiddleTv.getParent()).setVisibility(View.GONE);
                }

                mBottomRightTv.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                            .getDrawable(R.drawable.selector_speaker_on), null, null);
                mBottomRightTv.setText(getResources()
                            .getString(mCallStateManager.isVideo() ?
                                R.string.intercall_answer_with_audio : R.string.intercall_answer));
                mBottomRightTv.setTag(108);
                mBottomRightTv.setTag(R.id.tv_descrip, StatisticWorkerKey.L2_GROUP_BTN_AUDIO_ANSWER);
                mBottomRightTv.setEnabled(true);
                ((RelativeLayout) mBottomRightTv.getParent()).setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Runs once per view thanks to mHasStartTimer. The quality check first fires 30 s after start
     * and then every 10 s on the CallStateManager timer.
     */
    protected void startTimer() {
        if (!mHasStartTimer) {
            mHasStartTimer = true;
            Timer timer = CallStateManager.getsInstance().initCheckNetworkAndElapseTimer();
            if (mCheckNetworkQualityTask == null) {
                mCheckNetworkQualityTask = new CheckNetworkQualityTask();
            }
            timer.schedule(mCheckNetworkQualityTask,
                    30000L,
                    10000L);
        }
    }

    /**
     * Sends our quality to peers only with network, while speaking, when the value changed and
     * either the old or new value is above 3. Example: 2 to 5 is sent, and 5 to 2 is sent so peers
     * see the recovery; 2 to 3 is not sent and not stored.
     */
    private void processNetworkQuality(int networkQuality) {
        if (hasNetwork()) {
            if (mCallStateManager.isGroupSpeaking()) {
                if (mNetworkQuality > 3 || networkQuality > 3) {
                    if (mNetworkQuality != networkQuality) {
                        mNetworkQuality = networkQuality;
                        try {
                            mPassInfo = new JSONObject();
                            mPassInfo.put("network_quality", mNetworkQuality);
                            MakeCallController.groupPassInfo(CallStateManager.getsInstance().isVideo(), mPassInfo.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Idempotent: after the first call the field is null and later calls do nothing.
     */
    private void cancelTask() {
        if (mCheckNetworkQualityTask != null) {
            mCheckNetworkQualityTask.cancel();
            mCheckNetworkQualityTask = null;
        }
    }

    @Override
    protected void notifyBasicInfoToRemote() {
        // Do nothing
    }

    /**
     * Null or empty objects are not sent.
     */
    @Override
    protected void passInfoToRemote(JSONObject info) {
        if (info != null && info.length() > 0) {
            MakeCallController.groupPassInfo(mCallStateManager.isVideo(), info.toString());
        }
    }

    /**
     * Stores the mode and reruns the full state update so buttons and layout match.
     */
    @Override
    protected void onModeChanged(boolean isVideo) {
        mCallStateManager.setIsVideoMode(isVideo);
        updateByCallState(mCallStateManager.getCallState());
    }
    /**
     * Joins the engine room once the engine has loaded and this user has not joined; the join
     * always starts with video off.
     */
    private void checkJoin() {
        if (mEngineAdapter != null && !mEngineAdapter.hasMeJoined()
            && mEngineAdapter.getHasLoad()) {
            boolean isVideo = false;
            mEngineAdapter.joinRoom(isVideo);
        }
    }

    private void processCallStateByEngine(CallState state) {
        switch (state) {
            case GROUP_INVITING:
            case GROUP_SPEAKING:
            case GROUP_RING:
                checkJoin();
                break;
            default:
                break;
        }
    }

    /**
     * Cancels the ellipsis animation, then sets the status text: empty after auto hang-up or a
     * cancelled recall, animated for messages that need an ellipsis. It runs the state's steps,
     * and finally always checks the engine join, rebuilds the bottom buttons and updates the ear
     * mode, in that order.
     */
    private void updateByCallState(CallState callState) {
        mEllipsisTimer.cancel();
        String msg = "";
        // An empty message here keeps stale status text off the screen while the call closes
        // itself.
        if (mCallStateManager.isAutoHangup() || mCallStateManager.isCancelRecall()) {
            msg = "";
        } else {
            msg = getEventMsg(callState);
        }
        VoipLog.i(TAG, "updateByCallState, getEventMsg=" + msg);
        if (isShowEllipsis(msg)) {
            mEllipsisMsg = msg;
            mEllipsisTimer.start();
        } else {
            mCallStatusTv.setText(msg);
        }
        // Invite and ring start the timers; speaking hides the ring text and runs onSpeaking; any
        // leave state finishes the view; IDLE reports the end of the call; the other listed states
        // do nothing here.
        if (isInvitePeriod(callState)) {
            onSendInvite(callState);
        } else if (callState == CallState.GROUP_RING) {
            showGroupRingMsg();
            onRing();
        } else if (callState == CallState.GROUP_SPEAKING) {
            hideGroupRingMsg();
            onSpeaking();
        } else if (callState == CallState.INVITING_DENY || callState == CallState.OFFLINE || callState == CallState.SEND_INVITE_TIMEOUT) {
        } else if (callState == CallState.LEAVING_ACTIVE || callState == CallState.LEAVING_POSITIVE
                || callState == CallState.GROUP_LEAVE_ACTIVE || callState == CallState.GROUP_LEAVE_POSITIVE) {
            hideGroupRingMsg();
            onFinish();
        } else if (callState == CallState.END_ON_ERROR) {
        } else if (callState == CallState.IDLE) {
            CallActionController.onActionCallEnded();
        }
        processCallStateByEngine(callState);
        updateBottomBarBtns(callState);
        updateEarMode(callState);
    }

    /**
     * Shows the inviter and the call type while ringing. The inviter is looked up only in the
     * cache; without a hit the name is empty.
     */
    private void showGroupRingMsg() {
        long senderVoipId = CallStateManager.getsInstance().getSenderVuid();
        // The name is used when the user allows it, otherwise the formatted phone number; either
        // is fitted to 13 by getFittedText.
        User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(senderVoipId);
        String displayName = "";
        if (user != null) {
            if (user.canUseName()) {
                displayName = user.getName();
            } else {
                displayName = VTPhoneNumUtils.formatPhoneNum(user.getPhoneNumber());
            }
        }
        mInviteSenderTv.setVisibility(View.VISIBLE);
        mInviteSenderTv.setText(CommonUtils.getFittedText(displayName, 13, null));
        mInviteTipsTv.setVisibility(View.VISIBLE);
        mInviteTipsTv.setText(mCallStateManager.isVideo() ? R.string.invite_you_to_video_chat : R.string.audio_chat);
        // Larger app fonts get a smaller dimension: big uses the small size, middle the normal
        // one, and standard the extra-large one.
        switch (TextSizeUtils.getFontSize()) {
            case TextSizeUtils.fontSizeBig:
                mInviteTipsTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.conversation_place_holder_txt_size_s));
                break;
            case TextSizeUtils.fontSizeMiddle:
                mInviteTipsTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.conversation_place_holder_txt_size));
                break;
            case TextSizeUtils.fontSizeStandard:
                mInviteTipsTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.conversation_place_holder_txt_size_xl));
                break;
            default:
                break;
        }

    }

    private void hideGroupRingMsg() {
        mInviteSenderTv.setVisibility(View.GONE);
        mInviteTipsTv.setVisibility(View.GONE);
    }

    /**
     * Ignored while the screen is off. In video, a distance of 0 stops video, routes audio for the
     * ear and tells peers audio; a later non-zero reading after that undoes all three. Audio calls
     * only record the near state.
     */
    @Override
    protected void updateModeByProximityValue(float distance) {
        if (mCallStateManager.isScreenOff()) {
            return;
        }

        if (mEngineAdapter != null) {
            if (distance == 0.0) {
                //  Be close to the ear
                mHasProximityActived = true;
                if (mCallStateManager.isVideo()) {
                    //  close camera
                    mCallStateManager.updateAudioDevice(false);
                    MakeCallController.groupPassInfo(false, null);
                    mEngineAdapter.stopVideo();
                }
            } else if (mHasProximityActived) {
                mHasProximityActived = false;

                if (mCallStateManager.isVideo()) {
                    mCallStateManager.updateAudioDevice(true);
                    MakeCallController.groupPassInfo(true, null);

                    mEngineAdapter.startCamera();
                    mEngineAdapter.startVideo();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // no ops
    }

    @Override
    public void init() {
        super.init();
        // The connectivity receiver is created and registered only once, even if init runs again.
        if (mNetworkConnectionChangeReceiver == null) {
            mNetworkConnectionChangeReceiver = new NetworkConnectionChangeReceiver();
            getActivity().registerReceiver(mNetworkConnectionChangeReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        initMiEngine();
        adjustMargin(false);
        setBackgroundBlur();
        // The background mask is shown for received calls and for one-to-one calls.
        if (!mCallStateManager.getIsCallOut() || mCallToUsers.size() == 2) {
            setBackgroundMask(true);
        }
        mCallLog = mCallStateManager.getCallLog();

        // The pending list is taken before refreshCurrentLayouts below, which reads it.
        mPendingRemoteId = mEngineAdapter.getGroupPendingRemoteUid();
        updateNetworkStatusNote();

        // The current state is applied before the layouts are refreshed, so bindings use the right
        // speaking state.
        updateByCallState(mCallStateManager.getCallState());
        refreshCurrentLayouts();
    }

    /**
     * Builds a map of id to whether to bind with video. Own view: true in video with a local
     * stream, false in audio, left out in video without one. Remotes, only while speaking, follow
     * the inline rule. The large view is bound first, then the rest.
     */
    private void refreshCurrentLayouts() {
        Map<String, Boolean> maps = new ConcurrentHashMap<String, Boolean>();
        if (mCallStateManager.isVideo() && mEngineAdapter != null && mEngineAdapter.isLocalCreated()) {
            maps.put(VTAccountManager.getInstance().getVoipId(), true);
        } else if (!mCallStateManager.isVideo()) {
            maps.put(VTAccountManager.getInstance().getVoipId(), false);
        }
        if (mCallStateManager.isGroupSpeaking()) {
            Collection<User> collect = mCallToUsers.values();
            for (User user : collect) {
                // Pending remotes in video mode are bound with video. Remotes with online status 2
                // are bound without it, which sets STATE_WAVE or STATE_AUDIO. Any other remote is
                // left untouched.
                if (mPendingRemoteId.contains(user.getVoipIDAsString()) && mCallStateManager.isVideo()) {
                    maps.put(user.getVoipIDAsString(), true);
                } else {
                    if (user.getOnlineStatus() == 2 &&
                        !VTAccountManager.getInstance().getVoipId().equals(user.getVoipIDAsString())) {
                        maps.put(user.getVoipIDAsString(), false);
                    }
                }
            }
        }
        if (maps.size() > 0) {
            if (maps.get(mVuidOfLargeView) != null) {
                bindFloatView(mVuidOfLargeView, maps.get(mVuidOfLargeView));
            }
            for (String vuid : maps.keySet()) {
                if (!vuid.equals(mVuidOfLargeView)) {
                    bindFloatView(vuid, maps.get(vuid));
                }
            }
        }
    }

    /**
     * Returns false for null or for an id that already has a view, so repeated join events add one
     * view. New views start waiting (STATE_RING) and are stamped with the time used for small-tile
     * ordering.
     */
    private boolean addFloatView(User user) {
        // mLayoutMap gets the view's layout id, which unbindVideoOfLayout later passes to the
        // engine.
        boolean result = false;
        if (user != null && !mFloatViews.containsKey(user.getVoipIDAsString())) {
            GroupFloatView floatView = new GroupFloatView(getActivity());
            floatView.setImageWorker(mImageWorker);
            floatView.setUser(user);
            floatView.setState(BaseFloatView.STATE_RING);
            floatView.setTag(121);
            floatView.setOnClickListener(mClickListener);
            floatView.setTime(System.currentTimeMillis());
            // A size change calls onRenderSizeChanged, which rebinds the view's video at the new
            // size.
            floatView.setOnRenderSizeChangedListener(this);
            mFloatContainer.addView(floatView);
            floatView.setSquareMode(mIsSquareMode);
            mFloatViews.put(user.getVoipIDAsString(), floatView);
            mLayoutMap.put(floatView.getRenderView(), floatView.getLayoutId());
            mCallToUsers.put(user.getVoipIDAsString(), user);
            result = true;
        }
        return result;
    }

    private void adjustOnBreath() {

        for (BaseFloatView floatView : mFloatViews.values()) {
            ((GroupFloatView) floatView).setBreath(true);
        }
    }

    // 根据floatView数量调整样式及layout变换
    private void adjustMargin(boolean isForce) {
        // Lays out all views for the current mode and count. An unforced pass is skipped while the
        // count equals mLastCount, and nothing runs with no views. Video: the grid with two views
        // and the large layout use adjustMarginOnLarge, any other grid uses adjustMarginOnSquare.
        // Audio: ringing uses the ring row, otherwise the audio row.
        VoipLog.i(TAG, "adjustMargin, mLastCount=" + mLastCount + ", mFloatViews.size()="
            + mFloatViews.size() + ", isForce=" + isForce);
        if (mFloatViews.size() == 0 || (mLastCount == mFloatViews.size() && !isForce)) {
            return;
        }
        // The count is recorded before the layout runs, so a nested unforced call with the same
        // count is skipped.
        mLastCount = mFloatViews.size();

        // In a two-view call the remote view becomes large once it has left STATE_RING. Until
        // then the previous large id is kept.
        if (mFloatViews.size() == 2 && mCallStateManager.isGroupSpeaking()) {
            String vuid = getSmallVuid(VTAccountManager.getInstance().getVoipId());
            if (mFloatViews.get(vuid).getState() != BaseFloatView.STATE_RING) {
                mVuidOfLargeView = vuid;
            }
            VoipLog.v(TAG, "mVuidOfLargeView is " + mVuidOfLargeView);
        }

        if (mCallStateManager.isVideo()) {
            if (mIsSquareMode) {
                if (mFloatViews.size() == 2) {
                    adjustMarginOnLarge();
                } else {
                    adjustMarginOnSquare();
                }
            } else {
                adjustMarginOnLarge();
            }
        } else {
            if (mCallStateManager.isGroupRinging()) {
                adjustMarginOnAudioRing();
            } else {
                adjustMarginOnAudio();
            }
        }
    }

    /**
     * Audio layout: the own view fills the screen as a background and the remote tiles sit in a
     * right-aligned row. The inviter takes position n-2 (the leftmost), the others count up from
     * 0.
     */
    private void adjustMarginOnAudio() {
        int marginRight = 0;
        // Side padding depends on the number of remotes: 90 dp for two, 40 dp for three, none
        // otherwise.
        switch (mFloatViews.size() - 1) {
            case 2:
                marginRight = DisplayUtils.dip2px(90f);
                break;
            case 3:
                marginRight = DisplayUtils.dip2px(40f);
                break;
            default:
                break;
        }
        RelativeLayout.LayoutParams tempLp;
        int index = 0;
        // Gap between tiles. Example: one remote, screen 1080 px, tile 200 px: margin = (1080 -
        // 200) / 2 = 440, and the tile's right margin is 440, which centres it.
        int margin = ((CallFloatView.SCREEN_WIDTH) - marginRight * 2 - (GroupFloatView.LARGE_WIDTH * (mFloatViews
                .size() - 1))) / mFloatViews.size();
        for (BaseFloatView floatView : mFloatViews.values()) {
            tempLp = (RelativeLayout.LayoutParams) floatView.getLayoutParams();
            tempLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            // Set by onSpeaking for received calls, so each view switches once to its large look.
            if (mIsGroupRingMode) {
                floatView.adjustToLargeSize();
            }
            if (floatView.isMyself()) {
                tempLp.width = CallFloatView.SCREEN_WIDTH;
                tempLp.height = CallFloatView.SCREEN_HEIGHT;
                tempLp.rightMargin = 0;
                tempLp.topMargin = 0;
                tempLp.leftMargin = 0;
                floatView.setCurrentSize(tempLp.width, tempLp.height);
                floatView.setSquareMode(false);
            } else {
                boolean isSender = floatView.getUserId().equals(
                    String.valueOf(mCallStateManager.getSenderVuid()));
                tempLp.width = GroupFloatView.LARGE_WIDTH;
                tempLp.height = GroupFloatView.LARGE_HEIGHT;
                tempLp.rightMargin = (margin + GroupFloatView.LARGE_WIDTH)
                    * (isSender ? mFloatViews.size() - 2 : index++) + margin + marginRight;
                tempLp.topMargin = GroupFloatView.IMMERSE_TOP_MARGIN;
                tempLp.leftMargin = 0;
                floatView.setCurrentSize(tempLp.width, tempLp.height);
                floatView.setSquareMode(false);
                floatView.bringToFront();
            }

            floatView.setBorder(BaseFloatView.BORDER_NONE);
            floatView.setLayoutParams(tempLp);
        }
        // Cleared after one pass, so later audio layouts leave the views' size alone.
        if (mIsGroupRingMode) {
            mIsGroupRingMode = false;
        }
    }

    /**
     * Ringing audio layout: the own view fills the screen and the remote tiles form a row centred
     * with 8 dp gaps, the inviter leftmost.
     */
    private void adjustMarginOnAudioRing() {

        int padding = DisplayUtils.dip2px(8f);
        int size = mFloatViews.size();
        // Side margin that centres the row. Example: three views, screen 1080, tile 300, gap 24:
        // (1080 - 600 - 24) / 2 = 228, so the tiles get right margins 228 and 552.
        int rightMargin = (CallFloatView.SCREEN_WIDTH - GroupFloatView.LARGE_RING_WIDTH * (size - 1) - (size - 2) *
                padding) / 2;
        RelativeLayout.LayoutParams tempLp;
        int index = 0;
        for (BaseFloatView floatView : mFloatViews.values()) {
            tempLp = (RelativeLayout.LayoutParams) floatView.getLayoutParams();
            tempLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            if (floatView.isMyself()) {
                tempLp.width = CallFloatView.SCREEN_WIDTH;
                tempLp.height = CallFloatView.SCREEN_HEIGHT;
                tempLp.rightMargin = 0;
                tempLp.topMargin = 0;
                tempLp.leftMargin = 0;
                floatView.setCurrentSize(tempLp.width, tempLp.height);
                floatView.setSquareMode(false);
            } else {
                boolean isSender = floatView.getUserId().equals(
                    String.valueOf(mCallStateManager.getSenderVuid()));
                tempLp.width = GroupFloatView.LARGE_RING_WIDTH;
                tempLp.height = GroupFloatView.LARGE_RING_HEIGHT;
                tempLp.rightMargin = (GroupFloatView.LARGE_RING_WIDTH + padding)
                    * (isSender ? size - 2 : index++) + rightMargin;
                tempLp.topMargin = GroupFloatView.IMMERSE_TOP_RING_MARGIN;
                tempLp.leftMargin = 0;
                floatView.setCurrentSize(tempLp.width, tempLp.height);
                floatView.setSquareMode(false);
                floatView.bringToFront();
            }

            floatView.setBorder(BaseFloatView.BORDER_NONE);
            floatView.setLayoutParams(tempLp);
        }
    }

    /**
     * The large view fills the screen, and the others are placed by state. Inviting: every view
     * but the own one gets the large tile size and the same margin. Ringing: a centred ring row.
     * Otherwise: small tiles in join order along the top.
     */
    private void adjustMarginOnLarge() {
        int index = 0;
        BaseFloatView largeFL = mFloatViews.get(mVuidOfLargeView);
        RelativeLayout.LayoutParams largeLp = (RelativeLayout.LayoutParams) largeFL.getLayoutParams();
        largeLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        largeLp.width = CallFloatView.SCREEN_WIDTH;
        largeLp.height = CallFloatView.SCREEN_HEIGHT;
        largeLp.rightMargin = 0;
        largeLp.topMargin = 0;
        largeLp.leftMargin = 0;
        largeFL.setLayoutParams(largeLp);
        largeFL.setLarge(true);
        largeFL.setSquareMode(false);
        largeFL.setCurrentSize(largeLp.width, largeLp.height);
        largeFL.setBorder(BaseFloatView.BORDER_NONE);
        RelativeLayout.LayoutParams tempLp;
        if (mCallStateManager.isGroupInviting()) {
            int margin = (CallFloatView.SCREEN_WIDTH - GroupFloatView.LARGE_WIDTH * (mFloatViews.size
                () - 1)) / mFloatViews.size();
            for (BaseFloatView floatView : mFloatViews.values()) {
                tempLp = (RelativeLayout.LayoutParams) floatView.getLayoutParams();
                tempLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                if (!floatView.isMyself()) {
                    tempLp.width = GroupFloatView.LARGE_WIDTH;
                    tempLp.height = GroupFloatView.LARGE_HEIGHT;
                    tempLp.rightMargin = margin;
                    tempLp.topMargin = GroupFloatView.IMMERSE_TOP_MARGIN;
                    tempLp.leftMargin = 0;
                    floatView.setCurrentSize(tempLp.width, tempLp.height);
                    floatView.setSquareMode(false);
                    floatView.bringToFront();
                    floatView.setBorder(BaseFloatView.BORDER_NONE);
                    floatView.setLayoutParams(tempLp);
                }
            }
        } else if (mCallStateManager.isGroupRinging()) {
            // Same centred-row formula as the audio ring layout, with the large view left out of
            // the row.
            int padding = DisplayUtils.dip2px(8f);
            int size = mFloatViews.size();
            int rightMargin = (CallFloatView.SCREEN_WIDTH - GroupFloatView.LARGE_RING_WIDTH
                    * (size - 1) - (size - 2) * padding) / 2;
            for (BaseFloatView floatView : mFloatViews.values()) {
                if (!floatView.getUserId().equals(mVuidOfLargeView)) {
                    tempLp = (RelativeLayout.LayoutParams) floatView.getLayoutParams();
                    tempLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    boolean isSender = floatView.getUserId().equals(
                        String.valueOf(mCallStateManager.getSenderVuid()));
                    tempLp.width = GroupFloatView.LARGE_RING_WIDTH;
                    tempLp.height = GroupFloatView.LARGE_RING_HEIGHT;
                    tempLp.rightMargin = (GroupFloatView.LARGE_RING_WIDTH + padding)
                        * (isSender ? size - 2 : index++) + rightMargin;
                    floatView.setBorder(BaseFloatView.BORDER_NONE);
                    tempLp.topMargin = GroupFloatView.IMMERSE_TOP_RING_MARGIN;
                    tempLp.leftMargin = 0;
                    floatView.setLayoutParams(tempLp);
                    floatView.setLarge(false);
                    floatView.setSquareMode(false);
                    floatView.setCurrentSize(tempLp.width, tempLp.height);
                    floatView.bringToFront();
                }
            }
        } else {
            // Sorted by join time, so tiles keep a fixed order when views come and go.
            List<BaseFloatView> collectFloatViews = new ArrayList<BaseFloatView>();
            collectFloatViews.addAll(mFloatViews.values());
            Collections.sort(collectFloatViews, FloatViewShowTimeComparator);

            for (BaseFloatView floatView : collectFloatViews) {
                if (!floatView.getUserId().equals(mVuidOfLargeView)) {
                    tempLp = (RelativeLayout.LayoutParams) floatView.getLayoutParams();
                    tempLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    tempLp.width = GroupFloatView.SMALL_WIDTH;
                    // The exactly-two case uses the base class tile height; more views use the
                    // group tile height.
                    tempLp.height =
                            (mFloatViews.size() == 2 ? BaseFloatView.SMALL_HEIGHT : GroupFloatView.SMALL_HEIGHT);
                    // Tiles step right to left. Example with tile 240 px, 5 dp = 15 px and 10 dp =
                    // 30 px: index 0 gets 30, index 1 gets 285.
                    tempLp.rightMargin = (GroupFloatView.SMALL_WIDTH + DisplayUtils.dip2px(5f)) * index++
                        + DisplayUtils.dip2px(10f);
                    floatView.setBorder(BaseFloatView.BORDER_NONE);
                    tempLp.topMargin = GroupFloatView.sLimitTopMargin;
                    tempLp.leftMargin = 0;
                    floatView.setLayoutParams(tempLp);
                    floatView.setLarge(false);
                    floatView.setSquareMode(false);
                    floatView.setCurrentSize(tempLp.width, tempLp.height);
                    floatView.bringToFront();
                }
            }
        }
        // When isAgora reports false, the render mode goes back to automatic for the large layout.
        if (mCallStateManager.isVideo() && mEngineAdapter != null && !EngineTypeUtils.getInstance().isAgora("")) {
            mEngineAdapter.setRenderMode("", VideoStreamsView.RenderModel.RENDER_MODEL_AUTO);
        }
    }

    /**
     * Fills grid slots in map order, skipping the own view, which always takes slot 2. The remote
     * found at slot 2 is held back and placed after the loop. Example with three views iterated
     * own, A, B: A goes to 0, B to 1, and the loop ends, so the own view takes slot 2 after it.
     */
    private void adjustMarginOnSquare() {
        int index = 0;
        BaseFloatView myselfView = null;
        int floatViewSize = mFloatViews.size();
        for (BaseFloatView floatView : mFloatViews.values()) {
            // The own view always takes the third slot; the view found there is placed last.
            if (index == 2) {
                myselfView = floatView;
                floatView = mFloatViews.get(VTAccountManager.getInstance().getVoipId());
                autoMarginOnSquareMode(floatView, floatViewSize, index++);
            } else if (!floatView.isMyself()) {
                autoMarginOnSquareMode(floatView, floatViewSize, index++);
            }
        }
        // A held-back remote goes to the next slot. If the loop never reached slot 2, the own view
        // gets the next slot instead.
        if (myselfView != null && !myselfView.isMyself()) {
            autoMarginOnSquareMode(myselfView, floatViewSize, index++);
        } else if (myselfView == null) {
            autoMarginOnSquareMode(
                    mFloatViews.get(VTAccountManager.getInstance().getVoipId()),
                floatViewSize, index++);
        }

        // For other engines, a three-view grid is fitted and other counts are automatic.
        if (mCallStateManager.isVideo() && mEngineAdapter != null && !EngineTypeUtils.getInstance().isAgora("")) {
            VideoStreamsView.RenderModel model = mFloatViews
                    .size() == 3 ? VideoStreamsView.RenderModel.RENDER_MODEL_FIT : VideoStreamsView.RenderModel.RENDER_MODEL_AUTO;
            mEngineAdapter.setRenderMode("", model);
        }
    }

    /**
     * Places one view in a two-by-two screen grid. Slot 0 is top-left. Slot 1 is top-right, or the
     * bottom half with two views. Slot 2 is bottom-left, and full width with three views. Slots 3
     * and up are bottom-right. Height is half the screen unless there is a single view.
     */
    private void autoMarginOnSquareMode(BaseFloatView floatView, int floatViewSize, int index) {
        RelativeLayout.LayoutParams tempLF = (RelativeLayout.LayoutParams) floatView
                .getLayoutParams();

        // Full width for the bottom slot of a three-view grid, or for any view when there are at
        // most two; otherwise half width.
        if ((floatViewSize == 3 && index == 2) || (floatViewSize <= 2 && index < floatViewSize)) {
            tempLF.width = CallFloatView.SCREEN_WIDTH;
        } else {
            tempLF.width = (CallFloatView.SCREEN_WIDTH / 2);
        }

        if (floatViewSize == 1) {
            tempLF.height = CallFloatView.SCREEN_HEIGHT;
        } else {
            tempLF.height = (CallFloatView.SCREEN_HEIGHT / 2);
        }

        tempLF.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        tempLF.rightMargin = 0;
        if (index == 0) {
            tempLF.topMargin = 0;
            tempLF.leftMargin = 0;
        } else if (index == 1) {
            tempLF.topMargin = (floatViewSize == 2 ? (CallFloatView.SCREEN_HEIGHT / 2) : 0);
            tempLF.leftMargin = (floatViewSize == 2 ? 0 : (CallFloatView.SCREEN_WIDTH / 2));
        } else if (index == 2) {
            tempLF.topMargin = (CallFloatView.SCREEN_HEIGHT / 2);
            tempLF.leftMargin = 0;
        } else {
            tempLF.topMargin = (CallFloatView.SCREEN_HEIGHT / 2);
            tempLF.leftMargin = (CallFloatView.SCREEN_WIDTH / 2);
        }
        floatView.setLayoutParams(tempLF);
        floatView.setSquareMode(true);
        // The render size is reduced by the padding so the video fits inside the black border.
        floatView.setCurrentSize(tempLF.width - BaseFloatView.PADDING,
            tempLF.height - BaseFloatView.PADDING);
        floatView.setBorder(BaseFloatView.BORDER_BLACK);
    }

    /**
     * Every call-state change goes through updateByCallState.
     */
    public void onEventMainThread(CallStateManager.CallStateChangeEvent event) {
        if (event != null && event.callState != null) {
            VoipLog.i(TAG, "onEventMainThread, CallStateChangeEvent state=" + event.callState);
            updateByCallState(event.callState);
        }
    }
    public void onEventMainThread(VtalkEvent.BatteryStateEvent event) {
        if (event != null) {
            VoipLog.i(TAG, "onEventMainThread, BatteryStateEvent power="
                + event.power + ", isCharge=" + event.isCharge);
            // Battery level and charging reach the engine only during a speaking call.
            if (mEngineAdapter != null && mCallStateManager.isGroupSpeaking()) {
                mEngineAdapter.setPowerStatus(event.power, event.isCharge);
            }
        }
    }
    /**
     * Screen off (1) and on (2) during a speaking video call. Video is stopped or restarted, and
     * peers receive run_in_background so their views show or remove a hint. The screen-off flag
     * stops repeats and makes the proximity handler ignore readings.
     */
    public void onEventMainThread(VtalkEvent.ScreenStateEvent event) {
        if (event != null) {
            VoipLog.i(TAG, "onEventMainThread, ScreenStateEvent screenState="
                    + event.screenState);
                switch (event.screenState) {
                case 1:
                    if (mCallStateManager.isGroupSpeaking() && mEngineAdapter != null
                            && mCallStateManager.isVideo() && !mCallStateManager.isScreenOff()) {
                        mCallStateManager.setIsScreenOff(true);
                        mEngineAdapter.stopVideo();
                        try {
                            JSONObject runInBackgroundObject = new JSONObject();
                            runInBackgroundObject.put("run_in_background", true);
                            MakeCallController.groupPassInfo(
                                    CallStateManager.getsInstance().isVideo(),
                                    runInBackgroundObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2:
                    if (mCallStateManager.isGroupSpeaking() && mEngineAdapter != null
                            && mCallStateManager.isVideo() && mCallStateManager.isScreenOff()) {
                        mCallStateManager.setIsScreenOff(false);
                        mEngineAdapter.startVideo();
                        try {
                            JSONObject runInBackgroundObject = new JSONObject();
                            runInBackgroundObject.put("run_in_background", false);
                            MakeCallController.groupPassInfo(
                                    CallStateManager.getsInstance().isVideo(),
                                    runInBackgroundObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Request 1000 is the photo picker: RESULT_OK (-1) sends the chosen photos with the quality
     * flag, RESULT_CANCELED (0) keeps the selection. Request 1001 is the user picker: on OK the
     * picked users plus the joined users are called.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        switch (requestCode) {
            case 1000:
                if (resultCode == -1) {
                    ArrayList<String> imagesSet = data
                            .getStringArrayList("selected_photo");
                    boolean isHighQuality = data.getBoolean("result_is_high_quality", false);
                    ArrayList<String> selectImageSet = new ArrayList<String>();
                    for (String imagePath : imagesSet) {
                        selectImageSet.add(imagePath);
                    }
                    sendPhotoMessage(
                            CallStateManager.getsInstance().getRoomId(),
                            1, selectImageSet, isHighQuality);
                    clearSelectPhoto();
                    actionViewModeChange();

                    if (mCallStateManager.isVideo()) {
                        hideAllBtns();
                    }
                } else if (resultCode == 0) {
                    ArrayList<String> sets = data
                            .getStringArrayList("selected_photo");
                    setSelectedSet(sets);
                }
                break;
            case 1001:
                if (resultCode == -1) {
                    ArrayList<User> users = data
                            .getParcelableArrayList("selectedUsers");
                    // The picked users are merged with everyone already joined, so the new call
                    // covers the whole group.
                    users.addAll(CallStateManager.getsInstance().getJoinedUsers());
                    MakeCallController.callToUsers(users, 4,
                            CallStateManager.getsInstance().isVideo());
                }
                break;
            default:
                break;
        }
    }

    /**
     * The chat list is refreshed on the UI thread, and only while the activity and list still
     * exist.
     */
    private void notifyChatView(final ConcurrentHashMap<Long, PhotoUploadItem> mPhotoUploadPercent) {
        ThreadPool.runOnUi(new Runnable() { // notify chat screen to update
                                            // the sending photo view.

            @Override
            public void run() {
                if (getActivity() != null && mTalkChatview != null) {
                    mTalkChatview.setTalkViewNotify();
                }
            }
        });
    }

    /**
     * Builds an outgoing message of type 12 with the magic id and category for the call log's
     * target, on a pool thread. It is sent only if the database insert succeeded and the link is
     * connected; otherwise a network error toast is shown.
     */
    @Override
    protected void sendMagicEmotion(final int magicId, final int magicCategory) {
        if (mCallLog != null) {
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    final ChatMessage chat = new ChatMessage(true);
                    chat.setTarget(mCallLog.getVoipId());
                    chat.setBuddyType(mCallLog.getBuddyType());
                    chat.setSender(VTAccountManager.getInstance().getVoipIdAsLong());
                    chat.setMsgType(12);
                    chat.setOutboundStatus(1);

                    Attachment att = new Attachment();
                    att.magicId = magicId;
                    att.magicCategory = magicCategory;
                    chat.setContent(att);

                    if (ChatMessageDao.getInstance(true).insert(chat) > 0) {
                        if (MLinkStatusObserver.getInstance().isConnected()) {
                            ChatManager.getInstance().sendChatMessage(chat);
                        } else {
                            ToastUtils.showCallToast(getActivity(), getResources().getString(R.string.network_error));
                        }
                    }
                }
            });
        }
    }

    /**
     * Same flow as sendMagicEmotion for text: type 1, plain text with smileys turned back into
     * text form. On a lost link the toast repeats the text that was not sent.
     */
    private void savedTalkInfoToDatabase(final String talkInfo) {
        if (mCallLog != null) {
            ThreadPool.runOnPool(new Runnable() {

                @Override
                public void run() {
                    final ChatMessage chat = new ChatMessage(true);
                    chat.setTarget(mCallLog.getVoipId());
                    chat.setBuddyType(mCallLog.getBuddyType());
                    chat.setSender(VTAccountManager.getInstance().getVoipIdAsLong());
                    chat.setMsgType(1);
                    chat.setOutboundStatus(1);

                    Attachment att = new Attachment();
                    att.mimeType = "text/plain";
                    att.text = SmileyParser.getInstance().convertString(talkInfo,
                        SmileyParser.CONVERT_TO_TEXT).toString();
                    chat.setContent(att);

                    if (ChatMessageDao.getInstance(true).insert(chat) > 0) {
                        if (MLinkStatusObserver.getInstance().isConnected()) {
                            ChatManager.getInstance().sendChatMessage(chat);
                        } else {
                            ToastUtils.showCallToast(getActivity(), getResources().getString(R.string.group_send_message_failed, talkInfo));
                        }
                    }
                }
            });
        }
    }

    private class NetworkConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The broadcast can arrive after the view has left its activity, so the note is
            // updated only while one exists.
            if (getActivity() != null) {
                updateNetworkStatusNote();
            }
        }
    }

    /**
     * Runs only with more than one joined user, and only while speaking or on the caller's side.
     * New members get a view. Online status 1 marks the view as waiting (STATE_RING), and status
     * 2 marks it connected without video (STATE_WAVE in video, STATE_AUDIO in audio).
     */
    private void signalMemberUpdate(long fromVuid) {
        VoipLog.i(TAG, "signalMemberUpdate fromVuid=" + fromVuid);
        Vector<User> list = mCallStateManager.getJoinedUsers();
        if (list != null && list.size() > 1) {
            boolean changed = false;
            // Resync is allowed only while speaking or on the calling side; a received call that
            // is still ringing keeps its views.
            if (mCallStateManager.getCallState() == CallState.GROUP_SPEAKING || mCallStateManager.getIsCallOut()) {
                for (User user : list) {
                    String userId = user.getVoipIDAsString();
                    if (!mCallToUsers.containsKey(userId)) {
                        if (addFloatView(user)) {
                            VoipLog.i(TAG, "signalMemberUpdate, addFloatView userId=" + userId);
                            if (user.getOnlineStatus() == 1) {
                                // The inviter's name is looked up in mCallToUsers, so a toast is
                                // only shown when fromVuid is positive and already in that map.
                                if (fromVuid > 0 && mCallToUsers.containsKey(String.valueOf(fromVuid))) {
                                    ToastUtils.showCallToast(getActivity(), getActivity()
                                            .getString(
                                                    R.string.intercall_invite_group_user_entered,
                                                    VTPhoneNumUtils.formatPhoneNum(mCallToUsers
                                                            .get(String.valueOf(fromVuid))
                                                            .getDisplayName()),
                                                    VTPhoneNumUtils.formatPhoneNum(user
                                                            .getDisplayName())));
                                }
                                mFloatViews.get(userId).setState(BaseFloatView.STATE_RING);
                            } else if (user.getOnlineStatus() == 2) {
                                mFloatViews.get(userId)
                                        .setState(mCallStateManager.isVideo() ? BaseFloatView.STATE_WAVE : BaseFloatView.STATE_AUDIO);
                            }
                            changed = true;
                        }
                    } else {
                        VoipLog.i(TAG, "signalMemberUpdate, containsKey userId=" + userId);
                        // A known view still waiting moves to connected once the user's online
                        // status is 2; other known views are left as they are.
                        BaseFloatView item = mFloatViews.get(userId);
                        if (item != null && item.getState() == BaseFloatView.STATE_RING) {
                            if (user.getOnlineStatus() == 2) {
                                item.setState(mCallStateManager.isVideo() ? BaseFloatView.STATE_WAVE : BaseFloatView.STATE_AUDIO);
                            }
                        }
                    }
                }
                // Ids with a view but missing from the joined list are removed. Example: views for
                // me, A and B with joined list me and A removes B. Removal relayouts by itself;
                // otherwise a relayout runs only if views were added and the call is not ringing.
                List<String> needDelete = new ArrayList<String>(mCallToUsers.keySet());
                for (User user : list) {
                    String userId = user.getVoipIDAsString();
                    needDelete.remove(userId);
                }
                VoipLog.i(TAG, "signalMemberUpdate, vuidList.size()=" + needDelete.size());
                if (needDelete.size() > 0) {
                    for (String voipId : needDelete) {
                        removeUserByVuid(voipId, false);
                    }
                } else {
                    if (mCallStateManager.getCallState() != CallState.GROUP_RING && changed) {
                        VoipLog.i(TAG, "signalMemberUpdate, adjustMargin");
                        adjustMargin(false);
                    }
                }
            }
        }
    }

    /**
     * Same gate as signalMemberUpdate: only while speaking or on the calling side.
     */
    private void signalMemberLeave(User user, boolean isBusy) {
        if (user != null
            && (mCallStateManager.getCallState() == CallState.GROUP_SPEAKING || mCallStateManager.getIsCallOut())) {
            String vuid = user.getVoipIDAsString();
            removeUserByVuid(vuid, isBusy);
        }
    }

    /**
     * A view's render area changed size, so it is rebound with the stream flag set, which passes
     * the new size to the engine. In audio mode bindFloatView still takes its audio branch. The
     * foreground overlay is refreshed afterwards.
     */
    @Override
    public void onRenderSizeChanged(String vuid) {
        boolean isLocalCreated = true;
        bindFloatView(vuid, isLocalCreated);

        if (mFloatViews.containsKey(vuid)) {
            mFloatViews.get(vuid).refreshForForegroundInfo();
        }
    }

    public void engineJoin(final String uid) {

        VoipLog.d(TAG, " engineJoin() uid : " + uid);

        final String vuid = String.valueOf(uid);
        if (!TextUtils.isEmpty(vuid)) {
            // An unknown id is looked up or created in UserCache on a pool thread, then its view
            // is added on the UI thread. Long.valueOf throws for an id that is not a number.
            if (!mCallToUsers.containsKey(vuid)) {
                VoipLog.d(TAG, " engineJoin() not containKey ");

                ThreadPool.runOnPool(new Runnable() {
                    @Override
                    public void run() {
                        final User user = UserCache.getInstance().getUserByVoipIdAndNew(
                                Long.valueOf(vuid), null);

                        ThreadPool.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                // addFloatView returns false for a view added meanwhile by another
                                // event, so the relayout runs only once.
                                if (addFloatView(user)) {
                                    VoipLog.d(TAG, " engineJoin() adjustMargin() ");
                                    adjustMargin(false);
                                }
                            }
                        });
                    }
                });
            } else if (isUserConnected(vuid)) {
                // A known user who is already connected (online status 2) gets the entered toast.
                VoipLog.d(TAG, " engineJoin() isUserConnected() ");
                ToastUtils.showCallToast(getActivity(),
                        getResources().getString(R.string.intercall_group_user_entered,
                                VTPhoneNumUtils.formatPhoneNum(mCallToUsers.get(vuid).getDisplayName())));
            }
        }
    }

    public void engineLeave(String uid) {
        String vuid = String.valueOf(uid);
        removeUserByVuid(vuid, false);
    }

    /**
     * True when the user is in the joined list with online status 2; an id not in the list gives
     * false.
     */
    private boolean isUserConnected(String vuid) {
        boolean isConnected = false;
        Vector<User> inviteeList = mCallStateManager.getJoinedUsers();
        for (User user : inviteeList) {
            if (user.getVoipIDAsString().equals(vuid)
                && user.getOnlineStatus() == 2) {
                isConnected = true;
                break;
            }
        }
        return isConnected;
    }

    /**
     * Recomputed only in video mode: enabled if some remote tile shows live video (STATE_VIDEO). In
     * audio mode the state is left as it is.
     */
    private void updateMagicBtnState() {
        if (mCallStateManager.isVideo()) {
            for (BaseFloatView gfv : mFloatViews.values()) {
                if (!gfv.isMyself() && gfv.getState() == BaseFloatView.STATE_VIDEO) {
                    updateMagicBtnState(true);
                    return;
                }
            }

            updateMagicBtnState(false);
        }
    }

    /**
     * Sets the magic emotion icons in both panels. Enabling takes effect only with exactly two
     * entries in mCallToUsers, the own user and one remote; any other count, or a disable, dims
     * them to half alpha and disables them.
     */
    private void updateMagicBtnState(boolean enable) {
        if (enable) {
            if (mCallToUsers.size() == 2) {
                mAttButtonView.findViewById(R.id.att_add_magic_iv).setEnabled(true);
                mAttButtonView.findViewById(R.id.att_add_magic_iv).setAlpha(1.0f);
                mOpPanel.findViewById(R.id.att_add_magic_iv).setEnabled(true);
                mOpPanel.findViewById(R.id.att_add_magic_iv).setAlpha(1.0f);
            }else {
                mAttButtonView.findViewById(R.id.att_add_magic_iv).setEnabled(false);
                mAttButtonView.findViewById(R.id.att_add_magic_iv).setAlpha(0.5f);
                mOpPanel.findViewById(R.id.att_add_magic_iv).setEnabled(false);
                mOpPanel.findViewById(R.id.att_add_magic_iv).setAlpha(0.5f);
            }
        } else {
            mAttButtonView.findViewById(R.id.att_add_magic_iv).setEnabled(false);
            mAttButtonView.findViewById(R.id.att_add_magic_iv).setAlpha(0.5f);
            mOpPanel.findViewById(R.id.att_add_magic_iv).setEnabled(false);
            mOpPanel.findViewById(R.id.att_add_magic_iv).setAlpha(0.5f);
        }
    }

}
