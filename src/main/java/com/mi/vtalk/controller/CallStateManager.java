/*
 * Tracks the one live voice or video call in the process, one-to-one or group, as a state machine.
 * Signal handlers first ask the canReceive… checks, then call setCallState, which rejects illegal
 * moves, fills the CallLog row, posts a CallStateChangeEvent on EventBus, plays that state's tone
 * and saves the row on the thread pool. startEngine creates the handler thread, engine adapter,
 * audio-device manager and key/screen listeners. reset later runs destroy on that handler thread,
 * which tears them down, enters IDLE and wipes the per-call fields with clear.
 */
package com.mi.vtalk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;

import com.mi.milink.sdk.debug.BaseDataMonitor;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.Receiver.ScreenStateReceiver;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.CallLogDao;
import com.mi.vtalk.business.database.ChatMessageDao;
import com.mi.vtalk.business.database.pojo.CallLog;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.AudioDeviceManager;
import com.mi.vtalk.business.manager.ChatMsgAsyncTaskManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.CallTimeLog;
import com.mi.vtalk.business.utils.MonitorCpuAndMem;
import com.mi.vtalk.business.utils.NotificationUtils;
import com.mi.vtalk.business.utils.ReleaseChannelUtils;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.VoipLockUtils;
import com.mi.vtalk.business.utils.VoipMediaUtils;
import com.mi.vtalk.business.utils.cpumem.Constant;
import com.mi.vtalk.business.view.FloatSpeakingWindow;
import com.mi.vtalk.business.view.FloatVideoWindow;
import com.mi.vtalk.common.CustomHandlerThread;
import com.mi.vtalk.controller.AssistController.MediaButtonController;
import com.mi.vtalk.controller.AssistController.MediaButtonInterface;
import com.mi.vtalk.engine.EngineTypeUtils;
import com.mi.vtalk.engine.MiEngineAdapter;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;
import com.mi.vtalk.signal.SignalSenderWorker;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class CallStateManager {

    /**
     * Created lazily by initCallLog, through getCallLog or setCallState, and set back to null by
     * clear, so each new call starts a fresh row; updateCallLogToDb persists whichever row is
     * current.
     */
    private CallLog mCallLog;

    /**
     * Volatile because timer tasks, the handler thread and the UI thread all read it. Writes
     * happen in the synchronized setCallState; clear does not touch it, and destroy moves to IDLE
     * before calling clear.
     */
    private volatile CallState mCurrentState = CallState.IDLE;

    /**
     * For group calls it becomes the CallLog voip id on GROUP_RING and GROUP_INVITING, and
     * isGroupSpeaking(gid) compares against it; 0 means no room.
     */
    private volatile long mRoomId = 0L;

    private volatile long mEngineRoomId = 0L;

    private volatile String mSessionId = "";

    private volatile byte[] mMediaAcc = null;

    /**
     * Vector so timer, pool and UI threads can read it; whole-list replacements are posted to the
     * UI handler. In one-to-one calls a size of exactly 1 is what lets setCallState copy the
     * peer's voip id into the log.
     */
    private final Vector<User> joinedUsers = new Vector<User>();

    private final Vector<Long> groupMemberVuids = new Vector<Long>();

    private final ConcurrentHashMap<String, BaseDataMonitor.MonitorItem> mMonitorItemMap = new ConcurrentHashMap<>();

    /**
     * 0 after clear, otherwise 1 for audio or 2 for video as written by setIsVideoMode; isVideo
     * tests only for 2, so an unset mode counts as audio.
     */
    private volatile int mMode = 0;

    private volatile boolean mIsRemoteVideo = true;

    private volatile boolean mIsCallOut = false;

    /**
     * isPushTimeLegal accepts only push times strictly greater than this; clear leaves it alone,
     * so it carries across calls.
     */
    private long lastPushTime = 0l;

    /**
     * Also left alone by clear, so the value outlives a single call.
     */
    private long lastClearMessageTime = 0l;

    /**
     * Wall-clock ms of the first entry into SPEAKING or GROUP_SPEAKING. It is set only while 0, so
     * moving from single to group speaking keeps the original start. It is the base for the
     * on-screen clock and the call_time statistic.
     */
    private long mSpeakTime = 0L;

    /**
     * One Timer runs the heartbeat, notification and clock tasks; null means they are stopped.
     * Leaving states and reset cancel it.
     */
    private Timer mCheckNetworkAndElapseTimer;

    /**
     * canReceiveInviteResponse matches invite responses against this sequence; while it is empty
     * every response is refused.
     */
    private String currentSignalSeq = "";

    private long mInviteTime = 0L;

    private long mAcceptTime = 0L;

    /**
     * Copied into the CallLog sender when an incoming RINGING or GROUP_RING is accepted.
     */
    private long mSenderVuid = 0;

    /**
     * Fetched once when the singleton is built; reset uses it to put the audio mode back to
     * MODE_NORMAL after a call.
     */
    private AudioManager mAudioManager = (AudioManager) VTalkApplication.getInstance()
            .getSystemService(Context.AUDIO_SERVICE);

    /**
     * Computed when leaving: false only if the call left from SPEAKING (or GROUP_SPEAKING for
     * group leaves), true otherwise; isLeavePositiveForOtherReason reads it.
     */
    private boolean mIsDeny = false;

    private boolean mIsTimeout = false;

    private boolean mIsRejoin = false;

    private boolean mIsNotified = false;

    private boolean mIsForeground = false;

    private boolean mNeedPlayWaitingTone = false;

    private boolean mHasFirstExchanged = false;

    private boolean mIsFaceBeauty = false;

    private boolean mIsScreenOff = false;

    /**
     * Chooses the answered state on CALL_TIMEOUT: 4 when a ring push had arrived, 5 when none did.
     */
    private boolean mIsRingReceived = false;

    private boolean mIsNoNetwork = false;

    private boolean mIsAutoHangup = false;

    private boolean mIsCancelRecall = false;

    private boolean mIsConnectionLost = false;

    private String mErrorMsg = "";

    /**
     * Maps a vuid to the exact String object used as the obj of its pending remove message, so
     * stopRemoveUserTask can cancel that same message.
     */
    private ConcurrentHashMap<String, String> removeUsers = new ConcurrentHashMap<String, String>();

    private OnIdleListener mOnIdleListener;

    /**
     * Set on entering a speaking state to true for audio calls and false for video; clear resets
     * it to false and the tip flag below to true.
     */
    private boolean mNeedWarnTraffic = false;

    private boolean mNeedShowTrafficTip = true;

    public boolean isNeedShowTrafficTip() {
        return mNeedShowTrafficTip;
    }

    public void setNeedShowTrafficTip(boolean isNeedShowTrafficTip) {
        this.mNeedShowTrafficTip = isNeedShowTrafficTip;
    }

    public boolean isNeedWarnTraffic() {
        return mNeedWarnTraffic;
    }

    public void setNeedWarnTraffic(boolean needWarnTraffic) {
        this.mNeedWarnTraffic = needWarnTraffic;
    }

    public interface OnIdleListener {
        void onIdle();
    }

    /**
     * startEngine resets it to null, so every call begins with no saved large-view choice.
     */
    private String mVuidOfLargeView;


    public void saveStateVuidOfLargeView(String voipId) {
        mVuidOfLargeView = voipId;
    }

    public String retrieveSavedStateVuidOfLargeView() {
        return mVuidOfLargeView;
    }

    /**
     * Created in startEngine and destroyed in destroyEngine. While it is null, the delegating
     * methods below do nothing and getFreeBtnStatus returns false.
     */
    private AudioDeviceManager mAudioDeviceManager;

    public void updateAudioDevice(boolean fromNetChange) {
        if (mAudioDeviceManager != null) {
            mAudioDeviceManager.updateAudioDevice(fromNetChange);
        }
    }

    public void setFreeBtnStatus(boolean isOpen) {
        if (mAudioDeviceManager != null) {
            mAudioDeviceManager.setFreeBtnStatus(isOpen);
        }
    }

    public boolean getFreeBtnStatus() {
        if (mAudioDeviceManager != null) {
            return mAudioDeviceManager.getFreeBtnStatus();
        }
        return false;
    }

    public void addObserverForUpdateUI(Handler handler) {
        if (mAudioDeviceManager != null) {
            mAudioDeviceManager.addObserverForUpdateUI(handler);
        }
    }

    public void removeObserverForUpdateUI(Handler handler) {
        if (mAudioDeviceManager != null) {
            mAudioDeviceManager.removeObserverForUpdateUI(handler);
        }
    }

    /**
     * The engine hears the new mode only while an adapter exists. The timestamp and mode always go
     * into the log's extra data, and a log is created if none exists.
     */
    public void notifyAudioDeviceUpdate(int audioDeviceMode) {
        if (mEngineAdapter != null) {
            mEngineAdapter.notifyAudioDeviceUpdate(audioDeviceMode);
        }
        getCallLog().getExtraData().setAudioDeviceMode(System.currentTimeMillis(), audioDeviceMode);
    }

    /**
     * Forwarded only while in SPEAKING or GROUP_SPEAKING; calls in any other state are ignored.
     */
    public void enableMonitorTraffic(boolean enable) {
        if ((this.isSpeaking() || this.isGroupSpeaking())) {
            if (mEngineAdapter != null) {
                mEngineAdapter.enableMonitorTraffic(enable);
            }
        }
    }

    /**
     * Ends a call from the floating window. If the call is not yet in a leaving state, it starts
     * the leave and returns. The delayed onActionCallEnded runs only when the call is already
     * leaving, giving the leave 2 s to finish.
     */
    public void hangupCallInWindowMode() {
        VoipLog.d("CallStateManager", "hangupCallInWindowMode");
        if (isGroupTalk()) {
            if (mCurrentState != CallState.GROUP_LEAVE_ACTIVE
                    && mCurrentState != CallState.GROUP_LEAVE_POSITIVE) {
                MakeCallController.cancelGroupCall(true);
                return;
            }
        } else {
            if (mCurrentState != CallState.LEAVING_ACTIVE && mCurrentState != CallState.LEAVING_POSITIVE) {
                // When busy, offline, error or deny already ended the call from the far side, it
                // records a positive leave directly instead of calling cancelCall.
                if (isLeavePositiveForOtherReason()) {
                    setCallState(CallState.LEAVING_POSITIVE);
                } else {
                    MakeCallController.cancelCall(true);
                }
                return;
            }
        }
        GlobalData.globalUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CallActionController.onActionCallEnded();
            }
        }, 2000);
    }

    /**
     * Creates the background thread on first use, so callers need no prior startEngine.
     */
    public void runOnThread(Runnable runnable) {
        initHandlerThread();
        mHandlerThread.post(runnable);
    }

    private CustomHandlerThread mHandlerThread;

    /**
     * The thread handles two delayed messages. what 1000 carries a vuid String and removes that
     * user; what 1001 marks the connection lost and ends the call.
     */
    private void initHandlerThread() {
        if (mHandlerThread == null) {
            mHandlerThread = new CustomHandlerThread("CallStateManager") {

                @Override
                protected void processMessage(Message msg) {
                    switch (msg.what) {
                        case 1000:
                            VoipLog.v("CallStateManager", "receive remove user");
                            // removeUser posts its work to the UI handler, so the removal runs on
                            // the main thread; passing false yields member-change type 2, not the
                            // busy type 4.
                            removeUser((String) msg.obj, false);
                            break;
                        case 1001:
                            VoipLog.v("CallStateManager", "receive connection lost");
                            mIsConnectionLost = true;
                            selfLeave();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * Puts every per-call field back to its starting value. mCurrentState, the timer, the engine,
     * lastPushTime and lastClearMessageTime are not reset here, so destroy sets IDLE first and
     * destroyEngine tears down the rest.
     */
    private void clear() {
        mRoomId = 0;
        mEngineRoomId = 0;
        joinedUsers.clear();
        groupMemberVuids.clear();
        mSessionId = "";
        mCallLog = null;
        mInviteTime = 0;
        mAcceptTime = 0;
        mIsCallOut = false;
        mMode = 0;
        mSpeakTime = 0;
        mMonitorItemMap.clear();
        mSenderVuid = 0;
        mIsRejoin = false;
        mIsDeny = false;
        mIsTimeout = false;
        mMediaAcc = null;
        currentSignalSeq = "";
        mIsNotified = false;
        mIsForeground = false;
        mNeedPlayWaitingTone = false;
        mHasFirstExchanged = false;
        mIsFaceBeauty = false;
        mIsScreenOff = false;
        mIsRingReceived = false;
        mIsRemoteVideo = true;
        mIsNoNetwork = false;
        mIsAutoHangup = false;
        mIsCancelRecall = false;
        mIsConnectionLost = false;
        mErrorMsg = "";
        mNeedWarnTraffic = false;
        mNeedShowTrafficTip = true;
    }

    protected ScreenStateReceiver mScreenReceiver;

    /**
     * 按键事件控制器
     */
    protected MediaButtonController mMediaButtonController;

    /**
     * 注册按键事件监听，按键事件将通过IKeyCallback接口回调
     *
     * @param mediaButtonListener
     */
    public void registerMediaButtonListener(MediaButtonInterface.IKeyCallback mediaButtonListener) {
        // The controller exists only between startListen and stopListen, so outside a started
        // engine this only logs a warning.
        if (mMediaButtonController == null) {
            VoipLog.w("CallStateManager", "registerMediaButtonListener, but mMediaButtonController is null");
        } else {
            mMediaButtonController.setOnMediaButtonListener(mediaButtonListener);
        }
    }

    /**
     * 取消注册按键事件监听
     *
     * @param mediaButtonListener
     */
    public void unRegisterMediaButtonListener(MediaButtonInterface.IKeyCallback mediaButtonListener) {
        if (mMediaButtonController == null) {
            VoipLog.w("CallStateManager", "unRegisterMediaButtonListener, but mMediaButtonController is null");
        } else {
            // Always passes null, so the single listener slot is emptied whichever listener is
            // given.
            mMediaButtonController.setOnMediaButtonListener(null);
        }
    }

    /**
     * 按键事件
     *
     * @param keyCode
     * @param event
     * @return 是否消耗此事件
     */
    public boolean dispatchOnVolumeKeyDown(int keyCode, KeyEvent event) {
        // Returns the controller's onKeyDown result, and false when no controller exists.
        boolean noConsume = false;
        if (mMediaButtonController == null) {
            VoipLog.w("CallStateManager", "dispatchOnVolumeKeyDown, but mMediaButtonController is null");
        } else {
            noConsume = mMediaButtonController.onKeyDown(keyCode, event);
        }
        return noConsume;
    }

    private CallStateManager() {
        ;
    }

    private static CallStateManager sInstance = null;

    /**
     * 获取 Singleton 实例
     *
     * @return 返回 CallStateManager 唯一实例
     */
    public static CallStateManager getsInstance() {
        synchronized (CallStateManager.class) {
            if (sInstance == null) {
                sInstance = new CallStateManager();
            }
        }
        return sInstance;
    }

    private MiEngineAdapter mEngineAdapter;

    /**
     * Destroys any old handler thread first, dropping delayed remove-user or connection-lost
     * messages from an earlier call, then builds a fresh thread and engine adapter. The statistics
     * added here record an attempt for call_normal_end and call_no_crash, which the leave branches
     * of setCallState later mark as success.
     */
    public void startEngine(Activity act) {
        if (mHandlerThread != null) {
            mHandlerThread.destroy();
            mHandlerThread = null;
        }
        initHandlerThread();
        resetEngineAdapter(act);
        VoipLog.e("CALL_NORMAL_END start");
        CallTimeLog.getInstance().recordStringValue("release_channel", ReleaseChannelUtils.getReleaseChannel());
        CallTimeLog.getInstance().recordEngineType(EngineTypeUtils.getInstance().getEngineName() + "_" + EngineTypeUtils.getInstance().getEngineVersion());
        StatisticUtils.getInstance().addData(EngineTypeUtils.getInstance().getEngineType() + "call_normal_end", "call_factor");
        StatisticUtils.recordCountEvent(null, "call_no_crash_summary_" + EngineTypeUtils.getInstance().getEngineType());
        StatisticUtils.getInstance().addData(EngineTypeUtils.getInstance().getEngineType() + "call_no_crash", "call_factor");
        // An audio-device manager that still exists is reused rather than replaced.
        if (mAudioDeviceManager == null) {
            mAudioDeviceManager = new AudioDeviceManager(this);
        }
        startListen();
        saveStateVuidOfLargeView(null);
    }

    /**
     * Swaps in a new adapter and rejoins the room. For video calls it restarts camera and video,
     * then unmutes speaker and microphone, so the media state does not depend on the old adapter.
     */
    public void resetEngine(Activity act) {
        resetEngineAdapter(act);
        mEngineAdapter.joinRoom(true);
        if (isVideo()) {
            mEngineAdapter.startCamera();
            mEngineAdapter.startVideo();
        }
        mEngineAdapter.unMuteSpeaker();
        mEngineAdapter.unMuteAudio();
    }

    /**
     * Never returns null, because a blank log is created when none exists.
     */
    public CallLog getCallLog() {
        initCallLog();
        return mCallLog;
    }

    /**
     * mCallLog must already be non-null, since it is used without a check. The current row is
     * saved with answered state 100, then replaced by a blank log.
     */
    public void resetCallLog() {
        mCallLog.setAnsweredState(100);
        updateCallLogToDb();
        mCallLog = new CallLog();
    }

    /**
     * Starts a blank rejoin-flagged log without saving the previous row.
     */
    public void resetCallLogForGroupSpeaking() {
        mCallLog = new CallLog();
        mCallLog.setIsRejoin(true);
    }

    public MiEngineAdapter getEngineAdapter() {
        return mEngineAdapter;
    }

    /**
     * Returns true when no adapter exists yet.
     */
    public boolean checkEngineType() {
        return mEngineAdapter == null ? true : mEngineAdapter.checkEngineType(EngineTypeUtils.getInstance().getEngine());
    }

    /**
     * The main activity instance, when present, wins over the activity passed in.
     */
    public void resetEngineAdapter(Activity act) {
        Activity activity = MiVTalkMainActivity.getsInstance() != null
                ? MiVTalkMainActivity.getsInstance() : act;
        mEngineAdapter = new MiEngineAdapter(activity);
    }

    /**
     * Captures the current log reference before posting, so a later clear or log swap cannot
     * change which row is written. The worker inserts the row and updates the chat message keyed
     * by voip id, buddy type and start time; a null log writes nothing.
     */
    private void updateCallLogToDb() {
        final CallLog callLog = mCallLog;
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                if (callLog != null) {
                    VoipLog.v("CallStateManager", "updateCallLogToDb callLog=" + callLog.toString());
                    CallLogDao.getInstance().insert(callLog.toContentValues());
                    boolean bret = ChatMessageDao.getInstance(false)
                            .updateChatMsgByVoipIdAndSentTime(callLog.getVoipId(), callLog.getBuddyType(),
                                    callLog.getStartTime(), callLog.generateChatMessage());
                    VoipLog.d("CallStateManager", "updateChatMsgByVoipIdAndSentTime bret=" + bret);
                }
            }
        });
    }

    /**
     * Does nothing when no call log exists.
     */
    public void updateEndTime() {
        if (mCallLog != null) {
            mCallLog.setEndTime(System.currentTimeMillis());
            updateCallLogToDb();
        }
    }

    private void initCallLog() {
        if (mCallLog == null) {
            mCallLog = new CallLog();
        }
    }

    //判断当前是否可以置为speaking状态
    private boolean canNowSetSpeaking() {
        if (mCurrentState == CallState.INVITING || mCurrentState == CallState.INVITING_RING ||
                mCurrentState == CallState.RINGING || mCurrentState == CallState.OFFLINE ||
                mCurrentState == CallState.CALL_TIMEOUT) {
            return true;
        }
        return false;
    }

    //判断当前是否可以置为GROUP_SPEAKING状态
    private boolean canNowSetGroupSpeaking() {
        if (mCurrentState == CallState.GROUP_INVITING || mCurrentState == CallState.SPEAKING ||
                mCurrentState == CallState.OFFLINE || mCurrentState == CallState.GROUP_RING ||
                mCurrentState == CallState.CALL_TIMEOUT) {
            return true;
        }
        return false;
    }

    /**
     * Each branch checks the move for the target state and fills the log. State change, event,
     * tone and speaking hooks follow, and the row is saved last if any field changed. Refused
     * moves return early, with no state change, no event and no tone. States without a branch,
     * such as IDLE, just pass through to the assignment.
     */
    public synchronized void setCallState(CallState callState) {
        VoipLog.d("CallStateManager is callstate changed from: old=" + mCurrentState + ", to: new=" + callState);
        initCallLog();
        boolean needUpdateCallLogToDb = false;
        if (callState == CallState.SEND_INVITE) {
            mIsCallOut = true;
            // Start time is set only from IDLE, so a repeated SEND_INVITE keeps the original
            // start.
            if (mCurrentState == CallState.IDLE) {
                mCallLog.setStartTime(System.currentTimeMillis());
            }
            mCallLog.setAnsweredState(0);
            mCallLog.setCallType(1);
            // The peer's voip id is recorded only when exactly one user has joined.
            if (joinedUsers != null && joinedUsers.size() == 1) {
                mCallLog.setBuddyType(0);
                mCallLog.setVoipId(joinedUsers.get(0).getVoipID());
            }
            // Channel 0 marks a video call and 1 an audio call, in every branch below.
            if (isVideo()) {
                mCallLog.setChannel(0);
            } else {
                mCallLog.setChannel(1);
            }
            needUpdateCallLogToDb = true;
            CallTimeLog.getInstance().recordTime("signal_caller_send_invite");
        } else if (callState == CallState.SEND_GROUP_INVITE) {
            mIsCallOut = true;
            mCallLog.setStartTime(System.currentTimeMillis());
            mCallLog.setCallType(1);
            if (isVideo()) {
                mCallLog.setChannel(0);
            } else {
                mCallLog.setChannel(1);
            }
            mCallLog.setAnsweredState(0);
            needUpdateCallLogToDb = true;
            CallTimeLog.getInstance().recordTime("signal_caller_send_group_invite");
        } else if (callState == CallState.RINGING || callState == CallState.GROUP_RING) {
            // An incoming ring is taken from IDLE, or as GROUP_RING while a one-to-one call is
            // SPEAKING. Otherwise only a warning is logged: there is no return, so the state still
            // changes but the log fields stay as they were.
            if ((mCurrentState == CallState.IDLE) || (callState == CallState.GROUP_RING && mCurrentState == CallState.SPEAKING)) {
                mIsCallOut = false;
                mCallLog.setStartTime(System.currentTimeMillis());
                mCallLog.setCallType(0);
                if (callState == CallState.GROUP_RING) {
                    mCallLog.setBuddyType(1);
                    mCallLog.setVoipId(mRoomId);
                } else if (joinedUsers != null && joinedUsers.size() == 1) {
                    mCallLog.setBuddyType(0);
                    mCallLog.setVoipId(joinedUsers.get(0).getVoipID());
                }
                mCallLog.setSender(mSenderVuid);
                if (getsInstance().isVideo()) {
                    mCallLog.setChannel(0);
                } else {
                    mCallLog.setChannel(1);
                }
                mCallLog.setAnsweredState(6);
                needUpdateCallLogToDb = true;
            } else {
                VoipLog.w("CallStateManagersetCallState To RINGING but mCurrentState is illegal");
            }
        } else if (callState == CallState.SPEAKING) {
            // Returning here skips the assignment below, so a refused move leaves the state, the
            // event and the tone untouched.
            if (!canNowSetSpeaking()) {
                VoipLog.w("CallStateManagersetCallState To SPEAKING but mCurrentState is illegal,mCurrentState="
                        + mCurrentState);
                return;
            }
            // Kept when already set, so the clock keeps counting from the first answer.
            if (mSpeakTime == 0) {
                mSpeakTime = System.currentTimeMillis();
            }
            mCallLog.setAnsweredState(2);
            needUpdateCallLogToDb = true;
            MiLinkClientAdapter.getsInstance().setTimeoutMultiply(2f);//set client timeout * 2 when speaking
            MonitorCpuAndMem.getInstance().monitorCpuAndMemory(Constant.ON_SPEAKING);

        } else if (callState == CallState.GROUP_SPEAKING) {
            if (!canNowSetGroupSpeaking()) {
                VoipLog.w("CallStateManagersetCallState To GROUP_SPEAKING but mCurrentState is illegal,mCurrentState="
                        + mCurrentState);
                return;
            }
            if (mSpeakTime == 0) {
                mSpeakTime = System.currentTimeMillis();
            }
            mCallLog.setAnsweredState(2);
            needUpdateCallLogToDb = true;
            MiLinkClientAdapter.getsInstance().setTimeoutMultiply(2f);//set client timeout * 2 when speaking
        } else if (callState == CallState.LEAVING_ACTIVE || callState == CallState.LEAVING_POSITIVE) {
            // Repeated leaves, and leaves from IDLE, are ignored, so a hangup is idempotent.
            if (mCurrentState == CallState.LEAVING_ACTIVE
                    || mCurrentState == CallState.LEAVING_POSITIVE
                    || mCurrentState == CallState.IDLE) {
                return;
            }
            // The timer stops first so no heartbeat goes out for a call that is ending.
            destroyCheckNetworkAndElapseTimer();
            mIsDeny = (mCurrentState == CallState.SPEAKING) ? false : true;
            // Call-duration statistics are sent only for a real answered call: the previous state
            // was SPEAKING and the engine had started.
            if (mEngineAdapter != null && mCurrentState == CallState.SPEAKING
                    && mEngineAdapter.hasStarted() && StatisticsWorker.getsInstance().isEnable()) {
                String callFrom = VTAccountManager.getInstance().getVoipId();
                String callTo = null;
                if (joinedUsers != null && !joinedUsers.isEmpty()) {
                    // Builds a space-separated list of joined peers. For voip ids 11 and 22 it
                    // goes "11 ", then "11 22 ", and the substring below trims it to "11 22".
                    for (User user : joinedUsers) {
                        VoipLog.d("call user : " + user.toString());
                        if (callTo == null) {
                            callTo = String.valueOf(user.getVoipID());
                        } else {
                            callTo = callTo + String.valueOf(user.getVoipID());
                        }
                        callTo = callTo + " ";
                    }
                }
                VoipLog.d("CallStateManager", "callFrom = " + callFrom);
                VoipLog.d("CallStateManager", "callTo = " + callTo);
                // Cast to int ms, which holds about 24.8 days before overflowing. mSpeakTime is
                // set here because the previous state was SPEAKING.
                int callTime = (int) (System.currentTimeMillis() - mSpeakTime);
                VoipLog.d("CallStateManager", "callTime = " + callTime + "ms");
                CallTimeLog.getInstance().recordLongValue("call_time", callTime);
                StatisticUtils.recordCallTime(callTime, EngineTypeUtils.getInstance().getEngineName());
                StatisticsWorker.getsInstance().sendCommand("commandAddGood", "ac_call",
                        "action_call_speaking_time", System.currentTimeMillis() - mSpeakTime,
                        new String[]{callFrom, callTo == null ? null : callTo.substring(0, callTo.length() - 1)});
            }
            // The room is left only if this client had joined it.
            if (mEngineAdapter != null && mEngineAdapter.hasMeJoined()) {
                mEngineAdapter.leaveRoom();
            }
            mCallLog.setEndTime(System.currentTimeMillis());
            StatisticUtils.getInstance().addSuccessData(EngineTypeUtils.getInstance().getEngineType() + "call_no_crash", "call_factor");
            if (mEngineAdapter != null && !mEngineAdapter.isError()) {
                StatisticUtils.getInstance().addSuccessData(EngineTypeUtils.getInstance().getEngineType() + "call_normal_end", "call_factor");
                VoipLog.e("CALL_NORMAL_END end");
            }
            StatisticUtils.recordCountEvent(null, "call_no_crash_success_" + EngineTypeUtils.getInstance().getEngineType());

            // Answered state comes from the previous state and direction. An incoming RINGING left
            // actively gives 3 and passively 1. An outgoing INVITING gives 0 or 4. Leaving from
            // SPEAKING keeps the 2 set on answer.
            if (mCurrentState == CallState.SPEAKING) {
                VoipLog.d("leave from speaking~");
            } else if (!mIsCallOut && mCurrentState == CallState.RINGING) {
                if (callState == CallState.LEAVING_ACTIVE) {
                    mCallLog.setAnsweredState(3);
                } else {
                    mCallLog.setAnsweredState(1);
                }
            } else if ((mIsCallOut) && (mCurrentState == CallState.INVITING
                    || mCurrentState == CallState.INVITING_RING)) {
                if (callState == CallState.LEAVING_ACTIVE) {
                    mCallLog.setAnsweredState(0);
                } else {
                    mCallLog.setAnsweredState(4);
                }
            } else if (mIsCallOut && mCurrentState == CallState.BUSY) {
                if (callState == CallState.LEAVING_POSITIVE) {
                    mCallLog.setAnsweredState(6);
                }
            } else if (mCurrentState == CallState.INVITING_DENY) {
                mCallLog.setAnsweredState(3);
            } else if (mIsCallOut && mCurrentState == CallState.CALL_TIMEOUT) {
                if (callState == CallState.LEAVING_ACTIVE) {
                    mCallLog.setAnsweredState(4);
                }
            } else if (mIsCallOut && (mCurrentState == CallState.END_ON_ERROR)) {
                mCallLog.setAnsweredState(6);
            } else {
                mCallLog.setAnsweredState(0);
            }
            needUpdateCallLogToDb = true;
        } else if (callState == CallState.GROUP_LEAVE_ACTIVE
                || callState == CallState.GROUP_LEAVE_POSITIVE) {
            if (mCurrentState == CallState.GROUP_LEAVE_ACTIVE
                    || mCurrentState == CallState.GROUP_LEAVE_POSITIVE
                    || mCurrentState == CallState.IDLE) {
                return;
            }
            destroyCheckNetworkAndElapseTimer();
            mIsDeny = (mCurrentState == CallState.GROUP_SPEAKING) ? false : true;
            if (mEngineAdapter != null && mEngineAdapter.hasMeJoined()) {
                mEngineAdapter.leaveRoom();
            }
            mCallLog.setEndTime(System.currentTimeMillis());
            if (mEngineAdapter != null && !mEngineAdapter.isError()) {
                StatisticUtils.getInstance().addSuccessData(EngineTypeUtils.getInstance().getEngineType() + "call_normal_end", "call_factor");
                VoipLog.e("CALL_NORMAL_END end");
            }
            StatisticUtils.getInstance().addSuccessData(EngineTypeUtils.getInstance().getEngineType() + "call_no_crash", "call_factor");
            StatisticUtils.recordCountEvent(null, "call_no_crash_success_" + EngineTypeUtils.getInstance().getEngineType());
            if (mCurrentState == CallState.GROUP_SPEAKING) {
                VoipLog.d("leave from groupspeaking~");
            } else if (!mIsCallOut && mCurrentState == CallState.GROUP_RING) {
                if (callState == CallState.GROUP_LEAVE_ACTIVE) {
                    mCallLog.setAnsweredState(3);
                } else {
                    mCallLog.setAnsweredState(1);
                }
            } else if ((mIsCallOut)
                    && (mCurrentState == CallState.GROUP_INVITING)) {
                if (callState == CallState.GROUP_LEAVE_ACTIVE) {
                    mCallLog.setAnsweredState(0);
                } else {
                    mCallLog.setAnsweredState(6);
                }
            }
            needUpdateCallLogToDb = true;
        } else if (callState == CallState.INVITING_DENY) {
            mCallLog.setAnsweredState(4);
            needUpdateCallLogToDb = true;
        } else if (callState == CallState.CALL_TIMEOUT) {
            if (isRingReceived()) {
                mCallLog.setAnsweredState(4);
            } else {
                mCallLog.setAnsweredState(5);
            }
            needUpdateCallLogToDb = true;
        } else if (callState == CallState.GROUP_INVITING) {
            mCallLog.setBuddyType(1);
            mCallLog.setVoipId(mRoomId);
            needUpdateCallLogToDb = true;
        }
        // The state is assigned before the event is posted, so subscribers that call getCallState
        // see the new value.
        mCurrentState = callState;
        EventBus.getDefault().post(new CallStateChangeEvent(callState));
        VoipMediaUtils.getInstance().playTone(callState);
        if (mEngineAdapter != null && (callState == CallState.SPEAKING
                || callState == CallState.GROUP_SPEAKING)) {
            mEngineAdapter.onSpeaking();
            // The traffic warning is armed only for audio calls.
            setNeedWarnTraffic(!isVideo());
        }
        if (needUpdateCallLogToDb) {
            updateCallLogToDb();
        }
    }

    public CallState getCallState() {
        return mCurrentState;
    }

    public boolean isIdle() {
        return mCurrentState == CallState.IDLE;
    }

    /**
     * Order matters: the engine and listeners go first, then IDLE is posted, then clear wipes the
     * fields. The idle listener fires once and is dropped, and pending chat-message tasks are
     * cancelled.
     */
    public void destroy() {
        destroyEngine();
        // IDLE has no branch in setCallState, so this only assigns the state, posts the event and
        // plays the tone; no log row is saved.
        setCallState(CallState.IDLE);
        clear();
        CallTimeLog.getInstance().clear();
        if (mOnIdleListener != null) {
            mOnIdleListener.onIdle();
            mOnIdleListener = null;
        }
        CallActionController.onActionCallEnded();
        //本地消息取消异步操作
        ChatMsgAsyncTaskManager.getInstance().cancelAllTask();
    }

    /**
     * Both the adapter and the audio-device manager are nulled, so later delegate calls become
     * no-ops until startEngine runs again.
     */
    public void destroyEngine() {
        if (mEngineAdapter != null) {
            VoipLog.w("CallStateManager Conference mEngineAdapter.destroy()");
            mEngineAdapter.destroy(true);
        }
        mEngineAdapter = null;
        if (mAudioDeviceManager != null) {
            mAudioDeviceManager.destroy();
            mAudioDeviceManager = null;
        }
        stopListen();
    }

    /**
     * Timer, remote control state and locks are reset at once, on the caller's thread. The
     * teardown itself is queued on the handler thread, so it runs after messages already queued
     * there. initHandlerThread makes sure that thread exists.
     */
    public void reset() {
        VoipLog.w("CallStateManager reset() start");
        destroyCheckNetworkAndElapseTimer();
        RemoteControlManager.getInstance().setControlState(RemoteControlManager.IDLE);
        RemoteControlManager.getInstance().resetRemoteInfo();
        VoipLockUtils.getInstance().releaseAll();
        initHandlerThread();
        EngineTypeUtils.getInstance().resetEngine();
        MiLinkClientAdapter.getsInstance().setTimeoutMultiply(1f);
        mHandlerThread.post(new Runnable() {
            @Override
            public void run() {
                if (sInstance != null) {
                    // Float windows are view objects, so their removal is handed to the UI thread
                    // while destroy continues here.
                    ThreadPool.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            FloatVideoWindow.getInstance().removeFloatVideoView();
                            FloatSpeakingWindow.getInstance().removeFloatSpeakingView();
                        }
                    });
                    CallStateManager.getsInstance().destroy();
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    VoipMediaUtils.getInstance().setSpeakerphoneOn(false);
                }
                VoipLog.w("CallStateManager reset() end");
            }
        });
    }

    private int mErrCode = 0;

    /**
     * Applied 4 s later on the UI handler, and only if the call is still busy then, so errors for
     * a call that ended meanwhile are dropped. Code 4001 moves to OFFLINE. Code 0 only stores the
     * code. Codes 1170 and 2001 take a fixed string resource, any other code takes errorMsg, and
     * each of them ends with END_ON_ERROR.
     */
    public void setErrCode(final int code, final String errorMsg) {
        GlobalData.globalUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isBusy()) {
                    mErrCode = code;
                    if (code == 4001) {
                        setCallState(CallState.OFFLINE);
                    } else if (code != 0) {
                        switch (code) {
                            case 1170:
                            case 2001:
                                mErrorMsg = GlobalData.app().getString(2131297209);
                                break;
                            default:
                                mErrorMsg = errorMsg;
                                break;
                        }
                        setCallState(CallState.END_ON_ERROR);
                    }
                }
            }
        }, 4000);
    }

    public int getErrCode() {
        return mErrCode;
    }

    public void setErrorMsg(String errorMsg) {
        mErrorMsg = errorMsg;
    }

    /**
     * Type values posted here: 0 user joined, 2 user removed, 3 whole list replaced, 4 user
     * removed while busy. fromVuid is filled only by the push form of updateRoomMembers.
     */
    public static class MemberChangeEvent {
        public int type;
        public long fromVuid;
        public User userInfo;

        public MemberChangeEvent(User userInfo, int type) {
            this.type = type;
            this.userInfo = userInfo;
        }

        public MemberChangeEvent(int type) {
            this.type = type;
        }

        public MemberChangeEvent(int type, long fromVuid) {
            this.type = type;
            this.fromVuid = fromVuid;
        }
    }

    public static class CallStateChangeEvent {
        public CallState callState;

        public CallStateChangeEvent(CallState callState) {
            this.callState = callState;
        }
    }

    /**
     * Null users and users already in the list, by equals, are ignored, so no duplicate join event
     * is posted.
     */
    public void joinUser(User userInfo) {
        if (userInfo != null && !joinedUsers.contains(userInfo)) {
            VoipLog.w("CallStateManager joinUser user=" + userInfo.toString());
            joinedUsers.add(userInfo);
            MemberChangeEvent event = new MemberChangeEvent(userInfo, 0);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Empties the list without posting a member-change event.
     */
    public void clearUsers() {
        if (joinedUsers != null) {
            VoipLog.w("CallStateManager clearUsers");
            joinedUsers.clear();
        }
    }

    /**
     * Keeps only the joined users that also appear in users, in their old order; users not yet
     * joined are not added. For example, joined [A, B, C] with users [B, C, D] becomes [B, C]. A
     * null or empty list changes nothing.
     */
    public void removeRoomMembersBySignal(final List<User> users) {
        GlobalData.globalUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (users != null && users.size() > 0) {
                    VoipLog.w("CallStateManager", "removeRoomMembersBySignal");
                    List<User> curJoinedUsers = new ArrayList<User>(joinedUsers);
                    joinedUsers.clear();
                    for (User u : curJoinedUsers) {
                        if (users.contains(u)) {
                            joinedUsers.add(u);
                        }
                    }
                    MemberChangeEvent event = new MemberChangeEvent(3);
                    EventBus.getDefault().post(event);
                }
            }
        });
    }

    /**
     * Replaces the whole list on the UI thread. A null or empty list is ignored, so this never
     * empties the members.
     */
    public void updateRoomMembers(final List<User> users) {
        GlobalData.globalUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (users != null && users.size() > 0) {
                    VoipLog.w("CallStateManager", "updateRoomMembers response user size=" + users.size());
                    joinedUsers.clear();
                    joinedUsers.addAll(users);
                    MemberChangeEvent event = new MemberChangeEvent(3);
                    EventBus.getDefault().post(event);
                }
            }
        });
    }

    /**
     * Same replacement as the response form, but the event also carries the vuid that sent the
     * push.
     */
    public void updateRoomMembers(final List<User> users, final long fromVuid) {
        GlobalData.globalUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (users != null && users.size() > 0) {
                    VoipLog.w("CallStateManager", "updateRoomMembers push user size=" + users.size());
                    joinedUsers.clear();
                    joinedUsers.addAll(users);
                    MemberChangeEvent event = new MemberChangeEvent(3,
                            fromVuid);
                    EventBus.getDefault().post(event);
                }
            }
        });
    }

    /**
     * The vuid is parsed with Long.valueOf, so a non-numeric string throws NumberFormatException
     * on the UI thread. Users missing from the cache are ignored. While inviting, a removal counts
     * as a refusal: INVITING_DENY is set and the list is left unchanged.
     */
    public void removeUser(final String vuid, final boolean isBusy) {
        GlobalData.globalUIHandler.post(new Runnable() {
            @Override
            public void run() {
                User member = UserCache.getInstance().getUserByVoipId(Long.valueOf(vuid));
                if (member != null) {
                    if (mCurrentState == CallState.INVITING || mCurrentState == CallState.INVITING_RING) {
                        setCallState(CallState.INVITING_DENY);
                    } else {
                        joinedUsers.remove(member);
                        MemberChangeEvent event;
                        if (isBusy) {
                            event = new MemberChangeEvent(member, 4);
                        } else {
                            event = new MemberChangeEvent(member, 2);
                        }
                        EventBus.getDefault().post(event);
                        VoipLog.v("MIVTALK", "removeUser:" + vuid);
                        // When the last peer leaves, the call ends on its own through selfLeave.
                        if (joinedUsers.isEmpty()) {
                            selfLeave();
                        }
                    }
                }
            }
        });
    }

    /**
     * Group calls cancel through MakeCallController; single calls go straight to LEAVING_POSITIVE.
     */
    private void selfLeave() {
        VoipLog.w("CallStateManager", "cancel for the others offline");
        if (isGroupTalk()) {
            MakeCallController.cancelGroupCall(false);
        } else {
            setCallState(CallState.LEAVING_POSITIVE);
        }
    }

    public Vector<User> getJoinedUsers() {
        return joinedUsers;
    }

    public long getRoomId() {
        return mRoomId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    /**
     * Also writes the room id into the log's extra data, creating a log if needed.
     */
    public void setRoomId(long roomId) {
        mRoomId = roomId;
        getCallLog().getExtraData().setRoomId(String.valueOf(mRoomId));
    }

    public long getEngineRoomId() {
        return mEngineRoomId;
    }

    public void setEngineRoomId(long engineRoomId) {
        mEngineRoomId = engineRoomId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
        // Only non-empty session ids reach the time log; the field takes any value.
        if (!TextUtils.isEmpty(sessionId)) {
            CallTimeLog.getInstance().recordStringValue("call_session_id", sessionId);
        }
    }

    public byte[] getMediaAcc() {
        return mMediaAcc;
    }

    public void setMediaAcc(byte[] mediaAcc) {
        mMediaAcc = mediaAcc;
    }

    /**
     * 状态机内部相关
     */
    public boolean canReceiveInvitePush() {
        // A new invite is accepted only when no call is under way.
        return mCurrentState == CallState.IDLE;
    }

    /**
     * True in every state except IDLE, END_ON_ERROR and the four leaving states; setErrCode and
     * other callers use it as "call still alive".
     */
    public boolean isBusy() {
        return !(mCurrentState == CallState.IDLE || mCurrentState == CallState.LEAVING_ACTIVE
                || mCurrentState == CallState.END_ON_ERROR
                || mCurrentState == CallState.LEAVING_POSITIVE
                || mCurrentState == CallState.GROUP_LEAVE_ACTIVE
                || mCurrentState == CallState.GROUP_LEAVE_POSITIVE);
    }

    public boolean canReceiveAcceptPush() {
        return mCurrentState == CallState.SEND_INVITE || mCurrentState == CallState.INVITING
                || mCurrentState == CallState.INVITING_RING;
    }

    /**
     * GROUP_SPEAKING is included so accepts from members joining later are still handled.
     */
    public boolean canReceiveGroupAcceptPush() {
        return mCurrentState == CallState.SEND_GROUP_INVITE
                || mCurrentState == CallState.GROUP_INVITING
                || mCurrentState == CallState.GROUP_RING
                || mCurrentState == CallState.GROUP_SPEAKING;
    }

    public boolean canReceiveBusyPush() {
        return (mCurrentState == CallState.SEND_INVITE || mCurrentState == CallState.INVITING);
    }

    public boolean canReceiveRingPush() {
        return (mCurrentState == CallState.SEND_INVITE || mCurrentState == CallState.INVITING);
    }

    /**
     * Matches on the stored signal sequence alone, whatever the call state.
     */
    public boolean canReceiveInviteResponse(String responseSignalSeq) {
        return !TextUtils.isEmpty(currentSignalSeq) && currentSignalSeq.equals(responseSignalSeq);
    }

    public boolean canReceiveGroupInviteResponse() {
        return mCurrentState == CallState.SEND_GROUP_INVITE;
    }

    public boolean canReceiveHeartBeatResponse() {
        return mCurrentState == CallState.INVITING || mCurrentState == CallState.INVITING_RING
                || mCurrentState == CallState.RINGING || mCurrentState == CallState.SPEAKING;
    }

    public boolean canReceiveGroupHeartBeatResponse() {
        return mCurrentState == CallState.GROUP_INVITING || mCurrentState == CallState.GROUP_RING
                || mCurrentState == CallState.GROUP_SPEAKING;
    }

    public boolean canUpdateNoNetwork() {
        return mCurrentState == CallState.SEND_INVITE || mCurrentState == CallState.INVITING
                || mCurrentState == CallState.INVITING_RING
                || mCurrentState == CallState.SEND_GROUP_INVITE
                || mCurrentState == CallState.GROUP_INVITING;
    }

    public boolean canPlayWaitingTone() {
        return mCurrentState == CallState.INVITING_RING
                || mCurrentState == CallState.GROUP_INVITING;
    }

    /**
     * Strictly greater, so a push carrying exactly the last time is refused.
     */
    public boolean isPushTimeLegal(long pushTime) {
        return pushTime > lastPushTime;
    }

    public long getLastPushTime() {
        return lastPushTime;
    }

    public long getLastClearMessageTime() {
        return lastClearMessageTime;
    }

    public void setLastClearMessageTime(long time) {
        lastClearMessageTime = time;
    }

    /**
     * 通话相关互动逻辑
     */

    public boolean isVideo() {
        return mMode == 2;
    }

    public void setIsRemoteVideo(boolean isRemoteVideo) {
        mIsRemoteVideo = isRemoteVideo;
    }

    public boolean isRemoteVideo() {
        return mIsRemoteVideo;
    }

    public boolean isSpeaking() {
        return mCurrentState == CallState.SPEAKING;
    }

    public boolean isRinging() {
        return mCurrentState == CallState.RINGING;
    }

    public boolean isGroupRinging() {
        return mCurrentState == CallState.GROUP_RING;
    }

    public boolean isGroupSpeaking() {
        return mCurrentState == CallState.GROUP_SPEAKING;
    }

    public boolean isGroupInviting() {
        return mCurrentState == CallState.GROUP_INVITING
                || mCurrentState == CallState.SEND_GROUP_INVITE;
    }

    public boolean isSendInvite() {
        return mCurrentState == CallState.SEND_INVITE || mCurrentState == CallState.INVITING
                || mCurrentState == CallState.INVITING_RING;
    }

    /**
     * Stores 2 for video and 1 for audio; clear puts it back to 0.
     */
    public void setIsVideoMode(boolean isVideoMode) {
        mMode = (isVideoMode ? 2 : 1);
    }

    public boolean getIsCallOut() {
        return mIsCallOut;
    }

    public long getSpeakTime() {
        return mSpeakTime;
    }

    public void setCurrentSignalSeq(String signalSeq) {
        currentSignalSeq = signalSeq;
    }

    public void setInviteTime(long inviteTime) {
        this.mInviteTime = inviteTime;
    }

    public long getInviteTime() {
        return mInviteTime;
    }

    public void setAcceptTime(long acceptTime) {
        this.mAcceptTime = acceptTime;
    }

    public long getAcceptTime() {
        return mAcceptTime;
    }

    /**
     * Relies on the numeric state values: every state from SEND_GROUP_INVITE to
     * GROUP_LEAVE_POSITIVE counts as group, so reordering CallState changes the result.
     */
    public boolean isGroupTalk() {
        return mCurrentState.getState() >= CallState.SEND_GROUP_INVITE.getState()
                && mCurrentState.getState() <= CallState.GROUP_LEAVE_POSITIVE.getState();
    }

    /**
     * Uses the same ordering rule for the single-call range, SEND_INVITE to LEAVING_POSITIVE.
     */
    public boolean isSingleCallTalk() {
        return mCurrentState.getState() >= CallState.SEND_INVITE.getState()
                && mCurrentState.getState() <= CallState.LEAVING_POSITIVE.getState();
    }

    public boolean canHandleHeartBeat() {
        return mCurrentState == CallState.RINGING || mCurrentState == CallState.SPEAKING;
    }

    public void setSenderVuid(long vuid) {
        this.mSenderVuid = vuid;
    }

    public long getSenderVuid() {
        return mSenderVuid;
    }

    public void setIsRejoin(boolean isRejoin) {
        this.mIsRejoin = isRejoin;
    }

    public boolean isDeny() {
        return mIsDeny;
    }

    /**
     * True when the call was already ended by deny, busy, offline or error, so a hangup should
     * record a positive leave rather than cancel.
     */
    public boolean isLeavePositiveForOtherReason() {
        return mIsDeny || mCurrentState == CallState.BUSY
                || mCurrentState == CallState.OFFLINE
                || mCurrentState == CallState.END_ON_ERROR;
    }

    public boolean isTimeout() {
        return mIsTimeout;
    }

    public void setIsTimeout(boolean isTimeout) {
        this.mIsTimeout = isTimeout;
    }

    public void setOnIdleListener(OnIdleListener onIdleListener) {
        mOnIdleListener = onIdleListener;
    }

    /**
     * True only for a one-to-one call with exactly that single peer that is SPEAKING.
     */
    public boolean isSpeaking(long vuid) {
        return joinedUsers != null && joinedUsers.size() == 1
                && joinedUsers.get(0).getVoipID() == vuid && isSpeaking();
    }

    public boolean isGroupSpeaking(long gid) {
        return gid == mRoomId && isGroupSpeaking();
    }

    public boolean isInvitingProcess() {
        return isSendInvite() || isGroupInviting() || isRinging() || isGroupRinging();
    }

    /**
     * Runs on the Timer thread and hands the send to the pool so network work does not delay the
     * Timer's other tasks; the group form is chosen by isGroupTalk.
     */
    private class HeartBeatTimerTask extends TimerTask {

        @Override
        public void run() {
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    if (!isGroupTalk()) {
                        SignalSenderWorker.getInstance().sendMemberIsAliveAsync();
                    } else {
                        SignalSenderWorker.getInstance().sendGroupMemberIsAliveAsync();
                    }
                }
            });
        }
    }

    /**
     * Refreshes the ongoing-call notification each second, but only while the notified flag is set
     * and a call is speaking.
     */
    private class UpdateNotificationTask extends TimerTask {

        @Override
        public void run() {
            if (isNotified()) {
                if (isSpeaking()) {
                    NotificationUtils.showSingleCallNotify(VTalkApplication.getInstance());
                } else if (isGroupSpeaking()) {
                    NotificationUtils.showGroupCallNotify(VTalkApplication.getInstance());
                }
            }
        }
    }

    /**
     * 定时查看通话状态
     */
    private class CheckVoipCallStatusTimerTask extends TimerTask {

        /**
         * Elapsed time is formatted off the UI thread: 125000 ms gives 125 s, shown as "02:05".
         * The state is checked again on the UI thread because the call may end in between; if it
         * is IDLE by then, the end action fires instead of a tick.
         */
        @Override
        public void run() {
            if (isSpeaking() || isGroupSpeaking()) {
                final String tickTime = DateUtils.formatElapsedTime(
                        (System.currentTimeMillis() - CallStateManager.getsInstance().getSpeakTime()) / 1000);
                GlobalData.globalUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isSpeaking() && !isGroupSpeaking()) {
                            if (mCurrentState == CallState.IDLE) {
                                CallActionController.onActionCallEnded();
                            }
                        } else {
                            EventBus.getDefault().post(new CallActionController.UpdateTimeEvent(tickTime));
                        }
                    }
                });
            }
        }
    }

    /**
     * Idempotent: an existing timer is returned unchanged. All three tasks start at once, the
     * heartbeat every 10 s and the notification and clock every 1 s.
     */
    public Timer initCheckNetworkAndElapseTimer() {
        if (mCheckNetworkAndElapseTimer == null) {
            mCheckNetworkAndElapseTimer = new Timer();
            mCheckNetworkAndElapseTimer.schedule(new HeartBeatTimerTask(), 0, 10000);
            mCheckNetworkAndElapseTimer.schedule(new UpdateNotificationTask(), 0, 1000);
            mCheckNetworkAndElapseTimer.schedule(new CheckVoipCallStatusTimerTask(), 0, 1000);
        }
        return mCheckNetworkAndElapseTimer;
    }

    /**
     * Timer.cancel drops all scheduled runs, though a task already running finishes; nulling the
     * field lets initCheckNetworkAndElapseTimer build a new one.
     */
    private void destroyCheckNetworkAndElapseTimer() {
        if (mCheckNetworkAndElapseTimer != null) {
            mCheckNetworkAndElapseTimer.cancel();
            mCheckNetworkAndElapseTimer = null;
        }
    }

    public void setIsNotified(boolean isNotified) {
        mIsNotified = isNotified;
    }

    public boolean isNotified() {
        return mIsNotified;
    }

    public void setFirstExchanged(boolean hasFirstExchanged) {
        mHasFirstExchanged = hasFirstExchanged;
    }

    public boolean getHasFirstExchanged() {
        return mHasFirstExchanged;
    }

    public void setIsFaceBeauty(boolean isFaceBeauty) {
        this.mIsFaceBeauty = isFaceBeauty;
    }

    public boolean isFaceBeauty() {
        return mIsFaceBeauty;
    }

    public void setIsScreenOff(boolean isScreenOff) {
        this.mIsScreenOff = isScreenOff;
    }

    public boolean isScreenOff() {
        return mIsScreenOff;
    }

    public void setIsRingReceived(boolean isRingReceived) {
        mIsRingReceived = isRingReceived;
    }

    public boolean isRingReceived() {
        return mIsRingReceived;
    }

    public void setIsNoNetwork(boolean isNoNetwork) {
        mIsNoNetwork = isNoNetwork;
    }

    public boolean isNoNetwork() {
        return mIsNoNetwork;
    }

    public void setIsAutoHangup(boolean isAutoHangup) {
        mIsAutoHangup = isAutoHangup;
    }

    public boolean isAutoHangup() {
        return mIsAutoHangup;
    }

    public void setIsCancelRecall(boolean isCancelRecall) {
        mIsCancelRecall = isCancelRecall;
    }

    public boolean isCancelRecall() {
        return mIsCancelRecall;
    }

    public void setIsConnectionLost(boolean isConnectionLost) {
        mIsConnectionLost = isConnectionLost;
    }

    public boolean isConnectionLost() {
        return mIsConnectionLost;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    /**
     * Returns the zero time, "00:00", until the call has been answered.
     */
    public String retrieveCallTime() {
        return mSpeakTime == 0 ? DateUtils.formatElapsedTime(0) : DateUtils.formatElapsedTime(
                (System.currentTimeMillis() - mSpeakTime) / 1000);
    }

    public boolean isAudioMuted() {
        return mEngineAdapter != null && mEngineAdapter.isMuteSpeaker();
    }

    public boolean needPlayWaitingTone() {
        return mNeedPlayWaitingTone;
    }

    public void setNeedPlayWaitingTone(boolean needPlayWaitingTone) {
        mNeedPlayWaitingTone = needPlayWaitingTone;
    }

    public void setIsForeground(boolean isForeground) {
        mIsForeground = isForeground;
    }

    public boolean isForeground() {
        return mIsForeground;
    }

    /**
     * Registers the screen receiver on the application context for screen on, screen off and
     * user-present broadcasts, then starts the media-button controller; stopListen reverses both.
     */
    protected void startListen() {
        if (mScreenReceiver == null) {
            mScreenReceiver = new ScreenStateReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        GlobalData.app().registerReceiver(mScreenReceiver, filter);

        if (mMediaButtonController == null) {
            mMediaButtonController = new MediaButtonController();
        }
        mMediaButtonController.start(GlobalData.app().getApplicationContext());
    }

    /**
     * Each part is nulled after it stops, so a second call to stopListen does nothing.
     */
    protected void stopListen() {
        if (mScreenReceiver != null) {
            GlobalData.app().unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }

        if (null != mMediaButtonController) {
            mMediaButtonController.stop();
            mMediaButtonController = null;
        }
    }

    /**
     * Copies vuid into a separate String object so the pending message can be matched by that
     * exact object, and stores it for stopRemoveUserTask. Requires the handler thread, so
     * startEngine or reset must have run. A second call for the same vuid overwrites the map
     * entry, so stop then reaches only the newest message.
     */
    public void startRemoveUserTask(String vuid) {
        String vuidObj = new String(vuid);
        Message msg = mHandlerThread.obtainMessage(1000, vuidObj);
        removeUsers.put(vuid, vuidObj);
        // The user is removed 30 s later unless stopRemoveUserTask cancels it first.
        mHandlerThread.sendMessageDelayed(msg, 30000L);
    }

    public void stopRemoveUserTask(String vuid) {
        // A vuid with no stored object has no pending message to cancel, so nothing happens.
        String vuidObj = removeUsers.get(vuid);
        if (vuidObj != null) {
            mHandlerThread.removeMessage(1000, vuidObj);
        }
    }

    /**
     * The call ends 30 s later as connection lost unless stopConnectionLostTask removes the
     * message first.
     */
    public void startConnectionLostTask() {
        Message msg = mHandlerThread.obtainMessage(1001);
        mHandlerThread.sendMessageDelayed(msg, 30000L);
    }

    public void stopConnectionLostTask() {
        mHandlerThread.removeMessage(1001);
    }
}
