// Server stand-in (not part of any SDK): saved groups, voip.group.* (GroupSettingClientAdapter,
// GroupHandler). create/update/leave are answered and pushed to the other members (ChangeMemPush on
// voip.group.create/join/leave, ChangeNamePush on voip.group.update); query, querybasic, querygroups,
// querydelta (groups of the caller changed after its lastUpdateTime), ackdelta and pushack.
package standin;

import com.mi.vtalk.proto.GroupProto.ChangeMemPush;
import com.mi.vtalk.proto.GroupProto.ChangeMemberRequest;
import com.mi.vtalk.proto.GroupProto.ChangeNamePush;
import com.mi.vtalk.proto.GroupProto.CreateGroupRequest;
import com.mi.vtalk.proto.GroupProto.CreateGroupResponse;
import com.mi.vtalk.proto.GroupProto.GroupInfo;
import com.mi.vtalk.proto.GroupProto.QueryDeltaGroupsRequest;
import com.mi.vtalk.proto.GroupProto.QueryDeltaGroupsResponse;
import com.mi.vtalk.proto.GroupProto.QueryGroupBasicResponse;
import com.mi.vtalk.proto.GroupProto.QueryGroupRequest;
import com.mi.vtalk.proto.GroupProto.QueryGroupUserResponse;
import com.mi.vtalk.proto.GroupProto.QueryGroupsRequest;
import com.mi.vtalk.proto.GroupProto.QueryGroupsResponse;
import com.mi.vtalk.proto.GroupProto.UpdateGroupRequest;
import com.mi.vtalk.proto.GroupProto.UpdateGroupResponse;
import com.mi.vtalk.proto.GroupProto.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupCommands implements Commands {

    static final int CAPACITY = 50;
    static final int NO_GROUP = 1;
    static final int NOT_MEMBER = 2;
    static final int TOO_MANY = 3;

    public static class Group {
        public long id;
        public String name = "";
        public int bgcolor = 1;
        public long admin;
        public final Set<Long> members = new LinkedHashSet<>();
        public long updateTime;
    }

    private final Server mServer;
    private final Map<Long, Group> mGroups = new HashMap<>();

    public GroupCommands(Server server) {
        mServer = server;
    }

    /** The members of a group, or an empty list. */
    public synchronized List<Long> members(long groupId) {
        Group g = mGroups.get(groupId);
        return g == null ? new ArrayList<Long>() : new ArrayList<>(g.members);
    }

    /** A group of these members, with id (the room id of a group call) or a new id when id <= 0. */
    public synchronized Group create(long id, long admin, List<Long> members, String name, int bgcolor) {
        Group g = new Group();
        g.id = id > 0 ? id : mServer.newId();
        g.admin = admin;
        g.name = name;
        g.bgcolor = bgcolor;
        g.members.add(admin);
        g.members.addAll(members);
        g.updateTime = System.currentTimeMillis();
        mGroups.put(g.id, g);
        pushMembers(g, "voip.group.create", admin);
        return g;
    }

    /** Adds members to a group (made if missing) and tells every member. */
    public synchronized Group addMembers(long id, long by, List<Long> vuids) {
        Group g = mGroups.get(id);
        if (g == null) {
            return create(id, by, vuids, "", 1);
        }
        if (g.members.addAll(vuids)) {
            g.updateTime = System.currentTimeMillis();
            pushMembers(g, "voip.group.join", by);
        }
        return g;
    }

    private List<User> users(Group g) {
        List<User> list = new ArrayList<>();
        for (long vuid : g.members) {
            Accounts.Account a = mServer.accounts().byVuid(vuid);
            if (a != null) {
                list.add(User.newBuilder().setVuid(vuid).setPhonenum(a.phone).setIcon(a.icon).build());
            }
        }
        return list;
    }

    private GroupInfo info(Group g) {
        return GroupInfo.newBuilder().setGroupId(g.id).setGroupName(g.name).addAllUsers(users(g))
                .setGroupCapacity(CAPACITY).setAdminVuid(g.admin).setBgcolor(g.bgcolor).build();
    }

    private void pushMembers(Group g, String cmd, long except) {
        byte[] push = ChangeMemPush.newBuilder().setGroupId(g.id).addAllUser(users(g)).setGroupName(g.name)
                .setGroupCapacity(CAPACITY).setAdminVuid(g.admin).setBgcolor(g.bgcolor)
                .setLastUpdateTime(g.updateTime).build().toByteArray();
        for (long vuid : g.members) {
            if (vuid != except) {
                mServer.push(vuid, cmd, push);
            }
        }
    }

    @Override
    public boolean accepts(String cmd) {
        return cmd.startsWith("voip.group.");
    }

    @Override
    public synchronized byte[] handle(Session from, String cmd, byte[] data) throws Exception {
        long me = from.getVuid();
        Accounts accounts = mServer.accounts();
        switch (cmd) {
            case "voip.group.create": {
                CreateGroupRequest req = CreateGroupRequest.parseFrom(data);
                CreateGroupResponse.Builder rsp = CreateGroupResponse.newBuilder();
                List<Long> members = new ArrayList<>();
                for (long vuid : req.getToVuidList()) {
                    Accounts.Account a = accounts.byVuid(vuid);
                    if (a != null && a.blacklist.containsKey(me)) {
                        rsp.addBlackVuid(vuid);
                    } else if (a != null && vuid != me && !members.contains(vuid)) {
                        members.add(vuid);
                    }
                }
                if (members.size() + 1 > CAPACITY) {
                    return rsp.setErrorCode(TOO_MANY).build().toByteArray();
                }
                Group g = create(0, me, members, req.getGroupName(), req.getBgcolor());
                return rsp.setErrorCode(0).setGroupId(g.id).build().toByteArray();
            }
            case "voip.group.update": {
                UpdateGroupRequest req = UpdateGroupRequest.parseFrom(data);
                Group g = mGroups.get(req.getGroupId());
                int code = g == null ? NO_GROUP : !g.members.contains(me) ? NOT_MEMBER : 0;
                if (code == 0) {
                    ChangeNamePush.Builder push = ChangeNamePush.newBuilder().setGroupId(g.id);
                    if (req.hasGroupName()) {
                        g.name = req.getGroupName();
                        push.setGroupName(g.name);
                    }
                    if (req.hasBgcolor()) {
                        g.bgcolor = req.getBgcolor();
                        push.setBgcolor(g.bgcolor);
                    }
                    g.updateTime = System.currentTimeMillis();
                    for (long vuid : g.members) {
                        if (vuid != me) {
                            mServer.push(vuid, "voip.group.update", push.build().toByteArray());
                        }
                    }
                }
                return UpdateGroupResponse.newBuilder().setErrorCode(code).build().toByteArray();
            }
            case "voip.group.leave": {
                ChangeMemberRequest req = ChangeMemberRequest.parseFrom(data);
                Group g = mGroups.get(req.getGroupId());
                int code = g == null ? NO_GROUP : !g.members.contains(me) ? NOT_MEMBER : 0;
                if (code == 0) {
                    // Only oneself can leave; the admin's place goes to the next member.
                    g.members.remove(me);
                    if (g.admin == me && !g.members.isEmpty()) {
                        g.admin = g.members.iterator().next();
                    }
                    g.updateTime = System.currentTimeMillis();
                    if (g.members.isEmpty()) {
                        mGroups.remove(g.id);
                    } else {
                        pushMembers(g, "voip.group.leave", me);
                    }
                }
                return UpdateGroupResponse.newBuilder().setErrorCode(code).build().toByteArray();
            }
            case "voip.group.query": {
                Group g = mGroups.get(QueryGroupRequest.parseFrom(data).getGroupId());
                if (g == null || !g.members.contains(me)) {
                    return QueryGroupUserResponse.newBuilder().setErrorCode(g == null ? NO_GROUP : NOT_MEMBER)
                            .build().toByteArray();
                }
                return QueryGroupUserResponse.newBuilder().setErrorCode(0).setGroupName(g.name)
                        .setGroupCapacity(CAPACITY).addAllUser(users(g)).setAdminVuid(g.admin)
                        .setBgcolor(g.bgcolor).build().toByteArray();
            }
            case "voip.group.querybasic": {
                Group g = mGroups.get(QueryGroupRequest.parseFrom(data).getGroupId());
                if (g == null) {
                    return QueryGroupBasicResponse.newBuilder().setErrorCode(NO_GROUP).build().toByteArray();
                }
                return QueryGroupBasicResponse.newBuilder().setErrorCode(0).setGroupName(g.name)
                        .setGroupCapacity(CAPACITY).setGroupSize(g.members.size()).setBgcolor(g.bgcolor)
                        .build().toByteArray();
            }
            case "voip.group.querygroups": {
                QueryGroupsResponse.Builder rsp = QueryGroupsResponse.newBuilder().setErrorCode(0);
                for (long id : QueryGroupsRequest.parseFrom(data).getGroupIdList()) {
                    Group g = mGroups.get(id);
                    if (g != null && g.members.contains(me)) {
                        rsp.addGroups(info(g));
                    }
                }
                return rsp.build().toByteArray();
            }
            case "voip.group.querydelta": {
                QueryDeltaGroupsRequest req = QueryDeltaGroupsRequest.parseFrom(data);
                QueryDeltaGroupsResponse.Builder rsp = QueryDeltaGroupsResponse.newBuilder().setErrorCode(0);
                long last = req.getLastUpdateTime();
                int max = req.getPageSize() > 0 ? req.getPageSize() : Integer.MAX_VALUE;
                List<Group> changed = new ArrayList<>();
                for (Group g : mGroups.values()) {
                    if (g.members.contains(me) && g.updateTime > req.getLastUpdateTime()) {
                        changed.add(g);
                    }
                }
                changed.sort((a, b) -> Long.compare(a.updateTime, b.updateTime));
                for (Group g : changed.subList(0, Math.min(max, changed.size()))) {
                    rsp.addGroups(info(g));
                    last = Math.max(last, g.updateTime);
                }
                return rsp.setLastUpdateTime(last).build().toByteArray();
            }
            case "voip.group.ackdelta":
            case "voip.group.pushack":
                // The client keeps its own time stamp; nothing is resent here, so the ack only answers.
                return UpdateGroupResponse.newBuilder().setErrorCode(0).build().toByteArray();
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }
}
