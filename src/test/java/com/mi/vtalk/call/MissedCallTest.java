package com.mi.vtalk.call;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.business.activity.SingleCallActivity;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.proto.SignalProto.SignalAction;
import com.mi.vtalk.proto.SignalProto.SignalResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

import static org.junit.Assert.assertEquals;

/** J4, the caller giving up: a call cancelled while it rings closes the screen and is logged as missed. */
@RunWith(RobolectricTestRunner.class)
public class MissedCallTest extends WithServer {

    @Test
    public void callCancelledWhileRingingIsMissed() throws Exception {
        Accounts.Account me = CallHost.signIn("13800000141");
        Peer peer = new Peer(AppHost.server(), "13800000142");
        long room = SignalResponse.parseFrom(peer.request("voip.signal.invite",
                CallHost.signal(peer, SignalAction.INVITE, me.vuid, 0).setMode(1).build())).getRoomId();
        SingleCallActivity call = CallHost.awaitStarted(SingleCallActivity.class);
        CallHost.awaitState(CallState.RINGING);

        CallHost.send(peer, "voip.signal.cancel", CallHost.signal(peer, SignalAction.CANCEL, me.vuid, room));
        CallHost.awaitState(CallState.IDLE);
        CallHost.await("the call screen to close", 3000, call::isFinishing);
        assertEquals(1, CallHost.lastCallState(peer.vuid()));
        peer.close();
    }
}
