package com.mi.vtalk.call;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.activity.SingleCallActivity;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.proto.SignalProto.SignalAction;
import com.mi.vtalk.proto.SignalProto.SignalPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J1 and the caller's side of J4: a one-to-one audio call placed from the app to a peer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEnginePluginManager.class)
public class OutgoingCallTest extends WithServer {

    @Test
    public void audioCallRingsIsAnsweredAndHungUp() throws Exception {
        Accounts.Account me = CallHost.signIn("13800000001");
        Peer peer = new Peer(AppHost.server(), "13800000002");
        MakeCallController.callToUser(UserCache.getInstance().getUserByVoipIdAndNew(peer.vuid(), peer.account.phone),
                false, SignIn.sLogin);
        SingleCallActivity call = CallHost.awaitStarted(SingleCallActivity.class);

        SignalPush invite = CallHost.push(peer, "voip.signal.invite");
        assertEquals(me.vuid, invite.getFromVuid());
        assertEquals(1, invite.getMode());
        CallHost.awaitState(CallState.INVITING);
        assertEquals(invite.getRoomId(), CallStateManager.getsInstance().getRoomId());
        assertTrue(AppHost.visibleTexts(call.getWindow().getDecorView()).contains("138 0000 0002"));

        CallHost.send(peer, "voip.signal.ring", CallHost.signal(peer, SignalAction.RING, me.vuid, invite.getRoomId()));
        CallHost.awaitState(CallState.INVITING_RING);
        CallHost.send(peer, "voip.signal.accept", CallHost.signal(peer, SignalAction.ACCEPT, me.vuid, invite.getRoomId()).setMode(1));
        CallHost.awaitState(CallState.SPEAKING);

        CallHost.tap(call, 106);
        SignalPush cancel = CallHost.push(peer, "voip.signal.cancel");
        assertEquals(invite.getRoomId(), cancel.getRoomId());
        CallHost.awaitState(CallState.IDLE);
        CallHost.await("the call screen to close", 3000, call::isFinishing);
        assertEquals(2, CallHost.lastCallState(peer.vuid()));
        peer.close();
    }
}
