/*
 * Checks the case where the caller gives up: a peer cancels while the call is still ringing. The
 * app must return to idle, close the call screen and write the peer's call-log row with state 1.
 */
package com.mi.vtalk.call;

import com.mi.vtalk.WithServer;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.proto.SignalProto.SignalAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The caller giving up: a call cancelled while it rings closes the screen and is logged as missed. */
@RunWith(RobolectricTestRunner.class)
public class MissedCallTest extends WithServer {

    @Test
    public void callCancelledWhileRingingIsMissed() throws Exception {
        // Leaves the call ringing and never answers it, which is what makes the cancel count as
        // missed.
        CallHost.Call call = CallHost.ringing("13800000141", "13800000142", false);

        CallHost.send(call.peer, "voip.signal.cancel", CallHost.signal(call.peer, SignalAction.CANCEL, call.me.vuid, call.room));
        CallHost.awaitState(CallState.IDLE);
        CallHost.await("the call screen to close", 3000, call.screen::isFinishing);
        // State 1 is the missed-call value; an answered call ended by the peer is logged as 2
        // instead (see IncomingCallTest).
        assertEquals(1, CallHost.lastCallState(call.peer.vuid()));
        call.peer.close();
    }
}
