/*
 * Builds VoIP signalling requests as protobuf messages, sends them through the MiLink client, and
 * runs delayed timeout checks for the call flow on a single handler thread. Call-state events
 * delivered on the main thread through EventBus arm or cancel delayed messages on mHandler. When
 * one of these messages fires, processMessage reads the current state from CallStateManager again,
 * and only then moves the call to a new state, cancels it, or reports to the monitor. Static
 * builder helpers fill in the sender identity, room id, engine type and a hashed sequence. The
 * keep-alive senders use these helpers and re-arm the heartbeat check every time they send.
 */
package com.mi.vtalk.signal;

import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.proto.SystemPacketProto;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.CallTimeLog;
import com.mi.vtalk.business.utils.Constants;
import com.mi.vtalk.business.utils.MD5;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.common.CustomHandlerThread;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.engine.EngineTypeUtils;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;
import com.mi.vtalk.milinkclient.MnsCommand;
import com.mi.vtalk.preference.VoipPreferenceUtils;
import com.mi.vtalk.proto.SignalProto;
import com.xiaomi.conferencemanager.ConferenceManager;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SignalSenderWorker extends CustomHandlerThread {
    /**
     * Created eagerly, and the constructor subscribes it to EventBus, so loading the class is
     * enough to start receiving call-state events.
     */
    private static SignalSenderWorker sInstance = new SignalSenderWorker();

    private SignalSenderWorker() {
        // Runs at urgent-audio priority, so the timeout messages and posted sends are not delayed
        // much behind other background work.
        super("SignalSenderWorker", Process.THREAD_PRIORITY_URGENT_AUDIO);
        EventBus.getDefault().register(this);
    }

    public static SignalSenderWorker getInstance() {
        return sInstance;
    }

    /**
     * Maps each call state to its timers. SEND_INVITE arms a 10 s check. INVITING replaces it with
     * an 8 s invite check. The ringing and inviting states arm the call timeout, which is 40 s for
     * GROUP_INVITING and 45 s for the others. IDLE clears only the join-room and engine-init
     * checks. Any other state clears the send-invite, call, invite, accept and heartbeat checks.
     */
    public void onEventMainThread(CallStateManager.CallStateChangeEvent event) {
        if (event != null) {
            switch (event.callState) {
                case SEND_INVITE:
                    // Removing before sending keeps at most one pending check of this kind, so
                    // entering SEND_INVITE again restarts the full 10 s window instead of adding a
                    // second timer.
                    mHandler.removeMessages(EVENT_SEND_INVITE_TIME_OUT_CHECK);
                    Message msg1 = mHandler.obtainMessage();
                    msg1.what = EVENT_SEND_INVITE_TIME_OUT_CHECK;
                    mHandler.sendMessageDelayed(msg1, 10000L);
                    break;
                case INVITING:
                    mHandler.removeMessages(EVENT_SEND_INVITE_TIME_OUT_CHECK);
                    mHandler.removeMessages(EVENT_INVITE_TIME_OUT_CHECK);
                    Message msg2 = mHandler.obtainMessage();
                    msg2.what = EVENT_INVITE_TIME_OUT_CHECK;
                    mHandler.sendMessageDelayed(msg2, 8000L);
                    break;
                case GROUP_INVITING:
                case RINGING:
                case GROUP_RING:
                case INVITING_RING:
                    mHandler.removeMessages(EVENT_SEND_INVITE_TIME_OUT_CHECK);
                    mHandler.removeMessages(EVENT_INVITE_TIME_OUT_CHECK);
                    mHandler.removeMessages(EVENT_CALL_TIME_OUT_CHECK);
                    Message msg3 = mHandler.obtainMessage();
                    msg3.what = EVENT_CALL_TIME_OUT_CHECK;
                    // Example: GROUP_INVITING fires EVENT_CALL_TIME_OUT_CHECK after 40000 ms,
                    // while RINGING, GROUP_RING and INVITING_RING all wait 45000 ms.
                    if (event.callState == CallState.GROUP_INVITING) {
                        mHandler.sendMessageDelayed(msg3, 40000L);
                    } else {
                        mHandler.sendMessageDelayed(msg3, 45000L);
                    }
                    break;
                case IDLE:
                    // Only these two checks are cleared on IDLE; any other pending check stays
                    // queued and, when it fires, is judged by whatever state the call is in then.
                    mHandler.removeMessages(EVENT_JOIN_ROOM_TIME_OUT_CHECK);
                    mHandler.removeMessages(EVENT_ENGINE_INIT_TIME_OUT_CHECK);
                    break;
                default:
                    mHandler.removeMessages(EVENT_SEND_INVITE_TIME_OUT_CHECK);
                    mHandler.removeMessages(EVENT_CALL_TIME_OUT_CHECK);
                    mHandler.removeMessages(EVENT_INVITE_TIME_OUT_CHECK);
                    mHandler.removeMessages(EVENT_ACCEPT_TIME_OUT_CHECK);
                    mHandler.removeMessages(EVENT_HEART_BEAT_TIME_OUT_CHECK);
                    break;
            }
        }
    }


    /**
     * Arms a 10 s accept check, replacing any pending one. When it fires it only reports
     * "signal_p2p_accept" to the monitor and does not look at the call state, so callers cancel it
     * with removeAcceptTimeOutCheck or through a state change that reaches the default branch.
     */
    public void doAcceptTimeOutCheck() {
        mHandler.removeMessages(EVENT_ACCEPT_TIME_OUT_CHECK);
        Message msg = mHandler.obtainMessage();
        msg.what = EVENT_ACCEPT_TIME_OUT_CHECK;
        mHandler.sendMessageDelayed(msg, 10000L);
    }

    public void onJoined() {
        VoipLog.w("remove EVENT_JOIN_ROOM_TIME_OUT_CHECK");
    }

    /**
     * Cancels the 5 s check armed by initEngineTimeOutCheck, so onEngineInitTimeOutOrFailed is not
     * reached through the handler once the engine has loaded.
     */
    public void onEnginLoaded() {
        VoipLog.w("remove EVENT_ENGINE_INIT_TIME_OUT_CHECK");
        mHandler.removeMessages(EVENT_ENGINE_INIT_TIME_OUT_CHECK);
    }

    /**
     * Moves the send onto this worker thread, so the caller never waits on MiLink. A null request
     * posts nothing, and the result is true in both cases, so it does not show whether the send
     * succeeded.
     */
    public boolean sendSignalRequest(final SignalProto.SignalRequest signalRequest, final boolean isGroup) {
        boolean bret = true;
        if (signalRequest != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The request goes out first, and its timeout check is started only afterwards
                    // on the same thread.
                    sendRequest(signalRequest, isGroup);
                    startRequestTimeOutCheck(signalRequest);
                }
            });
        }
        return bret;
    }

    /**
     * The MiLink command is derived from the action and the group flag. If no command exists for
     * that combination, the request is logged and dropped without sending anything.
     */
    private void sendRequest(SignalProto.SignalRequest signalRequest, boolean isGroup) {
        PacketData data = new PacketData();
        String cmd = MnsCommand.generateCommandByAction(signalRequest.getAction(), isGroup);
        if (TextUtils.isEmpty(cmd)) {
            VoipLog.w("SignalSenderWorker sendRequest but cmd is Empty! request=" + signalRequest);
            return;
        }
        data.setCommand(cmd);
        data.setData(signalRequest.toByteArray());
        data.setNeedCached(true); // 各种呼叫、挂断，是否需要cached
        // The packet's valid time is 10000; together with caching, this lets the client hold
        // call-control signals for a limited time instead of losing them.
        data.setValidTime(10000);
        MiLinkClientAdapter.getsInstance().sendAsync(data);
        VoipLog.v("MIVTALK", "sendSignalRequest signalRequest=" + signalRequest.toString());
    }

    /**
     * Asks the server to sync signals for the current VoIP id. It uses sync type 1 and timestamp
     * 0, and the packet is not cached, so it is sent only if the link can take it now.
     */
    public void sendSyncRequest() {
        SignalProto.SyncRequest syncReq = SignalProto.SyncRequest.newBuilder()
                .setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong())
                .setSyncType(1)
                .setTimestamp(0)
                .build();

        PacketData data = new PacketData();
        data.setCommand("voip.signal.sync");
        data.setData(syncReq.toByteArray());
        data.setNeedCached(false);
        MiLinkClientAdapter.getsInstance().sendAsync(data);
    }

    private void startRequestTimeOutCheck(SignalProto.SignalRequest signalRequest) {
        if (signalRequest != null) {
            switch (signalRequest.getAction()) {
                default:
                    break;
            }
        }
    }


    // 生成SignalSeq， 规则=md5(fromId_toId_current_time_millToNanosec)
    public static String generateSignalSeq(String fromId, String toId) {
        // The nanosecond clock makes the key differ on every call, even for the same pair.
        // Example: fromId "a" and toId "b" give the key "a_b_" followed by the nanoTime value,
        // which is then hashed with MD5_32. A null toId is concatenated as the text "null".
        String key = fromId + "_" + toId + "_" + System.nanoTime();
        return MD5.MD5_32(key);
    }

    /**
     * 生成基础，不更新signalSeq
     */
    public static SignalProto.SignalRequest.Builder generateBaseBuilder(SignalProto.SignalAction action, long roomId) {
        // Fills only the sender fields, action, optional room and engine type. The phone number is
        // set even when it is empty, and no signalSeq or recipient is set, so callers must add
        // these for requests that need them.
        SignalProto.SignalRequest.Builder builder = SignalProto.SignalRequest.newBuilder()
                .setAction(action)
                .setFromId(VTAccountManager.getInstance().getPhoneNumber())
                .setFromAccountType(SignalProto.AccountType.PHONENUMBER)
                .setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        // A room id of 0 or less leaves the field unset instead of sending an invalid room.
        if (roomId > 0) {
            builder.setRoomId(roomId);
        }
        builder.setEngine(EngineTypeUtils.getInstance().getEngineType());
        return builder;
    }

    /**
     * 生成新的待会话消息的Builder
     */
    public static SignalProto.SignalRequest.Builder generateNewSeqBuilder(SignalProto.SignalAction action, String toPhoneNumber, SignalProto.AccountType toAccountType, long roomId) {
        // Unlike generateBaseBuilder, this always sets a fresh signalSeq, so each builder it
        // returns starts a new signal sequence.
        SignalProto.SignalRequest.Builder builder = SignalProto.SignalRequest.newBuilder()
                .setAction(action)
                .setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        if (roomId > 0) {
            builder.setRoomId(roomId);
        }
        // An empty local phone number leaves fromId and fromAccountType unset, and only a warning
        // is logged; the request is still built.
        if (!TextUtils.isEmpty(VTAccountManager.getInstance().getPhoneNumber())) {
            builder.setFromId(VTAccountManager.getInstance().getPhoneNumber())
                    .setFromAccountType(SignalProto.AccountType.PHONENUMBER);
        } else {
            VoipLog.w("MIVTALK", "generateNewSeqBuilder phoneNumber is empty!");
        }
        // Recipient fields are set only when both the number and the type are present.
        // sendMemberIsAliveAsync passes a null number with the VUID type, so its request has no
        // recipient.
        if (!TextUtils.isEmpty(toPhoneNumber) && toAccountType != null) {
            builder.setToId(toPhoneNumber).setToAccountType(toAccountType);
        }
        // The hash key uses the VoIP id, not the phone number, as the sender part; a null
        // toPhoneNumber from the query helpers appears in the key as "null".
        String seq = generateSignalSeq(VTAccountManager.getInstance().getVoipId(), toPhoneNumber);
        builder.setSignalSeq(seq);
        builder.setEngine(EngineTypeUtils.getInstance().getEngineType());
        return builder;
    }

    /**
     * Group variant of generateNewSeqBuilder. It adds the call's session id from CallStateManager
     * and a repeated list of recipients, and derives the sequence key from all the recipients'
     * account ids.
     */
    public static SignalProto.SignalRequest.Builder generateGroupNewSeqBuilder(SignalProto.SignalAction action, List<SignalProto.User> toUsers, long roomId) {
        SignalProto.SignalRequest.Builder builder = SignalProto.SignalRequest.newBuilder()
                .setAction(action)
                .setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        if (roomId > 0) {
            builder.setRoomId(roomId);
        }
        if (!TextUtils.isEmpty(VTAccountManager.getInstance().getPhoneNumber())) {
            builder.setFromId(VTAccountManager.getInstance().getPhoneNumber())
                    .setFromAccountType(SignalProto.AccountType.PHONENUMBER);
        } else {
            VoipLog.w("MIVTALK", "generateNewSeqBuilder phoneNumber is empty!");
        }
        // Without a session id the field is left unset and only a warning is logged.
        if (!TextUtils.isEmpty(CallStateManager.getsInstance().getSessionId())) {
            builder.setSessionId(CallStateManager.getsInstance().getSessionId());
        } else {
            VoipLog.w("MIVTALK", "generateNewSeqBuilder session is empty!");
        }
        String toPhoneNumber = "";
        if (toUsers != null) {
            // Example: users with account ids "x" and "y" are both added and produce the key part
            // "x,y,", including the trailing comma. A null list adds no users and leaves the key
            // part empty.
            for (int i = 0; i < toUsers.size(); i++) {
                builder.addToUsers(toUsers.get(i));
                toPhoneNumber += toUsers.get(i).getAccountId() + ",";
            }
        }
        String seq = generateSignalSeq(VTAccountManager.getInstance().getVoipId(), toPhoneNumber);
        builder.setSignalSeq(seq);
        builder.setEngine(EngineTypeUtils.getInstance().getEngineType());
        return builder;
    }

    /////////////////////////////////
    // 超时检测的事件
    /////////////////////////////////
    private static final int EVENT_SEND_INVITE_TIME_OUT_CHECK = 1100;
    /**
     * Message codes for the handler queue. Each timer is identified only by its code, so
     * removeMessages with a code cancels every pending message of that kind.
     */
    private static final int EVENT_INVITE_TIME_OUT_CHECK = 1101;
    private static final int EVENT_CALL_TIME_OUT_CHECK = 1102;
    /**
     * 通话时，进房间超时
     */
    private static final int EVENT_JOIN_ROOM_TIME_OUT_CHECK = 1103;
    /**
     * 通话时，引擎初始化超时
     */
    private static final int EVENT_ENGINE_INIT_TIME_OUT_CHECK = 1104;
    private static final int EVENT_ACCEPT_TIME_OUT_CHECK = 1105;
    private static final int EVENT_HEART_BEAT_TIME_OUT_CHECK = 1106;
    /**
     * Unlike the timeout codes, this message carries a TimeOutCheckTask in msg.obj, and the task
     * is run on this thread.
     */
    private static final int EVENT_NOTIFY_CREATE_ROOM = 1113;

    @Override
    protected void processMessage(Message msg) {
        // Every timeout branch runs on this worker thread when its delay has passed. Most branches
        // check the current call state again first, so a timer whose state has already moved on
        // only logs.
        switch (msg.what) {
            case EVENT_SEND_INVITE_TIME_OUT_CHECK: {
                // The timeout applies only if the call is still in SEND_INVITE; it then becomes
                // SEND_INVITE_TIMEOUT and reports "signal_init" with -9999 to the monitor.
                if (CallStateManager.getsInstance().getCallState().equals(CallState.SEND_INVITE)) {
                    VoipLog.v("MIVTALK", "EVENT_SEND_INVITE_TIME_OUT_CHECK");
                    CallTimeLog.getInstance().recordTime("signal_init_time_out");
                    CallStateManager.getsInstance().setCallState(CallState.SEND_INVITE_TIMEOUT);
                    StatisticUtils.addToMiLinkMonitor("signal_init", -9999);
                } else {
                    VoipLog.v("MIVTALK", "EVENT_SEND_INVITE_TIME_OUT_CHECK callState=" + CallStateManager.getsInstance().getCallState());
                }
            }
            break;
            case EVENT_INVITE_TIME_OUT_CHECK: {
                // The time log and the monitor report happen in every state; only the state change
                // below depends on still being in INVITING.
                CallTimeLog.getInstance().recordTime("signal_init_time_out");
                StatisticUtils.addToMiLinkMonitor("signal_establish", -9999);
                VoipLog.v("MIVTALK", "EVENT_INVITE_TIME_OUT_CHECK");
                if (CallStateManager.getsInstance().getCallState() == CallState.INVITING) {
                    // The call moves from INVITING to INVITING_RING and the waiting tone starts,
                    // if an engine adapter exists.
                    CallStateManager.getsInstance().setCallState(CallState.INVITING_RING);
                    if (CallStateManager.getsInstance().getEngineAdapter() != null) {
                        CallStateManager.getsInstance().getEngineAdapter().playWaitingTone();
                    }
                } else {
                    VoipLog.v("MIVTALK", "EVENT_INVITE_TIME_OUT_CHECK callState=" + CallStateManager.getsInstance().getCallState());
                }
            }
            break;
            case EVENT_CALL_TIME_OUT_CHECK:
                VoipLog.v("MIVTALK", "EVENT_CALL_TIME_OUT_CHECK");
                // The state decides the outcome. INVITING_RING becomes CALL_TIMEOUT. RINGING is
                // marked as timed out and moves to LEAVING_POSITIVE. GROUP_RING and GROUP_INVITING
                // are marked as timed out and the group call is cancelled. Any other state does
                // nothing.
                if (CallStateManager.getsInstance().getCallState() == CallState.INVITING_RING) {
                    CallStateManager.getsInstance().setCallState(CallState.CALL_TIMEOUT);
                } else if (CallStateManager.getsInstance().getCallState() == CallState.RINGING) {
                    CallStateManager.getsInstance().setIsTimeout(true);
                    CallStateManager.getsInstance().setCallState(CallState.LEAVING_POSITIVE);
                } else if (CallStateManager.getsInstance().getCallState() == CallState.GROUP_RING) {
                    VoipLog.v("cancel for group ring timeout");
                    StatisticUtils.recordCountEvent(null, "call_cancel_for_other");
                    CallStateManager.getsInstance().setIsTimeout(true);
                    MakeCallController.cancelGroupCall(false);
                } else if (CallStateManager.getsInstance().getCallState() == CallState.GROUP_INVITING) {
                    VoipLog.v("cancel for group inviting timeout");
                    StatisticUtils.recordCountEvent(null, "call_cancel_for_other");
                    CallStateManager.getsInstance().setIsTimeout(true);
                    MakeCallController.cancelGroupCall(false);
                }
                break;
            case EVENT_JOIN_ROOM_TIME_OUT_CHECK: {
                if (CallStateManager.getsInstance().getEngineAdapter() != null) {
                    VoipLog.d("onEngineJoinRoomOutOrFailed");
                }
                // The engine name comes from msg.obj; String.valueOf turns a missing object into
                // "null" instead of throwing.
                String engine = String.valueOf(msg.obj);

                if (CallStateManager.getsInstance().getIsCallOut()) {
                    // Agora engines get their name added to the monitor key; for example, engine
                    // "x" gives "engine_establish_call_out_x". Other engines share the plain key.
                    if (EngineTypeUtils.getInstance().isAgora(engine)) {
                        StatisticUtils.addToMiLinkMonitor("engine_establish_call_out_" + engine, -9999);
                    } else {
                        StatisticUtils.addToMiLinkMonitor("engine_establish_call_out", -9999);
                    }
                } else {
                    if (EngineTypeUtils.getInstance().isAgora(engine)) {
                        StatisticUtils.addToMiLinkMonitor("engine_establish_call_in_" + engine, -9999);
                    } else {
                        StatisticUtils.addToMiLinkMonitor("engine_establish_call_in", -9999);
                    }
                }
                VoipLog.v("MIVTALK", "EVENT_JOIN_ROOM_TIME_OUT_CHECK");
                ToastUtils.showToast(GlobalData.app(), 2131296654);
            }
            break;
            case EVENT_ENGINE_INIT_TIME_OUT_CHECK:
                // Passes the engine name stored by initEngineTimeOutCheck to the same static
                // handler that callers can use directly when engine init fails.
                String engine = String.valueOf(msg.obj);
                onEngineInitTimeOutOrFailed(engine);
                break;
            case EVENT_ACCEPT_TIME_OUT_CHECK: {
                StatisticUtils.addToMiLinkMonitor("signal_p2p_accept", -9999);
                VoipLog.v("MIVTALK", "EVENT_ACCEPT_TIME_OUT_CHECK");
            }
            break;
            case EVENT_HEART_BEAT_TIME_OUT_CHECK: {
                VoipLog.v("MIVTALK", "EVENT_HEART_BEAT_TIME_OUT_CHECK");
                // The call is cancelled only if a two-party or group call is still active. The
                // two-party case is checked first, and each case uses its own cancel method.
                if (CallStateManager.getsInstance().isSpeaking()) {
                    CallTimeLog.getInstance().recordTime("signal_heart_beat_time_out");
                    ToastUtils.showToast(GlobalData.app(), 2131297196);
                    VoipLog.v("cancel for miss heartbeat");
                    StatisticUtils.recordCountEvent(null, "call_cancel_for_signal_error");
                    MakeCallController.cancelCall(true);
                } else if (CallStateManager.getsInstance().isGroupSpeaking()) {
                    CallTimeLog.getInstance().recordTime("signal_heart_beat_time_out");
                    ToastUtils.showToast(GlobalData.app(), 2131297196);
                    VoipLog.v("cancel for miss heartbeat");
                    StatisticUtils.recordCountEvent(null, "call_cancel_for_signal_error");
                    MakeCallController.cancelGroupCall(true);
                } else {
                    VoipLog.v("MIVTALK", "EVENT_HEART_BEAT_TIME_OUT_CHECK but the call state is illegal");
                }
            }
            break;
            case EVENT_NOTIFY_CREATE_ROOM: {
                // The task's run method calls doRetry only when canDoRetry returns true, so the
                // task itself decides whether the retry is still wanted.
                TimeOutCheckTask task = (TimeOutCheckTask) msg.obj;
                if (task != null) {
                    task.run();
                }
            }
        }
    }


    /**
     * Does nothing unless an engine adapter exists. Agora engines report under "engine_init_" plus
     * the engine name, others under "engine_init". The toast is shown only in daily or debug
     * builds.
     */
    public static void onEngineInitTimeOutOrFailed(String engine) {
        if (CallStateManager.getsInstance().getEngineAdapter() != null) {
            VoipLog.d("onEngineInitTimeOutOrFailed");
            if (EngineTypeUtils.getInstance().isAgora(engine)) {
                StatisticUtils.addToMiLinkMonitor("engine_init_" + engine, -9999);
            } else {
                StatisticUtils.addToMiLinkMonitor("engine_init", -9999);
            }
            VoipLog.v("MIVTALK", "EVENT_ENGINE_INIT_TIME_OUT_CHECK + engine=" + engine);
            if (Constants.isDailyBuild || Constants.isDebugBuild) {
                ToastUtils.showToast(GlobalData.app(), 2131296533);
            }
        }
    }

    /**
     * Restarts the 5 s engine-init check and stores the engine name in the message, so the failure
     * is reported under the right key; onEnginLoaded cancels it.
     */
    public void initEngineTimeOutCheck(String engine) {
        VoipLog.v("initEngineTimeOutCheck");
        mHandler.removeMessages(EVENT_ENGINE_INIT_TIME_OUT_CHECK);
        {
            Message msg = mHandler.obtainMessage();
            msg.what = EVENT_ENGINE_INIT_TIME_OUT_CHECK;
            msg.obj = engine;
            mHandler.sendMessageDelayed(msg, 5000L);
        }
    }

    private void heartBeatTimeOutCheck() {
        // The check is armed only during an active two-party or group call. The 120000 ms delay
        // gives the keep-alive sends, which call this method each time, that long before the call
        // is cancelled.
        if (CallStateManager.getsInstance().isSpeaking() || CallStateManager.getsInstance().isGroupSpeaking()) {
            VoipLog.v("heartBeatTimeOutCheck");
            Message msg = mHandler.obtainMessage();
            msg.what = EVENT_HEART_BEAT_TIME_OUT_CHECK;
            mHandler.sendMessageDelayed(msg, 120000L);
        }
    }

    /**
     * Cancels every pending heartbeat check; the default branch of onEventMainThread does the same
     * when the call leaves the tracked states.
     */
    public void removeHeartBeatTimeOutCheck() {
        VoipLog.v("removeHeartBeatTimeOutCheck");
        mHandler.removeMessages(EVENT_HEART_BEAT_TIME_OUT_CHECK);
    }

    public void removeAcceptTimeOutCheck() {
        VoipLog.v("removeAcceptTimeOutCheck");
        mHandler.removeMessages(EVENT_ACCEPT_TIME_OUT_CHECK);
    }

    /**
     * Waits through sendSync for up to timeout for the member-status reply. It returns null
     * without sending when roomId is 0 or less; otherwise it returns whatever sendSync returns.
     */
    public PacketData queryGroupMembersSync(long roomId, int timeout) {
        PacketData rsp = null;
        if (roomId > 0) {
            // No recipient is passed, so the request has no recipient fields and its sequence key
            // ends in "null".
            SignalProto.SignalRequest ggetmemberstatus = SignalSenderWorker.generateNewSeqBuilder(SignalProto.SignalAction.GGETMEMBERSTATUS, null, null, roomId).build();
            PacketData data = new PacketData();
            data.setCommand("voip.signal.ggetmemberstatus");
            data.setData(ggetmemberstatus.toByteArray());
            rsp = MiLinkClientAdapter.getsInstance().sendSync(data, timeout);
        }
        return rsp;
    }

    public void sendGroupMemberIsAliveAsync() {
        long roomId = CallStateManager.getsInstance().getRoomId();
        // Sends only while a room is set and the call manager reports busy; otherwise nothing is
        // sent and no heartbeat check is armed.
        if (roomId > 0 && CallStateManager.getsInstance().isBusy()) {
            SignalProto.SignalRequest.Builder gmemberisaliveB = SignalSenderWorker.generateGroupNewSeqBuilder(SignalProto.SignalAction.GMEMBERISALIVE, null, roomId);
            if (CallStateManager.getsInstance().getEngineAdapter() != null) {
                String bitRate = CallStateManager.getsInstance().getEngineAdapter().getBitRate();
                if (!TextUtils.isEmpty(bitRate)) {
                    // Engine info is a JSON object with only the current bit rate, for example
                    // {"bitRate":"500"}. It is attached only when the adapter reports a non-empty
                    // rate.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("bitRate", bitRate);
                    } catch (JSONException e) {
                        VoipLog.e(e);
                    }
                    gmemberisaliveB.setEngineInfo(json.toString());
                }
            }
            SignalProto.SignalRequest gmemberisalive = gmemberisaliveB.build();
            PacketData data = new PacketData();
            data.setCommand("voip.signal.gmemberisalive");
            data.setData(gmemberisalive.toByteArray());
            data.setNeedCached(false);
            // Sent without caching and with a 20000 timeout; the heartbeat check is then armed, so
            // a call with no keep-alive for 120 s is cancelled.
            MiLinkClientAdapter.getsInstance().sendAsync(data, 20000);
            VoipLog.v("MIVTALK", "sendSignalRequest signalRequest=" + gmemberisalive.toString());
            heartBeatTimeOutCheck();
        }
    }

    public void sendMemberIsAliveAsync() {
        long roomId = CallStateManager.getsInstance().getRoomId();
        if (roomId > 0 && CallStateManager.getsInstance().isBusy()) {
            // The two-party variant uses generateNewSeqBuilder, so it has no session id. Its VUID
            // type is ignored because no recipient number is given.
            SignalProto.SignalRequest.Builder memberisaliveB = SignalSenderWorker.generateNewSeqBuilder(SignalProto.SignalAction.MEMBERISALIVE, null, SignalProto.AccountType.VUID, roomId);
            if (CallStateManager.getsInstance().getEngineAdapter() != null) {
                String bitRate = CallStateManager.getsInstance().getEngineAdapter().getBitRate();
                int preByteRate = CallStateManager.getsInstance().getEngineAdapter().getVideoBitrateLimit();
                if (!TextUtils.isEmpty(bitRate)) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("bitRate", bitRate);
                        // The video bitrate limit is stored as a string next to the bit rate. For
                        // example, a rate of "500" and a limit of 800 give
                        // {"bitRate":"500","preByteRate":"800"}.
                        json.put("preByteRate", String.valueOf(preByteRate));
                        VoipLog.d("SignalSenderWorker", "bitrate :" + bitRate + ",preByteRate:" + preByteRate);
                    } catch (JSONException e) {
                        VoipLog.e(e);
                    }
                    memberisaliveB.setEngineInfo(json.toString());
                }
            }
            SignalProto.SignalRequest memberisalive = memberisaliveB.build();
            PacketData data = new PacketData();
            data.setCommand("voip.signal.memberisalive");
            data.setData(memberisalive.toByteArray());
            data.setNeedCached(false);
            MiLinkClientAdapter.getsInstance().sendAsync(data, 20000);
            VoipLog.v("MIVTALK", "sendSignalRequest signalRequest=" + memberisalive.toString());
            heartBeatTimeOutCheck();
        }
    }

    /**
     * Returns null without sending when the list is null or empty. Room id 0 is passed, so the
     * request carries the ids only in checkRoomIds.
     */
    public PacketData queryRoomStatusSync(List<Long> checkRoomIds, int timeOut) {
        PacketData rsp = null;
        if (checkRoomIds != null && checkRoomIds.size() > 0) {
            SignalProto.SignalRequest ggetroomstatus = SignalSenderWorker.generateNewSeqBuilder(SignalProto.SignalAction.GGETROOMSTATUS, null, null, 0).addAllCheckRoomIds(checkRoomIds).build();
            VoipLog.v("MIVTALK", "sendSignalRequest signalRequest=" + ggetroomstatus.toString());
            PacketData data = new PacketData();
            data.setCommand("voip.signal.ggetroomstatus");
            data.setData(ggetroomstatus.toByteArray());
            rsp = MiLinkClientAdapter.getsInstance().sendSync(data, timeOut);
        }
        return rsp;
    }

    /**
     * 请求下发milink配置
     */
    public void miLinkGetConfigSync() {
        // Requests the MiLink configuration with timestamp 0 and waits up to 30000 for the reply
        // on the calling thread.
        SystemPacketProto.MiLinkGetConfigReq getConfigReq = SystemPacketProto.MiLinkGetConfigReq.newBuilder()
                .setTimeStamp(0)
                .build();

        PacketData req = new PacketData();
        req.setCommand("milink.getconfig");
        req.setData(getConfigReq.toByteArray());
        PacketData rsp = MiLinkClientAdapter.getsInstance().sendSync(req, 30000);

        try {
            SystemPacketProto.MiLinkGetConfigRsp rspData = SystemPacketProto.MiLinkGetConfigRsp.parseFrom(rsp.getData());
            VoipLog.d("MIVTALK", "milink get config response = " + rspData.toString());


            // Only the "engine_match" object inside the JSON config is passed to
            // ConferenceManager.WriteSettings. The preference flag is set only when that write
            // returns true.
            String jsonConfig = rspData.getJsonConfig();
            if (!TextUtils.isEmpty(jsonConfig)) {
                JSONObject jsonObject = new JSONObject(jsonConfig);
                // getJSONObject throws JSONException when the key is missing; this is caught
                // below, so no engine settings are written and the flag stays as it was.
                JSONObject engineConfigObject = jsonObject.getJSONObject("engine_match");
                if (ConferenceManager.WriteSettings(engineConfigObject.toString(), GlobalData.app())) {
                    VoipPreferenceUtils.setHasEngineConfig(true);
                }
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Template for delayed work carried by EVENT_NOTIFY_CREATE_ROOM: subclasses decide with
     * canDoRetry whether the retry still applies, and put the actual retry in doRetry.
     */
    private static abstract class TimeOutCheckTask implements Runnable {
        @Override
        public void run() {
            if (canDoRetry()) {
                doRetry();
            }
        }

        public abstract boolean canDoRetry();

        public abstract void doRetry();
    }

}
