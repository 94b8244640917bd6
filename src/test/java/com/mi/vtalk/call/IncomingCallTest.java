package com.mi.vtalk.call;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.proto.SignalProto.SignalAction;
import com.mi.vtalk.proto.SignalProto.SignalPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J2, J3 and the callee's side of J4: a call pushed by the server, answered on the call screen, ended by the peer. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest extends WithServer {

    @Test
    public void pushedCallRingsIsAnsweredAndEndedByPeer() throws Exception {
        CallHost.Call call = CallHost.ringing("13800000011", "13800000012", false);
        SignalPush ring = CallHost.push(call.peer, "voip.signal.ring");
        assertEquals(call.room, ring.getRoomId());
        assertEquals(call.me.vuid, ring.getFromVuid());
        assertTrue(AppHost.visibleTexts(call.screen.getWindow().getDecorView()).contains("138 0000 0012"));

        CallHost.tap(call.screen, 108);
        SignalPush accept = CallHost.push(call.peer, "voip.signal.accept");
        assertEquals(call.room, accept.getRoomId());
        assertEquals(1, accept.getMode());
        CallHost.awaitState(CallState.SPEAKING);

        CallHost.send(call.peer, "voip.signal.cancel", CallHost.signal(call.peer, SignalAction.CANCEL, call.me.vuid, call.room));
        CallHost.awaitState(CallState.IDLE);
        CallHost.await("the call screen to close", 3000, call.screen::isFinishing);
        assertEquals(2, CallHost.lastCallState(call.peer.vuid()));
        call.peer.close();
    }
}
