package com.mi.vtalk.business.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mi.vtalk.log.VoipLog;

/**
 * check network utils
 * 
 */
public class NetAvailableUtils {
    /**
     * Check if there is any connectivity
     * 
     * @param context
     * @return True if connected, otherwise false
     */
    public static boolean netAvailable(Context context) {
        // True if any interface reports CONNECTED. An empty list gives false.
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netinfo = cm.getAllNetworkInfo();
        boolean sConnected = false;
        for (int i = 0; i < netinfo.length; i++) {
            if (netinfo[i].getState() == NetworkInfo.State.CONNECTED) {
                sConnected = true;
                break;
            }
        }
        return sConnected;
    }

    /**
     * Check if there is wifi connectivity
     * 
     * @param context
     * @return True if wifi is connected, otherwise false
     */
    public static boolean isNetWifiConnected(Context context) {
        boolean sConnected = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Checks Wi-Fi only, so a mobile-only connection returns false.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi.isConnected()) {
            sConnected = true;
            VoipLog.d("wifi connected");
        }

        return sConnected;
    }

}
