/*
 * Exercises the main screen's friend chooser against the server. Two chosen friends make a server
 * group with the user as admin. One chosen friend makes only a private chat thread. A friend who
 * has blacklisted the user is left out of a new group both on the server and locally. Friends are
 * inserted straight into the user table instead of coming from a contacts match.
 */
package com.mi.vtalk.group;

import android.widget.ListView;
import android.widget.PopupWindow;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.R;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.database.GroupDao;
import com.mi.vtalk.business.database.GroupMemberDao;
import com.mi.vtalk.business.database.ThreadDao;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.view.VoipTabHost;
import com.mi.vtalk.proto.GroupProto.ChangeMemPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A group chat made of friends chosen on the main screen, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest extends WithServer {

    @Test
    public void chosenFriendsBecomeAGroupChatAndOneFriendAPrivateChat() throws Exception {
        Peer alice = new Peer(AppHost.server(), "13800000002");
        Peer bob = new Peer(AppHost.server(), "13800000003");
        Peer carol = new Peer(AppHost.server(), "13800000004");
        Peer dave = new Peer(AppHost.server(), "13800000005");
        MiVTalkMainActivity main = GroupHost.signIn("13800000001");
        long me = AppHost.server().accounts().byPhone("13800000001").vuid;
        // The chooser lists friends from the user table, so these rows are all it needs to offer
        // them.
        UserDao.getInstance().bulkInsert(Arrays.asList(GroupHost.friend(alice, "Alice"),
                GroupHost.friend(bob, "Bob"), GroupHost.friend(carol, "Carol"), GroupHost.friend(dave, "Dave")));
        ((VoipTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(0);
        // Lets the tab switch settle before chooser taps the floating button.
        AppHost.idle(300);

        ListView list = chooser(main);
        GroupHost.tapUser(list, "Alice");
        GroupHost.tapUser(list, "Bob");
        confirm();
        // Alice is a member, so she receives the create push; its group id is used for every later
        // lookup.
        ChangeMemPush push = ChangeMemPush.parseFrom(GroupHost.push(alice, "voip.group.create"));
        long groupId = push.getGroupId();
        // Compared as sets, so the order of the server's member list does not matter.
        assertEquals(new HashSet<>(Arrays.asList(me, alice.vuid(), bob.vuid())),
                new HashSet<>(AppHost.server().family(standin.GroupCommands.class).members(groupId)));
        assertEquals(me, push.getAdminVuid());
        // Threads are keyed by target and type: 1 with the group id here, 0 with a friend's voip
        // id for the private chat below.
        GroupHost.await("the group stored", () -> ThreadDao.getInstance().getThreadByTarget(groupId, 1) != null);
        Group group = GroupDao.getInstance().getGroupByGroupId(groupId);
        assertEquals(3, group.getGroupMemberCount());
        assertEquals(3, GroupMemberDao.getInstance().getGroupMembersFromGroup(groupId).size());
        // The default name joins the other members' names with an ideographic comma and leaves the
        // user out.
        assertEquals("Alice、Bob", group.getDefaultGroupName());
        // The chat title shows the member count in this spaced, bracketed form.
        GroupHost.await("the group's chat", () -> AppHost.visibleTexts(main.getWindow().getDecorView()).contains("( 3 )"));

        // One friend (two ids with my own) makes no group on the server, only a private chat.
        list = chooser(main);
        GroupHost.tapUser(list, "Carol");
        confirm();
        GroupHost.await("the private chat", () -> ThreadDao.getInstance().getThreadByTarget(carol.vuid(), 0) != null);
        // No create push within 500 ms counts as no server group having been made.
        assertNull(carol.awaitPush("voip.group.create", 500));
        assertEquals(1, GroupDao.getInstance().getAllGroups().size());

        // A friend who blocked me is left out of the group, here and on the server.
        dave.account.blacklist.put(me, System.currentTimeMillis());
        list = chooser(main);
        GroupHost.tapUser(list, "Alice");
        GroupHost.tapUser(list, "Dave");
        confirm();
        long second = ChangeMemPush.parseFrom(GroupHost.push(alice, "voip.group.create")).getGroupId();
        assertNull(dave.awaitPush("voip.group.create", 500));
        GroupHost.await("the second group stored", () -> GroupDao.getInstance().getGroupByGroupId(second) != null);
        // Two members: the user and Alice, with Dave dropped.
        assertEquals(2, GroupDao.getInstance().getGroupByGroupId(second).getGroupMemberCount());
        assertNull(GroupMemberDao.getInstance().getGroupMember(second, dave.vuid()));
        alice.close();
        bob.close();
        carol.close();
        dave.close();
    }

    /** The main screen's floating button on the calls tab opens the friend chooser. */
    private static ListView chooser(MiVTalkMainActivity main) throws Exception {
        GroupHost.tap(main.findViewById(R.id.floating_btn));
        ListView list = (ListView) main.findViewById(R.id.friend_list);
        assertNotNull("no friend chooser", list);
        return list;
    }

    /**
     * The confirm button lives in a popup window's title bar, not in the activity's views. The
     * latest popup is therefore fetched from the application's shadow and must be showing before
     * its right button is tapped.
     */
    private static void confirm() throws Exception {
        PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(bar.isShowing());
        GroupHost.tap(bar.getContentView().findViewById(R.id.title_right_btn));
    }
}
