/*
 * Checks how the phone's own calls interact with the app's call. Faking an off-hook phone state
 * during a speaking call must make the app send a cancel and go idle. While the phone stays off
 * hook, a new invite must be answered with busy and no ring, logged as a missed call, and leave
 * the app idle.
 */
package com.mi.vtalk.call;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.mi.vtalk.WithServer;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.proto.SignalProto.SignalAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The phone's own (GSM) calls: one that starts ends the app's call, and while it lasts invites get busy. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallTest extends WithServer {

    @Test
    public void phoneCallHangsUpAndKeepsTheLineBusy() throws Exception {
        CallHost.Call call = CallHost.speaking("13800000091", "13800000092");
        TelephonyManager tm = (TelephonyManager) VTalkApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow's call state stays off hook for the rest of the test, which is what keeps the
        // line busy for the second invite.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The broadcast is what the app reacts to; setting the shadow's state alone does not
        // notify it.
        VTalkApplication.getInstance().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertEquals(call.room, CallHost.push(call.peer, "voip.signal.cancel").getRoomId());
        CallHost.awaitState(CallState.IDLE);

        // Room 0 asks the server for a new room, and mode 1 is the same mode an answered incoming
        // call uses in IncomingCallTest.
        call.peer.request("voip.signal.invite", CallHost.signal(call.peer, SignalAction.INVITE, call.me.vuid, 0).setMode(1).build());
        // busy, and no ring before it
        assertEquals("voip.signal.busy", CallHost.first(call.peer, "voip.signal.ring", "voip.signal.busy").command);
        CallHost.await("the missed call in the log", 3000, () -> CallHost.lastCallState(call.peer.vuid()) == 1);
        assertEquals(CallState.IDLE, CallStateManager.getsInstance().getCallState());
        call.peer.close();
    }
}
