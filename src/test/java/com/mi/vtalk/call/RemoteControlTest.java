/*
 * Runs remote control over the in-call info channel, one way and then the other. The peer first
 * learns that this phone cannot share and why. This phone learns that the peer can share. The app
 * then invites, is accepted, acks, controls, and returns to idle on cancel. Last, the peer's own
 * invite is refused with the same reason code.
 */
package com.mi.vtalk.call;

import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.controller.RemoteControlManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Remote control from the controller's side: asking the peer (whose phone can share its screen) for remote
 * control, controlling once it accepts, back to the call when it stops. This phone cannot share its
 * own screen (no system screenshot service), so a request to share is refused with that reason.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest extends WithServer {

    @Test
    public void controlsThePeersScreenAndRefusesToShareItsOwn() throws Exception {
        CallHost.Call call = CallHost.speaking("13800000111", "13800000112");
        // The first remote_control info the app sends announces that it cannot share, with
        // REASON_MIMOJI as the code.
        assertEquals(RemoteControlManager.REASON_MIMOJI, CallHost.passInfo(call.peer, "remote_control").getInt("remote_control_code"));
        CallHost.passInfo(call, new JSONObject().put("remote_control", "support_info").put("remote_control_code", 1));
        // Support code 1 from the peer has to be recorded before the button below can offer remote
        // control.
        CallHost.await("the peer's support", 3000, () -> RemoteControlManager.getInstance().getRemoteSupportCode() == 1);

        call.screen.findViewById(R.id.screen_btn).performClick();
        // The button opens a choice, and this tap picks the option that sends the peer a
        // controller_invite.
        CallHost.tap(call.screen, 130);
        assertEquals("controller_invite", CallHost.passInfo(call.peer, "remote_control").getString("remote_control"));
        CallHost.passInfo(call, new JSONObject().put("remote_control", "accept"));
        // The app must answer the peer's accept with accept_ack before it enters controlling.
        assertEquals("accept_ack", CallHost.passInfo(call.peer, "remote_control").getString("remote_control"));
        CallHost.await("controlling", 3000, RemoteControlManager.getInstance()::isControlling);
        CallHost.passInfo(call, new JSONObject().put("remote_control", "cancel"));
        CallHost.await("back to the call", 3000, RemoteControlManager.getInstance()::isIdle);

        // The roles are now reversed: the peer asks to control this phone.
        CallHost.passInfo(call, new JSONObject().put("remote_control", "controller_invite"));
        JSONObject refused = CallHost.passInfo(call.peer, "remote_control");
        assertEquals("cancel", refused.getString("remote_control"));
        // The refusal carries the same code announced at the start of the call.
        assertEquals(RemoteControlManager.REASON_MIMOJI, refused.getInt("remote_control_code"));
        call.peer.close();
    }
}
