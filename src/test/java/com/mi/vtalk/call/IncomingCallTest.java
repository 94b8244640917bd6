package com.mi.vtalk.call;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.business.activity.SingleCallActivity;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.proto.SignalProto.SignalAction;
import com.mi.vtalk.proto.SignalProto.SignalPush;
import com.mi.vtalk.proto.SignalProto.SignalResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J2, J3 and the callee's side of J4: a call pushed by the server, answered on the call screen, ended by the peer. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest extends WithServer {

    @Test
    public void pushedCallRingsIsAnsweredAndEndedByPeer() throws Exception {
        Accounts.Account me = CallHost.signIn("13800000011");
        Peer peer = new Peer(AppHost.server(), "13800000012");
        SignalResponse invited = SignalResponse.parseFrom(peer.request("voip.signal.invite",
                CallHost.signal(peer, SignalAction.INVITE, me.vuid, 0).setMode(1).build()));
        long room = invited.getRoomId();

        SingleCallActivity call = CallHost.awaitStarted(SingleCallActivity.class);
        SignalPush ring = CallHost.push(peer, "voip.signal.ring");
        assertEquals(room, ring.getRoomId());
        assertEquals(me.vuid, ring.getFromVuid());
        CallHost.awaitState(CallState.RINGING);
        assertTrue(AppHost.visibleTexts(call.getWindow().getDecorView()).contains("138 0000 0012"));

        CallHost.tap(call, 108);
        SignalPush accept = CallHost.push(peer, "voip.signal.accept");
        assertEquals(room, accept.getRoomId());
        assertEquals(1, accept.getMode());
        CallHost.awaitState(CallState.SPEAKING);

        CallHost.send(peer, "voip.signal.cancel", CallHost.signal(peer, SignalAction.CANCEL, me.vuid, room));
        CallHost.awaitState(CallState.IDLE);
        CallHost.await("the call screen to close", 3000, call::isFinishing);
        assertEquals(2, CallHost.lastCallState(peer.vuid()));
        peer.close();
    }
}
