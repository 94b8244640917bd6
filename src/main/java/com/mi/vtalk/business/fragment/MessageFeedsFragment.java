/*
 * Shows the conversation with one contact or group and records audio and video messages from a
 * bottom panel. Messages are read from the database ten at a time into mMsgMap, keyed by message
 * key, and handed to the list adapter. Database listeners and EventBus events keep the map, the
 * title and the group-call banner current. The panel is a state machine held in mCurrentMode:
 * changeMode dispatches to one changeTo method per state, and touches on the two record buttons
 * drive it through onTouchVideoEvent and setIsInRecordMode. A finished recording becomes a
 * ChatMessage that is inserted and uploaded on a pool thread, and the camera passes between
 * preview and MediaRecorder by unlocking and relocking it.
 */
package com.mi.vtalk.business.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.activity.BaseActivity;
import com.mi.vtalk.business.adapter.BaseMessageListAdapter;
import com.mi.vtalk.business.adapter.RecordAdapter;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.cache.AvatarDataCache;
import com.mi.vtalk.business.cache.GroupCache;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.data.Buddy;
import com.mi.vtalk.business.database.ChatMessageDao;
import com.mi.vtalk.business.database.DatabaseDataChangeListener;
import com.mi.vtalk.business.database.GroupDao;
import com.mi.vtalk.business.database.GroupMemberDao;
import com.mi.vtalk.business.database.ThreadDao;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.database.pojo.GroupMember;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.GroupSettingManager;
import com.mi.vtalk.business.manager.ImageCacheManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.business.utils.AttachmentUtils;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.FontSizeUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.HttpUtils;
import com.mi.vtalk.business.utils.ImageUtils;
import com.mi.vtalk.business.utils.MonitorCpuAndMem;
import com.mi.vtalk.business.utils.NotificationUtils;
import com.mi.vtalk.business.utils.PermissionManager;
import com.mi.vtalk.business.utils.SDCardUtils;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.StatisticWorkerKey;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.utils.VoipMediaUtils;
import com.mi.vtalk.business.utils.cpumem.Constant;
import com.mi.vtalk.business.view.FloatVideoView;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.NoEdgeEffectViewPager;
import com.mi.vtalk.business.view.VideoPlayView;
import com.mi.vtalk.business.view.VoipTitleBar;
import com.mi.vtalk.business.view.VoipViewPager;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;
import com.mi.vtalk.business.view.listview.MLBaseListView;
import com.mi.vtalk.business.view.listview.PullDownRefreshListView;
import com.mi.vtalk.chat.ChatManager;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.proto.SignalProto;
import com.mi.vtalk.signal.SignalSenderWorker;
import com.xiaomi.channel.common.audio.AudioTalkMediaPlayer;
import com.xiaomi.channel.common.audio.MLAudioRecord;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers itself as sensor, recorder error, surface, click, touch, scroll, item and avatar
 * listener, so many methods below are entry points called by views, the framework or the adapter
 * rather than by this class.
 */
public class MessageFeedsFragment extends BaseTabHostFragment implements
        SensorEventListener, MediaRecorder.OnErrorListener,
        SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        BaseMessageListAdapter.clickAvatarListener,
        VideoPlayView.OnVideoReadyListener {

    /**
     * Static so the load time is reported once per creation: onCreate clears it, and the first
     * onResume after that records the milliseconds from start to resume and sets it.
     */
    private static boolean sLoadTimeRecorded;

    /**
     * Prefix of the load-time statistic name sent in onResume, giving
     * MessageFeedsFragment_loadTime.
     */
    private String pageName = "MessageFeedsFragment";

    private MLBaseListView mFeedsListView;

    private BaseMessageListAdapter mAdapter;

    private ImageWorker mImageWorker;

    /**
     * Members of the current group by VoIP id, refilled by loadGroupMember. clickAvatar falls back
     * to it for a phone number when the sender is not in the user cache. It stays null in
     * one-to-one chats.
     */
    private HashMap<Long, GroupMember> mGroupMembers;

    private ViewGroup mLoadingFooterView;

    /**
     * Displayed messages keyed by message key, so a message reported twice replaces its entry
     * instead of adding a row. It is null until the first loadData background step creates it. It
     * is a ConcurrentHashMap because database callbacks, loadFromDb on background threads and UI
     * runnables all touch it.
     */
    private Map<String, ChatMessage> mMsgMap;

    /**
     * True from a load task's onPreExecute until its onPostExecute. While it is set, loadData
     * returns early and pull-to-refresh is refused.
     */
    private boolean mIsLoading;

    /**
     * Key of the permission dialog last built, made of the permission text plus the video flag.
     * The same dialog is shown again until the missing permission or the mode changes.
     */
    private String mDialogHashCode = "";

    /**
     * Set by loadFromDb: true when the last page query returned a full ten rows, meaning older
     * messages may remain. Pull-down refresh only starts while it is true.
     */
    private boolean mHasMore = true;

    /**
     * VoIP id of the user or group shown, read from the extra_target argument. Incoming messages
     * and events are compared against it to ignore other conversations.
     */
    private long mTarget;

    /**
     * Phone number held between the pick-contact request and onActivityResult, which puts it into
     * the edit intent for the picked contact.
     */
    private String mTelephoneNumber;

    /**
     * 0 for a one-to-one chat with a User, 1 for a group chat. initData, the listeners and the
     * call buttons branch on these two values.
     */
    private int mBuddyType;

    /**
     * Activity volume stream saved in onResume and restored in onPause, because the screen
     * switches the volume keys to the music stream while it is shown.
     */
    private int volumeControlStream;

    protected SensorManager mSensorManager;

    /**
     * Camera opened by setCamera. After setup it is left unlocked so MediaRecorder can take it,
     * which is why releaseCamera and submitFocusAreaRect lock it first.
     */
    private Camera camera;

    private SurfaceView mPreviewView;

    private RelativeLayout mVideoContainer;

    private TextView mProcessHintText;

    private View mControlPan;

    private View mGroupSpeakingView;

    private View mVoiceMark;

    private TextView groupSpeakingHint;

    protected View mRecordMaskCover;

    private View mActionPan;

    private ImageView mCancelBtn;

    private long mStartTime;

    private View mTimerView;

    private VoipViewPager mRecordPager;

    private View mRecordPan;

    private View mSwitchCamera;

    private RecordAdapter mRecordAdapter;

    /**
     * Records audio messages; created in messageRecordUIInit as a ComposeMessageAudioRecord.
     */
    private MLAudioRecord mAudioRecord;

    private ImageView mDotIv;

    private TextView mActionInfoText;

    private View mCoverView;

    /**
     * Non-null only between startRecordVideo and a stop or an error; every stop path and onError
     * release it and set it to null.
     */
    private MediaRecorder mMediaRecorder;

    /**
     * Camera id in use. 1 is CAMERA_FACING_FRONT, the camera opened first when video mode starts,
     * and switchCamera toggles it between front and back.
     */
    private int mCurrentCamera = 1;

    private ImageView mAudioMessageRecordBtn;

    private ImageView mVideoMessageRecordBtn;

    private TextView mVideoTypeTv;

    private TextView mAudioTypeTv;

    private View mAudioRecordPanel;

    private View mVideoRecordPanel;

    private TextView mMessageBtn;

    private TextView mVideoCallBtn;

    private TextView mAudioCallBtn;

    private View mBottomWhiteBar;

    private View mRootView;

    private VoipTitleBar mTitleBar;

    /**
     * Record panel states. The idle and the two ready states accept a press, and the two recording
     * states accept release or cancel. The finished, canceled and interrupt states are passed
     * through briefly on the way back to a ready or idle state.
     */
    private final int INIT_RECORD = 0;

    private final int AUDIO_RECORD = 1;

    private final int VIDEO_RECORD = 2;

    private final int AUDIO_RECORDING = 3;

    private final int VIDEO_RECORDING = 4;

    private final int AUDIO_RECORD_FINISHED = 5;

    private final int VIDEO_RECORD_FINISHED = 6;

    private final int AUDIO_RECORD_CANCELED = 7;

    private final int VIDEO_RECORD_CANCELED = 8;

    private final int AUDIO_RECORD_INTERRUPT = 9;

    private final int VIDEO_RECORD_INTERRUPT = 10;

    /**
     * Shortest file, in ms, that doEndRecord accepts as a video; it is measured from the file's
     * metadata, not from the press.
     */
    private final long MIN_VIDEO_DURATION = 100;

    /**
     * Shortest press, in ms, counted from startVideoRecord. Releasing sooner than this cancels the
     * video instead of sending it.
     */
    private final long MIN_VIDEO_ACTION_DURATION = 1000;

    /**
     * Cap in ms handed to MediaRecorder.setMaxDuration. The countdown timers and timer bars run
     * slightly longer than this.
     */
    private final long MAX_VIDEO_DURATION = 60000;

    private final long MAX_AUDIO_DURATION = 60000;

    /**
     * Seconds the countdown text counts down from; setTime shows maxTime minus the elapsed
     * seconds.
     */
    private final int MAX_MESSAGE_RECORD_DURATION = 60;

    private final int MIN_OF_SECOND = 60;

    /**
     * Current record panel state, one of the constants above. It is set only inside the changeTo
     * methods that changeMode dispatches to.
     */
    private int mCurrentMode;

    /**
     * Selects the group status event onDestroy posts: QUERY posts GroupStatusQueryEvent, UPDATE
     * posts GroupStatusUpdateEvent, and DEFAULT posts nothing.
     */
    private final int REFRESH_MODE_DEFAULT = 0;

    private final int REFRESH_MODE_QUERY = 1;

    private final int REFRESH_MODE_UPDATE = 2;

    private int mRefreshMode = REFRESH_MODE_DEFAULT;

    /**
     * Press bookkeeping for onTouchVideoEvent. Down time and down X decide when a hold becomes a
     * recording, and the last raw X lets the delayed runnable see whether the finger drifted.
     * resetActionMoveParams zeroes the first two, and a zero makes ACTION_MOVE take fresh values.
     */
    private long mRecordTouchDownTime = 0;

    private double mRecordTouchDownX = 0;

    private double mRecordTouchLastRawX = 0;

    /**
     * Timestamps from onCreate and the first onResume; their difference is the load-time
     * statistic.
     */
    private long start, end;

    /**
     * Hold time in ms after which ACTION_MOVE may start recording, slightly shorter than the 210
     * ms delay of the runnable posted on ACTION_DOWN.
     */
    final int RECORD_DOWN_TIME = 200;

    /**
     * Left margin of the audio label and the gap to the video label, measured once by
     * recordPosition. onPageScrolled uses them to slide the two labels and returns early while
     * either is zero.
     */
    private int mLeftMargin;

    private int mDistance;

    /**
     * Text size for the group speaking hint, resolved from the user's font size setting.
     */
    private float TEXT_SIZE_C1_LEVEL1 = FontSizeUtils.getSize("font_size_level_1",
            "font_proposal_type_c1", TextSizeUtils.getFontSize());

    private float LIST_ITEM_HEIGHT_C1 = FontSizeUtils.getSize("list_height",
            "font_proposal_type_c1", TextSizeUtils.getFontSize());

    /**
     * True while the record pager shows the video page. It picks which permissions the touch
     * listener checks and is passed on to onTouchVideoEvent.
     */
    private boolean mIsVideoMode;

    /**
     * Output path of the current video, cleared at the start of startRecordVideo. getDurationMS
     * reads it, and constructVideoMessage sends it.
     */
    private String mFilePath;

    /**
     * The first switch to the video page waits 400 ms before entering video mode; later switches
     * enter at once.
     */
    private boolean mFirstSetCamera = true;

    /**
     * Delayed task posted on ACTION_DOWN that starts recording if the finger has stayed put. It is
     * removed on release, on page scroll, on pause, in the interrupt states and when recording
     * starts.
     */
    private Runnable recordModeRunnable;

    /**
     * Audio mode found in onResume before it is forced to MODE_NORMAL; onPause puts it back if the
     * mode now differs.
     */
    private int mAudioMode = AudioManager.MODE_NORMAL;

    private AudioManager mAudioManager = (AudioManager)VTalkApplication.getInstance()
            .getSystemService(Context.AUDIO_SERVICE);

    /**
     * Shrinks the timer bar from screen width to zero over the audio cap plus two seconds;
     * mVideoTimerAnimator does the same for video over the cap plus one second.
     */
    protected ValueAnimator mAudioTimerAnimator;

    private ValueAnimator mVideoTimerAnimator;

    /**
     * Slides between the action pan and the record pan. It is rebuilt on each switch by
     * changeToRecordAnimation and changeToActionAnimation.
     */
    private ValueAnimator mActionPanAnimator;

    private V6AlertDialog mPermissionDialog;

    /**
     * Created in initHandler. It runs the amplitude polling loop and delivers the debounced
     * proximity message 101, and it is set to null in onDestroy.
     */
    private Handler mHandler;

    /**
     * Time the video press started recording, used on release for the minimum press check.
     */
    private long startVideoRecord;

    /**
     * Bottom margin in dp of the hidden pan. adjustControlPanLayout replaces this default with
     * minus the record pan height, so the pans slide by exactly that height.
     */
    private int ANIM_MARGIN = -150;

    private final int ANIM_TIME = 150;

    /**
     * Height in dp of the control pan while only the action pan is shown.
     */
    private final int ACTION_PAN_HEIGHT = 130;

    protected final int MESSAGE_CODE_UPDATE_AMP = 1;

    /**
     * Runs 62 s with 1 s ticks, refreshing the remaining-time text from mStartTime, and shows
     * 00:00 when it finishes. The finish, cancel and interrupt states cancel it, and so does
     * onDestroyView.
     */
    private CountDownTimer mVideoRecordTimer = new CountDownTimer(
            MAX_VIDEO_DURATION + 2000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Example: 12.7 s after mStartTime the integer division gives 12, so setTime shows
            // 00:48.
            setTime((int)((System.currentTimeMillis() - mStartTime) / 1000), MAX_MESSAGE_RECORD_DURATION);
        }

        @Override
        public void onFinish() {
            setTime(MAX_MESSAGE_RECORD_DURATION, MAX_MESSAGE_RECORD_DURATION);
        }
    };

    /**
     * Audio counterpart with 500 ms ticks; when it finishes it also shows a toast, since the 60 s
     * limit has then passed.
     */
    private CountDownTimer mAudioRecordTimer = new CountDownTimer(MAX_AUDIO_DURATION + 2000,
            500) {
        @Override
        public void onTick(long millisUntilFinished) {
            setTime((int)((System.currentTimeMillis() - mStartTime) / 1000), MAX_MESSAGE_RECORD_DURATION);
        }

        @Override
        public void onFinish() {
            setTime(MAX_MESSAGE_RECORD_DURATION, MAX_MESSAGE_RECORD_DURATION);
            ToastUtils.showToast(getActivity(), 2131296323);
        }
    };

    /**
     * Refills the group member map on a pool thread whenever group member rows change, skipping
     * the work when the fragment is detached.
     */
    private DatabaseDataChangeListener mGroupMemberListener = new DatabaseDataChangeListener() {

        @Override
        public void onDatabaseDataChanged(int type, HashSet<String> changedIdSet) {
            if (isDetached()) {
                return;
            }
            ThreadPool.runOnPool(new Runnable() {

                @Override
                public void run() {
                    loadGroupMember();

                }
            });

        }
    };

    /**
     * Keeps mMsgMap in step with the message table. New messages are filtered to this conversation
     * and to visible types before they go in. Updates only replace entries already shown, and a
     * delete-all for this conversation empties the map. Adapter changes run through mHandler on
     * the UI thread.
     */
    private ChatMessageDao.MessageChangeListener mDatabaseDataChangeListener = new ChatMessageDao.MessageChangeListener() {
        @Override
        public void onNewMessageList(final Collection<ChatMessage> msgList) {
            // Nothing is added until the first load has created mMsgMap.
            if (msgList == null || isDetached() || mMsgMap == null) {
                return;
            }
            VoipLog.d("MessageFeedsFragment mDatabaseDataChangeListener onNewMessageList msgList.size="
                    + msgList.size());
            for (ChatMessage msg : msgList) {
                // Only messages for this target and buddy type, and of types 3, 4 or 6, are added;
                // all others stay out of the list.
                if (msg.getBuddyType() == mBuddyType
                        && msg.getTarget() == mTarget
                        && canShowMsgType(msg.getMsgType())) {
                    VoipLog.d("MessageFeedsFragment mDatabaseDataChangeListener onNewMessageList add Msg="
                            + msg.toString());
                    mMsgMap.put(msg.getMsgKey(), msg);
                }
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // On the UI thread the adapter gets the whole map again, the bottom bar
                    // follows emptiness, and the list scrolls toward the end to reveal the new
                    // rows.
                    mAdapter.setMsgList(mMsgMap.values());
                    mAdapter.notifyDataSetChanged();
                    updateEmptyView();
                    moveToLast();
                }
            });
        }

        @Override
        public void onUpdateMessageList(final Collection<ChatMessage> msgList) {
            if (msgList == null || isDetached() || mMsgMap == null) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ChatMessage msg : msgList) {
                        // Only keys already in the map are replaced, so updates for other
                        // conversations or filtered types never add rows.
                        if (mMsgMap.containsKey(msg.getMsgKey())) {
                            mMsgMap.put(msg.getMsgKey(), msg);
                        }
                    }
                    updateEmptyView();
                    mAdapter.setMsgList(mMsgMap.values());
                }
            });
        }

        @Override
        public void onDatabaseDataChanged(int type,
                HashSet<String> changedIdSet) {

        }

        @Override
        public void onDeleteAllMsg(long target, int buddyType) {
            // Acts only for the same target and buddy type. The clear runs on the UI thread before
            // the adapter is given the now empty collection.
            if(target == mTarget && buddyType == mBuddyType && mMsgMap != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMsgMap.clear();
                        mAdapter.setMsgList(mMsgMap.values());
                        updateEmptyView();
                    }
                });
            }
        }
    };

    /**
     * Refreshes the group title on any group table change when this is a group chat whose group is
     * in the cache. A group without a name shows a default label followed by the member count, for
     * example the label plus ( 5 ) for five members.
     */
    private DatabaseDataChangeListener mDatabaseDataChangeListenerOnTitle = new DatabaseDataChangeListener() {

        @Override
        public void onDatabaseDataChanged(int type, HashSet<String> changedIdSet) {
            if (mBuddyType == 1
                    && GroupCache.getInstance().getGroupByVoipId(mTarget) != null) {
                final Group group = GroupCache.getInstance().getGroupByVoipId(mTarget);
                GlobalData.globalUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (group != null) {
                            StringBuffer titleSb = new StringBuffer();
                            if (TextUtils.isEmpty(group.getName())) {
                                titleSb.append(getString(2131296600)).append(
                                        "( " + group.getGroupMemberCount() + " )");
                            } else {
                                titleSb.append(group.getName());
                            }
                            mTitleBar.setTitle(titleSb.toString(),true);
                        }
                    }
                });
            }
        }
    };

    // Checks permissions, SD card and call state before handing the touch to the record logic
    private View.OnTouchListener mRecordAreaOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // While the permission dialog is open, every event is consumed so that no recording
            // can start behind it.
            if (mPermissionDialog != null && mPermissionDialog.isShowing()) {
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mIsVideoMode) {
                    // Builds a bit mask of missing permissions, where 1 is the camera and 2 is the
                    // microphone. Example: both missing gives 3 and the combined text. Both
                    // granted gives 0 and no text, and the checks continue.
                    int code = 0;
                    code |= PermissionManager.getInstance().checkCamera(getActivity()) ? 0 : 1;
                    code |= PermissionManager.getInstance().checkRecordAudio(getActivity()) ? 0 : 2;
                    String permission = null;
                    switch (code) {
                        case 1:
                            permission = getString(2131296683);
                            break;
                        case 2:
                            permission = getString(2131296684);
                            break;
                        case 3:
                            permission = getString(2131296685, getString(2131296683), getString(2131296684));
                            break;
                        default:
                            break;
                    }
                    if (permission != null) {
                        // The dialog is rebuilt only when the key differs from the last one built;
                        // otherwise the existing dialog is shown again.
                        if (!mDialogHashCode.equals(permission + mIsVideoMode)) {
                            mDialogHashCode = permission + mIsVideoMode;
                            V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
                            builder.setTitle(2131296686)
                                    .setMessage(getString(2131296687, permission))
                                    .setPositiveButton(2131296957, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PermissionManager.startPermissionManager(getActivity());
                                        }
                                    }).setNegativeButton(2131296505, null);
                            // setCancelable(false) keeps the back key and outside taps from
                            // dismissing it, so only its buttons close it.
                            mPermissionDialog = builder.setAudoDismiss(true).setCancelable(false).create();
                        }
                        mPermissionDialog.show();
                        return true;
                    }
                } else if (!PermissionManager.getInstance().checkRecordAudio(getActivity())) {
                    // Audio mode needs only the microphone. The dialog is built once per key, as
                    // in video mode.
                    if (!mDialogHashCode.equals("" + mIsVideoMode)) {
                        mDialogHashCode = "" + mIsVideoMode;
                        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
                        builder.setTitle(2131296686)
                                .setMessage(getString(2131296682, getString(2131296684)))
                                .setPositiveButton(2131296957, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PermissionManager.startPermissionManager(getActivity());
                                    }
                                }).setNegativeButton(2131296505, null);
                        mPermissionDialog = builder.setAudoDismiss(true).setCancelable(false).create();
                    }
                    mPermissionDialog.show();
                    return true;
                }
                // Storage checks run only on ACTION_DOWN. They consume the press with a toast when
                // the card is unavailable, busy or full, because recordings are written to files.
                if (SDCardUtils.isSDCardUnavailable() || SDCardUtils.isSDCardBusy()) {
                    ToastUtils.showToast(getActivity(), getString(2131296263));
                    return true;
                }
                if (SDCardUtils.isSDCardFull()) {
                    ToastUtils.showToast(getActivity(), 2131296262);
                    return true;
                }
            }
            // During a call every event is consumed. The down event shows a toast and freezes the
            // record pager so the press cannot swipe pages, and the up event unfreezes it.
            if (!CallStateManager.getsInstance().isIdle()) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ToastUtils.showFeedsToast(getActivity(), 2131297055);
                    mRecordPager.setScrollable(false);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mRecordPager.setScrollable(true);
                }
                return true;
            }
            // All checks passed, so the press goes to the shared record gesture handler with the
            // current mode.
            return onTouchVideoEvent(view, event, mIsVideoMode);
        }
    };

    /**
     * Message types the live listener admits. 3 and 4 are the types that constructAudioMessage and
     * constructVideoMessage give the messages they build.
     */
    private boolean canShowMsgType(int msgType) {
        return msgType == 6
                || msgType == 3
                || msgType == 4;
    }

    /**
     * Scrolls 100 ms later so the list has applied the rows just set. It is skipped once mHandler
     * is cleared or the fragment is detached.
     */
    private void moveToLast() {
        if (mHandler != null && !isDetached()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFeedsListView.smoothScrollToPosition(mFeedsListView.getBottom());
                }
            }, 100);
        }
    }

    /**
     * Asks the signalling server which members are in this group's room and shows the group
     * speaking banner when any are. Like any AsyncTask, an instance runs once, so the
     * GroupStatusQueryEvent handler makes a new instance before querying again.
     */
    private class QueryIsCallingTask extends AsyncTask<Boolean, Void, ArrayList<GroupMember>> {

        private boolean needRefresh;

        private boolean isGroupCalling = false;

        @Override
        protected ArrayList<GroupMember> doInBackground(Boolean... params) {
            needRefresh = params[0];
            ArrayList<GroupMember> memberList = new ArrayList<GroupMember>();
            if (isCancelled()) {
                return memberList;
            }
            // Local members keyed by VoIP id. Server users not found here become new rows to
            // insert, and those found get their online status updated.
            HashMap<Long, GroupMember> map = GroupMemberDao.getInstance().getGroupMembersHashMap(mTarget);

            // A blocking request with a 30 s timeout, which is acceptable because doInBackground
            // runs off the UI thread. A null reply skips straight to the local merge.
            PacketData data = SignalSenderWorker.getInstance().queryGroupMembersSync(mTarget, 30 * 1000);
            if (data != null) {
                try {
                    SignalProto.SignalResponse response = SignalProto.SignalResponse.parseFrom(data.getData());
                    // The reply counts only with error code 0 and a room id equal to this group. A
                    // parse failure is logged and leaves isGroupCalling false.
                    if (response != null && response.getErrorCode() == 0 && mTarget == response.getRoomId()) {
                        List<GroupMember> needInsertedList = new ArrayList<GroupMember>();
                        List<SignalProto.User> userList = response.getMembersList();
                        if (userList != null && !userList.isEmpty()) {
                            if(userList.size() > 0) {
                                isGroupCalling = true;
                            }
                            // 插入不存在的成员后然后返回UI
                            for (SignalProto.User user : userList) {
                                GroupMember member = map.get(user.getVuid());
                                if (member == null) {
                                    member = new GroupMember();
                                    member.setGroupId(mTarget);
                                    member.setVoipID(user.getVuid());
                                    member.setPhoneNumber(user.getPhoneNum());
                                    needInsertedList.add(member);
                                } else {
                                    member.setOnlineStatus(user.getConnStatus());
                                }
                                memberList.add(member);
                            }
                        }
                        // 将查询到的数据更新回本地数据
                        GroupMemberDao.getInstance().bulkInsert(needInsertedList);
                    }
                } catch (Exception ex) {
                    VoipLog.e(ex);
                }
            }
            // 还要把本地成员加进来
            for (GroupMember member : map.values()) {
                // Server-matched members are the same objects taken from map, so contains finds
                // them and they are not added a second time.
                if (!memberList.contains(member)) {
                    memberList.add(member);
                }
            }
            return memberList;
        }

        @Override
        protected void onPostExecute(ArrayList<GroupMember> result) {
            // Skips UI work once the fragment has left. Only isGroupCalling is used; the member
            // list is not shown.
            if (isDetached() || getActivity() == null) {
                return;
            }
            updateGroupCallStatus(isGroupCalling);
        }
    }

    public void onEventMainThread(VtalkEvent.VoipAccountChangeEvent event) {
        if (mAdapter != null) {
            // 如果账号发生变化了，那么马上刷新它发的消息
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Plays the next audio when one finishes. It finds the finished message by id in the adapter
     * list, walks forward to the first later audio that is inbound and unread, and plays it only
     * if a list item view is mapped to it. If the finished message is not in the list, the index
     * ends at the size and nothing plays. Example: finished at index 4, index 5 already read,
     * index 6 unread inbound audio, so 6 plays.
     */
    public void onEventMainThread(AttachmentUtils.PlayNextItemEvent event) {
        if (isResumed()) {
            if(mAdapter == null || event.currentMsg == null) {
                return;
            }
            int i = 0;
            for (; i < mAdapter.getMsgList().size(); i++) {
                if(event.currentMsg.getMsgId() == mAdapter.getMsgList().get(i).getMsgId()) {
                    break;
                }
            }
            for (; i < mAdapter.getMsgList().size() - 1; i++) {
                ChatMessage chMsg = mAdapter.getMsgList().get(i + 1);
                if (chMsg.isAudioMessage() && !chMsg.isAudioRead() && chMsg.isInbound()) {
                    if (AttachmentUtils.message2Item.containsKey(chMsg)) {
                        AttachmentUtils.setAudioPlayUIAdapter(AttachmentUtils.message2Item.get(chMsg));
                        AttachmentUtils.playAudioAttachment(chMsg);
                    }
                    // Returns at the first candidate even when no view is mapped to it, so
                    // playback never jumps past that message to a later one.
                    return;
                }
            }
        } else {
            VoipLog.v("MessageFeedsFragment", "Stop playing next item because the fragment is moved to background.");
        }
    }

    /**
     * A running query is cancelled and replaced because an AsyncTask instance cannot be executed
     * twice. Events for other groups are ignored.
     */
    public void onEventMainThread(VtalkEvent.GroupStatusQueryEvent event) {
        if(event != null && event.getGroupId() == mTarget) {
            if(mQueryIsCallingTask != null && mQueryIsCallingTask.getStatus() == AsyncTask.Status.RUNNING) {
                mQueryIsCallingTask.cancel(true);
            }
            mQueryIsCallingTask = new QueryIsCallingTask();
            queryIsCalling(false);
        }
    }

    /**
     * Hides the banner for this group without querying the server.
     */
    public void onEventMainThread(VtalkEvent.GroupStatusUpdateEvent event) {
        if(event != null && event.getGroupId() == mTarget) {
            updateGroupCallStatus(false);
        }
    }

    /**
     * Delivered on the posting thread, so the title change is posted to the UI handler. Only
     * one-to-one chats update, and only with a non-empty name from the cache.
     */
    public void onEvent(VtalkEvent.UserCacheChangeEvent event) {
        GlobalData.globalUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBuddyType == 0 && !isDetached() && UserCache.getInstance().getUserByVoipIdOnlyInCache(mTarget) != null) {
                    String newName = UserCache.getInstance().getUserByVoipIdOnlyInCache(mTarget).getDisplayName();
                    if(!TextUtils.isEmpty(newName)) {
                        mTitleBar.setTitle(newName, true);
                    }
                }
            }
        });
    }

    /**
     * Resets the load timer. start is taken before super.onCreate so the measurement covers the
     * whole creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        start = System.currentTimeMillis();
        sLoadTimeRecorded = false;
        super.onCreate(savedInstanceState);
        mSensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Builds the view and starts everything that depends on it. The arguments are read first
     * because mTarget and mBuddyType are used by the listeners, by loadData and by initData, which
     * are all registered or started at the end.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        if (getArguments() != null) {
            mTarget = getArguments().getLong("extra_target");
            mBuddyType = getArguments().getInt("extra_buddy_type");
        }
        mImageWorker = new ImageWorker(getActivity());
        mImageWorker.setImageCache(ImageCacheManager.get(getActivity(), "common_image_cache_2"));
        mRootView = inflater.inflate(2130903142, container, false);
        // Consume all touches on the root view
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // The footer holds the loading indicator and a white bar. The bar shows only while there
        // are messages; see updateEmptyView.
        View footerView = inflater.inflate(2130903126, null);
        mLoadingFooterView = (ViewGroup)footerView.findViewById(2131165419);
        mBottomWhiteBar = footerView.findViewById(2131165563);

        mGroupSpeakingView = mRootView.findViewById(2131165602);
        // Tapping the group speaking banner joins the group call with the same flag the video call
        // button passes. The group is read from the database on the UI thread.
        mGroupSpeakingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Group group = GroupDao.getInstance().getGroupByGroupId(mTarget);
                MakeCallController.callToGroup(group, true , getActivity());
            }
        });

        Animation rotateAnimation = AnimationUtils.loadAnimation(
                getActivity(), 2130968578);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        mRootView.findViewById(2131165603).startAnimation(rotateAnimation);

        mTitleBar = (VoipTitleBar)mRootView.findViewById(2131165218);
        // The back arrow pops the fragment, disables itself against repeat taps, and returns the
        // main activity to its first tab.
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                mTitleBar.setEnableBackButton(false);
                if (MiVTalkMainActivity.getsInstance() != null) {
                    MiVTalkMainActivity.getsInstance().changeCurrentTab(0);
                }
            }
        });

        mTitleBar.getRightImageBtn().setVisibility(View.VISIBLE);
        // Opens the chat settings fragment for this conversation, counting the tap per chat type.
        // Quick double taps are ignored.
        mTitleBar.getRightImageBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.isFastDoubleClick()) {
                    return;
                }
                if (mBuddyType == 1) {
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                            "ac_button_times",
                            StatisticWorkerKey.D2_GROUP_BTN_TITLE_TOD3, 1L);
                } else if (mBuddyType == 0) {
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                            "ac_button_times",
                            StatisticWorkerKey.D2_1V1_BTN_TITLE_TOD3, 1L);
                }
                Bundle bundle = new Bundle();
                bundle.putLong("extra_target", mTarget);
                bundle.putInt("extra_buddy_type", mBuddyType);
                FragmentNaviUtils.addFragment(getActivity(), android.R.id.content,
                        MessageSettingFragment.class, bundle, true, true, true);
            }
        });

        mFeedsListView = (MLBaseListView)mRootView.findViewById(2131165608);
        mAdapter = new BaseMessageListAdapter(mImageWorker, getActivity(), this, null);
        mAdapter.setClickAvatarListener(this);
        mFeedsListView.addFooterView(footerView);
        mFeedsListView.setDivider(null);
        mFeedsListView.setOnScrollListener(this);
        mFeedsListView.setOnItemClickListener(null);
        mFeedsListView.setOnItemLongClickListener(null);
        mFeedsListView.setPullDownEnabled(true);
        // Pull-down loads older pages. It is refused unless mHasMore is set and no load is
        // running, and the background step queries from the sent time of the adapter's first
        // message.
        mFeedsListView.setRefreshListener(new PullDownRefreshListView.OnRefreshListener() {

            int size = 0;

            @Override
            public void onPullDownStarted() {

            }

            @Override
            public boolean onBeforeRefresh() {
                return mHasMore && !mIsLoading;
            }

            @Override
            public boolean doRefreshInBackground() {
                // size holds the number of rows newly added. It is carried from the background
                // step to onPostRefresh, which selects that position and resets it.
                size = 0;
                if (mAdapter.getMsgList() == null || mAdapter.getMsgList().size() <= 0) {
                    return false;
                } else {
                    // loadFromDb uses sent_time <= startTime, so the boundary message comes back
                    // again. It is already in the map and is not counted. Example: 10 rows
                    // returned, one of them the boundary, gives size 9.
                    long startTime = mAdapter.getMsgList().get(0).getSentTime();
                    size = loadFromDb(startTime);
                    return size > 0;
                }
            }

            @Override
            public void onPostRefresh(boolean succeeded) {
                if (succeeded && mMsgMap != null) {
                    mAdapter.setMsgList(mMsgMap.values());
                    mFeedsListView.setSelection(size);
                    size = 0;
                }
            }
        });
        mFeedsListView.setAdapter(mAdapter);
        mFeedsListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                }
                return false;
            }
        });

        groupSpeakingHint = (TextView)mRootView.findViewById(2131165604);
        groupSpeakingHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_C1_LEVEL1);

        messageRecordUIInit();

        // These registrations are matched by the unregistrations in onDestroy. The database
        // listeners are added before the first query starts.
        EventBus.getDefault().register(this);

        ChatMessageDao.getInstance(false).addDatabaseDataChangeListener(mDatabaseDataChangeListener);
        GroupMemberDao.getInstance().addDatabaseDataChangeListener(mGroupMemberListener);
        GroupDao.getInstance().addDatabaseDataChangeListener(mDatabaseDataChangeListenerOnTitle);
        // Long.MAX_VALUE as the start time with needClear loads the newest ten messages into an
        // empty map.
        loadData(Long.MAX_VALUE, true);
        initData(mBuddyType);
        return mRootView;
    }

    /**
     * Loads the User or Group on an executor and sets the title and the settings icon. If the
     * buddy no longer exists, the fragment pops itself. For groups it also starts the call-status
     * query and a group info fetch.
     */
    private void initData(final int mBuddyType) {
        new AsyncTask<Void, Void, Buddy>() {

            @Override
            protected void onPostExecute(Buddy result) {
                if (isDetached() || getActivity() == null) {
                    return;
                }
                if (mBuddyType == 0) {
                    User user = (User)result;
                    if (user == null) {
                        VoipLog.v("MessageFeedsFragment", "Pop fragment from stack because the user is null.");
                        FragmentNaviUtils.popFragmentFromStack(getActivity());
                    } else {
                       mTitleBar.setTitle(user.getDisplayName(),true);
                       mTitleBar.getRightImageBtn().setBackgroundResource(2130838504);
                    }
                } else if (mBuddyType == 1) {
                    mTitleBar.getRightImageBtn().setBackgroundResource(2130838507);
                    Group group = (Group)result;
                    if (group == null) {
                        VoipLog.v("MessageFeedsFragment", "Pop fragment from stack because the group is null.");
                        FragmentNaviUtils.popFragmentFromStack(getActivity());
                        return;
                    }
                    // Same title rule as the group title listener, applied once on entry.
                    StringBuffer titleSb = new StringBuffer();
                    if (TextUtils.isEmpty(group.getName())) {
                        titleSb.append(getString(2131296600)).append(
                                "( " + group.getGroupMemberCount() + " )");
                    } else {
                        titleSb.append(group.getName());
                    }
                    mTitleBar.setTitle(titleSb.toString(), true);
                    queryIsCalling(true);
                    GroupSettingManager.getGroupBasicInfo(group.getVoipID(),false);
                }
            }

            @Override
            protected Buddy doInBackground(Void... params) {
                // Other buddy types return null, and onPostExecute then changes nothing.
                if (mBuddyType == 0) {
                    return UserCache.getInstance().getUserByVoipId(mTarget);
                } else if (mBuddyType == 1) {
                    Group group = GroupCache.getInstance().getGroupByVoipId(mTarget);
                    return (group);
                } else {
                    return null;
                }
            }
        }.executeOnExecutor(HttpUtils.ONLINE_FILE_TASK_EXECUTOR);

    }

    /**
     * Marks this conversation as current in GlobalData, clears its notifications, and takes over
     * audio routing and the proximity sensor. onPause undoes each of these.
     */
    @Override
    public void onResume() {
        super.onResume();
        BaseActivity.setStatusBarOfProfile(getActivity(), true, true);

        if (mBuddyType == 1) {
            StatisticsWorker.getsInstance().sendCommand(
                    "commandAddTimes",
                    "ac_button_times",
                    StatisticWorkerKey.D2_1V1_VIEW,
                    1L);
        } else if (mBuddyType == 0) {
            StatisticsWorker.getsInstance().sendCommand(
                    "commandAddTimes",
                    "ac_button_times",
                    StatisticWorkerKey.D2_GROUP_VIEW,
                    1L);
        }
        GlobalData.currentBuddy = mBuddyType;
        GlobalData.currentVuid = mTarget;
        // Both the id (int)mTarget and the id (int)-mTarget are cleared. The cast keeps only the
        // low 32 bits of the id.
        NotificationUtils.removeNotification(VTalkApplication.getInstance(),
                (int)mTarget);
        NotificationUtils.removeNotification(VTalkApplication.getInstance(),
                (int)-mTarget);

        // Keep the audio mode normal while this screen is shown
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                // Reads and sets the mode on a pool thread. onPause restores the saved mode only
                // when the current one differs.
                mAudioMode = mAudioManager.getMode();
                if (mAudioMode != AudioManager.MODE_NORMAL) {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                }

            }
        });

        volumeControlStream = getActivity().getVolumeControlStream();
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (!sLoadTimeRecorded) {
            end = System.currentTimeMillis();
            StatisticUtils.recordCalculateEvent(
                    null, pageName + "_loadTime", (int)(end - start));
            sLoadTimeRecorded = true;
        }

        MonitorCpuAndMem.getInstance().monitorCpuAndMemory(Constant.MESSAGE_RECORD);
        // Readings arrive at the SENSOR_DELAY_UI rate and are debounced further through mHandler
        // in onSensorChanged.
        mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Reverses onResume and acks the messages read. It also stops audio auto-play and playback,
     * cancels a pending record start, and interrupts any recording in progress, so the microphone
     * and camera are not kept while in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        GlobalData.currentBuddy = -1;
        GlobalData.currentVuid = -1;
        // false selects the branch that zeroes the thread unread count.
        sendReadAck(mTarget, mBuddyType, false);

        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                if (mAudioMode != mAudioManager.getMode()) {
                    mAudioManager.setMode(mAudioMode);
                }
            }
        });
        getActivity().setVolumeControlStream(volumeControlStream);

        // 离开聊天框停止播放消息
        AttachmentUtils.canPlayAudioWhenReady = false;

        mSensorManager.unregisterListener(this);

        if (recordModeRunnable != null) {
            GlobalData.globalUIHandler.removeCallbacks(recordModeRunnable);
        }

        // interruptMessageRecord stops the MediaRecorder and releases the camera before it handles
        // the mode.
        interruptMessageRecord();

        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                AudioTalkMediaPlayer.getInstance().stop();
            }
        });
    }

    /**
     * Asks other screens to refresh the thread list and clear notifications. It also stops the
     * running call-status query and both countdown timers tied to this view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().post(new VtalkEvent.RefreshThreadListEvent());
        // 清空系统的通知栏
        EventBus.getDefault().post(new VtalkEvent.ClearNotificationEvent());
        if (mQueryIsCallingTask != null
                && mQueryIsCallingTask.getStatus() == AsyncTask.Status.RUNNING) {
            mQueryIsCallingTask.cancel(true);
        }
        if (mVideoRecordTimer != null) {
            mVideoRecordTimer.cancel();
        }
        if(mAudioRecordTimer != null) {
            mAudioRecordTimer.cancel();
        }
        BaseActivity.setStatusBarOfProfile(getActivity(), true, true);
    }

    /**
     * Removes the three database listeners and the EventBus registration added in createView,
     * posts the group status event chosen by mRefreshMode, and drops mHandler.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        VoipLog.v("MessageFeedsFragment", "messageFeedsEnd");
        ChatMessageDao.getInstance(false).removeDatabaseDataChangeListener(mDatabaseDataChangeListener);
        GroupDao.getInstance().removeDatabaseDataChangeListener(mDatabaseDataChangeListenerOnTitle);
        GroupMemberDao.getInstance().removeDatabaseDataChangeListener(mGroupMemberListener);
        EventBus.getDefault().unregister(this);
        switch (mRefreshMode) {
            case REFRESH_MODE_QUERY:
                EventBus.getDefault().post(new VtalkEvent.GroupStatusQueryEvent(mTarget));
                break;
            case REFRESH_MODE_UPDATE:
                EventBus.getDefault().post(new VtalkEvent.GroupStatusUpdateEvent(mTarget, 0L));
                break;
            default:
                break;
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(null);
            mHandler = null;
        }
    }

    /**
     * Always consumes back. In a ready state it leaves the record panel. While recording, or
     * during the brief result states, it does nothing so a recording is not cut off. Otherwise it
     * closes the chat and returns to the first main tab.
     */
    @Override
    public boolean onBackPressed() {
        if(mCurrentMode == VIDEO_RECORD || mCurrentMode == AUDIO_RECORD) {
            interruptMessageRecord();
            changeToActionAnimation();
        } else if (mCurrentMode == AUDIO_RECORDING || mCurrentMode == VIDEO_RECORDING
                || mCurrentMode == AUDIO_RECORD_FINISHED || mCurrentMode == VIDEO_RECORD_FINISHED
                || mCurrentMode == AUDIO_RECORD_INTERRUPT || mCurrentMode == VIDEO_RECORD_INTERRUPT) {
            VoipLog.v("MessageFeedsFragment", "mCurrentMode = " + mCurrentMode + " interrupt backpressed");
        } else {
            FragmentNaviUtils.popFragmentFromStack(getActivity());
            if (MiVTalkMainActivity.getsInstance() != null) {
                MiVTalkMainActivity.getsInstance().changeCurrentTab(0);
            }
        }
        return true;
    }

    /**
     * Initial task instance; queryIsCalling runs it only if it is not already running.
     */
    private QueryIsCallingTask mQueryIsCallingTask = new QueryIsCallingTask();

    /**
     * needRefresh is passed through to the task's doInBackground as its first parameter.
     */
    private void queryIsCalling(boolean needRefresh) {
        if (mQueryIsCallingTask.getStatus() != AsyncTask.Status.RUNNING) {
            AsyncTaskUtils.exe(mQueryIsCallingTask, needRefresh);
        }
    }

    private void updateGroupCallStatus(boolean isGroupCalling) {
        if (isGroupCalling) {
            mGroupSpeakingView.setVisibility(View.VISIBLE);
        } else {
            mGroupSpeakingView.setVisibility(View.GONE);
        }
    }

    /**
     * Marks this conversation's messages as read and tells the server, on a worker thread.
     * isCalling true leaves the thread unread count alone and marks calling-unread messages up to
     * maxSeq. isCalling false zeroes the thread count and marks all unread messages. It is static
     * and public, so no fragment instance is needed.
     */
    public static void sendReadAck(final long target, final int buddyType, final boolean isCalling) {
        ThreadPool.runOnWorker(new Runnable() {
            @Override
            public void run() {
                long maxSeq = ChatMessageDao.getInstance(false).getMaxSeq(target, buddyType);
                if (isCalling) {
                    // 通话中不更新thread的未读数
                    ChatMessageDao.getInstance(false).markCallingUnreadMessageAsRead(target, buddyType, maxSeq);
                } else {
                    ThreadDao.getInstance().updateUnreadCountByTarget(target, buddyType, 0);
                    ChatMessageDao.getInstance(false).markUnreadMessageAsRead(target, buddyType);
                }
                // 保证有对方发过来的消息
                if (maxSeq > 0) {
                    // 将seq通过ack告诉服务器
                    ChatManager.getInstance().sendReadAckAsync(target, maxSeq, buddyType, false);

                    // 更新大家的readSeq和maxSeq
                    if (buddyType == 0) {
                        // For one-to-one chats, the cached user's maxSeq and readSeq both become
                        // maxSeq and the user row is written back. Group chats change nothing
                        // here.
                        User user = UserCache.getInstance().getUserByVoipId(target);
                        if (user != null) {
                            user.getUserExtraData().maxSeq = maxSeq;
                            user.getUserExtraData().readSeq = maxSeq;
                            UserDao.getInstance().insert(user);
                        }
                    } else if (buddyType == 1) {
                    }
                }
            }
        });
    }

    /**
     * Runs only for group chats. It fills mGroupMembers and creates cache entries for members
     * unknown to the user cache, other than the signed-in account, from the member's phone number
     * and cached avatar URL. It runs on background threads.
     */
    private void loadGroupMember() {
        if (mBuddyType != 1) {
            return;
        }
        mGroupMembers = GroupMemberDao.getInstance().getGroupMembersHashMap(mTarget);
        for (GroupMember gm : mGroupMembers.values()) {
            User user = UserCache.getInstance().getUserByVoipId(gm.getVoipID());
            if (user == null
                    && gm.getVoipID() != VTAccountManager.getInstance().getVoipIdAsLong()) {
                UserCache
                        .getInstance()
                        .getUserByVoipIdAndNew(gm.getVoipID(), gm.getPhoneNumber(),
                                AvatarDataCache.getInstance().getAvatarUrlByVoipId(gm.getVoipID()));
            }
        }
    }

    /**
     * Reads one page of up to ten messages with sent_time at or before startTime, newest first,
     * under the DAO lock, and skips message types 1 and 2. It returns how many keys were new to
     * mMsgMap. The cursor is closed in finally.
     */
    private int loadFromDb(long startTime) {
        int size = 0;
        synchronized (ChatMessageDao.getInstance(false).getLock()) {
            Cursor cursorMsg = null;
            try {
                StringBuilder msgSelection = new StringBuilder();
                msgSelection.append("target =? and buddy_type =? ");
                msgSelection.append(" and ").append("msg_type").append(" <> ?");
                msgSelection.append(" and ").append("msg_type").append(" <> ?");
                msgSelection.append(" and ").append("sent_time").append(" <= ?");
                cursorMsg = ChatMessageDao.getInstance(false).query(ChatMessageDao.FULL_PROJECTION,
                        msgSelection.toString(),
                        new String[] {
                                String.valueOf(mTarget),
                                String.valueOf(mBuddyType),
                                String.valueOf(1),
                                String.valueOf(2),
                                String.valueOf(startTime)
                        },
                        "sent_time DESC LIMIT 10");
                if (cursorMsg != null && cursorMsg.moveToFirst()) {
                    // A full page of ten means older rows may exist. On an empty cursor, mHasMore
                    // keeps its earlier value.
                    mHasMore = cursorMsg.getCount() == 10;
                    do {
                        ChatMessage msg = new ChatMessage(cursorMsg, false);
                        // New keys are counted. For an existing key, the copy with the smaller
                        // sent time is kept. Example: the map holds a key with time 500; a row
                        // with 400 replaces it, and a row with 600 leaves 500 in place.
                        if (!mMsgMap.containsKey(msg.getMsgKey())) {
                            mMsgMap.put(msg.getMsgKey(), msg);
                            size++;
                        } else if (null != mMsgMap.get(msg.getMsgKey())) {
                            if(msg.getSentTime() < mMsgMap.get(msg.getMsgKey()).getSentTime()) {
                                mMsgMap.put(msg.getMsgKey(), msg);
                            }
                        }
                    } while (cursorMsg.moveToNext());
                }
            } finally {
                if (cursorMsg != null) {
                    cursorMsg.close();
                }
            }
        }
        return size;
    }

    /**
     * Runs loadFromDb through an IO AsyncTask. The loading footer shows only on the first load,
     * while mMsgMap is still null.
     */
    private void loadData(final long startTime, final boolean needClear) {
        if (mIsLoading) {
            return;
        }
        AsyncTaskUtils.exeIOTask(new AsyncTask<Boolean, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (mMsgMap == null) {
                    mLoadingFooterView.setVisibility(View.VISIBLE);
                    mBottomWhiteBar.setVisibility(View.GONE);
                }
                mIsLoading = true;

            }

            @Override
            protected Boolean doInBackground(Boolean... params) {
                loadGroupMember();
                if (mMsgMap == null) {
                    mMsgMap = new ConcurrentHashMap<String, ChatMessage>();
                }
                // The map is created here on first use. needClear empties it, so the page replaces
                // the list rather than extending it.
                if (needClear) {
                    mMsgMap.clear();
                }
                return loadFromDb(startTime) > 0;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (isDetached() || getActivity() == null) {
                    return;
                }
                mIsLoading = false;
                mLoadingFooterView.setVisibility(View.GONE);
                updateEmptyView();
                if (mAdapter != null) {
                    mAdapter.setMsgList(mMsgMap.values());
                    // Selecting the row at getCount jumps to the end of the list, showing the
                    // newest messages.
                    mFeedsListView.setSelection(mAdapter.getCount());
                }
            }
        });
    }

    /**
     * The white footer bar shows only when there is at least one message; a null map counts as
     * empty.
     */
    private void updateEmptyView() {
        if (mMsgMap == null || mMsgMap.isEmpty()) {
            mBottomWhiteBar.setVisibility(View.GONE);
        } else {
            mBottomWhiteBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    /**
     * Request 200 is the contact pick from addContactConfirmDialog, and result -1 is RESULT_OK.
     * The picked contact is opened for editing with the saved number as the phone extra. Case 200
     * falls into default, which only breaks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 200:
                if (resultCode == -1 && !TextUtils.isEmpty(mTelephoneNumber)) {
                    Intent intent = new Intent(Intent.ACTION_EDIT, data.getData());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("phone", mTelephoneNumber);
                    startActivity(intent);
                }
            default:
                break;
        }
    }

    /**
     * Offers two list items for a phone number. Item 0 opens the system add-contact screen. Item 1
     * picks an existing contact so that onActivityResult can add the number to it. An empty number
     * shows nothing.
     */
    private void addContactConfirmDialog(final String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
            builder.setTitle(getString(2131296287,
                    VTPhoneNumUtils.formatPhoneNum(phoneNumber)));
            builder.setItems(2131099648, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case 0:
                            CommonUtils.startSystemAddContact(getActivity(), phoneNumber);
                            break;
                        case 1:
                            mTelephoneNumber = phoneNumber;
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("vnd.android.cursor.dir/contact");
                            startActivityForResult(intent, 200);
                            break;
                        default:
                            break;
                    }

                }

            });
            builder.show();
        }
    }

    /**
     * Handles avatar taps. A cached user of type 2 opens the contact detail screen, with a tap
     * statistic per chat type. Another cached user with a number gets the add-contact dialog. If
     * the user is not cached, the group member map supplies the number.
     */
    @Override
    public void clickAvatar(Long voipId, int buddyType) {
        User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(voipId);
        if (user != null) {
            if (user.getType() == 2) {
                if (buddyType == 1) {
                    StatisticsWorker.getsInstance().sendCommand(
                            "commandAddTimes",
                            "ac_button_times",
                            StatisticWorkerKey.D2_GROUP_BTN_BTN_USER_INFO_TOC2,
                            1L);
                } else if (buddyType == 0) {
                    StatisticsWorker.getsInstance().sendCommand(
                            "commandAddTimes",
                            "ac_button_times",
                            StatisticWorkerKey.D2_1V1_BTN_USER_INFO_TOC2,
                            1L);
                }

                ContactDetailFragment.openContactDetailFragment(getActivity(),
                        user.getVoipID(), user.getBuddyType(), user.getLocalContactId(), user.getPhoneNumber(), user.getType(), false);
            } else {
                if (!TextUtils.isEmpty(user.getPhoneNumber())) {
                    addContactConfirmDialog(user.getPhoneNumber());
                }
            }
        } else {
            if (mGroupMembers != null && mGroupMembers.containsKey(voipId)) {
                if (!TextUtils.isEmpty(mGroupMembers.get(voipId).getPhoneNumber())) {
                    addContactConfirmDialog(mGroupMembers.get(voipId).getPhoneNumber());
                }
            }
        }
    }

    /**
     * Returns true when (x, y) lies outside the view's on-screen bounds, with the edges counted as
     * outside. Example: for a 200x100 view at screen (100, 500), (150, 550) is inside and gives
     * false, while (350, 550) or (150, 620) gives true. Callers pass raw screen coordinates to
     * match getLocationOnScreen.
     */
    protected final boolean isInViewCancelArea(View view, int x, int y) {
        int width = view.getWidth();
        int height = view.getHeight();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return !(x > location[0] && x < location[0] + width)
                || !(y > location[1] && y < location[1] + height);
    }

    /**
     * Handles a touch on the camera preview. It builds a rectangle the size of the contact ellipse
     * around the touch point and asks for focus there, then returns false so the event is not
     * consumed.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            float touchMajor = event.getTouchMajor();
            float touchMinor = event.getTouchMinor();

            // Example: a touch at (540, 720) with major 60 and minor 40 gives the rectangle 510,
            // 700, 570, 740.
            Rect touchRect = new Rect(
                    (int)(x - touchMajor / 2), (int)(y - touchMinor / 2),
                    (int)(x + touchMajor / 2), (int)(y + touchMinor / 2));
            submitFocusAreaRect(touchRect);
        }
        return false;
    }

    /**
     * Opens a chat from anywhere. It clears the fragment back stack, then adds this fragment over
     * android.R.id.content with the target and buddy type as arguments.
     */
    public static void openMessageFeedsFragment(FragmentActivity fragmentActivity, long target, int buddyType) {
        FragmentNaviUtils.popAllFragmentFromStack(fragmentActivity);

        Bundle bundle = new Bundle();
        bundle.putLong("extra_target", target);
        bundle.putInt("extra_buddy_type", buddyType);

        FragmentNaviUtils.addFragment(fragmentActivity, android.R.id.content,
                MessageFeedsFragment.class, bundle, true, true, true);
    }

    /**
     * Handler on the thread that calls initHandler, which is the UI thread from
     * messageRecordUIInit. Messages are ignored once the activity is gone or finishing.
     */
    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                int code = msg.what;
                switch (code) {
                    case MESSAGE_CODE_UPDATE_AMP:
                        // Amplitude polling. Each message reads the recorder's PCM amplitude,
                        // scales the voice mark, and schedules itself 100 ms later, so the loop
                        // runs until a finish, cancel or interrupt state removes the message.
                        if (mAudioRecord != null) {
                            int amp = mAudioRecord.getPCMAmplitude();
                            if (amp < 800) {
                                amp = 0;
                            }
                            if (amp > 32768) {
                                amp = 32768;
                            }

                            // Values under 800 count as silence and values are capped at 32768, so
                            // the scale runs from 1 to 1 + sqrt(8), about 3.83. Example: 8192
                            // gives 1 + sqrt(2), about 2.41, and 4096 gives 2.
                            float percent = 1f + (float)Math.sqrt(amp * 8.0 / 32768.0);
                            mVoiceMark.setScaleX(percent);
                            mVoiceMark.setScaleY(percent);

                            sendEmptyMessageDelayed(MESSAGE_CODE_UPDATE_AMP, 100);
                        }
                        break;
                    // Debounced proximity reading posted by onSensorChanged. The value is carried
                    // as an object and parsed back to a float.
                    case 101:
                        if (msg.obj != null) {
                            try {
                                float value = Float.valueOf(String.valueOf(msg.obj));
                                updateModeByProximityValue(value);
                            } catch (NumberFormatException e) {
                                VoipLog.e(e);
                            }
                        }
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // mCancelBtn: in video mode the pager returns to the audio page and the recorder and
            // camera are released before the panel slides back to the action pan.
            case 2131165359:
                if(mCurrentMode == VIDEO_RECORD) {
                    mRecordPager.setCurrentItem(0, false);
                    stopMediaRecorder();
                }
                changeMode(INIT_RECORD);
                changeToActionAnimation();
                break;
            case 2131165607:
                switchCamera();
                break;
            // mMessageBtn: opens the record panel in audio mode with the slide animation, counting
            // the tap per chat type.
            case 2131165612:
                if (CommonUtils.isFastDoubleClick()) {
                    return;
                }
                if (mBuddyType == 0) {
                    StatisticsWorker.getsInstance().sendCommand(
                            "commandAddTimes",
                            "ac_button_times",
                            StatisticWorkerKey.D2_1V1_BTN_MESSAGE,
                            1L);
                } else {
                    StatisticsWorker.getsInstance().sendCommand(
                            "commandAddTimes",
                            "ac_button_times",
                            StatisticWorkerKey.D2_GROUP_BTN_MESSAGE,
                            1L);
                }
                changeToRecordAnimation();
                break;
            // mAudioCallBtn: calls the user, or the group from cache only, with flag false.
            case 2131165614:
                if (CommonUtils.isFastDoubleClick()) {
                    return;
                }
                if (mBuddyType == 0) {
                    StatisticsWorker.getsInstance().sendCommand(
                            "commandAddTimes",
                            "ac_button_times",
                            StatisticWorkerKey.D2_1V1_BTN_MAKE_AUDIO_CALL,
                            1L);
                    User user = UserCache.getInstance().getUserByVoipId(mTarget);
                    MakeCallController.callToUser(user, false, getActivity());
                } else {
                    StatisticsWorker.getsInstance().sendCommand(
                            "commandAddTimes",
                            "ac_button_times",
                            StatisticWorkerKey.D2_GROUP_BTN_MAKE_AUDIO_CALL,
                            1L);
                    Group group = GroupCache.getInstance().getGroupByVoipIdOnlyInCache(mTarget);
                    MakeCallController.callToGroup(group, false, getActivity());
                }
                break;
            // mVideoCallBtn: same as the audio call button but with flag true.
            case 2131165613:
                if (CommonUtils.isFastDoubleClick()) {
                    return;
                }
                if (mBuddyType == 0) {
                    StatisticsWorker.getsInstance().sendCommand(
                            "commandAddTimes",
                            "ac_button_times",
                            StatisticWorkerKey.D2_1V1_BTN_MAKE_CALL,
                            1L);
                    User user = UserCache.getInstance().getUserByVoipId(mTarget);
                    MakeCallController.callToUser(user, true, getActivity());
                } else {
                    StatisticsWorker.getsInstance().sendCommand(
                            "commandAddTimes",
                            "ac_button_times",
                            StatisticWorkerKey.D2_GROUP_BTN_MAKE_CALL,
                            1L);
                    Group group = GroupCache.getInstance().getGroupByVoipIdOnlyInCache(mTarget);
                    MakeCallController.callToGroup(group, true, getActivity());
                }
                break;
            default:
                break;
        }

    }

    /**
     * Restyles the record pan during a drag. Outside the button's bounds while recording, it
     * switches to the cancel colours. Otherwise it returns to the normal colours and picks the dot
     * image for the ready mode.
     */
    protected final void moveRecordingBarAction(View view, int x, int y) {
        if (isInViewCancelArea(view, x, y) && isInRecordingMode()) {
            mRecordPan.setBackgroundColor(getResources().getColor(2131427636));
            mDotIv.setBackgroundResource(2130837903);
            mAudioTypeTv.setTextColor(getResources().getColor(2131427463));
            mVideoTypeTv.setTextColor(getResources().getColor(2131427463));
            mProcessHintText.setTextColor(getResources().getColor(2131427610));
        } else {
            mRecordPan.setBackgroundColor(getResources().getColor(2131427470));
            if (isUnderAudioRecord()) {
                mDotIv.setBackgroundResource(2130837899);
            } else if (isUnderVideoRecord()) {
                mDotIv.setBackgroundResource(2130837902);
            }
            mAudioTypeTv.setTextColor(getResources().getColor(2131427395));
            mVideoTypeTv.setTextColor(getResources().getColor(2131427395));
            mProcessHintText.setTextColor(getResources().getColor(2131427547));
        }
    }

    /**
     * Shows maxTime minus time as mm:ss, with each part padded to two digits and negative values
     * clamped to zero. Examples with maxTime 60: time 5 gives 00:55, time 51 gives 00:09, and time
     * 70 gives 00:00. It is skipped once the activity is finishing.
     */
    private void setTime(int time, int maxTime) {
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (mProcessHintText != null) {
            int leftTime = maxTime - time;
            leftTime = Math.max(leftTime, 0);
            int min = leftTime / 60;
            int second = leftTime % 60;
            StringBuffer leftTimeSB = new StringBuffer();
            if (min <= 0) {
                leftTimeSB.append("00");
            } else if (min <= 9 && min > 0) {
                leftTimeSB.append("0").append(String.valueOf(min));
            } else {
                leftTimeSB.append(String.valueOf(min));
            }
            leftTimeSB.append(":");
            if (second <= 0) {
                leftTimeSB.append("00");
            } else if (second <= 9 && second > 0) {
                leftTimeSB.append("0").append(String.valueOf(second));
            } else {
                leftTimeSB.append(String.valueOf(second));
            }
            mProcessHintText.setText(leftTimeSB.toString());
        }
    }

    /**
     * True only when the lower-cased manufacturer equals the brand string below and the model is
     * not in the exception list. setOrientationHint uses it for a front-camera rotation of 90.
     */
    private static boolean isHtcDevice() {
        String brand = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        // HTC models that are not treated as HTC devices here
        String[] htcExceptions = new String[] {
                "htc 802t",
        };
        boolean isExceptionModel = false;
        for (String htcException : htcExceptions) {
            if (htcException.equals(model)) {
                isExceptionModel = true;
                break;
            }
        }
        return !isExceptionModel && "htc".equals(brand);
    }

    /**
     * Runs once, while both values are zero. It measures the audio label's x and the gap to the
     * video label, then drops the centring and right-of rules and pins both labels with left
     * margins so onPageScrolled can move them. It needs laid-out views, which is why it is called
     * at the end of the open animation.
     */
    private void recordPosition() {
        if(mLeftMargin == 0 && mDistance == 0) {
            mLeftMargin = (int)mAudioTypeTv.getX();
            mDistance = (int)(mVideoTypeTv.getX() - mLeftMargin);
            RelativeLayout.LayoutParams audioLp = (RelativeLayout.LayoutParams) mAudioTypeTv.getLayoutParams();
            audioLp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            audioLp.leftMargin = mLeftMargin;
            mAudioTypeTv.setLayoutParams(audioLp);
            RelativeLayout.LayoutParams videoLp = (RelativeLayout.LayoutParams) mVideoTypeTv.getLayoutParams();
            videoLp.addRule(RelativeLayout.RIGHT_OF, 0);
            videoLp.leftMargin = mLeftMargin + mDistance;
            mVideoTypeTv.setLayoutParams(videoLp);
        }
    }

    /**
     * Swaps the action pan for the record pan over 150 ms. value goes from 0 to M =
     * dip2px(ANIM_MARGIN), a negative pixel count. The action pan's bottom margin follows value
     * downward, while the record pan's margin is M - value, rising from M to 0.
     */
    private void changeToRecordAnimation() {
        changeMode(AUDIO_RECORD);
        mActionPanAnimator = ValueAnimator.ofFloat(0, DisplayUtils.dip2px(ANIM_MARGIN));
        mActionPanAnimator.setInterpolator(new LinearInterpolator());
        mActionPanAnimator.setDuration(ANIM_TIME);
        mActionPanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = Float.parseFloat(animation.getAnimatedValue().toString());
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mActionPan.getLayoutParams();
                lp.bottomMargin = (int)value;
                mActionPan.setLayoutParams(lp);
                float value1 = DisplayUtils.dip2px(ANIM_MARGIN) - value;
                RelativeLayout.LayoutParams recordLp = (RelativeLayout.LayoutParams)mRecordPan.getLayoutParams();
                recordLp.bottomMargin = (int)value1;
                mRecordPan.setLayoutParams(recordLp);
                // The control pan takes the larger of the two pan extents. Example with M = -480
                // px and a 390 px action pan: at value 0, 480 - 480 = 0 against 390 gives 390; at
                // value -480, 480 + 0 = 480 against -90 gives 480. So the height grows from the
                // action height to the record height.
                int height = (int)(DisplayUtils.dip2px(-ANIM_MARGIN) + value1 > DisplayUtils.dip2px(ACTION_PAN_HEIGHT) + value
                        ?  DisplayUtils.dip2px(-ANIM_MARGIN) + value1 : DisplayUtils.dip2px(ACTION_PAN_HEIGHT) + value);
                RelativeLayout.LayoutParams controlLp = (RelativeLayout.LayoutParams) mControlPan.getLayoutParams();
                controlLp.height = height;
                mControlPan.setLayoutParams(controlLp);
            }
        });
        mActionPanAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // mCoverView swallows touches for the length of the animation, and onAnimationEnd
                // hides it again.
                mCoverView.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mRecordPan.getLayoutParams();
                rlp.bottomMargin = DisplayUtils.dip2px(ANIM_MARGIN);
                mRecordPan.setLayoutParams(rlp);
                mRecordPan.setVisibility(View.VISIBLE);
                mActionPan.setVisibility(View.VISIBLE);
                mFeedsListView.setVisibility(View.VISIBLE);
                mCancelBtn.setVisibility(View.VISIBLE);
                mTimerView.setVisibility(View.GONE);
                mProcessHintText.setText(2131296690);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end, the action pan is hidden and reset, the camera preview is scheduled,
                // and the labels are pinned for paging.
                mVideoMessageRecordBtn.setEnabled(true);
                mAudioMessageRecordBtn.setEnabled(true);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mActionPan.getLayoutParams();
                mActionPan.setVisibility(View.GONE);
                lp.bottomMargin = 0;
                mActionPan.setLayoutParams(lp);
                showRecordFunc();
                recordPosition();
                mCoverView.setVisibility(View.GONE);
            }
        });
        mActionPanAnimator.start();
    }

    /**
     * Reverse slide: the record pan's margin goes from 0 to M while the action pan's goes from M
     * to 0, and the control pan height shrinks back under the mirror of the same max rule.
     */
    private void changeToActionAnimation() {
        mActionPanAnimator = ValueAnimator.ofFloat(0, DisplayUtils.dip2px(ANIM_MARGIN));
        mActionPanAnimator.setInterpolator(new LinearInterpolator());
        mActionPanAnimator.setDuration(ANIM_TIME);
        mActionPanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = Float.parseFloat(animation.getAnimatedValue().toString());
                RelativeLayout.LayoutParams recordlp = (RelativeLayout.LayoutParams)mRecordPan.getLayoutParams();
                recordlp.bottomMargin = (int)value;
                mRecordPan.setLayoutParams(recordlp);
                float value1 = DisplayUtils.dip2px(ANIM_MARGIN) - value;
                RelativeLayout.LayoutParams actionlp = (RelativeLayout.LayoutParams) mActionPan.getLayoutParams();
                actionlp.bottomMargin = (int) value1;
                mActionPan.setLayoutParams(actionlp);
                int height = (int)(DisplayUtils.dip2px(-ANIM_MARGIN) + value > DisplayUtils.dip2px(ACTION_PAN_HEIGHT) + value1
                        ?  DisplayUtils.dip2px(-ANIM_MARGIN) + value : DisplayUtils.dip2px(ACTION_PAN_HEIGHT) + value1);
                RelativeLayout.LayoutParams clp = (RelativeLayout.LayoutParams) mControlPan.getLayoutParams();
                clp.height = height;
                mControlPan.setLayoutParams(clp);
            }
        });
        mActionPanAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mCoverView.setVisibility(View.VISIBLE);
                mFeedsListView.setVisibility(View.VISIBLE);
                mTitleBar.setVisibility(View.VISIBLE);
                mCancelBtn.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mActionPan.getLayoutParams();
                lp.bottomMargin = DisplayUtils.dip2px(ANIM_MARGIN);
                mActionPan.setLayoutParams(lp);
                mActionPan.setVisibility(View.VISIBLE);//显示actionPan
                mRecordPan.setVisibility(View.VISIBLE);//显示用来记录的pan
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mRecordPan.setVisibility(View.GONE);//隐藏录制音频的pan
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mRecordPan.getLayoutParams();
                lp.bottomMargin = 0;
                mRecordPan.setLayoutParams(lp);
                mActionPan.setVisibility(View.VISIBLE);//显示操作pan
                mCoverView.setVisibility(View.GONE);
                // After the panel closes, the list scrolls to the end.
                moveToLast();
            }
        });
        mActionPanAnimator.start();
    }

    /**
     * Only proximity readings are handled. Each one replaces any pending message 101 and is
     * delivered 1500 ms later, so only a reading that holds for 1.5 s changes the audio routing.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        if (values == null) {
            return;
        }
        VoipLog.d("MessageFeedsFragmentEvent sensor type: " + event.sensor.getType());
        switch (event.sensor.getType()) {
            case Sensor.TYPE_PROXIMITY:
                VoipLog.d("MessageFeedsFragment onSensorChanged TYPE_PROXIMITY");
                Message msg = mHandler.obtainMessage();
                msg.what = 101;
                msg.obj = values[0];
                mHandler.removeMessages(101);
                mHandler.sendMessageDelayed(msg, 1500);
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * True while the earpiece routing set by a near reading is in effect.
     */
    private boolean mHasProximityActived = false;

    /**
     * Acts only when no call is active and no wired headset is plugged in. A reading of exactly 0
     * counts as near and any other value as far. mHasProximityActived makes each switch happen
     * once per change; for example, readings 0, 0, 5 turn the speaker off once and back on once.
     */
    protected void updateModeByProximityValue(float proximityValue) {
        AudioManager audioManager = VoipMediaUtils.getInstance().getAudioManager();
        if (CallStateManager.getsInstance().isIdle() && !audioManager.isWiredHeadsetOn()) {
            boolean proximityStatus = proximityValue == 0d;
            if (proximityStatus) {
                // Near: route audio to the earpiece once
                if (!mHasProximityActived) {
                    mHasProximityActived = true;
                    audioManager.setSpeakerphoneOn(false);
                }
            } else {
                // Far again: switch back to the speaker
                if (mHasProximityActived) {
                    mHasProximityActived = false;
                    audioManager.setSpeakerphoneOn(true);
                }
            }
        }
    }

    /**
     * Finds and wires the record panel views, builds the two pager pages, timers and animators,
     * and sizes text by the font setting. It then lays out the pans, creates mHandler, hooks the
     * preview surface and enters the idle state. changeMode(INIT_RECORD) comes last because it
     * touches most of the views found above.
     */
    private void messageRecordUIInit() {
        mVideoContainer = (RelativeLayout)mRootView.findViewById(2131165605);
        mVideoContainer.setVisibility(View.GONE);
        mSwitchCamera = mRootView.findViewById(2131165607);
        mSwitchCamera.setOnClickListener(this);
        // From API 19 the camera switch button is padded down by the status bar height.
        if (Build.VERSION.SDK_INT >= 19) {
            mSwitchCamera.setPadding(0, FloatVideoView.getStatusBarHeight(), 0, 0);
        }

        mRecordMaskCover = mRootView.findViewById(2131165610);

        mActionPan = mRootView.findViewById(2131165611);
        mControlPan = mRootView.findViewById(2131165609);
        mRecordPan = mRootView.findViewById(2131165615);

        mVideoCallBtn = (TextView)mRootView.findViewById(2131165613);
        mVideoCallBtn.setOnClickListener(this);
        mAudioCallBtn = (TextView)mRootView.findViewById(2131165614);
        mAudioCallBtn.setOnClickListener(this);
        mMessageBtn = (TextView)mRootView.findViewById(2131165612);
        mMessageBtn.setOnClickListener(this);
        mCancelBtn = (ImageView)mRootView.findViewById(2131165359);
        mCancelBtn.setOnClickListener(this);
        // Showing the cover on press blocks other touches while the panel changes. The click still
        // reaches onClick because false is returned.
        mCancelBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    mCoverView.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        mCoverView = mRootView.findViewById(2131165620);
        // Returns true for every event, so while visible the cover blocks touches to the views
        // beneath it.
        mCoverView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mRecordPager = (VoipViewPager)mRootView.findViewById(2131165619);
        mRecordPager.setOnPageChangeListener(new NoEdgeEffectViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any page drag cancels a pending record start, so swiping between audio and video
                // never begins a recording.
                if (recordModeRunnable != null) {
                    GlobalData.globalUIHandler.removeCallbacks(recordModeRunnable);
                }
                if(mLeftMargin == 0 || mDistance == 0) {
                    return;
                }
                if(position == 0) {
                    RelativeLayout.LayoutParams audioLp = (RelativeLayout.LayoutParams) mAudioTypeTv.getLayoutParams();
                    // On page 0 with offset p, the audio label sits at L - D·p with alpha 0.7 -
                    // 0.4p and the video label at L + (1 - p)·D with alpha 0.3 + 0.4p. Example p =
                    // 0.5: both labels have alpha 0.5, audio at L - D/2 and video at L + D/2.
                    audioLp.leftMargin = (int)(mLeftMargin - mDistance * positionOffset);
                    mAudioTypeTv.setLayoutParams(audioLp);
                    mAudioTypeTv.setAlpha((float)(0.7 - positionOffset * 0.4));
                    RelativeLayout.LayoutParams videoLp = (RelativeLayout.LayoutParams) mVideoTypeTv.getLayoutParams();
                    videoLp.leftMargin = (int)(mLeftMargin + (1.0f-positionOffset) * mDistance);
                    mVideoTypeTv.setLayoutParams(videoLp);
                    mVideoTypeTv.setAlpha((float)(positionOffset * 0.4 + 0.3));
                } else if (position == 1) {
                    RelativeLayout.LayoutParams audioLp = (RelativeLayout.LayoutParams) mAudioTypeTv.getLayoutParams();
                    // On page 1, usually at offset 0, audio sits at L - D with alpha 0.3 and video
                    // at L with alpha 0.7. So the selected label always sits at L and is the
                    // brighter one.
                    audioLp.leftMargin = (int)(mLeftMargin + (positionOffset-1.0f) * mDistance);
                    mAudioTypeTv.setLayoutParams(audioLp);
                    mAudioTypeTv.setAlpha((float)(positionOffset * 0.4 + 0.3));
                    RelativeLayout.LayoutParams videoLp = (RelativeLayout.LayoutParams) mVideoTypeTv.getLayoutParams();
                    videoLp.leftMargin = (int)(mLeftMargin + mDistance * positionOffset);
                    mVideoTypeTv.setLayoutParams(videoLp);
                    mVideoTypeTv.setAlpha((float)(0.7 - positionOffset * 0.4));
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Selecting a page changes mode only when the flag disagrees, so reselecting the
                // same page does nothing.
                if (position == 0) {
                    if (mIsVideoMode) {
                        mIsVideoMode = false;
                        changeMode(AUDIO_RECORD);
                    }
                } else if (position == 1) {
                    if (!mIsVideoMode) {
                        if (mFirstSetCamera == true) {
                            mFirstSetCamera = false;
                            GlobalData.globalUIHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mIsVideoMode = true;
                                    changeMode(VIDEO_RECORD);
                                }
                            }, 400);
                        } else {
                            mIsVideoMode = true;
                            changeMode(VIDEO_RECORD);
                        }
                    }
                }
            }

        });
        // Two pages: the audio panel at index 0 and the video panel at index 1, matching the
        // positions checked in onPageSelected.
        mRecordAdapter = new RecordAdapter();
        mAudioRecordPanel = LayoutInflater.from(getActivity()).inflate(2130903141, null);
        mAudioMessageRecordBtn = (ImageView)mAudioRecordPanel.findViewById(2131165600);
        mAudioMessageRecordBtn.setOnTouchListener(mRecordAreaOnTouchListener);
        mVideoRecordPanel = LayoutInflater.from(getActivity()).inflate(2130903146, null);
        mVideoMessageRecordBtn = (ImageView)mVideoRecordPanel.findViewById(2131165630);
        mVideoMessageRecordBtn.setOnTouchListener(mRecordAreaOnTouchListener);
        mVideoMessageRecordBtn.setOnClickListener(this);
        mRecordAdapter.addView(mAudioRecordPanel);
        mRecordAdapter.addView(mVideoRecordPanel);
        mRecordPager.setAdapter(mRecordAdapter);

        mProcessHintText = (TextView)mRootView.findViewById(2131165618);
        mDotIv = (ImageView)mRootView.findViewById(2131165617);
        mAudioTypeTv = (TextView)mRootView.findViewById(2131165621);
        mVideoTypeTv = (TextView)mRootView.findViewById(2131165622);

        mAudioRecord = new ComposeMessageAudioRecord(getActivity(), mHandler);

        mTimerView = mRootView.findViewById(2131165623);
        // The audio bar decelerates and the video bar moves linearly. Each starts in its recording
        // state and is ended or cancelled when recording stops.
        mAudioTimerAnimator = ValueAnimator.ofFloat(GlobalData.screenWidth, 0);
        mAudioTimerAnimator.setInterpolator(new DecelerateInterpolator());
        mAudioTimerAnimator.setDuration(MAX_AUDIO_DURATION + 2000);
        mAudioTimerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float)animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mTimerView.getLayoutParams();
                params.width = (int)value;
                mTimerView.setLayoutParams(params);
            }
        });
        mVideoTimerAnimator = ValueAnimator.ofFloat(GlobalData.screenWidth, 0);
        mVideoTimerAnimator.setInterpolator(new LinearInterpolator());
        mVideoTimerAnimator.setDuration(MAX_VIDEO_DURATION + 1000);
        mVideoTimerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float)animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mTimerView.getLayoutParams();
                params.width = (int)value;
                mTimerView.setLayoutParams(params);
            }
        });

        mIsVideoMode = false;

        mVoiceMark = mRootView.findViewById(2131165616);
        mActionInfoText = (TextView)mRootView.findViewById(2131165624);

        switch (TextSizeUtils.getFontSize())// 初始化时动态修改字号大小
        {
            // Each case applies one dimension to the six labels and buttons. Font settings other
            // than these three keep the layout's sizes.
            case TextSizeUtils.fontSizeBig: {
                float size = getResources().getDimensionPixelSize(2131362142);
                mAudioTypeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                mVideoTypeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                mMessageBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                mVideoCallBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                mAudioCallBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                mProcessHintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                break;
            }
            case TextSizeUtils.fontSizeMiddle: {
                float size = getResources().getDimensionPixelSize(2131362138);
                mAudioTypeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                mVideoTypeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                mMessageBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                mVideoCallBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                mAudioCallBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                mProcessHintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                break;
            }
            case TextSizeUtils.fontSizeStandard: {
                float size = getResources().getDimensionPixelSize(2131362136);
                mAudioTypeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                mVideoTypeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                mMessageBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                mVideoCallBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                mAudioCallBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                mProcessHintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                break;
            }
        }
        adjustControlPanLayout();
        initHandler();
        initVideoSurfaceViews(mRootView);
        changeMode(INIT_RECORD);
    }

    /**
     * Fits a 4:3 preview at the top: the record pan gets what remains of the screen height after a
     * 640:480 preview at full width. Example: a width of 1080 px gives a 1440 px preview, so with
     * a height of 1920 px the pan is 480 px. Below API 19 the status bar height is subtracted
     * first.
     */
    private void adjustControlPanLayout() {
        float screenWidth = GlobalData.screenWidth;
        int recordPanHeight = (int)(Build.VERSION.SDK_INT >= 19 ? GlobalData.screenHeight
                : GlobalData.screenHeight - FloatVideoView.getStatusBarHeight())
                - (int)(640.0f * screenWidth / 480.0f);
        // ANIM_MARGIN becomes minus that height in dp, so the slide animations move the pans
        // exactly out of view. The pan height goes through px2dip and back, which rounds it to
        // whole dp.
        ANIM_MARGIN = -DisplayUtils.px2dip(recordPanHeight);
        RelativeLayout.LayoutParams recordPanLp = (RelativeLayout.LayoutParams) mRecordPan.getLayoutParams();
        recordPanLp.height = DisplayUtils.dip2px(DisplayUtils.px2dip(recordPanHeight));
        mRecordPan.setLayoutParams(recordPanLp);
        RelativeLayout.LayoutParams controlPanLp = (RelativeLayout.LayoutParams) mControlPan.getLayoutParams();
        controlPanLp.height = DisplayUtils.dip2px(ACTION_PAN_HEIGHT);
        mControlPan.setLayoutParams(controlPanLp);
    }

    /**
     * Leaves mPreviewView unset when the device reports no camera. Otherwise this fragment becomes
     * the holder's callback; its surface methods here do nothing.
     */
    private void initVideoSurfaceViews(View rootView) {
        if (getActivity() == null || isDetached() || Camera.getNumberOfCameras() <= 0) {
            return;
        }
        mPreviewView = (SurfaceView)rootView.findViewById(2131165606);
        mPreviewView.getHolder().addCallback(this);
    }

    /**
     * Single entry to the state machine; each changeTo method sets mCurrentMode itself. The
     * finished, canceled and interrupt states return unless recording was in progress, so a
     * repeated request does nothing.
     */
    private void changeMode(int currentMode) {
        switch (currentMode) {
            case INIT_RECORD:
                changeToInitStatus();
                break;
            case AUDIO_RECORD:
                changeToAudioRecordStatus();
                break;
            case VIDEO_RECORD:
                changeToVideoRecordStatus();
                break;
            case AUDIO_RECORDING:
                changeToAudioRecordingStatus();
                break;
            case VIDEO_RECORDING:
                changeToVideoRecordingStatus();
                break;
            case AUDIO_RECORD_FINISHED:
                changeToAudioRecordFinished();
                break;
            case VIDEO_RECORD_FINISHED:
                changeToVideoRecordFinished();
                break;
            case AUDIO_RECORD_CANCELED:
                changeToAudioRecordCanceled();
                break;
            case VIDEO_RECORD_CANCELED:
                changeToVideoRecordCanceled();
                break;
            case AUDIO_RECORD_INTERRUPT:
                changeToAudioRecordInterrupt();
                break;
            case VIDEO_RECORD_INTERRUPT:
                changeToVideoRecordInterrupt();
                break;
            default:
                break;
        }
    }

    /**
     * Idle state: only the list and the action pan with the call and message buttons show. The
     * record pan is hidden, and both pans get zero margins so the next slide starts from rest.
     */
    private void changeToInitStatus() {
        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToInitStatus is called, last mode = " + mCurrentMode);
        mCurrentMode = INIT_RECORD;
        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToInitStatus is called, current mode = " + mCurrentMode);
        mFeedsListView.setVisibility(View.VISIBLE);
        mVoiceMark.setVisibility(View.GONE);
        mVideoContainer.setVisibility(View.GONE);
        mCancelBtn.setVisibility(View.GONE);
        mActionInfoText.setVisibility(View.GONE);
        mCoverView.setVisibility(View.GONE);
        mRecordPan.setBackgroundColor(getResources().getColor(2131427470));
        mRecordPan.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mRecordPan.getLayoutParams();
        lp.bottomMargin = 0;
        mRecordPan.setLayoutParams(lp);
        mRecordPan.setBackgroundColor(getResources().getColor(2131427470));
        RelativeLayout.LayoutParams actionlp = (RelativeLayout.LayoutParams)mActionPan.getLayoutParams();
        actionlp.bottomMargin = 0;
        mActionPan.setLayoutParams(actionlp);
        mActionPan.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams controlPanLp = (RelativeLayout.LayoutParams) mControlPan.getLayoutParams();
        controlPanLp.height = DisplayUtils.dip2px(ACTION_PAN_HEIGHT);
        mControlPan.setLayoutParams(controlPanLp);
        mVideoMessageRecordBtn.setBackgroundResource(2130837512);
        mAudioMessageRecordBtn.setBackgroundResource(2130837511);
        mDotIv.setBackgroundResource(2130837901);
        mAudioTypeTv.setTextColor(getResources().getColor(2131427395));
        mVideoTypeTv.setTextColor(getResources().getColor(2131427395));
        mProcessHintText.setTextColor(getResources().getColor(2131427547));
    }

    /**
     * Audio ready: the pager is on the audio page, the list and title are visible, and the action
     * pan is hidden.
     */
    private void changeToAudioRecordStatus() {
        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToAudioRecordStatus is called, last mode = " + mCurrentMode);

        mCurrentMode = AUDIO_RECORD;

        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToAudioRecordStatus is called, current mode = " + mCurrentMode);

        mRecordPager.setCurrentItem(0, false);
        mFeedsListView.setVisibility(View.VISIBLE);
        mCancelBtn.setVisibility(View.VISIBLE);
        mTitleBar.setVisibility(View.VISIBLE);
        mActionPan.setVisibility(View.GONE);
        mVoiceMark.setVisibility(View.GONE);
        mVideoContainer.setVisibility(View.GONE);
        mProcessHintText.setText(2131296690);
        mAudioMessageRecordBtn.setBackgroundResource(2130837511);
        mDotIv.setBackgroundResource(2130837899);
    }

    /**
     * Video ready: full preview with the camera switch, list and title hidden. The front camera
     * opens on a pool thread, and a failure shows a toast instead of a preview.
     */
    private void changeToVideoRecordStatus() {
        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToVideoRecordStatus is called, last mode = " + mCurrentMode);

        mCurrentMode = VIDEO_RECORD;

        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToVideoRecordStatus is called, current mode = " + mCurrentMode);

        mCancelBtn.setVisibility(View.VISIBLE);
        mSwitchCamera.setVisibility(View.VISIBLE);
        mVideoContainer.setVisibility(View.VISIBLE);
        mPreviewView.setVisibility(View.VISIBLE);
        mTitleBar.setVisibility(View.GONE);
        mFeedsListView.setVisibility(View.GONE);
        mActionPan.setVisibility(View.GONE);
        mVoiceMark.setVisibility(View.GONE);
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                try {
                    setCamera(1);
                    mCurrentCamera = 1;
                } catch (Exception e) {
                    VoipLog.e("Failed to switch to front camera. " + e);
                    ToastUtils.showToast(GlobalData.app(), 2131296754);
                }
            }
        });
        mProcessHintText.setText(2131296690);
        mDotIv.setBackgroundResource(2130837902);
    }

    /**
     * Audio recording UI: stops any playback, shows the mask and voice mark, starts the bar and
     * countdown, and locks the pager so a drag cannot switch modes mid-recording.
     */
    private void changeToAudioRecordingStatus() {
        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToAudioRecordingStatus is called, last mode = " + mCurrentMode);

        mCurrentMode = AUDIO_RECORDING;

        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToAudioRecordingStatus is called, current mode = " + mCurrentMode);

        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                AudioTalkMediaPlayer.getInstance().stop();
            }
        });
        mActionInfoText.setText(2131296395);
        mActionInfoText.setVisibility(View.VISIBLE);
        mFeedsListView.setVisibility(View.VISIBLE);
        mRecordMaskCover.setVisibility(View.VISIBLE);
        mVoiceMark.setVisibility(View.VISIBLE);
        mVideoContainer.setVisibility(View.GONE);
        mActionPan.setVisibility(View.GONE);
        mCancelBtn.setVisibility(View.GONE);
        mTimerView.setVisibility(View.VISIBLE);
        mAudioTimerAnimator.start();
        mAudioRecordTimer.start();
        mRecordPager.setScrollable(false);
        mAudioMessageRecordBtn.setBackgroundResource(2130838214);
        setTime(0, MAX_MESSAGE_RECORD_DURATION);
    }

    /**
     * Video recording UI: hides the list and the camera switch, starts the bar and countdown, and
     * locks the pager.
     */
    private void changeToVideoRecordingStatus() {
        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToVideoRecordingStatus is called, last mode = " + mCurrentMode);

        mCurrentMode = VIDEO_RECORDING;

        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToVideoRecordingStatus is called, current mode = " + mCurrentMode);

        mActionInfoText.setText(2131296396);
        mActionInfoText.setVisibility(View.VISIBLE);
        mFeedsListView.setVisibility(View.GONE);
        mSwitchCamera.setVisibility(View.GONE);
        mActionPan.setVisibility(View.GONE);
        mCancelBtn.setVisibility(View.GONE);
        mVideoTimerAnimator.start();
        mVideoRecordTimer.start();
        mTimerView.setVisibility(View.VISIBLE);
        mRecordPager.setScrollable(false);
        mActionInfoText.setVisibility(View.VISIBLE);
        mActionInfoText.setText(2131296396);
        mVideoMessageRecordBtn.setBackgroundResource(2130838209);
    }

    /**
     * Reachable only from AUDIO_RECORDING. It resets the recording UI, sends the clip through
     * constructAudioMessage, and returns to audio ready so the user can record again at once.
     */
    private void changeToAudioRecordFinished() {
        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToAudioRecordFinished is called, last mode = " + mCurrentMode);

        if (mCurrentMode != AUDIO_RECORDING) {
            VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToAudioRecordFinished is called, illegal last mode, return");
            return;
        }

        mCurrentMode = AUDIO_RECORD_FINISHED;

        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToAudioRecordFinished is called, current mode = " + mCurrentMode);

        resetActionMoveParams();
        mFeedsListView.setVisibility(View.VISIBLE);
        mActionInfoText.setVisibility(View.GONE);
        mCancelBtn.setVisibility(View.VISIBLE);
        mTitleBar.setVisibility(View.VISIBLE);
        mVideoContainer.setVisibility(View.GONE);
        mActionPan.setVisibility(View.GONE);
        mRecordPan.setBackgroundColor(getResources().getColor(2131427470));
        mRecordPan.setVisibility(View.VISIBLE);
        mVoiceMark.setVisibility(View.GONE);
        mVoiceMark.setScaleX(1.0f);
        mVoiceMark.setScaleY(1.0f);
        mRecordMaskCover.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams)mTimerView.getLayoutParams();
        params.width = GlobalData.screenWidth;
        mTimerView.setLayoutParams(params);
        mAudioRecord.setCancelled(true);
        mProcessHintText.setTextColor(getResources().getColor(2131427547));
        mProcessHintText.setText(2131296690);
        mAudioTimerAnimator.end();
        mAudioRecordTimer.cancel();
        mHandler.removeMessages(MESSAGE_CODE_UPDATE_AMP);
        mDotIv.setBackgroundResource(2130837901);
        mAudioTypeTv.setTextColor(getResources().getColor(2131427395));
        mVideoTypeTv.setTextColor(getResources().getColor(2131427395));
        mRecordPager.setScrollable(true);

        mAudioMessageRecordBtn.setBackgroundResource(2130837511);
        constructAudioMessage();
        changeMode(AUDIO_RECORD);
    }

    /**
     * Reachable only from VIDEO_RECORDING: by release, by the recorder's max-duration info, or
     * when no camera is open. It stops the recorder, sends the file if it passes doEndRecord, then
     * slides the panel back and ends in idle.
     */
    private void changeToVideoRecordFinished() {
        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToVideoRecordFinished is called, last mode = " + mCurrentMode);

        if (mCurrentMode != VIDEO_RECORDING) {
            VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToVideoRecordFinished is called, illegal last mode, return.");
            return;
        }

        mCurrentMode = VIDEO_RECORD_FINISHED;

        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToVideoRecordFinished is called, current mode = " + mCurrentMode);

        mRecordPager.setCurrentItem(0, false);
        resetActionMoveParams();
        mFeedsListView.setVisibility(View.VISIBLE);
        mActionInfoText.setVisibility(View.GONE);
        mCancelBtn.setVisibility(View.VISIBLE);
        mSwitchCamera.setVisibility(View.GONE);
        mVideoContainer.setVisibility(View.GONE);
        mActionPan.setVisibility(View.GONE);
        mActionInfoText.setVisibility(View.GONE);
        mVideoMessageRecordBtn.setBackgroundResource(2130837512);
        mProcessHintText.setText(2131296690);
        mProcessHintText.setTextColor(getResources().getColor(2131427547));
        mRecordPan.setBackgroundColor(getResources().getColor(2131427470));
        mDotIv.setBackgroundResource(2130837901);
        mAudioTypeTv.setTextColor(getResources().getColor(2131427395));
        mVideoTypeTv.setTextColor(getResources().getColor(2131427395));
        mVideoRecordTimer.cancel();
        mVideoTimerAnimator.cancel();
        mRecordPager.setScrollable(true);

        if (mVideoTimerAnimator != null) {
            mVideoTimerAnimator.cancel();
        }
        if (mTimerView != null) {
            mTimerView.setVisibility(View.GONE);
        }
        mRecordPager.setScrollable(true);

        if (stopRecordVideo()) {
            if (!TextUtils.isEmpty(mFilePath)) {// 视频文件路径不为空则发送视频消息
                constructVideoMessage(mFilePath);
            }
        }
        changeToActionAnimation();
        changeToInitStatus();
    }

    /**
     * Canceled video: the recorder is stopped without sending, and the screen returns to video
     * ready, which reopens the front camera.
     */
    private void changeToVideoRecordCanceled() {
        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToVideoRecordCanceled is called, last mode = " + mCurrentMode);

        if (mCurrentMode != VIDEO_RECORDING) {
            VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToVideoRecordCanceled is called, illegal last mode return.");
            return;
        }

        mCurrentMode = VIDEO_RECORD_CANCELED;

        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToVideoRecordCanceled is called, current mode = " + mCurrentMode);

        resetActionMoveParams();
        mActionInfoText.setVisibility(View.GONE);
        mCancelBtn.setVisibility(View.VISIBLE);
        mSwitchCamera.setVisibility(View.VISIBLE);
        mVideoContainer.setVisibility(View.VISIBLE);
        mPreviewView.setVisibility(View.VISIBLE);
        mCancelBtn.setVisibility(View.VISIBLE);
        mTitleBar.setVisibility(View.GONE);
        mFeedsListView.setVisibility(View.GONE);
        mActionPan.setVisibility(View.GONE);
        mVoiceMark.setVisibility(View.GONE);
        mVideoMessageRecordBtn.setBackgroundResource(2130837512);
        mVideoRecordTimer.cancel();
        mRecordPan.setBackgroundColor(getResources().getColor(2131427470));
        mProcessHintText.setTextColor(getResources().getColor(2131427547));
        mProcessHintText.setText(2131296690);
        mDotIv.setBackgroundResource(2130837901);
        mAudioTypeTv.setTextColor(getResources().getColor(2131427395));
        mVideoTypeTv.setTextColor(getResources().getColor(2131427395));
        if (mVideoTimerAnimator != null) {
            mVideoTimerAnimator.cancel();
        }
        if (mTimerView != null) {
            mTimerView.setVisibility(View.GONE);
        }
        mRecordPager.setScrollable(true);
        stopMediaRecorder();
        changeToVideoRecordStatus();
    }

    /**
     * Canceled audio: the recorder is flagged cancelled so the clip is not sent, the UI is reset,
     * and the panel returns to audio ready.
     */
    private void changeToAudioRecordCanceled() {
        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToAudioRecordCanceled is called, last mode = " + mCurrentMode);

        if (mCurrentMode != AUDIO_RECORDING) {
            VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToAudioRecordCanceled is called, illegal last mode return.");
            return;
        }

        mCurrentMode = AUDIO_RECORD_CANCELED;

        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToAudioRecordCanceled is called, current mode = " + mCurrentMode);

        resetActionMoveParams();
        mActionInfoText.setVisibility(View.GONE);
        mFeedsListView.setVisibility(View.VISIBLE);
        mCancelBtn.setVisibility(View.VISIBLE);
        mTitleBar.setVisibility(View.VISIBLE);
        mVideoContainer.setVisibility(View.GONE);
        mActionPan.setVisibility(View.GONE);
        mRecordPan.setBackgroundColor(getResources().getColor(2131427470));
        mRecordPan.setVisibility(View.VISIBLE);
        mAudioMessageRecordBtn.setBackgroundResource(2130837511);
        mVoiceMark.setVisibility(View.GONE);
        mVoiceMark.setScaleX(1.0f);
        mVoiceMark.setScaleY(1.0f);
        mRecordMaskCover.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams)mTimerView.getLayoutParams();
        params.width = GlobalData.screenWidth;
        mTimerView.setLayoutParams(params);
        mTimerView.setVisibility(View.GONE);
        mAudioRecord.setCancelled(true);
        mProcessHintText.setTextColor(getResources().getColor(2131427547));
        mProcessHintText.setText(2131296690);
        mAudioTimerAnimator.end();
        mAudioRecordTimer.cancel();
        mHandler.removeMessages(MESSAGE_CODE_UPDATE_AMP);
        mDotIv.setBackgroundResource(2130837901);
        mAudioTypeTv.setTextColor(getResources().getColor(2131427395));
        mVideoTypeTv.setTextColor(getResources().getColor(2131427395));
        mRecordPager.setScrollable(true);
        changeToAudioRecordStatus();
    }

    /**
     * Interrupt while recording video, from pause or back: the recorder and camera are released
     * without sending, and the panel returns to idle.
     */
    private void changeToVideoRecordInterrupt() {
        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToVideoRecordInterrupt is called, current mode = " + mCurrentMode);

        if (mCurrentMode != VIDEO_RECORDING) {
            VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToVideoRecordInterrupt is called, illegal last mode return.");
            return;
        }

        mCurrentMode = VIDEO_RECORD_INTERRUPT;

        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToVideoRecordInterrupt is called, current mode = " + mCurrentMode);

        mRecordPager.setCurrentItem(0, false);
        if (recordModeRunnable != null) {
            GlobalData.globalUIHandler.removeCallbacks(recordModeRunnable);
        }
        resetActionMoveParams();
        if (mVideoTimerAnimator != null) {
            mVideoTimerAnimator.cancel();
        }
        if (mTimerView != null) {
            mTimerView.setVisibility(View.GONE);
        }

        mCurrentMode = VIDEO_RECORD_FINISHED;

        mFeedsListView.setVisibility(View.VISIBLE);
        mCancelBtn.setVisibility(View.VISIBLE);
        mSwitchCamera.setVisibility(View.GONE);
        mVideoContainer.setVisibility(View.GONE);
        mActionPan.setVisibility(View.VISIBLE);
        mActionInfoText.setVisibility(View.GONE);
        mVideoMessageRecordBtn.setBackgroundResource(2130837512);
        mProcessHintText.setText(2131296690);
        mProcessHintText.setTextColor(getResources().getColor(2131427547));
        mRecordPan.setBackgroundColor(getResources().getColor(2131427470));
        mDotIv.setBackgroundResource(2130837901);
        mAudioTypeTv.setTextColor(getResources().getColor(2131427395));
        mVideoTypeTv.setTextColor(getResources().getColor(2131427395));
        mVideoRecordTimer.cancel();
        mVideoTimerAnimator.cancel();
        if (mVideoTimerAnimator != null) {
            mVideoTimerAnimator.cancel();
        }
        if (mTimerView != null) {
            mTimerView.setVisibility(View.GONE);
        }
        mRecordPager.setScrollable(true);
        stopMediaRecorder();
        changeToInitStatus();
    }

    /**
     * Interrupt while recording audio: the recorder is flagged cancelled and ended with false, and
     * the panel returns to idle without sending.
     */
    private void changeToAudioRecordInterrupt() {
        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToAudioRecordInterrupt is called, last mode = " + mCurrentMode);

        if (mCurrentMode != AUDIO_RECORDING) {
            VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToAudioRecordInterrupt is called, illegal last mode");
            return;
        }

        mCurrentMode = AUDIO_RECORD_INTERRUPT;

        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "changeToAudioRecordInterrupt is called, current mode = " + mCurrentMode);

        mRecordPager.setCurrentItem(0, false);
        resetActionMoveParams();
        if (recordModeRunnable != null) {
            GlobalData.globalUIHandler.removeCallbacks(recordModeRunnable);
        }
        mActionInfoText.setVisibility(View.GONE);
        mFeedsListView.setVisibility(View.VISIBLE);
        mCancelBtn.setVisibility(View.VISIBLE);
        mTitleBar.setVisibility(View.VISIBLE);
        mVideoContainer.setVisibility(View.GONE);
        mActionPan.setVisibility(View.GONE);
        mRecordPan.setBackgroundColor(getResources().getColor(2131427470));
        mRecordPan.setVisibility(View.VISIBLE);
        mAudioMessageRecordBtn.setBackgroundResource(2130837511);
        mVoiceMark.setVisibility(View.GONE);
        mVoiceMark.setScaleX(1.0f);
        mVoiceMark.setScaleY(1.0f);
        mRecordMaskCover.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams)mTimerView.getLayoutParams();
        params.width = GlobalData.screenWidth;
        mTimerView.setLayoutParams(params);
        mAudioRecord.setCancelled(true);
        mAudioRecord.endRecord(false);
        mProcessHintText.setTextColor(getResources().getColor(2131427547));
        mProcessHintText.setText(2131296690);
        mAudioTimerAnimator.end();
        mAudioRecordTimer.cancel();
        mHandler.removeMessages(MESSAGE_CODE_UPDATE_AMP);
        mDotIv.setBackgroundResource(2130837901);
        mAudioTypeTv.setTextColor(getResources().getColor(2131427395));
        mVideoTypeTv.setTextColor(getResources().getColor(2131427395));
        mRecordPager.setScrollable(true);
        changeToInitStatus();
    }

    /**
     * Used by onPause and by back. Ready states drop to idle, and recording states go through
     * their interrupt state; other states need nothing. stopMediaRecorder runs first in every case
     * and also releases the camera.
     */
    private void interruptMessageRecord() {
        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "interruptMessageRecord under " + mCurrentMode + " mode.");

        stopMediaRecorder();
        switch (mCurrentMode) {
            case AUDIO_RECORD:
                changeMode(INIT_RECORD);
                break;
            case VIDEO_RECORD:
                mRecordPager.setCurrentItem(0, false);
                changeMode(INIT_RECORD);
                break;
            case AUDIO_RECORDING:
                changeMode(AUDIO_RECORD_INTERRUPT);
                break;
            case VIDEO_RECORDING:
                changeMode(VIDEO_RECORD_INTERRUPT);
                break;
            default:
                break;
        }
    }

    private void resetActionMoveParams() {
        mRecordTouchDownTime = 0;
        mRecordTouchDownX = 0;
    }

    /**
     * Sizes the preview to full screen width with a 4:3 height, so 1080 px wide gives 1440 px
     * tall, and routes its touches to onTouch for tap-to-focus.
     */
    private void onCameraPreview() {
        int width = GlobalData.screenWidth;
        int height = (int)(width * 640.0f / 480.0f);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.setMargins(0, 0, 0, 0);
        mPreviewView.setLayoutParams(params);
        mPreviewView.setOnTouchListener(this);
    }

    /**
     * On a recorder error, releases and drops the recorder and shows a toast. The mode is left as
     * it was.
     */
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }

        mMediaRecorder = null;

        ToastUtils.showToast(getActivity(), 2131297125);
    }

    /**
     * Checks the duration of the written file. A file under 100 ms, or one whose duration could
     * not be read and so came back as 0, is reported and rejected.
     */
    @SuppressLint("NewApi")
    private boolean doEndRecord() {
        boolean effective = true;
        if (getDurationMS() < MIN_VIDEO_DURATION) {
            effective = false;
            ToastUtils.showToast(GlobalData.app(), 2131297124);
        }
        return effective;
    }

    /**
     * Returns 0 for an empty path, a missing file, or any read failure, including a null duration
     * string that fails to parse.
     */
    public int getDurationMS() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int mediaDurationMs = 0;
        if (!TextUtils.isEmpty(mFilePath) && new File(mFilePath).exists()) {
            try {
                retriever.setDataSource(mFilePath);
                mediaDurationMs = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "Video record file duration:" + mediaDurationMs);
            } catch (java.lang.IllegalArgumentException ex) {
                VoipLog.e(ex.toString());
            } catch (java.lang.RuntimeException ex) {
                VoipLog.e(ex.toString());
            }
        }
        return mediaDurationMs;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Blocked while recording, since the recorder holds the open camera. Toggles between 0 (back)
     * and 1 (front); any other id is reopened unchanged.
     */
    private void switchCamera() {
        if (mCurrentMode == VIDEO_RECORDING) {
            VoipLog.v("MessageFeedsFragment", "You are under video recording status, can't switch camera!");
            return;
        }

        switch (mCurrentCamera) {
            case Camera.CameraInfo.CAMERA_FACING_BACK:
                mCurrentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;
                break;
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                mCurrentCamera = Camera.CameraInfo.CAMERA_FACING_BACK;
                break;
            default:
                break;
        }
        setCamera(mCurrentCamera);
    }

    /**
     * Reopens the camera. It releases any current one, opens cameraId with a 640x480 preview and
     * continuous video focus, rotates the display, binds the preview surface, starts the preview,
     * then unlocks so MediaRecorder can use it. Each failure is logged, and camera keeps whatever
     * state it reached.
     */
    @SuppressLint("NewApi")
    private void setCamera(int cameraId) {
        releaseCamera();
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters cameraParameters = camera.getParameters();
            cameraParameters.setPreviewSize(640, 480);
            try {
                camera.setParameters(cameraParameters);
            } catch (Exception e) {
                VoipLog.e(e);
            }
            VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "Anti band:" + cameraParameters.getAntibanding());

            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();

            Camera.getCameraInfo(cameraId, mCameraInfo);
            VoipLog.d("MessageFeedsFragment", "tuning test MessageFeedsFragment setCamera parameters oritentation :" + mCameraInfo.orientation);
            try {
                camera.setParameters(cameraParameters);
            } catch (Exception e) {
                VoipLog.e(e);
            }
            // Front cameras rotate by the sensor orientation plus 180. Examples: front at 270
            // gives 90, and back at 90 gives 90.
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camera.setDisplayOrientation((mCameraInfo.orientation + 180) % 360);
            } else {
                camera.setDisplayOrientation(mCameraInfo.orientation % 360);
            }

            try {
                camera.setPreviewDisplay(mPreviewView.getHolder());
            } catch (IOException ex) {
                VoipLog.e(ex);
            }
            camera.startPreview();
            camera.unlock();
        } catch (Exception e) {
            VoipLog.e(e);
        }
    }

    /**
     * Locks before release to take the camera back from the unlocked state setCamera leaves it in,
     * then clears the field so later calls know no camera is open.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.lock();
            camera.release();
            camera = null;
            VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "releaseCamera");
        }
    }

    /**
     * Hides the preview surface once the video view reports it is ready.
     */
    @Override
    public void onVideoReady(int width, int height, int duration, long fileSize) {
        mPreviewView.setVisibility(View.GONE);
    }

    /**
     * Tap-to-focus works only in the video ready state, on API 14 and up, with an open camera. The
     * camera is locked to change parameters and unlocked again afterwards unless recording.
     */
    @SuppressLint("NewApi")
    private void submitFocusAreaRect(Rect touchRect) {
        if (mCurrentMode != VIDEO_RECORD) {
            return;
        }

        if (Build.VERSION.SDK_INT < 14 || camera == null) {
            return;
        }

        try {
            camera.lock();
        } catch (RuntimeException ex) {
            VoipLog.e(ex.toString());
        }

        try {
            Camera.Parameters cameraParameters = camera.getParameters();
            if (cameraParameters.getMaxNumFocusAreas() == 0) {
                camera.unlock();
                return;
            }

            Rect focusArea = new Rect();
            // Maps view pixels to the camera's -1000..1000 area space. Example: on a view 1080 px
            // wide, a left of 540 gives 540·2000/1080 - 1000 = 0, the centre, and a left of 0
            // gives -1000.
            focusArea.set(touchRect.left * 2000 / mPreviewView.getWidth() - 1000,
                    touchRect.top * 2000 / mPreviewView.getHeight() - 1000,
                    touchRect.right * 2000 / mPreviewView.getWidth() - 1000,
                    touchRect.bottom * 2000 / mPreviewView.getHeight() - 1000);

            ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
            focusAreas.add(new Camera.Area(focusArea, 1000));
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            cameraParameters.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
            cameraParameters.setFocusAreas(focusAreas);
            camera.setParameters(cameraParameters);
            camera.autoFocus(null);
        } catch (RuntimeException ex) {
            VoipLog.e(ex);
        }

        try {
            if (mCurrentMode != VIDEO_RECORDING) {
                camera.unlock();
            }
        } catch (RuntimeException ex) {
            VoipLog.e(ex.toString());
        }
    }

    /**
     * Enters VIDEO_RECORDING before configuring, so a missing camera can use the normal finish
     * path to reset the UI. The MediaRecorder calls follow its required order: camera and sources,
     * output format, encoders and parameters, output file and surface, then prepare and start.
     * Exceptions are only logged.
     */
    @SuppressLint("NewApi")
    private void startRecordVideo() {
        mFilePath = null;
        if (mCurrentMode == VIDEO_RECORDING) {
            VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "You are under video recording status, can't do startRecordVideo!");
            return;
        }
        changeMode(VIDEO_RECORDING);

        if (camera == null) {
            DialogUtils.showNormalDialog(getActivity(), "", GlobalData.app().getString(2131296754),
                    2131296508, 0, null, null);
            changeMode(VIDEO_RECORD_FINISHED);
        } else {
            try {
                mMediaRecorder = new MediaRecorder();
                mMediaRecorder.reset();
                mMediaRecorder.setCamera(camera);
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // The profile only supplies the codec and frame rate; size and bitrate are fixed
                // below. Densities above xhigh ask for the 720p profile and others for 480p, with
                // the low profile used if the lookup throws.
                int quality = CamcorderProfile.QUALITY_480P;
                if (metrics.densityDpi > DisplayMetrics.DENSITY_XHIGH) {
                    quality = CamcorderProfile.QUALITY_720P;
                }
                CamcorderProfile profile;
                try {
                    profile = CamcorderProfile.get(quality);
                } catch (RuntimeException e) {
                    VoipLog.e(e);
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
                }
                mMediaRecorder.setAudioChannels(1);
                mMediaRecorder.setAudioEncodingBitRate(12200);
                // Format 1 is THREE_GPP. Audio is mono AAC at 8 kHz and 12.2 kbps.
                mMediaRecorder.setOutputFormat(1);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mMediaRecorder.setVideoEncoder(profile.videoCodec);
                mMediaRecorder.setAudioSamplingRate(8000);
                mMediaRecorder.setVideoEncodingBitRate(2000000);
                mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
                mMediaRecorder.setMaxDuration((int)MAX_VIDEO_DURATION);
                mMediaRecorder.setVideoSize(640, 480);
                setOrientationHint();

                mFilePath = AttachmentUtils.newVideoFilePath();
                mMediaRecorder.setOutputFile(mFilePath);
                mMediaRecorder.setPreviewDisplay(mPreviewView.getHolder().getSurface());

                mMediaRecorder.setOnErrorListener(this);
                // Reaching the 60 s cap finishes and sends the video as if the user had released.
                mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                            changeMode(VIDEO_RECORD_FINISHED);
                            ToastUtils.showToast(getActivity(), 2131297122);
                        }
                    }
                });

                mMediaRecorder.prepare();
                mMediaRecorder.start();
            } catch (Exception ex) {
                VoipLog.e(ex);
            }
        }
    }

    /**
     * Stops and releases the recorder and the camera, logging a failed stop. The finally block
     * runs the release steps even when stop throws.
     */
    private void stopMediaRecorder() {
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder.stop();
            }
        } catch (Exception ex) {
            VoipLog.e(ex);
        } finally {
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
            }
            mMediaRecorder = null;
            releaseCamera();
        }
    }

    /**
     * Detaches the error listener and the preview before stop, so onError does not run during it,
     * and logs every exception from stop. Because the return is inside finally, the result is
     * always the doEndRecord duration check of the written file, taken after the recorder and
     * camera are released.
     */
    private boolean stopRecordVideo() {
        boolean effectiveVideo;
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder.setOnErrorListener(null);
                mMediaRecorder.setPreviewDisplay(null);
                try {
                    mMediaRecorder.stop();
                } catch (IllegalStateException e) {
                    VoipLog.v(e.toString());
                } catch (RuntimeException e) {
                    VoipLog.v(e.toString());
                } catch (Exception e) {
                    VoipLog.v(e.toString());
                }
            }
        } catch (IllegalStateException ex) {
            VoipLog.e(ex);
        } finally {
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
            }

            mMediaRecorder = null;

            effectiveVideo = doEndRecord();
            releaseCamera();
            return effectiveVideo;
        }
    }

    /**
     * Rotation recorded in the file: 90 for the front camera on devices matched by isHtcDevice,
     * otherwise the camera's sensor orientation.
     */
    @SuppressLint("NewApi")
    private void setOrientationHint() {
        if (isHtcDevice() && mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mMediaRecorder.setOrientationHint(90);
        } else {
            Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(mCurrentCamera, mCameraInfo);
            mMediaRecorder.setOrientationHint(mCameraInfo.orientation);
        }
    }

    /**
     * Opens the front camera and sizes the preview 300 ms after the panel opens, stops audio
     * playback off the UI thread, and scrolls to the end.
     */
    private void showRecordFunc() {
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                mCurrentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;
                setCamera(mCurrentCamera);
                onCameraPreview();
            }
        }, 300);
        ThreadPool.runOnPool(new Runnable()
        {
            @Override
            public void run() {
                AudioTalkMediaPlayer.getInstance().stop();
            }
        });

        moveToLast();

        VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "showRecordFunc is called");
    }

    /**
     * Builds a video message on a pool thread. A mini-kind thumbnail is saved as JPEG, then the
     * video attachment and the thumbnail attachment are set in that order. The message gets type
     * 4, outbound status 1 and message status -1, and the upload starts only if the insert returns
     * a positive value.
     */
    private void constructVideoMessage(final String videoLocalPath) {
        ThreadPool.runOnPool(new Runnable()
        {
            @Override
            public void run() {
                ChatMessage chat = new ChatMessage(false);
                chat.setTarget(mTarget);
                chat.setBuddyType(mBuddyType);
                chat.setSender(VTAccountManager.getInstance().getVoipIdAsLong());
                chat.setMsgType(4);
                chat.setOutboundStatus(1);
                chat.setMsgStatus(-1);

                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoLocalPath, MediaStore.Images.Thumbnails.MINI_KIND);

                String thumbImageLocalFile = ImageUtils.saveToLocal(bitmap, AttachmentUtils.newFilePath(".jpeg"));
                File file = new File(thumbImageLocalFile);
                if (!file.exists()) {
                }

                List<Attachment> attachments = new ArrayList<Attachment>();
                Attachment att = new Attachment();
                att.localPath = thumbImageLocalFile;
                att.mimeType = AttachmentUtils.getMimeType(2, att.localPath);
                att.width = bitmap.getWidth();
                att.height = bitmap.getHeight();

                Attachment attVideo = new Attachment();
                attVideo.localPath = videoLocalPath;
                attVideo.mimeType = AttachmentUtils.getMimeType(4, attVideo.localPath);
                File videoFile = new File(attVideo.localPath);
                attVideo.fileSize = (int)videoFile.length();
                attachments.add(attVideo);
                attachments.add(att);

                chat.setContent(attachments);

                if (ChatMessageDao.getInstance(false).insert(chat) > 0) {
                    ChatManager.getInstance().startUploadVideoMessage(chat);
                } else {
                    VoipLog.w("MessageFeedsFragment_sub_tag_message_record", "ChatMessageDao.getInstance().insert failed: msg=" + chat.toString());
                }
            }
        });
    }

    /**
     * Sends the audio clip on a pool thread and rejects clips under 0.5 s with a toast. The
     * duration is rounded half down as ceil(len/1000 - 0.5), so 1500 ms gives 1 s, 1501 ms gives 2
     * s, and 2300 ms gives 2 s.
     */
    private void constructAudioMessage() {
        ThreadPool.runOnPool(new Runnable()
        {
            @Override
            public void run() {
                if ((mAudioRecord.getAudioLen() / 1000.0f) < 0.5) {
                    VoipLog.v("AudioLen ceil=" + Math.ceil(mAudioRecord.getAudioLen() / 1000.0f));
                    ToastUtils.showToast(GlobalData.app(),
                            2131296827);
                } else {
                    ChatMessage chat = new ChatMessage(false);
                    chat.setTarget(mTarget);
                    chat.setBuddyType(mBuddyType);
                    chat.setSender(VTAccountManager.getInstance().getVoipIdAsLong());
                    chat.setMsgType(3);
                    chat.setOutboundStatus(1);

                    Attachment att = new Attachment();
                    att.localPath = mAudioRecord.getAudioPath();
                    att.duration = (int)Math.ceil((mAudioRecord.getAudioLen() / 1000.0f) - 0.5);

                    VoipLog.v("AudioLen audioLen=" + mAudioRecord.getAudioLen() / 1000.0f);
                    VoipLog.v("AudioLen ceil=" + Math.ceil(mAudioRecord.getAudioLen() / 1000.0f));
                    VoipLog.v("AudioLen duration=" + att.duration);

                    att.mimeType = AttachmentUtils.getMimeType(3, att.localPath);
                    chat.setContent(att);

                    if (ChatMessageDao.getInstance(false).insert(chat) > 0) {
                        ChatManager.getInstance().startUploadAudioMessage(chat);
                    } else {
                        VoipLog.w("MessageFeedsFragment_sub_tag_message_record", "ChatMessageDao.getInstance().insert failed: msg=" + chat.toString());
                    }
                }
            }
        });
    }

    /**
     * Shared gesture for both record buttons. Down arms a delayed start. A move after 200 ms of
     * hold starts recording if the finger stayed within 30 px and otherwise returns false. While
     * recording, moving outside the button switches to cancel styling. Release cancels if outside,
     * or for video if held under a second; otherwise it finishes.
     */
    protected final boolean onTouchVideoEvent(final View view, final MotionEvent event, final boolean isVideo) {
        boolean result = true;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mRecordTouchDownTime = System.currentTimeMillis();
                mRecordTouchDownX = event.getRawX();
                mRecordTouchLastRawX = mRecordTouchDownX;
                // The runnable is rebuilt on every press with a copy of that press's event, and it
                // checks drift against the latest finger position.
                if (recordModeRunnable != null) {
                    GlobalData.globalUIHandler.removeCallbacks(recordModeRunnable);
                }
                final MotionEvent downEvent = MotionEvent.obtain(event);
                recordModeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Compares the latest raw X with the raw X at the press, so a drift of 30
                        // px or more by the time this runs leaves recording unstarted. Example:
                        // pressed at 400, a finger now at 425 starts recording and one at 435 does
                        // not.
                        if (Math.abs(mRecordTouchLastRawX - mRecordTouchDownX) < 30) {
                            setIsInRecordMode(isVideo, view, downEvent);
                        }
                    }
                };

                GlobalData.globalUIHandler.postDelayed(recordModeRunnable, 210);
                break;
            case MotionEvent.ACTION_UP:
                if (recordModeRunnable != null) {
                    GlobalData.globalUIHandler.removeCallbacks(recordModeRunnable);
                }
                if (isInRecordingMode()) {
                    if (isVideo) {
                        if (isInViewCancelArea(view, (int)event.getRawX(), (int)event.getRawY())) {
                            changeMode(VIDEO_RECORD_CANCELED);
                        } else {
                            VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "Video record action duration: " + (System.currentTimeMillis() - startVideoRecord));
                            if ((System.currentTimeMillis() - startVideoRecord) < MIN_VIDEO_ACTION_DURATION) {
                                changeMode(VIDEO_RECORD_CANCELED);
                                ToastUtils.showToast(GlobalData.app(), 2131296690);
                            } else {
                                changeMode(VIDEO_RECORD_FINISHED);
                            }
                        }
                    } else {
                        // The audio recorder gets the release event first; the mode then decides
                        // whether the clip is kept or cancelled.
                        mAudioRecord.onTouch(view, event);
                        if (isInViewCancelArea(view, (int)event.getRawX(), (int)event.getRawY())) {

                            changeMode(AUDIO_RECORD_CANCELED);
                        } else {
                            changeMode(AUDIO_RECORD_FINISHED);
                            VoipLog.v("MessageFeedsFragment_sub_tag_message_record", "AUDIO_RECORD_FINISHED");
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mRecordTouchLastRawX = event.getRawX();
                // A zero down time or down X, left by resetActionMoveParams, is refilled from this
                // move.
                if (mRecordTouchDownTime == 0) {
                    mRecordTouchDownTime = System.currentTimeMillis();

                }

                if (mRecordTouchDownX == 0) {
                    mRecordTouchDownX = event.getX();
                }

                if (System.currentTimeMillis() - mRecordTouchDownTime >= RECORD_DOWN_TIME) {
                    if (isReadyToRecord()) {
                        // Both the delayed runnable and this branch can call setIsInRecordMode.
                        // The first call leaves the ready state, so the second fails
                        // isReadyToRecord and does nothing.
                        if (Math.abs(event.getX() - mRecordTouchDownX) < 30) {
                            setIsInRecordMode(isVideo, view, event);
                        } else {
                            result = false;
                        }
                    } else {//正在录音、录视频
                        if (isVideo) {
                            moveRecordingBarAction(view, (int)event.getRawX(), (int)event.getRawY());
                            if (isInViewCancelArea(view, (int)event.getRawX(), (int)event.getRawY()) && isInRecordingMode()) {
                                mActionInfoText.setText(2131296867);
                                mVideoMessageRecordBtn.setBackgroundResource(2130838207);
                            } else {
                                mActionInfoText.setText(2131296396);
                                mVideoMessageRecordBtn.setBackgroundResource(2130838209);
                            }
                        } else {
                            moveRecordingBarAction(view, (int)event.getRawX(), (int)event.getRawY());
                            if (isInViewCancelArea(view, (int)event.getRawX(), (int)event.getRawY()) && isInRecordingMode()) {
                                mActionInfoText.setText(2131296866);
                                mAudioMessageRecordBtn.setBackgroundResource(2130838212);
                            } else {
                                mActionInfoText.setText(2131296395);
                                mAudioMessageRecordBtn.setBackgroundResource(2130838214);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Starts recording once. It removes the delayed starter and locks the pager. In video mode it
     * starts the recorder; in audio mode it hands the press to the audio recorder as a down event
     * and enters AUDIO_RECORDING. mStartTime is set afterwards for the countdown.
     */
    private void setIsInRecordMode( boolean isVideo, View view, MotionEvent event) {
        if (recordModeRunnable != null) {
            GlobalData.globalUIHandler.removeCallbacks(recordModeRunnable);
        }
        if (isReadyToRecord()) {
            mRecordPager.setScrollable(false);
            if (mCurrentMode == VIDEO_RECORD) {
                startVideoRecord = System.currentTimeMillis();
                startRecordVideo();
                mStartTime = System.currentTimeMillis();
            } else if (mCurrentMode == AUDIO_RECORD) {
                event.setAction(MotionEvent.ACTION_DOWN);
                mAudioRecord.onTouch(view, event);
                changeMode(AUDIO_RECORDING);
                mStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * The recording states accept release and cancel; the ready check below is what must hold
     * before a new recording starts.
     */
    private boolean isInRecordingMode() {
        return (mCurrentMode == VIDEO_RECORDING || mCurrentMode == AUDIO_RECORDING);
    }

    private boolean isReadyToRecord() {
        return (mCurrentMode == AUDIO_RECORD || mCurrentMode == VIDEO_RECORD);
    }

    private boolean isUnderAudioRecord() {
        return mCurrentMode == AUDIO_RECORD;
    }

    private boolean isUnderVideoRecord() {
        return mCurrentMode == VIDEO_RECORD;
    }

    /**
     * Audio recorder tied to this fragment. Once recording initializes, it starts the amplitude
     * polling loop on mHandler; its other callbacks do nothing here.
     */
    public class ComposeMessageAudioRecord extends MLAudioRecord {

        public ComposeMessageAudioRecord(
                Context context, Handler handler) {
            super(context, handler);
        }

        @Override
        public void onRecordStart() {
        }

        @Override
        public void onRecordInitializationSucceed() {
            super.onRecordInitializationSucceed();
            mHandler.sendEmptyMessage(MESSAGE_CODE_UPDATE_AMP);
        }

        @Override
        public void onRecordInitializationFailed() {
        }

        @Override
        public void onRecordInitializationCancelled() {
        }

        @Override
        public void onEndingRecord() {
        }

        @Override
        public void onRecordFinished() {
        }

        @Override
        public void onRecordFailed() {
        }

        /**
         * Audio files go in the audio attachment directory, named from the current day in yyyyMMdd
         * form with .spx, passed through getUniqueFileName.
         */
        @Override
        public String creatAudioPath() {
            return CommonUtils.getUniqueFileName(AttachmentUtils.makeDirsIfNeeded(3),
                    DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString() + ".spx");
        }
    }
}
