/*
 * Copies the telephony call state into SignalHandler.sCallState on each phone-state broadcast and
 * tells CallActionController when a call rings or goes off-hook. isPhoneInUse reads the same state
 * on demand.
 */
package com.mi.vtalk.business.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.controller.CallActionController;
import com.mi.vtalk.signal.SignalHandler;

public class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            SignalHandler.sCallState = tm.getCallState();
            // Ringing and off-hook both reach onActionPhoneStateOffhook; idle does nothing beyond
            // the stored state.
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    CallActionController.onActionPhoneStateOffhook();
                default:
                    break;
            }
        }
    }

    /**
     * 检查电话是否在使用
     */
    public static boolean isPhoneInUse() {
        TelephonyManager mTelephonyManager = (TelephonyManager) GlobalData.app().getSystemService(Context.TELEPHONY_SERVICE);
        // Without the telephony service, the phone is treated as not in use.
        if (mTelephonyManager == null) {
            return false;
        }
        int state = mTelephonyManager.getCallState();
        return (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING);
    }
}
