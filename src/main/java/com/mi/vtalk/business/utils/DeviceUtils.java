/*
 * Reads device identity and screen size; the application from GlobalData supplies both the
 * settings provider and the display metrics.
 */
package com.mi.vtalk.business.utils;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.mi.vtalk.business.base.GlobalData;

public class DeviceUtils {

    /**
     * An id stable on this device: the system's ANDROID_ID, else the build serial and model.
     */
    public static String getDeviceId() {
        String id = null;
        try {
            id = Settings.Secure.getString(GlobalData.app().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // fall through
        }
        // The fallback depends only on build fields, so it is the same on every unit running the
        // same build.
        if (TextUtils.isEmpty(id)) {
            id = Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.FINGERPRINT.hashCode();
        }
        return id;
    }

    public static boolean isXiaomiDevice() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static int getShortSide() {
        DisplayMetrics dm = GlobalData.app().getResources().getDisplayMetrics();
        // The shorter side makes the result the same in portrait and landscape: 1920x1080 gives
        // 1080, so both checks below pass.
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    /**
     * A screen of 1080 px or more across records at 1280x720.
     */
    public static boolean isSupportHighResolution() {
        return getShortSide() >= 1080;
    }

    /**
     * A screen of 720 px or more across records at 960x540.
     */
    public static boolean isSupportMiddleResolution() {
        return getShortSide() >= 720;
    }
}
