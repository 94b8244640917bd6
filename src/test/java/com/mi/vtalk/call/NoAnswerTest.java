/*
 * Drives an outgoing call whose callee is connected but never rings or answers. The call moves
 * from inviting to inviting-ring after 8 s, then to timeout after another 45 s, when the recall
 * panel appears. A tap on the panel must send the callee a cancel for the same room and log state
 * 4.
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * An outgoing call's timers: an invite the callee never rings for goes on to ringing after 8 s, times out after
 * 45 s more on the recall panel, and closing the panel cancels the call at the callee.
 */
@RunWith(RobolectricTestRunner.class)
public class NoAnswerTest extends WithServer {

    @Test
    public void unansweredCallTimesOut() throws Exception {
        CallHost.signIn("13800000151");
        Peer peer = new Peer(AppHost.server(), "13800000152");
        // The user entry is looked up or created from the peer's vuid and phone, so no contact
        // list is needed to place the call.
        MakeCallController.callToUser(UserCache.getInstance().getUserByVoipIdAndNew(peer.vuid(), peer.account.phone),
                false, SignIn.sLogin);
        SingleCallActivity call = CallHost.awaitStarted(SingleCallActivity.class);
        // The room id is taken from the invite the peer receives, so the later cancel can be
        // checked against it.
        long room = CallHost.push(peer, "voip.signal.invite").getRoomId();
        CallHost.awaitState(CallState.INVITING);

        // 8500 ms passes the 8 s invite timer with 500 ms to spare.
        AppHost.idle(8500);
        CallHost.awaitState(CallState.INVITING_RING);
        // 45500 ms passes the 45 s ringing timeout with the same margin.
        AppHost.idle(45500);
        CallHost.awaitState(CallState.CALL_TIMEOUT);
        // The recall button's text must be among the visible texts before the tap below can hit
        // the panel.
        CallHost.await("the recall button", 3000, () ->
                AppHost.visibleTexts(call.getWindow().getDecorView()).contains(call.getString(R.string.call_float_recall_btn)));

        CallHost.tap(call, 135);
        assertEquals(room, CallHost.push(peer, "voip.signal.cancel").getRoomId());
        CallHost.awaitState(CallState.IDLE);
        // The timed-out call is logged with state 4.
        assertEquals(4, CallHost.lastCallState(peer.vuid()));
        peer.close();
    }
}
