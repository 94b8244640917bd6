/*
 * Shows a tips bar on a screen when Wi-Fi and mobile data are both unusable, when the MiLink link
 * is down, or when PermissionManager reports a missing permission, and turns a tap on the bar into
 * the matching action. Three listeners feed one shared status. A broadcast receiver covers Wi-Fi,
 * a PhoneStateListener covers mobile signal, and an MLinkStatusObserver listener covers the server
 * link. Each writes NetWorkStatus and then calls updateTipsStatus, which picks one message by
 * fixed priority. startListen registers all three and stopListen removes them, so the two calls
 * must be paired.
 */
package com.mi.vtalk.business.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MLinkStatusObserver;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;

import java.lang.reflect.Method;

public class NetworkAndPermissionTipsManager {
    private static final String TAG= "NetworkAndPermissionTipsManager";

    private Context mContext;

    private TelephonyManager mTelephonyManager;
    private MyPhoneStateListener mMyPhoneStateListener;
    private MyMLinkStatusListener mMyMLinkStatusListener;
    private MyBroadcastReceiver mMyBroadcastReceiver;
    private TipsBar mTipsBar;

    /**
     * Starts true so the first update can show the bar. While false, updateTipsStatus does
     * nothing, and the MLink listener does not even record connect or disconnect events.
     */
    private boolean mIsTipsShow = true;

    /** 网络状态建一个内部类来封装 */
    private static final class NetWorkStatus {
        static int Wifi = 0; // 0: 可用; 1: 信号弱；2: 不可用
        static int Mobile = 0; // 0: 可用; 1: 信号弱；2: 不可用
        static int Server = 0; // 0: 可用; 1: 不可用
        /**
         * A weak signal (1) still counts as available; only Wifi=2 with Mobile=2 returns true,
         * while Wifi=2 with Mobile=1 returns false.
         */
        public static boolean isNetworkNotAvailable() {
            return Wifi == 2 && Mobile == 2;
        }
        public static boolean isServerBad(){
            return Server == 1;
        }
    }

    /**
     * Offers the wireless, Wi-Fi and data roaming settings screens in that order and opens the
     * first one that resolves. If none resolves, it only logs an error and opens nothing.
     */
    public static void startNetworkManager(Context context){
        VoipLog.d(TAG, "call startNetworkManager");

        // Try the settings screens one after another until one is available
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // Checking that an activity resolves first avoids the ActivityNotFoundException
        // startActivity throws on devices that lack that screen.
        if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            context.startActivity(intent);
            return;
        }
        VoipLog.w(TAG, "intent not available: ACTION_WIRELESS_SETTINGS");

        intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            context.startActivity(intent);
            return;
        }
        VoipLog.w(TAG, "intent not available: ACTION_WIFI_SETTINGS");

        intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
        if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            context.startActivity(intent);
            return;
        }
        VoipLog.w(TAG, "intent not available: ACTION_DATA_ROAMING_SETTINGS");
        VoipLog.e(TAG, "call startNetworkManager failed");
    }

    /**
     * Visibility is the bar's only state. show() fades in only from GONE, hide() fades out only
     * from VISIBLE, and GONE is set once the fade-out ends.
     */
    private class TipsBar {
        private LinearLayout mLinearLayout;
        private TextView mTextView;
        private Animation mAnimationFadeIn;
        private Animation mAnimationFadeOut;

        public TipsBar(View parentView, int layoutId, int textId) {
            mLinearLayout = (LinearLayout) parentView.findViewById(layoutId);
            mTextView = (TextView) mLinearLayout.findViewById(textId);
            mAnimationFadeIn = AnimationUtils.loadAnimation(mContext, 2130968582);
            mAnimationFadeOut = AnimationUtils.loadAnimation(mContext, 2130968583);
            mAnimationFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    VoipLog.d(TAG, "TipsBar onAnimationStart");
                }

                // The fade-out alone leaves the view VISIBLE and taking space. Setting GONE here
                // collapses it and lets a later show() pass its GONE check again.
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Finally, make the bar GONE
                    mLinearLayout.setVisibility(View.GONE);
                    VoipLog.d(TAG, "TipsBar onAnimationEnd");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        public void setText(String text) {
            mTextView.setText(text);
        }

        public void setOnClickListener(View.OnClickListener listner) {
            mLinearLayout.setOnClickListener(listner);
        }

        public void show() {
            if (mLinearLayout.getVisibility() == View.GONE) {
                // If GONE, it's time to make the task visible and then start animation
                mLinearLayout.setVisibility(View.VISIBLE);
                mLinearLayout.startAnimation(mAnimationFadeIn);
            }
        }

        public void hide() {
            if (mLinearLayout.getVisibility() == View.VISIBLE) {
                // If VISIBLE, it's time to start fadeout animation and hide it on animation end
                mLinearLayout.startAnimation(mAnimationFadeOut);
            }
        }

        /**
         * Skips the fade, for when the bar must vanish at once, as in the manager's hide().
         */
        public void hideDirect() {
            mLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Both callbacks hop to the UI thread because updateTipsStatus changes views. runOnUiThread
     * needs an Activity, so mContext must be one or the cast throws.
     */
    private class MyMLinkStatusListener implements MLinkStatusObserver.MLinkStatusListener {
        @Override
        public void onMLinkConnect() {
            if (mIsTipsShow){
                ((Activity)mContext).runOnUiThread( new Runnable(){
                    @Override
                    public void run() {
                        NetWorkStatus.Server = 0;
                        updateTipsStatus();
                    }
                });
            }
        }
        @Override
        public void onMLinkDisconnect() {
            if (mIsTipsShow){
                ((Activity)mContext).runOnUiThread( new Runnable(){
                    @Override
                    public void run() {
                        NetWorkStatus.Server = 1;
                        updateTipsStatus();
                    }
                });
            }
        }
    }

    /**
     * Mobile is set to 2 whenever data is not connected; otherwise the signal level decides
     * between weak (1) and usable (0).
     */
    private class MyPhoneStateListener extends PhoneStateListener{
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // If getLevel cannot be found or invoked, the exception is only logged. Mobile keeps
            // its old value and no update runs.
            try {
                if(mTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
                    // SignalStrength.getLevel() is called through reflection
                    Class<?> c = signalStrength.getClass();
                    Method m = c.getMethod("getLevel");
                    int signalLevel = (Integer) m.invoke(signalStrength);
                    // Levels 0 and 1 count as weak, so level 1 gives Mobile=1 and level 3 gives
                    // Mobile=0.
                    if (signalLevel <= 1) {
                        NetWorkStatus.Mobile = 1;
                    } else {
                        NetWorkStatus.Mobile = 0;
                    }
                }else {
                    NetWorkStatus.Mobile = 2;
                }
                updateTipsStatus();
            } catch (Exception e) {
                VoipLog.w(TAG,"PhoneStateListener call getLevel failed, Exception code =  " + e);
            }
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //处理网络状态的变化
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Wi-Fi that is turned off or not yet associated reports not connected and becomes
            // status 2.
            NetworkInfo wifiNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetInfo.isConnected()) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // With 5 levels the RSSI maps to 0..4. Levels 0 and 1 are weak, so a level of 3
                // gives Wifi=0.
                int signalLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
                if (signalLevel <= 1) {
                    NetWorkStatus.Wifi = 1;
                } else {
                    NetWorkStatus.Wifi = 0;
                }
            } else {
                NetWorkStatus.Wifi = 2;
            }
            VoipLog.v(TAG,"intent action = " + intent.getAction());
            VoipLog.v(TAG,"Wifi Status = " + NetWorkStatus.Wifi);
            updateTipsStatus();
        }
    }

    /**
     * rootView must contain the tips_bar layout holding tip_text. The click handler checks
     * conditions in the same order as updateTipsStatus, so a tap acts on the message being shown.
     */
    public NetworkAndPermissionTipsManager(Context context, View rootView) {
        mContext = context;
        mTipsBar = new TipsBar(rootView, R.id.tips_bar, R.id.tip_text);
        mTipsBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NetWorkStatus.isNetworkNotAvailable()){
                    startNetworkManager(mContext);
                }else if(NetWorkStatus.isServerBad()){
                    // The link is down while some network works, so a reconnect is requested
                    // instead of opening settings.
                    MiLinkClientAdapter.getsInstance().forceReconnet();
                }else if(!NetWorkStatus.isNetworkNotAvailable() && !PermissionManager.getInstance().isAllAvailable()){
                    PermissionManager.startPermissionManager(mContext);
                }
            }
        });
        // Listeners are only built here; nothing reports status until startListen registers them.
        mMyPhoneStateListener = new MyPhoneStateListener();
        mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mMyBroadcastReceiver = new MyBroadcastReceiver();
        mMyMLinkStatusListener = new MyMLinkStatusListener();
    }

    public void startListen() {
        mTelephonyManager.listen(mMyPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        IntentFilter intentFilter = new IntentFilter();
        // RSSI changes keep the weak/usable Wi-Fi decision current, and the state actions catch
        // Wi-Fi turning on, off or connecting.
        intentFilter.addAction("android.net.wifi.RSSI_CHANGED");
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // WIFI_STATE_CHANGED_ACTION and NETWORK_STATE_CHANGED_ACTION are sticky, so the receiver
        // runs at once on registration and sets the Wi-Fi status.
        mContext.registerReceiver(mMyBroadcastReceiver, intentFilter);
        MLinkStatusObserver.getInstance().addMLinkStatusListener(mMyMLinkStatusListener);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
     * this must follow a matching startListen.
     */
    public void stopListen() {
        mContext.unregisterReceiver(mMyBroadcastReceiver);
        mTelephonyManager.listen(mMyPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        MLinkStatusObserver.getInstance().removeMLinkStatusListener(mMyMLinkStatusListener);
    }

    /**
     * Clearing the flag first stops pending listener updates from bringing the bar back.
     */
    public void hide() {
        mIsTipsShow = false;
        mTipsBar.hideDirect();
    }

    /**
     * Recomputes from the statuses the listeners have recorded, so the bar reflects the current
     * state at once.
     */
    public void show() {
        mIsTipsShow = true;
        updateTipsStatus();
    }

    /**
     * Running the permission check first means the permission branch of updateTipsStatus uses the
     * state that check records.
     */
    public void updateStatusWithsPermissionCheck(){
        PermissionManager.getInstance().checkAllPermissionItems(mContext);
        updateTipsStatus();
    }

    /**
     * No network outranks a down server, which outranks missing permissions; with none of these
     * the bar fades out. For example, Wifi=2, Mobile=2, Server=1 shows the no-network text,
     * because the server is only considered when some network works.
     */
    public void updateTipsStatus(){
        if (mIsTipsShow){
            if(NetWorkStatus.isNetworkNotAvailable()){
                mTipsBar.setText(GlobalData.app().getString(2131296673));
                mTipsBar.show();
            }else if(NetWorkStatus.isServerBad()){
                mTipsBar.setText(GlobalData.app().getString(2131296670));
                mTipsBar.show();
            }else if(!PermissionManager.getInstance().isAllAvailable()){
                // The permission text comes from PermissionManager, unlike the two fixed network
                // messages loaded from app resources.
                mTipsBar.setText(PermissionManager.getInstance().getPermissionTips());
                mTipsBar.show();
            }else {
                mTipsBar.hide();
            }
        }
    }
}
