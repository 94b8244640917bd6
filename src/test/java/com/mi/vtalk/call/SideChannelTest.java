/*
 * Checks the in-call event_notify channel both ways. The app must send its OS and app versions.
 * The peer's versions, sent back, must reach the live call log and stay in the stored log after
 * hang-up.
 */
package com.mi.vtalk.call;

import com.mi.vtalk.WithServer;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.proto.SignalProto.SignalAction;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The in-call side channel (event_notify) both ways. */
@RunWith(RobolectricTestRunner.class)
public class SideChannelTest extends WithServer {

    @Test
    public void basicInfoGoesBothWays() throws Exception {
        CallHost.Call call = CallHost.speaking("13800000031", "13800000032");
        JSONObject mine = new JSONObject();
        // Up to five pushes are read, because the version report may come after the network
        // reports sent on the same channel.
        for (int i = 0; i < 5 && !mine.has("os_version"); i++) {
            // the app also reports its network on this channel
            mine = new JSONObject(CallHost.push(call.peer, "voip.signal.event_notify").getClientPassThrough());
        }
        // The JSON is the failure message, so a miss shows what the app did send.
        assertTrue(mine.toString(), mine.has("os_version") && mine.has("app_version"));

        JSONObject theirs = new JSONObject().put("os_version", "PeerOS 7").put("app_version", "9.9.1");
        CallHost.send(call.peer, "voip.signal.event_notify", CallHost.signal(call.peer, SignalAction.EVENT_NOTIFY,
                call.me.vuid, call.room).setClientPassThrough(theirs.toString()));
        // The live call log must hold the peer's data before hang-up, or it would have nothing to
        // write into the stored log.
        CallHost.await("the peer's info in the call log", 3000, () -> CallStateManager.getsInstance().getCallLog()
                .getExtraData().toJSONString().contains("PeerOS 7"));
        // After this tap the app is expected to reach idle, which writes the stored call log
        // checked below.
        CallHost.tap(call.screen, 106);
        CallHost.awaitState(CallState.IDLE);
        // The stored log is read back by the peer's vuid, and its extra text must still hold the
        // peer's app version.
        CallHost.await("the call log to keep the peer's version", 3000,
                () -> CallHost.lastCallExtra(call.peer.vuid()).contains("9.9.1"));
        call.peer.close();
    }
}
