/*
 * Each call reads the application's current display metrics through GlobalData, so results follow
 * orientation and density as they are at that moment.
 */
package com.mi.vtalk.business.utils;

import android.util.DisplayMetrics;

import com.mi.vtalk.business.base.GlobalData;

/**
 * dp/px conversion and screen size, from the application's display metrics.
 */
public class DisplayUtils {

    private static DisplayMetrics getMetrics() {
        return GlobalData.app().getResources().getDisplayMetrics();
    }

    public static float getDensity() {
        return getMetrics().density;
    }

    public static int dip2px(float dip) {
        // Adds 0.5 before the int cast to round: 10 dp at density 2.75 is 27.5, giving 28 px.
        return (int) (dip * getDensity() + 0.5f);
    }

    public static int px2dip(float px) {
        return (int) (px / getDensity() + 0.5f);
    }

    public static int getScreenWidth() {
        return getMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getMetrics().heightPixels;
    }
}
