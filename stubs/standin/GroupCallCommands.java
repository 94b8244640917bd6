// Server stand-in (not part of any SDK): group call signalling, voip.signal.group_* and the room queries
// (SignalHandler, MakeCallController, ThreadListFragment, MessageFeedsFragment). A call room has members
// with connStatus 1 (invited), 2 (connected) or 0 (left); its id is the group's id, so an ad-hoc call
// (invite type 1) makes a group of its members (GroupCommands).
//   group_invite: type 1 new room of toUsers; type 2 the saved group roomId (an active call there is
//     answered 1101: rejoin); type 3 a new room for the members of 1:1 room singleRoomId plus toUsers;
//     type 4 adds toUsers to room roomId. Invitees that block the caller are left out and named in
//     blackVuid (type 1 then fails with 1164); more than GroupCommands.CAPACITY members fail with 1162.
//     Online invitees get an INVITE push; offline ones a missed group call (system thread 10001).
//   group_accept / group_busy / group_cancel: the sender's status becomes 2 / 0 / 0 and the other members
//     get the push with the roster. gmemberisalive: heartbeat; members silent for HEARTBEAT_LOST_MS
//     are dropped; the answer carries the roster. ggetroomstatus / ggetmemberstatus: counts and roster.
package standin;

import com.mi.vtalk.proto.MessageProto.Body;
import com.mi.vtalk.proto.MessageProto.ExpireOfflineCalleeRecord;
import com.mi.vtalk.proto.MessageProto.Message;
import com.mi.vtalk.proto.MessageProto.RoomType;
import com.mi.vtalk.proto.SignalProto.AccountType;
import com.mi.vtalk.proto.SignalProto.RoomStatus;
import com.mi.vtalk.proto.SignalProto.SignalAction;
import com.mi.vtalk.proto.SignalProto.SignalPush;
import com.mi.vtalk.proto.SignalProto.SignalRequest;
import com.mi.vtalk.proto.SignalProto.SignalResponse;
import com.mi.vtalk.proto.SignalProto.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GroupCallCommands implements Commands {

    static final int REJOIN = 1101;
    static final int TOO_MANY = 1162;
    static final int BLOCKED = 1164;
    static final int ROOM_ENDED = 1168;
    static final long HEARTBEAT_LOST_MS = 60000;

    static class Room {
        long id;
        String sessionId;
        int mode;
        String engine;
        final Map<Long, Integer> status = new LinkedHashMap<>();
        final Map<Long, Long> lastAlive = new HashMap<>();

        int count(int connStatus) {
            int n = 0;
            for (int s : status.values()) {
                n += s == connStatus ? 1 : 0;
            }
            return n;
        }

        /** A call goes on while someone is connected and someone else is connected or invited. */
        boolean isActive() {
            return count(2) >= 1 && count(2) + count(1) >= 2;
        }
    }

    private final Server mServer;
    private final Map<Long, Room> mRooms = new HashMap<>();

    public GroupCallCommands(Server server) {
        mServer = server;
    }

    @Override
    public boolean accepts(String cmd) {
        return cmd.startsWith("voip.signal.group") || cmd.startsWith("voip.signal.g");
    }

    /** True while the account is invited to or connected in an active group call. */
    public synchronized boolean isInCall(long vuid) {
        for (Room r : mRooms.values()) {
            Integer s = r.status.get(vuid);
            if (s != null && s > 0 && r.isActive()) {
                return true;
            }
        }
        return false;
    }

    /** The other members (invited or connected) of an active room, for EVENT_NOTIFY with a groupId. */
    public synchronized List<Long> others(long roomId, long me) {
        List<Long> list = new ArrayList<>();
        Room r = mRooms.get(roomId);
        if (r != null) {
            for (Map.Entry<Long, Integer> e : r.status.entrySet()) {
                if (e.getKey() != me && e.getValue() > 0) {
                    list.add(e.getKey());
                }
            }
        }
        return list;
    }

    private List<User> roster(Room r) {
        List<User> list = new ArrayList<>();
        for (Map.Entry<Long, Integer> e : r.status.entrySet()) {
            Accounts.Account a = mServer.accounts().byVuid(e.getKey());
            list.add(User.newBuilder().setAccountId(String.valueOf(e.getKey())).setAccountType(AccountType.VUID)
                    .setVuid(e.getKey()).setConnStatus(e.getValue()).setPhoneNum(a != null ? a.phone : "").build());
        }
        return list;
    }

    /** Pushes the action with the roster to every member of the room but me that is still in it. */
    private void pushOthers(Room r, String cmd, SignalRequest req, Accounts.Account me, boolean invitedToo) {
        byte[] push = push(r, req, me).build().toByteArray();
        for (Map.Entry<Long, Integer> e : r.status.entrySet()) {
            if (e.getKey() != me.vuid && (e.getValue() == 2 || (invitedToo && e.getValue() == 1))) {
                mServer.push(e.getKey(), cmd, push);
            }
        }
    }

    private SignalPush.Builder push(Room r, SignalRequest req, Accounts.Account me) {
        return SignalPush.newBuilder().setAction(req.getAction()).setSignalSeq(req.getSignalSeq()).setRoomId(r.id)
                .setFromVuid(me.vuid).setFromId(me.phone).setMode(r.mode).setEngine(r.engine).setNeedAck(true)
                .setGroupId(r.id).setGroupInviteType(req.getGroupInviteType()).setSessionId(r.sessionId)
                .setSingleRoomId(req.getSingleRoomId()).addAllMembers(roster(r))
                .setTimestamp(System.currentTimeMillis());
    }

    private void dropSilent(Room r, long now) {
        for (Map.Entry<Long, Integer> e : r.status.entrySet()) {
            Long last = r.lastAlive.get(e.getKey());
            if (e.getValue() == 2 && last != null && now - last > HEARTBEAT_LOST_MS) {
                e.setValue(0);
            }
        }
    }

    @Override
    public byte[] handle(Session session, String cmd, byte[] data) throws Exception {
        SignalRequest req = SignalRequest.parseFrom(data);
        // Asked before taking this family's lock, since SignalCommands asks this family under its own.
        SignalCommands single = mServer.family(SignalCommands.class);
        List<Long> singleMembers = req.getGroupInviteType() == 3 && single != null
                ? single.members(req.getSingleRoomId()) : new ArrayList<Long>();
        synchronized (this) {
            return handle(session, cmd, req, singleMembers);
        }
    }

    private byte[] handle(Session session, String cmd, SignalRequest req, List<Long> singleMembers) {
        Accounts.Account me = mServer.accounts().byVuid(session.getVuid());
        long now = System.currentTimeMillis();
        SignalResponse.Builder rsp = SignalResponse.newBuilder().setAction(req.getAction())
                .setSignalSeq(req.getSignalSeq()).setErrorCode(0).setTimestamp(now);
        Room room = mRooms.get(req.getRoomId());
        switch (req.getAction()) {
            case INVITE:
                return invite(me, req, room, rsp, now, singleMembers);
            case ACCEPT:
            case BUSY:
            case CANCEL: {
                if (room == null || !room.status.containsKey(me.vuid)) {
                    return rsp.setRoomId(req.getRoomId()).setErrorCode(ROOM_ENDED).build().toByteArray();
                }
                boolean wasInvited = room.status.get(me.vuid) == 1;
                room.status.put(me.vuid, req.getAction() == SignalAction.ACCEPT ? 2 : 0);
                room.lastAlive.put(me.vuid, now);
                if (req.getAction() == SignalAction.ACCEPT && req.getMode() > 0 && wasInvited) {
                    room.mode = Math.max(room.mode, req.getMode());
                }
                pushOthers(room, cmd, req, me, req.getAction() != SignalAction.ACCEPT);
                return rsp.setRoomId(room.id).setSessionId(room.sessionId).addAllMembers(roster(room))
                        .build().toByteArray();
            }
            case GMEMBERISALIVE: {
                if (room == null || !room.status.containsKey(me.vuid)) {
                    return rsp.setRoomId(req.getRoomId()).setErrorCode(ROOM_ENDED).build().toByteArray();
                }
                room.lastAlive.put(me.vuid, now);
                dropSilent(room, now);
                return rsp.setRoomId(room.id).addAllMembers(roster(room)).build().toByteArray();
            }
            case GGETROOMSTATUS:
                for (long id : req.getCheckRoomIdsList()) {
                    Room r = mRooms.get(id);
                    if (r != null && r.isActive()) {
                        dropSilent(r, now);
                        rsp.addRoomStatuses(RoomStatus.newBuilder().setRoomId(id).setConnectedUserCount(r.count(2))
                                .setConnectingUserCount(r.count(1)).setEngine(r.engine));
                    }
                }
                return rsp.build().toByteArray();
            case GGETMEMBERSTATUS:
                rsp.setRoomId(req.getRoomId());
                // The client takes any listed member for a call going on, so an ended room lists none.
                if (room != null && room.isActive()) {
                    rsp.addAllMembers(roster(room));
                }
                return rsp.build().toByteArray();
            case PUSHACK:
                return rsp.setRoomId(req.getRoomId()).build().toByteArray();
            default:
                return rsp.setErrorCode(1).setErrorMsg("unknown action").build().toByteArray();
        }
    }

    private byte[] invite(Accounts.Account me, SignalRequest req, Room room, SignalResponse.Builder rsp,
            long now, List<Long> singleMembers) {
        int type = req.getGroupInviteType();
        rsp.setGroupInviteType(type).setSingleRoomId(req.getSingleRoomId());
        List<Long> invitees = new ArrayList<>();
        for (User u : req.getToUsersList()) {
            invitees.add(u.getVuid() > 0 ? u.getVuid() : AccountHttp.parseLong(u.getAccountId()));
        }
        GroupCommands groups = mServer.family(GroupCommands.class);
        if (type == 2) {
            if (room != null && room.isActive()) {
                // A call is on in this group: join it.
                room.status.put(me.vuid, 2);
                room.lastAlive.put(me.vuid, now);
                return rsp.setErrorCode(REJOIN).setRoomId(room.id).setSessionId(room.sessionId)
                        .setEngine(room.engine).addAllMembers(roster(room)).build().toByteArray();
            }
            invitees.addAll(groups != null ? groups.members(req.getRoomId()) : new ArrayList<Long>());
        } else if (type == 3) {
            invitees.addAll(singleMembers);
        }
        List<Long> blocked = new ArrayList<>();
        for (Long vuid : new ArrayList<>(invitees)) {
            Accounts.Account a = mServer.accounts().byVuid(vuid);
            if (a == null || vuid == me.vuid) {
                invitees.remove(vuid);
            } else if (a.blacklist.containsKey(me.vuid)) {
                invitees.remove(vuid);
                blocked.add(vuid);
            }
        }
        if (!blocked.isEmpty()) {
            rsp.addAllBlackVuid(blocked);
            if (type == 1) {
                return rsp.setErrorCode(BLOCKED).build().toByteArray();
            }
        }
        if (type == 4) {
            if (room == null || !room.isActive()) {
                return rsp.setRoomId(req.getRoomId()).setErrorCode(ROOM_ENDED).build().toByteArray();
            }
        } else {
            room = new Room();
            room.id = type == 2 ? req.getRoomId() : mServer.newId();
            room.sessionId = UUID.randomUUID().toString();
            room.mode = req.getMode();
            room.engine = req.getEngine();
            room.status.put(me.vuid, 2);
            room.lastAlive.put(me.vuid, now);
            mRooms.put(room.id, room);
        }
        for (long vuid : invitees) {
            if (!room.status.containsKey(vuid) || room.status.get(vuid) == 0) {
                room.status.put(vuid, 1);
            }
        }
        if (room.status.size() > GroupCommands.CAPACITY) {
            mRooms.remove(room.id);
            return rsp.setRoomId(room.id).setErrorCode(TOO_MANY).build().toByteArray();
        }
        if (groups != null && type != 2) {
            // The room is a group from now on, as the clients store it.
            groups.addMembers(room.id, me.vuid, new ArrayList<>(room.status.keySet()));
        }
        byte[] push = push(room, req, me).build().toByteArray();
        MessageCommands messages = mServer.family(MessageCommands.class);
        for (Map.Entry<Long, Integer> e : room.status.entrySet()) {
            long vuid = e.getKey();
            if (vuid == me.vuid || (type == 4 && !invitees.contains(vuid) && e.getValue() != 2)) {
                continue;
            }
            if (!mServer.push(vuid, "voip.signal.group_invite", push) && e.getValue() == 1 && messages != null) {
                messages.addSystemMessage(vuid, 10001, Message.newBuilder().setFrom(me.vuid).addBody(Body.newBuilder()
                        .setExtdata(ExpireOfflineCalleeRecord.newBuilder().setRoomType(RoomType.MULTI)
                                .setCallerVuid(me.vuid).setCallerPhonenum(me.phone).setRoomId(room.id)
                                .setMode(req.getMode()).setCalleeTimestamp(now).build().toByteString())));
            }
        }
        return rsp.setRoomId(room.id).setSessionId(room.sessionId).setEngine(room.engine)
                .addAllMembers(roster(room)).build().toByteArray();
    }
}
