/*
 * Forwards screen-off, screen-on and unlock broadcasts to VtalkEventController as states 1, 2 and
 * 3; other actions are ignored.
 */
package com.mi.vtalk.business.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mi.vtalk.controller.VtalkEventController;
import com.mi.vtalk.log.VoipLog;

public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            //屏幕灭屏
            VoipLog.d("ScreenStateReceiver", "ACTION_SCREEN_OFF");
            VtalkEventController.onActionScreenState(1);
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            //屏幕亮屏
            VoipLog.d("ScreenStateReceiver", "ACTION_SCREEN_ON");
            VtalkEventController.onActionScreenState(2);
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            //屏幕解锁
            VoipLog.d("ScreenStateReceiver", "ACTION_USER_PRESENT");
            // ACTION_USER_PRESENT arrives once the keyguard is dismissed, so an unlock after the
            // screen turns on yields 2 and then 3.
            VtalkEventController.onActionScreenState(3);
        }
    }
}
