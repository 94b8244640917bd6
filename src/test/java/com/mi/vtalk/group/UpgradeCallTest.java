/*
 * Turns a one-to-one call into a group call by adding a friend from the call screen. The test
 * starts a call from a chat, lets the callee accept so the call reaches SPEAKING, then walks the
 * add dialog, the friend list and the popup confirm button in order. It then checks the invites
 * the server pushes to both peers and the app's switch to a new group room. That room is stored as
 * a group and gets the group call view; these effects arrive asynchronously, so each one is
 * awaited.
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
import com.mi.vtalk.business.view.GroupCallView;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.proto.SignalProto.AccountType;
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
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** A friend added to a one-to-one call makes it a group call. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCallTest extends WithServer {

    @Test
    public void friendAddedToPrivateCallMakesAGroupCall() throws Exception {
        Peer alice = new Peer(AppHost.server(), "13800000002");
        Peer bob = new Peer(AppHost.server(), "13800000003");
        MiVTalkMainActivity main = GroupHost.signIn("13800000001");
        long me = AppHost.server().accounts().byPhone("13800000001").vuid;
        // Both peers are stored as friends so the added friend can be picked by name from the
        // list.
        UserDao.getInstance().bulkInsert(Arrays.asList(GroupHost.friend(alice, "Alice"), GroupHost.friend(bob, "Bob")));

        // Type 0 opens the one-to-one chat with the first peer; the view tapped next in it starts
        // the call screen.
        MessageFeedsFragment.openMessageFeedsFragment(main, alice.vuid(), 0);
        AppHost.idle(500);
        GroupHost.tap(main.findViewById(2131165614));
        SingleCallActivity call = GroupHost.started(SingleCallActivity.class);
        // The callee reads its invite push to learn the one-to-one room, then accepts into that
        // room so the call reaches SPEAKING.
        SignalPush invite = SignalPush.parseFrom(GroupHost.push(alice, "voip.signal.invite"));
        long singleRoom = invite.getRoomId();
        alice.request("voip.signal.accept", SignalRequest.newBuilder().setAction(SignalAction.ACCEPT)
                .setSignalSeq("alice-1").setFromVuid(alice.vuid()).setFromId(alice.account.phone)
                .setFromAccountType(AccountType.PHONENUMBER).setToId(String.valueOf(me))
                .setToAccountType(AccountType.VUID).setRoomId(singleRoom).setMode(1).setEngine("vidyo").build());
        GroupHost.await("speaking", () -> CallStateManager.getsInstance().getCallState() == CallState.SPEAKING);

        // The view tagged 122 opens the add dialog. Each following step needs the view the step
        // before opened: the add button, then the friend list, the friend's row, and the confirm
        // button on the popup's title bar.
        GroupHost.tap(AppHost.tagged(call.getWindow().getDecorView(), 122));
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        GroupHost.tap(add.findViewById(R.id.dsa_add));
        ListView list = (ListView) call.findViewById(R.id.friend_list);
        GroupHost.tapUser(list, "Bob");
        PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GroupHost.tap(bar.getContentView().findViewById(R.id.title_right_btn));

        // The added friend's invite has type 3, carries the old one-to-one room as its single room
        // id, and lists 3 members, as many as the accounts in this test.
        SignalPush upgrade = SignalPush.parseFrom(GroupHost.push(bob, "voip.signal.group_invite"));
        assertEquals(3, upgrade.getGroupInviteType());
        assertEquals(singleRoom, upgrade.getSingleRoomId());
        assertEquals(3, upgrade.getMembersCount());
        // The first callee is invited into the same new room, so both peers meet there.
        SignalPush toAlice = SignalPush.parseFrom(GroupHost.push(alice, "voip.signal.group_invite"));
        assertEquals(upgrade.getRoomId(), toAlice.getRoomId());
        GroupHost.await("the group call", () -> CallStateManager.getsInstance().getCallState() == CallState.GROUP_INVITING);
        long groupRoom = CallStateManager.getsInstance().getRoomId();
        assertEquals(upgrade.getRoomId(), groupRoom);
        // The group call gets a fresh room; the one-to-one room id is not reused.
        assertNotEquals(singleRoom, groupRoom);
        // Storing the room as a group and swapping the screen to a GroupCallView both happen
        // asynchronously, hence the waits rather than plain assertions.
        GroupHost.await("the room stored as a group", () -> GroupDao.getInstance().getGroupByGroupId(groupRoom) != null);
        GroupHost.await("the group call screen", () -> GroupHost.find(call.getWindow().getDecorView(), GroupCallView.class) != null);
        alice.close();
        bob.close();
    }
}
