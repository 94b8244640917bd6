/*
 * Runs the screen for a one-to-one voice or video call. It keeps one float view for the local user
 * and one for the single callee in mFloatViews, keyed by voip id string. It binds engine video
 * renders to those views, and mVuidOfLargeView names whichever one fills the screen. Call state
 * changes and engine, action, battery and screen events arrive as EventBus main-thread callbacks;
 * state changes flow through updateByCallState, which sets the status text, joins the engine room,
 * runs the per-state handler and rebuilds the bottom buttons. Every tagged control shares one
 * click listener that dispatches on the integer view tag. Remote screen sharing and remote control
 * are coordinated with RemoteControlManager, whose state decides which stream events apply, and
 * signals to the peer travel as JSON pass-info strings through MakeCallController.singlePassInfo.
 */
package com.mi.vtalk.business.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.BaseActivity;
import com.mi.vtalk.business.adapter.HorizontalRecyclerViewAdapter;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.cache.AvatarDataCache;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.database.ChatMessageDao;
import com.mi.vtalk.business.database.pojo.CallLog;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.emoji.SmileyParser;
import com.mi.vtalk.business.event.FontChangedEvent;
import com.mi.vtalk.business.fragment.ChooseMultiUserFragment;
import com.mi.vtalk.business.fragment.FragmentDataListener;
import com.mi.vtalk.business.fragment.ImageViewAndDownloadFragment;
import com.mi.vtalk.business.fragment.MessageFeedsFragment;
import com.mi.vtalk.business.fragment.PhotoPickerFragment;
import com.mi.vtalk.business.manager.ImageCacheManager;
import com.mi.vtalk.business.manager.ScreenControlManager;
import com.mi.vtalk.business.manager.ScreenRecordManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.manager.VersionCheckManager;
import com.mi.vtalk.business.model.PhotoUploadItem;
import com.mi.vtalk.business.utils.CallTimeLog;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.DeviceUtils;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.KeyboardUtils;
import com.mi.vtalk.business.utils.NetAvailableUtils;
import com.mi.vtalk.business.utils.NotificationUtils;
import com.mi.vtalk.business.utils.StaticticsWorkerHelper;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.StatisticWorkerKey;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.utils.VoipLockUtils;
import com.mi.vtalk.business.utils.VoipMediaUtils;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;
import com.mi.vtalk.chat.ChatManager;
import com.mi.vtalk.controller.CallActionController;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.controller.RemoteControlManager;
import com.mi.vtalk.engine.EnginePluginManager;
import com.mi.vtalk.engine.EngineTypeUtils;
import com.mi.vtalk.engine.MiEngineAdapter;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MLinkStatusObserver;
import com.mi.vtalk.preference.SettingsPreferenceUtils;
import com.mi.vtalk.upload.PhotoUploadTask;
import com.mi.vtalk.user.UserProfileManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单人通话视图view
 *
 * @see BaseCallView
 */
public class SingleCallView extends BaseCallView implements OnFloatViewListener {

    private final static String TAG = "SingleCallView";

    /**
     * The single peer of the call, taken from the first joined user in onViewCreated.
     * getDisplayName, getBuddyType and getTarget fall back to an empty name or 0 while it is still
     * null.
     */
    private User mCallToUser;

    private CallLog mCallLog;

    /**
     * Button in the remote panel with tag 129, which starts the screen-sharing request flow. It
     * starts disabled and is enabled only by updateRemoteBtnState when the local support code is
     * 1.
     */
    protected View mRemoteBtn;

    /**
     * Button in the remote panel with tag 130, which asks the peer for controller mode. It starts
     * disabled and is enabled only by updateRemoteControllerBtnState when the remote support code
     * is 1.
     */
    protected View mRemoteControllerBtn;

    /**
     * Created lazily in startTimer and scheduled on the shared call timer. cancelTask cancels it
     * and sets it to null.
     */
    private UpdateEndTimerTask mUpdateEndTimerTask;

    /**
     * Polls the engine's network quality on the same timer as mUpdateEndTimerTask. It is created
     * in startTimer and torn down in cancelTask.
     */
    private CheckNetworkQualityTask mCheckNetworkQualityTask;

    /**
     * Registered in init only while it is null, so repeated init calls keep one registration.
     * onDestroy unregisters it and resets it to null.
     */
    private BroadcastReceiver mNetworkConnectionChangeReceiver = null;

    /**
     * Receives photo upload requests from the chat list and runs startUploadTask on a ThreadPool
     * worker instead of the caller's thread. It is attached to mTalkChatview in onCreate and
     * detached in onDestroy.
     */
    private ChatListView.ChatViewDataChangeListener chatViewDataChangeListener = new ChatListView.ChatViewDataChangeListener() {
        @Override
        public void onStartUploadPhoto(final ChatMessage chat, final List<Attachment> selectImageSet) {
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    startUploadTask(chat, selectImageSet);
                }
            });
        }
    };

    // 远程控制相关控件
    private RemoteControlManager mRemoteControlManager;

    /**
     * Title bar shown over the screen-sharing layout. showTitleBar makes it visible, and
     * mTitleBarHiddenRunnable fades it out 3 s later.
     */
    private VoipTitleBar mTitleBar;

    /**
     * Fades the title bar's alpha from 1 to 0 over 300 ms. Its listener sets the bar GONE both
     * when the fade ends and when it is cancelled.
     */
    private ObjectAnimator mTitleBarTransAnimator;

    private RelativeLayout mRemoteSharingView;//分享控件

    private RemoteControlView mRemoteControlView;//远程控制控件

    /**
     * Null until showRemoteControlUserInterface assigns it. State 1 points it at the render view
     * inside the sharing layout, and state 5 points it at the one inside mRemoteControlView. Every
     * later showVideoOfUid and removeViewOfUid for the peer's screen uses whichever was assigned
     * last.
     */
    private RelativeLayout mRemoteRenderView;//远程屏幕render

    private View mMaskView;

    private TextView mMagicBtn;

    private ImageView mAvatarImageView;

    /**
     * Back button inside the remote control view. Like the title bar's back button, it opens the
     * end-of-sharing dialog on the controller side.
     */
    private View mRemoteControlBackBtn;

    private TextView mRemoteViewBtn;

    /**
     * Panel holding the sharing and control request buttons. setCheckedStateForView shows it while
     * screen_btn is checked.
     */
    private View mRemoteView;

    /**
     * Magic emotion panel. setCheckedStateForView shows it while magic_btn is checked.
     */
    private View mMagicView;

    /**
     * Confirmation shown before a sharing invite is sent. onBeforeSharingInvite builds a new one
     * unless the previous dialog is still showing.
     */
    private V6AlertDialog mBeforeInviteDialog;

    private V6AlertDialog mSharingInviteDialog;//加入共享弹窗

    private V6AlertDialog mSharingEndDialog;//共享结束弹层

    private TextView mMessageTipTv; // 远程控制小tips。

    private ImageWorker mImageWorker; //图片加载

    private long mClickTime;

    private Animation mFadeInAnimation;

    private Animation mFadeOutAnimation;

    /**
     * 存储所有RenderView 和layoutId的map
     */
    private Map<RelativeLayout, String> mLayoutMap = new ConcurrentHashMap<RelativeLayout, String>();

    // 是否是前置摄像头
    private boolean mIsForegroundCamera = true;

    /**
     * Period of the end-time update task: 60 × 1000 = 60,000 ms, so the recorded end time moves
     * forward once a minute while speaking.
     */
    private final int UPDATE_END_TIME_PERIOD = 60 * 1000;

    public final int REQUEST_CODE_TAKE_VIDEO = 1501;

    private boolean mHasDestory = false;

    private boolean mIsLoadingMsg = false;//是否正在加载数据库信息

    private boolean mIsPendingLoad = false;//是否延迟加载

    /**
     * When the recall panel appears, updateBottomBarBtns sets this flag and leaves the engine
     * room. checkJoin then joins the room again on the next joining state and clears the flag.
     */
    private boolean mIsRecall = false;//标记是否重新呼叫

    /**
     * When true, the two views become equal split-screen tiles through adjustMarginOnSquare
     * instead of a large and a small view. bindFloatView then marks neither render as the small
     * one, and taps on float views no longer swap them.
     */
    private boolean mIsSquareMode = false;

    /**
     * Latches the covered state of the proximity sensor, so updateModeByProximityValue acts once
     * per cover or uncover rather than on every reading.
     */
    private boolean mHasProximityActived = false;

    /**
     * One handler for every tagged control in the call screen. The integer view tag selects the
     * action, and an R.id.data tag, when present, names the statistics key counted before
     * dispatch. Tags 106 and 135 leave the switch through break and reach the hang-up code after
     * it; every other handled tag returns inside its case.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap inside the fast-double-click window is dropped. Only for the photo button (tag
            // 112) during a call is a toast shown, so the user knows the tap was ignored.
            if (CommonUtils.isFastDoubleClick()) {
                if (view.getTag().equals(112) && CallStateManager.getsInstance().isSpeaking()) {
                    ToastUtils.showCallToast(getActivity(), 2131296782);
                }
                return;
            }
            // Taps are ignored while the mode-change rotation runs, because
            // rotateAnimationChangeMode has not yet settled the new mode. Views without a tag are
            // ignored too.
            if (mIsRotating || view.getTag() == null) {
                return;
            }
            if (view.getTag(R.id.data) != null) {
                // The statistics count is sent before the action runs, so it is recorded even when
                // the action below does nothing in the current state.
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", (String) view.getTag(R.id.data), 1L);
            }
            try {
                // The tag is parsed through its string form, so Integer tags and numeric string
                // tags both work. A non-numeric tag throws NumberFormatException, which the catch
                // at the end only logs.
                int action = Integer.valueOf(String.valueOf(view.getTag()));
                switch (action) {
                    case 97:
                        CallActionController.onActionCallMinimise();
                        return;
                    case 101:
                        // Mute toggling applies only while speaking and runs on a pool thread. The
                        // engine's own mute flag decides the direction, so the button holds no
                        // mute state of its own.
                        if (mCallStateManager.isSpeaking()) {
                            ThreadPool.runOnPool(new Runnable() {
                                @Override
                                public void run() {
                                    if (mEngineAdapter != null) {
                                        if (mEngineAdapter.isMuteAudio()) {
                                            mEngineAdapter.unMuteAudio();
                                        } else {
                                            mEngineAdapter.muteAudio();
                                        }
                                    }
                                }
                            });
                        }
                        return;
                    case 102:
                        // The camera can be switched in a video call while speaking or during the
                        // invite period. The flag flips before the plugin is set, so face beauty
                        // follows the camera that becomes active after switchCamera.
                        if (mCallStateManager.isVideo() && (mCallStateManager.isSpeaking()
                                || isInvitePeriod(mCallStateManager.getCallState()))) {
                            ThreadPool.runOnPool(new Runnable() {
                                @Override
                                public void run() {
                                    if (mEngineAdapter != null) {
                                        mIsForegroundCamera = !mIsForegroundCamera;
                                        // 仅前置摄像头开启美颜
                                        EnginePluginManager.getInstance().setVideoPacketPluginOn(
                                                mIsForegroundCamera && mCallStateManager.isFaceBeauty());
                                        mEngineAdapter.switchCamera();
                                    }
                                }
                            });
                        }
                        return;
                    case 103:
                        // The condition also passes during the invite period, but both branches
                        // act only while speaking. Video can therefore be muted or unmuted only in
                        // an established call.
                        if (mEngineAdapter != null && mCallStateManager.isVideo()
                                && (isInvitePeriod(mCallStateManager.getCallState()) || mCallStateManager.isSpeaking())) {
                            if (mEngineAdapter.isMuteVideo()) {
                                if (mCallStateManager.isSpeaking()) {
                                    mEngineAdapter.unMuteVideo();
                                }
                            } else if (mCallStateManager.isSpeaking()) {
                                mEngineAdapter.muteVideo();
                            }
                        }
                        return;
                    case 104:
                        CallActionController.onActionAddUser();
                        return;
                    case 105:
                        // The speaker toggle runs on a pool thread. The stored status becomes the
                        // opposite of the current speakerphone state, the audio device is
                        // refreshed from it, and message 214 is posted to mHandler.
                        ThreadPool.runOnPool(new Runnable() {
                            @Override
                            public void run() {
                                mCallStateManager.setFreeBtnStatus(!VoipMediaUtils.getInstance().isSpeakerphoneOn());
                                mCallStateManager.updateAudioDevice(true);
                                mHandler.sendEmptyMessage(214);
                            }
                        });
                        return;
                    case 106:
                        // Hang-up button: break leaves the switch and runs the shared hang-up code
                        // after it.
                        break;
                    // Answer as a voice call. The proximity lock is held and the mode set to audio
                    // before accepting, so both bindFloatView calls then see an audio call and put
                    // the views in STATE_AUDIO. The top button becomes the menu button (tag 122).
                    case 108:
                        VoipLockUtils.getInstance().holdProximityLock();
                        onModeChanged(false);
                        mCallStateManager.setFreeBtnStatus(false);
                        mCallStateManager.updateAudioDevice(true);
                        MakeCallController.acceptCall(false);
                        bindFloatView(VTAccountManager.getInstance().getVoipId(), false);
                        bindFloatView(mCallToUser.getVoipIDAsString(), false);
                        mInviteBtn.setImageResource(R.drawable.talk_open_msg_btn_selector);
                        mInviteBtn.setTag(122);
                        return;
                    // Answer with video. The accept time is stored before acceptCall, then the
                    // mode is set to video.
                    case 109:
                        CallStateManager.getsInstance().setAcceptTime(System.currentTimeMillis());
                        MakeCallController.acceptCall(true);
                        onModeChanged(true);
                        return;
                    case 110:
                        switchCallMode();
                        return;
                    case 111:
                        actionViewModeChange();
                        return;
                    // The photo picker opens only while speaking, allows up to 6 selections and
                    // starts with the strip's current selection. Its result comes back through the
                    // activity to onFragmentResult with request code 1000, and only when the
                    // activity implements FragmentDataListener.
                    case 112:
                        if (CallStateManager.getsInstance().isSpeaking()) {
                            VoipLog.d(TAG, "send photo start");
                            KeyboardUtils.hideSoftInput(getActivity());
                            // Sets the static flag that the text field's click handler reads to
                            // decide whether to hide the soft keyboard.
                            PhotoPickerFragment.isShown = true;
                            Bundle bundle = new Bundle();
                            bundle.putInt("max_selected_count", 6);
                            bundle.putStringArrayList("selected_photo", mPhotoRecyclerViewAdapter.getSelectedSet());
                            Fragment fragment = FragmentNaviUtils.addFragment(getActivity(), android.R.id.content,
                                    PhotoPickerFragment.class, bundle, true, true, true);
                            if (fragment instanceof PhotoPickerFragment && getActivity() instanceof FragmentDataListener) {
                                ((PhotoPickerFragment) fragment).initDataResult(1000, (FragmentDataListener) getActivity());
                            }
                        }
                        return;
                    case 114:
                        VoipLog.d(TAG, "send text");
                        // Only non-empty text is saved and sent. The field is cleared right after,
                        // which also hides the send button through the TextWatcher.
                        if (mTextEt != null && !TextUtils.isEmpty(mTextEt.getText())) {
                            savedTalkInfoToDatabase(mTextEt.getText().toString());
                            mTextEt.setText("");
                        }
                        return;
                    case 118:
                        // Recall. The pending auto-cancel (AUTO_HANGUP from the recall panel) is
                        // removed and the cancel-recall flag cleared before calling again.
                        mHandler.removeMessages(AUTO_HANGUP);
                        // Clearing the cancel-recall flag lets updateByCallState show status
                        // messages again for the new attempt.
                        mCallStateManager.setIsCancelRecall(false);
                        mFloatViews.get(VTAccountManager.getInstance().getVoipId()).hideForegroundView(true);
                        VoipMediaUtils.getInstance().stopToneAndVibrate();
                        MakeCallController.reCallToUser(mCallToUser);
                        return;
                    case 121:
                        // Taps on float views count only during a speaking call. In an audio call
                        // any tap on a float view toggles the panel mode through
                        // actionViewModeChange.
                        if (mCallStateManager.isSpeaking() && view instanceof CallFloatView) {
                            if (mCallStateManager.isVideo()) {
                                CallFloatView floatView = (CallFloatView) view;
                                // Only a tap on the small view outside square mode can swap. It
                                // swaps only when neither view shows a foreground overlay and
                                // remote control is idle or being invited. A tap on the large
                                // view, or any tap in square mode, posts MSG_VIEW_MODE_CHANGE after
                                // 100 ms, replacing one already pending.
                                if (!mIsSquareMode && !mVuidOfLargeView.equals(floatView.getUserId())) {
                                    if (floatView.isBackgroundState()
                                            && floatView.getForegroundInfo().foregroundVisibility == View.GONE
                                            && mFloatViews.get(mVuidOfLargeView).getForegroundInfo().foregroundVisibility == View.GONE
                                            && (mRemoteControlManager.isIdle() || mRemoteControlManager.isInBeingInvitedMode())) {
                                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                                                StatisticWorkerKey.T1_1V1_BTN_CHANGE_MAP, 1L);
                                        switchLocalAndRemoteVideo(floatView.getUserId(), false);
                                    }
                                    return;
                                }
                                mHandler.removeMessages(MSG_VIEW_MODE_CHANGE);
                                mHandler.sendEmptyMessageDelayed(MSG_VIEW_MODE_CHANGE, 100);
                            } else {
                                actionViewModeChange();
                            }
                        }
                        return;
                    // Builds a new menu dialog on every tap from an inflated layout. Its add
                    // button calls inviteOthers and closes the dialog.
                    case 122: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        View dialogView = LayoutInflater.from(GlobalData.app()).inflate(2130903097, null);
                        builder.setView(dialogView);
                        final AlertDialog alert = builder.create();
                        Button addBtn = (Button) dialogView.findViewById(2131165451);
                        addBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                inviteOthers();
                                alert.dismiss();
                            }
                        });
                        alert.show();
                        return;
                    }
                    case 129:
                        VoipLog.d(TAG, "remote sharing");
                        // The screenshot support check runs on ScreenRecordManager's thread, and
                        // each result is posted back to the UI thread. An unsupported device gets
                        // one of two toasts chosen by device type; a supported one gets the
                        // confirmation dialog from onBeforeSharingInvite.
                        ScreenRecordManager.getsInstance().runOnThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!ScreenRecordManager.getsInstance().isSupportMIUIScreenShot()) {
                                    ThreadPool.runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (DeviceUtils.isXiaomiDevice()) {
                                                ToastUtils.showToast(getContext(), 2131296901);
                                            } else {
                                                ToastUtils.showToast(getContext(), 2131296902);
                                            }
                                        }
                                    });
                                } else {
                                    ThreadPool.runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            onBeforeSharingInvite();
                                        }
                                    });
                                }
                            }
                        });
                        return;
                    case 130:
                        VoipLog.d(TAG, "remote controller request");
                        // Sends the controller invite to the callee, shows the waiting tip in
                        // mMessageTipTv and collapses the attachment panel.
                        mRemoteControlManager.switchToSendControllerInvite(SingleCallView.this, mCallToUser);
                        mMessageTipTv.setText(2131296474);
                        actionViewModeChange();
                        return;
                    case 131: {
                        // The selected paths are copied into a new list before the strip is
                        // cleared. They are sent with the high-quality flag false, the same
                        // position where onFragmentResult passes the picker's choice.
                        ArrayList<String> selectImageSet = new ArrayList<>();
                        for (String imagePath : mPhotoRecyclerViewAdapter.getSelectedSet()) {
                            selectImageSet.add(imagePath);
                        }
                        sendPhotoMessage(mCallToUser.getVoipID(), mCallToUser.getBuddyType(), selectImageSet, false);
                        clearSelectPhoto();
                        actionViewModeChange();
                        // In a video call the buttons are hidden again after sending, so the video
                        // stays uncovered.
                        if (mCallStateManager.isVideo()) {
                            hideAllBtns();
                        }
                        return;
                    }
                    case 132:
                        // The fade animator is created on first use and reused afterwards. Both
                        // end and cancel run deleteMessage and restore alpha to 1, so cancelling
                        // the fade still clears the messages and leaves the list visible for new
                        // ones.
                        if (mMsgFadeAnimator == null) {
                            mMsgFadeAnimator = ObjectAnimator.ofFloat(mTalkChatview, "alpha", 1.0f, 0.0f);
                            mMsgFadeAnimator.setDuration(300);
                            mMsgFadeAnimator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    deleteMessage();
                                    mTalkChatview.setAlpha(1.0f);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    deleteMessage();
                                    mTalkChatview.setAlpha(1.0f);
                                }
                            });
                        }
                        mMsgFadeAnimator.start();
                        return;
                    case 133:
                        actionViewModeChange();
                        return;
                    // Menu dialog with two buttons. The beauty button toggles face beauty, stores
                    // it in settings, turns the plugin on only when the front camera is also
                    // active, and refreshes its own label. The add button invites others.
                    case 134: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        View dialogView = LayoutInflater.from(GlobalData.app()).inflate(2130903098, null);
                        builder.setView(dialogView);
                        final AlertDialog dialog = builder.create();
                        final Button beautyBtn = (Button) dialogView.findViewById(2131165452);
                        beautyBtn.setText(mCallStateManager.isFaceBeauty() ? 2131297063 : 2131297064);
                        beautyBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mCallStateManager.setIsFaceBeauty(!mCallStateManager.isFaceBeauty());
                                SettingsPreferenceUtils.setStateFaceBeauty(mCallStateManager.isFaceBeauty());
                                EnginePluginManager.getInstance().setVideoPacketPluginOn(
                                        mIsForegroundCamera && mCallStateManager.isFaceBeauty());
                                beautyBtn.setText(mCallStateManager.isFaceBeauty() ? 2131297063 : 2131297064);
                                dialog.dismiss();
                            }
                        });
                        Button addBtn = (Button) dialogView.findViewById(2131165451);
                        addBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                inviteOthers();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        return;
                    }
                    // Cancel on the recall panel. While isCancelRecall is true, updateByCallState
                    // shows an empty status text. break then runs the shared hang-up code.
                    case 135:
                        mCallStateManager.setIsCancelRecall(true);
                        break;
                    default:
                        return;
                }
                // 挂断或取消通话
                mInviteBtn.setClickable(false);
                // An outgoing call ended from this screen is also reported to the statistics
                // helper.
                if (mCallStateManager.getIsCallOut()) {
                    StaticticsWorkerHelper.detectCallOutWrong();
                }
                VoipLog.v("cancel for self");
                StatisticUtils.recordCountEvent(null, "call_cancel_for_normal");
                hangupCall();
            } catch (NumberFormatException e) {
                VoipLog.e(e);
            }
        }
    };

    /**
     * Inflates call_layout into this view and then runs onCreate, which in turn runs onViewCreated
     * and init. The database listener is added after setup; onDestroy removes it.
     */
    public SingleCallView(Context context, AttributeSet attributeSet, int creationCode) {
        super(context, attributeSet, creationCode);
        mRootView = LayoutInflater.from(context).inflate(R.layout.call_layout, this, true);
        onCreate();
        ChatMessageDao.getInstance(true).addDatabaseDataChangeListener(mMsgChangeListener);//SingleCallView需要

    }

    /**
     * Called when the mode-change rotation finishes. The mode flips only if the engine has
     * started, but the post-change animation is always set up and mIsRotating is always cleared,
     * so taps are accepted again either way.
     */
    @Override
    protected void rotateAnimationChangeMode() {

        if (mEngineAdapter != null && mEngineAdapter.hasStarted()) {
            // The new mode is the inverse of the current one. For example, a video call gives
            // isVideo false: the speaker status is forced off, local video stops and an audio
            // toast is shown.
            boolean isVideo = ! mCallStateManager.isVideo();
            mCallStateManager.setIsVideoMode(isVideo);
            if (!mCallStateManager.isVideo()) {
                mCallStateManager.setFreeBtnStatus(false);
            }
            // Refreshes audio routing after the speaker status may have been forced off for audio
            // mode.
            mCallStateManager.updateAudioDevice(true);
            if (mCallStateManager.isVideo()) {
                mEngineAdapter.startCamera();
                mEngineAdapter.startVideo();

                mInviteBtn.setImageResource(R.drawable.talk_open_msg_btn_selector);
                mInviteBtn.setTag(122);
            } else {
                mEngineAdapter.stopVideo();
                mInviteBtn.setImageResource(R.drawable.talk_open_msg_btn_selector);
                mInviteBtn.setTag(122);
            }
            if (!isVideo) {
                ToastUtils.showCallToast(getActivity(), R.string.audio_call_toast);
            }
            // Everything from here uses the new mode: top buttons, the fixed hint text, the mode
            // button's icon and label, the background blur and each float view's layout.
            showTopBtns(isVideo);
            updateFixedTv(4, false);

            mChangeModeBtn.setImageResource(isVideo ? R.drawable.talk_to_video_btn_selector : R.drawable.talk_to_audio_btn_selector);
            mChangeModeTV.setText(isVideo ? R.string.call_mode_swicth_to_video : R.string.call_mode_swicth_to_audio);
            setBackgroundBlur();
            for (BaseFloatView floatView : mFloatViews.values()) {
                floatView.updateViewAfterAnimation(mCallStateManager.isVideo());
            }

            adjustMargin();

            if (mCallToUser != null) {
                // Before informing the peer, the callee's view goes straight to video when
                // switching to video and the peer already sends video.
                if (isVideo && mCallStateManager.isRemoteVideo()) {
                    // The callee's widget goes straight to STATE_VIDEO only when the peer is
                    // already sending video.
                    mFloatViews.get(mCallToUser.getVoipIDAsString()).setState(BaseFloatView.STATE_VIDEO);
                }

                // Tells the peer about the new mode through pass info with no JSON payload.
                MakeCallController.singlePassInfo(mCallToUser, isVideo,null);
            }

            // Magic and screen features need video on both sides, so switching to audio disables
            // both buttons.
            if(!isVideo){
                updateMagicBtnState(false);
                updateScreenBtnState(false);
            }

            // The proximity lock is held only in audio mode, so the screen can blank at the ear
            // but stays on for video.
            if(mCallStateManager.isVideo()){
                VoipLockUtils.getInstance().releaseProximityLock();
            }else{
                VoipLockUtils.getInstance().holdProximityLock();
            }

        }

        setupAnimationAfterChangeMode(mCallStateManager.isVideo());
        mIsRotating = false;
    }

    /**
     * Acts only in a video call, where it shows or hides the background image of the local view.
     * onViewCreated shows it before the call connects, and onSpeaking hides it.
     */
    protected void setBackgroundMask(boolean show) {
        if (mCallStateManager.isVideo()) {
            if (show) {
                mFloatViews.get(VTAccountManager.getInstance().getVoipId()).showBackgroundIv();
            } else {
                mFloatViews.get(VTAccountManager.getInstance().getVoipId()).hideBackgroundIv();
            }
        }

    }

    /**
     * 如果是语音模式，设置头像背景，进行背景模糊
     */
    private void setBackgroundBlur() {
        // Passes whether the call is audio, together with the callee's cached avatar URL, to the
        // local full-screen view, which uses them for its background.
        mFloatViews.get(VTAccountManager.getInstance().getVoipId()).setBackgroundBlur(!mCallStateManager.isVideo(),
                AvatarDataCache.getInstance().getAvatarUrlByVoipId(mCallToUser.getVoipID()));
    }

    /**
     * Applies one visibility to every float view. onCallEnd uses it to hide all of them.
     */
    private void setFloatViewsVisibility(int visibility) {
        for (BaseFloatView floatView : mFloatViews.values()) {
            floatView.setVisibility(visibility);
        }
    }

    /**
     * Removes the engine render for the uid that mLayoutMap records against this layout. Nothing
     * happens without an engine, an attached activity or a layout.
     */
    private void unbindVideoOfLayout(RelativeLayout layout) {
        if (mEngineAdapter != null && getActivity() != null && layout != null) {
            String uid = mLayoutMap.get(layout);
            mEngineAdapter.removeViewOfUid(layout, uid);
        }
    }

    /**
     * Leaves the view in STATE_VIDEO when video for uid is shown, STATE_WAVE when the call is video
     * but this uid has no video, and STATE_AUDIO in an audio call. Without a current size
     * (getCurrentSize null), the layout is only unbound and the state is left as it was. The fifth
     * argument of showVideoOfUid is true only for the small view outside square mode.
     */
    private void bindFloatView(String uid, boolean isVideo) {
        VoipLog.d(TAG, "bindFloatView " + uid + ", isVideo=" + isVideo + ", CallState=" + (mCallStateManager == null ? "null" : mCallStateManager.getCallState()));
        if (mEngineAdapter != null && mCallStateManager != null) {
            BaseFloatView floatView = mFloatViews.get(uid);
            if (mCallStateManager.isVideo()) {
                if (isVideo) {

                    // The layout size is stored by the adjustMargin methods through
                    // setCurrentSize. The render is created at that width and height.
                    int[] sizeInfo = floatView.getCurrentSize();

                    if (sizeInfo != null) {
                        mEngineAdapter.showVideoOfUid(floatView.getRenderView(), floatView.getLayoutId(), sizeInfo[0], sizeInfo[1],
                                (mVuidOfLargeView.equals(uid) || mIsSquareMode) ? false : true, false);
                        floatView.setState(BaseFloatView.STATE_VIDEO);
                        if (isShowRecallPanel(mCallStateManager.getCallState())) {//挂断，显示头像
                            floatView.showForegroundView(false);
                        }
                    } else {
                        unbindVideoOfLayout(floatView.getRenderView());
                    }

                } else {
                    unbindVideoOfLayout(floatView.getRenderView());
                    floatView.setState(BaseFloatView.STATE_WAVE);
                }
            } else {
                unbindVideoOfLayout(floatView.getRenderView());
                floatView.setState(BaseFloatView.STATE_AUDIO);//纯语音，显示图片
            }

        }
    }

    /**
     * Binds video even when bindFloatView would not, forwarding the force flag as the last
     * argument of showVideoOfUid. Unlike bindFloatView, the small-view flag ignores square mode.
     * An audio call leaves the view unchanged.
     */
    private void bindVideoByForce(String uid, boolean bindVideoByForce) {
        VoipLog.d(TAG, "bindVideoByForce CallState = " + (mCallStateManager == null ? "null" : mCallStateManager.getCallState()));
        if (mEngineAdapter != null && mCallStateManager != null) {
            BaseFloatView floatView = mFloatViews.get(uid);
            if (mCallStateManager.isVideo()) {

                int[] sizeInfo = floatView.getCurrentSize();
                if (sizeInfo != null) {
                    mEngineAdapter.showVideoOfUid(floatView.getRenderView(), floatView.getLayoutId(), sizeInfo[0], sizeInfo[1],
                            mVuidOfLargeView.equals(uid) ? false : true, bindVideoByForce);
                    floatView.setState(BaseFloatView.STATE_VIDEO);
                } else {
                    unbindVideoOfLayout(floatView.getRenderView());
                }
            }

        }
    }

    /**
     * 交换大小窗的用户、状态、渲染和前景信息
     */
    private void switchLocalAndRemoteVideo(String uid, boolean isFirstExchanged) {
        VoipLog.d(TAG, "switchLocalAndRemoteVideo");
        if (mEngineAdapter != null && mCallStateManager.isVideo()) {
            // uid names the view that is small right now. It must exist, or the swap is skipped
            // before anything changes.
            BaseFloatView smallFloatView = mFloatViews.get(uid);
            if (smallFloatView == null) {
                return;
            }
            BaseFloatView largeFloatView = mFloatViews.get(mVuidOfLargeView);
            if (largeFloatView == null) {
                VoipLog.e(TAG, "view of mVuidOfLargeView is null " + mVuidOfLargeView);
                return;
            }
            User remoteUser = smallFloatView.getUser();
            int remoteState = smallFloatView.getState();
            // Whether the large side's video exists: the local stream when the large view is me,
            // otherwise the flag saying the peer sends video.
            boolean isLocalVideoCreated = false;

            if (largeFloatView.isMyself()) {
                isLocalVideoCreated = mEngineAdapter.isLocalCreated();
            } else {
                isLocalVideoCreated = mCallStateManager.isRemoteVideo();
            }
            VoipLog.d(TAG, " isLocalCreated : " + mEngineAdapter.isLocalCreated());

            // The two view objects keep their screen positions and sizes. Only their user and
            // state are exchanged, and the map entries are re-pointed, so after this block
            // mFloatViews.get(uid) returns the large view object.
            smallFloatView.setUser(largeFloatView.getUser());
            smallFloatView.setState(largeFloatView.getState());
            // Stored under the old large uid, so the small view object now represents the user who
            // used to be large.
            mFloatViews.put(mVuidOfLargeView, smallFloatView);
            mLayoutMap.put(smallFloatView.getRenderView(), smallFloatView.getLayoutId());
            
            largeFloatView.setUser(remoteUser);
            largeFloatView.setState(remoteState);
            mFloatViews.put(uid, largeFloatView);
            mLayoutMap.put(largeFloatView.getRenderView(), largeFloatView.getLayoutId());

            // Updated after the map change, so getSmallVuid and the bind calls below already see
            // the new arrangement.
            mVuidOfLargeView = uid;
            // If both sides have a render (the large side created and the former small view's
            // state equal to 2), the engine just exchanges the two layouts. Otherwise only the
            // side that has video is unbound from its old view and bound in its new one.
            if (isLocalVideoCreated && remoteState == 2) {
                    mEngineAdapter.switchRenderWithUid(largeFloatView.getLayoutId(),
                            smallFloatView.getLayoutId());
                    
            } else if (isLocalVideoCreated) {
                unbindVideoOfLayout(largeFloatView.getRenderView());
                bindFloatView(smallFloatView.getUserId(), true);
            } else if (remoteState == 2) {
                unbindVideoOfLayout(smallFloatView.getRenderView());
                bindFloatView(largeFloatView.getUserId(), true);
            }

            // Foreground overlays are exchanged last, so each overlay stays with the user it
            // belongs to.
            BaseFloatView.ForegroundInfo info = smallFloatView.getForegroundInfo();
            BaseFloatView.ForegroundInfo largeInfo = largeFloatView.getForegroundInfo();
            smallFloatView.setForegroundInfo(largeInfo);
            largeFloatView.setForegroundInfo(info);
        }
    }

    /**
     * Called from onCreate. The widget groups are set up first because the later steps (listeners,
     * float views, margins, init) read them.
     */
    @Override
    public void onViewCreated() {
        VoipLog.d(TAG, "onViewCreated");
        super.onViewCreated();
        initRemoteControl();
        initCallTopContainer();
        initAttOpPanel();
        initCallOpPanel();
        initMaskContainer();

        updateMagicBtnState(false);
        updateScreenBtnState(false);

        //init proximity lock
        if(!mCallStateManager.isVideo() && mCallStateManager.getIsCallOut()) {
            VoipLockUtils.getInstance().holdProximityLock();
        }

        // 设置底部bar按钮监听器

        mBottomLeftTv.setOnClickListener(mClickListener);
        mBottomMiddleTv.setOnClickListener(mClickListener);
        mBottomRightTv.setOnClickListener(mClickListener);

        //设置锁屏按钮监听器
        if (mIsLockScreen) {
            mBottomArea.setVisibility(View.GONE);
            initLockContainer();
            mRefuseIv.setOnClickListener(mClickListener);
            mVideoIv.setOnClickListener(mClickListener);
            mAudioIv.setOnClickListener(mClickListener);
            initViewAnimator();
            initBounceAnimator();
        }

        // With tag 111, taps on empty background go through mClickListener to
        // actionViewModeChange.
        mRootView.setTag(111);//收起图文面板
        mRootView.setOnClickListener(mClickListener);

        Vector<User> users = mCallStateManager.getJoinedUsers();
        // Asks for a fresh profile of the first joined user; the answer comes back as a
        // UsersUpdateEvent that updates the avatar. With no joined users the call is reset and
        // ended at once, and mCallToUser stays null.
        if (users != null && users.size() >= 1) {
            List<Long> ids = new ArrayList<>();
            ids.add(users.get(0).getVoipID());
            UserProfileManager.getInstance().postUsersUpdateRequest(ids);
        } else {
            VoipLog.w(TAG, "init but users is Empty");
            CallStateManager.getsInstance().reset();
            CallActionController.onActionCallEnded();
            return;
        }

        mCallToUser = users.get(0);
        // The callee's view is added first. The local user's view is built from account data
        // because the joined list holds only the peer. Both views start in STATE_RING.
        addFloatView(mCallToUser);
        CallTimeLog.getInstance().recordStringValue("target_id", mCallToUser.getVoipIDAsString());

        User myself = new User();
        myself.setVoipID(VTAccountManager.getInstance().getVoipIdAsLong());
        myself.setPhoneNumber(VTAccountManager.getInstance().getPhoneNumber());
        myself.setAvatarUrl(VTAccountManager.getInstance().getAvatarUrl());
        addFloatView(myself);

        adjustMargin();

        setBackgroundBlur();

        setBackgroundMask(true);

        // Takes the Wi-Fi lock for every call and the wake lock only for outgoing ones.
        initLockAndResource();

        hideAllBtns();

        updateFontSize();
        // init runs last, after both float views exist, because refreshCurrentLayouts binds
        // renders into them.
        init();
    }

    /**
     * 初始化远程控制控件
     */
    private void initRemoteControl() {
        mTitleBar = (VoipTitleBar) mRootView.findViewById(R.id.voip_title_bar);
        mTitleBarTransAnimator = ObjectAnimator.ofFloat(mTitleBar, "alpha", 1.0f, 0.0f);
        mTitleBarTransAnimator.setDuration(300);
        // Either end of the fade hides the bar. showTitleBar therefore cancels the fade before
        // making the bar visible.
        mTitleBarTransAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mTitleBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mTitleBar.setVisibility(View.GONE);
            }
        });

        mTitleBar.setTitle(R.string.screen_sharing_content);
        mTitleBar.setRemoteControlTitleBarMode();
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareEndDialog(true);
            }
        });
        mRemoteSharingView = (RelativeLayout) mRootView.findViewById(R.id.sharing_layout);
        mRemoteControlView = (RemoteControlView) mRootView.findViewById(R.id.remote_control_view);

        // From KitKat on, the control view is padded by the status bar height so its content
        // starts below the bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mRemoteControlView.setPadding(0, FloatVideoView.getStatusBarHeight(), 0, 0);
        }

        mRemoteControlBackBtn = mRemoteControlView.findViewById(R.id.remote_control_back_btn);
        mRemoteControlBackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareEndDialog(true);
            }
        });
        mMessageTipTv = (TextView) mRootView.findViewById(R.id.message_tip_tv);

        // A tap on the sharing view shows the title bar and schedules it to hide again 3 s later.
        // showTitleBar first removes any hide still pending, so only the latest tap's delay
        // counts.
        mRemoteSharingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTitleBar();
                mTitleBar.postDelayed(mTitleBarHiddenRunnable, 3000);
            }
        });
    }

    /**
     * Posted on the title bar with a 3 s delay. It only starts the fade; the animator's listener
     * hides the bar when the fade ends.
     */
    Runnable mTitleBarHiddenRunnable = new Runnable() {
        @Override
        public void run() {
            mTitleBarTransAnimator.start();
        }
    };

    /**
     * Used on the controlled side after accept_ack. In an audio call the callee's view is hidden
     * first, then the engine switches to screen recording.
     */
    public void switchToScreenRecord() {
        if(!mCallStateManager.isVideo()) {
            mFloatViews.get(mCallToUser.getVoipIDAsString()).setVisibility(GONE);
        }
        if (mEngineAdapter != null) {
            mEngineAdapter.switchToScreenRecord();
        }
    }

    /**
     * Leaves the controller side of remote control; outside controller mode it only restores the
     * UI. The remote render is removed only if actually controlling. When the peer sends video and
     * we were controlling, UI restore is deferred via MSG_RECOVER_REMOTE_STREAM_AFTER_SCREEN after
     * 2 s while the end message shows; otherwise recoverUiAfterScreen runs at once. Audio calls stop
     * the video that was started muted on "accept". The control state goes back to 0.
     */
    private void backFromRemoteControl() {
        boolean invokeDelay = false;
        if (mEngineAdapter != null && mRemoteControlManager.isInControllerMode()) {
            if(mRemoteControlManager.isControlling()) {
                mEngineAdapter.removeViewOfUid(mRemoteRenderView, mCallToUser.getVoipIDAsString());
            }

            // Both views are rebound with the current video flags, so they get their renders back
            // after the remote render was removed.
            if (mCallStateManager.isVideo()) {
                bindFloatView(VTAccountManager.getInstance().getVoipId(), mCallStateManager.isVideo());
                bindFloatView(mCallToUser.getVoipIDAsString(), mCallStateManager.isRemoteVideo());
                if(mCallStateManager.isRemoteVideo() && mRemoteControlManager.isControlling()) {
                    invokeDelay = true;
                    mHandler.removeMessages(MSG_RECOVER_REMOTE_STREAM_AFTER_SCREEN);
                    mHandler.sendEmptyMessageDelayed(MSG_RECOVER_REMOTE_STREAM_AFTER_SCREEN, 2000);
                    mRemoteControlView.showEndControlMessage();
                }
            }

            if (mCallStateManager.isVideo()) {
                mEngineAdapter.startCamera();
                mEngineAdapter.unMuteVideo();
            } else {
                mEngineAdapter.stopVideo();
            }
            mRemoteControlManager.setControlState(RemoteControlManager.IDLE);
        }

        if(!invokeDelay) {
            recoverUiAfterScreen();
        }
    }

    /**
     * 恢复远程控制后的界面
     */
    private void recoverUiAfterScreen() {
        if(mRemoteSharingView.getVisibility() == View.VISIBLE) {
            mRemoteSharingView.setVisibility(View.GONE);
        }

        if (mRemoteControlView.getVisibility() == View.VISIBLE) {
            mRemoteControlView.hideLoading();
            mRemoteControlView.hideEndControlMessage();
            mRemoteControlView.setVisibility(View.GONE);
        }

        mAboveLayout.setVisibility(View.VISIBLE);
        BaseActivity.setStatusColor(getActivity(), false);
    }

    /**
     * Controlled-side exit. The floating control window is removed. If the end dialog is showing,
     * it is only dismissed; otherwise the call fragment is resumed. Sharing is then ended with the
     * flag true.
     */
    private void backFromHome() {

        FloatRemoteControlWindow.getInstance().removeFloatControlView();
        if (mSharingEndDialog != null && mSharingEndDialog.isShowing()) {
            mSharingEndDialog.dismiss();
        } else {
            MakeCallController.resumeCallFragment();
        }

        CallActionController.onActionEndSharing(true);

    }

    /**
     * 展示titlebar
     */
    private void showTitleBar() {
        VoipLog.v(TAG, "show remote control title bar");
        mTitleBar.removeCallbacks(mTitleBarHiddenRunnable);
        mTitleBarTransAnimator.cancel();
        mTitleBar.setVisibility(View.VISIBLE);
        mTitleBar.setAlpha(1.0f);
    }

    /**
     * 页面半透明遮罩
     */
    private void initMaskContainer() {
        mMaskView = mRootView.findViewById(R.id.mask_layout);
    }

    /**
     * <p/>
     * 顶部布局操作 ：最小化，邀请
     * 设置按钮tag和监听器
     */
    private void initCallTopContainer() {
        // Sets up the top bar. The minimise button gets tag 97 and the top button gets tag 122,
        // which opens the menu dialog.
        mCallTopContainer = mRootView.findViewById(R.id.call_title_bar_container);
        mCallTopInfoTv = mRootView.findViewById(R.id.call_info_container);

        // From KitKat on, the top container grows by the status bar height, and a spacer inside it
        // takes that height so the content sits below the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCallTopContainer.getLayoutParams();
            layoutParams.height += FloatVideoView.getStatusBarHeight();
            mCallTopContainer.setLayoutParams(layoutParams);
            ViewGroup.LayoutParams params = mCallTopInfoTv.findViewById(R.id.top_height_view).getLayoutParams();
            params.height = FloatVideoView.getStatusBarHeight();
        }

        mMinimizeBtn = ((ImageView) mCallTopContainer
                .findViewById(R.id.minimize_btn));
        mMinimizeBtn.setTag(97);
        mMinimizeBtn.setOnClickListener(mClickListener);
        mInviteBtn = ((ImageView) mCallTopContainer
                .findViewById(R.id.invite_btn));
        mInviteBtn.setImageResource(R.drawable.talk_open_msg_btn_selector);
        mInviteBtn.setTag(122);
        mInviteBtn.setOnClickListener(mClickListener);
        mCallNameTv = ((TextView) mCallTopContainer
                .findViewById(R.id.call_name_tv));
        // The name field shows the call time text from CallStateManager, not the peer's name.
        mCallNameTv.setText(mCallStateManager.retrieveCallTime());
        mTrafficView = ((TextView) mCallTopContainer
                .findViewById(R.id.call_traffic));

        // The traffic monitor appears only in a connected call that is not on Wi-Fi and with the
        // mobile-call setting on.
        if((mCallStateManager.isSpeaking()||mCallStateManager.isGroupSpeaking())
                && !NetAvailableUtils.isNetWifiConnected(GlobalData.app())
                && SettingsPreferenceUtils.getStateMobileCall()){
            showMonitorTraffic();
        }


    }

    /**
     * attachment panel 的按钮
     */
    private void initAttOpPanel() {
        mAttPanel = mRootView.findViewById(R.id.att_op_panel);

        mAttButtonView = mAttPanel.findViewById(R.id.att_btn_layout);
        mAttButtonView.findViewById(R.id.text_btn).setOnClickListener(mAttClickChangeListener);
        mAttButtonView.findViewById(R.id.photo_btn).setOnClickListener(mAttClickChangeListener);
        mAttButtonView.findViewById(R.id.magic_btn).setOnClickListener(mAttClickChangeListener);
        mAttButtonView.findViewById(R.id.screen_btn).setOnClickListener(mAttClickChangeListener);
        mAttButtonView.findViewById(R.id.screen_btn).setVisibility(View.VISIBLE);

        mTextAreaView = mAttPanel.findViewById(R.id.text_area);
        mPhotoView = mAttPanel.findViewById(R.id.photo_panel);
        mRemoteView = mAttPanel.findViewById(R.id.remote_panel);
        mMagicView = mAttPanel.findViewById(R.id.magic_panel);

        mTextEt = (EditText) mTextAreaView.findViewById(R.id.text_et);

        mTextEt.requestFocus();
        // getLengthLimitIndex is checked against 100 with the incoming and existing text. Any
        // result other than -1 shows a toast and replaces the whole insertion with an empty
        // string; the insertion is dropped, not cut to fit.
        mTextEt.setFilters(new InputFilter[]{new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                String sourceStr = source.toString();
                String destStr = dest.toString();
                // 超出长度限制时提示并丢弃本次输入
                int index = CommonUtils.getLengthLimitIndex(sourceStr, destStr,
                        100);

                if (index != -1) {
                    ToastUtils.showCallToast(getActivity(), R.string.text_length_toast);
                    source = "";
                }

                return source;
            }
        }});

        mTextEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String mesText = s.toString();
                // The send button appears only while the field has text, with tag 114 (send) and
                // the send statistics key. An empty field hides it again.
                if (mesText != null && mesText.length() != 0) {

                    mAttRightBtn.setVisibility(View.VISIBLE);
                    mAttRightBtn.setTag(114);
                    mAttRightBtn.setTag(R.id.data,StatisticWorkerKey.T1_1V1_BTN_SEND);
                    mTextEt.setSelected(true);
                } else {
                    mAttRightBtn.setVisibility(View.GONE);
                    mTextEt.setSelected(false);
                }

            }

        });

        mTextEt.setOnClickListener(new OnClickListener() {

            // Counts the tap and clears the except-text flag. In video it moves the small view
            // back to its position. If the photo picker flag is set, the keyboard is hidden.
            @Override
            public void onClick(View v) {
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes","ac_button_times",StatisticWorkerKey.T1_1V1_BTN_TEXT_INPUT,(long)1);
                setExceptTxtBtnClickFlag(false);
                if (mCallStateManager.isVideo()) {
                    mFloatViews.get(getSmallVuid()).recoverPosition();
                }
                if(PhotoPickerFragment.isShown) {
                    KeyboardUtils.hideSoftInput(getActivity());
                }
            }
        });

        mAttRightBtn = (TextView) mAttPanel.findViewById(R.id.send_text_btn);
        mAttRightBtn.setOnClickListener(mClickListener);


        mRemoteBtn = mRemoteView.findViewById(R.id.remote_btn);
        mRemoteBtn.setTag(129);
        mRemoteBtn.setOnClickListener(mClickListener);
        // Both remote buttons start disabled. updateRemoteBtnState and
        // updateRemoteControllerBtnState enable them once the support codes are 1.
        mRemoteBtn.setEnabled(false);

        mRemoteControllerBtn = mRemoteView.findViewById(R.id.remote_controller_btn);
        mRemoteControllerBtn.setTag(130);
        mRemoteControllerBtn.setOnClickListener(mClickListener);
        mRemoteControllerBtn.setEnabled(false);

        mPhotoBtn = (TextView) mPhotoView.findViewById(2131165325);
        mPhotoBtn.setTag(112);
        mPhotoBtn.setOnClickListener(mClickListener);

        mPhotoRecyclerView = (RecyclerView) mPhotoView
                .findViewById(R.id.photo_recycler_view);
        mPhotoRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mPhotoRecyclerViewAdapter = new HorizontalRecyclerViewAdapter(getActivity(), mImageWorker);
        mPhotoRecyclerView.setAdapter(mPhotoRecyclerViewAdapter);
        mPhotoRecyclerViewAdapter
                .setOnItemClickListener(new HorizontalRecyclerViewAdapter.OnRecyclerViewItemClickListener() {
                    // Selects the tapped photo and scrolls it fully into view. If x < 0 the strip
                    // scrolls left by x. If the right edge passes the screen, it scrolls right by
                    // width − screenWidth + x; for example width 200 at x 900 on a 1080-wide
                    // screen scrolls 20.
                    @Override
                    public void onItemClick(View view, int position, String data) {
                        selectPhoto(data);
                        // 将点击的图片滚动到可见区域
                        float x = view.getX();
                        if (x < 0) {
                            mPhotoRecyclerView.smoothScrollBy((int) x, 0);
                        } else if (view.getWidth() + x > GlobalData.screenWidth) {
                            mPhotoRecyclerView.smoothScrollBy((int) (view.getWidth() - GlobalData.screenWidth + x), 0);
                        }
                    }
                });
        refreshAllPhotos();

        mSendBtn = (TextView) mPhotoView.findViewById(R.id.send_photo_btn);

        mSendBtn.setTag(131);
        mSendBtn.setOnClickListener(mClickListener);

        mCancelBtn = (TextView) mAttPanel.findViewById(R.id.return_btn);
        mCancelBtn.setTag(111);
        mCancelBtn.setOnClickListener(mClickListener);


        //########### 初始化Magic布局配置 #############//
        magicRecyclerView = ((RecyclerView) findViewById(R.id.magic_page_recycler_view));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        magicRecyclerView.setLayoutManager(layoutManager);
        magicRecyclerView.setAdapter(new MagicRecyclerViewAdapter(getContext()));


        mSendMagicBtn = ((TextView) mAttPanel
                .findViewById(R.id.magic_send_text));
        mSendMagicBtn.setOnClickListener(sendMagicOnClickListener);
        //根据全局数据判断是否已选择icon
        if(magicResManager.hasSelected()){
            mSendMagicBtn.setEnabled(true);
        }else{
            mSendMagicBtn.setEnabled(false);
        }
    }

    /**
     * 操作面板 ：切换摄像头，免提，挂断，模式切换，文字，图片，魔法，屏幕
     * 设置按钮的 tag 和监听器
     */
    private void initCallOpPanel() {
        mOpPanel = mRootView.findViewById(R.id.call_op_panel);

        mSwitchBtn = ((ImageView) mOpPanel.findViewById(R.id.switch_btn));
        mSwitchTV = ((TextView) mOpPanel.findViewById(R.id.switch_tv));
        mSwitchBtn.setTag(102);
        mSwitchBtn.setTag(R.id.data,StatisticWorkerKey.T1_1V1_BTN_TURN);
        mSwitchBtn.setOnClickListener(mClickListener);

        mFreeBtn = ((ImageView) mOpPanel.findViewById(R.id.free_btn));
        mFreeTV = ((TextView) mOpPanel.findViewById(R.id.free_tv));
        mFreeBtn.setTag(105);
        mFreeBtn.setOnClickListener(mClickListener);
        // The speaker icon starts from the status stored in CallStateManager, so a recreated view
        // shows the same state.
        mFreeBtn.setImageResource(mCallStateManager.getFreeBtnStatus() ? R.drawable.talk_hf_on_btn_selector : R.drawable.talk_hf_off_btn_selector);

        mHangUpBtn = ((ImageView) mOpPanel.findViewById(R.id.hang_up_btn));
        mHangUpTV = ((TextView) mOpPanel.findViewById(R.id.hang_up_tv));
        mHangUpBtn.setTag(106);
        mHangUpBtn.setTag(R.id.data,StatisticWorkerKey.T1_1V1_BTN_HUNG);
        mHangUpBtn.setOnClickListener(mClickListener);

        mChangeModeBtn = ((ImageView) mOpPanel.findViewById(R.id.change_mode_btn));
        mChangeModeTV = ((TextView) mOpPanel.findViewById(R.id.change_mode_tv));
        mChangeModeBtn.setImageResource(mCallStateManager.isVideo() ? R.drawable.talk_to_video_btn_selector : R.drawable.talk_to_audio_btn_selector);
        mChangeModeTV.setText(mCallStateManager.isVideo() ? R.string.call_mode_swicth_to_video : R.string.call_mode_swicth_to_audio);
        mChangeModeBtn.setTag(110);
        mChangeModeBtn.setOnClickListener(mClickListener);

        mOpTextBtn = (TextView) mOpPanel.findViewById(R.id.text_btn);
        mOpTextBtn.setOnClickListener(mAttClickChangeListener);
        mOpPhotoBtn = (TextView) mOpPanel.findViewById(R.id.photo_btn);
        mOpPhotoBtn.setOnClickListener(mAttClickChangeListener);
        mOpMagicBtn = (TextView) mOpPanel.findViewById(R.id.magic_btn);
        mOpMagicBtn.setOnClickListener(mAttClickChangeListener);

        mOpScreenBtn = (TextView) mOpPanel.findViewById(R.id.screen_btn);
        mOpScreenBtn.setOnClickListener(mAttClickChangeListener);
        mOpScreenBtn.setVisibility(View.VISIBLE);

        ListView chatListView = (ListView) mRootView.findViewById(R.id.chat_list);

        chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on chat rows toggle the panel mode only while speaking.
                if (mCallStateManager != null && mCallStateManager.isSpeaking()) {
                    actionViewModeChange();
                }
            }
        });

        chatListView.setSoundEffectsEnabled(false);
        // mTalkChatview wraps the list; onCreate later gives it the data listener and the callee.
        mTalkChatview = new ChatListView(chatListView, getActivity(), false);


        mLastChatView = mRootView.findViewById(R.id.last_chat);

        mDeleteBtn = (TextView) mRootView
                .findViewById(R.id.msg_delete_btn);
        mDeleteBtn.setTag(132);
        mDeleteBtn.setOnClickListener(mClickListener);
    }

    /**
     * Order matters here. RemoteControlManager is initialised before onViewCreated reads it, and
     * onViewCreated sets mCallToUser before it is handed to the chat view. Messages are loaded
     * only after the chat view exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mRemoteControlManager = RemoteControlManager.getInstance();
        mRemoteControlManager.init();

        VoipLog.d(TAG, "onCreate density : " + DisplayUtils.getDensity());
        // Registers with EventBus at priority 2 for the onEventMainThread handlers below.
        // onDestroy unregisters.
        EventBus.getDefault().register(this, 2);

        mSensorManager = (SensorManager) getActivity().getSystemService(getActivity().SENSOR_SERVICE);

        mImageWorker = new ImageWorker(getActivity());
        // Photo thumbnails use this worker, backed by the cache named common_image_cache_2.
        mImageWorker.setImageCache(ImageCacheManager.get(getActivity(), "common_image_cache_2"));
        onViewCreated();

        if (mTalkChatview != null) {
            mTalkChatview.setDataChangeListener(chatViewDataChangeListener);
            mTalkChatview.setCallToUser(mCallToUser);
        }

        loadMsgFromDb();//从数据库加载数据

        SmileyParser.getInstance().init(GlobalData.app());

        // Upload progress refreshes the chat list through uploadPhotoDataChangeListener; removed
        // in onDestroy.
        PhotoUploadTask.getInstance().addUploadPhotoDataListener(uploadPhotoDataChangeListener);

    }

    /**
     * Resets the front-camera flag for the next call; called from onCallEnd.
     */
    private void reset() {
        mIsForegroundCamera = true;

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Refreshes the ear mode and counts one view of the current phase. The recall-panel check
     * comes first, because BUSY, INVITING_DENY and SEND_INVITE_TIMEOUT also belong to the invite
     * period.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateEarMode(mCallStateManager.getCallState());
        if (isShowRecallPanel(mCallStateManager.getCallState())) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes","ac_button_times",StatisticWorkerKey.CF_1V1_VIEW,(long)1);
        } else if (isInvitePeriod(mCallStateManager.getCallState())) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes","ac_button_times",StatisticWorkerKey.MC_1V1_VIEW,(long)1);
        } else if (mCallStateManager.getCallState() == CallState.RINGING) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes","ac_button_times",StatisticWorkerKey.RC_1V1_VIEW,(long)1);
        } else if (mCallStateManager.getCallState() == CallState.SPEAKING) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes","ac_button_times",StatisticWorkerKey.T1_1V1_VIEW,(long)1);
        }
    }

    /**
     * The end-of-sharing dialog is not left showing once the screen stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mSharingEndDialog != null && mSharingEndDialog.isShowing()) {
            mSharingEndDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        actionViewModeChange();
    }

    /**
     * Clears the in-memory message map and list, hides the last-message view and stores the clear
     * time in CallStateManager. In audio all buttons are toggled; in video only the delete button
     * hides. The small view's message flag then follows whether the adapter still has rows.
     */
    private void deleteMessage() {
        mMsgMap.clear();
        mTalkChatview.clearTalkViewData();
        mLastChatView.setVisibility(View.GONE);
        CallStateManager.getsInstance().setLastClearMessageTime(System.currentTimeMillis());

        if (!mCallStateManager.isVideo()) {
            hideAllBtns(!mIsHideAllBtns);
        } else {
            mDeleteBtn.setVisibility(View.GONE);
        }
        setHasMsg(!mTalkChatview.getAdapter().isEmpty());

    }

    /**
     * Works only after the engine has started. Current members go in as a filter of string ids
     * and, wrapped in one inner list, as origin_group_member. At most 2 users can be chosen, and
     * the result reaches onFragmentResult with code 1001 when the activity implements
     * FragmentDataListener.
     */
    private void inviteOthers() {
        if (mEngineAdapter != null && mEngineAdapter.hasStarted() && getActivity() != null) {
            KeyboardUtils.hideSoftInput(getActivity());
            Bundle bundle = new Bundle();
            ArrayList<String> filterUsers = new ArrayList<>();
            ArrayList<Long> orignGroupMember = new ArrayList<>();
            for (User user : CallStateManager.getsInstance().getJoinedUsers()) {
                filterUsers.add(user.getVoipIDAsString());
                orignGroupMember.add(user.getVoipID());
            }
            VoipLog.d(TAG, "inviteOthers");
            ArrayList origin_group_member = new ArrayList<>();
            origin_group_member.add(orignGroupMember);
            bundle.putParcelableArrayList("origin_group_member", origin_group_member);
            bundle.putInt("maxChoosedUsers", 2);
            bundle.putBoolean("translucentStatus", true);
            bundle.putStringArrayList("filterUsers", filterUsers);
            Fragment topFragment = FragmentNaviUtils.addFragment(getActivity(), android.R.id.content,
                    ChooseMultiUserFragment.class, bundle, true, false, true);

            if (topFragment instanceof ChooseMultiUserFragment && getActivity() instanceof FragmentDataListener) {
                ChooseMultiUserFragment chooseMultiUserFragment = (ChooseMultiUserFragment) topFragment;
                chooseMultiUserFragment.initDataResult(1001,
                        (FragmentDataListener) getActivity());
            }
        }
    }

    @Override
    protected void setCheckedStateForView(int CheckedId, boolean isChecked) {
        View needChangeIconView = mAttButtonView.findViewById(CheckedId);

        // Ids not found in the attachment button bar, or views that are not ImageViews, are
        // ignored.
        if (needChangeIconView == null) {
            return;
        }

        if (!(needChangeIconView instanceof ImageView)) {
            return;
        }

        int resourceId = 0;

        // A checked button shows its panel and its selected icon. The return button is shown for
        // all panels but text, whose own case hides it.
        if (isChecked) {
            mCancelBtn.setVisibility(View.VISIBLE);

            switch (CheckedId) {

                case R.id.text_btn:
                    VoipLog.d(TAG, "text_btn onclick show");
                    resourceId = R.drawable.att_text_sel;
                    mTextAreaView.setVisibility(View.VISIBLE);
                    mCancelBtn.setVisibility(View.GONE);
                    break;
                case R.id.photo_btn:
                    VoipLog.d(TAG, "photo_btn onclick show");
                    resourceId = R.drawable.att_photo_sel;
                    mPhotoView.setVisibility(View.VISIBLE);
                    break;
                case R.id.magic_btn:
                    VoipLog.d(TAG, "magic_btn onclick show");
                    resourceId = R.drawable.att_magic_sel;
                    mMagicView.setVisibility(View.VISIBLE);
                    break;
                case R.id.screen_btn:
                    VoipLog.d(TAG, "screen_btn onclick show");
                    resourceId = R.drawable.att_screen_sel;
                    mRemoteView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        } else {
            // An unchecked button hides its panel and shows its normal icon. Unchecking text also
            // hides the keyboard.
            switch (CheckedId) {

                case R.id.text_btn:
                    VoipLog.d(TAG, "others onclick, text_btn and hideInputPanel hide");
                    resourceId = R.drawable.att_text_nor;
                    KeyboardUtils.hideSoftInput(getActivity());
                    mTextAreaView.setVisibility(View.GONE);
                    break;
                case R.id.photo_btn:
                    VoipLog.d(TAG, "others onclick, photo_btn hide");
                    resourceId = R.drawable.att_photo_nor;
                    mPhotoView.setVisibility(View.GONE);
                    break;
                case R.id.magic_btn:
                    VoipLog.d(TAG, "others onclick, magic_btn hide");
                    resourceId = R.drawable.att_magic_nor;
                    mMagicView.setVisibility(View.GONE);
                    break;
                case R.id.screen_btn:
                    VoipLog.d(TAG, "others onclick, screen_btn hide");
                    resourceId = R.drawable.att_screen_nor;
                    mRemoteView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
        ((ImageView) needChangeIconView).setImageResource(resourceId);
    }

    /**
     * Does nothing once the call is already leaving. If CallStateManager flags another reason for
     * leaving, the state goes straight to LEAVING_POSITIVE; otherwise the call is cancelled
     * through MakeCallController.
     */
    @Override
    public void hangupCall() {
        if (mCallStateManager.getCallState() != CallState.LEAVING_ACTIVE &&
                mCallStateManager.getCallState() != CallState.LEAVING_POSITIVE) {
            if (mCallStateManager.isLeavePositiveForOtherReason()) {
                mCallStateManager.setCallState(CallState.LEAVING_POSITIVE);
            } else {
                MakeCallController.cancelCall(true);
            }
        }
    }

    @Override
    public int getBuddyType() {
        return mCallToUser != null ? mCallToUser.getBuddyType() : 0;
    }

    @Override
    public long getTarget() {
        return mCallToUser != null ? mCallToUser.getVoipID() : 0;
    }

    /**
     * Acts only while speaking, and only when the small view accepts the limit. Outside square
     * mode, directions 1 and −1 mark a move to the top and any other accepted direction marks a
     * move to the bottom.
     */
    @Override
    protected void limitSmallView(int direction) {
        if(mCallStateManager.isSpeaking()) {
            BaseFloatView smallFloatView = mFloatViews.get(getSmallVuid());
            if(smallFloatView != null && smallFloatView.setLimitDirection(direction, mCallStateManager.isVideo())) {
                if(!mIsSquareMode) {
                    if (direction == 1 || direction == -1) {
                        mIsMoveTop = true;
                    } else {
                        mIsMoveBottom = true;
                    }
                }
            }
        }
    }

    /**
     * Shifts the small view vertically by yValue; only in a speaking video call.
     */
    @Override
    protected void moveSmallView(int yValue) {
        if(mCallStateManager.isSpeaking() && mCallStateManager.isVideo()) {
            BaseFloatView smallFloatView = mFloatViews.get(getSmallVuid());
            if(smallFloatView != null) {
                smallFloatView.adjustMargin(yValue);
            }
        }
    }

    /**
     * The cast holds because addFloatView creates every view as a CallFloatView.
     */
    @Override
    protected void setHasMsg(boolean hasMsg) {
        if(mCallStateManager.isSpeaking()) {
            BaseFloatView smallFloatView = mFloatViews.get(getSmallVuid());
            if(smallFloatView != null) {
                CallFloatView callFloatView = (CallFloatView) smallFloatView;
                callFloatView.setHasMsg(hasMsg);
            }
        }

    }

    /**
     * The contact name when it may be used, otherwise the formatted phone number; empty while
     * there is no callee.
     */
    private String getDisplayName() {
        String name = "";
        if (mCallToUser != null) {
            name = mCallToUser.canUseName() ? mCallToUser.getName()
                    : VTPhoneNumUtils.formatPhoneNum(mCallToUser.getPhoneNumber());
        }

        return name;
    }

    /**
     * Among invite states only INVITING and INVITING_RING start the timer; startTimer itself
     * ignores repeat calls.
     */
    private void onSendInvite(CallState state) {
        if (state == CallState.INVITING || state == CallState.INVITING_RING) {
            startTimer();
        }
    }

    private void onRing() {
        startTimer();
    }

    /**
     * At most once per call (flag kept in CallStateManager), and only while the large window is
     * not already the callee. In video outside square mode the views are swapped. Otherwise only
     * mVuidOfLargeView is moved to the callee. A small view still in STATE_RING hides its info.
     */
    private void switchLocalAndRemoteView(BaseFloatView smallFloatView) {
        if (!mCallStateManager.getHasFirstExchanged()) {
            if (!mVuidOfLargeView.equals(mCallToUser.getVoipIDAsString())) {
                VoipLog.d(TAG, "mIsFirstExchanged : "+mCallStateManager.getHasFirstExchanged());
                // The flag is set before swapping, so a later stream event cannot trigger a second
                // swap.
                mCallStateManager.setFirstExchanged(true);
                if(mCallStateManager.isVideo() && !mIsSquareMode) {//视频模式采用交换
                    switchLocalAndRemoteVideo(mCallToUser.getVoipIDAsString(), true);
                    if(smallFloatView != null && smallFloatView.getState() == BaseFloatView.STATE_RING) {
                        if (!mIsSquareMode) smallFloatView.hideInfoView();
                    }
                }else {
                    mVuidOfLargeView = mCallToUser.getVoipIDAsString();
                }

            }
        }
    }

    /**
     * Unless mCreationCode is TYPE_RECREATE_AFTER_FINISH, an audio call makes the callee the large
     * view. Magic and screen buttons are enabled only when both sides send video.
     */
    @Override
    protected void onSpeaking() {
        // Counted again here because onResume may have run before the call reached SPEAKING.
        StatisticsWorker.getsInstance().sendCommand("commandAddTimes","ac_button_times",StatisticWorkerKey.T1_1V1_VIEW,(long)1);
        VoipLog.d(TAG, "onSpeaking()");
        super.onSpeaking();
        //非视频时以对方为大窗
        if(mCreationCode != TYPE_RECREATE_AFTER_FINISH && !mCallStateManager.isVideo() && mCallToUser != null) {
            mVuidOfLargeView = mCallToUser.getVoipIDAsString();
        }

        adjustMargin();

        setBackgroundBlur();

        setBackgroundMask(false);

        // Outside square mode this may perform the first swap, so the callee becomes large once
        // their video is waving.
        updateFloatView();
        updateFixedTv(4, false);
        updateMagicBtnState(mCallStateManager.isVideo() && mCallStateManager.isRemoteVideo());
        updateScreenBtnState(mCallStateManager.isVideo() && mCallStateManager.isRemoteVideo());

        // The remote buttons get their labels and enabled state from the support codes now that
        // the call is connected.
        updateRemoteBtnState();

        updateRemoteControllerBtnState();

    }

    /**
     * Outside square mode, with the callee in the small window: STATE_RING restores its position
     * and hides its info, and STATE_WAVE triggers the first swap.
     */
    protected void updateFloatView() {
        if(!mIsSquareMode) {
            if (mCallStateManager.isVideo() && !mCallToUser.getVoipIDAsString().equals(mVuidOfLargeView)) {
                BaseFloatView smallFloatView = mFloatViews.get(mCallToUser.getVoipIDAsString());
                if (smallFloatView != null) {
                    if (smallFloatView.getState() == BaseFloatView.STATE_RING) {
                        smallFloatView.recoverPosition();
                        smallFloatView.hideInfoView();
                    } else if (smallFloatView.getState() == BaseFloatView.STATE_WAVE) {
                        switchLocalAndRemoteView(smallFloatView);
                    }
                }
            }
        }
    }

    /**
     * The Wi-Fi lock is taken for every call; the wake lock only when calling out.
     */
    private void initLockAndResource() {

        VoipLockUtils.getInstance().holdWifiLock();
        if (mCallStateManager.getIsCallOut()) {
            VoipLockUtils.getInstance().holdWakeLock();
        }
    }

    /**
     * Both tasks are set to null after cancel, because a cancelled TimerTask cannot be scheduled
     * again.
     */
    private void cancelTask() {
        if(mUpdateEndTimerTask != null) {
            mUpdateEndTimerTask.cancel();
            mUpdateEndTimerTask = null;
        }
        if(mCheckNetworkQualityTask != null) {
            mCheckNetworkQualityTask.cancel();
            mCheckNetworkQualityTask = null;
        }
    }

    /**
     * Undoes what onCreate and init set up: timer tasks, float views, handler messages, the
     * network receiver, the database, upload and chat listeners, the image worker, EventBus, the
     * proximity lock and the sensor listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        VoipLog.v(TAG + " onDestroy ");

        cancelTask();

        for(BaseFloatView cv : mFloatViews.values()) {
            cv.destroy();
        }
        if (mHandler != null) {
            // Dropping all callbacks also removes pending AUTO_HANGUP and remote-stream messages,
            // so none fire after destruction.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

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
        mHasDestory = true;

        if(mCallToUser != null) {
            // Sends a read acknowledgement for the callee's conversation as the last step.
            MessageFeedsFragment.sendReadAck(mCallToUser.getVoipID(), mCallToUser.getBuddyType(), true);
        }

    }

    /**
     * Stops the timers and unbinds every layout recorded in mLayoutMap. It then hides all float
     * views, resets the camera flag, removes the in-call notification and hides the keyboard if it
     * is shown.
     */
    private void onCallEnd() {

        cancelTask();

        Iterator<RelativeLayout> it = mLayoutMap.keySet().iterator();
        while (it.hasNext()){
            unbindVideoOfLayout(it.next());
        }

        setFloatViewsVisibility(View.GONE);
        reset();
        NotificationUtils.removeNotification(VTalkApplication.getInstance(), NotificationUtils.INCALL_NOTIFICATON_ID);
        if (mIsKeyboradShown) {
            KeyboardUtils.hideSoftInput(getActivity());
        }
    }

    /**
     * Runs for the two LEAVING states. It hides the foreground and removes both floating windows
     * before the common cleanup in onCallEnd.
     */
    private void onFinish() {
        mForegroundView.setVisibility(View.GONE);
        FloatVideoWindow.getInstance().removeFloatVideoView();
        FloatRemoteControlWindow.getInstance().removeFloatControlView();

        VoipLog.v("SingleCallViewonFinish");
        onCallEnd();

    }

    /**
     * Outgoing-call phases. BUSY, INVITING_DENY and SEND_INVITE_TIMEOUT are also in
     * isShowRecallPanel, so callers that need the recall panel test that first.
     */
    private boolean isInvitePeriod(CallState state) {
        return state == CallState.SEND_INVITE || state == CallState.INVITING
                || state == CallState.SEND_INVITE_TIMEOUT || state == CallState.BUSY
                || state == CallState.INVITING_DENY || state == CallState.INVITING_RING;
    }

    /**
     * States that end an attempt and offer cancel or recall buttons.
     */
    private boolean isShowRecallPanel(CallState state) {
        return state == CallState.SEND_INVITE_TIMEOUT || state == CallState.CALL_TIMEOUT || state == CallState.OFFLINE
                || state == CallState.END_ON_ERROR || state == CallState.ENGINE_ERR || state == CallState.BUSY
                || state == CallState.INVITING_DENY;
    }

    /**
     * Posts AUTO_HANGUP six seconds after the recall panel appears, replacing one already pending.
     * Tapping recall (tag 118) or the next bottom-bar update removes it. The state argument is not
     * used.
     */
    private void cancelAfterRecallPanel(CallState state) {
        mHandler.removeMessages(AUTO_HANGUP);
        mHandler.sendEmptyMessageDelayed(AUTO_HANGUP, 6000);
    }

    /**
     * The recall check comes before the invite check because BUSY, INVITING_DENY and
     * SEND_INVITE_TIMEOUT satisfy both; those states get the recall panel. Pending AUTO_HANGUP is
     * removed first, so an auto-cancel left by an earlier recall panel cannot fire under the new
     * buttons.
     */
    private void updateBottomBarBtns(CallState state) {

        mHandler.removeMessages(AUTO_HANGUP);//停止老的定时器
        hideBottomArea();
        // Recall panel. It leaves the engine room and sets mIsRecall, so the next joining state
        // rejoins. Cancel (135) goes left, recall (118) in the middle with a video or audio icon,
        // and the right slot is hidden. The auto-cancel is armed and the local view's foreground
        // shown.
        if (isShowRecallPanel(state)) {
            mIsRecall = true;
            if (mEngineAdapter != null) {
                mEngineAdapter.leaveRoom();
            }
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes","ac_button_times",StatisticWorkerKey.CF_1V1_VIEW,(long)1);
            showBottomArea(true);
            mBottomLeftTv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_bottom_canceliconbg, 0, 0);
            mBottomLeftTv.setText(getResources().getString(R.string.call_float_cancel_btn));
            mBottomLeftTv.setTag(135);
            mBottomLeftTv.setTag(R.id.data,StatisticWorkerKey.CF_1V1_BTN_CLOSE);
            mBottomLeftTv.setEnabled(true);
            ((RelativeLayout) mBottomLeftTv.getParent()).setVisibility(VISIBLE);
            mBottomMiddleTv.setCompoundDrawablesWithIntrinsicBounds(0, mCallStateManager.isVideo() ? R.drawable.call_bottom_videoiconbg : 2130837716, 0, 0);
            mBottomMiddleTv.setText(getResources().getString(R.string.call_float_recall_btn));
            mBottomMiddleTv.setTag(118);
            mBottomMiddleTv.setEnabled(true);
            ((RelativeLayout) mBottomMiddleTv.getParent()).setVisibility(VISIBLE);
            ((RelativeLayout) mBottomRightTv.getParent()).setVisibility(View.GONE);

            cancelAfterRecallPanel(state);

            mFloatViews.get(VTAccountManager.getInstance().getVoipId()).showForegroundView(true);
        } else if (isInvitePeriod(state)) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes","ac_button_times",StatisticWorkerKey.MC_1V1_VIEW,(long)1);
            showBottomArea(true);
            ((RelativeLayout) mBottomLeftTv.getParent()).setVisibility(View.GONE);
            mBottomMiddleTv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_bottom_hangicon, 0, 0);
            mBottomMiddleTv.setText(getResources().getString(2131296394));
            mBottomMiddleTv.setTag(106);
            mBottomMiddleTv.setTag(R.id.data,StatisticWorkerKey.L1_1V1_BTN_CANCEL);
            mBottomMiddleTv.setEnabled(true);
            ((RelativeLayout) mBottomMiddleTv.getParent()).setVisibility(VISIBLE);
            ((RelativeLayout) mBottomRightTv.getParent()).setVisibility(View.GONE);
        } else if (state == CallState.RINGING) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes","ac_button_times",StatisticWorkerKey.RC_1V1_VIEW,(long)1);
            // Incoming call. On the lock screen the lock buttons get tags: refuse (106), video
            // answer (109) only for a video call, and voice answer (108). A video call uses
            // padding 90 with both answer buttons; an audio call hides the video area and uses
            // padding 120.
            showBottomArea(false);
            // 锁屏界面的显示
            if (mIsLockScreen) {
                mRefuseIv.setTag(106);
                mRefuseIv.setTag(R.id.data,StatisticWorkerKey.L2_1V1_BTN_REFUSE);
                if(mCallStateManager.isVideo()) {
                    mVideoIv.setTag(109);
                    mVideoIv.setTag(R.id.data, StatisticWorkerKey.L2_1V1_BTN_ANSWER);
                    mLockContainer.setPadding(90, 0, 90, mLockContainer.getPaddingBottom());
                } else {
                    mVideoTipsTv.setVisibility(View.GONE);
                    mVideoArea.setVisibility(View.GONE);
                    mAudioIv.setBackgroundResource(R.drawable.talk_button_middle_selector);
                    mLockContainer.setPadding(120, 0, 120, mLockContainer.getPaddingBottom());
                }
                mAudioIv.setTag(108);
                mAudioIv.setTag(R.id.data, StatisticWorkerKey.L2_1V1_BTN_AUDIO_ANSWER);
            } else {
                // Normal ringing screen: refuse on the left, video answer in the middle only for
                // video calls, and voice answer on the right with a label that depends on the
                // call's mode.
                mBottomLeftTv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_bottom_reject, 0, 0);
                mBottomLeftTv.setText(getResources().getString(R.string.call_bottom_btn_refuse));
                mBottomLeftTv.setTag(106);
                mBottomLeftTv.setTag(R.id.data,StatisticWorkerKey.L2_1V1_BTN_REFUSE);
                mBottomLeftTv.setEnabled(true);
                ((RelativeLayout) mBottomLeftTv.getParent()).setVisibility(VISIBLE);

                if (mCallStateManager.isVideo()) {
                    mBottomMiddleTv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_bottom_videoiconbg, 0, 0);
                    mBottomMiddleTv.setText(getResources().getString(R.string.call_bottom_btn_video_accept));
                    mBottomMiddleTv.setTag(109);
                    mBottomMiddleTv.setTag(R.id.data,StatisticWorkerKey.L2_1V1_BTN_ANSWER);
                    mBottomMiddleTv.setEnabled(true);
                    ((RelativeLayout) mBottomMiddleTv.getParent()).setVisibility(VISIBLE);

                } else {
                    ((RelativeLayout) mBottomMiddleTv.getParent()).setVisibility(View.GONE);
                }

                mBottomRightTv.setCompoundDrawablesWithIntrinsicBounds(0, 2130837721, 0, 0);
                mBottomRightTv.setText(getResources().getString(mCallStateManager.isVideo() ?
                        R.string.call_bottom_btn_audio_videocall : R.string.call_bottom_btn_audio_accept));
                mBottomRightTv.setTag(108);
                mBottomRightTv.setTag(R.id.data,StatisticWorkerKey.L2_1V1_BTN_AUDIO_ANSWER);
                mBottomRightTv.setEnabled(true);
                ((RelativeLayout) mBottomRightTv.getParent()).setVisibility(VISIBLE);

            }
        }
    }

    /**
     * Runs once per view because of mHasStartTimer. Both tasks share the Timer from
     * initCheckNetworkAndElapseTimer. The end-time task runs at once and then every 60 s; the
     * quality check first runs after 30 s and then every 10 s.
     */
    @Override
    protected void startTimer() {
        if(!mHasStartTimer) {
            mHasStartTimer = true;
            Timer timer = CallStateManager.getsInstance().initCheckNetworkAndElapseTimer();
            if(mUpdateEndTimerTask == null) {
                mUpdateEndTimerTask = new UpdateEndTimerTask();
            }
            timer.schedule(mUpdateEndTimerTask, 0, UPDATE_END_TIME_PERIOD);
            if(mCheckNetworkQualityTask == null) {
                mCheckNetworkQualityTask = new CheckNetworkQualityTask();
            }
            timer.schedule(mCheckNetworkQualityTask, 30*1000, 10*1000);
        }
    }

    /**
     * Runs on the Timer's thread and moves the call end time forward only while speaking.
     */
    private class UpdateEndTimerTask extends TimerTask {

        @Override
        public void run() {
            if (mCallStateManager.isSpeaking()) {
                mCallStateManager.updateEndTime();
            }
        }
    }

    /**
     * Runs on the Timer's thread and passes the engine's current quality to processNetworkQuality.
     */
    private class CheckNetworkQualityTask extends TimerTask {
        @Override
        public void run() {
            if(mEngineAdapter != null) {
                processNetworkQuality(mEngineAdapter.getNetworkQuality());
            }
        }
    }

    /**
     * Only with a network, while speaking, when the value changed and either the stored or the new
     * value is above 3. For example, stored 2 and new 5 sends and stores 5; stored 2 and new 3 is
     * dropped and the stored value stays 2.
     */
    private void processNetworkQuality(int networkQuality) {
        if(hasNetwork() && mCallStateManager.isSpeaking() &&
                (mNetworkQuality > 3 || networkQuality > 3)
                && mNetworkQuality != networkQuality) {
            mNetworkQuality = networkQuality;
            try {
                mPassInfo = new JSONObject();
                mPassInfo.put("network_quality", mNetworkQuality);
                MakeCallController.singlePassInfo(mCallToUser, CallStateManager.getsInstance().isVideo(), mPassInfo.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null or empty objects are not sent.
     */
    @Override
    protected void passInfoToRemote(JSONObject passInfo) {
        if(passInfo != null && passInfo.length() > 0)
            MakeCallController.singlePassInfo(mCallToUser, mCallStateManager.isVideo(), passInfo.toString());
    }

    @Override
    protected void notifyBasicInfoToRemote() {

        // A failing put is logged and the partial object is still sent. The local support code
        // then goes out as a support_info signal, which the peer parses in its action 126 handler.
        JSONObject basicInfo = new JSONObject();

        try {
            basicInfo.put("os_version", CommonUtils.getLocalOsVersionInfo());
            basicInfo.put("handset_type", CommonUtils.getLocalHandsetTypeInfo());
            basicInfo.put("engine_type", EngineTypeUtils.getCurrEngineInfo());
            basicInfo.put("app_version", VersionCheckManager.getLocalAppVersionInfo());
        } catch (JSONException e) {
            VoipLog.e(TAG, "notifyBasicInfoToRemote failed, exception=" + e);
        }
        MakeCallController.singlePassInfo(mCallToUser, mCallStateManager.isVideo(), basicInfo.toString());
        mRemoteControlManager.sendRemoteSignal(mCallToUser, "support_info", mRemoteControlManager.getLocalSupportCode());
    }

    /**
     * 更新通话模式
     */
    @Override
    protected void onModeChanged(boolean isVideo) {
        mCallStateManager.setIsVideoMode(isVideo);
        VoipLog.d(TAG, "onModeChanged state = " + mCallStateManager.getCallState());
    }

    /**
     * After a recall the room is joined again whatever the engine reports, and the flag is
     * cleared. Otherwise the engine joins only if it has loaded and has not joined yet.
     */
    private void checkJoin() {
        if (mIsRecall && mEngineAdapter != null) {
            mIsRecall = false;
            mEngineAdapter.joinRoom(false);
        } else if (mEngineAdapter != null && !mEngineAdapter.hasMeJoined() && mEngineAdapter.getHasLoad()) {
            mEngineAdapter.joinRoom(false);
        }
    }

    /**
     * The joining states. Every other state leaves the engine room membership unchanged here.
     */
    private void processCallStateByEngine(CallState state) {

        switch (state) {
            case INVITING:
            case INVITING_RING:
            case RINGING:
            case SPEAKING:
                checkJoin();
                break;
            default:
                break;
        }
    }

    private void updateByCallState(CallState state) {
        //更新图标状态
        mEllipsisTimer.cancel();
        String msg;
        // The status text is empty after an automatic hang-up or a cancelled recall.
        if (mCallStateManager.isAutoHangup() || mCallStateManager.isCancelRecall()) {
            msg = "";
        } else {
            msg = getEventMsg(state);
        }
        VoipLog.d(TAG, "getEventMsg : " + msg);
        // Messages that take the animated ellipsis go to the ellipsis timer; others are set
        // directly.
        if (isShowEllipsis(msg)) {
            mEllipsisMsg = msg;
            mEllipsisTimer.start();
        } else {
            mCallStatusTv.setText(msg);
        }

        processCallStateByEngine(state);

        // The invite-period check comes first, so BUSY, INVITING_DENY and SEND_INVITE_TIMEOUT go
        // to onSendInvite, which starts the timer only for INVITING and INVITING_RING.
        if (isInvitePeriod(state)) {
            onSendInvite(state);
        } else if (state == CallState.RINGING) {
            onRing();
        } else if (state == CallState.SPEAKING) {
            onSpeaking();
        } else if (state == CallState.INVITING_DENY || state == CallState.OFFLINE || state == CallState.SEND_INVITE_TIMEOUT) {
            // 由重呼面板处理
        } else if (state == CallState.LEAVING_ACTIVE || state == CallState.LEAVING_POSITIVE) {
            onFinish();
        } else if (state == CallState.END_ON_ERROR) {
            // 由重呼面板处理
        } else if (state == CallState.IDLE) {
            CallActionController.onActionCallEnded();
        }

        //更新可操作状态

        updateBottomBarBtns(state);

        updateEarMode(state);
    }

    /**
     * Ignored during remote control or while the screen is off. A reading of exactly 0 counts as
     * covered: in video the audio device is updated for the ear, the peer is told audio, and local
     * video stops. The first non-zero reading reverses all three. The latch skips repeated
     * readings.
     */
    @Override
    protected void updateModeByProximityValue(float value) {

        if(!mRemoteControlManager.isIdle() || mCallStateManager.isScreenOff()) return;

        if(value == 0.0) {
            if(!mHasProximityActived) {
                mHasProximityActived = true;
                if(mCallStateManager.isVideo()) {
                    mCallStateManager.updateAudioDevice(false);
                    if(mCallToUser != null) {
                        MakeCallController.singlePassInfo(mCallToUser, false,null);
                    }
                    if(mEngineAdapter != null) {
                        mEngineAdapter.stopVideo();
                    }
                }
            }
        } else {
            if(mHasProximityActived) {
                mHasProximityActived = false;
                if(mCallStateManager.isVideo()) {
                    mCallStateManager.updateAudioDevice(true);

                    if(mCallToUser != null) {
                        MakeCallController.singlePassInfo(mCallToUser, true,null);
                    }
                    if(mEngineAdapter != null) {
                        mEngineAdapter.startCamera();
                        mEngineAdapter.startVideo();
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Registers the connectivity receiver at most once, starts the engine and copies the call log.
     * It then shows the network note, applies the current call state and binds the current
     * layouts, in that order.
     */
    @Override
    public void init() {
        super.init();

        if (mNetworkConnectionChangeReceiver == null) {
            mNetworkConnectionChangeReceiver = new NetworkConnectionChangeReceiver();
            getActivity().registerReceiver(mNetworkConnectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        initMiEngine();

        mCallLog = mCallStateManager.getCallLog();

        updateNetworkStatusNote();

        updateByCallState(mCallStateManager.getCallState());

        refreshCurrentLayouts();

    }

    /**
     * Builds a map from uid to whether video should be bound. Me: true in video only if the local
     * stream exists, false in audio, and absent in video without a local stream. While
     * controlling, the peer's screen is rendered into mRemoteRenderView instead; otherwise the
     * callee is added while speaking.
     */
    private void refreshCurrentLayouts() {
        VoipLog.d(TAG, "showVideoOfUid refreshCurrentLayouts");

        Map<String, Boolean> uidMap = new ConcurrentHashMap<>();

        if(mCallStateManager.isVideo() && mEngineAdapter != null && mEngineAdapter.isLocalCreated()) {
            uidMap.put(VTAccountManager.getInstance().getVoipId(), true);
        }else if(!mCallStateManager.isVideo()){
            uidMap.put(VTAccountManager.getInstance().getVoipId(), false);
        }

        if (mRemoteControlManager.isControlling()) {
            if (mEngineAdapter != null) {
                mEngineAdapter.showVideoOfUid(mRemoteRenderView, mCallToUser.getVoipIDAsString(), mRemoteRenderView.getWidth(),
                        mRemoteRenderView.getHeight(), false,false);
            }
            showTitleBar();
            mTitleBar.postDelayed(mTitleBarHiddenRunnable, 3000);
        } else {
            // Reopens the dialog that matches the control state when the view is rebuilt, and
            // drops a stale invite dialog when idle.
            if (mRemoteControlManager.isInBeingInvitedMode()) {
                showShareInviteDialog();
            } else if (mRemoteControlManager.isInControlleeMode()) {
                showShareEndDialog(false);
            } else if (mRemoteControlManager.isIdle()) {
                dismissShareInviteDialog();
            }

            if (mCallStateManager.isSpeaking()) {
                uidMap.put(mCallToUser.getVoipIDAsString(), mCallStateManager.isRemoteVideo());
            }
        }

        //优先绑定大窗UID
        if(uidMap.size() > 0) {
            if (uidMap.get(mVuidOfLargeView) != null) {
                bindFloatView(mVuidOfLargeView, uidMap.get(mVuidOfLargeView));
            }
            for(String uid : uidMap.keySet()) {
                if(!uid.equals(mVuidOfLargeView)) {
                    bindFloatView(uid, uidMap.get(uid));
                }
            }
        }

    }

    /**
     * One view per uid. Returns false for a null user or a uid already present. New views start in
     * STATE_RING with tag 121 and are registered in mLayoutMap.
     */
    private boolean addFloatView(User user) {
        boolean isAdd = false;
        if (user != null && !mFloatViews.containsKey(user.getVoipIDAsString())) {
            CallFloatView callFloatView = new CallFloatView(getActivity());
            callFloatView.setImageWorker(mImageWorker);
            callFloatView.setUser(user);
            callFloatView.setState(BaseFloatView.STATE_RING);
            callFloatView.setTag(121);
            callFloatView.setOnClickListener(mClickListener);
            callFloatView.setOnRenderSizeChangedListener(this);
            mFloatContainer.addView(callFloatView);
            callFloatView.setSquareMode(mIsSquareMode);
            mFloatViews.put(user.getVoipIDAsString(), callFloatView);
            // Recorded so unbindVideoOfLayout can find which uid to remove from this render view.
            mLayoutMap.put(callFloatView.getRenderView(), callFloatView.getLayoutId());
            isAdd = true;
        }
        return isAdd;
    }

    protected String getSmallVuid() {
        return mVuidOfLargeView.equals(VTAccountManager.getInstance().getVoipId()) ? mCallToUser.getVoipIDAsString()
                : VTAccountManager.getInstance().getVoipId();
    }

    /**
     * Nothing happens before any view exists. Video uses square tiles only in square mode and not
     * on the controlled side; otherwise it uses the large-and-small layout. Audio uses its own
     * layout.
     */
    private void adjustMargin() {
        if (mFloatViews.size() == 0)
            return;


        if (mCallStateManager.isVideo()) {
            if(mIsSquareMode && !mRemoteControlManager.isInControlleeMode()) {//controlleeMode cantSquareMode
                adjustMarginOnSquare();
            }else {
                adjustMarginOnLarge();
            }
        } else {
            adjustMarginOnAudio();
        }
    }

    /**
     * The local view fills the screen as a background. The callee becomes a centred card with its
     * right margin (SCREEN_WIDTH − LARGE_WIDTH) / 2; for example 1080 and 720 give 180 on each
     * side. The card is brought to the front.
     */
    private void adjustMarginOnAudio() {

        VoipLog.d(TAG, "adjustMarginOnAudio isSpeaking : " + mCallStateManager.isSpeaking());

        int screenWidth = BaseFloatView.SCREEN_WIDTH;

        int marginLarge = (screenWidth - CallFloatView.LARGE_WIDTH) / 2;
        int marginLittle = marginLarge;

        BaseFloatView selfView = mFloatViews.get(VTAccountManager.getInstance().getVoipId());
        if (selfView != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selfView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams.width = BaseFloatView.SCREEN_WIDTH;
            layoutParams.height = BaseFloatView.SCREEN_HEIGHT;
            layoutParams.rightMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = 0;
            selfView.setCurrentSize(layoutParams.width, layoutParams.height);
            selfView.setSquareMode(false);
            selfView.setLayoutParams(layoutParams);
            selfView.setBorder(BaseFloatView.BORDER_NONE);
        }

        BaseFloatView targetView = mFloatViews.get(mCallToUser.getVoipIDAsString());
        if (targetView != null) {
            // 不管什么模式下都切换成大窗口
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams.width = CallFloatView.LARGE_WIDTH;
            layoutParams.height = CallFloatView.LARGE_HEIGHT;
            layoutParams.rightMargin = marginLittle;
            layoutParams.topMargin = CallFloatView.IMMERSE_TOP_MARGIN;
            layoutParams.leftMargin = 0;
            targetView.setCurrentSize(layoutParams.width, layoutParams.height);
            targetView.setLarge(true);
            targetView.setSquareMode(false);
            targetView.bringToFront();
            targetView.setLayoutParams(layoutParams);
            targetView.setBorder(BaseFloatView.BORDER_NONE);
        }
    }

    /**
     * The large view fills the screen. Before speaking, the small one is the same centred card
     * used in audio; while speaking it shrinks to SMALL size with a 10 dp right margin at the top
     * limit. It is brought to the front so it stays over the large video.
     */
    private void adjustMarginOnLarge() {

        VoipLog.d(TAG, "adjustMarginOnLarge isSpeaking : " + mCallStateManager.isSpeaking());
        int screenWidth = BaseFloatView.SCREEN_WIDTH;
        int marginLarge = (screenWidth - CallFloatView.LARGE_WIDTH) / 2;
        int marginLittle = marginLarge;

        BaseFloatView largeView = mFloatViews.get(mVuidOfLargeView);

        if (largeView != null) {
            // 不管什么模式下都切换成大窗口
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) largeView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams.width = BaseFloatView.SCREEN_WIDTH;
            layoutParams.height = BaseFloatView.SCREEN_HEIGHT;
            layoutParams.rightMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = 0;
            largeView.setLayoutParams(layoutParams);
            largeView.setLarge(true);
            largeView.setSquareMode(false);
            largeView.setCurrentSize(layoutParams.width, layoutParams.height);
            largeView.setBorder(BaseFloatView.BORDER_NONE);
        }

        BaseFloatView smallView = mFloatViews.get(getSmallVuid());

        if (smallView != null) {
            // 不管什么模式下都切换成小窗口
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) smallView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            if(!mCallStateManager.isSpeaking()) {
                layoutParams.width = CallFloatView.LARGE_WIDTH;
                layoutParams.height = CallFloatView.LARGE_HEIGHT;
                layoutParams.rightMargin = marginLittle;

                smallView.setBorder(BaseFloatView.BORDER_NONE);
            }else {
                layoutParams.width = CallFloatView.SMALL_WIDTH;
                layoutParams.height = CallFloatView.SMALL_HEIGHT;
                layoutParams.rightMargin = DisplayUtils.dip2px(10.0f);

                smallView.setBorder(BaseFloatView.BORDER_NONE);
            }
            layoutParams.topMargin = CallFloatView.sLimitTopMargin;
            layoutParams.leftMargin = 0;
            smallView.setLayoutParams(layoutParams);
            smallView.setLarge(false);
            smallView.setSquareMode(false);
            smallView.setCurrentSize(layoutParams.width, layoutParams.height);
            smallView.bringToFront();
        }
    }

    private void adjustMarginOnSquare() {

        VoipLog.d(TAG, "adjustMarginOnSquare isSpeaking : " + mCallStateManager.isSpeaking());

        BaseFloatView remoteFloatView = mFloatViews.get(mCallToUser.getVoipIDAsString());
        BaseFloatView localFloatView = mFloatViews.get(VTAccountManager.getInstance().getVoipId());

        int size = mFloatViews.size();
        autoMarginOnSquareMode(remoteFloatView, size, 0);
        autoMarginOnSquareMode(localFloatView, size, 1);
    }

    /**
     * Width is full for the last tile of an odd count of 3 and for every tile when there are at
     * most 2; otherwise half. Height is full only for a single tile. For 2 tiles on 1080×1920,
     * slot 0 is 1080×960 at the top and slot 1 is 1080×960 at top margin 960. The render size is
     * reduced by PADDING on each axis.
     */
    private void autoMarginOnSquareMode(BaseFloatView floatView, int size, int index) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) floatView.getLayoutParams();

        if((size == 3 && index == 2) || (size <= 2 && index < size)) {
            layoutParams.width = BaseFloatView.SCREEN_WIDTH;
        } else {
            layoutParams.width = BaseFloatView.SCREEN_WIDTH / 2;
        }

        if(size == 1) {
            layoutParams.height = BaseFloatView.SCREEN_HEIGHT;
        } else {
            layoutParams.height = BaseFloatView.SCREEN_HEIGHT / 2;
        }

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        layoutParams.rightMargin = 0;
        if(index == 0) {
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = 0;
        }else if(index == 1) {
            layoutParams.topMargin = (size == 2) ? BaseFloatView.SCREEN_HEIGHT / 2 : 0;
            layoutParams.leftMargin =  (size == 2) ? 0 : BaseFloatView.SCREEN_WIDTH / 2;
        }else if(index == 2) {
            layoutParams.topMargin = BaseFloatView.SCREEN_HEIGHT / 2;
            layoutParams.leftMargin = 0;
        }else {
            layoutParams.topMargin = BaseFloatView.SCREEN_HEIGHT / 2;
            layoutParams.leftMargin = BaseFloatView.SCREEN_WIDTH / 2;
        }

        floatView.setLayoutParams(layoutParams);
        floatView.setSquareMode(true);
        floatView.setCurrentSize(layoutParams.width - BaseFloatView.PADDING, layoutParams.height - BaseFloatView.PADDING);
        floatView.setBorder(BaseFloatView.BORDER_BLACK);
    }

    /**
     * Any connectivity change refreshes the network note, but only while attached to an activity.
     */
    private class NetworkConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(getActivity() != null){

                updateNetworkStatusNote();

            }
        }
    }

    /**
     * The first switch always runs. Stream events in the second switch run only without remote
     * control. While controlling, remote stream creation (5 and 14) only posts
     * MSG_SHOW_REMOTE_SCREEN_STREAM after 500 ms, replacing one already pending.
     */
    public void onEventMainThread(MiEngineAdapter.ConferenceCallBackEvent event) {
        if (event != null) {
            switch (event.type) {
                // Network broken: a broken note is shown in the shared foreground and the float
                // views stop updating their own foregrounds. Any remote session is ended and the
                // peer is sent cancel.
                case 16:
                    TextView tv = (TextView) mForegroundView.getChildAt(0);
                    Drawable drawableNetworkBreak = getResources().getDrawable(R.drawable.talk_network_brek);
                    tv.setCompoundDrawablesWithIntrinsicBounds(drawableNetworkBreak, null, null, null);
                    tv.setCompoundDrawablePadding(DisplayUtils.dip2px(6));
                    tv.setText(R.string.float_view_network_broken_note);
                    mForegroundView.setVisibility(View.VISIBLE);

                    for (String vuid : mFloatViews.keySet()) {
                        mFloatViews.get(vuid).setNeedUpdateForeground(false);
                    }
                    if (RemoteControlManager.getInstance().isInControllerMode()) {
                        backFromRemoteControl();
                        mRemoteControlManager.sendRemoteSignal(mCallToUser, "cancel");
                    } else if (RemoteControlManager.getInstance().isInControlleeMode()) {
                        backFromHome();
                        mRemoteControlManager.sendRemoteSignal(mCallToUser, "cancel");
                    }
                    break;
                // Network back: the note is hidden, foreground updates resume, and retObj carries
                // the new quality for processNetworkQuality.
                case 17:
                    mForegroundView.setVisibility(View.GONE);
                    for (String vuid : mFloatViews.keySet()) {
                        mFloatViews.get(vuid).setNeedUpdateForeground(true);
                    }
                    processNetworkQuality((int) event.retObj);
                    break;
                // Connection lost for the user in retObj: a hint on that view. Any remote session
                // ends locally without signalling the peer.
                case 18:
                    mFloatViews.get(String.valueOf(event.retObj)).setHintText(getResources().getString(R.string.hint_connection_broken), true);
                    if (RemoteControlManager.getInstance().isInControllerMode()) {
                        backFromRemoteControl();
                    } else if (RemoteControlManager.getInstance().isInControlleeMode()) {
                        backFromHome();
                    }
                    break;
                case 19:
                    mFloatViews.get(String.valueOf(event.retObj)).deleteHintText(getResources().getString(R.string.hint_connection_broken));
                    break;
                case 20:
                    onAudioMuted(true);
                    break;
                case 21:
                    onAudioUnMuted();
                    break;
            }
            if(!mRemoteControlManager.isControlledOrControlling()) {//远程共享时不需要交换大小图
                switch (event.type) {
                    // The peer's stream exists: the flag is stored and magic and screen are
                    // enabled in video; the render is bound only while speaking.
                    case 5:
                        VoipLog.d(TAG, "TYPE_ON_REMOTE_STREAM_CREATED");
                        mCallStateManager.setIsRemoteVideo(true);
                        if(mCallStateManager.isVideo()) {
                            updateMagicBtnState(true);
                            updateScreenBtnState(true);
                        }

                        if(mCallStateManager != null && mCallStateManager.isSpeaking()) {
                            bindFloatView(String.valueOf(event.retObj), true);
                        }
                        break;
                    // The peer's stream arrived: the first swap to make the callee large, only
                    // while speaking.
                    case 6:
                        VoipLog.d(TAG, "TYPE_ON_REMOTE_STREAM_ARRIVED");
                        if(mCallStateManager.isSpeaking()) {
                            switchLocalAndRemoteView(mFloatViews.get(String.valueOf(event.retObj)));
                        }
                        break;
                    case 7:
                        VoipLog.d(TAG, "TYPE_ON_REMOTE_STREAM_REMOVED");
                        break;
                    case 8:
                    case 10:
                        VoipLog.d(TAG, "TYPE_ON_LOCAL_STREAM_ACTIVE");
                        bindFloatView(VTAccountManager.getInstance().getVoipId(), true);
                        break;
                    case 11:
                        VoipLog.d(TAG, "TYPE_ON_LOCAL_STREAM_DEACTIVE");
                        bindFloatView(VTAccountManager.getInstance().getVoipId(), false);
                        break;
                    // Every view is rebound without video, leaving them in the wave or audio
                    // state.
                    case 13:
                        VoipLog.d(TAG, "TYPE_ON_STREAM_REMOVED_ALL");
                        for (BaseFloatView floatView : mFloatViews.values()) {
                            bindFloatView(floatView.getUserId(), false);
                        }
                        break;
                    // Same as the created event, but binding goes through bindVideoByForce with
                    // force true.
                    case 14:
                        VoipLog.d(TAG, "TYPE_ON_REMOTE_STREAM_CREATED_FORCE");
                        mCallStateManager.setIsRemoteVideo(true);
                        if(mCallStateManager.isVideo()) {
                            updateMagicBtnState(true);
                            updateScreenBtnState(true);
                        }
                        if(mCallStateManager.isSpeaking()) {
                            bindVideoByForce(String.valueOf(event.retObj), true);
                        }
                        break;
                }
            }else if(mRemoteControlManager.isControlling()){
                switch (event.type) {
                    case 5:
                        VoipLog.d(TAG, "TYPE_ON_REMOTE_STREAM_CREATED in controlling");
                        mHandler.removeMessages(MSG_SHOW_REMOTE_SCREEN_STREAM);
                        mHandler.sendEmptyMessageDelayed(MSG_SHOW_REMOTE_SCREEN_STREAM, 500);
                        break;
                    case 14:
                        VoipLog.d(TAG, "TYPE_ON_REMOTE_STREAM_CREATED_FORCE in controlling");
                        mHandler.removeMessages(MSG_SHOW_REMOTE_SCREEN_STREAM);
                        mHandler.sendEmptyMessageDelayed(MSG_SHOW_REMOTE_SCREEN_STREAM, 500);
                }
            }
        }
    }

    /**
     * Reveals the hidden render view only while controlling; once visible, repeated messages do
     * nothing.
     */
    @Override
    protected void onShowRemoteScreenStream() {
        if(mRemoteControlManager.isControlling() && mRemoteRenderView.getVisibility() == View.GONE) {
            mRemoteRenderView.setVisibility(View.VISIBLE);
            mRemoteControlView.hideWaitingFlowMessage();
        }
    }

    @Override
    protected void onRecoverRemoteStreamAfterScreen() {
        recoverUiAfterScreen();
    }

    /**
     * Each state change from CallStateManager drives the whole UI update through
     * updateByCallState.
     */
    public void onEventMainThread(CallStateManager.CallStateChangeEvent stateChange) {
        if (stateChange != null && stateChange.callState != null) {
            VoipLog.v("MIVTALK", "SingleCallView onEventMainThread state=" + stateChange.callState);
            updateByCallState(stateChange.callState);
        }
    }

    /**
     * Only the first user of the update is used. An empty avatar URL or a user without a view is
     * ignored.
     */
    public void onEventMainThread(UserProfileManager.UsersUpdateEvent updateEvent) {
        if (updateEvent != null) {
            List<User> userList = updateEvent.users;
            if (userList != null && userList.size() > 0) {
                User user = userList.get(0);

                if (!TextUtils.isEmpty(user.getAvatarUrl())) {
                    BaseFloatView baseView = mFloatViews.get(user.getVoipIDAsString());
                    if(baseView != null) {
                        baseView.updateUserAvatar(user.getAvatarUrl());
                    }
                }
            }
        }
    }

    /**
     * The controlled side resets my view to STATE_DEFAULT and switches the engine back to
     * conference. The audio call shows the callee's view again. The peer is sent "cancel" unless the
     * event is a helper event.
     */
    public void onEventMainThread(CallActionController.EndSharingEvent event) {
        VoipLog.w(TAG, "onEventMainThread EndSharingEvent");
        if(mRemoteControlManager.isControlled()) {
            mFloatViews.get(VTAccountManager.getInstance().getVoipId()).setState(BaseFloatView.STATE_DEFAULT);
            if(mEngineAdapter != null) {
                mEngineAdapter.switchToConference();
            }
            if(!mCallStateManager.isVideo()) {
                mFloatViews.get(mCallToUser.getVoipIDAsString()).setVisibility(VISIBLE);
            }
        }

        // In video, both views are rebound with current flags after the session; the callee's
        // foreground is hidden when they send video.
        if(mCallStateManager.isVideo()) {
            bindFloatView(VTAccountManager.getInstance().getVoipId(), mCallStateManager.isVideo());
            bindFloatView(mCallToUser.getVoipIDAsString(), mCallStateManager.isRemoteVideo());
        }

        if(mCallStateManager.isRemoteVideo()) {
            mFloatViews.get(mCallToUser.getVoipIDAsString()).hideForegroundView(true);
        }

        // The state goes to idle before the optional cancel signal.
        mRemoteControlManager.setControlState(RemoteControlManager.IDLE);

        if(!event.isHelper) {
            mRemoteControlManager.sendRemoteSignal(mCallToUser, "cancel");
        }
    }

    public void onEventMainThread(CallActionController.UpdateTimeEvent event) {
        if (event != null) {
            setCallElapsedTime(event.time);
        }
    }

    public void onEventMainThread(CallActionController.CallActionEvent event) {
        if (event != null) {
            VoipLog.w(getTag() + "::onEventMainThread action=" + event.action);

            switch (event.action) {
                // Action 126 carries either pass info as JSON, whose keys are handled
                // independently and may appear together, or, when empty, the peer's mode in
                // event.isVideo.
                case 126:
                    if(!TextUtils.isEmpty(event.passInfo)) {
                        try {
                            JSONObject pass = new JSONObject(event.passInfo);
                            if(pass.has("network_quality")) {
                                // The peer's reported quality is shown on the view of the user in
                                // event.uuid.
                                mFloatViews.get(String.valueOf(event.uuid)).setShowNetwork(pass.getInt("network_quality"));
                            }
                            if(pass.has("remote_network")) {//远程网络信息
                                VoipLog.d(TAG, " TYPE_PASS_NETWORK_TYPE : " + pass.getString("remote_network"));
                                updateRemoteNetworkInfo(pass.getString("remote_network"),
                                        pass.optString("remote_network_extra_info", ""));
                            }
                            if(pass.has("remote_control")) {
                                String state = pass.getString("remote_control");
                                if(state != null) {
                                    switch (state) {
                                        // An invite is accepted only when idle. It shows the tip
                                        // and the invite dialog, whose buttons decide the answer.
                                        case "invite":
                                            if(mRemoteControlManager.isIdle()) {
                                                VoipLog.v(TAG, "rec invite");//当你接到invite消息时
                                                mMessageTipTv.setText(R.string.remote_invite_controller_remote_assistance_request_tips);
                                                mRemoteControlManager.setControlState(RemoteControlManager.INVITING);
                                                showShareInviteDialog();
                                            }
                                            break;
                                        // A device failing the screenshot check answers at once
                                        // with cancel and a reason code. Otherwise an idle side
                                        // enters controller-inviting and shows the dialog.
                                        case "controller_invite":
                                            if(!ScreenRecordManager.getsInstance().isSupportMIUIScreenShot()) {
                                                mRemoteControlManager.sendRemoteSignal(mCallToUser, "cancel",
                                                        RemoteControlManager.REASON_MIMOJI);
                                            } else if(mRemoteControlManager.isIdle()) {
                                                VoipLog.v(TAG, "rec controller invite");
                                                mRemoteControlManager.setControlState(RemoteControlManager.CONTROLLER_INVITING);
                                                showShareInviteDialog();
                                            }
                                            break;
                                        // The peer accepted our request. If we asked to share, we
                                        // become the controlled side; if we asked to control, we
                                        // become the controller and start rendering the peer's
                                        // screen.
                                        case "accept":
                                            VoipLog.v(TAG, "rec accept");
                                            if(mRemoteControlManager.isSendInvite()) {
                                                mRemoteControlManager.switchToControlled(this, mCallToUser);
                                            } else if(mRemoteControlManager.isSendControllerInvite()) {
                                                mRemoteControlManager.switchToControlling(null, mCallToUser);
                                                mRemoteControlView.hideLoading();
                                                mRemoteControlView.startPanelAnimator();

                                                // On an audio call, video is started muted so the
                                                // engine can render the remote screen. For the
                                                // isAgora engine type, MSG_SHOW_REMOTE_SCREEN_STREAM
                                                // follows after 2 s. The render view stays hidden
                                                // until onShowRemoteScreenStream reveals it.
                                                if(mEngineAdapter != null) {
                                                    // An audio call starts video muted so the engine can
                                                    // render the remote screen. With Agora,
                                                    // MSG_SHOW_REMOTE_SCREEN_STREAM follows after 2 s. The
                                                    // render view stays hidden until
                                                    // onShowRemoteScreenStream.
                                                    if(!mCallStateManager.isVideo()) {
                                                        mEngineAdapter.startVideo();
                                                        mEngineAdapter.muteVideo();
                                                    }

                                                    if(EngineTypeUtils.getInstance().isAgora("")) {
                                                        mHandler.removeMessages(MSG_SHOW_REMOTE_SCREEN_STREAM);
                                                        mHandler.sendEmptyMessageDelayed(MSG_SHOW_REMOTE_SCREEN_STREAM, 2000);
                                                    }

                                                    mEngineAdapter.showVideoOfUid(mRemoteRenderView, mCallToUser.getVoipIDAsString(), mRemoteRenderView.getWidth(),
                                                            mRemoteRenderView.getHeight(), false,false);
                                                    mRemoteRenderView.setVisibility(View.GONE);
                                                    mRemoteControlView.showWaitingFlowMessage();
                                                }
                                            }

                                            break;
                                        // Acknowledgement of our acceptance. The controller binds
                                        // the peer's screen, starting muted video in audio calls;
                                        // the controlled side switches to screen recording.
                                        case "accept_ack":
                                            VoipLog.v(TAG, "rec accept ack");
                                            if(mRemoteControlManager.isControlling()) {
                                                if(mEngineAdapter != null) {
                                                    if(!mCallStateManager.isVideo()) {
                                                        mEngineAdapter.startVideo();
                                                        mEngineAdapter.muteVideo();
                                                    }

                                                    mEngineAdapter.showVideoOfUid(mRemoteRenderView, mCallToUser.getVoipIDAsString(), mRemoteRenderView.getWidth(),
                                                            mRemoteRenderView.getHeight(), false,false);
                                                    mMessageTipTv.setText("");
                                                }
                                            }else if(mRemoteControlManager.isControlled()) {
                                                switchToScreenRecord();
                                            }
                                            break;
                                        // The controlled screen locked or unlocked; only the
                                        // controller shows or clears the warning.
                                        case "screen_lock":
                                            if(mRemoteControlManager.isControlling()) {
                                                VoipLog.v(TAG, "rec controlled screen lock");
                                                mMessageTipTv.setText(R.string.screen_lock_warning);
                                                mRemoteControlView.showScreenLockMessage();
                                            }
                                            break;
                                        case "screen_on":
                                            if(mRemoteControlManager.isControlling()) {
                                                VoipLog.v(TAG, "rec controlled screen on");
                                                mMessageTipTv.setText("");
                                                mRemoteControlView.hideScreenLockMessage();
                                            }
                                            break;
                                        // The toast depends on the mode we were in. Invite dialogs
                                        // are dismissed and the state reset; controller and
                                        // controlled sessions are torn down through
                                        // backFromRemoteControl or backFromHome.
                                        case "cancel":
                                            VoipLog.v(TAG, "rec cancel");
                                            int textResId = -1;
                                            if(mRemoteControlManager.isInBeingInvitedMode()) {
                                                if(mSharingInviteDialog != null && mSharingInviteDialog.isShowing()) {
                                                    mSharingInviteDialog.dismiss();
                                                }

                                                if(mRemoteControlManager.isInviting()) {
                                                    textResId = R.string.remote_cancel_invite_dialog_is_controlling;
                                                } else {
                                                    textResId = R.string.remote_cancel_invite_dialog_is_controlled;
                                                }
                                                mRemoteControlManager.setControlState(RemoteControlManager.IDLE);
                                            } else if(mRemoteControlManager.isInControllerMode()) {
                                                if(mRemoteControlManager.isSendControllerInvite()) {
                                                    textResId = R.string.signal_controller_invite_when_controlling;
                                                }else {
                                                    if(mRemoteControlManager.isRemoteSharing()) {
                                                        textResId = R.string.toast_for_cancel_share;
                                                    }else {
                                                        textResId = R.string.toast_for_cancel_remote;
                                                    }
                                                }
                                                backFromRemoteControl();
                                            } else if(mRemoteControlManager.isInControlleeMode()) {
                                                if(mRemoteControlManager.isSendInvite()) {//请求共享
                                                    textResId = R.string.signal_remote_invite_when_controlling;
                                                }else {
                                                    if(mRemoteControlManager.isRemoteSharing()) {
                                                        textResId = R.string.toast_for_cancel_share;
                                                    }else {
                                                        textResId = R.string.toast_for_cancel_remote;
                                                    }
                                                }
                                                backFromHome();
                                            }

                                            // A cancel carrying remote_control_code is reported
                                            // through parseAndNotifyError instead of the chosen
                                            // toast.
                                            if(pass.has("remote_control_code")) {
                                                RemoteControlManager.parseAndNotifyError(pass);
                                            }else if(textResId != -1){
                                                ToastUtils.showToast(getActivity(), textResId);
                                            }
                                            break;
                                        case "support_info":
                                            VoipLog.v(TAG, "rec support info");
                                            RemoteControlManager.parseSupportInfo(pass);
                                            break;
                                    }
                                }
                            }

                            // The peer's app went to or left the background; the pause hint on the
                            // callee's view follows it.
                            if(pass.has("run_in_background")) {
                                String text = getResources().getString(R.string.other_pause_video);
                                if(pass.getBoolean("run_in_background")) {
                                    VoipLog.d(TAG, "remote RUN_IN_BACKGROUND true");
                                    mFloatViews.get(mCallToUser.getVoipIDAsString()).setHintText(text, true);
                                }else {
                                    VoipLog.d(TAG, "remote RUN_IN_BACKGROUND false");
                                    mFloatViews.get(mCallToUser.getVoipIDAsString()).deleteHintText(text);
                                }
                            }
                            // Control gestures from the controller are passed to
                            // ScreenControlManager.
                            if(pass.has("control_action")) {
                                JSONObject object = pass.getJSONObject("control_action");
                                if(object != null) {
                                    ScreenControlManager.getsInstance().processControlAction(object);
                                }
                            }

                            // Every pass info message is also given to CallLog for the peer's
                            // basic details.
                            CallLog.updateRemoteBasicsThroughPassInfo(pass);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else {
                        // The peer changed mode. Losing the peer's video disables magic and
                        // screen, clears the remote video flag and unbinds the callee's render,
                        // and for the isAgora engine type also stops that remote video. The hint
                        // follows: the peer on video while we are on audio shows updateFixedTv(4,
                        // true); the peer on audio while we are on video shows a toast; otherwise
                        // the hint is hidden.
                        boolean remoteVideo = event.isVideo;
                        boolean currentState = mCallStateManager.isVideo();

                        if(!remoteVideo) {
                            if(EngineTypeUtils.getInstance().isAgora("") && mEngineAdapter != null) {
                                mEngineAdapter.stopRemoteVideo(String.valueOf(event.uuid));
                            }
                            updateMagicBtnState(false);
                            updateScreenBtnState(false);
                            mCallStateManager.setIsRemoteVideo(false);
                            bindFloatView(String.valueOf(event.uuid), false);
                        }

                        if(remoteVideo && !currentState) {
                            updateFixedTv(4, true);
                        }else if(!remoteVideo && currentState) {
                            ToastUtils.showCallToast(GlobalData.app(), R.string.toast_for_other_switch_to_audio);
                        }else {
                            updateFixedTv(4, false);
                        }
                    }
                    break;
                // Local fall back to audio: a toast when we were on video, then the magic and
                // screen buttons are disabled and the view for event.uuid is unbound.
                case 128://本地降级
                    if(!event.isVideo) {
                        if(mCallStateManager.isVideo()) {
                            ToastUtils.showCallToast(GlobalData.app(), R.string.toast_for_switch_to_audio);
                        }
                        updateMagicBtnState(false);
                        updateScreenBtnState(false);
                        bindFloatView(String.valueOf(event.uuid), false);
                    }
                    break;
            }
        }
    }

    /**
     * Battery changes reach the engine only during a speaking call.
     */
    public void onEventMainThread(VtalkEvent.BatteryStateEvent event) {
        if (event != null) {
            VoipLog.d(TAG, " power : " + event.power + "  isCharge : " + event.isCharge);
            if (mEngineAdapter != null && mCallStateManager.isSpeaking()) {
                mEngineAdapter.setPowerStatus(event.power, event.isCharge);
            }
        }
    }

    /**
     * During remote control the controlled side only relays screen_lock for 1 and screen_on for 2
     * to the peer. Otherwise, in a speaking video call, 1 stops video and sends run_in_background
     * true once, guarded by isScreenOff; 2 reverses that, starting the camera first for the
     * isAgora engine type.
     */
    public void onEventMainThread(VtalkEvent.ScreenStateEvent event) {
        if(event != null) {
            VoipLog.d(TAG, "onEventMainThread ScreenStateEvent screenState : " + event.screenState);
            switch (event.screenState) {
                case 1:
                    if(!mRemoteControlManager.isIdle()) {
                        if(mRemoteControlManager.isInControlleeMode()) {
                            mRemoteControlManager.sendRemoteSignal(mCallToUser, "screen_lock");
                        }
                        return;
                    }
                    if(mCallStateManager.isSpeaking() && mEngineAdapter != null && mCallStateManager.isVideo() && !mCallStateManager.isScreenOff()) {
                        mCallStateManager.setIsScreenOff(true);
                        mEngineAdapter.stopVideo();
                        try {
                            JSONObject passInfo = new JSONObject();
                            passInfo.put("run_in_background", true);
                            MakeCallController.singlePassInfo(mCallToUser, CallStateManager.getsInstance().isVideo(), passInfo.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2:
                    if(!mRemoteControlManager.isIdle()) {
                        if(mRemoteControlManager.isInControlleeMode()) {
                            mRemoteControlManager.sendRemoteSignal(mCallToUser, "screen_on");
                        }
                        return;
                    }
                    if(mCallStateManager.isSpeaking() && mEngineAdapter != null && mCallStateManager.isVideo() && mCallStateManager.isScreenOff()) {
                        mCallStateManager.setIsScreenOff(false);
                        if(EngineTypeUtils.getInstance().isAgora("")) {
                            mEngineAdapter.startCamera();
                        }
                        mEngineAdapter.startVideo();

                        try {
                            JSONObject passInfo = new JSONObject();
                            passInfo.put("run_in_background", false);
                            MakeCallController.singlePassInfo(mCallToUser, CallStateManager.getsInstance().isVideo(), passInfo.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    public void onEventMainThread(VtalkEvent.RemoteStateEvent remoteStateEvent) {
        if(remoteStateEvent != null && remoteStateEvent.action == 1) {
            updateRemoteControllerBtnState();
        }
    }

    public void onEventMainThread(FontChangedEvent event) {
        updateFontSize();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        switch (requestCode){
            // Picker result. OK sends a copy of the selection with the high-quality choice, clears
            // it and collapses the panel. Cancel stores the picker's selection back in the strip.
            case 1000:
                if(resultCode == Activity.RESULT_OK) {
                    ArrayList<String> selectedSet = (ArrayList<String>) data.getStringArrayList("selected_photo");
                    boolean mIsHD = data.getBoolean("result_is_high_quality", false);
                    ArrayList<String> selectImageSet = new ArrayList<>();
                    for (String imagePath : selectedSet) {
                        selectImageSet.add(imagePath);
                    }
                    sendPhotoMessage(mCallToUser.getVoipID(), mCallToUser.getBuddyType(), selectImageSet, mIsHD);
                    clearSelectPhoto();
                    actionViewModeChange();
                    if(mCallStateManager.isVideo()) {
                        hideAllBtns();
                    }
                }else if(resultCode == Activity.RESULT_CANCELED){
                    ArrayList<String> selectedSet = (ArrayList<String>) data.getStringArrayList("selected_photo");
                    setSelectedSet(selectedSet);
                }
                break;
            // Invite result: the chosen users plus everyone already joined are called together
            // with type 3 in the current mode.
            case 1001:
                if(resultCode == Activity.RESULT_OK) {
                    ArrayList<User> selectedUsers = data.getParcelableArrayList("selectedUsers");
                    selectedUsers.addAll(CallStateManager.getsInstance().getJoinedUsers());
                    MakeCallController.callToUsers(selectedUsers, 3, CallStateManager.getsInstance().isVideo());
                }
                break;
        }
    }

    private PhotoUploadTask.UpdateChatViewDataChangeListener uploadPhotoDataChangeListener = new PhotoUploadTask.UpdateChatViewDataChangeListener() {
        @Override
        public void chatViewDataChange(ConcurrentHashMap<Long, PhotoUploadItem> mPhotoUploadPercent) {
            notifyChatView(mPhotoUploadPercent);
        }
    };

    /**
     * The progress map is not read here. The chat list is refreshed on the UI thread, and only
     * while attached and while the list exists.
     */
    private void notifyChatView(final ConcurrentHashMap<Long, PhotoUploadItem> mPhotoUploadPercent) {
        ThreadPool.runOnUi(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && mTalkChatview != null) {
                    mTalkChatview.setTalkViewNotify();
                }
            }
        });
    }

    /**
     * Runs on a pool thread. It builds an outgoing chat message of type 12 holding the magic id
     * and category, and inserts it. It is sent only when the insert returned a positive id and the
     * link is connected; with no connection a toast is shown and the row stays stored.
     */
    @Override
    protected void sendMagicEmotion(final int magicId, final int magicCategory){
        if(mCallToUser != null){
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    ChatMessage chat = new ChatMessage(true);
                    chat.setTarget(mCallToUser.getVoipID());
                    chat.setBuddyType(mCallToUser.getBuddyType());
                    chat.setSender(VTAccountManager.getInstance().getVoipIdAsLong());
                    chat.setMsgType(12);
                    chat.setOutboundStatus(1);
                    Attachment att = new Attachment();
                    att.magicId=magicId;
                    att.magicCategory = magicCategory;
                    chat.setContent(att);
                    long id = ChatMessageDao.getInstance(true).insert(chat);
                    if (id > 0) {
                        if (MLinkStatusObserver.getInstance().isConnected()) {
                            ChatManager.getInstance().sendChatMessage(chat);
                        } else {
                            ToastUtils.showToast(getActivity(), getResources().getString(2131296257));
                        }
                    }
                }
            });
        }
    }

    /**
     * 将通话中发送的msg存储进数据库
     */
    private void savedTalkInfoToDatabase(final String talkInfo) {
        if(mCallToUser != null){
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    ChatMessage chat = new ChatMessage(true);
                    chat.setTarget(mCallToUser.getVoipID());
                    chat.setBuddyType(mCallToUser.getBuddyType());
                    chat.setSender(VTAccountManager.getInstance().getVoipIdAsLong());
                    chat.setMsgType(1);
                    chat.setOutboundStatus(1);
                    Attachment att = new Attachment();
                    att.mimeType="text/plain";
                    // Smileys are converted to their text form before storing. A row is sent only
                    // when the insert returned a positive id and the link is connected; otherwise
                    // a toast naming the text is shown.
                    att.text = SmileyParser.getInstance().convertString(talkInfo, SmileyParser.CONVERT_TO_TEXT).toString();
                    chat.setContent(att);
                    long id = ChatMessageDao.getInstance(true).insert(chat);
                    if (id > 0) {
                        if (MLinkStatusObserver.getInstance().isConnected()) {
                            ChatManager.getInstance().sendChatMessage(chat);
                        } else {
                            ToastUtils.showToast(getActivity(), getResources().getString(2131296259,talkInfo));
                        }
                    }
                }
            });

        }
    }

    /**
     * A render view that changed size is bound again as video at its new size.
     */
    @Override
    public void onRenderSizeChanged(String vuid) {
        bindFloatView(vuid, true);
    }

    /**
     * Builds the dialog only when none is showing. Confirming sends the sharing invite; both
     * buttons collapse the panel.
     */
    private void onBeforeSharingInvite() {
        if(mBeforeInviteDialog == null || !mBeforeInviteDialog.isShowing()) {
            VoipLog.d(TAG, "onBeforeSharingInvite start");
            V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.signal_invite_remote_controller);
            builder.setCancelable(false)
                    .setPositiveButton(2131296506, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mRemoteControlManager.switchToSendInvite(mCallToUser);
                            SingleCallView.this.actionViewModeChange();
                        }
                    })
                    .setNegativeButton(2131296505, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SingleCallView.this.actionViewModeChange();
                        }
                    });
            mBeforeInviteDialog = builder.create();
            mBeforeInviteDialog.show();
            VoipLog.d(TAG, "onBeforeSharingInvite end");
        }
    }

    /**
     * Builds the dialog only when none is showing. When we are inviting, agree makes us the
     * controller. Otherwise it is an invitation to be controlled: a callee of type 0 gets a
     * single-button dialog that answers with rejectInvite, and any other callee gets one button
     * that makes us controlled and one that rejects.
     */
    private void showShareInviteDialog() {
        if(mSharingInviteDialog == null || !mSharingInviteDialog.isShowing()) {
            V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
            if(mRemoteControlManager.isInviting()) {
                builder.setMessage(R.string.remote_view_remote_to_controller_message);//展示内容
                builder.setCancelable(false)
                        .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mRemoteControlManager.switchToControlling(SingleCallView.this, mCallToUser);
                            }
                        })
                        .setNegativeButton(2131297006, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mRemoteControlManager.rejectInvite(mCallToUser);
                            }
                        });
            } else {//收到邀请
                if(mCallToUser.getType() == 0) {
                    builder.setTitle(R.string.remote_control_invitation_dialog_request);
                    builder.setMessage(R.string.remote_control_toast_reason);
                    builder.setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mRemoteControlManager.rejectInvite(mCallToUser);
                                }
                            });
                }else {
                    builder.setTitle(R.string.remote_view_remote_to_controlled_title);
                    builder.setMessage(R.string.remote_view_remote_to_controlled_message);//展示内容
                    builder.setCancelable(false)
                            .setNegativeButton(2131297003, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mRemoteControlManager.switchToControlled(null, mCallToUser);
                                }
                            })
                            .setPositiveButton(2131297006, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mRemoteControlManager.rejectInvite(mCallToUser);
                                }
                            });
                }

            }
            mSharingInviteDialog = builder.create();
            mSharingInviteDialog.show();
        }
    }

    /**
     * Called when refreshCurrentLayouts finds the control state idle.
     */
    private void dismissShareInviteDialog() {
        if(mSharingInviteDialog != null && mSharingInviteDialog.isShowing()) {
            mSharingInviteDialog.dismiss();
        }
    }

    /**
     * 远程界面View切换
     */
    public void showRemoteControlUserInterface(int state) {
        // Pops a choose-user, photo picker or image viewer fragment if it is on top, so the remote
        // UI is not covered.
        Fragment topFragment = FragmentNaviUtils.getTopFragment(getActivity());
        if(topFragment != null && (topFragment instanceof ChooseMultiUserFragment || topFragment instanceof PhotoPickerFragment
                || topFragment instanceof ImageViewAndDownloadFragment)) {
            FragmentNaviUtils.popFragmentFromStack(getActivity());
        }

        if (mIsKeyboradShown) KeyboardUtils.hideSoftInput(getActivity());

        // In video, both renders are unbound and the camera is muted and stopped before the remote
        // layout takes the screen.
        if(mCallStateManager.isVideo()) {
            unbindVideoOfLayout(mFloatViews.get(VTAccountManager.getInstance().getVoipId()).getRenderView());
            unbindVideoOfLayout(mFloatViews.get(mCallToUser.getVoipIDAsString()).getRenderView());
        }
        if(mEngineAdapter != null && mCallStateManager.isVideo()){
            mEngineAdapter.muteVideo();
            mEngineAdapter.stopCamera();
        }

        mAboveLayout.setVisibility(View.GONE);

        // State 1 shows the sharing layout with the title bar; state 5 shows the control view with
        // loading. Each assigns mRemoteRenderView to its own render view.
        switch (state) {
            case 1:
                mRemoteRenderView = (RelativeLayout) mRootView.findViewById(R.id.remote_render_view);
                BaseActivity.setStatusColor(getActivity(), true);
                mRemoteSharingView.setVisibility(View.VISIBLE);
                showTitleBar();
                mTitleBar.postDelayed(mTitleBarHiddenRunnable, 3000);
                break;
            case 5:
                mRemoteRenderView = (RelativeLayout) mRemoteControlView.findViewById(R.id.remote_render_view);
                mRemoteControlView.setVisibility(View.VISIBLE);
                mRemoteControlView.hideScreenLockMessage();
                mRemoteControlView.showLoading();

                break;
        }
    }

    /**
     * 远程控制结束弹层
     */
    private void showShareEndDialog(final boolean isController) {
        if(mSharingEndDialog == null || !mSharingEndDialog.isShowing()) {
            V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());

            // Controller side: the message depends on sharing versus control. Confirming ends the
            // session locally and sends cancel; the other button does nothing.
            if(isController) {
                if(RemoteControlManager.getInstance().isRemoteSharing()) {
                    builder.setMessage(R.string.alert_forbid_action_on_remote_sharing);
                } else {
                    builder.setMessage(R.string.alert_forbid_action_on_remoted);
                }
                builder.setCancelable(false)
                        .setPositiveButton(2131296467, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                backFromRemoteControl();
                                mRemoteControlManager.sendRemoteSignal(mCallToUser, "cancel");
                            }
                        })
                        .setNegativeButton(2131296394, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
            } else {
                // Controlled side while sharing: one button removes the floating window and ends
                // sharing; the other goes home.
                if(RemoteControlManager.getInstance().isRemoteSharing()) {
                    builder.setTitle(R.string.alert_title_controlled_remote_sharing);
                    builder.setMessage(R.string.alert_message_controlled_remote_sharing);
                    builder.setCancelable(false)
                            .setPositiveButton(2131296462, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    FloatRemoteControlWindow.getInstance().removeFloatControlView();
                                    CallActionController.onActionEndSharing(false); //退出远程共享。
                                }
                            })
                            .setNegativeButton(2131296394, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    RemoteControlManager.toHome();
                                }
                            });
                } else {
                    // User actions stay forbidden while this dialog is open, and both buttons lift
                    // the ban.
                    ScreenControlManager.getsInstance().setIsActionForbidden(true);
                    builder.setTitle(R.string.alert_title_controlled);
                    String showString = getResources().getString(R.string.dialog_arg_check_audit);

                    StringBuffer buffer = new StringBuffer(getResources().getString(R.string.alert_message_controlled));
                    buffer.append("\n").append("\n").append(showString);

                    SpannableStringBuilder messageTips = new SpannableStringBuilder(buffer);
                    // The appended note is coloured red, from its first index to start + its
                    // length.
                    int start = buffer.indexOf(showString);
                    int end = start + showString.length();
                    messageTips.setSpan(new ForegroundColorSpan(Color.RED), start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setMessage(messageTips);
                    builder.setCancelable(false)//跳转首页
                            .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    FloatRemoteControlWindow.getInstance().removeFloatControlView();
                                    CallActionController.onActionEndSharing(false); //退出远程共享。
                                    ScreenControlManager.getsInstance().setIsActionForbidden(false);
                                }
                            })
                            .setNegativeButton(2131296394, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    RemoteControlManager.toHome();
                                    ScreenControlManager.getsInstance().setIsActionForbidden(false);
                                }
                            });
                }

            }
            mSharingEndDialog = builder.create();
            mSharingEndDialog.show();
        }
    }

    /**
     * Enabled only when requested and both sides send video. Disabling also leaves the magic panel
     * if it is open. The attachment bar and operation panel copies are kept in step; disabled ones
     * are drawn at half alpha.
     */
    private void updateMagicBtnState(boolean enable) {
        if(enable && mCallStateManager.isVideo() && mCallStateManager.isRemoteVideo()) {
            mAttButtonView.findViewById(R.id.magic_btn).setEnabled(true);
            mAttButtonView.findViewById(R.id.magic_btn).setAlpha(1f);
            mOpPanel.findViewById(R.id.magic_btn).setEnabled(true);
            mOpPanel.findViewById(R.id.magic_btn).setAlpha(1f);
            VoipLog.v("magic", "enable magic btn.");
        } else {
            if(mAttCheckId == R.id.magic_btn && mAttPanel.getVisibility() == VISIBLE) {
                switchAttPanelToOpPanel();
            }
            mAttButtonView.findViewById(R.id.magic_btn).setEnabled(false);
            mAttButtonView.findViewById(R.id.magic_btn).setAlpha(0.5f);
            mOpPanel.findViewById(R.id.magic_btn).setEnabled(false);
            mOpPanel.findViewById(R.id.magic_btn).setAlpha(0.5f);
            VoipLog.v("magic", "disable magic btn.");
        }
    }

    /**
     * Same rule as updateMagicBtnState for the screen buttons: enabled only when requested with
     * video on both sides, otherwise half alpha, leaving the screen panel if it is open.
     */
    private void updateScreenBtnState(boolean enable) {
        if(enable && mCallStateManager.isVideo() && mCallStateManager.isRemoteVideo()) {
            mAttButtonView.findViewById(R.id.screen_btn).setEnabled(true);
            mAttButtonView.findViewById(R.id.screen_btn).setAlpha(1f);
            mOpPanel.findViewById(R.id.screen_btn).setEnabled(true);
            mOpPanel.findViewById(R.id.screen_btn).setAlpha(1f);
            VoipLog.v(TAG, "enable screen btn.");
        } else {
            if(mAttCheckId == R.id.screen_btn && mAttPanel.getVisibility() == VISIBLE) {
                switchAttPanelToOpPanel();
            }
            mAttButtonView.findViewById(R.id.screen_btn).setEnabled(false);
            mAttButtonView.findViewById(R.id.screen_btn).setAlpha(0.5f);
            mOpPanel.findViewById(R.id.screen_btn).setEnabled(false);
            mOpPanel.findViewById(R.id.screen_btn).setAlpha(0.5f);
            VoipLog.v(TAG, "disable screen btn.");
        }
    }

    /**
     * 设置远程控制按钮状态
     */
    private void updateRemoteBtnState() {
        // Code 1 enables the button and its children with the supported label. Codes 2 and 3 only
        // change the label, leaving the enabled state as it was.
        ViewGroup group = (ViewGroup) mRemoteBtn;
        switch (RemoteControlManager.getInstance().getLocalSupportCode()) {
            case 1:
                for(int i = 0; i < group.getChildCount(); i++) {
                    group.getChildAt(i).setEnabled(true);
                }
                group.setEnabled(true);
                ((TextView)group.findViewById(R.id.text)).setText(R.string.remote_support_remote);
                break;
            case 2:
                ((TextView)group.findViewById(R.id.text)).setText(R.string.remote_controlled_support_audio);
                break;
            case 3:
                ((TextView)group.findViewById(R.id.text)).setText(R.string.remote_controlled_controller_mode);
                break;
        }
    }

    /**
     * 设置控远程制按钮状态
     */
    private void updateRemoteControllerBtnState() {
        // Same as updateRemoteBtnState, but driven by the peer's support code and the controller
        // label. It also runs on RemoteStateEvent action 1.
        ViewGroup group = (ViewGroup) mRemoteControllerBtn;
        switch (RemoteControlManager.getInstance().getRemoteSupportCode()) {
            case 1:
                for(int i = 0; i < group.getChildCount(); i++) {
                    group.getChildAt(i).setEnabled(true);
                }
                group.setEnabled(true);
                ((TextView)group.findViewById(R.id.remote_controller_text)).setText(R.string.remote_controller_mode);
                break;
            case 2:
                ((TextView)group.findViewById(R.id.remote_controller_text)).setText(R.string.remote_controller_support_audio);
                break;
            case 3:
                ((TextView)group.findViewById(R.id.remote_controller_text)).setText(R.string.remote_controller_state);
                break;
        }
    }
}
