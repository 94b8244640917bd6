/*
 * Tracks Wi‑Fi, mobile, Ethernet and MiLink link state and reports each change by posting
 * ACTION_UPDATE to the handler it was given. startListen registers this receiver for Wi‑Fi and
 * connectivity broadcasts and adds the MiLink listener, then takes a first reading. Each broadcast
 * re-reads ConnectivityManager through updateNetworkStatus, and the MiLink callbacks set the
 * server state. The tips manager reads the result through isNetworkNotAvailable and isServerBad,
 * and onReceive also switches mobile traffic monitoring on the call state manager.
 */
package com.mi.vtalk.business.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MLinkStatusObserver;
import com.mi.vtalk.preference.SettingsPreferenceUtils;

public class NetworkStatusManager extends BroadcastReceiver implements
        MLinkStatusObserver.MLinkStatusListener {

    private static final String TAG = "NetworkStatusManager";

    Context mContext = null;
    /**
     * Receives ACTION_UPDATE, so it must belong to the tips manager that handles that code.
     */
    Handler mHandler = null;

    /**
     * Wi‑Fi levels range from 0 to WIFI_LEVEL_MAX_RANGE − 1, and levels 0 and 1 count as weak.
     */
    private static final int WIFI_LEVEL_THRESHOLD = 1;
    private static final int WIFI_LEVEL_MAX_RANGE = 5;

    public NetworkStatusManager(Context context, Handler handler) {
        resetNetworkState();
        mContext = context;
        mHandler = handler;
    }

    enum NetworkStatus {
        Good, Weak, NotAvailable,
    }

    enum MiLinkStatus {
        Connect, Disconnect,
    }

    /**
     * Only Wi‑Fi is ever set to Weak, and Weak still counts as available in isNetworkNotAvailable.
     */
    NetworkStatus mWifiStatus;
    NetworkStatus mMobileStatus;
    NetworkStatus mEthernetStatus;
    MiLinkStatus mMiLinkStatus;

    /**
     * Starting values assume good Wi‑Fi and a connected server, so neither the no-network tip nor
     * the server tip fires before the first real reading.
     */
    private void resetNetworkState() {
        mWifiStatus = NetworkStatus.Good;
        mMobileStatus = NetworkStatus.NotAvailable;
        mEthernetStatus = NetworkStatus.NotAvailable;
        mMiLinkStatus = MiLinkStatus.Connect;
    }

    public void startListen() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // All four actions lead to the same re-read in onReceive.
        mContext.registerReceiver(this, intentFilter);
        MLinkStatusObserver.getInstance().addMLinkStatusListener(this);
        updateNetworkStatus();
        // Posted again because updateNetworkStatus returns without posting when the connectivity
        // service is missing; a duplicate collapses in onStatusUpdate.
        onStatusUpdate();
    }

    public void stopListen() {
        // unregisterReceiver throws if the receiver is not registered, so stopListen must follow a
        // matching startListen.
        mContext.unregisterReceiver(this);
        MLinkStatusObserver.getInstance().removeMLinkStatusListener(this);
        // Reset so a later startListen begins from the same optimistic state.
        resetNetworkState();
    }

    public boolean isServerBad() {
        return mMiLinkStatus == MiLinkStatus.Disconnect;
    }

    public boolean isNetworkNotAvailable() {
        return mWifiStatus == NetworkStatus.NotAvailable
                && mMobileStatus == NetworkStatus.NotAvailable
                && mEthernetStatus == NetworkStatus.NotAvailable;
    }

    public boolean isMobile() {
        // True only when mobile is the sole link.
        return mWifiStatus == NetworkStatus.NotAvailable
                && mMobileStatus != NetworkStatus.NotAvailable
                && mEthernetStatus == NetworkStatus.NotAvailable;
    }

    public void updateNetworkStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            VoipLog.w(TAG, "updateNetworkStatus, " +
                    "cannot get connectivity service!");
            return;
        }

        NetworkInfo networkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // When Wi‑Fi is connected, only mWifiStatus changes and mobile and Ethernet keep their
        // last values. isNetworkNotAvailable and isMobile both also need Wi‑Fi NotAvailable, so
        // they are unaffected.
        if (networkInfo != null && networkInfo.isConnected()) {
            // Wifi.
            // The signal level is mapped into WIFI_LEVEL_MAX_RANGE steps;
            // a level at or below the threshold counts as weak.
            WifiManager wifiManager = (WifiManager) mContext
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = (null != wifiManager) ? wifiManager
                    .getConnectionInfo() : null;
            if (wifiInfo != null) {
                int level = WifiManager.calculateSignalLevel(
                        wifiInfo.getRssi(), WIFI_LEVEL_MAX_RANGE);
                // For example, a level of 1 is Weak and 2 is Good.
                if (level <= WIFI_LEVEL_THRESHOLD) {
                    mWifiStatus = NetworkStatus.Weak;
                } else {
                    mWifiStatus = NetworkStatus.Good;
                }
                VoipLog.d(TAG, "updateNetworkStatus, wifi signalLevel = "
                        + level);
            } else {
                // mWifiStatus keeps its previous value in this case.
                VoipLog.w(TAG, "wifiManager.getConnectionInfo() returns null");
            }
        } else {
            mWifiStatus = NetworkStatus.NotAvailable;
            // Mobile (2G, 3G, 4G).
            networkInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Ethernet is checked only when mobile is down, so with mobile up mEthernetStatus
            // keeps its last value.
            if (networkInfo != null && networkInfo.isConnected()) {
                mMobileStatus = NetworkStatus.Good;
            } else {
                mMobileStatus = NetworkStatus.NotAvailable;
                // Ethernet.
                networkInfo = connectivityManager.getNetworkInfo(9);
                if (networkInfo != null && networkInfo.isConnected()) {
                    mEthernetStatus = NetworkStatus.Good;
                } else {
                    mEthernetStatus = NetworkStatus.NotAvailable;
                }
            }
        }
        VoipLog.d(TAG, "updateNetworkStatus, wifi=" + mWifiStatus + ", mobile="
                + mMobileStatus + ", ethernet=" + mEthernetStatus);
        onStatusUpdate();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        VoipLog.i(TAG, "onReceive: intent's action=" + intent.getAction());
        
        // Every registered broadcast refreshes status before the mobile-specific handling below.
        updateNetworkStatus();
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo networkInfo = (NetworkInfo) intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null
                    && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Mobile connected turns traffic monitoring on only if the mobile-call preference
                // allows it, and disconnected always turns it off; other states change nothing.
                switch (networkInfo.getState()) {
                case CONNECTED:
                    if (SettingsPreferenceUtils.getStateMobileCall()) {
                        CallStateManager.getsInstance().enableMonitorTraffic(
                                true);
                    }
                    break;
                case DISCONNECTED:
                    CallStateManager.getsInstance().enableMonitorTraffic(false);
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onMLinkConnect() {
        // Server state comes only from these callbacks, never from broadcasts.
        mMiLinkStatus = MiLinkStatus.Connect;
        onStatusUpdate();
    }

    @Override
    public void onMLinkDisconnect() {
        mMiLinkStatus = MiLinkStatus.Disconnect;
        onStatusUpdate();
    }

    /**
     * Posts NetAndPermTipsManager.ACTION_UPDATE; removing first collapses bursts into one update.
     */
    private void onStatusUpdate() {
        mHandler.removeMessages(NetAndPermTipsManager.ACTION_UPDATE);
        mHandler.sendEmptyMessage(NetAndPermTipsManager.ACTION_UPDATE);
    }

    // returns the BSSID of the current wifi connection, or null
    public static String getNetworkID(Context context) {
        String result = null;
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        final WifiInfo connectionInfo = (null != wifiManager) ? wifiManager
                .getConnectionInfo() : null;
        if (connectionInfo != null) {
            // String.valueOf turns a null BSSID into the text "null", so null is returned only
            // when there is no Wi‑Fi service or connection info.
            result = String.valueOf(connectionInfo.getBSSID());
        }
        return result;
    }

    /**
     * Any other type, such as VoipSDKkit.NET_NO_NET, gives an empty string.
     */
    public static String getNetworkName(int netType) {
        String sNetworkName = "";
        switch (netType) {
        case VoipSDKkit.NET_WIFI:
            sNetworkName = "WIFI";
            break;
        case VoipSDKkit.NET_2G:
            sNetworkName = "2G";
            break;
        case VoipSDKkit.NET_3G:
            sNetworkName = "3G";
            break;
        case VoipSDKkit.NET_4G:
            sNetworkName = "4G";
            break;
        default:
            break;
        }
        return sNetworkName;
    }
}
