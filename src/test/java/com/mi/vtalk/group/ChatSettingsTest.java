/*
 * Has a peer create a three-member group that includes the signed-in user, then opens that group's
 * chat settings to rename it and leave it. Each step is checked from several sides: the push
 * another member receives, the group table, and the visible screen or the server's member list.
 */
package com.mi.vtalk.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.R;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.database.GroupDao;
import com.mi.vtalk.business.fragment.MessageFeedsFragment;
import com.mi.vtalk.proto.GroupProto.ChangeMemPush;
import com.mi.vtalk.proto.GroupProto.ChangeNamePush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


import standin.GroupCommands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A group chat's settings page: rename, then leave. */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest extends WithServer {

    @Test
    public void groupIsRenamedThenLeft() throws Exception {
        Peer alice = new Peer(AppHost.server(), "13800000002");
        Peer bob = new Peer(AppHost.server(), "13800000003");
        MiVTalkMainActivity main = GroupHost.signIn("13800000001");
        long me = AppHost.server().accounts().byPhone("13800000001").vuid;
        // The group has an empty name and colour 2. The app learns of it only through the server's
        // push, hence the wait that follows.
        long groupId = GroupHost.peerGroup(alice, "", 2, me, bob.vuid());
        GroupHost.await("the pushed group", () -> GroupDao.getInstance().getGroupByGroupId(groupId) != null);

        MessageFeedsFragment.openMessageFeedsFragment(main, groupId, 1);
        // Gives the fragment time to lay out before its title button is looked up on the top
        // fragment's view.
        AppHost.idle(500);
        GroupHost.tap(GroupHost.top(main).findViewById(R.id.right_image_button));
        GroupHost.tap(main.findViewById(R.id.fragment_message_settings_group_only_area_group_name));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The padded name checks trimming: the push below must carry plain Trip.
        GroupHost.find(dialog.getWindow().getDecorView(), EditText.class).setText("  Trip  ");
        GroupHost.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        // Bob is a member other than the one editing, so his update push shows what the server
        // broadcast.
        ChangeNamePush renamed = ChangeNamePush.parseFrom(GroupHost.push(bob, "voip.group.update"));
        assertEquals(groupId, renamed.getGroupId());
        assertEquals("Trip", renamed.getGroupName());
        GroupHost.await("the new name stored", () -> "Trip".equals(GroupDao.getInstance().getGroupByGroupId(groupId).getName()));
        GroupHost.await("the new name shown", () -> AppHost.visibleTexts(main.getWindow().getDecorView()).contains("Trip"));

        GroupHost.tap(main.findViewById(R.id.fragment_message_settings_group_only_area_exitGroupText));
        GroupHost.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The leave push reaches the remaining member and reports the two members still in the
        // group.
        ChangeMemPush left = ChangeMemPush.parseFrom(GroupHost.push(bob, "voip.group.leave"));
        assertEquals(2, left.getUserCount());
        assertFalse(AppHost.server().family(GroupCommands.class).members(groupId).contains(me));
        // Leaving must remove the group from the local table too, not only from the server.
        GroupHost.await("the group gone", () -> GroupDao.getInstance().getGroupByGroupId(groupId) == null);
        alice.close();
        bob.close();
    }
}
