/*
 * Plays a group call from the caller's side. A peer-made group is called from its chat, both other
 * members get invite pushes, and one accepts with its own signal request, moving the call state
 * from inviting to speaking. Media arrival is simulated through GroupHost.mediaJoined. A third
 * friend is then added from inside the call, and the tagged end view brings the state back to
 * idle.
 */
package com.mi.vtalk.group;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.R;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.activity.SingleCallActivity;
import com.mi.vtalk.business.database.GroupDao;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.business.fragment.MessageFeedsFragment;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.proto.SignalProto.SignalAction;
import com.mi.vtalk.proto.SignalProto.SignalPush;
import com.mi.vtalk.proto.SignalProto.SignalRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A group call from the caller's side: a saved group called from its chat, then one more person added. */
@RunWith(RobolectricTestRunner.class)
public class GroupCallTest extends WithServer {

    @Test
    public void savedGroupIsCalledAndAFriendAdded() throws Exception {
        Peer alice = new Peer(AppHost.server(), "13800000002");
        Peer bob = new Peer(AppHost.server(), "13800000003");
        Peer carol = new Peer(AppHost.server(), "13800000004");
        MiVTalkMainActivity main = GroupHost.signIn("13800000001");
        long me = AppHost.server().accounts().byPhone("13800000001").vuid;
        UserDao.getInstance().bulkInsert(Arrays.asList(GroupHost.friend(alice, "Alice"),
                GroupHost.friend(bob, "Bob"), GroupHost.friend(carol, "Carol")));
        long groupId = GroupHost.peerGroup(alice, "", 2, me, bob.vuid());
        GroupHost.await("the pushed group", () -> GroupDao.getInstance().getGroupByGroupId(groupId) != null);

        MessageFeedsFragment.openMessageFeedsFragment(main, groupId, 1);
        AppHost.idle(500);
        // Taps the chat's call button, which is found by its raw resource id.
        GroupHost.tap(main.findViewById(2131165614));
        // The call screen is launched here from the intent the app recorded as started.
        SingleCallActivity call = GroupHost.started(SingleCallActivity.class);
        SignalPush invite = SignalPush.parseFrom(GroupHost.push(alice, "voip.signal.group_invite"));
        assertEquals(groupId, invite.getRoomId());
        // An invite for a whole saved group carries type 2, while the member added later gets 4.
        assertEquals(2, invite.getGroupInviteType());
        assertEquals(1, invite.getMode());
        // Bob must be invited too, but only the arrival of his push is required.
        GroupHost.push(bob, "voip.signal.group_invite");
        GroupHost.await("inviting", () -> CallStateManager.getsInstance().getCallState() == CallState.GROUP_INVITING);

        // Alice's accept reuses the room id and session id from her own invite, with the same mode
        // 1.
        alice.request("voip.signal.group_accept", SignalRequest.newBuilder().setAction(SignalAction.ACCEPT)
                .setSignalSeq("alice-1").setFromVuid(alice.vuid()).setRoomId(groupId).setSessionId(invite.getSessionId())
                .setMode(1).build());
        GroupHost.await("speaking", () -> CallStateManager.getsInstance().isGroupSpeaking());
        // Alice's name appears on the call screen only after her media join is reported.
        GroupHost.mediaJoined(alice.vuid());
        GroupHost.await("Alice shown", () -> AppHost.visibleTexts(call.getWindow().getDecorView()).contains("Alice"));

        // The add button picks Carol from the friends not yet in the call.
        GroupHost.tap(AppHost.tagged(call.getWindow().getDecorView(), 122));
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's add item opens the friend list inside the call activity.
        GroupHost.tap(add.findViewById(R.id.dsa_add));
        ListView list = (ListView) call.findViewById(R.id.friend_list);
        GroupHost.tapUser(list, "Carol");
        // As with the chooser, the confirm button sits in the title bar of the latest popup
        // window.
        PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GroupHost.tap(bar.getContentView().findViewById(R.id.title_right_btn));
        SignalPush added = SignalPush.parseFrom(GroupHost.push(carol, "voip.signal.group_invite"));
        assertEquals(groupId, added.getRoomId());
        assertEquals(4, added.getGroupInviteType());
        // Adding a member leaves the call in the speaking state.
        assertTrue(CallStateManager.getsInstance().isGroupSpeaking());

        // Tapping the view tagged 106 ends the call: Alice gets a cancel push and the state
        // returns to idle.
        GroupHost.tap(AppHost.tagged(call.getWindow().getDecorView(), 106));
        GroupHost.push(alice, "voip.signal.group_cancel");
        GroupHost.await("idle", () -> CallStateManager.getsInstance().isIdle());
        alice.close();
        bob.close();
        carol.close();
    }
}
