/*
 * Tracks one remote screen sharing or control session as one of seven integer states and carries
 * out the side effects of each change. The switchTo and rejectInvite methods move the state
 * through setControlState, update the call view or floating window, and send a JSON signal to the
 * peer through sendRemoteSignal. setControlState in turn restores settings when idle, holds or
 * releases the proximity lock, adjusts rotation and forces an audio-device update on certain
 * transitions. Incoming session JSON is read by the static parse methods, which record the peer's
 * support code or post an error message through VtalkEventController. All state lives in one
 * lazily created instance.
 */
package com.mi.vtalk.controller;

import android.content.Intent;
import android.provider.Settings;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.ScreenControlManager;
import com.mi.vtalk.business.manager.ScreenRecordManager;
import com.mi.vtalk.business.utils.VoipLockUtils;
import com.mi.vtalk.business.view.FloatRemoteControlWindow;
import com.mi.vtalk.business.view.SingleCallView;
import com.mi.vtalk.engine.MiEngineAdapter;
import com.mi.vtalk.log.VoipLog;
import com.miui.whetstone.WhetstoneManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteControlManager {
    public static final String TAG = "RemoteControlManager";

    /**
     * SEND_INVITE and SEND_CONTROLLER_INVITE are entered when this side invites; INVITING and
     * CONTROLLER_INVITING form the being-invited mode that rejectInvite and switchToControlling
     * check.
     */
    public static final int IDLE = 0;
    public static final int CONTROLLING = 1;
    public static final int INVITING = 2;
    public static final int SEND_INVITE = 3;
    public static final int CONTROLLED = 4;
    public static final int SEND_CONTROLLER_INVITE = 5;
    public static final int CONTROLLER_INVITING = 6;

    /**
     * Reason codes travel in the "remote_control_code" field of a signal; parseAndNotifyError
     * turns codes 2 to 4 into user messages, and REASON_DEFAULT posts nothing.
     */
    public static final int REASON_DEFAULT = 1;
    public static final int REASON_ITALK = 2;
    public static final int REASON_MIMOJI = 3;
    public static final int REASON_MADE_BY_YOU = 4;

    /**
     * Set true when a screen-share invite is sent or received and false for a controller invite;
     * every other state keeps the last value.
     */
    private boolean mIsRemoteSharing;

    // 空闲时需要恢复的 show_touches 设置，-1 表示无
    private int mShowTouchesSetting = -1;

    /**
     * These fields are volatile because they are read and written without a lock from whatever
     * thread calls in.
     */
    private volatile int mCurrentControlState = IDLE;
    private static RemoteControlManager sInstance = null;
    private volatile int mLocalSupportCode = 0;
    private volatile int mRemoteSupportCode = 0;

    private RemoteControlManager() {
        // The local support code is REASON_DEFAULT when ScreenRecordManager reports MIUI
        // screenshot support, and REASON_MIMOJI otherwise.
        mLocalSupportCode = ScreenRecordManager.getsInstance().isSupportMIUIScreenShot() ? REASON_DEFAULT : REASON_MIMOJI;
    }

    public int getLocalSupportCode() {
        return mLocalSupportCode;
    }

    public int getRemoteSupportCode() {
        return mRemoteSupportCode;
    }

    public void updateRemoteSupportCode(int remoteSupportCode) {
        // The remote state event is posted only when the code actually changes, so a repeated code
        // posts nothing.
        if (mRemoteSupportCode != remoteSupportCode) {
            mRemoteSupportCode = remoteSupportCode;
            VtalkEventController.onActionRemoteState(1);
        }
    }

    public static RemoteControlManager getInstance() {
        // Creation is synchronized on the class so that concurrent first calls share one instance.
        synchronized (RemoteControlManager.class) {
            if (sInstance == null) {
                sInstance = new RemoteControlManager();
            }
        }
        return sInstance;
    }

    public void init() {
    }

    public void resetRemoteInfo() {
        mRemoteSupportCode = 0;
    }

    public void onIdle() {
        // The saved show_touches value is written back only when one was recorded, -1 meaning
        // none; the screen control reset runs every time.
        if (mShowTouchesSetting != -1) {
            WhetstoneManager.putSetting("system", "show_touches", String.valueOf(mShowTouchesSetting));
        }
        ScreenControlManager.getsInstance().reset();
    }

    /**
     * 调整屏幕方向
     */
    public void adjustOrientation() {
        // An ACCELEROMETER_ROTATION value of 0, also the default when unset, means auto-rotate is
        // off, so both camera and view rotation are disabled; any other value enables them and
        // sets orientation 0. Nothing happens without an engine.
        int flag = Settings.System.getInt(
                GlobalData.app().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
        MiEngineAdapter engineAdapter = CallStateManager.getsInstance().getEngineAdapter();

        if (engineAdapter != null) {
            if (flag == 0) {
                engineAdapter.enableCameraRotation(false);
                engineAdapter.enableRotation(false);
            } else {
                engineAdapter.enableCameraRotation(true);
                engineAdapter.enableRotation(true);
                engineAdapter.setOrientation(0);
            }
        }
    }

    public boolean isIdle() {
        return mCurrentControlState == IDLE;
    }

    public boolean isControlled() {
        return mCurrentControlState == CONTROLLED;
    }

    public boolean isControlling() {
        return mCurrentControlState == CONTROLLING;
    }

    public boolean isSendInvite() {
        return mCurrentControlState == SEND_INVITE;
    }

    public boolean isSendControllerInvite() {
        return mCurrentControlState == SEND_CONTROLLER_INVITE;
    }

    public boolean isInviting() {
        return mCurrentControlState == INVITING;
    }

    public boolean isControllerInviting() {
        return mCurrentControlState == CONTROLLER_INVITING;
    }

    public boolean isControlledOrControlling() {
        return mCurrentControlState == CONTROLLING ||
                mCurrentControlState == CONTROLLED;
    }

    /**
     * Controllee mode covers having sent a share invite or being controlled; controller mode
     * covers having sent a control invite or controlling.
     */
    public boolean isInControlleeMode() {
        return isSendInvite() || isControlled();
    }

    public boolean isInBeingInvitedMode() {
        return isInviting() || isControllerInviting();
    }

    public boolean isInControllerMode() {
        return isSendControllerInvite() || isControlling();
    }

    public void setControlState(int state) {
        // Computed from the old state before it is overwritten. For example, IDLE to SEND_INVITE,
        // INVITING to CONTROLLING and CONTROLLER_INVITING to CONTROLLED all give true.
        boolean forceUpdateAudioDevice = (isIdle() && (state == SEND_INVITE || state == SEND_CONTROLLER_INVITE)) ||
                (isInviting() && state == CONTROLLING) ||
                (isControllerInviting() && state == CONTROLLED);
        // Leaving to IDLE forces an update, except from IDLE itself or from a being-invited state;
        // so CONTROLLING to IDLE gives true, while INVITING to IDLE gives false.
        if (!isIdle() && !isInBeingInvitedMode() && state == IDLE) {
            forceUpdateAudioDevice = true;
        }
        // The new state is stored first because onIdle, updateProximityLock and the orientation
        // check all read it.
        mCurrentControlState = state;
        if (isIdle()) {
            onIdle();
        }
        updateProximityLock(); //update lock
        if (isControlling() || isControlled()) {
            adjustOrientation();
        }

        if (forceUpdateAudioDevice) {
            CallStateManager.getsInstance().updateAudioDevice(true);
        }
        if (mCurrentControlState == SEND_INVITE || mCurrentControlState == INVITING) {
            mIsRemoteSharing = true;
        } else if (mCurrentControlState == SEND_CONTROLLER_INVITE || mCurrentControlState == CONTROLLER_INVITING) {
            mIsRemoteSharing = false;
        }
    }

    /**
     * 发起远程投屏
     *
     * @param callToUser
     */
    public void switchToSendInvite(User callToUser) {
        VoipLog.d(TAG, "switchToSendInvite");
        // Sets the state before showing the float window and signalling "invite", then leaves for
        // the home screen so the device shows what gets shared.
        if (callToUser != null) {
            setControlState(RemoteControlManager.SEND_INVITE);
            FloatRemoteControlWindow.getInstance().showFloatControlWindow();
            sendRemoteSignal(callToUser, "invite");
            openWhetstoneSetting();
            toHome();
        } else {
            VoipLog.e(TAG, "switchToSendInvite but user is null");
        }
    }

    /**
     * 发起远程控制
     *
     * @param singleCallView
     * @param callToUser
     */
    public void switchToSendControllerInvite(SingleCallView singleCallView, User callToUser) {
        VoipLog.d(TAG, "switchToSendControllerInvite");
        // Both arguments are required; if either is null, only an error is logged and the state
        // stays unchanged.
        if (callToUser != null && singleCallView != null) {
            setControlState(RemoteControlManager.SEND_CONTROLLER_INVITE);
            singleCallView.showRemoteControlUserInterface(RemoteControlManager.SEND_CONTROLLER_INVITE);
            sendRemoteSignal(callToUser, "controller_invite");
        } else {
            VoipLog.e(TAG, "switchToSendControllerInvite but user or callView is null");
        }

    }

    /**
     * 切换到远程控制
     *
     * @param singleCallView
     * @param callToUser
     */
    public void switchToControlling(SingleCallView singleCallView, User callToUser) {
        VoipLog.d(TAG, "switchToControlling");
        if (callToUser != null) {
            // When answering an invite, the call view is needed to show the controller interface;
            // without it the session drops to IDLE and the peer gets "cancel" with
            // REASON_MADE_BY_YOU.
            if (isInviting()) {
                if (singleCallView != null) {
                    setControlState(RemoteControlManager.CONTROLLING);
                    singleCallView.showRemoteControlUserInterface(RemoteControlManager.CONTROLLING);
                    sendRemoteSignal(callToUser, "accept");
                } else {
                    setControlState(RemoteControlManager.IDLE);
                    sendRemoteSignal(callToUser, "cancel", REASON_MADE_BY_YOU);
                    VoipLog.e(TAG, "switchToControlling but callView is null");
                }
            } else {
                // In any state other than INVITING this goes straight to CONTROLLING and replies
                // "accept_ack" without touching the view.
                setControlState(RemoteControlManager.CONTROLLING);
                sendRemoteSignal(callToUser, "accept_ack");
            }
        } else {
            VoipLog.e(TAG, "switchToControlling but user is null");
        }
    }

    /**
     * 切换到投屏
     *
     * @param singleCallView
     * @param callToUser
     */
    public void switchToControlled(SingleCallView singleCallView, User callToUser) {
        VoipLog.d(TAG, "switchToControlled");
        if (callToUser != null) {
            // Mirrors switchToControlling: after our own share invite it starts screen recording
            // and acknowledges, or cancels with REASON_MADE_BY_YOU when there is no view.
            if (isSendInvite()) {
                if (singleCallView != null) {
                    setControlState(RemoteControlManager.CONTROLLED);
                    singleCallView.switchToScreenRecord();
                    sendRemoteSignal(callToUser, "accept_ack");
                } else {
                    setControlState(RemoteControlManager.IDLE);
                    sendRemoteSignal(callToUser, "cancel", REASON_MADE_BY_YOU);
                    VoipLog.e(TAG, "switchToControlled but callView is null");
                }
            } else {
                // Accepting a peer's control invite shows the float window, replies "accept" and
                // moves to the home screen, the same sequence as switchToSendInvite.
                setControlState(RemoteControlManager.CONTROLLED);
                FloatRemoteControlWindow.getInstance().showFloatControlWindow();
                sendRemoteSignal(callToUser, "accept");
                openWhetstoneSetting();
                toHome();
            }
        } else {
            VoipLog.e(TAG, "switchToControlled but user is null");
        }
    }

    /**
     * 拒绝接受远程投屏
     *
     * @param callToUser
     */
    public void rejectInvite(User callToUser) {
        VoipLog.d(TAG, "rejectInvite");
        if (callToUser != null) {
            // Only a pending incoming invite can be rejected; in any other state nothing is
            // changed or sent.
            if (isInBeingInvitedMode()) {
                setControlState(IDLE);
                sendRemoteSignal(callToUser, "cancel");
            }
        } else {
            VoipLog.e(TAG, "rejectInvite but user is null");
        }
    }

    private void updateProximityLock() {
        // In IDLE the lock is held for voice calls only, so an idle video call neither holds nor
        // releases it; any other state releases it.
        if (mCurrentControlState == IDLE) {
            if (!CallStateManager.getsInstance().isVideo()) {
                VoipLockUtils.getInstance().holdProximityLock();
            }
        } else {
            VoipLockUtils.getInstance().releaseProximityLock();
        }
    }

    public void openWhetstoneSetting() {
    }

    public void sendRemoteSignal(User callToUser, String action) {
        VoipLog.v(TAG, "send remote signal " + action);
        try {
            // The signal is a one-field JSON object, e.g. {"remote_control":"invite"}, sent with
            // the call's current video flag.
            JSONObject cameraJson = new JSONObject();
            cameraJson.put("remote_control", action);
            MakeCallController.singlePassInfo(callToUser, CallStateManager.getsInstance().isVideo(), cameraJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendRemoteSignal(User callToUser, String action, int reasonCode) {
        VoipLog.v(TAG, "send remote signal " + action + ", code=" + reasonCode);
        try {
            JSONObject cameraJson = new JSONObject();
            cameraJson.put("remote_control", action);
            // Adds the reason, e.g. {"remote_control":"cancel","remote_control_code":4} for
            // REASON_MADE_BY_YOU.
            cameraJson.put("remote_control_code", reasonCode);
            MakeCallController.singlePassInfo(callToUser, CallStateManager.getsInstance().isVideo(), cameraJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void toHome() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an Activity.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        GlobalData.app().startActivity(home);
    }

    public static void parseSupportInfo(JSONObject callSessionJson) {
        if (callSessionJson != null) {
            // The code is read as a string with "-1" as default, and -1 means the field is absent,
            // so the stored remote code stays unchanged.
            int supportCode = Integer.valueOf(callSessionJson.optString("remote_control_code", "-1"));
            if (supportCode != -1) {
                RemoteControlManager.getInstance().updateRemoteSupportCode(supportCode);
            }
        }
    }

    public static void parseAndNotifyError(JSONObject callSessionJson) {
        if (callSessionJson != null) {
            int supportCode = Integer.valueOf(callSessionJson.optString("remote_control_code", "-1"));
            // Only REASON_ITALK, REASON_MIMOJI and REASON_MADE_BY_YOU post a message; any other
            // code, including a missing one, posts nothing.
            switch (supportCode) {
                case REASON_ITALK:
                    VtalkEventController.onActionSendMsgState(
                            3,
                            GlobalData.app().getString(R.string.remote_support_reason_italk));
                    break;
                case REASON_MIMOJI:
                    VtalkEventController.onActionSendMsgState(
                            3,
                            GlobalData.app().getString(R.string.remote_support_reason_mimoji));
                    break;
                case REASON_MADE_BY_YOU:
                    VtalkEventController.onActionSendMsgState(
                            3,
                            GlobalData.app().getString(R.string.remote_cancel_by_you));
                    break;
            }
        }
    }

    public boolean isRemoteSharing() {
        return mIsRemoteSharing;
    }
}
