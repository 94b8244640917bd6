/*
 * Starts, accepts, cancels and redials one-to-one and group calls through static methods that all
 * share the singleton CallStateManager as their call state. The UI entry points that take an
 * Activity first refuse while the phone is in use. If a call is already running, they ask for
 * confirmation, cancel that call and register an idle listener that retries two seconds after the
 * state becomes idle. Their AfterStateCheck halves then check the network, camera permission and
 * MiLinkClientAdapter login, may warn about mobile traffic, and finally hand off to
 * CallActionController to open a call panel. The remaining methods build SignalProto requests
 * through SignalSenderWorker (invite, ring, accept, cancel, event notify), and most of them read
 * the room id or joined users already stored in CallStateManager. Group requests use the group
 * builder and pass true as the second sendSignalRequest argument; single-call requests pass false.
 */
package com.mi.vtalk.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.mi.vtalk.R;
import com.mi.vtalk.business.Receiver.PhoneStateReceiver;
import com.mi.vtalk.business.activity.SingleCallActivity;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.CallTimeLog;
import com.mi.vtalk.business.utils.Constants;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.NetAvailableUtils;
import com.mi.vtalk.business.utils.PermissionManager;
import com.mi.vtalk.business.utils.StaticticsWorkerHelper;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.engine.EngineTypeUtils;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;
import com.mi.vtalk.preference.SettingsPreferenceUtils;
import com.mi.vtalk.proto.SignalProto;
import com.mi.vtalk.signal.SignalSenderWorker;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stateless holder of static call-control methods; all call state lives in CallStateManager, and
 * dialogs are shown on the Activity passed in.
 */
public class MakeCallController {
    /**
     * UI entry point for a one-to-one call. It only shows dialogs or defers; the real work happens
     * in callToUserAfterStateCheck, which is reached directly when no call runs, from the confirm
     * callback, or two seconds after the running call reaches idle.
     */
    public static void callToUser(final User user, final boolean isVideo, final Activity act) {
        // While the device phone is in use the request is dropped, not queued: the dialog has a
        // single acknowledge button and no callback.
        if (PhoneStateReceiver.isPhoneInUse()) {
            int errorStr;
            if (isVideo) {
                errorStr = R.string.cant_send_video_calls_phone;
            } else {
                errorStr = R.string.cant_send_voice_calls_phone;
            }
            DialogUtils.showNormalDialog(act,
                    0,
                    errorStr,
                    R.string.dialog_i_know, 0, null, null);
            return;
        }

        // Either a single or a group call in progress triggers the confirmation dialog. The
        // callback below rechecks the state when the user confirms, because the call may have
        // ended while the dialog was open.
        if (CallStateManager.getsInstance().isSpeaking()
                || CallStateManager.getsInstance().isGroupSpeaking()) {
            DialogUtils.IDialogCallback okCallback = new DialogUtils.IDialogCallback() {
                @Override
                public void process(DialogInterface dialog, int which) {
                    // The idle listener is registered before the cancel is issued, so it is in
                    // place when the state later turns idle and the new call can follow the old
                    // one.
                    if (CallStateManager.getsInstance().isSpeaking()) {
                        // start the new call shortly after the current one has ended
                        CallStateManager.getsInstance().setOnIdleListener(new CallStateManager.OnIdleListener() {
                            @Override
                            public void onIdle() {
                                // The retry is posted with a 2000 ms delay on the UI handler and
                                // goes to callToUserAfterStateCheck, so the phone-in-use and busy
                                // checks are not repeated for it.
                                GlobalData.globalUIHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        callToUserAfterStateCheck(user, isVideo, act);
                                    }
                                }, 2000);
                            }
                        });

                        VoipLog.v("cancel for new call");
                        StatisticUtils.recordCountEvent(null, "call_cancel_for_other");
                        // cancelCall(true) sends CANCEL to each joined user of the current room
                        // and then marks the state LEAVING_ACTIVE.
                        cancelCall(true);
                    }
                    else if (CallStateManager.getsInstance().isGroupSpeaking()) {
                        CallStateManager.getsInstance().setOnIdleListener(new CallStateManager.OnIdleListener() {
                            @Override
                            public void onIdle() {
                                GlobalData.globalUIHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        callToUserAfterStateCheck(user, isVideo, act);
                                    }
                                }, 2000);
                            }
                        });

                        VoipLog.v("cancel for new call");
                        StatisticUtils.recordCountEvent(null, "call_cancel_for_other");
                        // A running group call is left with one group CANCEL for the room, and the
                        // state becomes GROUP_LEAVE_ACTIVE.
                        cancelGroupCall(true);
                    }
                    else {
                        // The earlier call ended before the user confirmed, so there is nothing to
                        // cancel and the new call starts at once.
                        callToUserAfterStateCheck(user, isVideo, act);
                    }
                }
            };
            int titleStr = 0;
            int subtile;
            if (isVideo) {
                subtile = R.string.dialog_leave_vc_for_video_call;
            } else {
                subtile = R.string.dialog_leave_vc_for_voice_call;
            }
            // The method returns right after showing the dialog; nothing more happens unless
            // okCallback runs.
            DialogUtils.showNormalDialog(act,
                    titleStr,
                    subtile,
                    R.string.dialog_btn_cancel, R.string.dialog_btn_confirm, okCallback, null);
            return;
        }

        callToUserAfterStateCheck(user, isVideo, act);
    }

    /**
     * Returns silently for a null user. The order is network first, then permission and login,
     * then Wi-Fi versus mobile data. On mobile data with the warning setting on, makeCall runs
     * only from the warning dialog's callback.
     */
    private static void callToUserAfterStateCheck(final User user, final boolean isVideo, final Activity act) {
        if (user != null) {
            if (!NetAvailableUtils.netAvailable(act)) {
                DialogUtils.showNormalDialog(act,
                        0,
                        R.string.network_error_additional,
                        R.string.dialog_i_know, 0, null, null);
                return;
            }

            // A true result means a permission or login dialog is already on screen, so the call
            // is abandoned.
            if (checkPermAndMiLinkWithDialog(isVideo, act)) {
                return;
            }

            if (NetAvailableUtils.isNetWifiConnected(act)) {
                makeCall(user, isVideo);
            } else {
                // When the mobile-call warning setting is true, the user must confirm the traffic
                // warning. When it is false, a mobile-data call goes ahead exactly like a Wi-Fi
                // call.
                if (SettingsPreferenceUtils.getStateMobileCall()) {
                    SettingsPreferenceUtils.showMobileTrafficWarningDialog(act, isVideo,
                            new DialogUtils.IDialogCallback() {
                                @Override
                                public void process(DialogInterface dialog, int which) {
                                    makeCall(user, isVideo);
                                }
                            }, null);
                } else {
                    makeCall(user, isVideo);
                }
            }
        }
    }

    /**
     * Same gating as callToUser, applied to a saved group; every path into the real work ends in
     * callToGroupAfterStateCheck.
     */
    public static void callToGroup(final Group group, final boolean isVideo, final Activity act) {
        if (PhoneStateReceiver.isPhoneInUse()) {
            int errorStr;
            if (isVideo) {
                errorStr = R.string.cant_send_video_calls_phone;
            } else {
                errorStr = R.string.cant_send_voice_calls_phone;
            }
            DialogUtils.showNormalDialog(act,
                    0,
                    errorStr,
                    R.string.dialog_i_know, 0, null, null);
            return;
        }

        if (CallStateManager.getsInstance().isSpeaking()
                || CallStateManager.getsInstance().isGroupSpeaking()) {
            DialogUtils.IDialogCallback okCallback = new DialogUtils.IDialogCallback() {
                @Override
                public void process(DialogInterface dialog, int which) {
                    // The same two branches as in callToUser: cancel whichever call is running and
                    // dial the group two seconds after idle.
                    if (CallStateManager.getsInstance().isSpeaking()) {
                        CallStateManager.getsInstance().setOnIdleListener(new CallStateManager.OnIdleListener() {
                            @Override
                            public void onIdle() {
                                GlobalData.globalUIHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        callToGroupAfterStateCheck(group, isVideo, act);
                                    }
                                }, 2000);
                            }
                        });

                        VoipLog.v("cancel for new call");
                        StatisticUtils.recordCountEvent(null, "call_cancel_for_other");
                        cancelCall(true);
                    } else if (CallStateManager.getsInstance().isGroupSpeaking()) {
                        CallStateManager.getsInstance().setOnIdleListener(new CallStateManager.OnIdleListener() {
                            @Override
                            public void onIdle() {
                                GlobalData.globalUIHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        callToGroupAfterStateCheck(group, isVideo, act);
                                    }
                                }, 2000);
                            }
                        });

                        VoipLog.v("cancel for new call");
                        MiStatInterface.recordCountEvent(null, "call_cancel_for_other");
                        cancelGroupCall(true);
                    } else {
                        // The running call ended while the dialog was open, so the group call
                        // starts without cancelling anything.
                        callToGroupAfterStateCheck(group, isVideo, act);
                    }
                }
            };
            int titleStr = 0;
            int subtile;
            if (isVideo) {
                subtile = R.string.dialog_leave_vc_for_video_call;
            } else {
                subtile = R.string.dialog_leave_vc_for_voice_call;
            }
            DialogUtils.showNormalDialog(act,
                    titleStr,
                    subtile,
                    R.string.dialog_btn_cancel, R.string.dialog_btn_confirm, okCallback, null);
            return;
        }

        callToGroupAfterStateCheck(group, isVideo, act);
    }

    /**
     * Returns true when it showed a blocking dialog, and at most one dialog is shown. The camera
     * permission is checked for audio calls as well; only the message text differs. Login is
     * checked only when the camera check passes. Example: an audio call with the camera denied
     * shows the rtc audio permission text, returns true, and never checks login.
     */
    private static boolean checkPermAndMiLinkWithDialog(final boolean isVideo, final Activity act) {
        boolean isDialogAlert = false;
        if (!PermissionManager.getInstance().checkCamera(act)) {
            if (isVideo) {
                DialogUtils.IDialogCallback okCallback = new DialogUtils.IDialogCallback() {
                    @Override
                    public void process(DialogInterface dialog, int which) {
                        // The dialog's callback opens the system permission manager for this
                        // Activity.
                        PermissionManager.startPermissionManager(act);
                    }
                };
                DialogUtils.showNormalDialog(act,
                        R.string.permission_title,
                        R.string.permission_alert_rtc_text,
                        R.string.dialog_btn_go_to_permission_manager,
                        R.string.dialog_btn_confirm,
                        okCallback, null);
            } else {
                DialogUtils.IDialogCallback okCallback = new DialogUtils.IDialogCallback() {
                    @Override
                    public void process(DialogInterface dialog, int which) {
                        PermissionManager.startPermissionManager(act);
                    }
                };
                DialogUtils.showNormalDialog(act,
                        R.string.permission_title,
                        R.string.permission_alert_rtc_audio_text,
                        R.string.dialog_btn_go_to_permission_manager,
                        R.string.dialog_btn_confirm,
                        okCallback, null);
            }
            // Set after either permission dialog, so the caller stops the call.
            isDialogAlert = true;
        }
        else if (!MiLinkClientAdapter.getsInstance().isMiLinkLogined()) {
            // The login dialog is passed no callback, so it only informs; the call is still
            // abandoned.
            DialogUtils.showNormalDialog(act,
                    R.string.network_error,
                    R.string.network_error_milink_login_text,
                    R.string.login, 0, null, null);
            isDialogAlert = true;
        }

        return isDialogAlert;
    }

    /**
     * Needs a non-null group with more than one member. A count of 1 shows the member-count dialog
     * and stops; a count of 2 continues to the network, permission and traffic checks.
     */
    private static void callToGroupAfterStateCheck(final Group group, final boolean isVideo, final Activity act) {
        if (group != null) {
            VoipLog.v("MakeCallController", "callToGroupAfterStateCheck groupSize=" + String.valueOf(group.getGroupMemberCount()));
            if (group.getGroupMemberCount() > 1) {
                if (!NetAvailableUtils.netAvailable(act)) {
                    DialogUtils.showNormalDialog(act,
                            0,
                            R.string.network_error_additional,
                            R.string.dialog_i_know, 0, null, null);
                    return;
                }

                if (checkPermAndMiLinkWithDialog(isVideo, act)) {
                    return;
                }

                if (NetAvailableUtils.isNetWifiConnected(act)) {
                    // Passes the caller's own VoIP id, the group's VoIP id and a literal 2, where
                    // the user-list path in callToUsersAfterStateCheck passes 1 and the list
                    // itself.
                    CallActionController.openGroupCallPanel(VTAccountManager.getInstance().getVoipIdAsLong(),
                            true, 2, group.getVoipID(), isVideo);
                } else {
                    if (SettingsPreferenceUtils.getStateMobileCall()) {
                        SettingsPreferenceUtils.showMobileTrafficWarningDialog(act, isVideo,
                                new DialogUtils.IDialogCallback() {
                                    @Override
                                    public void process(DialogInterface dialog, int which) {
                                        CallActionController.openGroupCallPanel(VTAccountManager.getInstance().getVoipIdAsLong(),
                                                true, 2, group.getVoipID(), isVideo);
                                    }
                                }, null);
                    } else {
                        CallActionController.openGroupCallPanel(VTAccountManager.getInstance().getVoipIdAsLong(),
                                true, 2, group.getVoipID(), isVideo);
                    }
                }
            } else {
                // Too few members: the dialog only informs and nothing else is done.
                DialogUtils.showNormalDialog(act,
                        0,
                        R.string.group_member_count_dialog_content,
                        R.string.dialog_i_know, 0, null, null);
            }
        }
    }

    /**
     * UI entry point for an ad hoc call to a list of users, with the same phone and busy gating as
     * callToUser.
     */
    public static void callToUsers(final List<User> userInfoList, final boolean isVideo, final Activity act) {
        if (PhoneStateReceiver.isPhoneInUse()) {
            int errorStr;
            if (isVideo) {
                errorStr = R.string.cant_send_video_calls_phone;
            } else {
                errorStr = R.string.cant_send_voice_calls_phone;
            }
            DialogUtils.showNormalDialog(act,
                    0,
                    errorStr,
                    R.string.dialog_i_know, 0, null, null);
            return;
        }

        if (CallStateManager.getsInstance().isSpeaking()
                || CallStateManager.getsInstance().isGroupSpeaking()) {
            DialogUtils.IDialogCallback okCallback = new DialogUtils.IDialogCallback() {
                @Override
                public void process(DialogInterface dialog, int which) {
                    // Cancel the running single or group call and dial the list two seconds after
                    // the state turns idle.
                    if (CallStateManager.getsInstance().isSpeaking()) {
                        CallStateManager.getsInstance().setOnIdleListener(new CallStateManager.OnIdleListener() {
                            @Override
                            public void onIdle() {
                                GlobalData.globalUIHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        callToUsersAfterStateCheck(userInfoList, isVideo, act);
                                    }
                                }, 2000);
                            }
                        });

                        VoipLog.v("cancel for new call");
                        MiStatInterface.recordCountEvent(null, "call_cancel_for_other");
                        cancelCall(true);
                    } else if (CallStateManager.getsInstance().isGroupSpeaking()) {
                        CallStateManager.getsInstance().setOnIdleListener(new CallStateManager.OnIdleListener() {
                            @Override
                            public void onIdle() {
                                GlobalData.globalUIHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        callToUsersAfterStateCheck(userInfoList, isVideo, act);
                                    }
                                }, 2000);
                            }
                        });

                        VoipLog.v("cancel for new call");
                        StatisticUtils.recordCountEvent(null, "call_cancel_for_other");
                        cancelGroupCall(true);
                    } else {
                        callToUsersAfterStateCheck(userInfoList, isVideo, act);
                    }
                }
            };
            int titleStr = 0;
            int subtile;
            if (isVideo) {
                subtile = R.string.dialog_leave_vc_for_video_call;
            } else {
                subtile = R.string.dialog_leave_vc_for_voice_call;
            }
            DialogUtils.showNormalDialog(act,
                    titleStr,
                    subtile,
                    R.string.dialog_btn_cancel, R.string.dialog_btn_confirm, okCallback, null);
            return;
        }

        callToUsersAfterStateCheck(userInfoList, isVideo, act);
    }

    /**
     * Public, unlike the other AfterStateCheck methods. It acts only on a non-null, non-empty
     * list, so a list of one passes this check. The panel is opened with the own VoIP id, the
     * literal 1 and the user list.
     */
    public static void callToUsersAfterStateCheck(List<User> userInfoList, boolean isVideo, Activity act) {
        if (userInfoList != null
                && userInfoList.size() > 0) {
            if (!NetAvailableUtils.netAvailable(act)) {
                DialogUtils.showNormalDialog(act,
                        0,
                        R.string.network_error_additional,
                        R.string.dialog_i_know, 0, null, null);
                return;
            }

            if (checkPermAndMiLinkWithDialog(isVideo, act)) {
                return;
            }

            if (NetAvailableUtils.isNetWifiConnected(act)) {
                CallActionController.openGroupCallPanel(VTAccountManager.getInstance().getVoipIdAsLong(),
                        true, 1, userInfoList, isVideo);
            } else {
                // With the warning setting on, the group panel opens only after the user confirms
                // the mobile traffic warning.
                if (SettingsPreferenceUtils.getStateMobileCall()) {
                    SettingsPreferenceUtils.showMobileTrafficWarningDialog(act, isVideo,
                            new DialogUtils.IDialogCallback() {
                                @Override
                                public void process(DialogInterface dialog, int which) {
                                    CallActionController.openGroupCallPanel(VTAccountManager.getInstance().getVoipIdAsLong(),
                                            true, 1, userInfoList, isVideo);
                                }
                            }, null);
                } else {
                    CallActionController.openGroupCallPanel(VTAccountManager.getInstance().getVoipIdAsLong(),
                            true, 1, userInfoList, isVideo);
                }

            }
        }
    }

    /**
     * Statistics are recorded only when StatisticsWorker is enabled, as the pair {own VoIP id,
     * callee VoIP id}; a null user leaves both entries null. The camera-open event is added for
     * video calls only.
     */
    private static void makeCall(final User user, final boolean isVideo) {
        if (StatisticsWorker.getsInstance().isEnable()) {
            String userUuid = null;
            String vuid = null;
            if (user != null) {
                userUuid = String.valueOf(user.getVoipID());
                vuid = VTAccountManager.getInstance().getVoipId();
            }
            StaticticsWorkerHelper.detectCallMake(new String[]{vuid, userUuid});
            if (isVideo) {
                StaticticsWorkerHelper.detectCallOutOpenCamera();
            }
        }

        // Marks the start of the active call for CallTimeLog before the panel opens.
        CallTimeLog.getInstance().recordInitActive();

        StatisticUtils.recordCountEvent(null,
                isVideo ? "video_call_out"
                        : "audio_call_out");

        // Reached here only after callToUserAfterStateCheck's null check; the single-call panel
        // gets the callee's VoIP id and the User itself.
        CallActionController.openSingleCallPanel(user.getVoipID(), true, isVideo, user);
    }

    /**
     * Applies the callee's recommended engine when there is one and keeps the current engine
     * otherwise. It then resets the joined users to just the callee and sets SEND_INVITE before
     * sending. If the invite is then skipped for lack of login or address, the state still stays
     * SEND_INVITE.
     */
    public static void sendInviteRequestToUser(User user, boolean isVideo, boolean needRoomId) {
        EngineTypeUtils.EngineType engineType = user.getRecommendEngine();

        if(engineType != null){
            EngineTypeUtils.getInstance().setEngineType(engineType, 0);
        }
        // The joined users are cleared before the callee joins, so later accept, cancel and recall
        // loops see only this user.
        CallStateManager.getsInstance().clearUsers();
        CallStateManager.getsInstance().joinUser(user);
        CallStateManager.getsInstance().setCallState(CallState
                .SEND_INVITE);

        sendInviteRequest(user, isVideo, needRoomId);
    }

    /**
     * Shows a toast and sends nothing when not logged in. The callee is addressed by VoIP id when
     * that is valid, otherwise by the phone-number hash, otherwise nothing is sent. A room id is
     * attached only when needRoomId is set and the stored room id is positive.
     */
    private static void sendInviteRequest(User user, boolean isVideo, boolean needRoomId) {
        if (!MiLinkClientAdapter.getsInstance().isMiLinkLogined()) {
            ToastUtils.showToast(GlobalData.app(), R.string.network_error_milink_text);
            return;
        }

        // 2: video, 1: audio
        int mode = isVideo ? 2 : 1;
        SignalProto.SignalRequest vtNetWorkReq;
        if (user.isValidVoipID()) {
            SignalProto.SignalRequest.Builder builder = SignalSenderWorker.generateNewSeqBuilder(
                    SignalProto.SignalAction.INVITE,
                    String.valueOf(user.getVoipID()),
                    SignalProto.AccountType.VUID,
                    0).setMode(mode);
            if (needRoomId && CallStateManager.getsInstance().getRoomId() > 0) {
                builder.setRoomId(CallStateManager.getsInstance().getRoomId());
            }
            vtNetWorkReq = builder.build();
        } else if (!TextUtils.isEmpty(user.getPhoneNumberSha1())) {
            SignalProto.SignalRequest.Builder builder = SignalSenderWorker.generateNewSeqBuilder(
                    SignalProto.SignalAction.INVITE,
                    user.getPhoneNumberSha1(),
                    SignalProto.AccountType.PHONENUMBER,
                    0)
                    .setRoomId(needRoomId ? CallStateManager.getsInstance().getRoomId() : 0)
                    .setMode(mode);
            if (needRoomId && CallStateManager.getsInstance().getRoomId() > 0) {
                builder.setRoomId(CallStateManager.getsInstance().getRoomId());
            }
            vtNetWorkReq = builder.build();
        } else {
            return;
        }

        // The new request's sequence number is stored in CallStateManager before the request is
        // handed to the sender.
        CallStateManager.getsInstance().setCurrentSignalSeq(vtNetWorkReq.getSignalSeq());
        SignalSenderWorker.getInstance().sendSignalRequest(vtNetWorkReq, false);
    }

    /**
     * An outgoing call always proceeds; an incoming one proceeds only when CallStateManager can
     * accept an invite push. For an incoming call the state becomes RINGING and a RING signal
     * carrying the current room id goes back to the caller. Returns true when the activity was
     * opened, and false with only a warning logged otherwise.
     */
    public static boolean openCallActivity(User user, boolean isOutCall) {
        boolean isSuc = false;

        if (isOutCall || CallStateManager.getsInstance().canReceiveInvitePush()) {
            if (!isOutCall) {
                StaticticsWorkerHelper.delectCallInOpenCamera();
                CallStateManager.getsInstance().setCallState(CallState.RINGING);
                SignalProto.SignalRequest vtNetWorkReq = SignalSenderWorker.generateNewSeqBuilder(
                        SignalProto.SignalAction.RING,
                        String.valueOf(user.getVoipID()),
                        SignalProto.AccountType.VUID,
                        CallStateManager.getsInstance().getRoomId())
                        .build();
                SignalSenderWorker.getInstance().sendSignalRequest(vtNetWorkReq, false);
            }
            // The joined users are reset to this single peer so that acceptCall and leaveSingle
            // address only them.
            CallStateManager.getsInstance().clearUsers();

            CallStateManager.getsInstance().joinUser(user);

            openCallActivity();
            VoipLog.v("MIVTALK", "openCallActivity: user=" + user.getVoipID());

            isSuc = true;
        } else {
            VoipLog.w("openCallActivity isOut=" + isOutCall + ",now can't receive invite push!");
        }

        return isSuc;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context rather than an Activity. REORDER_TO_FRONT brings an existing SingleCallActivity
     * forward instead of stacking a new one.
     */
    public static void openCallActivity() {
        Intent intent = new Intent(VTalkApplication.getInstance(), SingleCallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        VTalkApplication.getInstance().startActivity(intent);
        VoipLog.v("MakeCallController", "SingleCallActivity");
    }

    /**
     * Does nothing beyond a warning when the state is idle. For a group talk it posts a sticky
     * event flagged isGroup. For a single call it posts one only when at least one user is joined.
     * Because the event is sticky, EventBus still delivers it to a subscriber that registers after
     * the activity starts.
     */
    public static void resumeCallFragment() {
        if (!CallStateManager.getsInstance().isIdle()) {
            if (CallStateManager.getsInstance().isGroupTalk()) {
                CallActionController.CallActionEvent callControlEvent =
                        new CallActionController.CallActionEvent(120);
                callControlEvent.isGroup = true;
                EventBus.getDefault().postSticky(callControlEvent);

                openCallActivity();
            } else if (CallStateManager.getsInstance().getJoinedUsers().size() > 0) {
                CallActionController.CallActionEvent callControlEvent =
                        new CallActionController.CallActionEvent(120);
                EventBus.getDefault().postSticky(callControlEvent);
                openCallActivity();

                VoipLog.v("MIVTALK", "resumeCallFragment: user=" + CallStateManager.getsInstance().getJoinedUsers().get(0).getVoipID());
            }
        } else {
            VoipLog.w("resumeCallFragment but CallStateManager.getsInstance().getJoinedUsers() is empty!");
        }
    }

    /**
     * Records the accept time even when nothing is sent, and sends nothing when the room id is not
     * positive. In GROUP_RING it sends one group ACCEPT with mode 2 or 1. Otherwise it accepts
     * each joined user that has a valid VoIP id.
     */
    public static void acceptCall(boolean isVideo) {
        VoipLog.v("MakeCallController", "acceptCall");

        CallTimeLog.getInstance().recordTime(isVideo ? "signal_callee_send_accept_video" : "signal_callee_send_accept");

        if (CallStateManager.getsInstance().getRoomId() > 0) {
            if (CallStateManager.getsInstance().getCallState() == CallState.GROUP_RING) {
                CallStateManager.getsInstance().setIsVideoMode(isVideo);

                SignalProto.SignalRequest signalRequest = SignalSenderWorker.generateGroupNewSeqBuilder(
                        SignalProto.SignalAction.ACCEPT, null,
                        CallStateManager.getsInstance().getRoomId()).setMode(isVideo ? 2 : 1)
                        .build();

                // The state moves to GROUP_SPEAKING before the accept is sent, together with the
                // video mode chosen by the caller of this method.
                CallStateManager.getsInstance().setCallState(CallState.GROUP_SPEAKING);
                SignalSenderWorker.getInstance().sendSignalRequest(signalRequest, true);
            } else {
                for (User user : CallStateManager.getsInstance().getJoinedUsers()) {
                    if (user.isValidVoipID()) {
                        SignalProto.SignalRequest vtNetWorkReq = SignalSenderWorker.generateNewSeqBuilder(
                                SignalProto.SignalAction.ACCEPT,
                                String.valueOf(user.getVoipID()),
                                SignalProto.AccountType.VUID,
                                CallStateManager.getsInstance().getRoomId())
                                .setMode(isVideo ? 2 : 1)
                                .build();

                        // For each valid user, SPEAKING is set and the accept-timeout check is
                        // started right after the request is queued; users with an invalid id are
                        // only logged.
                        CallStateManager.getsInstance().setCallState(CallState.SPEAKING);
                        SignalSenderWorker.getInstance().sendSignalRequest(vtNetWorkReq, false);

                        SignalSenderWorker.getInstance().doAcceptTimeOutCheck();
                        VoipLog.v("MakeCallController", "accept end");
                    } else {
                        VoipLog.w("MIVTALK", "acceptCall user.uuid is Empty!");
                    }
                }
            }
        }
    }

    /**
     * leaveSingle reads the current state, joined users and room id, so it runs before the state
     * changes. isSelfCancel selects LEAVING_ACTIVE (true) or LEAVING_POSITIVE (false).
     */
    public static void cancelCall(boolean isSelfCancel) {
        leaveSingle();
        if (isSelfCancel) {
            CallStateManager.getsInstance().setCallState(CallState.LEAVING_ACTIVE);
        } else {
            CallStateManager.getsInstance().setCallState(CallState.LEAVING_POSITIVE);
        }
    }

    /**
     * The group counterpart: one group CANCEL, then GROUP_LEAVE_ACTIVE when isSelfCancel is true
     * or GROUP_LEAVE_POSITIVE when it is false.
     */
    public static void cancelGroupCall(boolean isSelfCancel) {
        leaveGroup();
        if (isSelfCancel) {
            CallStateManager.getsInstance().setCallState(CallState.GROUP_LEAVE_ACTIVE);
        } else {
            CallStateManager.getsInstance().setCallState(CallState.GROUP_LEAVE_POSITIVE);
        }
    }

    /**
     * Sends CANCEL to every joined user with a valid VoIP id in the current room. It skips users
     * when the room id is not positive, sends nothing when idle, and never changes the call state
     * itself.
     */
    public static void leaveSingle() {
        if (!CallStateManager.getsInstance().isIdle()) {
            if (CallStateManager.getsInstance().getJoinedUsers().size() > 0) {
                for (User user : CallStateManager.getsInstance().getJoinedUsers()) {
                    if (user.isValidVoipID()) {
                        if (CallStateManager.getsInstance().getRoomId() > 0) {
                            SignalProto.SignalRequest vtNetWorkReq = SignalSenderWorker.generateNewSeqBuilder(
                                    SignalProto.SignalAction.CANCEL,
                                    String.valueOf(user.getVoipID()),
                                    SignalProto.AccountType.VUID,
                                    CallStateManager.getsInstance().getRoomId())
                                    .build();
                            SignalSenderWorker.getInstance().sendSignalRequest(vtNetWorkReq, false);
                        } else {
                            VoipLog.w("MIVTALK", "leaveRoom but room id is illegal!");
                        }
                    } else {
                        VoipLog.w("MIVTALK", "leaveRoom user.uuid is Empty!");
                    }
                }
            }
        } else {
            VoipLog.w("MIVTALK", "leaveRoom but now is idel!");
        }
    }

    /**
     * Sends a single CANCEL for the whole room with a null user list; it is skipped when idle or
     * when the room id is not positive, and the state is left unchanged.
     */
    public static void leaveGroup() {
        if (!CallStateManager.getsInstance().isIdle()) {
            if (CallStateManager.getsInstance().getRoomId() > 0) {
                SignalProto.SignalRequest vtNetWorkReq = SignalSenderWorker.generateGroupNewSeqBuilder(
                        SignalProto.SignalAction.CANCEL, null,
                        CallStateManager.getsInstance().getRoomId())
                        .build();
                SignalSenderWorker.getInstance().sendSignalRequest(vtNetWorkReq, true);
            } else {
                VoipLog.w("MIVTALK", "leaveRoom but room id is illegal!");
            }
        } else {
            VoipLog.w("MIVTALK", "leaveRoom but now is idel!");
        }
    }

    /**
     * A room id of 0 or less does nothing. The room id is stored before the invite is built, the
     * state becomes SEND_GROUP_INVITE, and the invite goes out with group invite type 2.
     */
    public static void callToGroup(boolean isVideo, long roomId) {
        if (roomId > 0) {
            CallTimeLog.getInstance().recordInitActive();
            CallStateManager.getsInstance().setRoomId(roomId);
            SignalProto.SignalRequest.Builder builder = SignalSenderWorker.generateGroupNewSeqBuilder(
                    SignalProto.SignalAction.INVITE, null, roomId);

            MiStatInterface.recordCountEvent(null,
                    isVideo ? "group_video_call_out"
                            : "group_audio_call_out");
            CallStateManager.getsInstance().setCallState(CallState.SEND_GROUP_INVITE);
            SignalSenderWorker.getInstance().sendSignalRequest(builder
                            .setMode(isVideo ? 2 : 1)
                            .setGroupInviteType(2)
                            .build()
                    , true);
        }
    }

    /**
     * Maps each User to a SignalProto.User of type VUID, using the decimal string of the VoIP id
     * as account id and the same id as vuid. A null list gives an empty list; entries are neither
     * filtered nor deduplicated.
     */
    private static List<SignalProto.User> userInfoToUserList(List<User> userInfoList) {
        List<SignalProto.User> userList = new ArrayList<>();
        if (userInfoList != null) {
            for (User userInfo : userInfoList) {
                SignalProto.User user = SignalProto.User.newBuilder()
                        .setAccountId(String.valueOf(userInfo.getVoipID()))
                        .setAccountType(SignalProto.AccountType.VUID)
                        .setVuid(userInfo.getVoipID())
                        .build();
                userList.add(user);
            }
        }
        return userList;
    }

    /**
     * Sends a group invite only for two or more users, using the room id currently stored in
     * CallStateManager. Example: type 2 with three users sets SEND_GROUP_INVITE and sends one
     * INVITE listing all three with mode 2 or 1.
     */
    public static void callToUsers(List<User> userInfoList, int groupInviteType, boolean isVideo) {
        if (userInfoList != null && userInfoList.size() > 1) {
            List<SignalProto.User> userList = userInfoToUserList(userInfoList);
            if (userList.size() > 0) {
                CallTimeLog.getInstance().recordInitActive();

                long roomId = CallStateManager.getsInstance().getRoomId();
                SignalProto.SignalRequest.Builder builder = SignalSenderWorker.generateGroupNewSeqBuilder(
                        SignalProto.SignalAction.INVITE, userList, roomId);

                // Type 3 also carries the room id as single room id and a random colour index from
                // 0 up to, but excluding, MAX_BG_COLOR_NUM.
                if (groupInviteType == 3) {
                    builder.setSingleRoomId(roomId);
                    builder.setColor(new Random().nextInt(Constants.MAX_BG_COLOR_NUM));
                }

                StatisticUtils.recordCountEvent(null, isVideo
                        ? "group_video_call_out"
                        : "group_audio_call_out");

                // Types 3 and 4 leave the call state as it is; every other type sets
                // SEND_GROUP_INVITE before sending.
                if (groupInviteType != 4
                        && groupInviteType != 3) {
                    CallStateManager.getsInstance().setCallState(CallState.SEND_GROUP_INVITE);
                }
                SignalSenderWorker.getInstance().sendSignalRequest(builder.setMode(isVideo
                        ? 2 : 1)
                        .setGroupInviteType(groupInviteType)
                        .build(), true);
            }
        } else if (userInfoList != null && userInfoList.size() == 1) {
        }
    }


    /**
     * A null user does nothing, not even a leave. Otherwise it cancels the current single call,
     * resets the engine adapter if one exists, and re-invites with the current video flag and
     * without a room id.
     */
    public static void reCallToUser(User user) {
        if (user != null) {
            leaveSingle();
            if (CallStateManager.getsInstance().getEngineAdapter() != null) {
                CallStateManager.getsInstance().getEngineAdapter().reset();
            }
            MakeCallController.sendInviteRequestToUser(
                    user, CallStateManager.getsInstance().isVideo(), false);
        }
    }

    /**
     * Leaves the current room, resets the engine adapter, then invites again. If roomId is not
     * positive, callToGroup sends nothing, so only the leave happens.
     */
    public static void reCallToGroup(boolean isVideo, long roomId) {
        leaveGroup();
        if (CallStateManager.getsInstance().getEngineAdapter() != null) {
            CallStateManager.getsInstance().getEngineAdapter().reset();
        }
        callToGroup(isVideo, roomId);
    }

    /**
     * Leaves the current group room, then sends a fresh invite; callToUsers reuses the room id
     * still held by CallStateManager.
     */
    public static void reCallToUsers(List<User> userInfoList, int groupInviteType, boolean isVideo) {
        leaveGroup();
        callToUsers(userInfoList, groupInviteType, isVideo);
    }

    /**
     * Sends EVENT_NOTIFY to the peer in the current room and nothing when no room id is set. A
     * non-empty passInfo is sent as client pass-through; otherwise the mode (2 video, 1 audio) is
     * sent instead. The two are never set together.
     */
    public static void singlePassInfo(User user, boolean isVideo, String passInfo) {
        long roomId = CallStateManager.getsInstance().getRoomId();
        if (roomId > 0) {
            int mode = isVideo ? 2 : 1;
            SignalProto.SignalRequest.Builder builder = SignalSenderWorker.generateNewSeqBuilder(
                    SignalProto.SignalAction.EVENT_NOTIFY,
                    user.getVoipIDAsString(),
                    SignalProto.AccountType.VUID, roomId);
            if (!TextUtils.isEmpty(passInfo)) {
                builder.setClientPassThrough(passInfo);
            } else {
                builder.setMode(mode);
            }

            SignalSenderWorker.getInstance().sendSignalRequest(builder.build(), false);
        }
    }

    /**
     * The group counterpart of singlePassInfo: the room id is also set as the group id, and the
     * request uses the group sending path.
     */
    public static void groupPassInfo(boolean isVideo, String passInfo) {
        long roomId = CallStateManager.getsInstance().getRoomId();
        if (roomId > 0) {
            int mode = isVideo ? 2 : 1;
            SignalProto.SignalRequest.Builder builder = SignalSenderWorker.generateGroupNewSeqBuilder(
                    SignalProto.SignalAction.EVENT_NOTIFY,
                    null, roomId)
                    .setGroupId(roomId);
            if (!TextUtils.isEmpty(passInfo)) {
                builder.setClientPassThrough(passInfo);
            } else {
                builder.setMode(mode);
            }

            SignalSenderWorker.getInstance().sendSignalRequest(builder.build(), true);
        }
    }

}
