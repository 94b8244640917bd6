/*
 * Receives signalling packets from the packet dispatcher, parses them as protobuf pushes or
 * responses, and drives the one-to-one and group call state held in CallStateManager.
 * processPacketData moves parsing onto SignalSenderWorker and routes each packet by command string
 * to a single-call or a group entry point. Those entry points drop sequence numbers already seen,
 * dispatch on SignalAction and send a PUSHACK when a push asks for one. Handlers require a
 * positive room id that matches the current room, and most visible state changes are posted to the
 * global UI handler. Ring, accept and busy pushes that arrive before this device knows its room
 * are parked in static maps and replayed once the INVITE response supplies the room id.
 */
package com.mi.vtalk.signal;

import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.vtalk.business.Receiver.PhoneStateReceiver;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.cache.GroupCache;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.CallLogDao;
import com.mi.vtalk.business.database.GroupDao;
import com.mi.vtalk.business.database.GroupMemberDao;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.business.database.pojo.CallLog;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.database.pojo.GroupMember;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.event.StopMessageRecordingEvent;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.CallTimeLog;
import com.mi.vtalk.business.utils.StaticticsWorkerHelper;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.utils.VoipLockUtils;
import com.mi.vtalk.controller.CallActionController;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.engine.EngineTypeUtils;
import com.mi.vtalk.engine.MiEngineAdapter;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.VoipMnsPacketDispatcher;
import com.mi.vtalk.preference.SettingsPreferenceUtils;
import com.mi.vtalk.proto.SignalProto;
import com.mi.vtalk.proto.SignalProto.AccountType;
import com.mi.vtalk.proto.SignalProto.SignalAction;
import com.mi.vtalk.proto.SignalProto.SignalPush;
import com.mi.vtalk.proto.SignalProto.SignalRequest;
import com.mi.vtalk.proto.SignalProto.SyncResponse;
import com.mi.vtalk.user.UserProfileManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every field and handler is static, so all instances registered with the dispatcher share one
 * de-duplication set, one set of parked pushes and one view of the call state.
 */
public class SignalHandler implements VoipMnsPacketDispatcher.PacketDataHandler {

    /**
     * Keyed and valued by the signal sequence string, and shared by single and group pushes and
     * responses, so a sequence seen by any of the four entry points is ignored by all of them
     * afterwards. This class only ever adds entries, so a sequence stays blocked for the life of
     * the process. 100 is only the initial capacity.
     */
    private static ConcurrentHashMap<String, String> mHasProcessedPackets = new ConcurrentHashMap<String, String>(100);
    /**
     * Holds RING pushes whose legal room id is not yet the current room, one per room, with later
     * pushes overwriting earlier ones. onSignalResponse replays the entry for the new room and
     * then clears the whole map.
     */
    private static ConcurrentHashMap<Long, SignalPush> mNotProcessedRingPackets = new ConcurrentHashMap<>(5);//key=roomId
    /**
     * Same parking rule as the ring map, for ACCEPT pushes. It is drained in the same
     * INVITE-response step, right after the ring map.
     */
    private static ConcurrentHashMap<Long, SignalPush> mNotProcessedAcceptPackets = new ConcurrentHashMap<>(5);//key=roomId
    /**
     * Same parking rule for BUSY pushes. It is drained last of the three maps.
     */
    private static ConcurrentHashMap<Long, SignalPush> mNotProcessedBusyPackets = new ConcurrentHashMap<>(5);//key=roomId

    public static int sCallState = 0;

    //==========================================
    public static void onSignalPushEvent(final SignalPush signalPush) {
        if (signalPush != null) {
            String seq = signalPush.getSignalSeq();
            // A retransmitted push with the same sequence is neither handled nor acknowledged a
            // second time.
            if (mHasProcessedPackets.containsKey(seq)) {
                VoipLog.w("SignalHandler", "received a packet has been processed! data=" + signalPush.toString());
                return;
            }
            if (signalPush.getAction() == SignalAction.INVITE) {
                // An INVITE for an account that is not activated returns before its sequence is
                // marked and before any ack. A later copy of the same push is therefore examined
                // again.
                if (!VTAccountManager.getInstance().hasActivated()) {
                    return;
                }else{
                    // The wake lock taken here is released by the invite handler on its rejecting
                    // paths, not in this method.
                    VoipLockUtils.getInstance().holdWakeLock();
                }
            }
            // Example: while the current room is 7, a RING for room 42 is stored under 42. When
            // the INVITE response later sets room 42, the stored RING is processed as if it had
            // just arrived.
            if (isRoomIdLegal(signalPush.getRoomId()) && !isTheSameRoomAsNow(signalPush.getRoomId())) {
                if (signalPush.getAction() == SignalAction.RING) {
                    mNotProcessedRingPackets.put(signalPush.getRoomId(), signalPush);
                } else if (signalPush.getAction() == SignalAction.ACCEPT) {
                    mNotProcessedAcceptPackets.put(signalPush.getRoomId(), signalPush);
                } else if (signalPush.getAction() == SignalAction.BUSY) {
                    mNotProcessedBusyPackets.put(signalPush.getRoomId(), signalPush);
                }
            }
            // The sequence is marked before dispatch, so a push that re-enters through a nested
            // call is not processed twice.
            mHasProcessedPackets.put(seq, seq);
            VoipLog.w("SignalHandler", "onSignalPushEvent signalPush=" + signalPush.toString());
            switch (signalPush.getAction()) {
                case INVITE:
                    processInviteSignalPush(signalPush);
                    break;
                case ACCEPT:
                    processAcceptSignalPush(signalPush);
                    break;
                case CANCEL:
                    processCancelSignalPush(signalPush);
                    break;
                case RING:
                    processRingSignalPush(signalPush);
                    break;
                case BUSY:
                    processBusySignalPush(signalPush);
                    break;
                case EVENT_NOTIFY:
                    processEventNotifySignalPush(signalPush);
                    break;
                default:
                    VoipLog.w("SignalHandler", "onSignalPushEvent unknown signalAction=" + signalPush.getAction());
                    break;
            }
            // The ack echoes the push's sequence and action so the sender can match it, and it is
            // addressed to the sender's vuid. The false flag is what the single-call paths pass,
            // while the group paths pass true.
            if (signalPush.getNeedAck()) {
                SignalRequest ack = SignalSenderWorker.generateBaseBuilder(
                            SignalAction.PUSHACK, signalPush.getRoomId())
                            .setToId(String.valueOf(signalPush.getFromVuid()))
                            .setToAccountType(AccountType.VUID)
                            .setSignalSeq(signalPush.getSignalSeq())
                            .setPushAckType(signalPush.getAction())
                            .build();
                SignalSenderWorker.getInstance().sendSignalRequest(ack, false);
            }
        }else{
            VoipLog.w("SignalHandler", "onSignalPushEvent signalPush is null!");
        }
    }

    /**
     * Moves the call to BUSY only when the push targets the current room and CallStateManager says
     * a busy push is acceptable in the present state. This method is reached both from dispatch
     * and from the INVITE-response replay.
     */
    private static void processBusySignalPush(final SignalPush signalPush) {
        if (isRoomIdLegal(signalPush.getRoomId())) {
            // The timing mark is recorded before the room check, so a parked busy push is timed on
            // arrival and again when it is replayed.
            CallTimeLog.getInstance().recordTime("signal_ring_or_busy");
            if (isTheSameRoomAsNow(signalPush.getRoomId())) {
                if (CallStateManager.getsInstance().canReceiveBusyPush()) {
                    // Reports 0 under the same monitor key that a successful ring uses.
                    StatisticUtils.addToMiLinkMonitor("signal_establish", 0);
                    GlobalData.globalUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            CallStateManager.getsInstance().setCallState(CallState.BUSY);
                        }
                    });

                }else{
                    VoipLog.w("SignalHandler", "processBusySignalPush current state can't receive busy push!");
                }
            }else{
                VoipLog.w("SignalHandler", "processBusySignalPush receive roomId not equals current roomId!");
            }
        }else{
            VoipLog.w("SignalHandler", "processBusySignalPush but roomId is Empty!");
        }
    }

    /**
     * Forwards the push's pass-through payload to CallActionController whenever a call in this
     * room is not idle. It passes only a video flag and the sender's vuid along with it.
     */
    private static void processEventNotifySignalPush(final SignalPush signalPush) {
        if (isRoomIdLegal(signalPush.getRoomId())) {
            if (isTheSameRoomAsNow(signalPush.getRoomId())) {
                if (!CallStateManager.getsInstance().isIdle()) {
                    // mode 2: video call
                    if (signalPush.getMode() == 2) {
                        CallActionController.onActionPassInfo(true, signalPush.getFromVuid(), signalPush.getClientPassThrough());
                    } else {
                        CallActionController.onActionPassInfo(false, signalPush.getFromVuid(), signalPush.getClientPassThrough());
                    }
                }else{
                    VoipLog.w("SignalHandler", "processEventNotifySignalPush current state can't receive event notify push!");
                }

            }else{
                VoipLog.w("SignalHandler", "processEventNotifySignalPush receive roomId not equals current roomId!");
            }
        }else{
            VoipLog.w("SignalHandler", "processEventNotifySignalPush but roomId is Empty!");
        }
    }

    /**
     * Handles a RING for the current room by moving it to INVITING_RING and starting the waiting
     * tone.
     */
    private static void processRingSignalPush(final SignalPush signalPush) {
        if (isRoomIdLegal(signalPush.getRoomId())) {
            CallTimeLog.getInstance().recordTime("signal_ring_or_busy");
            if (isTheSameRoomAsNow(signalPush.getRoomId())) {
                // The ring-received flag is set before the state check, so it becomes true even
                // when the present state refuses the ring.
                CallStateManager.getsInstance().setIsRingReceived(true);
                if (CallStateManager.getsInstance().canReceiveRingPush()) {
                    StatisticUtils.addToMiLinkMonitor("signal_establish", 0);
                    // An invite time of 0 means none was recorded, and then no delay is logged.
                    // Example: invite sent at 1000 ms and ring handled at 1450 ms gives a recorded
                    // delay of 450.
                    long inviteTime = CallStateManager.getsInstance().getInviteTime();
                    if (inviteTime != 0) {
                        StatisticUtils.getInstance().addTime("ring_active_delay",
                                "delay_factor", System.currentTimeMillis() - inviteTime);
                    }
                    // Both the state change and the tone run on the UI handler. The tone is played
                    // only if an engine adapter already exists, and the need-tone flag is set
                    // first so the state manager knows a tone was requested.
                    GlobalData.globalUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            CallStateManager.getsInstance().setCallState(CallState.INVITING_RING);
                            if(CallStateManager.getsInstance().getEngineAdapter() != null) {
                                CallStateManager.getsInstance().setNeedPlayWaitingTone(true);
                                CallStateManager.getsInstance().getEngineAdapter().playWaitingTone();
                            }
                        }
                    });

                }else {
                    VoipLog.w("SignalHandler", "processRingSignalPush can not receive ring push");
                }
            }else{
                VoipLog.w("SignalHandler", "processRingSignalPush receive roomId not equals current roomId!");
            }
        }else{
            VoipLog.w("SignalHandler", "processRingSignalPush but roomId is Empty!");
        }
    }

    /**
     * Removes the sender, identified by its vuid as a string, from the current call. The false
     * argument matches single cancel, while group busy passes true.
     */
    private static void processCancelSignalPush(final SignalPush signalPush) {
        if (isRoomIdLegal(signalPush.getRoomId())) {
            if(isTheSameRoomAsNow(signalPush.getRoomId())) {
                CallStateManager.getsInstance().removeUser(String.valueOf(signalPush.getFromVuid()), false);
            }else{
                VoipLog.w("SignalHandler", "processCancelSignalPush receive roomId not equals current roomId!");
            }
        }else{
            VoipLog.w("SignalHandler", "processCancelSignalPush but roomId is Empty!");
        }
    }

    /**
     * Records the accept timing with a key chosen by mode, even for a room that is not current.
     * For the current room, it passes the remote video flag to CallActionController and joins the
     * sender to the call.
     */
    private static void processAcceptSignalPush(final SignalPush signalPush) {
        if (isRoomIdLegal(signalPush.getRoomId())) {
            boolean isVideo = signalPush.getMode() == 2;
            CallTimeLog.getInstance().recordTime(isVideo ? "signal_caller_receive_accept_video" : "signal_caller_receive_accept");
            if (isTheSameRoomAsNow(signalPush.getRoomId())) {
                // Mode 1 is treated as non-video and mode 2 as video. Any other mode is only
                // logged, and the join logic below still runs.
                if (signalPush.getMode() == 1) {
                    CallStateManager.getsInstance().setIsRemoteVideo(false);
                    CallActionController.onActionAcceptInfo(false, signalPush.getFromVuid());
                } else if (signalPush.getMode() == 2) {
                    CallStateManager.getsInstance().setIsRemoteVideo(true);
                    CallActionController.onActionAcceptInfo(true, signalPush.getFromVuid());
                }else{
                    VoipLog.w("SignalHandler", "processAcceptSignalPush mode is unknown!");
                }
                // In a state that expects an accept, the sender joins and the call moves to
                // SPEAKING. If the call is already SPEAKING, a further accept only adds that user
                // without a new state change.
                if (CallStateManager.getsInstance().canReceiveAcceptPush()) {
                    User user = UserCache.getInstance().getUserByVoipIdAndNew(signalPush.getFromVuid(), signalPush.getFromId());
                    CallStateManager.getsInstance().joinUser(user);
                    GlobalData.globalUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            CallStateManager.getsInstance().setCallState(CallState.SPEAKING);
                        }
                    });
                } else if (CallStateManager.getsInstance().getCallState() == CallState.SPEAKING){
                    User user = UserCache.getInstance().getUserByVoipIdAndNew(signalPush.getFromVuid(), signalPush.getFromId());
                    CallStateManager.getsInstance().joinUser(user);
                } else{
                        VoipLog.w("SignalHandler", "processAcceptSignalPush cann't ReceiveAcceptPush! callState=" + CallStateManager.getsInstance().getCallState());
                }
            }else{
                VoipLog.w("SignalHandler", "processAcceptSignalPush receive roomId not equals current roomId!");
            }
        }else{
            VoipLog.w("SignalHandler", "processAcceptSignalPush but roomId is Empty!");
        }
    }

    /**
     * Opens the call screen for a one-to-one call and reports whether it opened. The event (code
     * 96) is posted sticky so the screen can read uuid, direction and video mode after it starts.
     */
    public static boolean handleVoipInCall (long uuid, boolean isOut, boolean isVideo, User user) {
        boolean bret = false;
        final CallActionController.CallActionEvent event = new CallActionController.CallActionEvent(96);
        event.uuid = uuid;
        event.isOut = isOut;
        event.isVideo = isVideo;
        event.isGroup = false;
        EventBus.getDefault().postSticky(event);
        // Any message recording in progress is asked to stop before the call screen opens.
        EventBus.getDefault().post(new StopMessageRecordingEvent());
        if (user != null) {
            bret = MakeCallController.openCallActivity(user, isOut);
        }
        // When the user is null or the screen fails to open, the sticky event is removed so that a
        // later subscriber does not pick up a call that never started.
        if (!bret) {
            EventBus.getDefault().removeStickyEvent(event);
        }

        return bret;
    }

    /**
     * Only positive ids count as rooms, so 0 and negative values are treated as empty.
     */
    private static boolean isRoomIdLegal(long roomId) {
        return roomId > 0;
    }

    /**
     * Compares against the room id currently held by CallStateManager. Callers test legality first
     * because two zero ids would otherwise compare equal.
     */
    private static boolean isTheSameRoomAsNow(long roomId) {
        return (roomId == CallStateManager.getsInstance().getRoomId());
    }

    /**
     * Decides among three outcomes for a one-to-one INVITE: switch an ongoing call with the same
     * peer to the new room, reject with a missed-call log and possibly BUSY, or open the incoming
     * call screen.
     */
    private static void processInviteSignalPush(final SignalPush signalPush) {
        VoipLog.w("SignalHandler", "processInviteSignalPush ,callState=" + CallStateManager.getsInstance().getCallState());

        if (isRoomIdLegal(signalPush.getRoomId())) {
            //收到一个来自当前在通话中好友的新的通话请求，此时释放原来的通话，接受新的通话请求
            if(CallStateManager.getsInstance().isSpeaking()&& isRoomIdLegal(CallStateManager.getsInstance().getRoomId())&&!isTheSameRoomAsNow(signalPush.getRoomId())) {
                Vector<User> users = CallStateManager.getsInstance().getJoinedUsers();
                if(users.size() > 0) {
                    User user = users.get(0);
                    if(signalPush.getFromVuid() == user.getVoipID()){
                        // The CANCEL is built before setRoomId, so it targets the old room. The
                        // ACCEPT is built after setRoomId, so it targets the new one.
                        SignalRequest cancel = SignalSenderWorker.generateNewSeqBuilder(SignalAction.CANCEL,
                                String.valueOf(user.getVoipID()),
                                AccountType.VUID,
                                CallStateManager.getsInstance().getRoomId()).build();
                        SignalSenderWorker.getInstance().sendSignalRequest(cancel, false);
                        // Picks the first engine type only when the push's engine string equals
                        // its name, and the other type in every other case, including an empty
                        // string.
                        EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.VIDYO.getEngineType().equals(signalPush.getEngine())
                                ? EngineTypeUtils.EngineType.VIDYO : EngineTypeUtils.EngineType.AGORA, 1);
                        MiEngineAdapter adapter = CallStateManager.getsInstance().getEngineAdapter();
                        if (adapter != null) {
                            adapter.destroy(true);
                        }
                        CallStateManager.getsInstance().setMediaAcc(signalPush.getGslbInfo().toByteArray());
                        CallStateManager.getsInstance().setRoomId(signalPush.getRoomId());
                        boolean isVideo = signalPush.getMode() == 2;
                        CallStateManager.getsInstance().setIsRemoteVideo(isVideo);

                        // The accept's mode comes from this device's own video setting, not from
                        // the push's mode.
                        SignalRequest accept = SignalSenderWorker.generateNewSeqBuilder(SignalAction.ACCEPT, String.valueOf(user.getVoipID()), AccountType.VUID, CallStateManager.getsInstance().getRoomId())
                                .setMode(CallStateManager.getsInstance().isVideo() ? 2 :1).build();
                        SignalSenderWorker.getInstance().sendSignalRequest(accept, false);
                        CallActionController.onActionResetEngine();
                        // Returns without releasing the wake lock taken for this INVITE.
                        return;
                    }
                }
            }
            // A cache-only lookup, so null here means the sender is not cached. The stranger
            // filter below treats that case like a user of type 0.
            User u = UserCache.getInstance().getUserByVoipIdOnlyInCache(signalPush.getFromVuid());
            // Rejects when the state refuses invites and the current room is empty or different,
            // when the phone is in use, or when stranger calls are blocked and the sender is
            // unknown or of type 0. Example: state refuses but the pushed room equals the current
            // room, so this is not a rejection, and the else branch only logs it as unprocessed.
            if(!CallStateManager.getsInstance().canReceiveInvitePush()&&(!isRoomIdLegal(CallStateManager.getsInstance().getRoomId())||isRoomIdLegal(CallStateManager.getsInstance().getRoomId())&&!isTheSameRoomAsNow(signalPush.getRoomId()))||PhoneStateReceiver.isPhoneInUse()
                    || (SettingsPreferenceUtils.getStateStrangerCall() && (u == null || u.getType() == 0))) {
                VoipLog.w("SignalHandler", "processInviteSignalPush but call will not be established");

                // The missed call is written on a pool thread with answered state 1. The channel
                // is set to 0 for mode 2 and to 1 for any other mode.
                ThreadPool.runOnPool(new Runnable() {
                    @Override
                    public void run() {
                        User user = UserCache.getInstance().getUserByVoipIdAndNew(signalPush.getFromVuid(), signalPush.getFromId());
                        CallLog mCallLog = new CallLog();
                        mCallLog.setSender(user.getVoipID());
                        mCallLog.setBuddyType(0);
                        mCallLog.setCallType(0);
                        mCallLog.setVoipId(user.getVoipID());
                        if(signalPush.getMode() == 2) {
                            mCallLog.setChannel(0);
                        }else{
                            mCallLog.setChannel(1);
                        }
                        mCallLog.setAnsweredState(1);
                        CallLogDao.getInstance().insert(mCallLog.toContentValues());
                    }
                });

                //陌生人来电被屏蔽时不回busy
                if(!SettingsPreferenceUtils.getStateStrangerCall() || (u != null && u.getType() != 0)) {
                    // The condition is the exact negation of the stranger clause, so BUSY goes out
                    // for phone-in-use or state rejections only when the stranger filter did not
                    // also match. It is sent to the sender's vuid with a fresh sequence.
                    SignalRequest busy = SignalSenderWorker.generateNewSeqBuilder(SignalAction.BUSY,
                            String.valueOf(signalPush.getFromVuid()),
                            AccountType.VUID,
                            signalPush.getRoomId()).build();
                    SignalSenderWorker.getInstance().sendSignalRequest(busy, false);
                }
            } else {
                // The room, media data, sender and video flags are stored before the user lookup,
                // so they remain set even if the user turns out to be null.
                if (CallStateManager.getsInstance().canReceiveInvitePush()) {//收到一个来自其他好友的通话请求

                    CallTimeLog.getInstance().recordInitPassive(String.valueOf(signalPush.getRoomId()));
                    CallTimeLog.getInstance().recordTime("signal_callee_receive_invite_push");
                    CallStateManager.getsInstance().setSenderVuid(signalPush.getFromVuid());
                    CallStateManager.getsInstance().setMediaAcc(signalPush.getGslbInfo().toByteArray());
                    CallStateManager.getsInstance().setRoomId(signalPush.getRoomId());

                    boolean isVideo = signalPush.getMode() == 2;
                    CallStateManager.getsInstance().setIsVideoMode(isVideo);
                    CallStateManager.getsInstance().setIsRemoteVideo(isVideo);
                    User user = UserCache.getInstance().getUserByVoipIdAndNew(signalPush.getFromVuid(), signalPush.getFromId());

                    // With a null user, the code logs the problem and falls through to release the
                    // wake lock, leaving the room fields set above in place.
                    if (user != null) {
                        CallStateManager.getsInstance().setInviteTime(System.currentTimeMillis());
                        CallStateManager.getsInstance().joinUser(user);
                        EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.VIDYO.getEngineType().equals(signalPush.getEngine())
                                ? EngineTypeUtils.EngineType.VIDYO : EngineTypeUtils.EngineType.AGORA, 1);
                        // The result of handleVoipInCall is not checked, and the wake lock stays
                        // held on this return.
                        handleVoipInCall(signalPush.getFromVuid(), false, isVideo, user);
                        return;
                    } else {
                        VoipLog.w("SignalHandler", "processInviteSignalPush but user is null!");
                    }

                } else {
                    VoipLog.w("SignalHandler", "unProcessedInviteSignalPush signalPush=" + signalPush.toString());
                }
            }
        } else {
            VoipLog.w("SignalHandler", "processInviteSignalPush but roomId is Empty!");
        }
        // Reached by the rejection, null-user, unprocessed and empty-room paths. The two
        // successful call paths return before this line.
        VoipLockUtils.getInstance().releaseWakeLock();
    }

    /**
     * Maps protobuf members to cached User objects in list order and copies each member's
     * connection status as its online status. It gathers, for a single profile refresh, the
     * positive vuids of users that have no display name yet. The refresh request is posted even
     * when that list is empty.
     */
    private static List<User> parseUserToUserInfo(List<SignalProto.User> userList) {
        List<User> userInfoList = new ArrayList<User>();
        ArrayList<Long> needRefreshUser = new ArrayList<Long>();
        for (SignalProto.User user : userList) {
            User ui = UserCache.getInstance().getUserByVoipIdAndNew(user.getVuid(), user.getAccountId());
            ui.setOnlineStatus(user.getConnStatus());
            userInfoList.add(ui);
            if (TextUtils.isEmpty(ui.getDisplayName())) {
                // no display name yet: ask for a profile refresh
                if (user.getVuid() > 0) {
                    needRefreshUser.add(user.getVuid());
                } else {
                    VoipLog.v("SignalHandler", "user is invalid");
                }
            } else {
                VoipLog.v("SignalHandler", "user name is valid");
            }
        }
        UserProfileManager.getInstance().postUsersUpdateRequest(needRefreshUser);
        return userInfoList;
    }

    /**
     * Stores a group and its member rows on the worker thread. Group ids of 0 or less are ignored.
     * Member rows are created only for vuids with no existing row, and the group row is created
     * only when GroupCache has no entry for the id.
     */
    private static void updateGroupAndMembers(final long gid, final List<User> memberList) {
        VoipLog.w("SignalHandler", "updateRoomMembersByPush gid =" + gid);
        if (gid > 0) {
            ThreadPool.runOnWorker(new Runnable() {
                @Override
                public void run() {
                    List<Long> groupMemberVuidList = new ArrayList<Long>();
                    List<GroupMember> groupMembers = new ArrayList<GroupMember>();
                    //更新GroupInfo
                    Group group = GroupCache.getInstance().getGroupByVoipId(gid);

                    int i = 0;
                    String gName = "";

                    for (User user : memberList) {
                        // The vuid list is collected only when the group is unknown, because it is
                        // used only to build the new Group.
                        if (group == null) {
                            groupMemberVuidList.add(user.getVoipID());
                        }

                        // Reassigning the loop variable changes which object fills the new row,
                        // but memberList still holds the original objects. The group name below is
                        // therefore built from those originals.
                        if (TextUtils.isEmpty(user.getDisplayName())) {
                            User tmpUser = UserCache.getInstance().getUserByVoipId(user.getVoipID());
                            if (tmpUser != null) {
                                user = tmpUser;
                            }
                        }

                        //判断是否存在，不存在就加入。
                        GroupMember gm = GroupMemberDao.getInstance().getGroupMember(gid, user.getVoipID());
                        if (gm == null) {
                            gm = new GroupMember();
                            gm.setGroupId(gid);
                            gm.setVoipID(user.getVoipID());
                            if (!TextUtils.isEmpty(user.getAvatarUrl())) {
                                gm.setAvatarUrl(user.getAvatarUrl());
                            }

                            if (!TextUtils.isEmpty(user.getName())) {
                                gm.setName(user.getName());
                            }

                            if (!TextUtils.isEmpty(user.getPhoneNumber())) {
                                gm.setPhoneNumberAndPhoneNumberSha1(user.getPhoneNumber());
                            }
                            groupMembers.add(gm);
                            i++;
                        }
                    }


                    //如果对不上插入db, 名称选择前3个人的名字，而且不包括自己
                    if (group == null) {
                        // Builds the default name from at most three members other than this
                        // account, in list order. Members with empty names are skipped but still
                        // count toward the three. Example: [self, A, empty, B, C] gives "A,B".
                        i = 0;
                        if (memberList.size() > 1) {
                            for (User member : memberList) {
                                if (member.getVoipID() == VTAccountManager.getInstance().getVoipIdAsLong()) {
                                    continue;
                                }
                                String name = member.getDisplayName();
                                if (!TextUtils.isEmpty(name)) {
                                    gName += name;
                                    gName += ",";
                                }
                                if (++i == 3) break;
                            }
                            // The trailing comma is removed. If no member had a name, the group
                            // name stays empty.
                            if (gName.length() > 0)
                                gName = gName.substring(0, gName.length() - 1);
                        } else {
                            // A list of zero or one member uses a fixed string resource as the
                            // name instead.
                            gName = GlobalData.app().getString(2131296600);
                        }

                        group = new Group();
                        group.setVoipID(gid);
                        group.setBuddyType(1);
                        group.setGroupMemberVuidList(groupMemberVuidList);
                        group.setDefaultGroupName(gName);

                        GroupDao.getInstance().insert(group);
                    }


                    List<Long> retList = new ArrayList<Long>();
                    // Inserts the rows gathered for members that had none. The list may be empty
                    // when every member already had a row.
                    GroupMemberDao.getInstance().bulkInsert(groupMembers, retList);
                }
            });
        }

    }

    /**
     * Returns true only when CallStateManager accepts the push timestamp and the push lists at
     * least one member. updateCurRoomMembers controls whether the live call's member list changes.
     * INVITE and ACCEPT pushes also persist the group under the push's room id.
     */
    private static boolean updateRoomMembersByPush(final SignalPush signalPush, boolean updateCurRoomMembers) {
        boolean bret = false;
        if (CallStateManager.getsInstance().isPushTimeLegal(signalPush.getTimestamp())) {
            List<SignalProto.User> memberList = signalPush.getMembersList();
            //update members in room
            if (memberList != null && memberList.size() > 0) {
                List<User> userList = parseUserToUserInfo(memberList);
                if (updateCurRoomMembers) {
                    CallStateManager.getsInstance().updateRoomMembers(userList, signalPush.getFromVuid());
                }
                if (signalPush.getAction() == SignalAction.INVITE || signalPush.getAction() == SignalAction.ACCEPT) {
                    updateGroupAndMembers(signalPush.getRoomId(), userList);
                }
                bret = true;
            } else {
                VoipLog.w("SignalHandler", "updateRoomMembersByPush memberList is Empty!");
            }
        } else {
            VoipLog.w("SignalHandler", "updateRoomMembersByPush timeStamp is illegal! signalPush.timeStamp=" + signalPush.getTimestamp() + ",lastPushTimeStamp=" + CallStateManager.getsInstance().getLastPushTime());
        }
        return bret;
    }


    /**
     * Handles responses to one-to-one requests and shares the de-dup set with the push paths. Only
     * ACCEPT, INVITE and MEMBERISALIVE responses have effects.
     */
    private static void onSignalResponse(SignalProto.SignalResponse response) {

        if (response != null) {
            String seq = response.getSignalSeq();

            if (mHasProcessedPackets.containsKey(seq)) {
                VoipLog.w("SignalHandler", "received a packet has been processed! data=" + response.toString());
                return;
            }
            mHasProcessedPackets.put(seq, seq);
            VoipLog.w("SignalHandler", "onSignalResponse response=" + response.toString());
            switch (response.getAction()) {
                case ACCEPT:
                    CallTimeLog.getInstance().recordTime("signal_callee_receive_accept_response");
                    // The accept timeout check is removed on both outcomes. An error also marks
                    // the connection lost, keeps the server's message and cancels the call on the
                    // UI thread.
                    if (response.getErrorCode() != 0) {
                        SignalSenderWorker.getInstance().removeAcceptTimeOutCheck();
                        StatisticUtils.addToMiLinkMonitor("signal_p2p_accept", response.getErrorCode());
                        VoipLog.w("SignalHandler", "accept error :" + response.getErrorCode());
                        CallStateManager.getsInstance().setIsConnectionLost(true);
                        CallStateManager.getsInstance().setErrorMsg(response.getErrorMsg());
                        GlobalData.globalUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MakeCallController.cancelCall(false);
                            }
                        });
                    } else {
                        SignalSenderWorker.getInstance().removeAcceptTimeOutCheck();
                        StatisticUtils.addToMiLinkMonitor("signal_p2p_accept", 0);
                    }
                    break;
                case INVITE:

                    CallTimeLog.getInstance().recordStringValue("roomId", String.valueOf(response.getRoomId()));
                    CallTimeLog.getInstance().recordTime("signal_caller_invite_response");
                    // The state check takes the response's sequence, so only the response to the
                    // invite this device is waiting for is used.
                    if (CallStateManager.getsInstance().canReceiveInviteResponse(response.getSignalSeq())) {
                        // A non-positive room id is an error unless the code is 1164. With 1164,
                        // the response continues to the success branch even without a room id.
                        if (!isRoomIdLegal(response.getRoomId()) && response.getErrorCode() != 1164) {
                            CallStateManager.getsInstance().setErrCode(response.getErrorCode(), response.getErrorMsg());
                            VoipLog.w("SignalHandler", "onSignalResponse but roomId is Empty!");
                        } else if (response.getToVuid() > 0) {
                            /* start call success not only to errorcode 0 */
                            if (response.getErrorCode() == 0 || response.getErrorCode() == 1164) {
                                StatisticUtils.addToMiLinkMonitor("signal_init", 0);
                                CallStateManager.getsInstance().setInviteTime(System.currentTimeMillis());
                                User user = UserCache.getInstance().getUserByVoipIdAndNew(response.getToVuid(), null);
                                // A non-empty recommended engine from the server is stored on the
                                // callee with the current time and written to the database.
                                if(!TextUtils.isEmpty(response.getEngineSS())) {
                                    user.setRecommendEngine(response.getEngineSS(), System.currentTimeMillis());
                                    UserDao.getInstance().updateUserExtraData(user);//更新数据库
                                }
                                CallStateManager.getsInstance().joinUser(user);
                                CallStateManager.getsInstance().setMediaAcc(response.getGslbInfo().toByteArray());
                                // Setting the room id here is what lets isTheSameRoomAsNow match
                                // the parked pushes replayed below.
                                CallStateManager.getsInstance().setRoomId(response.getRoomId());

                                GlobalData.globalUIHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        CallStateManager.getsInstance().setCallState(CallState.INVITING);
                                    }
                                });

                                // The replays run now on this thread, while INVITING has only been
                                // posted, so their state checks see the state from before
                                // INVITING. Their own UI posts queue behind INVITING. Each map is
                                // cleared entirely after the lookup, which drops parked pushes for
                                // other rooms.
                                SignalPush mNotProcessedRingPush = mNotProcessedRingPackets.get(response.getRoomId());
                                if (mNotProcessedRingPush != null) {
                                    processRingSignalPush(mNotProcessedRingPush);
                                }
                                mNotProcessedRingPackets.clear();
                                SignalPush mNotProcessedAcceptPush = mNotProcessedAcceptPackets.get(response.getRoomId());
                                if (mNotProcessedAcceptPush != null) {
                                    processAcceptSignalPush(mNotProcessedAcceptPush);
                                }
                                mNotProcessedAcceptPackets.clear();
                                SignalPush mNotProcessedBusyPush = mNotProcessedBusyPackets.get(response.getRoomId());
                                if (mNotProcessedBusyPush != null) {
                                    processBusySignalPush(mNotProcessedBusyPush);
                                }
                                mNotProcessedBusyPackets.clear();
                                // This break skips the monitor call below, because success was
                                // already reported as 0 above.
                                break;
                            }  else {
                                CallStateManager.getsInstance().setErrCode(response.getErrorCode(),response.getErrorMsg());
                            }
                        } else {
                            CallStateManager.getsInstance().setErrCode(response.getErrorCode(),response.getErrorMsg());
                            VoipLog.w("SignalHandler", "onSignalResponse but response.getToVuid()=0");
                        }
                    } else {
                        VoipLog.w("SignalHandler", "onSignalResponse but now can't receiveInviteResponse, callState=" + CallStateManager.getsInstance().getCallState());
                        // When the state does not expect this response, a CANCEL goes to the
                        // response's toVuid for the returned room.
                        SignalRequest cancel = SignalSenderWorker.generateNewSeqBuilder(SignalAction.CANCEL,
                                                                String.valueOf(response.getToVuid()),
                                                                AccountType.VUID, response.getRoomId()).build();
                        SignalSenderWorker.getInstance().sendSignalRequest(cancel, false);
                    }
                    // Reports the raw error code for every INVITE outcome except the success
                    // branch.
                    StatisticUtils.addToMiLinkMonitor("signal_init", response.getErrorCode());
                    break;
                case MEMBERISALIVE:
                    onHeartBeatResponse(response);
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Acts only for the current room in a state that accepts heartbeats, and always removes the
     * heartbeat timeout check first. A non-zero code ends the call only if canHandleHeartBeat
     * allows it. Code 1163 shows a toast and cancels, 1168 moves to LEAVING_POSITIVE, and any
     * other code cancels.
     */
    private static void onHeartBeatResponse(SignalProto.SignalResponse response) {

        if (response != null) {
            if (response.getRoomId() > 0) {
                if (isTheSameRoomAsNow(response.getRoomId())) {
                    if (CallStateManager.getsInstance().canReceiveHeartBeatResponse()) {
                        SignalSenderWorker.getInstance().removeHeartBeatTimeOutCheck();
                        if (response.getErrorCode() != 0 && CallStateManager.getsInstance().canHandleHeartBeat()) {

                            if (response.getErrorCode() == 1163) {
                                ToastUtils.showToast(GlobalData.app(), 2131297205);
                                VoipLog.w("SignalHandler", "cancel for the other miss heartbeat");
                                StatisticUtils.recordCountEvent(null, "call_cancel_for_signal_error");
                                GlobalData.globalUIHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MakeCallController.cancelCall(true);
                                    }
                                });
                            } else if (response.getErrorCode() == 1168) {
                                VoipLog.w("SignalHandler", "cancel for the other cancel");
                                StatisticUtils.recordCountEvent(null, "call_cancel_for_normal");
                                GlobalData.globalUIHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                            CallStateManager.getsInstance().setCallState(CallState.LEAVING_POSITIVE);
                                    }
                                });
                            } else {
                                VoipLog.w("SignalHandler", "cancel for heartbeat error, the error code is " + response.getErrorCode());
                                StatisticUtils.recordCountEvent(null, "call_cancel_for_signal_error");
                                GlobalData.globalUIHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MakeCallController.cancelCall(true);
                                    }
                                });
                            }
                        }
                    } else {
                        VoipLog.w("SignalHandler", "processHeartBeatResponse can't ReceiveHeartBeatResponse! callState=" + CallStateManager.getsInstance().getCallState());
                    }
                } else {
                    VoipLog.w("SignalHandler", "processHeartBeatResponse receive roomId not equals current roomId!");
                }
            } else {
                VoipLog.w("SignalHandler", "processHeartBeatResponse but roomId is Empty!");
            }
        }
    }

    @Override
    public boolean isAcceptPacket(PacketData data) {
        if (data != null && !TextUtils.isEmpty(data.getCommand())) {
                return data.getCommand().startsWith("voip.signal.group") || data.getCommand().startsWith("voip.signal");
        }
        return false;
    }

    @Override
    public boolean processPacketData(final PacketData data) {
        if (data != null) {
            SignalSenderWorker.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    VoipLog.w("SignalHandler", "processPacketData command=" + data.getCommand());
                    String command = data.getCommand();
                    if (!TextUtils.isEmpty(command)) {
                        // Sync responses only update the engine ratio, and only when their error
                        // code is 0.
                        if (command.equals("voip.signal.sync")) {
                            try {
                                SyncResponse response = SyncResponse.parseFrom(data.getData());
                                VoipLog.w("SignalHandler", "onSignalResponse response=" + response.toString());
                                if (response.getErrorCode() == 0) {
                                    EngineTypeUtils.getInstance().setEngineRatio(response.getEngineRatio());
                                } else {
                                    VoipLog.e("SignalHandler", "sync error, the error code is " + response.getErrorCode());
                                }
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                        } else if (command.startsWith("voip.signal.group") || command.equals("voip.signal.gmemberisalive")) {
                            // The push flag decides between SignalPush and SignalResponse parsing.
                            // The same decision is made in the single-call branch below.
                            if (data.isPushPacket()) {
                                try {
                                    SignalPush push = SignalPush.parseFrom(data.getData());
                                    onGroupSignalPushEvent(push);
                                } catch (InvalidProtocolBufferException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    SignalProto.SignalResponse response = SignalProto.SignalResponse.parseFrom(data.getData());
                                    onGroupSignalResponse(response, command);
                                } catch (InvalidProtocolBufferException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (command.startsWith("voip.signal") || command.equals("voip.signal.memberisalive")) {
                            if (data.isPushPacket()) {
                                try {
                                    SignalPush push = SignalPush.parseFrom(data.getData());
                                    onSignalPushEvent(push);
                                } catch (InvalidProtocolBufferException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    SignalProto.SignalResponse response = SignalProto.SignalResponse.parseFrom(data.getData());
                                    onSignalResponse(response);
                                } catch (InvalidProtocolBufferException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
        }
        return true;
    }

    /**
     * Group counterpart of onSignalPushEvent. It handles KICK but not RING or EVENT_NOTIFY, parks
     * nothing, and acknowledges with the group flag set.
     */
    public static void onGroupSignalPushEvent(final SignalPush signalPush) {
        if (signalPush != null) {
            String seq = signalPush.getSignalSeq();
            if (mHasProcessedPackets.containsKey(seq)) {
                VoipLog.w("SignalHandler", "received a packet has been processed! data=" + signalPush.toString());
                return;
            }
            if (signalPush.getAction() == SignalAction.INVITE) {
                if (!VTAccountManager.getInstance().hasActivated()) {
                    return;
                }else{
                    VoipLockUtils.getInstance().holdWakeLock();
                }
            }
            mHasProcessedPackets.put(seq, seq);
            VoipLog.w("SignalHandler", "onSignalPushEvent signalPush=" + signalPush.toString());
            switch (signalPush.getAction()) {
                case INVITE:
                    processGroupInviteSignalPush(signalPush);
                    break;
                case ACCEPT:
                    processGroupAcceptSignalPush(signalPush);
                    break;
                case CANCEL:
                    processGroupCancelSignalPush(signalPush);
                    break;
                case BUSY:
                    processGroupBusySignalPush(signalPush);
                    break;
                case KICK:
                    processGroupKickSignalPush(signalPush);
                    break;
                default:
                    VoipLog.w("SignalHandler", "onSignalPushEvent unknown signalAction=" + signalPush.getAction());
                    break;
            }
            if (signalPush.getNeedAck()) {
                SignalRequest ack = SignalSenderWorker.generateBaseBuilder(
                            SignalAction.PUSHACK, signalPush.getRoomId())
                            .setToId(String.valueOf(signalPush.getFromVuid()))
                            .setToAccountType(AccountType.VUID)
                            .setSignalSeq(signalPush.getSignalSeq())
                            .setPushAckType(signalPush.getAction())
                            .build();
                SignalSenderWorker.getInstance().sendSignalRequest(ack, true);
            }
        }else{
            VoipLog.w("SignalHandler", "onSignalPushEvent signalPush is null!");
        }
    }

    /**
     * A non-empty blacklist short-circuits everything else, and its flag is true only for invite
     * type 1 with code 1164. Otherwise, a positive room id is required and code 1162 only shows a
     * toast. Invite type 2 accepts codes 0 and 1101. Every other type requires code 0 and branches
     * on types 1, 3 and 4.
     */
    private static void onGroupInviteResponse(SignalProto.SignalResponse response) {
        if (response != null) {
            int inviteType = response.getGroupInviteType();
            int errorCode = response.getErrorCode();

            List<Long> blackVuidList = response.getBlackVuidList();
            if (blackVuidList != null && blackVuidList.size() > 0) {
                if (inviteType == 1 && errorCode == 1164) {
                    CallActionController.onActionBlackListIntercept(true, blackVuidList);
                } else {
                    CallActionController.onActionBlackListIntercept(false, blackVuidList);
                }
                return;
            }

            if (response.getRoomId() > 0) {
                if (errorCode == 1162) {
                    ToastUtils.showToast(GlobalData.app(), GlobalData.app().getString(2131296606));
                } else {
                    if (inviteType == 2) {
                        if (CallStateManager.getsInstance().canReceiveGroupInviteResponse()) {
                            // Call statistics use this account's voip id as the caller and the
                            // room id as the callee.
                            if (errorCode == 0 || errorCode == 1101) {
                                if (StatisticsWorker.getsInstance().isEnable()) {
                                    String callFrom = VTAccountManager.getInstance().getVoipId();
                                    String callTo = String.valueOf(response.getRoomId());

                                    StaticticsWorkerHelper.detectCallMake(new String[]{callFrom, callTo});
                                    StaticticsWorkerHelper.detectCallOutOpenCamera();
                                }
                                List<SignalProto.User> memberList = response.getMembersList();
                                // An empty member list leaves the state untouched and stores no
                                // error code.
                                if (memberList != null && memberList.size() > 0) {
                                    CallStateManager.getsInstance().setMediaAcc(response.getGslbInfo().toByteArray());
                                    CallStateManager.getsInstance().setRoomId(response.getRoomId());
                                    CallStateManager.getsInstance().setSessionId(response.getSessionId());
                                    List<User> userList = parseUserToUserInfo(memberList);
                                    updateGroupAndMembers(response.getRoomId(), userList);
                                    CallStateManager.getsInstance().updateRoomMembers(userList);
                                    // Code 1101 rejoins a room that is already running. The accept
                                    // is sent at once with the same invite type. When the server's
                                    // engine differs from the current one, the engine type changes
                                    // with argument 0 and the adapter is destroyed before the
                                    // change-engine action runs.
                                    if (errorCode == 1101) {
                                        CallStateManager.getsInstance().setIsRejoin(true);
                                        CallStateManager.getsInstance().resetCallLogForGroupSpeaking();
                                        SignalRequest accept = SignalSenderWorker.generateGroupNewSeqBuilder(SignalAction.ACCEPT, null, CallStateManager.getsInstance().getRoomId())
                                                .setGroupInviteType(inviteType).build();
                                        SignalSenderWorker.getInstance().sendSignalRequest(accept, true);
                                        if (!EngineTypeUtils.getInstance().getEngineType().equals(response.getEngine())) {
                                            if (response.getEngine().equals(EngineTypeUtils.EngineType.AGORA.getEngineType()))
                                                EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.AGORA, 0);
                                            else
                                                EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.VIDYO, 0);
                                            //change engine
                                            if (CallStateManager.getsInstance().getEngineAdapter() != null) {
                                                CallStateManager.getsInstance().getEngineAdapter().destroy(true);
                                            }
                                            CallActionController.onActionGroupChangeEngine();
                                        }else {
                                            // One runnable sets GROUP_INVITING and then
                                            // GROUP_SPEAKING, so the state passes through inviting
                                            // on its way to speaking.
                                            GlobalData.globalUIHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    CallStateManager.getsInstance().setCallState(CallState.GROUP_INVITING);
                                                    CallStateManager.getsInstance().setCallState(CallState.GROUP_SPEAKING);
                                                }
                                            });
                                        }
                                    } else {
                                        // A fresh group call waits in GROUP_INVITING with the
                                        // waiting tone, under the same adapter rule as the single
                                        // ring.
                                        GlobalData.globalUIHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                CallStateManager.getsInstance().setCallState(CallState.GROUP_INVITING);
                                                if(CallStateManager.getsInstance().getEngineAdapter() != null) {
                                                    CallStateManager.getsInstance().setNeedPlayWaitingTone(true);
                                                    CallStateManager.getsInstance().getEngineAdapter().playWaitingTone();
                                                }
                                            }
                                        });
                                    }
                                }

                            } else {
                                CallStateManager.getsInstance().setErrCode(response.getErrorCode(), response.getErrorMsg());
                            }
                        } else {
                            VoipLog.w("SignalHandler", "onSignalResponse but now can't receiveInviteResponse, callState=" + CallStateManager.getsInstance().getCallState());
                        }
                    } else {
                        if (response.getErrorCode() == 0) {

                            // Only code 0 reaches here, and types 1, 3 and 4 each have their own
                            // branch.
                            switch (inviteType) {
                                case 1:
                                    if (CallStateManager.getsInstance().canReceiveGroupInviteResponse()) {
                                        List<SignalProto.User> memberList = response.getMembersList();
                                        if (memberList != null && memberList.size() > 0) {
                                            if (StatisticsWorker.getsInstance().isEnable()) {
                                                String callFrom = VTAccountManager.getInstance().getVoipId();

                                                String callTo = String.valueOf(response.getRoomId());
                                                StaticticsWorkerHelper.detectCallMake(new String[]{callFrom, callTo});
                                                StaticticsWorkerHelper.detectCallOutOpenCamera();
                                            }

                                            CallStateManager.getsInstance().setMediaAcc(response.getGslbInfo().toByteArray());
                                            CallStateManager.getsInstance().setRoomId(response.getRoomId());
                                            CallStateManager.getsInstance().setSessionId(response.getSessionId());
                                            List<User> userList = parseUserToUserInfo(memberList);
                                            updateGroupAndMembers(response.getRoomId(), userList);
                                            CallStateManager.getsInstance().updateRoomMembers(userList);
                                            GlobalData.globalUIHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    CallStateManager.getsInstance().setCallState(CallState.GROUP_INVITING);
                                                    if(CallStateManager.getsInstance().getEngineAdapter() != null) {
                                                        CallStateManager.getsInstance().setNeedPlayWaitingTone(true);
                                                        CallStateManager.getsInstance().getEngineAdapter().playWaitingTone();
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        VoipLog.w("SignalHandler", "onSignalResponse but now can't receiveInviteResponse, callState=" + CallStateManager.getsInstance().getCallState());
                                    }

                                    break;
                                // Type 3 upgrades the current one-to-one call. It applies only
                                // while speaking, and only when the response's single room id
                                // equals the current room. The new group room replaces the old one
                                // before the UI posts run, and the adapter is destroyed with false
                                // before onActionSingleToGroup.
                                case 3: {
                                    if(CallStateManager.getsInstance().isSpeaking() && response.getSingleRoomId() == CallStateManager.getsInstance().getRoomId()){
                                        List<SignalProto.User> memberList = response.getMembersList();
                                        if (memberList != null && memberList.size() > 0) {
                                            CallStateManager.getsInstance().resetCallLog();
                                            CallStateManager.getsInstance().setMediaAcc(response.getGslbInfo().toByteArray());
                                            CallStateManager.getsInstance().setRoomId(response.getRoomId());
                                            CallStateManager.getsInstance().setSessionId(response.getSessionId());
                                            List<User> userList = parseUserToUserInfo(memberList);
                                            updateGroupAndMembers(response.getRoomId(), userList);
                                            CallStateManager.getsInstance().updateRoomMembers(userList);

                                            GlobalData.globalUIHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    CallStateManager.getsInstance().setCallState(CallState.SEND_GROUP_INVITE);
                                                    CallStateManager.getsInstance().setCallState(CallState.GROUP_INVITING);
                                                }
                                            });
                                            if (CallStateManager.getsInstance().getEngineAdapter() != null) {
                                                CallStateManager.getsInstance().getEngineAdapter().destroy(false);
                                            }
                                            CallActionController.onActionSingleToGroup();
                                        }else {
                                            VoipLog.w("SignalHandler", "updateRoomMembersByPush memberList is Empty!");
                                        }
                                    }else{
                                        VoipLog.w("SignalHandler", "onGroupInviteResponse inviteType=" + inviteType + ",response.getSingleRoomId() != oldRoomId,response.getSingleRoomId() =" + response.getSingleRoomId() + ",CallStateManager.getsInstance().getRoomId()=" + CallStateManager.getsInstance().getRoomId());
                                    }
                                }
                                break;
                                // Type 4 only refreshes the room data and members when the room is
                                // already current, and it does not change the call state.
                                case 4:
                                    if (isTheSameRoomAsNow(response.getRoomId())) {
                                        List<SignalProto.User> memberList = response.getMembersList();
                                        if (memberList != null && memberList.size() > 0) {
                                            CallStateManager.getsInstance().setMediaAcc(response.getGslbInfo().toByteArray());
                                            CallStateManager.getsInstance().setRoomId(response.getRoomId());
                                            CallStateManager.getsInstance().setSessionId(response.getSessionId());
                                            List<User> userList = parseUserToUserInfo(memberList);
                                            updateGroupAndMembers(response.getRoomId(), userList);
                                            CallStateManager.getsInstance().updateRoomMembers(userList);
                                        }
                                    }
                                    break;
                                default:
                                    VoipLog.w("SignalHandler", "onGroupInviteResponse unknown inviteType:" + inviteType);
                                    break;
                            }
                        } else {
                            // For types 3 and 4, the failure is shown as a toast with the error
                            // code. For other types, it is stored as the call's error.
                            if (inviteType == 3 ||
                                    inviteType == 4) {
                                ToastUtils.showToast(GlobalData.app(), String.format(GlobalData.app().getString(2131297198), response.getErrorCode()));
                            } else {
                                CallStateManager.getsInstance().setErrCode(response.getErrorCode(), response.getErrorMsg());
                                VoipLog.w("SignalHandler", "onSignalResponse but roomId is Empty!");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the one-to-one heartbeat, this ignores the error code and decides from the member
     * list. If fewer than two members remain, or none has status 2, the group call is cancelled.
     * Otherwise members missing from the list are removed from the room.
     */
    private static void onGroupHeartBeatResponse(SignalProto.SignalResponse response) {
        if (response != null) {
            if (response.getRoomId() > 0) {
                if (isTheSameRoomAsNow(response.getRoomId())) {
                    if (CallStateManager.getsInstance().canReceiveGroupHeartBeatResponse()) {
                        SignalSenderWorker.getInstance().removeHeartBeatTimeOutCheck();
                        if (!isRoomValid(response.getMembersList())) {
                            VoipLog.w("SignalHandler", "cancel for the others miss heartbeat");
                            StatisticUtils.recordCountEvent(null, "call_cancel_for_signal_error");
                            GlobalData.globalUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MakeCallController.cancelGroupCall(false);
                                }
                            });
                        } else {
                            List<User> userList = parseUserToUserInfo(response.getMembersList());
                            CallStateManager.getsInstance().removeRoomMembersBySignal(userList);
                        }
                    } else {
                        VoipLog.w("SignalHandler", "processHeartBeatResponse can't ReceiveHeartBeatResponse! callState=" + CallStateManager.getsInstance().getCallState());
                    }
                } else {
                    VoipLog.w("SignalHandler", "processHeartBeatResponse receive roomId not equals current roomId!");
                }
            } else {
                VoipLog.w("SignalHandler", "processHeartBeatResponse but roomId is Empty!");
            }
        }

    }

    /**
     * Dispatches group responses after the shared de-dup check.
     */
    private static void onGroupSignalResponse(SignalProto.SignalResponse response, String command) {
        if (response != null) {
            String seq = response.getSignalSeq();

            if (mHasProcessedPackets.containsKey(seq)) {
                VoipLog.w("SignalHandler", "received a packet has been processed! data=" + response.toString());
                return;
            }
            mHasProcessedPackets.put(seq, seq);
            VoipLog.w("SignalHandler", "onGroupSignalResponse response=" + response.toString());
            switch (response.getAction()) {
                case ACCEPT:
                    int errorCode = response.getErrorCode();
                    // An accept error shows a toast, marks the connection lost and cancels the
                    // group call. Unlike the one-to-one path, it does not remove an accept timeout
                    // check.
                    if (errorCode != 0) {
                        ToastUtils.showToast(GlobalData.app(), 2131296598);
                        VoipLog.w("SignalHandler", "cancel for accept error");
                        StatisticUtils.recordCountEvent(null, "call_cancel_for_signal_error");
                        CallStateManager.getsInstance().setIsConnectionLost(true);
                        CallStateManager.getsInstance().setErrorMsg(response.getErrorMsg());
                        GlobalData.globalUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MakeCallController.cancelGroupCall(false);
                            }
                        });
                    }else{
                        // A successful accept replaces the room's member view with the members
                        // listed in the response.
                        List<User> userList = parseUserToUserInfo(response.getMembersList());
                        CallStateManager.getsInstance().updateRoomMembers(userList);
                    }
                    break;
                case INVITE:
                    onGroupInviteResponse(response);
                    break;
                case GMEMBERISALIVE:
                    onGroupHeartBeatResponse(response);
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Records a missed group call on a pool thread. The call log's voip id is the room id, and its
     * buddy type is 1. The member update passes false, so the live call is left alone, but an
     * INVITE push still persists the group. The wake lock is released at once on the calling
     * thread, before the insert finishes.
     */
    private static void logMissGroupCall(final SignalPush signalPush) {
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                User user = UserCache.getInstance().getUserByVoipIdAndNew(signalPush.getFromVuid(), signalPush.getFromId());
                updateRoomMembersByPush(signalPush, false);
                CallLog mCallLog = new CallLog();

                mCallLog.setSender(user.getVoipID());
                mCallLog.setBuddyType(1);
                mCallLog.setCallType(0);
                mCallLog.setVoipId(signalPush.getRoomId());
                if (signalPush.getMode() == 2) {
                    mCallLog.setChannel(0);
                } else {
                    mCallLog.setChannel(1);
                }
                mCallLog.setAnsweredState(1);
                CallLogDao.getInstance().insert(mCallLog.toContentValues());
            }
        });

        VoipLockUtils.getInstance().releaseWakeLock();
    }

    private static void processGroupInviteSignalPush(final SignalPush signalPush) {
        User u = UserCache.getInstance().getUserByVoipIdOnlyInCache(signalPush.getFromVuid());
        // When blocked as a stranger, the call is only logged and no BUSY is sent, matching the
        // one-to-one invite path.
        if (SettingsPreferenceUtils.getStateStrangerCall() && (u == null || u.getType() == 0)) {
            logMissGroupCall(signalPush);
        } else {
            // A phone call in progress logs the missed call and replies BUSY.
            if (PhoneStateReceiver.isPhoneInUse()) {
                logMissGroupCall(signalPush);
                sendGroupBusy(signalPush);
            } else {
                int inviteType = signalPush.getGroupInviteType();
                switch (inviteType) {
                    // Types 1 and 2 share one path and open the group call only when the state
                    // accepts invites.
                    case 1:
                    case 2:
                        if (CallStateManager.getsInstance().canReceiveInvitePush()) {

                            CallTimeLog.getInstance().recordInitPassive(String.valueOf(signalPush.getRoomId()));
                            CallTimeLog.getInstance().recordTime("signal_callee_receive_invite_push");

                            EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.VIDYO.getEngineType().equals(signalPush.getEngine())
                                    ? EngineTypeUtils.EngineType.VIDYO : EngineTypeUtils.EngineType.AGORA, 1);

                            openGroupCall(signalPush);
                        } else {
                            logMissGroupCall(signalPush);
                            sendGroupBusy(signalPush);
                        }
                        break;
                    case 3:
                        // While speaking in the one-to-one room named by the push, that call turns
                        // into the group call in place, without ringing. While speaking in another
                        // room, the push is only logged.
                        if (CallStateManager.getsInstance().getCallState() == CallState.SPEAKING) {
                            if (signalPush.getSingleRoomId() == CallStateManager.getsInstance().getRoomId()) {

                                CallTimeLog.getInstance().recordInitPassive(String.valueOf(signalPush.getRoomId()));
                                CallTimeLog.getInstance().recordTime("signal_callee_receive_invite_push");

                                CallStateManager.getsInstance().resetCallLog();
                                CallStateManager.getsInstance().setMediaAcc(signalPush.getGslbInfo().toByteArray());
                                CallStateManager.getsInstance().setRoomId(signalPush.getRoomId());
                                CallStateManager.getsInstance().setSessionId(signalPush.getSessionId());
                                CallStateManager.getsInstance().setSenderVuid(signalPush.getFromVuid());
                                UserCache.getInstance().getUserByVoipIdAndNew(signalPush.getFromVuid(), signalPush.getFromId());
                                // Passing true updates the live call's members. Because the action
                                // is INVITE, the group is also persisted.
                                updateRoomMembersByPush(signalPush, true);
                                // The accept always carries mode 2, whatever the push's mode.
                                SignalRequest accept = SignalSenderWorker.generateGroupNewSeqBuilder(SignalAction.ACCEPT, null, CallStateManager.getsInstance().getRoomId())
                                        .setGroupInviteType(inviteType)
                                        .setMode(2).build();
                                SignalSenderWorker.getInstance().sendSignalRequest(accept, true);

                                GlobalData.globalUIHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        CallStateManager.getsInstance().setCallState(CallState.GROUP_RING);
                                        CallStateManager.getsInstance().setCallState(CallState.GROUP_SPEAKING);
                                    }
                                });
                                if (CallStateManager.getsInstance().getEngineAdapter() != null) {
                                    CallStateManager.getsInstance().getEngineAdapter().destroy(false);
                                }
                                CallActionController.onActionSingleToGroup();
                            } else {
                                VoipLog.w("SignalHandler", "onGroupInviteResponse inviteType=" + inviteType + ",response.getSingleRoomId() != oldRoomId,response.getSingleRoomId() =" + signalPush.getSingleRoomId() + ",CallStateManager.getsInstance().getRoomId()=" + CallStateManager.getsInstance().getRoomId());
                            }
                        } else {

                            // When not speaking, type 3 is handled like a fresh group invite.
                            if (CallStateManager.getsInstance().canReceiveInvitePush()) {
                                CallTimeLog.getInstance().recordInitPassive(String.valueOf(signalPush.getRoomId()));
                                CallTimeLog.getInstance().recordTime("signal_callee_receive_invite_push");

                                EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.VIDYO.getEngineType().equals(signalPush.getEngine())
                                        ? EngineTypeUtils.EngineType.VIDYO : EngineTypeUtils.EngineType.AGORA, 1);
                                openGroupCall(signalPush);
                            } else {
                                logMissGroupCall(signalPush);
                                sendGroupBusy(signalPush);
                                VoipLog.w("SignalHandler", "onGroupInviteResponse inviteType=" + inviteType + ",response.getSingleRoomId() != oldRoomId,response.getSingleRoomId() =" + signalPush.getSingleRoomId() + ",CallStateManager.getsInstance().getRoomId()=" + CallStateManager.getsInstance().getRoomId());
                            }
                        }

                        break;
                    case 4:
                        if (CallStateManager.getsInstance().canReceiveInvitePush()) {

                            CallTimeLog.getInstance().recordInitPassive(String.valueOf(signalPush.getRoomId()));
                            CallTimeLog.getInstance().recordTime("signal_callee_receive_invite_push");

                            EngineTypeUtils.getInstance().setEngineType(EngineTypeUtils.EngineType.VIDYO.getEngineType().equals(signalPush.getEngine())
                                    ? EngineTypeUtils.EngineType.VIDYO : EngineTypeUtils.EngineType.AGORA, 1);
                            openGroupCall(signalPush);
                        } else {
                            // When already talking in this group room, a type 4 invite only
                            // refreshes the member list instead of replying BUSY.
                            if (CallStateManager.getsInstance().isGroupTalk() && isTheSameRoomAsNow(signalPush.getRoomId())) {
                                updateRoomMembersByPush(signalPush, true);
                            } else {
                                logMissGroupCall(signalPush);
                                sendGroupBusy(signalPush);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds BUSY by hand: from this account's vuid, with the push's room and session ids, a fresh
     * sequence and the current engine type. The phone number is set as the from id only when one
     * is known.
     */
    private static void sendGroupBusy(SignalPush signalPush) {
        SignalRequest.Builder builder = SignalRequest.newBuilder()
                .setAction(SignalAction.BUSY)
                .setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        builder.setRoomId(signalPush.getRoomId());
        if (!TextUtils.isEmpty(VTAccountManager.getInstance().getPhoneNumber())) {
            builder.setFromId(VTAccountManager.getInstance().getPhoneNumber())
                    .setFromAccountType(AccountType.PHONENUMBER);
        } else {
            VoipLog.w("MIVTALK", "generateNewSeqBuilder phoneNumber is empty!");
        }

        builder.setSessionId(signalPush.getSessionId());
        String signalSeq = SignalSenderWorker.generateSignalSeq(VTAccountManager.getInstance().getVoipId(), "");
        builder.setSignalSeq(signalSeq);
        builder.setEngine(EngineTypeUtils.getInstance().getEngineType());
        SignalSenderWorker.getInstance().sendSignalRequest(builder.build(), true);
    }

    /**
     * Opens a group call only when the current room id is 0, that is, with no room in use.
     * GROUP_RING is set directly on the calling thread rather than posted. Members are stored with
     * the live-call flag before the group call panel opens.
     */
    private static void openGroupCall(SignalPush signalPush) {
        if (CallStateManager.getsInstance().getRoomId() == 0) {
            boolean isVideo = signalPush.getMode() == 2;
            CallStateManager.getsInstance().setIsVideoMode(isVideo);
            CallStateManager.getsInstance().setIsRemoteVideo(isVideo);
            CallStateManager.getsInstance().setMediaAcc(signalPush.getGslbInfo().toByteArray());
            CallStateManager.getsInstance().setRoomId(signalPush.getRoomId());
            CallStateManager.getsInstance().setSessionId(signalPush.getSessionId());
            CallStateManager.getsInstance().setSenderVuid(signalPush.getFromVuid());
            CallStateManager.getsInstance().setCallState(CallState.GROUP_RING);
            UserCache.getInstance().getUserByVoipIdAndNew(signalPush.getFromVuid(), signalPush.getFromId());
            updateRoomMembersByPush(signalPush, true);
            CallActionController.openGroupCallPanel(signalPush.getFromVuid(), false, signalPush.getGroupInviteType(), null, isVideo);
        } else {
            VoipLog.w("SignalHandler", "processGroupInviteSignalPush now can not receive invitePush");
            // A refused invite releases the wake lock here, since no panel will take over.
            VoipLockUtils.getInstance().releaseWakeLock();
        }
    }

    /**
     * If the remaining members no longer form a valid room, the group call is cancelled. Otherwise
     * the sender's remote video is stopped for one engine type, as checked by EngineTypeUtils. The
     * sender is then removed and the member list refreshed.
     */
    private static void processGroupCancelSignalPush(final SignalPush signalPush) {

        if (signalPush.getRoomId() > 0) {
            if (isTheSameRoomAsNow(signalPush.getRoomId())) {
                if (!isRoomValid(signalPush.getMembersList())) {
                    VoipLog.w("SignalHandler", "cancel for the others cancel call");
                    GlobalData.globalUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MakeCallController.cancelGroupCall(false);
                        }
                    });
                } else {
                    if (EngineTypeUtils.getInstance().isAgora("")) {
                        MiEngineAdapter tmpEngineAdapter = CallStateManager.getsInstance().getEngineAdapter();
                        if (tmpEngineAdapter != null) {
                            tmpEngineAdapter.stopRemoteVideo(String.valueOf(signalPush.getFromVuid()));
                        }
                    }
                    CallStateManager.getsInstance().removeUser(String.valueOf(signalPush.getFromVuid()), false);
                    updateRoomMembersByPush(signalPush, true);
                }
            } else {
                VoipLog.w("SignalHandler", "processCancelSignalPush receive roomId not equals current roomId!");
            }
        } else {
            VoipLog.w("SignalHandler", "processCancelSignalPush but roomId is Empty!");
        }
    }

    /**
     * Removes the busy member with true, where the one-to-one cancel passes false.
     */
    private static void processGroupBusySignalPush(SignalPush signalPush) {
        if (signalPush.getRoomId() > 0) {
            if (isTheSameRoomAsNow(signalPush.getRoomId())) {
                CallStateManager.getsInstance().removeUser(String.valueOf(signalPush.getFromVuid()), true);
            } else {
                VoipLog.w("SignalHandler", "processBusySignalPush receive roomId not equals current roomId!");
            }
        } else {
            VoipLog.w("SignalHandler", "processBusySignalPush but roomId is Empty!");
        }
    }

    /**
     * Members are updated for every accepted push. Only the side that placed the call reports the
     * accept and moves to GROUP_SPEAKING, and an unknown mode still reaches that state change.
     */
    private static void processGroupAcceptSignalPush(final SignalPush signalPush) {

        if (signalPush.getRoomId() > 0) {

            CallTimeLog.getInstance().recordTime("signal_caller_receive_group_accept");
            if (isTheSameRoomAsNow(signalPush.getRoomId())) {
                if (CallStateManager.getsInstance().canReceiveGroupAcceptPush()) {
                    updateRoomMembersByPush(signalPush, true);
                    if (CallStateManager.getsInstance().getIsCallOut()) {//only call out process this
                        if (signalPush.getMode() == 1) {
                            CallActionController.onActionAcceptInfo(false, signalPush.getFromVuid());
                        } else if (signalPush.getMode() == 2) {
                            CallActionController.onActionAcceptInfo(true, signalPush.getFromVuid());
                        } else {
                            VoipLog.w("SignalHandler", "processAcceptSignalPush mode is unknown!");
                        }
                        GlobalData.globalUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                CallStateManager.getsInstance().setCallState(CallState.GROUP_SPEAKING);
                            }
                        });
                    }
                }else{
                    VoipLog.w("SignalHandler", "processAcceptSignalPush can't ReceiveAcceptPush! callState=" + CallStateManager.getsInstance().getCallState());
                }
            }else{
                VoipLog.w("SignalHandler", "processAcceptSignalPush receive roomId not equals current roomId!");
            }
        }else{
            VoipLog.w("SignalHandler", "processAcceptSignalPush but roomId is Empty!");
        }
    }

    /**
     * A kick for the current room moves it to GROUP_LEAVE_POSITIVE. A group status event is posted
     * for any positive room, including one that is not current.
     */
    private static void processGroupKickSignalPush(final SignalPush signalPush) {
        if (signalPush.getRoomId() > 0) {
            if (isTheSameRoomAsNow(signalPush.getRoomId())) {
                GlobalData.globalUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CallStateManager.getsInstance().setCallState(CallState.GROUP_LEAVE_POSITIVE);
                    }
                });
            }

            EventBus.getDefault().post(new VtalkEvent.GroupStatusUpdateEvent(signalPush.getRoomId(), signalPush.getTimestamp()));
        } else {
            VoipLog.w("SignalHandler", "processCancelSignalPush but roomId is Empty!");
        }
    }

    /**
     * Valid means at least two members with at least one whose connection status is 2. Example:
     * [A:2, B:1] is valid. [A:2] alone is not, because of its size. [A:1, B:1] is not, because no
     * status is 2.
     */
    private static boolean isRoomValid(List<SignalProto.User> members) {
        if (members == null || members.size() <=1)
            return false;
        for (SignalProto.User member : members) {
            if (member.getConnStatus() == 2) {
                return true;
            }
        }
        return false;
    }

}
