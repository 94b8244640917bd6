/*
 * Holds one set of call-time system locks behind a lazily created singleton: a full wake lock that
 * also turns the screen on, a proximity wake lock, a high-performance Wi-Fi lock and a keyguard
 * lock. All four are created once in init; any that fails stays null and is skipped from then on.
 * The hold and release methods check isHeld, so repeated calls do nothing. lockAll and releaseAll
 * apply all four in one fixed order. The Wi-Fi release is private, so releaseAll is its only
 * caller.
 */
package com.mi.vtalk.business.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.log.VoipLog;

public class VoipLockUtils {
    private final static String TAG = "VoipLockUtils";
    private PowerManager.WakeLock mWakeLock = null;
    private PowerManager.WakeLock mProximityLock = null;
    private WifiManager.WifiLock mWifiLock = null;
    private KeyguardManager.KeyguardLock mKeyguardLock = null;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile VoipLockUtils lockUtils;

    public static VoipLockUtils getInstance() {
        if (lockUtils == null) {
            synchronized (VoipLockUtils.class) {
                if (lockUtils == null)
                    lockUtils = new VoipLockUtils();
            }
        }
        return lockUtils;
    }

    /**
     * Public, so direct construction makes a second instance with its own locks; getInstance
     * shares one.
     */
    public VoipLockUtils() {
        init();
    }

    public void holdWakeLock() {
        // Wake locks are reference-counted by default, so acquiring only when not held keeps one
        // release enough to drop the lock.
        if (null != mWakeLock && !mWakeLock.isHeld()) {
            VoipLog.v(TAG, "holdWakeLock");
            try {
                mWakeLock.acquire();
            } catch (Exception e) {
                VoipLog.e(TAG, e);
            }
        }
    }

    public void releaseWakeLock() {
        if (null != mWakeLock && mWakeLock.isHeld()) {
            VoipLog.v(TAG, "releaseWakeLock");
            try {
                mWakeLock.release();
            } catch (Exception e) {
                VoipLog.e(TAG, e);
            }
        }
    }

    public void holdProximityLock() {
        if (null != mProximityLock && !mProximityLock.isHeld()) {
            VoipLog.v(TAG, "holdProximityLock");
            try {
                mProximityLock.acquire();
            } catch (Exception e) {
                VoipLog.e(TAG, e);
            }
        }

    }

    public void releaseProximityLock() {
        if (null != mProximityLock && mProximityLock.isHeld()) {
            VoipLog.v(TAG, "releaseProximityLock");
            try {
                mProximityLock.release();
            } catch (Exception e) {
                VoipLog.e(TAG, e);
            }
        }

    }

    public void holdWifiLock() {
        if (null != mWifiLock && !mWifiLock.isHeld()) {
            try {
                mWifiLock.acquire();
            } catch (Exception e) {
                VoipLog.e(TAG, e);
            }
        }
    }

    private void releaseWifiLock() {
        if (null != mWifiLock && mWifiLock.isHeld()) {
            try {
                mWifiLock.release();
            } catch (Exception e) {
                VoipLog.e(TAG, e);
            }
        }
    }

    /**
     * Keyguard calls have no held state to check, so they run every time the lock exists.
     */
    public void reenableKeyguard() {
        if (null != mKeyguardLock) {
            try {
                mKeyguardLock.reenableKeyguard();
            } catch (Exception e) {
                VoipLog.e(TAG, e);
            }
        }
    }

    public void disableKeyguard() {
        if (null != mKeyguardLock) {
            try {
                mKeyguardLock.disableKeyguard();
            } catch (Exception e) {
                VoipLog.e(TAG, e);
            }
        }
    }

    public void lockAll() {
        holdWakeLock();
        holdProximityLock();
        holdWifiLock();
        disableKeyguard();
    }

    public void releaseAll() {
        releaseWakeLock();
        releaseProximityLock();
        releaseWifiLock();
        reenableKeyguard();
    }

    /**
     * Each lock is created in its own try block, so one failure, even a null system service,
     * leaves only that lock null.
     */
    private void init() {
        PowerManager pm = (PowerManager) VTalkApplication.getInstance().getSystemService(
                Context.POWER_SERVICE);

        try {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, not merely
            // keeping it on.
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    VoipMediaUtils.class.getName());
        } catch (Exception e) {
            VoipLog.e(TAG, e);
            mWakeLock = null;
        }

        try {
            // This lock turns the screen off while the proximity sensor is covered and on again
            // when it clears.
            mProximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    VoipMediaUtils.class.getName());
        } catch (Exception e) {
            VoipLog.e(TAG, e);
            mProximityLock = null;
        }

        try {
            WifiManager wifiManager = (WifiManager) VTalkApplication.getInstance().getSystemService(
                    Context.WIFI_SERVICE);
            // WIFI_MODE_FULL_HIGH_PERF keeps Wi-Fi active in its low-latency mode while held.
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "VOIP_WIFI_LOCK");

        } catch (Exception e) {
            VoipLog.e(TAG, e);
            mWifiLock = null;
        }

        try {
            KeyguardManager km = (KeyguardManager) VTalkApplication.getInstance().getSystemService(
                    Context.KEYGUARD_SERVICE);
            mKeyguardLock = km
                    .newKeyguardLock("VOIP_KEY_LOCK");

        } catch (Exception e) {
            VoipLog.e(TAG, e);
            mKeyguardLock = null;
        }

    }

}
