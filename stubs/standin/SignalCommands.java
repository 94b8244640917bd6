// Server stand-in (not part of any SDK): one-to-one call signalling, voip.signal.* (SignalSenderWorker,
// SignalHandler, MakeCallController). Every request gets a SignalResponse with its action and signalSeq.
//   invite: makes a room (or reuses the room it names) and answers the caller with roomId and toVuid; the
//     callee gets an INVITE push. An unknown or offline callee, or one that blocks the caller, is answered
//     with error 4001 and no room (a known callee gets a system message: thread 10001 missed call, 10002
//     intercepted call); a callee in a call with someone else gets the room and the caller a
//     BUSY push from the callee.
//   ring, accept, busy, cancel, event_notify, push_ack: relayed as a push of the same action to toId (or
//     the other member of the room; an event_notify with a groupId to the others in that group call); accept marks the room speaking, busy and cancel end it.
//   memberisalive (heartbeat): 0 while the other member keeps beating, 1168 once the room has ended,
//     1163 when the other member has not beaten for HEARTBEAT_LOST_MS.
//   sync: SyncResponse with the engine ratio of ConfigCommands.
package standin;

import com.mi.vtalk.proto.MessageProto.Body;
import com.mi.vtalk.proto.MessageProto.ExpireOfflineCalleeRecord;
import com.mi.vtalk.proto.MessageProto.Message;
import com.mi.vtalk.proto.MessageProto.RoomType;
import com.mi.vtalk.proto.SignalProto.AccountType;
import com.mi.vtalk.proto.SignalProto.SignalAction;
import com.mi.vtalk.proto.SignalProto.SignalPush;
import com.mi.vtalk.proto.SignalProto.SignalRequest;
import com.mi.vtalk.proto.SignalProto.SignalResponse;
import com.mi.vtalk.proto.SignalProto.SyncResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignalCommands implements Commands {

    static final int OFFLINE = 4001;
    static final int PEER_LOST = 1163;
    static final int ROOM_ENDED = 1168;
    static final long HEARTBEAT_LOST_MS = 60000;
    static final long RING_TIMEOUT_MS = 60000;

    /** One call: two members; state INVITING, SPEAKING or ENDED. */
    static class Room {
        long id;
        long caller;
        long callee;
        String state = "INVITING";
        long created = System.currentTimeMillis();
        final Map<Long, Long> lastAlive = new HashMap<>();

        long other(long vuid) {
            return vuid == caller ? callee : caller;
        }

        boolean has(long vuid) {
            return vuid == caller || vuid == callee;
        }

        /** Ended, or left ringing too long, or nobody beats any more. */
        boolean isOver(long now) {
            if (state.equals("ENDED")) {
                return true;
            }
            if (state.equals("INVITING")) {
                return now - created > RING_TIMEOUT_MS;
            }
            long last = created;
            for (long t : lastAlive.values()) {
                last = Math.max(last, t);
            }
            return now - last > 2 * HEARTBEAT_LOST_MS;
        }
    }

    private final Server mServer;
    private final Map<Long, Room> mRooms = new HashMap<>();

    public SignalCommands(Server server) {
        mServer = server;
    }

    @Override
    public boolean accepts(String cmd) {
        return cmd.startsWith("voip.signal.") && !cmd.startsWith("voip.signal.group")
                && !cmd.startsWith("voip.signal.g");
    }

    /** The two members of a 1:1 room, or none (GroupCallCommands, invite type 3). */
    public synchronized List<Long> members(long roomId) {
        List<Long> list = new ArrayList<>();
        Room r = mRooms.get(roomId);
        if (r != null) {
            list.add(r.caller);
            list.add(r.callee);
        }
        return list;
    }

    /** The live 1:1 room the account is in with someone other than peer, or null. */
    private Room busyRoom(long vuid, long peer) {
        long now = System.currentTimeMillis();
        for (Room r : mRooms.values()) {
            if (r.has(vuid) && !r.has(peer) && !r.isOver(now)) {
                return r;
            }
        }
        return null;
    }

    private Accounts.Account target(SignalRequest req, Room room, long from) {
        Accounts accounts = mServer.accounts();
        if (req.hasToId() && !req.getToId().isEmpty()) {
            if (req.getToAccountType() == AccountType.PHONENUMBER) {
                return accounts.byPns(req.getToId());
            }
            return accounts.byVuid(AccountHttp.parseLong(req.getToId()));
        }
        return room != null ? accounts.byVuid(room.other(from)) : null;
    }

    private SignalPush.Builder push(SignalRequest req, Accounts.Account from, long roomId, boolean needAck) {
        return SignalPush.newBuilder().setAction(req.getAction()).setSignalSeq(req.getSignalSeq())
                .setRoomId(roomId).setFromVuid(from.vuid).setFromId(from.phone).setMode(req.getMode())
                .setEngine(req.getEngine()).setClientPassThrough(req.getClientPassThrough())
                .setNeedAck(needAck).setTimestamp(System.currentTimeMillis());
    }

    private void record(long callee, long thread, Accounts.Account caller, SignalRequest req, long now) {
        MessageCommands messages = mServer.family(MessageCommands.class);
        if (messages != null) {
            ExpireOfflineCalleeRecord record = ExpireOfflineCalleeRecord.newBuilder().setRoomType(RoomType.P2P)
                    .setCallerVuid(caller.vuid).setCallerPhonenum(caller.phone).setMode(req.getMode())
                    .setCalleeTimestamp(now).build();
            messages.addSystemMessage(callee, thread, Message.newBuilder().setFrom(caller.vuid)
                    .addBody(Body.newBuilder().setExtdata(record.toByteString())));
        }
    }

    @Override
    public synchronized byte[] handle(Session session, String cmd, byte[] data) throws Exception {
        Accounts.Account me = mServer.accounts().byVuid(session.getVuid());
        if (cmd.equals("voip.signal.sync")) {
            ConfigCommands config = mServer.family(ConfigCommands.class);
            return SyncResponse.newBuilder().setErrorCode(0)
                    .setEngineRatio(config != null ? config.getEngineRatio() : 1f).build().toByteArray();
        }
        SignalRequest req = SignalRequest.parseFrom(data);
        SignalResponse.Builder rsp = SignalResponse.newBuilder().setAction(req.getAction())
                .setSignalSeq(req.getSignalSeq()).setErrorCode(0);
        Room room = mRooms.get(req.getRoomId());
        if (room != null && !room.has(me.vuid)) {
            room = null;
        }
        long now = System.currentTimeMillis();
        switch (req.getAction()) {
            case INVITE: {
                Accounts.Account callee = target(req, null, me.vuid);
                if (callee == null || callee.vuid == me.vuid || !mServer.isOnline(callee.vuid)
                        || callee.blacklist.containsKey(me.vuid)) {
                    if (callee != null && callee.vuid != me.vuid) {
                        // The callee finds a missed call (or, when it blocks the caller, an
                        // intercepted one) in its system messages.
                        record(callee.vuid, callee.blacklist.containsKey(me.vuid) ? 10002 : 10001, me, req, now);
                    }
                    return rsp.setErrorCode(OFFLINE).setErrorMsg("callee offline").build().toByteArray();
                }
                if (room == null || !room.has(callee.vuid)) {
                    room = new Room();
                    room.id = mServer.newId();
                    mRooms.put(room.id, room);
                }
                room.caller = me.vuid;
                room.callee = callee.vuid;
                room.state = "INVITING";
                room.created = now;
                room.lastAlive.clear();
                rsp.setRoomId(room.id).setToVuid(callee.vuid).setEngineSS(req.getEngine()).setEngine(req.getEngine());
                byte[] reply = rsp.build().toByteArray();
                GroupCallCommands groupCalls = mServer.family(GroupCallCommands.class);
                if (busyRoom(callee.vuid, me.vuid) != null || (groupCalls != null && groupCalls.isInCall(callee.vuid))) {
                    // The callee is in another call: the caller hears busy (a push before the reply is
                    // kept by the caller until the reply names the room).
                    room.state = "ENDED";
                    mServer.push(me.vuid, "voip.signal.busy", SignalPush.newBuilder().setAction(SignalAction.BUSY)
                            .setSignalSeq(req.getSignalSeq() + "-busy").setRoomId(room.id).setFromVuid(callee.vuid)
                            .setFromId(callee.phone).setTimestamp(now).build().toByteArray());
                    return reply;
                }
                mServer.push(callee.vuid, "voip.signal.invite", push(req, me, room.id, true).build().toByteArray());
                return reply;
            }
            case RING:
            case ACCEPT:
            case BUSY:
            case CANCEL:
            case EVENT_NOTIFY:
            case PUSHACK: {
                Accounts.Account to = target(req, room, me.vuid);
                if (room == null && to != null && req.getAction() == SignalAction.CANCEL) {
                    // A caller may cancel before its invite was answered: that is the ringing room of the two.
                    for (Room r : mRooms.values()) {
                        if (r.has(me.vuid) && r.has(to.vuid) && r.state.equals("INVITING")) {
                            room = r;
                        }
                    }
                }
                long roomId = room != null ? room.id : req.getRoomId();
                if (req.getAction() == SignalAction.ACCEPT || req.getAction() == SignalAction.RING) {
                    if (room == null || room.state.equals("ENDED")) {
                        return rsp.setRoomId(roomId).setErrorCode(ROOM_ENDED).setErrorMsg("call ended")
                                .build().toByteArray();
                    }
                    if (req.getAction() == SignalAction.ACCEPT) {
                        room.state = "SPEAKING";
                        room.lastAlive.put(room.caller, now);
                        room.lastAlive.put(room.callee, now);
                    }
                } else if (room != null && (req.getAction() == SignalAction.BUSY || req.getAction() == SignalAction.CANCEL)) {
                    room.state = "ENDED";
                }
                GroupCallCommands groupCalls = mServer.family(GroupCallCommands.class);
                if (req.getAction() == SignalAction.EVENT_NOTIFY && req.getGroupId() > 0 && groupCalls != null) {
                    byte[] p = push(req, me, roomId, false).setGroupId(req.getGroupId()).build().toByteArray();
                    for (long vuid : groupCalls.others(req.getGroupId(), me.vuid)) {
                        mServer.push(vuid, cmd, p);
                    }
                } else if (to != null) {
                    SignalPush.Builder p = push(req, me, roomId, req.getAction() != SignalAction.PUSHACK
                            && req.getAction() != SignalAction.EVENT_NOTIFY);
                    mServer.push(to.vuid, cmd, p.build().toByteArray());
                }
                return rsp.setRoomId(roomId).build().toByteArray();
            }
            case MEMBERISALIVE: {
                rsp.setRoomId(req.getRoomId());
                if (room == null || room.state.equals("ENDED")) {
                    return rsp.setErrorCode(ROOM_ENDED).build().toByteArray();
                }
                room.lastAlive.put(me.vuid, now);
                Long peer = room.lastAlive.get(room.other(me.vuid));
                if (peer != null && now - peer > HEARTBEAT_LOST_MS) {
                    return rsp.setErrorCode(PEER_LOST).build().toByteArray();
                }
                return rsp.build().toByteArray();
            }
            default:
                return rsp.setErrorCode(1).setErrorMsg("unknown action").build().toByteArray();
        }
    }
}
