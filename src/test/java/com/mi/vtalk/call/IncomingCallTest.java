/*
 * Drives incoming calls from the peer's side. The server pushes a ring and the callee's screen
 * shows the caller's formatted number. The first test answers the call and checks the accept and
 * the call-log state when the peer cancels. The second test checks that a ringing call still
 * vibrates, and shows no toast, when the ring tones have not been unzipped yet. Each call ends
 * with a cancel from the peer, then waits for the idle state and for the screen to close.
 */
package com.mi.vtalk.call;

import android.content.Context;
import android.os.Vibrator;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import standin.Accounts;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.preference.VoipPreferenceUtils;
import com.mi.vtalk.proto.SignalProto.SignalAction;
import com.mi.vtalk.proto.SignalProto.SignalPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A call pushed by the server, answered on the call screen, ended by the peer. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest extends WithServer {

    @Test
    public void pushedCallRingsIsAnsweredAndEndedByPeer() throws Exception {
        // Signs in the first number and leaves the second as the peer that has just invited it,
        // with the call screen ringing.
        CallHost.Call call = CallHost.ringing("13800000011", "13800000012", false);
        // The ring the app sends back must name the same room and come from the signed-in
        // account's vuid.
        SignalPush ring = CallHost.push(call.peer, "voip.signal.ring");
        assertEquals(call.room, ring.getRoomId());
        assertEquals(call.me.vuid, ring.getFromVuid());
        // The caller shows as "138 0000 0012", the peer's number split 3-4-4.
        assertTrue(AppHost.visibleTexts(call.screen.getWindow().getDecorView()).contains("138 0000 0012"));

        // After this tap on the ringing screen, the peer must receive an accept for the same room.
        CallHost.tap(call.screen, 108);
        SignalPush accept = CallHost.push(call.peer, "voip.signal.accept");
        assertEquals(call.room, accept.getRoomId());
        // The accept carries mode 1.
        assertEquals(1, accept.getMode());
        CallHost.awaitState(CallState.SPEAKING);

        // An answered call ended by the peer is logged with state 2, unlike the 1 that
        // MissedCallTest expects when the cancel comes while ringing.
        CallHost.send(call.peer, "voip.signal.cancel", CallHost.signal(call.peer, SignalAction.CANCEL, call.me.vuid, call.room));
        CallHost.awaitState(CallState.IDLE);
        CallHost.await("the call screen to close", 3000, call.screen::isFinishing);
        assertEquals(2, CallHost.lastCallState(call.peer.vuid()));
        call.peer.close();
    }

    @Test
    public void callRingingBeforeTheTonesAreUnzippedStillVibrates() throws Exception {
        // The account is signed in before the preference is changed, so the "not unzipped" flag is
        // the one in force when the call rings.
        Accounts.Account me = CallHost.signIn("13800000013");
        // as just after install or a tone update: the tone files are not unzipped yet
        VoipPreferenceUtils.setSettingBoolean(VTalkApplication.getInstance(), "preference_unzip_tone_file", false);
        CallHost.Call call = CallHost.ringing(me, "13800000014", false);
        // Runs the main looper for 500 ms so the ringing code can start the vibrator.
        AppHost.idle(500);
        Vibrator vibrator = (Vibrator) VTalkApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue("the phone vibrates", shadowOf(vibrator).isVibrating());
        // A count of zero shows that the missing tone files did not surface as an error toast.
        assertEquals("no unzip-failure toast", 0, ShadowToast.shownToastCount());

        CallHost.send(call.peer, "voip.signal.cancel", CallHost.signal(call.peer, SignalAction.CANCEL, call.me.vuid, call.room));
        CallHost.awaitState(CallState.IDLE);
        CallHost.await("the call screen to close", 3000, call.screen::isFinishing);
        call.peer.close();
    }
}
