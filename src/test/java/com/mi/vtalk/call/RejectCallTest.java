/*
 * Checks that refusing a ringing call sends the peer a cancel for that room, returns the app to
 * idle, closes the call screen and logs the call with state 3.
 */
package com.mi.vtalk.call;

import com.mi.vtalk.WithServer;
import com.mi.vtalk.controller.CallState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Refusing a ringing call cancels it at the peer and logs it as declined. */
@RunWith(RobolectricTestRunner.class)
public class RejectCallTest extends WithServer {

    @Test
    public void refusedCallIsCancelledAndLoggedDeclined() throws Exception {
        // The call is left ringing, so the tap below refuses it rather than hanging up.
        CallHost.Call call = CallHost.ringing("13800000081", "13800000082", false);

        // After this tap the peer must receive a cancel carrying the call's room.
        CallHost.tap(call.screen, 106);
        assertEquals(call.room, CallHost.push(call.peer, "voip.signal.cancel").getRoomId());
        CallHost.awaitState(CallState.IDLE);
        CallHost.await("the call screen to close", 3000, call.screen::isFinishing);
        // State 3 is the declined value, apart from the 1 for missed and the 2 for answered calls.
        assertEquals(3, CallHost.lastCallState(call.peer.vuid()));
        call.peer.close();
    }
}
