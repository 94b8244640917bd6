/*
 * Abstract base view for an in-call screen that holds the call UI shared by its subclasses: the
 * slide-to-answer lock area for incoming calls, the top bar and operation panel with their fade
 * animations, the in-call chat list, magic-emotion playback and photo selection. The host drives
 * it through onCreate, onViewCreated, init, onResume, onPause and onDestroy. Subclasses assign
 * mRootView, call initViewAnimator and initBounceAnimator before the lock area is used, and
 * implement the abstract hooks such as rotateAnimationChangeMode, passInfoToRemote and hangupCall.
 * Call-state updates, proximity readings, size changes and mode switches arrive as messages on
 * mHandler, so their handling runs in order on one looper. Chat messages come in through
 * mMsgChangeListener, which filters them by target and buddy type into mMsgMap and mMagicQueue
 * before it redraws the list or plays the next magic animation.
 */
package com.mi.vtalk.business.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.mi.vtalk.R;
import com.mi.vtalk.business.Receiver.BatteryReceiver;
import com.mi.vtalk.business.adapter.ChatViewDataAdapter;
import com.mi.vtalk.business.adapter.HorizontalRecyclerViewAdapter;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.database.ChatMessageDao;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.fragment.FragmentDataListener;
import com.mi.vtalk.business.manager.ChatMsgAsyncTaskManager;
import com.mi.vtalk.business.manager.MagicResManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.manager.VersionManager;
import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.business.utils.AttachmentUtils;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.Constants;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.HttpDownloader;
import com.mi.vtalk.business.utils.ImageUtils;
import com.mi.vtalk.business.utils.KeyboardUtils;
import com.mi.vtalk.business.utils.MyOrientationDetector;
import com.mi.vtalk.business.utils.NetAvailableUtils;
import com.mi.vtalk.business.utils.NetworkStatusManager;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.StatisticWorkerKey;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.utils.VoipMediaUtils;
import com.mi.vtalk.business.utils.VoipSDKkit;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;
import com.mi.vtalk.controller.AssistController.MediaButtonInterface;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.VtalkEventController;
import com.mi.vtalk.engine.EnginePluginManager;
import com.mi.vtalk.engine.EngineTypeUtils;
import com.mi.vtalk.engine.MiEngineAdapter;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.preference.SettingsPreferenceUtils;
import com.mi.vtalk.upload.PhotoUploadTask;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCallView extends RelativeLayout implements SensorEventListener,
        FragmentDataListener, MagicResManager.MagicStatusUpdateCallback, MediaButtonInterface.IKeyCallback {
    private static final String TAG = "BaseCallView";

    /**
     * Sets the bounce animator's range: its value sweeps from -π to 2π, so each icon's curve in
     * initBounceAnimator is written in radians of that sweep.
     */
    public static final float LOCK_X_SCALE = (float) Math.PI;
    public static final float EXTRA_LOCK_X_SCALE = (float) Math.PI;
    public static final float LOCK_ICON_SCALE_SIZE = 1.2f;
    public static final int TOP_PANEL_HEIGHT = DisplayUtils.dip2px(45f);
    public static final int OP_PANEL_HEIGHT = DisplayUtils.dip2px(180f);
    /**
     * Peak bottom margins for the bounce curves. In video mode the refuse icon uses the low
     * height, the video icon the high one and the audio icon the medium one; in voice mode the
     * refuse and audio icons both use the high one.
     */
    public static final int LOCK_Y_LOW_HEIGHT = DisplayUtils.dip2px(8f);
    public static final int LOCK_Y_MEDIUM_HEIGHT = DisplayUtils.dip2px(16f);
    public static final int LOCK_Y_HIGH_HEIGHT = DisplayUtils.dip2px(32f);
    /**
     * Drag distance at which releasing a lock icon fires its click. The drag is capped at 3.8
     * times this value, and the icon fades between 1 and 4 times it.
     */
    public static final int LOCK_MAX_HEIGHT = DisplayUtils.dip2px(48f);
    public static final int LOCK_MOVE_HEIGHT = DisplayUtils.dip2px(48f);
    /**
     * Base edge of a lock icon. The scale animators multiply it, so at the 1.2 peak a 63.33dp icon
     * grows to about 76dp.
     */
    public static final int LOCK_ICON_SIZE = DisplayUtils.dip2px(63.33f);
    /**
     * Upward drag over which the tip text fades from opaque to clear; at 20dp of drag its alpha is
     * 0.5.
     */
    public static final int LOCK_MOVE_TIPS_HEIGHT = DisplayUtils.dip2px(40f);

    /**
     * Handler message codes. ROTATE_ANIMATION_CHANGE_MODE is sent by doSwitchCallMode and leads to
     * the subclass's rotateAnimationChangeMode.
     */
    protected static final int ROTATE_ANIMATION_CHANGE_MODE = 100;
    /**
     * Duration in ms of the fades of the top bar and the operation panel.
     */
    protected static final int ANIMATION_TIME = 100;
    protected static final int SCALE_ANIMATION_TIME = 400;
    protected static final int REMOTE_INVITE_CANCEL_ANIMATION_TIME = 400;
    protected static final int MOVE_ANIMATION_TIME = 800;
    /**
     * One bounce sweep from -π to 2π takes 1400 ms, so a shift of π/2 in a curve equals about 233
     * ms.
     */
    protected static final int LOCK_ANIMATION_TIME = 1400;
    /**
     * The ellipsis countdown runs 60 s and ticks every 500 ms, 120 ticks in all, and each tick
     * advances the dot count in the status text.
     */
    public static final int ELLIPSIS_TIME = 1000 * 60;
    public static final int ELLIPSIS_INTERVAL = 500;
    public static final int CHECK_NETWORK_QUALITY_PERIOD = 10000;
    /**
     * Delay after which mOpPanelHiddenRunnable hides all buttons once the operation panel has
     * appeared in video mode.
     */
    public static final int HIDE_OP_PANEL_DELAY_TIME = 6 * 1000;
    /**
     * mHandler handles this code by marking the call as auto hung up and calling hangupCall.
     */
    protected static final int AUTO_HANGUP =  300;
    /**
     * Sent by onSensorChanged with a 1500 ms delay, so only the last proximity reading in a burst
     * reaches updateModeByProximityValue.
     */
    public static final int MSG_ON_PROXIMITY_CHANGED = 301;
    public static final int MSG_ON_REMOTE_INVITE_CANCEL = 400;
    /**
     * Posted by onSizeChanged, so setChatView runs after the new size is applied.
     */
    public static final int MSG_SHOW_LIST_VIEW = 501;
    protected static final int MSG_VIEW_MODE_CHANGE = 101;
    protected static final int MSG_SHOW_REMOTE_SCREEN_STREAM = 102;
    protected static final int MSG_RECOVER_REMOTE_STREAM_AFTER_SCREEN = 103;

    /**
     * Bit flags combined in mFixedTypeCode. updateFixedTv shows the lowest set bit, so the ringing
     * traffic tip wins over the speaking traffic tip, which wins over the change-mode tip.
     */
    protected static final int FIXED_TYPE_GONE = 0;
    protected final static int FIXED_TYPE_ON_TRAFFIC_RING = 1;
    protected final static int FIXED_TYPE_ON_TRAFFIC_SPEAKING = 2;
    protected final static int FIXED_TYPE_CHANGE_MODE = 4;

    protected static final int SEND_MSG_CHAR_LIMIT = 50;

    protected final int SELECT_MAX_PHOTO = 6;
    public static final String LOCAL = "localView";
    public static final String FREE = "free";

    /**
     * Values for mCreationCode. TYPE_RECREATE_AFTER_FINISH makes onSpeaking skip the mode toast
     * and leave the traffic-tip flag alone.
     */
    public static final int TYPE_CREATE_FOR_NEW_CALL = 0;
    public static final int TYPE_RECREATE_AFTER_FINISH = 1;
    public static final int TYPE_CREATE_FOR_SINGLE_TO_GROUP = 2;

    static int i = 0;

    protected int mCreationCode = TYPE_CREATE_FOR_NEW_CALL;
    protected View mRootView;
    /**
     * Single-message view shown in place of the full chat list when mShowListViewFlag is false.
     * setChatView swaps in a view taken from the adapter.
     */
    protected View mLastChatView;

    protected View mAboveLayout;
    protected ChatListView mTalkChatview;
    protected View mTextAreaView;
    protected View mOpPanel;
    protected View mAttPanel;
    protected RelativeLayout mForegroundView;
    protected TextView mOpPhotoBtn;
    protected TextView mOpMagicBtn;
    protected TextView mOpScreenBtn;
    protected TextView mOpTextBtn;
    protected SimpleDraweeView mSimpleDraweeView;
    protected TextView mDeleteBtn;
    protected ImageView mMinimizeBtn;
    protected View mPhotoView;
    protected View mAttButtonView;
    protected View mMagicView;
    protected TextView mCancelBtn;
    protected TextView mPhotoBtn;
    protected TextView mSendBtn;
    protected TextView mSendMagicBtn;
    protected TextView mNetworkStatusTv;
    protected TextView mEngineTv;
    protected TextView mTrafficView;
    protected TextView mFixedTv;

    protected ViewGroup mBottomArea;

    protected TextView mBottomLeftTv;
    protected TextView mBottomMiddleTv;
    protected TextView mBottomRightTv;
    protected TextView mCallStatusTv;
    protected TextView mCallNameTv;
    protected EditText mTextEt;
    protected TextView mFreeTV;
    protected TextView mHangUpTV;
    protected ImageView mFreeBtn;
    protected ImageView mHangUpBtn;
    protected TextView mChangeModeTV;
    protected ImageView mChangeModeBtn;
    protected TextView mSwitchTV;
    protected ImageView mSwitchBtn;
    protected ImageView mInviteBtn;
    protected TextView mAttRightBtn;
    /**
     * Id of the attachment tab currently shown as checked; it stays 0 until the first tap handled
     * by mAttClickChangeListener.
     */
    protected int mAttCheckId;

    protected RelativeLayout mFloatContainer;
    // 叠加在灰色背景之上的模糊图片
    protected ImageView mAvatarBlurIv;

    protected View mLockContainer;
    protected View mRefuseArea;
    protected ImageView mRefuseArrowIv;
    protected ImageView mRefuseIv;
    protected TextView mRefuseTv;
    protected TextView mRefuseTipsTv;
    protected View mVideoArea;
    protected ImageView mVideoArrowIv;
    protected ImageView mVideoIv;
    protected TextView mVideoTv;
    protected TextView mVideoTipsTv;
    protected View mAudioArea;
    protected ImageView mAudioArrowIv;
    protected ImageView mAudioIv;
    protected TextView mAudioTv;
    protected TextView mAudioTipsTv;

    protected View mCallTopContainer;
    protected View mCallTopInfoTv;

    /**
     * Raw screen coordinates of the touch that began a lock drag and of the latest move. Their
     * vertical difference becomes the icon's extra bottom margin.
     */
    protected float mXDownInScreen;
    protected float mYDownInScreen;
    protected float mXInScreen;
    protected float mYInScreen;
    /**
     * Bottom margin of the dragged icon at touch-down, the base to which the drag offset is added.
     */
    protected int mInitBottomMargin;

    /**
     * True when this side did not place the call, so the slide-to-answer lock area is used; set in
     * onCreate.
     */
    protected boolean mIsLockScreen;
    protected ValueAnimator mBounceAnimator;
    protected ValueAnimator mScaleInAnimator;
    protected ValueAnimator mScaleOutAnimator;
    protected ValueAnimator mMoveUpAnimator;

    /**
     * Created lazily by the show and hide bar methods and then reused. The mode-switch and
     * attachment-panel paths cancel the two out animators when they are started.
     */
    protected ValueAnimator mInAnimator;
    protected ValueAnimator mOutAnimator;
    protected ValueAnimator mTopInAnimator;
    protected ValueAnimator mTopOutAnimator;
    protected AnimatorSet mAnimatorSet;
    protected ObjectAnimator mMsgFadeAnimator;

    protected boolean mIsInitBlur;

    /**
     * Asks the next bar animation to shift the small views through moveSmallView; each show or
     * hide clears it when it finishes.
     */
    protected boolean mIsMoveBottom;
    protected boolean mIsMoveTop;

    /**
     * Set of FIXED_TYPE_* flags currently asking for the fixed tip; only updateFixedTv changes it,
     * and it does so on the global UI handler.
     */
    protected int mFixedTypeCode = FIXED_TYPE_GONE;

    /**
     * Set in onDestroy so the message-loading task drops a result that arrives after the view is
     * gone.
     */
    private boolean isDestory = false;

    protected RecyclerView mPhotoRecyclerView;
    protected ImageView mAttBtn;
    protected HorizontalRecyclerViewAdapter mPhotoRecyclerViewAdapter;
    protected RecyclerView magicRecyclerView;
    /**
     * Created in onCreate and set to null in onDestroy.
     */
    protected MagicResManager magicResManager;

    protected float[] mAccValues = null;
    protected float[] mMagValues = null;
    protected float[] mR = new float[16];
    protected float[] mI = new float[16];
    protected float[] mOrientations = new float[3];
    /**
     * Runs HIDE_OP_PANEL_DELAY_TIME after setupTimerForHideOpPanel(true) and hides both bars with
     * animation. setupTimerForHideOpPanel removes any pending copy first, so only one is queued.
     */
    Runnable mOpPanelHiddenRunnable = new Runnable() {
        @Override
        public void run() {
            VoipLog.d(TAG, "mOpPanelHiddenRunnable");
            hideAllBtns(true);
        }
    };

    /**
     * One listener per lock target, each bound to its own area, icon, label, arrow and tip text;
     * created in initLockContainer.
     */
    protected MyTouchListener mAudioTouchListener;
    protected MyTouchListener mVideoTouchListener;
    protected MyTouchListener mRefuseTouchListener;

    /**
     * Media engine taken from CallStateManager. It can stay null, so most uses check it first.
     */
    protected MiEngineAdapter mEngineAdapter;

    protected CallStateManager mCallStateManager;
    /**
     * Countdown that animates trailing dots on mCallStatusTv using mEllipsisMsg; created in
     * onViewCreated and cancelled in onDestroy.
     */
    protected CountDownTimer mEllipsisTimer;
    protected String mEllipsisMsg;

    /**
     * Current bar state. The show and hide methods return early when the state already matches, so
     * repeated calls do not restart animations.
     */
    protected boolean mIsTopBarShowing = true;
    protected boolean mIsBottomBarShowing = true;
    /**
     * Whether both bars are hidden as a unit. hideAllBtns(boolean) toggles it with animation;
     * showAllBtns and hideAllBtns() change it without animation.
     */
    protected boolean mIsHideAllBtns;
    protected int mNetworkQuality = 1;

    protected SensorManager mSensorManager;
    protected int mCurrentNetworkType;
    /**
     * Chat messages of this call keyed by message key, so a newer copy of the same message
     * replaces the older one.
     */
    protected ConcurrentHashMap<String, ChatMessage> mMsgMap = new ConcurrentHashMap<String, ChatMessage>();
    /**
     * Magic-emotion messages waiting to play; playMagic takes them one at a time.
     */
    protected Queue<ChatMessage> mMagicQueue = new LinkedList<ChatMessage>();

    /**
     * Last JSON built by notifyNetworkToRemote; it is rebuilt on each send.
     */
    protected JSONObject mPassInfo = new JSONObject();

    /**
     * Inferred from the view height in onSizeChanged, where a shrink is taken to mean the soft
     * keyboard opened.
     */
    protected boolean mIsKeyboradShown = false;
    protected boolean mHasStartTimer = false;
    /**
     * Chooses between the full chat list (true) and the single-message view (false) in
     * setChatView.
     */
    private boolean mShowListViewFlag = false;

    /**
     * Created at most once by loadMsgFromDb and cancelled in onDestroy if it is still running.
     */
    AsyncTask<Void, Void, List<ChatMessage>> mLoadMsgTask;
    /**
     * True while a non-text attachment tab is chosen, so a height increase from the keyboard
     * closing keeps the single-message view.
     */
    private boolean mExceptTxtBtnClickFlag = false;
    /**
     * Voip id of the user shown in the large video view. onViewCreated restores it from
     * CallStateManager and falls back to the own id; onDestroy saves it back.
     */
    protected String mVuidOfLargeView = "";

    /**
     * Floating video views keyed by a string; doSwitchCallMode asks each one to prepare before the
     * mode animation.
     */
    protected Map<String, BaseFloatView> mFloatViews = new ConcurrentHashMap<String, BaseFloatView>();

    /**
     * Set once a mode-switch animation has been dispatched.
     */
    protected boolean mIsRotating = false;

    private MyOrientationDetector mMyOrientationDetector;

    /**
     * The creation code is one of the TYPE_CREATE_* values; in the code here it only changes how
     * onSpeaking reports the start of speaking.
     */
    public BaseCallView(Context context, AttributeSet attrs, int creationCode) {
        super(context, attrs);
        mCreationCode = creationCode;
    }

    public void setExceptTxtBtnClickFlag(boolean flag) {
        mExceptTxtBtnClickFlag = flag;
    }

    public boolean getExceptTxtBtnClickFlag() {
        return mExceptTxtBtnClickFlag;
    }

    public void setShowListViewFlag(boolean flag) {
        mShowListViewFlag = flag;
    }

    public void updateTrafficInfo(String info) {
        mTrafficView.setText(info);
    }

    /**
     * Shows the traffic monitor together with the battery view that shares its parent, and does
     * nothing if the monitor is already visible.
     */
    public void showMonitorTraffic() {
        if (mTrafficView.getVisibility() == View.GONE) {
            mTrafficView.setVisibility(View.VISIBLE);
            // 同时显示电量信息
            ((View) mTrafficView.getParent()).findViewById(R.id.battery_root).setVisibility(View.VISIBLE);
        }
    }

    public void hideMonitorTraffic() {
        if (mTrafficView.getVisibility() == View.VISIBLE) {
            mTrafficView.setVisibility(View.GONE);
            // 同时隐藏电量信息
            ((View) mTrafficView.getParent()).findViewById(R.id.battery_root).setVisibility(View.GONE);
        }
    }

    /**
     * 执行UI转换动画之前的预处理流程
     * @param isVideo 当前是否是视频模式
     */
    protected void cancelAnimationBeforeChangeMode(boolean isVideo) {
        // Only video mode auto-hides the bars. Here the hide timer is stopped and any running
        // fade-outs are cancelled, so the bars stay visible through the mode animation. isStarted
        // also covers an animator still in its start delay and exists from API 14; older releases
        // fall back to isRunning.
        if (isVideo) {
            setupTimerForHideOpPanel(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    ? mOutAnimator.isStarted() : mOutAnimator.isRunning()) {
                mOutAnimator.cancel();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    ? mTopOutAnimator.isStarted() : mTopOutAnimator.isRunning()) {
                mTopOutAnimator.cancel();
            }
        }
    }

    /**
     * 执行UI转换动画之后的收尾流程
     * @param isVideo 当前是否是视频模式
     */
    protected void setupAnimationAfterChangeMode(boolean isVideo) {
        // After the switch, video mode restarts the auto-hide timer. Voice mode never hides the
        // bars, so both are forced visible and opaque and the delete button is hidden.
        if (isVideo) {
            setupTimerForHideOpPanel(true);
        } else {
            if (mDeleteBtn.getVisibility() == View.VISIBLE) {
                mDeleteBtn.setVisibility(View.GONE);
            }
            if (mOpPanel.getVisibility() == View.GONE) {
                mOpPanel.setVisibility(View.VISIBLE);
                mOpPanel.setAlpha(1.0f);
            }
            if (mCallTopContainer.getVisibility() == View.GONE) {
                mCallTopContainer.setVisibility(View.VISIBLE);
                mCallTopContainer.setAlpha(1.0f);
            }
        }
    }

    /**
     * 切换至互动框
     * @param isVideo 当前是否是视频模式
     */
    private void switchOpPanelToAttPanel(boolean isVideo) {
        // Cancelling the fade-outs fires their cancel callbacks, which hide the panel and the top
        // bar. Alpha is then reset to 1, so the next show does not start from transparent.
        if (isVideo) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? mOutAnimator.isStarted()
                    : mOutAnimator.isRunning()) {
                mOutAnimator.cancel();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? mTopOutAnimator.isStarted()
                    : mTopOutAnimator.isRunning()) {
                mTopOutAnimator.cancel();
            }
            if (mOpPanel.getVisibility() == View.GONE) {
                mOpPanel.setAlpha(1.0f);
            }
            if (mCallTopContainer.getVisibility() == View.GONE) {
                mCallTopContainer.setAlpha(1.0f);
            }
        }
        // The operation panel and the top bar give way to the attachment panel.
        hideOpPanel();
        hideTopBar(false);
        mAttPanel.setVisibility(View.VISIBLE);
    }

    /**
     * 接收远端分享数据流，待子类实现
     */
    protected void onShowRemoteScreenStream() {
    }

    /**
     * 分享结束后恢复远端数据流，待子类实现
     */
    protected void onRecoverRemoteStreamAfterScreen() {
    }

    /**
     * 具体的切换动画流程
     */
    private void doSwitchCallMode() {
        // The statistic key names the target mode: from video it counts a switch to audio,
        // otherwise a switch to video, split by group or one-to-one call.
        boolean isVideo = mCallStateManager.isVideo();
        if (isVideo) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times",
                    mCallStateManager.isGroupTalk() ? StatisticWorkerKey.T1_GROUP_BTN_TURN_AUDIO
                            : StatisticWorkerKey.T1_1V1_BTN_TURN_AUDIO, 1L);
        } else {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times",
                    mCallStateManager.isGroupTalk() ? StatisticWorkerKey.T1_GROUP_BTN_TURN_VIDEO
                            : StatisticWorkerKey.T1_1V1_BTN_TURN_VIDEO, 1L);
        }
        // The mode animation runs only once the engine has started. Otherwise the request is
        // dropped, and a toast appears only in debug or daily builds.
        if (mEngineAdapter != null && mEngineAdapter.hasStarted()) {
            mIsRotating = true;
            cancelAnimationBeforeChangeMode(isVideo);
            for (BaseFloatView floatView : mFloatViews.values()) {
                floatView.updateViewBeforeAnimation(mCallStateManager.isVideo());
            }
            // The animation starts from a handler message, after every float view has been
            // prepared.
            mHandler.sendEmptyMessage(ROTATE_ANIMATION_CHANGE_MODE);
        } else {
            VoipLog.d(TAG, "mEngineAdapter has not started");
            if (Constants.isDebugBuild || Constants.isDailyBuild) {
                VoipLog.d(TAG, "mEngineAdapter is null : " + (mEngineAdapter == null)
                        + " ; is started : " + (mEngineAdapter != null && mEngineAdapter.hasStarted()));
                ToastUtils.showToast(getActivity(), R.string.connect_server_failed);
            }
        }
    }

    protected void switchCallMode() {
        // On mobile data, with the warning still pending and the mobile-call setting on, the user
        // is asked first. Confirming turns the warning off and switches; cancelling does nothing.
        if (mCallStateManager.isNeedWarnTraffic()
                && !NetAvailableUtils.isNetWifiConnected(GlobalData.app())
                && SettingsPreferenceUtils.getStateMobileCall()) {
            V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.tips_traffic);
            builder.setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            mCallStateManager.setNeedWarnTraffic(false);
                            doSwitchCallMode();
                        }
                    })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                }
                            });
            builder.create().show();
        } else {
            doSwitchCallMode();
        }
    }

    protected void actionViewModeChange() {
        // Only acts while a one-to-one or group call is in progress.
        if (mCallStateManager != null && (mCallStateManager.isSpeaking()
                || mCallStateManager.isGroupSpeaking())) {
            VoipLog.d(TAG, "actionViewModeChange()");
            // With the keyboard open, it is hidden first and the switch back to the operation
            // panel waits 500 ms for the layout to settle.
            if (mIsKeyboradShown) {
                KeyboardUtils.hideSoftInput(getActivity());
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switchAttPanelToOpPanel();
                    }
                }, 500);
            } else {
                // If no attachment panel was open, a tap in video mode toggles both bars and shows
                // the full chat list.
                if (!switchAttPanelToOpPanel()) {
                    if (mCallStateManager.isVideo()) {
                        hideAllBtns(!mIsHideAllBtns);
                        mLastChatView.setVisibility(View.GONE);
                        mTalkChatview.getListView().setVisibility(View.VISIBLE);
                        setShowListViewFlag(true);
                    }
                }
            }
        }
    }


    protected void initMiEngine() {
        // Takes the engine from CallStateManager and asks it to rebuild one if none exists; the
        // engine can still be null afterwards.
        if (mEngineAdapter == null) {
            mEngineAdapter = mCallStateManager.getEngineAdapter();
            if (mEngineAdapter == null) {
                VoipLog.e(TAG, "init, but mEngineAdapter is null!");
                mCallStateManager.resetEngineAdapter(getActivity());
                mEngineAdapter = mCallStateManager.getEngineAdapter();
            }
        }

        // In video mode the camera starts early, but only before this side has joined; failures
        // are logged and ignored.
        if (mCallStateManager.isVideo() && mEngineAdapter != null && !mEngineAdapter.hasMeJoined()) {
            try {
                mEngineAdapter.startCamera();
            } catch (Exception ex) {
                VoipLog.e(ex);
            }
        }
    }

    /**
     * Rebinds to the engine CallStateManager now holds and refreshes the engine label.
     */
    public void resetMiEngine() {
        mEngineAdapter = mCallStateManager.getEngineAdapter();
        setEngineTv();
    }

    /**
     * Needs mRootView and mCallStateManager, so the subclass must set the root view and onCreate
     * must have run before this is called.
     */
    public void onViewCreated() {
        mAboveLayout = mRootView.findViewById(R.id.above_layout);
        mFloatContainer = (RelativeLayout) mRootView.findViewById(R.id.float_container);

        mForegroundView = (RelativeLayout) mRootView.findViewById(R.id.foreground);

        mSimpleDraweeView = (SimpleDraweeView) mRootView.findViewById(R.id.sdv_draw_magic);

        mFixedTv = (TextView) mRootView.findViewById(R.id.fixed_tv);
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) mFixedTv.getLayoutParams();
        // Centres the fixed tip vertically: half the float view's screen height minus 20dp.
        layoutParams.topMargin = BaseFloatView.SCREEN_HEIGHT / 2 - DisplayUtils.dip2px(20f);
        mFixedTv.setLayoutParams(layoutParams);

        mBottomArea = (ViewGroup) mRootView.findViewById(R.id.bottom_area);
        mBottomLeftTv = (TextView) mRootView.findViewById(R.id.bottom_left);
        mBottomMiddleTv = (TextView) mRootView.findViewById(R.id.bottom_middle);
        mBottomRightTv = (TextView) mRootView.findViewById(R.id.bottom_right);
        mCallStatusTv = (TextView) mRootView.findViewById(R.id.call_status);
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) mCallStatusTv.getLayoutParams();
        layoutParams1.topMargin = GroupFloatView.STATUS_TOP_MARGIN;
        mCallStatusTv.setLayoutParams(layoutParams1);
        mEllipsisTimer = new CountDownTimer(ELLIPSIS_TIME, ELLIPSIS_INTERVAL) {
            @Override
            public void onTick(final long millisUntilFinished) {
                // Counts how many ticks have passed and cycles through 0 to 3 dots. With 59500 ms
                // left, 119 ticks remain, so 120 - 119 = 1 has passed and 1 dot shows; at 57500
                // ms, 5 have passed and 5 % 4 = 1 again.
                int times = (int)(millisUntilFinished / ELLIPSIS_INTERVAL);
                times = (ELLIPSIS_TIME / ELLIPSIS_INTERVAL) - times;
                mCallStatusTv.setText(StringUtils.getGettingString(mEllipsisMsg, times % 4));
            }

            @Override
            public void onFinish() {
            }
        };
        // Falls back to the own voip id when no saved value exists.
        mVuidOfLargeView = mCallStateManager.retrieveSavedStateVuidOfLargeView();
        if (mVuidOfLargeView == null) {
            mVuidOfLargeView = VTAccountManager.getInstance().getVoipId();
        }
    }

    /**
     * Must run before onViewCreated and the lifecycle calls below, which all use the fields set
     * here.
     */
    public void onCreate() {
        mCallStateManager = CallStateManager.getsInstance();
        // An incoming call uses the slide-to-answer lock area.
        mIsLockScreen = !mCallStateManager.getIsCallOut();
        mMyOrientationDetector = new MyOrientationDetector(getContext(), SensorManager.SENSOR_DELAY_UI);
        magicResManager = new MagicResManager();
        magicResManager.setMagicStatusUpdateCallback(this);
        // Registers mHandler for call-state UI messages; onDestroy removes it.
        CallStateManager.getsInstance().addObserverForUpdateUI(mHandler);
    }

    /**
     * While the view is not visible, media-button listening, the orientation detector and the
     * bounce are stopped; onResume restarts all three.
     */
    public void onPause() {
        mCallStateManager.unRegisterMediaButtonListener(this);
        if (mIsLockScreen && mBounceAnimator != null) {
            mBounceAnimator.end();
        }
        mMyOrientationDetector.disable();
    }

    public void onResume() {
        if (mIsLockScreen && mBounceAnimator != null) {
            mBounceAnimator.start();
        }
        mMyOrientationDetector.enable();
        mCallStateManager.registerMediaButtonListener(this);
    }

    public void onStop() {
    }

    /**
     * Detaches from state updates first, then stops the bounce, the message loading and the timer,
     * and finally saves the large-view id so a recreated view can restore it.
     */
    public void onDestroy() {
        CallStateManager.getsInstance().removeObserverForUpdateUI(mHandler);
        if (mIsLockScreen && mBounceAnimator != null) {
            mBounceAnimator.end();
        }
        isDestory = true;
        if (mLoadMsgTask != null && mLoadMsgTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadMsgTask.cancel(true);
        }
        if (mEllipsisTimer != null) {
            mEllipsisTimer.cancel();
        }
        mCallStateManager.saveStateVuidOfLargeView(mVuidOfLargeView);
        // With the manager cleared, playMagic does nothing afterwards.
        magicResManager = null;
    }

    protected boolean isDestory() {
        return isDestory;
    }

    public abstract void onBackPressed();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed here in every state; other keys go to the default handler.
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                VoipLog.v(TAG, "onKeyDown, keyCode=" + keyCode);
                CallState state = mCallStateManager.getCallState();
                // While ringing, either volume key only silences the ringtone and vibration.
                if (state == CallState.RINGING || state == CallState.GROUP_RING) {
                    VoipMediaUtils.getInstance().stopToneAndVibrate();
                } else if ((state == CallState.SPEAKING || state == CallState.GROUP_SPEAKING)
                        && mEngineAdapter != null) {
                    // During a call, volume down at minimum volume mutes the speaker and shows the
                    // top info; the toast is skipped for rapid repeated presses.
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        if (VoipMediaUtils.getInstance().isMinVolume()) {
                            if (!mEngineAdapter.isMuteSpeaker()) {
                                mEngineAdapter.muteSpeaker();
                                mCallTopInfoTv.setVisibility(View.VISIBLE);
                            }
                            if (!CommonUtils.isContinuousPress()) {
                                ToastUtils.showCallToast(getActivity(), R.string.toast_has_mute);
                            }
                        }
                    } else {
                        // Volume up ends any whistle handling and unmutes the speaker.
                        mEngineAdapter.handleWhistle(false);
                        if (mEngineAdapter.isMuteSpeaker()) {
                            mEngineAdapter.unMuteSpeaker();
                            mCallTopInfoTv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;

        }
        return ret;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        VoipLog.d(TAG, "onSizeChanged");
        // A smaller height is read as the keyboard opening and switches to the single-message
        // view. A larger height is read as it closing and returns to the list, unless a non-text
        // attachment tab is active.
        if (h < oldh) {
            mIsKeyboradShown = true;
            setShowListViewFlag(false);
        } else if (h > oldh) {
            mIsKeyboradShown = false;
            if (getExceptTxtBtnClickFlag()) {
                setShowListViewFlag(false);
            } else {
                setShowListViewFlag(true);
            }
            invalidate();
        }
        VoipLog.v(TAG, " h:" + h + " oldh:" + oldh);

        // setChatView is queued through the handler after every size change, whether or not the
        // height changed.
        Message msg = Message.obtain();
        msg.what = MSG_SHOW_LIST_VIEW;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    protected void onSpeaking() {
        // Unless the view was recreated, the ringing traffic tip having been shown means the
        // traffic tip is not shown again.
        if (mCreationCode != TYPE_RECREATE_AFTER_FINISH
                && (mFixedTypeCode & FIXED_TYPE_ON_TRAFFIC_RING) != 0) {
            mCallStateManager.setNeedShowTrafficTip(false);
        }
        // Sends basic info and the network type to the remote side, then enables rotation and
        // reports battery level and charging state to the engine.
        notifyBasicInfoToRemote();
        notifyNetworkToRemote();
        if (mEngineAdapter != null) {
            mEngineAdapter.enableRotation(true);
            mEngineAdapter.setPowerStatus(BatteryReceiver.sPower, BatteryReceiver.sIsCharge);
        }
        updateLocalNetworkInfo(mCurrentNetworkType);
        // Sets the change-mode button image and label for the mode. Video mode shows the
        // camera-switch controls. Voice mode shows the hands-free controls, shows a toast unless
        // the view was recreated, and forces the bars visible without animation.
        if (mCallStateManager.isVideo()) {
            showTopBtns(true);
            mChangeModeBtn.setImageResource(2130837675);
            mChangeModeTV.setText(2131296369);
        } else {
            if (mCreationCode != TYPE_RECREATE_AFTER_FINISH) {
                ToastUtils.showCallToast(getActivity(), 2131297134);
            }
            showTopBtns(false);
            mChangeModeBtn.setImageResource(2130837674);
            mChangeModeTV.setText(2131296370);
            hideAllBtns(false);
        }
        // Shows the chat list, makes the mute indicator match the audio state and starts the call
        // timer.
        mTalkChatview.getListView().setVisibility(View.VISIBLE);
        setShowListViewFlag(true);
        mCallTopInfoTv.setVisibility(mCallStateManager.isAudioMuted() ? View.VISIBLE : View.GONE);
        startTimer();
    }

    /**
     * Applies the saved face-beauty preference to the state manager and to the video packet
     * plugin.
     */
    public void init() {
        setEngineTv();
        if (mCallStateManager != null) {
            mCallStateManager.setIsFaceBeauty(SettingsPreferenceUtils.getStateFaceBeauty());
            EnginePluginManager.getInstance().setVideoPacketPluginOn(mCallStateManager.isFaceBeauty());
        }
    }

    /**
     * Returns null when the view's context is not a FragmentActivity; the dialogs and toasts in
     * this class take their activity from here.
     */
    protected FragmentActivity getActivity() {
        return getContext() instanceof FragmentActivity ?
                (FragmentActivity)getContext() : null;
    }

    protected void setCallElapsedTime(String msg) {
        mCallNameTv.setText(msg);
    }

    /**
     * The engine name label stays visible only in debug and daily builds.
     */
    protected void setEngineTv() {
        mEngineTv = (TextView) mRootView.findViewById(R.id.engine_type);
        mEngineTv.setText(EngineTypeUtils.getInstance().getEngineName());
        if (!Constants.isDailyBuild && !Constants.isDebugBuild) {
            mEngineTv.setVisibility(View.GONE);
        }
    }

    /**
     * Posted to the global UI handler, so callers on any thread can use it.
     */
    protected void updateFixedTv(final int fixedType, final boolean isOn) {
        GlobalData.globalUIHandler.post(new Runnable() {

            @Override
            public void run() {
                int type = 0;
                // Turning on a flag that is already set, or turning off one that is clear, does
                // nothing; turning off the last set flag hides the tip.
                if (isOn) {
                    if ((mFixedTypeCode & fixedType) != 0) {
                        return;
                    }
                    mFixedTypeCode |= fixedType;
                    type = 1;
                } else {
                    if ((mFixedTypeCode & fixedType) == 0) {
                        return;
                    }
                    mFixedTypeCode &= ~fixedType;
                    if (mFixedTypeCode == 0) {
                        mFixedTv.setVisibility(View.GONE);
                        return;
                    }
                }
                /** start search type from low bit */
                while ((mFixedTypeCode & type) == 0) {
                    type = type == 0 ? 1 : type << 1;
                }
                // The scan above finds the lowest set flag. With flags 6 (traffic-speaking and
                // change-mode) it tries 1, then 2, stops at 2 and shows the traffic-speaking tip.
                switch (type) {
                    case FIXED_TYPE_ON_TRAFFIC_RING:
                        mFixedTv.setText(R.string.tips_traffic_ring);
                        mFixedTv.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.icon_attention, 0, 0, 0);
                        mFixedTv.setVisibility(View.VISIBLE);
                        break;
                    case FIXED_TYPE_ON_TRAFFIC_SPEAKING:
                        mFixedTv.setText(R.string.tips_traffic_float);
                        mFixedTv.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.icon_attention, 0, 0, 0);
                        mFixedTv.setVisibility(View.VISIBLE);
                        break;
                    case FIXED_TYPE_CHANGE_MODE:
                        mFixedTv.setText(R.string.changing_mode);
                        mFixedTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        mFixedTv.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Hides the soft keyboard, then toggles both bars with animation, but only if the requested
     * state differs from the current one.
     */
    protected void hideAllBtns(final boolean hide) {
        VoipLog.d(TAG, "hideAllBtns, mIsHideAllBtns=" + mIsHideAllBtns + ", isHide=" + hide);
        HttpDownloader.hideSoftKeyboard(getActivity());

        if (mIsHideAllBtns != hide) {
            mIsHideAllBtns = hide;
            if (hide) {
                hideTopBar(true);
                hideBottomBar(true);
            } else {
                showTopBar(true);
                showBottomBar(true);
            }
        }
    }

    /**
     * Counterparts without animation that act in one direction only.
     */
    protected void showAllBtns() {
        if (mIsHideAllBtns) {
            mIsHideAllBtns = false;
            showTopBar(false);
            showBottomBar(false);
        }
    }

    protected void hideAllBtns() {
        if (!mIsHideAllBtns) {
            mIsHideAllBtns = true;
            hideTopBar(false);
            hideBottomBar(false);
        }
    }

    /**
     * Removing first means repeated calls restart the 6 s countdown instead of queuing several
     * hides.
     */
    protected void setupTimerForHideOpPanel(boolean isStart) {
        mOpPanel.removeCallbacks(mOpPanelHiddenRunnable);
        if (isStart) {
            mOpPanel.postDelayed(mOpPanelHiddenRunnable, HIDE_OP_PANEL_DELAY_TIME);
        }
    }

    /**
     * Re-arms the auto-hide only in video mode and switches to the full chat list.
     */
    protected void showOpPanel() {
        setupTimerForHideOpPanel(mCallStateManager.isVideo());
        setShowListViewFlag(true);
        mLastChatView.setVisibility(View.GONE);
        mTalkChatview.getListView().setVisibility(View.VISIBLE);
        mOpPanel.setVisibility(View.VISIBLE);
    }

    protected void hideOpPanel() {
        setupTimerForHideOpPanel(false);
        mOpPanel.setVisibility(View.GONE);
    }

    /**
     * Returns true only when the attachment panel was open and the operation panel and top bar
     * have replaced it.
     */
    protected boolean switchAttPanelToOpPanel() {
        boolean switched = false;
        if (mAttPanel.getVisibility() == View.VISIBLE) {
            mAttPanel.setVisibility(View.GONE);
            showOpPanel();
            showTopBar(false);
            switched = true;
        }
        return switched;
    }

    /**
     * Fades the panel in over 100 ms. When mIsMoveBottom is set, the small views shift in step,
     * for example by minus half of sMoveBottomMargin at value 0.5.
     */
    protected void showBottomBar(final boolean animate) {
        if (mInAnimator == null) {
            mInAnimator = ValueAnimator.ofFloat(0f, 1f);
            mInAnimator.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = Float.parseFloat(animation.getAnimatedValue().toString());
                    mOpPanel.setAlpha(value);
                    if (mIsMoveBottom) {
                        moveSmallView((int) (-value * CallFloatView.sMoveBottomMargin));
                    }
                }
            });
            mInAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    showOpPanel();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsMoveBottom = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mIsMoveBottom = false;
                }

            });
            mInAnimator.setInterpolator(new LinearInterpolator());
            mInAnimator.setDuration(ANIMATION_TIME);
        }
        // limitSmallView(2) runs before the panel appears. Without animation the panel shows at
        // full alpha and the small views jump the whole margin at once.
        if (!mIsBottomBarShowing) {
            limitSmallView(2);
            mDeleteBtn.setVisibility(View.GONE);
            if (animate) {
                mInAnimator.start();
            } else {
                showOpPanel();
                mOpPanel.setAlpha(1.0f);
                if (mIsMoveBottom) {
                    moveSmallView(-CallFloatView.sMoveBottomMargin);
                    mIsMoveBottom = false;
                }
            }
            mIsBottomBarShowing = true;
        }
    }

    /**
     * Mirror of showBottomBar: the value runs from 1 to 0, and the small-view offset (1 - value) *
     * margin grows from 0 to the full margin.
     */
    protected void hideBottomBar(final boolean animate) {
        if (mOutAnimator == null) {
            mOutAnimator = ValueAnimator.ofFloat(1f, 0f);
            mOutAnimator.addUpdateListener(new AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = Float.parseFloat(animation.getAnimatedValue().toString());
                    mOpPanel.setAlpha(value);
                    if (mIsMoveBottom) {
                        moveSmallView((int) ((1 - value) * CallFloatView.sMoveBottomMargin));
                    }
                }
            });
            mOutAnimator.addListener(new AnimatorListenerAdapter() {

                // Once the fade is done, the delete button appears if there are chat messages to
                // clear.
                @Override
                public void onAnimationEnd(Animator animation) {
                    hideOpPanel();
                    if (!mTalkChatview.getAdapter().isEmpty()) {
                        mDeleteBtn.setVisibility(View.VISIBLE);
                    }
                    mIsMoveBottom = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    hideOpPanel();
                    mIsMoveBottom = false;
                }

            });
            mOutAnimator.setInterpolator(new LinearInterpolator());
            mOutAnimator.setDuration(ANIMATION_TIME);
        }
        // The flag flips at once, not when the animation ends, so a second call during the fade is
        // ignored.
        if (mIsBottomBarShowing) {
            limitSmallView(-2);
            if (animate) {
                mOutAnimator.start();
            } else {
                hideOpPanel();
                if (!mTalkChatview.getAdapter().isEmpty()) {
                    mDeleteBtn.setVisibility(View.VISIBLE);
                }
                if (mIsMoveBottom) {
                    moveSmallView(CallFloatView.sMoveBottomMargin);
                    mIsMoveBottom = false;
                }
            }
            mIsBottomBarShowing = false;
        }
    }

    protected void showMsg() {
        showAllBtns();
    }

    public abstract void hangupCall();

    protected abstract void passInfoToRemote(final JSONObject json);
    protected abstract void notifyBasicInfoToRemote();

    protected abstract void startTimer();

    protected abstract void setCheckedStateForView(int viewId, boolean isChecked);

    protected abstract void updateModeByProximityValue(final float value);

    protected abstract void rotateAnimationChangeMode();

    /**
     * Lets the above layout fill the rest of its LinearLayout parent again, with zero height and
     * weight 1.
     */
    protected final void unlockHeightOfAboveView() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mAboveLayout
                .getLayoutParams();
        layoutParams.height = 0;
        layoutParams.weight = 1;
        mAboveLayout.setLayoutParams(layoutParams);
        mAboveLayout.postInvalidate();
    }

    /**
     * Fixes the above layout's height with weight 0. From KitKat on the status bar height is
     * added, so 300px with a 60px status bar becomes 360px.
     */
    protected void lockHeightOfAboveView(int height) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mAboveLayout.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.height = FloatVideoView.getStatusBarHeight() + height;
        } else {
            layoutParams.height = height;
        }
        layoutParams.weight = 0;
    }

    /**
     * Same scheme as showBottomBar for the top container: the offset is value * sMoveTopMargin,
     * and limitSmallView gets 1 instead of 2.
     */
    protected void showTopBar(final boolean animate) {
        if (mTopInAnimator == null) {
            mTopInAnimator = ValueAnimator.ofFloat(0f, 1f);
            mTopInAnimator.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = Float.parseFloat(animation.getAnimatedValue().toString());
                    mCallTopContainer.setAlpha(value);
                    if (mIsMoveTop) {
                        moveSmallView((int) (value * CallFloatView.sMoveTopMargin));
                    }
                }
            });
            mTopInAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    mCallTopContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsMoveTop = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mIsMoveTop = false;
                }

            });
            mTopInAnimator.setInterpolator(new LinearInterpolator());
            mTopInAnimator.setDuration(ANIMATION_TIME);
        }
        if (!mIsTopBarShowing) {
            limitSmallView(1);
            if (animate) {
                mTopInAnimator.start();
            } else {
                mCallTopContainer.setVisibility(View.VISIBLE);
                mCallTopContainer.setAlpha(1.0f);
                if (mIsMoveTop) {
                    moveSmallView(CallFloatView.sMoveTopMargin);
                    mIsMoveTop = false;
                }
            }
            mIsTopBarShowing = true;
        }
    }

    /**
     * Top-bar fade-out. The small views move by (value - 1) * sMoveTopMargin and reach minus the
     * full margin when hidden, the inverse of showTopBar.
     */
    protected void hideTopBar(final boolean animate) {
        if (mTopOutAnimator == null) {
            mTopOutAnimator = ValueAnimator.ofFloat(1f, 0f);
            mTopOutAnimator.addUpdateListener(new AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = Float.parseFloat(animation.getAnimatedValue().toString());
                    mCallTopContainer.setAlpha(value);
                    if (mIsMoveTop) {
                        moveSmallView((int) ((value - 1) * CallFloatView.sMoveTopMargin));
                    }
                }
            });
            mTopOutAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The bar turns GONE only after the fade, so it stays laid out while it fades.
                    mCallTopContainer.setVisibility(View.GONE);
                    mIsMoveTop = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mCallTopContainer.setVisibility(View.GONE);
                    mIsMoveTop = false;
                }

            });
            mTopOutAnimator.setInterpolator(new LinearInterpolator());
            mTopOutAnimator.setDuration(ANIMATION_TIME);
        }
        if (mIsTopBarShowing) {
            limitSmallView(-1);
            if (animate) {
                mTopOutAnimator.start();
            } else {
                mCallTopContainer.setVisibility(View.GONE);
                if (mIsMoveTop) {
                    moveSmallView(-CallFloatView.sMoveTopMargin);
                    mIsMoveTop = false;
                }
            }
            mIsTopBarShowing = false;
        }
    }

    /**
     * Hook for subclasses. The sign of the flag is positive for a show and negative for a hide,
     * and its size is 1 for the top bar or 2 for the bottom bar.
     */
    protected void limitSmallView(final int flag) {
    }

    /**
     * Hook that receives the small-view offset from the bar animations.
     */
    protected void moveSmallView(final int value) {
    }

    /**
     * Hook told whether the chat list now has messages.
     */
    protected void setHasMsg(final boolean hasMsg) {
    }

    /**
     * The switch and free buttons are hidden through their parents, so each must sit inside a
     * RelativeLayout.
     */
    protected void hideTopBtns() {
        mInviteBtn.setVisibility(View.GONE);
        RelativeLayout container1 = (RelativeLayout) mSwitchBtn.getParent();
        container1.setVisibility(View.GONE);
        RelativeLayout container2 = (RelativeLayout) mFreeBtn.getParent();
        container2.setVisibility(View.GONE);
    }

    /**
     * The invite button always shows. Video shows the camera-switch group and voice shows the
     * hands-free group.
     */
    protected void showTopBtns(boolean isVideo) {
        mInviteBtn.setVisibility(View.VISIBLE);
        if (isVideo) {
            RelativeLayout container1 = (RelativeLayout) mSwitchBtn.getParent();
            container1.setVisibility(View.VISIBLE);
            RelativeLayout container2 = (RelativeLayout) mFreeBtn.getParent();
            container2.setVisibility(View.GONE);
        } else {
            RelativeLayout container1 = (RelativeLayout) mSwitchBtn.getParent();
            container1.setVisibility(View.GONE);
            RelativeLayout container2 = (RelativeLayout) mFreeBtn.getParent();
            container2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the lock stub. A ViewStub is replaced in the layout when it is inflated, so a
     * second call would not find it.
     */
    protected void initLockContainer() {
        ViewStub lockVs = (ViewStub) mRootView.findViewById(R.id.lock_vb);
        mLockContainer = lockVs.inflate();
        mRefuseArea = mLockContainer.findViewById(R.id.refuse_area);
        mRefuseArrowIv = (ImageView) mLockContainer.findViewById(R.id.refuse_arrow);
        mRefuseTv = (TextView) mLockContainer.findViewById(R.id.refuse_tv);
        mRefuseIv = (ImageView) mLockContainer.findViewById(R.id.refuse_iv);
        mRefuseIv = (ImageView) mLockContainer.findViewById(R.id.refuse_iv);
        mRefuseTipsTv = (TextView) mLockContainer.findViewById(R.id.refuse_tips_tv);
        // The same listener goes on the icon and on its area, so a touch on either one drags the
        // icon.
        mRefuseTouchListener = new MyTouchListener(mRefuseArea, mRefuseIv, mRefuseTv, mRefuseArrowIv,
                mRefuseTipsTv);
        mRefuseIv.setOnTouchListener(mRefuseTouchListener);
        mRefuseArea.setOnTouchListener(mRefuseTouchListener);
        mVideoArea = mLockContainer.findViewById(R.id.video_area);
        mVideoArrowIv = (ImageView) mLockContainer.findViewById(R.id.video_arrow);
        mVideoTv = (TextView) mLockContainer.findViewById(R.id.video_tv);
        mVideoIv = (ImageView) mLockContainer.findViewById(R.id.video_iv);
        mVideoTipsTv = (TextView) mLockContainer.findViewById(R.id.video_tips_tv);
        mVideoTouchListener = new MyTouchListener(mVideoArea, mVideoIv, mVideoTv, mVideoArrowIv,
                mVideoTipsTv);
        mVideoIv.setOnTouchListener(mVideoTouchListener);
        mVideoArea.setOnTouchListener(mVideoTouchListener);
        mAudioArea = mLockContainer.findViewById(R.id.audio_area);
        mAudioArrowIv = (ImageView) mLockContainer.findViewById(R.id.audio_arrow);
        mAudioTv = (TextView) mLockContainer.findViewById(R.id.audio_tv);
        mAudioIv = (ImageView) mLockContainer.findViewById(R.id.audio_iv);
        mAudioTipsTv = (TextView) mLockContainer.findViewById(R.id.audio_tips_tv);
        mAudioTouchListener = new MyTouchListener(mAudioArea, mAudioIv, mAudioTv, mAudioArrowIv,
                mAudioTipsTv);
        mAudioIv.setOnTouchListener(mAudioTouchListener);
        mAudioArea.setOnTouchListener(mAudioTouchListener);

        // The audio target's label depends on whether the incoming call is video or voice.
        mAudioTv.setText(mCallStateManager.isVideo() ? R.string.audio_label_video
                : R.string.audio_label_voice);

        // 按字号设置调整按钮文字大小
        switch (TextSizeUtils.getFontSize()) {
            case TextSizeUtils.fontSizeBig:
                mVideoTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362142));
                mAudioTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362142));
                mRefuseTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362142));
                break;
            case TextSizeUtils.fontSizeMiddle:
                mVideoTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362138));
                mAudioTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362138));
                mRefuseTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362138));
                break;
            case TextSizeUtils.fontSizeStandard:
                mVideoTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362135));
                mAudioTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362135));
                mRefuseTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362135));
                break;
            default:
                break;
        }
    }

    @Override
    public abstract void onFragmentResult(int requestCode, int resultCode, Bundle data);

    public abstract int getBuddyType();

    public abstract long getTarget();

    /**
     * Start of a drag: pauses the bounce (pause exists from KitKat, older releases end it), hides
     * the other targets, swaps the label for the tip, enlarges the icon, starts the arrow, and
     * records the starting margin and touch point.
     */
    protected void actionDownOnLockArea(final View v, final ImageView iv, final TextView tv,
                                        final ImageView arrow, final TextView tipsTv, final MotionEvent event) {
        if (VersionManager.isKitkatOrLater()) {
            mBounceAnimator.pause();
        } else {
            mBounceAnimator.end();
        }
        hideAllLockView();
        v.setVisibility(View.VISIBLE);
        tv.setVisibility(View.INVISIBLE);
        tipsTv.setVisibility(View.VISIBLE);
        startOutAnimator(iv);
        startMoveAnimator(arrow);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv.getLayoutParams();
        mInitBottomMargin = layoutParams.bottomMargin;
        mXDownInScreen = event.getRawX();
        mYDownInScreen = event.getRawY();
        mXInScreen = event.getRawX();
        mYInScreen = event.getRawY();
    }

    protected void actionUpOnLockArea(final View v, final ImageView iv, final TextView tv,
                                      final TextView tipsTv) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv.getLayoutParams();
        // Released at or past LOCK_MAX_HEIGHT, the lock area closes and the icon's click action
        // runs; callOnClick is used from API 15 and performClick before it.
        if (layoutParams.bottomMargin >= LOCK_MAX_HEIGHT) {
            mLockContainer.setVisibility(View.GONE);
            endLockAnimator();
            if (VersionManager.getCurrentSdkVersion() >= 15) {
                iv.callOnClick();
            } else {
                iv.performClick();
            }
        } else {
            // Released short of the threshold: restores alpha, targets and label, shrinks the icon
            // from its current scale, stops the arrow and resumes the bounce.
            iv.setAlpha(1.0f);
            showAllLockView();
            tv.setVisibility(View.VISIBLE);
            tipsTv.setVisibility(View.INVISIBLE);
            startInAnimator(iv);
            mMoveUpAnimator.end();
            if (VersionManager.isKitkatOrLater()) {
                mBounceAnimator.resume();
            } else {
                mBounceAnimator.start();
            }
        }
    }

    protected void actionMoveOnLockArea(final View v, final ImageView iv, final TextView tipsTv,
                                        final MotionEvent event) {
        mXInScreen = event.getRawX();
        mYInScreen = event.getRawY();
        updateViewPosition(iv, tipsTv);
    }

    protected void updateViewPosition(View view, TextView tipsTv) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        // y is positive when dragging up. With a start margin of 0 and a 100px upward drag, at
        // LOCK_MAX_HEIGHT 48px, the margin becomes 100, under the 182px cap (48 * 3.8).
        int y = (int) (mYDownInScreen - mYInScreen);
        layoutParams.bottomMargin = mInitBottomMargin + y;
        if (layoutParams.bottomMargin < 0) {
            layoutParams.bottomMargin = 0;
        } else if (layoutParams.bottomMargin > LOCK_MAX_HEIGHT * 3.8) {
            layoutParams.bottomMargin = (int) (LOCK_MAX_HEIGHT * 3.8);
        }
        view.setLayoutParams(layoutParams);
        // Past the threshold the icon fades. At 100px the weight is (100 - 48) / 144 ≈ 0.36, so
        // alpha ≈ 0.64.
        if (layoutParams.bottomMargin > LOCK_MAX_HEIGHT) {
            float weight = (layoutParams.bottomMargin - LOCK_MAX_HEIGHT) * 1.0f
                    / (LOCK_MAX_HEIGHT * 3);
            if (weight > 1) {
                weight = 1.0f;
            }
            view.setAlpha(1 - weight);
        }
        // The tip fades over the first LOCK_MOVE_TIPS_HEIGHT of upward drag and stays clear after
        // that.
        if (y > 0) {
            float weight = (LOCK_MOVE_TIPS_HEIGHT - y) * 1.0f / LOCK_MOVE_TIPS_HEIGHT;
            if (weight < 0) {
                weight = 0;
            }
            tipsTv.setAlpha(weight);
        }
    }

    /**
     * While the lock area is active, its targets are hidden as well.
     */
    protected void hideBottomArea() {
        mBottomArea.setVisibility(View.GONE);
        if (mIsLockScreen) {
            hideAllLockView();
        }
    }

    /**
     * While speaking, or on an outgoing call, the normal bottom area shows; an incoming call
     * before answer shows the three lock targets instead.
     */
    protected void showBottomArea(boolean isSpeaking) {
        if (isSpeaking) {
            mBottomArea.setVisibility(View.VISIBLE);
        } else {
            if (mIsLockScreen) {
                mRefuseArea.setVisibility(View.VISIBLE);
                mVideoArea.setVisibility(View.VISIBLE);
                mAudioArea.setVisibility(View.VISIBLE);
            } else {
                mBottomArea.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The video target stays GONE if it already is; the others become INVISIBLE, so the layout
     * keeps their space.
     */
    protected void hideAllLockView() {
        mRefuseArea.setVisibility(View.INVISIBLE);
        if (mVideoArea.getVisibility() != View.GONE) {
            mVideoArea.setVisibility(View.INVISIBLE);
        }
        mAudioArea.setVisibility(View.INVISIBLE);
    }

    protected void showAllLockView() {
        mRefuseArea.setVisibility(View.VISIBLE);
        if (mVideoArea.getVisibility() != View.GONE) {
            mVideoArea.setVisibility(View.VISIBLE);
        }
        mAudioArea.setVisibility(View.VISIBLE);
    }

    /**
     * Ends every lock animation; runs when a target has been chosen.
     */
    protected void endLockAnimator() {
        mBounceAnimator.end();
        mScaleInAnimator.end();
        mScaleOutAnimator.end();
        mMoveUpAnimator.end();
    }

    /**
     * Old update listeners are removed so only the icon passed in is scaled; it grows from 1 to
     * 1.2 times LOCK_ICON_SIZE over 400 ms.
     */
    protected void startOutAnimator(final View view) {
        mScaleOutAnimator.removeAllUpdateListeners();
        mScaleOutAnimator.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = Float.parseFloat(animation.getAnimatedValue().toString());
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view
                        .getLayoutParams();
                layoutParams.height = (int) (LOCK_ICON_SIZE * value);
                layoutParams.width = (int) (LOCK_ICON_SIZE * value);
                view.setLayoutParams(layoutParams);
            }
        });
        mScaleOutAnimator.start();
    }

    /**
     * The shrink starts from the scale the grow animation reached, so a release at 1.1 shrinks
     * from 1.1 to 1. The value is read before end(), because end() jumps the grow animator to 1.2.
     */
    protected void startInAnimator(final View view) {
        mScaleInAnimator.setFloatValues(
                Float.parseFloat(mScaleOutAnimator.getAnimatedValue().toString()), 1f);
        mScaleOutAnimator.end();
        mScaleInAnimator.removeAllUpdateListeners();
        mScaleInAnimator.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = Float.parseFloat(animation.getAnimatedValue().toString());
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view
                        .getLayoutParams();
                layoutParams.height = (int) (LOCK_ICON_SIZE * value);
                layoutParams.width = (int) (LOCK_ICON_SIZE * value);
                view.setLayoutParams(layoutParams);
            }
        });
        mScaleInAnimator.start();
    }

    /**
     * The arrow climbs from 0 to LOCK_MOVE_HEIGHT in 800 ms and repeats until ended; it is visible
     * only while the animator runs.
     */
    protected void startMoveAnimator(final View view) {
        mMoveUpAnimator.removeAllUpdateListeners();
        mMoveUpAnimator.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = Float.parseFloat(animation.getAnimatedValue().toString());
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view
                        .getLayoutParams();
                layoutParams.bottomMargin = (int) value;
                view.setLayoutParams(layoutParams);
            }
        });
        mMoveUpAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                view.setVisibility(View.GONE);
            }

        });
        mMoveUpAnimator.start();
    }

    /**
     * Must run before any lock touch, because the drag handlers use these animators without null
     * checks.
     */
    protected void initViewAnimator() {
        mScaleOutAnimator = ValueAnimator.ofFloat(1f, 1.2f);
        mScaleOutAnimator.setInterpolator(new LinearInterpolator());
        mScaleOutAnimator.setDuration(SCALE_ANIMATION_TIME);
        mScaleInAnimator = ValueAnimator.ofFloat(1.2f, 1f);
        mScaleInAnimator.setInterpolator(new LinearInterpolator());
        mScaleInAnimator.setDuration(SCALE_ANIMATION_TIME);
        mMoveUpAnimator = ValueAnimator.ofFloat(0f, LOCK_MOVE_HEIGHT);
        mMoveUpAnimator.setInterpolator(new LinearInterpolator());
        mMoveUpAnimator.setDuration(MOVE_ANIMATION_TIME);
        mMoveUpAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    /**
     * Repeats forever after a 1 s delay. Each frame maps the value in [-π, 2π] to per-icon bottom
     * margins, and an icon outside its window keeps its last margin.
     */
    protected void initBounceAnimator() {
        mBounceAnimator = ValueAnimator.ofFloat(-LOCK_X_SCALE, 2 * LOCK_X_SCALE);
        mBounceAnimator.setInterpolator(new LinearInterpolator());
        mBounceAnimator.setDuration(LOCK_ANIMATION_TIME);
        mBounceAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mBounceAnimator.setStartDelay(1000);
        mBounceAnimator.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = Float.parseFloat(animation.getAnimatedValue().toString());
                int index = 0;
                LinearLayout.LayoutParams layoutParams;
                if (mCallStateManager.isVideo()) {
                    // Video-mode refuse icon: for values up to 0 it follows LOCK_Y_LOW_HEIGHT *
                    // cos(value + π/2), which is 0 at -π, 8dp at -π/2 and 0 at 0. Up to π/4 it
                    // then dips at most LOCK_Y_LOW_HEIGHT / 4, about 2dp, below zero.
                    if (value <= LOCK_X_SCALE / 4) {
                        if (value <= 0) {
                            index = (int) (LOCK_Y_LOW_HEIGHT * Math.cos(value + LOCK_X_SCALE / 2));
                        } else {
                            index = -(int) (LOCK_Y_LOW_HEIGHT / 4 * Math.sin(4 * value));
                        }
                        layoutParams = (LinearLayout.LayoutParams) mRefuseIv
                                .getLayoutParams();
                        layoutParams.bottomMargin = index;
                        mRefuseIv.setLayoutParams(layoutParams);
                    }
                    if (value <= LOCK_X_SCALE * 3 / 4) {
                        // Video icon: LOCK_Y_HIGH_HEIGHT * cos(2v/3 + π/6) is 0 at -π, peaks at
                        // 32dp at v = -π/4 and is back to 0 at π/2. It then dips by at most a
                        // quarter of that, about 4dp, until 3π/4.
                        if (value <= LOCK_X_SCALE / 2) {
                            index = (int) (LOCK_Y_HIGH_HEIGHT * Math.cos(value
                                    * 2 / 3 + LOCK_X_SCALE / 6));
                        } else {
                            index = -(int) (LOCK_Y_HIGH_HEIGHT / 8 * Math.sin(4 * value));
                        }
                        layoutParams = (LinearLayout.LayoutParams) mVideoIv.getLayoutParams();
                        layoutParams.bottomMargin = index;
                        mVideoIv.setLayoutParams(layoutParams);
                    }
                    // In video mode the audio icon starts at -π/2. 16dp * cos(v) peaks at v = 0,
                    // then dips at most about 4dp until 3π/4.
                    if (value >= -LOCK_X_SCALE / 2 && value <= LOCK_X_SCALE * 3 / 4) {
                        if (value <= LOCK_X_SCALE / 2) {
                            index = (int) (LOCK_Y_MEDIUM_HEIGHT * Math.cos(value));
                        } else {
                            index = -(int) (LOCK_Y_MEDIUM_HEIGHT / 4 * Math.sin(4 * value));
                        }
                        layoutParams = (LinearLayout.LayoutParams) mAudioIv.getLayoutParams();
                        layoutParams.bottomMargin = index;
                        mAudioIv.setLayoutParams(layoutParams);
                    }
                } else {
                    // In voice mode the refuse icon uses the high curve.
                    if (value <= LOCK_X_SCALE * 3 / 4) {
                        if (value <= LOCK_X_SCALE / 2) {
                            index = (int) (LOCK_Y_HIGH_HEIGHT * Math.cos(value
                                    * 2 / 3 + LOCK_X_SCALE / 6));
                        } else {
                            index = -(int) (LOCK_Y_HIGH_HEIGHT / 8 * Math.sin(4 * value));
                        }
                        layoutParams = (LinearLayout.LayoutParams) mRefuseIv
                                .getLayoutParams();
                        layoutParams.bottomMargin = index;
                        mRefuseIv.setLayoutParams(layoutParams);
                    }
                    // The audio icon uses the same curve shifted by π/2, so its hop starts about
                    // 233 ms after the refuse icon's (π/2 of a 3π sweep that lasts 1400 ms).
                    if (-LOCK_X_SCALE / 2 <= value && value <= LOCK_X_SCALE * 5 / 4) {
                        value -= LOCK_X_SCALE / 2;
                        if (value <= LOCK_X_SCALE / 2) {
                            index = (int) (LOCK_Y_HIGH_HEIGHT * Math.cos(value
                                    * 2 / 3 + LOCK_X_SCALE / 6));
                        } else {
                            index = -(int) (LOCK_Y_HIGH_HEIGHT / 8 * Math.sin(4 * value));
                        }
                        layoutParams = (LinearLayout.LayoutParams) mAudioIv.getLayoutParams();
                        layoutParams.bottomMargin = index;
                        mAudioIv.setLayoutParams(layoutParams);
                    }
                }
            }
        });
    }

    /**
     * Only the waiting-for-reply and call-coming texts get animated dots; null gives false.
     */
    protected boolean isShowEllipsis(final String msg) {
        boolean isShow = msg != null
               && (msg.equals(getContext().getString(R.string.tips_desc_wait_for_reply))
               || msg.equals(getContext().getString(R.string.tips_desc_call_is_coming)));
        return isShow;
    }

    /**
     * Maps a call state to status text. msgId 0 means no resource, so states like SPEAKING return
     * an empty string, and the error-message cases return their stored text directly.
     */
    public String getEventMsg(final CallState callState) {
        String msg = "";
        int msgId = 0;
        Resources r = VTalkApplication.getInstance().getResources();
        switch (callState) {
            case SEND_INVITE:
            case INVITING:
                msgId = R.string.tips_desc_wait_for_reply;
                break;
            case INVITING_RING:
                msgId = R.string.tips_desc_call_is_coming;
                break;
            case RINGING:
                if (mCallStateManager.isVideo()) {
                    msgId = R.string.tips_desc_call_in_invited;
                } else {
                    msgId = R.string.tips_desc_call_in_voice;
                }
                break;
            case SEND_GROUP_INVITE:
            case GROUP_INVITING:
                // A group video invite with other than two joined users leaves the text empty.
                if (mCallStateManager.isVideo() && mCallStateManager.getJoinedUsers().size() != 2) {
                    break;
                }
                msgId = R.string.tips_desc_wait_for_reply;
                break;
            case BUSY:
                msgId = R.string.desc_doing_for_voice_call;
                break;
            case INVITING_DENY:
                msgId = R.string.tips_desc_busy_vocie;
                break;
            case LEAVING_POSITIVE:
                // On a passive leave, timeout, no network and lost connection each get their own
                // text; for a lost connection a stored error message takes the place of the
                // generic text.
                if (CallStateManager.getsInstance().isTimeout()) {
                    msgId = R.string.desc_busy_for_voice_call;
                } else if (CallStateManager.getsInstance().isNoNetwork()) {
                    msgId = R.string.desc_no_network_for_voice_call;
                } else if (CallStateManager.getsInstance().isConnectionLost()) {
                    String errorMsg = CallStateManager.getsInstance().getErrorMsg();
                    if (TextUtils.isEmpty(errorMsg)) {
                        msgId = R.string.tips_desc_connect_lost;
                    } else {
                        msg = errorMsg;
                    }
                } else {
                    msgId = R.string.tips_desc_busy_vocie;
                }
                break;
            case CALL_TIMEOUT:
                // The timeout text depends on whether the remote side rang or the call is a group
                // call.
                if (mCallStateManager.isRingReceived() || mCallStateManager.isGroupTalk()) {
                    msgId = R.string.tips_remote_timeout;
                } else {
                    msgId = R.string.desc_retry_for_voice_call;
                }
                break;
            case OFFLINE:
                msgId = R.string.desc_retry_for_voice_call;
                break;
            case GROUP_LEAVE_POSITIVE:
                if (CallStateManager.getsInstance().isTimeout()) {
                    msgId = R.string.desc_busy_for_voice_call;
                } else if (CallStateManager.getsInstance().isNoNetwork()) {
                    msgId = R.string.desc_no_network_for_voice_call;
                } else if (CallStateManager.getsInstance().isConnectionLost()) {
                    String errorMsg = CallStateManager.getsInstance().getErrorMsg();
                    if (TextUtils.isEmpty(errorMsg)) {
                        msgId = R.string.tips_desc_connect_lost;
                    } else {
                        msg = errorMsg;
                    }
                } else {
                    msgId = R.string.tips_desc_busy_vocie;
                }
                break;
            case LEAVING_ACTIVE:
                // An active leave after declining an incoming call shows the deny text; any other
                // active leave shows the normal end text.
                if (CallStateManager.getsInstance().isDeny()
                        && !CallStateManager.getsInstance().getIsCallOut()) {
                    msgId = R.string.tips_desc_deny;
                } else {
                    msgId = R.string.desc_for_ending_voice_call;
                }
                break;
            case GROUP_LEAVE_ACTIVE:
                if (CallStateManager.getsInstance().isDeny()
                        && !CallStateManager.getsInstance().getIsCallOut()) {
                    msgId = R.string.tips_desc_deny;
                } else {
                    msgId = R.string.desc_for_ending_voice_call;
                }
                break;
            case SEND_INVITE_TIMEOUT:
                msgId = R.string.tips_desc_no_response;
                break;
            case SPEAKING:
            case GROUP_SPEAKING:
            case IDLE:
                break;
            case END_ON_ERROR: {
                // Falls back to a formatted text with the error code when no error message is
                // stored.
                String errorMsg = CallStateManager.getsInstance().getErrorMsg();
                if (TextUtils.isEmpty(errorMsg)) {
                    msg = r.getString(R.string.error_notify, mCallStateManager.getErrCode());
                } else {
                    msg = errorMsg;
                }
                break;
            }
            default:
                VoipLog.w("BaseCallView,getEventMsg unprocessState=" + callState);
                break;
        }
        if (msgId != 0) {
            msg = r.getString(msgId);
        }
        return msg;
    }

    /**
     * Clears both traffic tips, reads the network type, and raises the speaking tip again on
     * mobile data during a call, or the ringing tip while ringing. Without network it may end the
     * call by moving to LEAVING_POSITIVE, guarded by canUpdateNoNetwork.
     */
    protected void updateNetworkStatusNote() {
        updateFixedTv(FIXED_TYPE_ON_TRAFFIC_SPEAKING, false);
        updateFixedTv(FIXED_TYPE_ON_TRAFFIC_RING, false);
        mCurrentNetworkType = VoipSDKkit.getAPNType(GlobalData.app());
        String networkStatus = null;
        Resources resources = getResources();
        switch (mCurrentNetworkType) {
            case VoipSDKkit.NET_WIFI:
                networkStatus = resources.getString(R.string.wifi);
                break;
            case VoipSDKkit.NET_2G:
            case VoipSDKkit.NET_3G:
            case VoipSDKkit.NET_4G:
                // networkStatus only feeds the log line at the end.
                networkStatus = String.format(resources.getString(R.string.mobile_network_type),
                        mCurrentNetworkType);
                if (mCallStateManager.isNeedShowTrafficTip() && (mCallStateManager.isSpeaking()
                        || mCallStateManager.isGroupSpeaking())) {
                    updateFixedTv(FIXED_TYPE_ON_TRAFFIC_SPEAKING, true);
                } else if (mCallStateManager.getCallState() == CallState.GROUP_RING
                        || mCallStateManager.getCallState() == CallState.RINGING) {
                    updateFixedTv(FIXED_TYPE_ON_TRAFFIC_RING, true);
                }
                break;
            default:
                break;
        }
        if (mCurrentNetworkType != VoipSDKkit.NET_NO_NET) {
            notifyNetworkToRemote();
            updateLocalNetworkInfo(mCurrentNetworkType);
        } else {
            if (mCallStateManager.canUpdateNoNetwork()) {
                CallStateManager.getsInstance().setIsNoNetwork(true);
                CallStateManager.getsInstance().setCallState(CallState.LEAVING_POSITIVE);
            }
        }
        VoipLog.i(TAG, "updateNetworkStatusNote network=" + networkStatus);
    }

    protected void updateLocalNetworkInfo(final int networkInfo) {
        if (mEngineAdapter != null) {
            mEngineAdapter.updateLocalNetworkInfo(getContext(), networkInfo);
        }
    }

    protected void updateRemoteNetworkInfo(final String networkinfo, final String operatorId) {
        if (mEngineAdapter != null) {
            mEngineAdapter.updateRemoteNetworkInfo(getContext(), networkinfo, operatorId);
        }
    }

    /**
     * Sends the network name, plus an extra id on Wi-Fi when one is available; nothing is sent if
     * the name is empty.
     */
    protected void notifyNetworkToRemote() {
        String msg = NetworkStatusManager.getNetworkName(mCurrentNetworkType);
        if (!TextUtils.isEmpty(msg)) {
            try {
                mPassInfo = new JSONObject();
                mPassInfo.put("remote_network", msg);
                if (mCurrentNetworkType == VoipSDKkit.NET_WIFI) {
                    String operatorId = NetworkStatusManager.getNetworkID(getContext());
                    if (!TextUtils.isEmpty(operatorId)) {
                        mPassInfo.put("remote_network_extra_info", operatorId);
                    }
                }
                passInfoToRemote(mPassInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected boolean hasNetwork() {
        return mCurrentNetworkType != VoipSDKkit.NET_NO_NET;
    }

    /**
     * The orientation detector runs only while speaking.
     */
    protected void updateEarMode(final CallState callState) {
        if (callState == CallState.SPEAKING || callState == CallState.GROUP_SPEAKING) {
            mMyOrientationDetector.enable();
        } else {
            mMyOrientationDetector.disable();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only proximity readings are handled. A pending reading is replaced, so one value is
        // applied 1.5 s after the last change.
        final float[] values = event.values;
        if (values == null) {
            return;
        }
        switch (event.sensor.getType()) {
            case Sensor.TYPE_PROXIMITY:
                VoipLog.d("BaseCallView onSensorChanged TYPE_PROXIMITY");
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_ON_PROXIMITY_CHANGED;
                    msg.obj = values[0];
                    mHandler.removeMessages(MSG_ON_PROXIMITY_CHANGED);
                    mHandler.sendMessageDelayed(msg, 1500);
                }
                break;
        }
    }

    /**
     * Handles both this view's own messages and the call-state messages CallStateManager sends,
     * since onCreate registers it as an observer.
     */
    protected Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ROTATE_ANIMATION_CHANGE_MODE:
                    VoipLog.d(TAG, "ROTATE_ANIMATION_CHANGE_MODE");
                    rotateAnimationChangeMode();
                    break;
                case MSG_VIEW_MODE_CHANGE:
                    // A view-mode change is ignored unless a call is in progress.
                    if (CallStateManager.getsInstance().isSpeaking()
                            || CallStateManager.getsInstance().isGroupSpeaking()) {
                        actionViewModeChange();
                    }
                    break;
                case MSG_SHOW_REMOTE_SCREEN_STREAM:
                    VoipLog.d(TAG, "MSG_SHOW_REMOTE_SCREEN_STREAM");
                    onShowRemoteScreenStream();
                    break;
                case MSG_RECOVER_REMOTE_STREAM_AFTER_SCREEN:
                    VoipLog.d(TAG, "MSG_RECOVER_REMOTE_STREAM_AFTER_SCREEN");
                    onRecoverRemoteStreamAfterScreen();
                    break;
                // Message 202 is only logged.
                case 202:
                    VoipLog.d(TAG, "onKeyDown KEYCODE_MEDIA_PLAY_PAUSE");
                    break;
                // Refreshes the free button image from the state manager's free-button flag.
                case 214:
                    mFreeBtn.setImageResource(mCallStateManager.getFreeBtnStatus() ? 2130837569 : 2130837568);
                    break;
                case AUTO_HANGUP:
                    VoipLog.v("cancel for auto hangup");
                    StatisticUtils.recordCountEvent(null, "call_cancel_for_normal");
                    mCallStateManager.setIsAutoHangup(true);
                    hangupCall();
                    break;
                case MSG_ON_PROXIMITY_CHANGED:
                    // The boxed reading is read back through its string form; a value that does
                    // not parse is logged and dropped.
                    if (msg.obj != null) {
                        try {
                            float proximity = Float.valueOf(String.valueOf(msg.obj));
                            updateModeByProximityValue(proximity);
                        } catch (NumberFormatException e) {
                            VoipLog.e(e);
                        }
                    }
                    break;
                case MSG_SHOW_LIST_VIEW:
                    setChatView();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sets text sizes for three font levels, then gives the send, magic-send, cancel and photo
     * buttons and the text field heights for that level through adjustBtnHeight.
     */
    protected void updateFontSize() {
        // 按字号设置调整文字大小
        switch (TextSizeUtils.getFontSize()) {
            case TextSizeUtils.fontSizeBig:
                mCallStatusTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362145));
                mBottomMiddleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362145));
                mBottomLeftTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362145));
                mTextEt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362154));
                mAttRightBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362145));
                mSendBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362155));
                mSendMagicBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362155));
                mCancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362155));
                mPhotoBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362155));
                // 统一大小
                mHangUpTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362142));
                mChangeModeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362142));
                mSwitchTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362142));
                mFreeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362142));
                mOpTextBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362142));
                mOpMagicBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362142));
                mOpPhotoBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362142));
                mOpScreenBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362142));
                mFixedTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362143));
                break;
            case TextSizeUtils.fontSizeMiddle:
                mCallStatusTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362142));
                mBottomMiddleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362142));
                mBottomLeftTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362142));
                mTextEt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362148));
                mAttRightBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362142));
                mSendBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362150));
                mSendMagicBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362150));
                mCancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362150));
                mPhotoBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362150));
                // 统一大小
                mHangUpTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362138));
                mChangeModeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362138));
                mSwitchTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362138));
                mFreeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362138));
                mOpTextBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362138));
                mOpPhotoBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362138));
                mOpMagicBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362138));
                mOpScreenBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362138));
                mFixedTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362139));
                break;
            case TextSizeUtils.fontSizeStandard:
                mCallStatusTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362138));
                mBottomMiddleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362138));
                mBottomLeftTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362138));
                mTextEt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362142));
                mAttRightBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362138));
                mSendBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362143));
                mSendMagicBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362143));
                mCancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362143));
                mPhotoBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362143));
                // 统一大小
                mHangUpTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362135));
                mChangeModeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362135));
                mSwitchTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362135));
                mOpTextBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362135));
                mFreeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362135));
                mOpPhotoBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362135));
                mOpMagicBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362135));
                mOpScreenBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362135));
                mFixedTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(2131362136));
                break;
            default:
                break;
        }
        mSendBtn.setLayoutParams(adjustBtnHeight((LinearLayout.LayoutParams)mSendBtn.getLayoutParams()));
        mSendMagicBtn.setLayoutParams(adjustBtnHeight((LinearLayout.LayoutParams)mSendMagicBtn.getLayoutParams()));
        mCancelBtn.setLayoutParams(adjustBtnHeight((LinearLayout.LayoutParams)mCancelBtn.getLayoutParams()));
        mPhotoBtn.setLayoutParams(adjustBtnHeight((LinearLayout.LayoutParams)mPhotoBtn.getLayoutParams()));
        mTextEt.setLayoutParams(adjustBtnHeight((RelativeLayout.LayoutParams)mTextEt.getLayoutParams()));
    }

    /**
     * Type 1 and type 2 messages go to the chat list; type 2 is the photo type that
     * sendPhotoMessage writes.
     */
    private boolean canShowMsgType(int msgType) {
        return (msgType == 1 || msgType == 2);
    }

    /**
     * Type 12 messages go to the magic queue instead of the list.
     */
    private boolean canShowMagicMsgType(int msgType) {
        return msgType == 12;
    }

    /**
     * Database listener. Each callback moves its work onto mHandler and skips it when the activity
     * is gone or finishing.
     */
    ChatMessageDao.MessageChangeListener mMsgChangeListener = new ChatMessageDao.MessageChangeListener(){

        @Override
        public void onNewMessageList(final Collection<ChatMessage> msgList) {
            i++;
            if (msgList != null && getActivity() != null && !getActivity().isFinishing()) {

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        VoipLog.d("MessageFeedsFragment mDatabaseDataChangeListener "
                                + "onNewMessageList msgList.size=" + msgList.size());
                        int count = 0;
                        ChatMessage message = null;
                        for (ChatMessage msg : msgList) {
                            // Only messages for this call's target and buddy type are taken.
                            if (msg.getBuddyType() == getBuddyType()
                                    && msg.getTarget() == getTarget()) {
                                if (canShowMsgType(msg.getMsgType())) {
                                    VoipLog.d("MessageFeedsFragment mDatabaseDataChangeListener "
                                            + "onNewMessageList add Msg=" + msg.toString());
                                    mMsgMap.put(msg.getMsgKey(), msg);
                                    count++;
                                    message = msg;
                                    final ChatMessage message1 = message;
                                    // For photo messages with auto-save on, the image is fetched
                                    // and saved on the thread pool; failures are only logged.
                                    ThreadPool.runOnPool(new Runnable() {
                                        @Override
                                        public void run() {
                                            VoipLog.d(TAG,"message.getMsgType() = " + message1.getMsgType()
                                                    + "SettingsPreferenceUtils.getStateAutoSaveImage() = "
                                                    + SettingsPreferenceUtils.getStateAutoSaveImage());
                                            if( message1.getMsgType() == 2
                                                    && SettingsPreferenceUtils.getStateAutoSaveImage()) {
                                                try {
                                                    InputStream inputStream = getImageStream(message1.getFirstContent().url);
                                                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                                    if ( bitmap != null) {
                                                        VoipLog.d(TAG,"bitmap != null");
                                                        SavePicInLocal(bitmap);
                                                    } else {
                                                        VoipLog.d(TAG,"bitmap == null");
                                                    }
                                                } catch (Exception e) {
                                                    VoipLog.e("e");
                                                    VoipLog.d(TAG,"Exception = " + e);
                                                }
                                            }
                                        }
                                    });
                                } else if (canShowMagicMsgType(msg.getMsgType())) {
                                    VoipLog.d("MessageFeedsFragment mDatabaseDataChangeListener "
                                            + "onNewMessageList add magic Msg=" + msg.toString());
                                    mMagicQueue.offer(msg);
                                }
                            }
                        }
                        // Playback starts only when nothing is playing; later items are chained
                        // through onMagicFinish.
                        if (mMagicQueue.size() > 0 && mSimpleDraweeView != null && !magicResManager.isRunning()) {
                            playMagic();
                        }
                        if (mTalkChatview != null && count > 0
                                && (CallStateManager.getsInstance().isGroupSpeaking() || CallStateManager.getsInstance().isSpeaking())) {
                            // The list is rebuilt sorted by message id in ascending order, since
                            // the map keeps no order.
                            List<ChatMessage> msgList = new ArrayList<>(mMsgMap.values());
                            // 根据消息的id排序
                            Collections.sort(msgList, new Comparator<ChatMessage>() {
                                @Override
                                public int compare(ChatMessage chatMessage, ChatMessage chatMessage2) {
                                    return (chatMessage.getMsgId() > chatMessage2.getMsgId()) ? 1
                                            : (chatMessage.getMsgId() == chatMessage2.getMsgId()) ? 0
                                            : -1;
                                }
                            });
                            mTalkChatview.setTalkViewData(msgList);
                            // Scrolls to the end for the user's own latest message, or when the
                            // reader is already near the bottom: with 20 items and last visible
                            // position 18, 18 + 2 ≥ 20 scrolls; at 17 it does not.
                            if ((message != null
                                    && message.getSender() == VTAccountManager.getInstance().getVoipIdAsLong())
                                    || (mTalkChatview.getListView().getLastVisiblePosition()
                                    + 2 >= mTalkChatview.getAdapter().getCount())) {
                                mTalkChatview.moveToLastItem();// 自己发的消息或已在列表底部时才跳到最后一条
                            }
                            // With both panels closed, the delete button and the full list appear.
                            if (mOpPanel.getVisibility() == View.GONE && mAttPanel.getVisibility() == View.GONE
                                    && !mTalkChatview.getAdapter().isEmpty()) {
                                mDeleteBtn.setVisibility(View.VISIBLE);
                                mTalkChatview.getListView().setVisibility(View.VISIBLE);
                                mLastChatView.setVisibility(View.GONE);
                                setShowListViewFlag(true);
                            }
                            setChatView();
                            setHasMsg(!mTalkChatview.getAdapter().isEmpty());
                        }
                    }
                });
            }
        }

        @Override
        public void onUpdateMessageList(final Collection<ChatMessage> msgList) {
            // Only messages already in the map are replaced; unknown keys are ignored, so updates
            // never add messages.
            if (msgList != null && msgList.size() > 0 && getActivity() != null && !getActivity().isFinishing()) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        int count = 0;
                        for (ChatMessage msg : msgList) {
                            if (mMsgMap.containsKey(msg.getMsgKey())) {
                                mMsgMap.put(msg.getMsgKey(), msg);
                                count++;
                            }
                        }
                        if (mTalkChatview != null && count > 0) {
                            mTalkChatview.setTalkViewData(mMsgMap.values());
                            // A single-message view that is showing is refreshed from the adapter.
                            if (mLastChatView.getVisibility() == View.VISIBLE) {
                                mLastChatView = ((ChatViewDataAdapter) mTalkChatview.getAdapter())
                                        .getSingleView(mLastChatView);
                                mLastChatView.setVisibility(View.VISIBLE);
                            }
                        }
                        setHasMsg(!mTalkChatview.getAdapter().isEmpty());
                    }
                });
            }
        }

        @Override
        public void onDeleteAllMsg(long target, int buddyType) {
            // Clears the list only for this call's target and buddy type.
            if (target == getTarget() && buddyType == getBuddyType()) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mMsgMap.clear();
                        if (mTalkChatview != null) {
                            mTalkChatview.setTalkViewData(mMsgMap.values());
                            mLastChatView.setVisibility(View.GONE);
                        }
                        setHasMsg(!mTalkChatview.getAdapter().isEmpty());
                    }
                });
            }
        }

        @Override
        public void onDatabaseDataChanged(final int dataType, final HashSet<String> msgKeySet) {
        }

        // Opens a GET with a 5 s connect timeout and returns the body only on HTTP 200, null
        // otherwise.
        public InputStream getImageStream(String path) throws Exception{
            VoipLog.d(TAG,"getImageStream");
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            //设置请求超时为5秒
            conn.setConnectTimeout(5 * 1000);
            //设置请求方式
            conn.setRequestMethod("GET");
            //判断是否请求成功
            if(conn.getResponseCode()==200){
                return conn.getInputStream();
            }else{
                return null;
            }
        }

        // Writes the bitmap as a quality-100 JPEG, named by the current time in milliseconds,
        // under DCIM/Camera. It then registers the file with MediaStore and broadcasts a media
        // scan; any error is logged, and the streams are closed in finally.
        private void SavePicInLocal(Bitmap bmp) {
            VoipLog.d(TAG,"SavePicInLocal");
            FileOutputStream fos = null;
            ByteArrayOutputStream baos = null;
            BufferedOutputStream bos = null;
            try {
                baos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] bytes = baos.toByteArray();
                String baseDir = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera";
                File baseDirPath = new File(baseDir);
                if (!baseDirPath.exists()) {
                    baseDirPath.mkdir();
                }
                //照片名称
                String imgPath = baseDir + "/" + System.currentTimeMillis() + ".JPEG";
                File PicDir = new File(imgPath);
                VoipLog.d(TAG,"PicDir = " + PicDir.getPath());
                if (!PicDir.exists()) {
                    PicDir.createNewFile();
                    Log.e("PicDir", PicDir.getPath());
                }
                fos = new FileOutputStream(PicDir);
                bos = new BufferedOutputStream(fos);
                bos.write(bytes);

                VoipLog.d(TAG, "保存成功 path = " + imgPath.toString());

                try {
                    // A failed MediaStore insert is logged, and the scan broadcast still goes out.
                    String insert_path = MediaStore.Images.Media.insertImage(GlobalData.app().getApplicationContext().getContentResolver(),
                            PicDir.getAbsolutePath(), imgPath, null);
                    VoipLog.d(TAG, "insert Image to MediaStore path is " + insert_path);
                } catch (FileNotFoundException e) {
                    VoipLog.e(e);
                }

                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(PicDir);
                intent.setData(uri);
                GlobalData.app().getApplicationContext().sendBroadcast(intent);
            } catch (Exception e) {
                VoipLog.e(TAG, "Exception = " + e);
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Runs once per view: later calls find the existing task and return.
     */
    protected void loadMsgFromDb() {
        if (mLoadMsgTask == null) {
            mLoadMsgTask = new AsyncTask<Void, Void, List<ChatMessage>>() {
                @Override
                protected List<ChatMessage> doInBackground(Void... params) {
                    // 最后一次消息清空时间有效且大于电话事件，读取最后一次清空消息时间之后的消息
                    long searchTime = 0;
                    // Loads from the last clear time if it is set and not earlier than the call
                    // start, otherwise from the call start. A call at 1000 with a clear at 1500
                    // loads from 1500; a clear at 800 loads from 1000.
                    if (CallStateManager.getsInstance().getLastClearMessageTime() > 0
                            && CallStateManager.getsInstance().getLastClearMessageTime()
                            >= CallStateManager.getsInstance().getCallLog().getStartTime()) {
                        searchTime = CallStateManager.getsInstance().getLastClearMessageTime();
                    } else {
                        searchTime = CallStateManager.getsInstance().getCallLog().getStartTime();
                    }

                    List<ChatMessage> list = ChatMessageDao.getInstance(true).getImgAndTextMsgListByTargetAndTypeAndTime(getTarget(),
                            getBuddyType(), searchTime);
                    return list;
                }

                @Override
                protected void onPostExecute(List<ChatMessage> result) {
                    super.onPostExecute(result);
                    // Results that arrive after onDestroy are dropped.
                    if (!isDestory) {
                        if (result != null && result.size() > 0) {
                            // For each loaded message the list is refreshed and scrolled to the
                            // end.
                            for (ChatMessage message : result) {
                                mMsgMap.put(message.getMsgKey(), message);
                                mTalkChatview.setTalkViewData(mMsgMap.values());
                                mTalkChatview.moveToLastItem();
                                if (mOpPanel.getVisibility() == View.GONE && mAttPanel.getVisibility() == View.GONE
                                        && !mTalkChatview.getAdapter().isEmpty()) {
                                    mLastChatView.setVisibility(View.GONE);
                                    mDeleteBtn.setVisibility(View.VISIBLE);
                                    mTalkChatview.getListView().setVisibility(View.VISIBLE);
                                    setShowListViewFlag(true);
                                }
                                setHasMsg(!mTalkChatview.getAdapter().isEmpty());
                                if (mLastChatView.getVisibility() == View.VISIBLE) {
                                    mLastChatView = ((ChatViewDataAdapter) mTalkChatview.getAdapter())
                                            .getSingleView(mLastChatView);
                                    mLastChatView.setVisibility(View.VISIBLE);
                                    setShowListViewFlag(false);
                                }
                            }
                        }
                    }
                }
            };
            AsyncTaskUtils.exe(mLoadMsgTask);
        }
    }

    private void playMagic() {
        // Plays only in video mode and only one queued message per call; outside video mode the
        // queue is left as it is.
        if (mCallStateManager.isVideo() && mMagicQueue.size() > 0 && magicResManager != null) {
            ChatMessage msg = mMagicQueue.poll();
            if (msg != null) {
                List<Attachment> contents = msg.getContents();
                if (contents.size() > 0) {
                    int magicIndex = magicResManager.getIndexByMagicId(contents.get(0).magicId);
                    // Unknown magic ids are dropped.
                    if (magicIndex != -1) {
                        // Inbound messages use the incoming animation and sound, outbound ones the
                        // outgoing pair; sound plays only when the speaker is not muted. An
                        // inbound message without an incoming animation raises a send-state event
                        // with the possible_old_version string instead.
                        if (msg.isInbound()) {
                            if (magicResManager.getMagicWPInId(magicIndex) != -1) {
                                playMagicWebp(magicResManager.getMagicWPInId(magicIndex), magicResManager.getMagicWPInDuration(magicIndex));
                                if (!mEngineAdapter.isMuteSpeaker()) {
                                    VoipMediaUtils.getInstance().playAudioMedia(
                                            magicResManager.getMagicAudioPath(magicIndex, false), 1, null);
                                }
                            } else {
                                VtalkEventController.onActionSendMsgState(2, GlobalData.app().getString(R.string.possible_old_version));
                            }
                        } else {
                            if (magicResManager.getMagicWPInId(magicIndex) != -1) {
                                playMagicWebp(magicResManager.getMagicWPOutId(magicIndex), magicResManager.getMagicWPOutDuration(magicIndex));
                                if (!mEngineAdapter.isMuteSpeaker()) {
                                    VoipMediaUtils.getInstance().playAudioMedia(
                                            magicResManager.getMagicAudioPath(magicIndex, true), 1, null);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the animation from the app's resources through a res: URI whose path is the resource
     * id. It is decoded at half the screen size, plays automatically and reuses the old
     * controller.
     */
    private void playMagicWebp(int magicWebpId, int duration) {
        mSimpleDraweeView.setVisibility(View.VISIBLE);
        Uri uri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(magicWebpId))
                .build();

        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(GlobalData.screenWidth / 2, GlobalData.screenHeight / 2))
                .build();

        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                .setOldController(mSimpleDraweeView.getController());
        DraweeController controller = controllerBuilder
                .setImageRequest(imageRequest)
                .setAutoPlayAnimations(true)
                .build();
        mSimpleDraweeView.setController(controller);
        // Fresco 播放魔法效果结束之后没有回调，所以只能主动滞后处理。告诉manager开始计时了。
        magicResManager.startPlayMagic(duration);
    }

    /**
     * Called by MagicResManager once the duration has passed: stops and hides the animation, then
     * plays the next queued one.
     */
    @Override
    public void onMagicFinish() {
        // 停止正在播放的魔法表情
        DraweeController controller = mSimpleDraweeView.getController();
        if (controller != null) {
            Animatable animatable = controller.getAnimatable();
            if (animatable != null) {
                animatable.stop();
            }
        }
        mSimpleDraweeView.setVisibility(View.GONE);
        playMagic();
    }

    /**
     * Lists every image path in external MediaStore, newest first by date taken; a null cursor
     * gives an empty list.
     */
    private ArrayList<String> getAllShownImagesPath() {
        ArrayList<String> listOfAllImages = new ArrayList<>();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";

        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null,
                null, sortOrder);

        if (cursor != null) {
            int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            while (cursor.moveToNext()) {
                String absolutePathOfImage = cursor.getString(column_index_data);

                listOfAllImages.add(absolutePathOfImage);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return listOfAllImages;
    }

    /**
     * Queries in the background and fills the photo strip when done. An empty list hides the
     * strip; null shows an error toast.
     */
    protected void refreshAllPhotos() {
        AsyncTask<Object, Object, ArrayList<String>> myTask = new AsyncTask<Object, Object, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Object... params) {
                return getAllShownImagesPath();
            }

            @Override
            protected void onPostExecute(ArrayList<String> strings) {
                super.onPostExecute(strings);
                if (strings != null) {
                    mPhotoRecyclerViewAdapter.setDataSet(strings);
                    mPhotoRecyclerViewAdapter.notifyDataSetChanged();
                    if (strings.size() == 0) {
                        mPhotoRecyclerView.setVisibility(View.GONE);
                    } else {
                        mPhotoRecyclerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    String errInfo = GlobalData.app().getResources().getString(R.string.get_photo_info_error);
                    ToastUtils.showCallToast(getActivity(), errInfo);
                }

            }
        };
        AsyncTaskUtils.exe(myTask);
    }

    /**
     * With 3 photos selected, the send button is enabled and its label shows 3; with none it is
     * disabled and reads plain send.
     */
    private void onSelect() {
        if (mPhotoRecyclerViewAdapter.getSelectedSet().size() <= 0) {
            mSendBtn.setEnabled(false);
            mSendBtn.setText(getResources().getString(R.string.send));
        } else {
            mSendBtn.setEnabled(true);
            mSendBtn.setText(getResources().getString(
                    R.string.btn_text_with_photo_number, mPhotoRecyclerViewAdapter.getSelectedSet().size()));
        }
    }

    /**
     * Each change to the selection refreshes the send button through onSelect.
     */
    public void clearSelectPhoto() {
        mPhotoRecyclerViewAdapter.clearSelectedSet();
        onSelect();
    }

    public void selectPhoto(String path) {
        mPhotoRecyclerViewAdapter.selectPhoto(path);
        onSelect();
    }

    public void setSelectedSet(ArrayList<String> set) {
        mPhotoRecyclerViewAdapter.setSelectedSet(set);
        mPhotoRecyclerViewAdapter.notifyDataSetChanged();
        onSelect();
    }


    protected abstract void sendMagicEmotion(int index, int type);

    /**
     * Always shows the mute indicator. A plain mute shows a toast unless presses are rapid. A
     * whistle mute opens one dialog at a time, whose negative button or a volume-up key ends
     * whistle handling.
     */
    @Override
    public void onAudioMuted(boolean isWhistle) {
        mCallTopInfoTv.setVisibility(View.VISIBLE);
        if (!isWhistle) {
            if (!CommonUtils.isContinuousPress()) {
                ToastUtils.showCallToast(getActivity(), R.string.toast_has_mute);
            }
        } else {
            if (mAudioMutedDialog == null || !mAudioMutedDialog.isShowing()) {
                V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.toast_has_muted_whistle);
                builder.setCancelable(false).setPositiveButton(2131297022,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        }).setNegativeButton(2131297021, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (mEngineAdapter != null) {
                            mEngineAdapter.handleWhistle(false);
                        }
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                            if (mEngineAdapter != null) {
                                mEngineAdapter.handleWhistle(false);
                            }
                        }
                        // Returning false lets the dialog handle the key as usual too.
                        return false;
                    }
                });
                mAudioMutedDialog = builder.create();
                mAudioMutedDialog.show();
            }
        }
    }

    private V6AlertDialog mAudioMutedDialog;

    /**
     * Hides the mute indicator, then dismisses and forgets the whistle dialog.
     */
    @Override
    public void onAudioUnMuted() {
        mCallTopInfoTv.setVisibility(View.GONE);
        if (mAudioMutedDialog != null && mAudioMutedDialog.isShowing()) {
            mAudioMutedDialog.dismiss();
            mAudioMutedDialog.setOnKeyListener(null);
        }
        mAudioMutedDialog = null;
    }

    protected abstract void onModeChanged(boolean isVideo);

    /**
     * Accepting with a media button answers in video mode.
     */
    @Override
    public void onAcceptedByMediaButton() {
        onModeChanged(true);
    }

    /**
     * Adapter for the magic picker. All its data comes from magicResManager, which onDestroy sets
     * to null.
     */
    public class MagicRecyclerViewAdapter extends RecyclerView.Adapter<MagicRecyclerViewAdapter.MagicTextViewHolder> {
        private final LayoutInflater mLayoutInflater;

        public MagicRecyclerViewAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        public class MagicTextViewHolder extends RecyclerView.ViewHolder {
            TextView textView;
            ImageView mImageView;
            ImageView chooseBtn;
            MagicTextViewHolder(final View view) {
                super(view);
                mImageView = (ImageView) view.findViewById(R.id.magic_image);
                chooseBtn = (ImageView) view.findViewById(R.id.selector_item);
                textView = (TextView) view.findViewById(R.id.magic_text);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        VoipLog.d("MagicViewHolder", "onClick position = " + getPosition());
                        // Selecting updates the manager, enables the send button only if something
                        // is selected, and redraws every item to move the marker.
                        magicResManager.setSelectedId(getPosition());
                        if (magicResManager.hasSelected()) {
                            mSendMagicBtn.setEnabled(true);
                        } else {
                            mSendMagicBtn.setEnabled(false);
                        }
                        notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public MagicTextViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new MagicTextViewHolder(mLayoutInflater.inflate(
                    R.layout.item_magic_type_2, parent, false));
        }

        @Override
        public void onBindViewHolder(final MagicTextViewHolder magicViewHolder, final int position) {
            magicViewHolder.mImageView.setImageResource(magicResManager.getMagicThumbnailResId(position));
            if (magicResManager.getMagicNameResId(position) != -1) {
                magicViewHolder.textView.setText(magicResManager.getMagicNameResId(position));
            }
            // The selected position shows the wheel marker and the others clear it, since holders
            // are recycled.
            if (position == magicResManager.getSelectedId()) {
                magicViewHolder.chooseBtn.setImageDrawable(getContext().getResources().getDrawable(R.drawable.item_icon_wheel_selected));
            } else {
                magicViewHolder.chooseBtn.setImageDrawable(null);
            }
            VoipLog.d("MagicViewHolder", "init position = " + position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            VoipLog.d("MagicViewHolder", "item count = " + magicResManager.getResLen());
            return magicResManager.getResLen();
        }

    }

    // 统一重置魔法表情选中状态
    private void resetMagicSelectedRes() {
        magicResManager.setSelectedId(0);
        if (magicRecyclerView.getAdapter() != null) {
            magicRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Listener for the attachment tabs; fast double taps are ignored.
     */
    protected View.OnClickListener mAttClickChangeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!CommonUtils.isFastDoubleClick()) {
                VoipLog.d(TAG, "mAttClickChangeListener onClick");
                // reset
                resetMagicSelectedRes();

                // Opens the attachment panel if it was closed.
                if (mAttPanel.getVisibility() == View.GONE) {
                    switchOpPanelToAttPanel(mCallStateManager.isVideo());
                }
                // The text tab shows the keyboard and clears the non-text flag. Other tabs hide
                // the keyboard and set the flag, so onSizeChanged keeps the single-message view.
                if (v.getId() == R.id.bottom_text) {
                    if (!mIsKeyboradShown) {
                        KeyboardUtils.showKeyBoard(mTextEt);
                    }
                    setExceptTxtBtnClickFlag(false);
                } else {
                    setExceptTxtBtnClickFlag(true);
                    KeyboardUtils.hideSoftInput(getActivity());
                }

                // Checks the tapped tab and unchecks the previous one; mAttCheckId 0 means no tab
                // was checked yet.
                if (mAttCheckId != v.getId()) {
                    setCheckedStateForView(v.getId(), true);
                    if (mAttCheckId > 0) {
                        setCheckedStateForView(mAttCheckId, false);
                    }
                    mAttCheckId = v.getId();
                }

                // Switches to the single-message view when it is hidden.
                if(mLastChatView.getVisibility() == View.GONE) {
                    setShowListViewFlag(false);
                    setChatView();
                }

            }
        }
    };

    /**
     * Sends the selected magic with type 1 if it maps to a key. It then closes the panel, hides
     * both bars without animation and shows the full list.
     */
    protected View.OnClickListener sendMagicOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Integer index = magicResManager.getSelectedId();
            int magicKey = magicResManager.getMagicKey(index);
            if (magicKey != -1) {
                sendMagicEmotion(magicKey, 1);
            }
            mAttPanel.setVisibility(View.GONE);
            hideAllBtns();
            setShowListViewFlag(true);
            mLastChatView.setVisibility(View.GONE);
            mTalkChatview.getListView().setVisibility(View.VISIBLE);
        }
    };

    protected void startUploadTask(final ChatMessage chatMessage, final List<Attachment> attachments) {
        PhotoUploadTask.getInstance().startUploadTask(chatMessage, attachments);
    }

    /**
     * Only logs when vuidId is not positive.
     */
    protected void sendPhotoMessage(final long vuidId, final int buddyType, final ArrayList<String> setList, final boolean isOrigin) {
        VoipLog.d(TAG, "sendPhotoMessage: voipId=" + vuidId + ", setSize=" + setList.size());
        if (vuidId <= 0) {
            VoipLog.d(TAG, "error vuidId = " + vuidId + " buddyType = " + buddyType);
        } else {
            AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    int size = setList.size();
                    // Each path becomes its own photo message; the loop stops early if the task is
                    // cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        VoipLog.d(TAG, "sendPhotoMessage, imagePath=" + setList.get(i));
                        // 将这些图片分别构造成对应的图片消息，存于本地数据库，同时通知上层更新
                        final ChatMessage chatMessage = new ChatMessage(true);
                        chatMessage.setTarget(vuidId);
                        chatMessage.setBuddyType(buddyType);
                        chatMessage.setSender(VTAccountManager.getInstance().getVoipIdAsLong());
                        chatMessage.setMsgType(2);
                        chatMessage.setOutboundStatus(1);
                        final List<Attachment> contents = new ArrayList<Attachment>(1);
                        Attachment photoAtt = new Attachment();
                        photoAtt.localPath = setList.get(i);
                        String originPath = photoAtt.localPath;
                        photoAtt.mimeType = AttachmentUtils.getMimeType(
                                2, photoAtt.localPath);
                        File file = new File(photoAtt.localPath);
                        // The file size is recorded before preprocessing. Unless isOrigin is set
                        // the image is preprocessed, and GIFs keep their original path.
                        photoAtt.fileSize = (int) file.length();
                        if (!isOrigin) {
                            try {
                                ImageUtils.preprocessImagesFile(photoAtt, 1);
                            } catch (IOException e) {
                                VoipLog.e(e);
                            }
                        }
                        if (TextUtils.equals(photoAtt.mimeType, "image/gif")) {
                            photoAtt.localPath = originPath;
                        }
                        AttachmentUtils.updateAttWidthAndHeight(photoAtt);
                        contents.add(photoAtt);
                        chatMessage.setContent(contents);

                        // The upload starts only after the insert returns a positive row id.
                        long ret = ChatMessageDao.getInstance(true).insert(chatMessage);
                        if (ret > 0) {
                            // 插入成功后，启动异步上传任务
                            startUploadTask(chatMessage, contents);
                        } else {
                            VoipLog.w(TAG, "ChatMessageDao.getInstance().insert failed: msg=" + chatMessage.toString());
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // The task manager tracks the task from addTask until it completes.
                    ChatMsgAsyncTaskManager.getInstance().removeTask(this);
                }
            };
            ChatMsgAsyncTaskManager.getInstance().addTask(myTask);
        }
    }

    /**
     * With messages, shows either the full list or a single-message view, depending on
     * mShowListViewFlag; with none, it hides the single-message view.
     */
    private void setChatView() {
        if (mTalkChatview != null) {
            if (!mTalkChatview.getAdapter().isEmpty()) {
                if(mShowListViewFlag) {
                    mLastChatView.setVisibility(View.GONE);
                    mTalkChatview.getListView().setVisibility(View.VISIBLE);
                } else {
                    mTalkChatview.getListView().setVisibility(View.GONE);
                    mLastChatView = ((ChatViewDataAdapter) mTalkChatview.getAdapter()).getSingleView(mLastChatView);
                    mLastChatView.setVisibility(View.VISIBLE);
                }
            } else {
                mLastChatView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the height for the current font level; an unknown level keeps the existing height. The
     * RelativeLayout overload below does the same for the text field.
     */
    private LinearLayout.LayoutParams adjustBtnHeight(LinearLayout.LayoutParams layoutParams) {
        switch (TextSizeUtils.getFontSize()) {
            case TextSizeUtils.fontSizeBig:
                layoutParams.height = (int) getResources().getDimension(R.dimen.bottom_text_height_small);
                break;
            case TextSizeUtils.fontSizeMiddle:
                layoutParams.height = (int) getResources().getDimension(R.dimen.bottom_text_height_middle);
                break;
            case TextSizeUtils.fontSizeStandard:
                layoutParams.height = (int) getResources().getDimension(R.dimen.bottom_text_height_large);
                break;
            default:
                break;
        }
        return layoutParams;
    }

    private RelativeLayout.LayoutParams adjustBtnHeight(RelativeLayout.LayoutParams layoutParams) {
        switch (TextSizeUtils.getFontSize()) {
            case TextSizeUtils.fontSizeBig:
                layoutParams.height = (int) getResources().getDimension(R.dimen.bottom_text_height_small);
                break;
            case TextSizeUtils.fontSizeMiddle:
                layoutParams.height = (int) getResources().getDimension(R.dimen.bottom_text_height_middle);
                break;
            case TextSizeUtils.fontSizeStandard:
                layoutParams.height = (int) getResources().getDimension(R.dimen.bottom_text_height_large);
                break;
            default:
                break;
        }
        return layoutParams;
    }

    /**
     * Routes a lock target's touches to the drag handlers, always with the area and icon it was
     * built for, whichever of the two was touched, and consumes every event.
     */
    private class MyTouchListener implements OnTouchListener {

        private View v;
        private ImageView iv;
        private TextView tv;
        private ImageView arrow;
        private TextView tipsTv;

        public MyTouchListener(final View v, final ImageView iv, final TextView tv,
                               final ImageView arrow, final TextView tipsTv) {
            this.v = v;
            this.iv = iv;
            this.tv = tv;
            this.arrow = arrow;
            this.tipsTv = tipsTv;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    actionDownOnLockArea(this.v, iv, tv, arrow, tipsTv, event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    actionMoveOnLockArea(this.v, iv, tipsTv, event);
                    break;
                case MotionEvent.ACTION_UP:
                    actionUpOnLockArea(this.v, iv, tv, tipsTv);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

}
