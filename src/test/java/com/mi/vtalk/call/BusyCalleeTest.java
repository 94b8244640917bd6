/*
 * Checks the busy case of an outgoing call and the recall that follows. A second peer is put into
 * a call with the callee before the app calls, so the server answers the app with busy. The call
 * screen must then offer the recall button. Once the other call is cancelled, the recall must send
 * a fresh audio invite.
 */
package com.mi.vtalk.call;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.R;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.activity.SingleCallActivity;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.proto.SignalProto.SignalAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A call to a callee busy in another call (the busy push comes before the invite's answer),
 * then called again from the recall panel once that call is over.
 */
@RunWith(RobolectricTestRunner.class)
public class BusyCalleeTest extends WithServer {

    @Test
    public void busyCalleeGetsTheRecallPanelAndIsCalledAgain() throws Exception {
        CallHost.signIn("13800000103");
        // Two server-side peers: the one the app calls, and one that keeps it busy.
        Peer busy = new Peer(AppHost.server(), "13800000104");
        Peer other = new Peer(AppHost.server(), "13800000105");
        // the callee is in a call with someone else
        other.request("voip.signal.invite", CallHost.signal(other, SignalAction.INVITE,
                busy.vuid(), 0).setMode(1).build());
        // `SignIn.sLogin` serves as the starting context, as it does for the call buttons.
        MakeCallController.callToUser(UserCache.getInstance().getUserByVoipIdAndNew(busy.vuid(), busy.account.phone), false, SignIn.sLogin);
        SingleCallActivity call = CallHost.awaitStarted(SingleCallActivity.class);
        // BUSY is reached only because the invite above already left the callee in a call.
        CallHost.awaitState(CallState.BUSY);
        // The recall panel is checked through the button text it shows.
        assertTrue(AppHost.visibleTexts(call.getWindow().getDecorView()).contains(call.getString(R.string.call_float_recall_btn)));

        // the other call ends; calling again from the panel reaches the callee
        CallHost.send(other, "voip.signal.cancel", CallHost.signal(other, SignalAction.CANCEL, busy.vuid(), 0));
        // Waits for the cancel to reach the callee, so the callee is free before the recall is
        // tapped.
        CallHost.push(busy, "voip.signal.cancel");
        // Taps the view tagged 118 on the call screen, which is expected to send a fresh invite.
        CallHost.tap(call, 118);
        // The recall keeps the audio mode, 1, of the first call.
        assertEquals(1, CallHost.push(busy, "voip.signal.invite").getMode());
        CallHost.awaitState(CallState.INVITING);
        busy.close();
        other.close();
    }
}
