package com.mi.vtalk.setting;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.proto.SignalProto.AccountType;
import com.mi.vtalk.proto.SignalProto.SignalAction;
import com.mi.vtalk.proto.SignalProto.SignalRequest;
import com.mi.vtalk.signal.SignalHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateTest extends WithServer {

    /** While the phone is in a phone call, a VoIP call is answered busy and does not ring. */
    @Test
    public void phoneInUseAnswersVoipCallsBusy() throws Exception {
        Me.signedIn("13800000111");
        TelephonyManager tm = (TelephonyManager) VTalkApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        VTalkApplication.getInstance().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        AppHost.idle(100);
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, SignalHandler.sCallState);

        try (Peer caller = new Peer(AppHost.server(), "13900000111")) {
            caller.request("voip.signal.invite", SignalRequest.newBuilder().setAction(SignalAction.INVITE)
                    .setSignalSeq("p1").setFromVuid(caller.vuid()).setToId(String.valueOf(Me.sAccount.vuid))
                    .setToAccountType(AccountType.VUID).setMode(1).build());
            assertNotNull(caller.awaitPush("voip.signal.busy", 5000));
            assertNull(caller.awaitPush("voip.signal.ring", 500));
            assertTrue(CallStateManager.getsInstance().isIdle());
        }
    }
}
