/*
 * Checks that the engine settings the server hands out at login choose the engine of the next
 * call. With an engine ratio of 0 set on the server, an outgoing video call must invite on "agora"
 * in mode 2.
 */
package com.mi.vtalk.call;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.activity.SingleCallActivity;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.preference.VoipPreferenceUtils;
import com.mi.vtalk.proto.SignalProto.SignalPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ConfigCommands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The engine settings and ratio the server hands out at login decide the engine of the next call. */
@RunWith(RobolectricTestRunner.class)
public class EngineConfigTest extends WithServer {

    @Test
    public void serverRatioOfNoneSendsTheCallOnAgora() throws Exception {
        // The ratio is set before sign-in, since the server hands it out at login.
        AppHost.server().family(ConfigCommands.class).setEngineRatio(0f);
        CallHost.signIn("13800000061");
        Peer peer = new Peer(AppHost.server(), "13800000062");
        // The call is placed only after the app has stored the engine settings; otherwise the
        // call's engine would not follow them.
        CallHost.await("the engine settings", 3000, VoipPreferenceUtils::getHasEngineConfig);

        MakeCallController.callToUser(UserCache.getInstance().getUserByVoipIdAndNew(peer.vuid(), peer.account.phone),
                true, SignIn.sLogin);
        CallHost.awaitStarted(SingleCallActivity.class);
        SignalPush invite = CallHost.push(peer, "voip.signal.invite");
        // The engine is read from the invite the server forwards to the peer, not from app state.
        assertEquals("agora", invite.getEngine());
        assertEquals(2, invite.getMode());
        peer.close();
    }
}
