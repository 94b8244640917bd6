/*
 * Turns battery-changed broadcasts into a percentage and a charging flag, keeps both in static
 * fields, and notifies VtalkEventController only when either value differs from the last one
 * reported.
 */
package com.mi.vtalk.business.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.mi.vtalk.controller.VtalkEventController;
import com.mi.vtalk.log.VoipLog;

public class BatteryReceiver extends BroadcastReceiver {

    /**
     * Last reported percentage; it starts at 0, so the first broadcast reports unless the battery
     * reads 0 and is not charging.
     */
    public static int sPower;
    public static int sCurrentPower;
    public static boolean sIsCharge;


    @Override
    public void onReceive(Context context, Intent intent) {

        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {

            int level = intent.getIntExtra("level", 0);//电量（0-100）
            int scale = intent.getIntExtra("scale", 100);//获取总的电量
            int power = level;
            sCurrentPower = level;
            // Guards the division when scale is missing or zero. For example, level 45 with scale
            // 50 gives 90.
            if (scale > 0) {
                power = (level * 100) / scale;//获取手机当前电量值
            }

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = false;

            // Only BATTERY_STATUS_CHARGING sets the flag; a full battery still on the charger
            // counts as not charging.
            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    isCharging = true;
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                case BatteryManager.BATTERY_STATUS_FULL:
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                default:
                    break;
            }

            // Repeated broadcasts with the same values are not forwarded, so the controller sees
            // only changes.
            if (sPower != power || isCharging != sIsCharge) {
                sPower = power;
                sIsCharge = isCharging;
                VoipLog.d("BatteryReceiver", "power : " + sPower + "  isCharge : " + sIsCharge);
                VtalkEventController.onActionBatteryState(sPower, sIsCharge);
            }

        }

    }

}
