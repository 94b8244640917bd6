/*
 * Creates a group on the server before the user ever signs in. Sign-in's delta query must then
 * store it with its name, colour and all three members, and record a non-zero last update time.
 * After that, a member's leave and the creator's update reach the app only as pushes. The local
 * group must follow them: the member count drops to two, the name changes, and an out-of-range
 * colour is ignored, keeping colour 3.
 */
package com.mi.vtalk.group;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.business.database.GroupDao;
import com.mi.vtalk.business.database.GroupMemberDao;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.proto.GroupProto.ChangeMemberRequest;
import com.mi.vtalk.proto.GroupProto.UpdateGroupRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * A group made while the app was away arrives with the delta query after sign-in,
 * then the member and name pushes keep it in step.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupSyncTest extends WithServer {

    @Test
    public void groupArrivesAfterSignInAndFollowsPushes() throws Exception {
        Peer alice = new Peer(AppHost.server(), "13800000002");
        Peer bob = new Peer(AppHost.server(), "13800000003");
        // getOrCreate makes the user's account exist before sign-in, so the group can list the
        // user as a member.
        long me = AppHost.server().accounts().getOrCreate("13800000001").vuid;
        long groupId = GroupHost.peerGroup(alice, "Team", 3, me, bob.vuid());

        GroupHost.signIn("13800000001");
        GroupHost.await("the group from the delta query", () -> GroupDao.getInstance().getGroupByGroupId(groupId) != null);
        Group group = GroupDao.getInstance().getGroupByGroupId(groupId);
        assertEquals("Team", group.getName());
        assertEquals(3, group.getGroupColor());
        GroupHost.await("the members", () -> GroupMemberDao.getInstance().getGroupMembersFromGroup(groupId).size() == 3);
        // A non-zero last update time shows the delta query's timestamp was kept for the next
        // sync.
        GroupHost.await("the delta time kept", () -> VTAccountManager.getInstance().getLastUpdateTime() > 0);

        // Bob leaves: the member push drops him here too.
        bob.request("voip.group.leave", ChangeMemberRequest.newBuilder().setFromVuid(bob.vuid()).setGroupId(groupId)
                .addToVuid(bob.vuid()).build());
        GroupHost.await("Bob gone", () -> GroupMemberDao.getInstance().getGroupMembersFromGroup(groupId).size() == 2);
        assertEquals(2, GroupDao.getInstance().getGroupByGroupId(groupId).getGroupMemberCount());

        // A new name is taken; a colour out of the range the app knows is not.
        alice.request("voip.group.update", UpdateGroupRequest.newBuilder().setGroupId(groupId).setGroupName("Trip")
                .setBgcolor(99).setFromVuid(alice.vuid()).build());
        GroupHost.await("the new name", () -> "Trip".equals(GroupDao.getInstance().getGroupByGroupId(groupId).getName()));
        // The colour stays at the 3 set at creation.
        assertEquals(3, GroupDao.getInstance().getGroupByGroupId(groupId).getGroupColor());
        alice.close();
        bob.close();
    }
}
