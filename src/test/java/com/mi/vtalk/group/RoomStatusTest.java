/*
 * Sets up a group call before this account's app is online, so the app must learn of it on sign-in
 * rather than from a live push. The server creates the account, a peer creates a group that
 * includes it and invites the group, and another member accepts so the room is live. The test then
 * signs in and waits, in order, for the missed-call thread, the main screen's group status and the
 * list row's text. Finally it joins through the chat's bar and checks both the local call state
 * and the server's record.
 */
package com.mi.vtalk.group;

import android.view.View;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.activity.SingleCallActivity;
import com.mi.vtalk.business.database.ThreadDao;
import com.mi.vtalk.business.fragment.MessageFeedsFragment;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.proto.SignalProto.SignalAction;
import com.mi.vtalk.proto.SignalProto.SignalPush;
import com.mi.vtalk.proto.SignalProto.SignalRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A call going on in a group while the app was away shows in the calls list
 * and on the group's chat, whose bar joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomStatusTest extends WithServer {

    @Test
    public void groupCallInProgressIsShownAndJoined() throws Exception {
        Peer alice = new Peer(AppHost.server(), "13800000002");
        Peer bob = new Peer(AppHost.server(), "13800000003");
        // getOrCreate registers the account on the server without signing the app in, so the group
        // can include it while the app is still offline.
        long me = AppHost.server().accounts().getOrCreate("13800000001").vuid;
        long groupId = GroupHost.peerGroup(alice, "Team", 3, me, bob.vuid());
        // Here the group id itself serves as the room id, and no callee list is given.
        alice.request("voip.signal.group_invite", SignalRequest.newBuilder().setAction(SignalAction.INVITE)
                .setSignalSeq("alice-1").setFromVuid(alice.vuid()).setRoomId(groupId).setMode(1)
                .setGroupInviteType(2).setEngine("vidyo").build());
        SignalPush invite = SignalPush.parseFrom(GroupHost.push(bob, "voip.signal.group_invite"));
        // The member's accept reuses the session id from its own invite push; the app must later
        // join with that same session id.
        bob.request("voip.signal.group_accept", SignalRequest.newBuilder().setAction(SignalAction.ACCEPT)
                .setSignalSeq("bob-1").setFromVuid(bob.vuid()).setRoomId(groupId).setSessionId(invite.getSessionId())
                .setMode(1).build());

        // The app comes online only now, after the call is already running.
        GroupHost.signInOnly("13800000001");
        GroupHost.await("the missed call's thread", () -> ThreadDao.getInstance().getThreadByTarget(groupId, 1) != null);
        MiVTalkMainActivity main = GroupHost.main();
        GroupHost.await("the room's status", () -> {
            MiVTalkMainActivity.GroupStatus status = main.getGroupStatusMap().get(groupId);
            // A status of 1 in the main screen's map for this group is the value the test waits
            // for before the list row is checked.
            return status != null && status.status == 1;
        });
        GroupHost.await("the row's note", () -> AppHost.visibleTexts(main.getWindow().getDecorView())
                .contains("Group call in progress"));

        MessageFeedsFragment.openMessageFeedsFragment(main, groupId, 1);
        // Idling lets the fragment lay out before the bar is looked up by its resource id.
        AppHost.idle(500);
        View bar = main.findViewById(2131165602);
        GroupHost.await("the group-call bar", bar::isShown);
        GroupHost.tap(bar);
        GroupHost.started(SingleCallActivity.class);
        GroupHost.await("in the call", () -> CallStateManager.getsInstance().isGroupSpeaking());
        assertEquals(groupId, CallStateManager.getsInstance().getRoomId());
        // Joining uses the room and session of the running call rather than starting a new one,
        // and the server then counts this account as in the call.
        assertEquals(invite.getSessionId(), CallStateManager.getsInstance().getSessionId());
        assertTrue(AppHost.server().family(standin.GroupCallCommands.class).isInCall(me));
        alice.close();
        bob.close();
    }
}
