/*
 * A Robolectric test of the privacy settings screen. It flips the beauty camera switch on its own
 * sub-screen and checks that the row's status text follows. It then turns on rejecting strangers
 * and has a stranger Peer invite the account twice, once with the option on and once off. invite
 * builds the INVITE signal from the peer to the account's vuid, and missedCalls counts the
 * matching call log rows. The count of 1 that carries over both invites shows that the second,
 * rung call added no missed-call row.
 */
package com.mi.vtalk.setting;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.R;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.database.CallLogDao;
import com.mi.vtalk.business.fragment.FaceBeautyFragment;
import com.mi.vtalk.business.fragment.PrivacySettingFragment;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.preference.SettingsPreferenceUtils;
import com.mi.vtalk.proto.SignalProto.AccountType;
import com.mi.vtalk.proto.SignalProto.SignalAction;
import com.mi.vtalk.proto.SignalProto.SignalRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrivacySettingTest extends WithServer {

    /**
     * The beauty camera switch (on its own screen) and "reject calls from strangers", which keeps a
     * stranger's call silent (a missed call, no ring, no busy); off, it rings.
     */
    @Test
    public void rejectingStrangersSilencesTheirCalls() throws Exception {
        MiVTalkMainActivity main = Me.signedIn("13800000021");
        Fragment privacy = Me.openRow(main, R.id.settings);
        // The message passed to assertTrue is the fragment's string form, so a wrong screen is
        // named when the assertion fails.
        assertTrue(String.valueOf(privacy), privacy instanceof PrivacySettingFragment);
        // the beauty camera's switch is on its own screen; the row shows its state
        TextView beauty = (TextView) privacy.getView().findViewById(R.id.privacy_face_beauty_status_text);
        // The row starts at setting_item_on, so the click on the sub-screen below turns the switch
        // off.
        assertEquals(main.getString(R.string.setting_item_on), beauty.getText().toString());
        Thread.sleep(550);
        privacy.getView().findViewById(R.id.view_set_item_face_beauty).performClick();
        AppHost.idle(600);
        Fragment camera = Me.top(main);
        assertTrue(String.valueOf(camera), camera instanceof FaceBeautyFragment);
        ((CompoundButton) camera.getView().findViewById(R.id.face_beauty)).performClick();
        // beauty is the TextView fetched before the sub-screen opened and is read while that
        // screen is still on top, so this proves the privacy row was updated as the switch
        // changed.
        assertEquals(main.getString(R.string.setting_item_off), beauty.getText().toString());
        main.onBackPressed();
        AppHost.idle(600);
        // Reference equality: going back must return to the very same PrivacySettingFragment
        // instance, not a new one.
        assertTrue(Me.top(main) == privacy);

        CompoundButton toggle = (CompoundButton) privacy.getView().findViewById(R.id.reject_stranger_toggle_btn);
        // Rejecting strangers starts off; one click turns it on, and SettingsPreferenceUtils must
        // report the new state at once.
        assertFalse(toggle.isChecked());
        toggle.performClick();
        assertTrue(SettingsPreferenceUtils.getStateStrangerCall());

        try (Peer stranger = new Peer(AppHost.server(), "13900000021")) {
            invite(stranger, "s1");
            // The rejected call must leave exactly one row for the stranger's vuid with call_state
            // 1.
            Me.await("missed call", 5000, () -> missedCalls(stranger.vuid()) == 1);
            // Neither a ring nor a busy signal may reach the stranger within a second; assertNull
            // needs awaitFirst to give nothing.
            assertNull(stranger.awaitFirst(1000, "voip.signal.ring", "voip.signal.busy"));
            // The rejected call must also leave the app's call state idle.
            assertTrue(CallStateManager.getsInstance().isIdle());

            toggle.performClick();
            assertFalse(SettingsPreferenceUtils.getStateStrangerCall());
            invite(stranger, "s2");
            assertNotNull(stranger.awaitPush("voip.signal.ring", 5000));
            // The count is still the 1 left by the rejected call.
            assertEquals(1, missedCalls(stranger.vuid()));
        }
    }

    private static void invite(Peer from, String seq) throws Exception {
        // Sends, as the peer's voip.signal.invite request, an INVITE from the peer's vuid to the
        // account's vuid, addressed with AccountType.VUID and mode 1. seq keeps the two invites
        // apart, e.g. "s1" and "s2".
        from.request("voip.signal.invite", SignalRequest.newBuilder().setAction(SignalAction.INVITE)
                .setSignalSeq(seq).setFromVuid(from.vuid()).setToId(String.valueOf(Me.sAccount.vuid))
                .setToAccountType(AccountType.VUID).setMode(1).build());
    }

    private static int missedCalls(long vuid) {
        // Selects the rows whose voip_id is the given vuid, bound as a string, and whose
        // call_state is 1, which this test takes as missed calls; only the row count is used.
        Cursor c = CallLogDao.getInstance().query(CallLogDao.FULL_PROJECTION, "voip_id=? AND call_state=1",
                new String[] {String.valueOf(vuid)}, null);
        try {
            return c.getCount();
        } finally {
            // Closed in finally, so the cursor is released even if getCount throws.
            c.close();
        }
    }
}
