/*
 * Checks that a call which ended on the server while this side is speaking also ends here, driven
 * only by the in-call heartbeat. A peer in a speaking call sends a late busy and acknowledges its
 * push. The test then waits for the app's call state to return to idle and for the call screen to
 * finish.
 */
package com.mi.vtalk.call;

import com.mi.vtalk.WithServer;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.proto.SignalProto.SignalAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-call heartbeat, and the call ending when its answer says the room has ended. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest extends WithServer {

    @Test
    public void heartbeatAnsweredRoomEndedEndsTheCall() throws Exception {
        // Both sides start already connected and speaking, so the busy below arrives during a live
        // call rather than during ringing.
        CallHost.Call call = CallHost.speaking("13800000021", "13800000022");
        // The peer's late busy ends the room on the server; the app, speaking, ignores the busy push
        // and learns it from its next heartbeat (the one the in-call timer sends every 10 s).
        CallHost.send(call.peer, "voip.signal.busy", CallHost.signal(call.peer, SignalAction.BUSY, call.me.vuid, call.room));
        // Waiting for the peer's push acknowledgement makes sure the server has handled the busy
        // before the clock starts on the heartbeat wait.
        CallHost.push(call.peer, "voip.signal.push_ack");
        // 15000 ms leaves room for one 10 s heartbeat interval plus its round trip; a shorter
        // limit could expire before the next heartbeat is sent.
        CallHost.await("the next heartbeat to end the call", 15000,
                () -> CallStateManager.getsInstance().getCallState() == CallState.IDLE);
        CallHost.await("the call screen to close", 3000, call.screen::isFinishing);
        // The peer's connection is closed only after every assertion has passed.
        call.peer.close();
    }
}
