package com.mi.vtalk.call;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.preference.SettingsPreferenceUtils;
import com.mi.vtalk.proto.SignalProto.SignalAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** J2's refusal: with stranger calls blocked, a stranger's call is only logged as missed, and the caller hears no busy. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEnginePluginManager.class)
public class StrangerCallTest extends WithServer {

    @Test
    public void blockedStrangerIsLoggedMissedWithoutBusy() throws Exception {
        Accounts.Account me = CallHost.signIn("13800000121");
        SettingsPreferenceUtils.setStateStrangerCall(true);
        Peer stranger = new Peer(AppHost.server(), "13800000122");
        stranger.request("voip.signal.invite", CallHost.signal(stranger, SignalAction.INVITE, me.vuid, 0).setMode(1).build());
        CallHost.await("the missed call in the log", 5000, () -> CallHost.lastCallState(stranger.vuid()) == 1);
        assertNull(stranger.awaitPush("voip.signal.busy", 1000));
        assertNull(stranger.awaitPush("voip.signal.ring", 10));
        assertEquals(CallState.IDLE, CallStateManager.getsInstance().getCallState());
        stranger.close();
    }
}
