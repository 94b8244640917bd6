/*
 * Holds app-wide values computed once when the class loads: build flags from the release channel,
 * login endpoint paths, the card colour table and image cache settings. Each flag compares the
 * same channel string, so at most one of them is true.
 */
package com.mi.vtalk.business.utils;

import android.os.Environment;

import com.mi.vtalk.R;

/**
 * Build flags, server addresses, colour tables and cache settings.
 */
public class Constants {

    // Build flags, from the release channel.
    public static final boolean isDebugBuild = "DEBUG".equals(ReleaseChannelUtils.getReleaseChannel());
    /**
     * A channel that matches none of these strings leaves every flag false.
     */
    public static final boolean isDailyBuild = "daily".equals(ReleaseChannelUtils.getReleaseChannel());
    public static final boolean isTestBuild = "test".equals(ReleaseChannelUtils.getReleaseChannel());
    public static final boolean isRCBuild = "rc".equals(ReleaseChannelUtils.getReleaseChannel());
    // The channel whose settings offer the manual MiLink server address.
    public static final boolean isManualChannel = "manual".equals(ReleaseChannelUtils.getReleaseChannel());

    // Phone-number login (query "?p=<JSON>&lang=..." appended by RestApiCallUtils).
    private static final String VOIP_API_ROOT = "https://api.voip.example/ucenter/";
    public static final String GET_VOIP_TICKET = VOIP_API_ROOT + "getVoipTicket";
    public static final String ACTIVATE_VOIP = VOIP_API_ROOT + "activateVoip";
    public static final String GET_SERVICE_TOKEN = VOIP_API_ROOT + "getServiceToken";
    public static final String GET_PASS_TOKEN = VOIP_API_ROOT + "getPassToken";

    // Card and avatar background colours; a stored colour number n (1 to MAX_BG_COLOR_NUM) is
    // entry n - 1. The order matches the colour buttons: green, blue, red, orange, purple.
    public static final int[] BG_COLOR_RES_ID = new int[]{
            R.color.bg_color_green,
            R.color.bg_color_blue,
            R.color.bg_color_red,
            R.color.bg_color_orange,
            R.color.bg_color_purple,
    };
    /**
     * Derived from the table, so the valid colour numbers grow with it. Example: stored number 3
     * is index 2, bg_color_red.
     */
    public static final int MAX_BG_COLOR_NUM = BG_COLOR_RES_ID.length;
    public static final int STRANGER_BG_COLOR = R.color.stranger_bg_color;

    // Image caches.
    public static final String FRESCO_CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/VoipTalk/cache/fresco";
    /**
     * One eighth of the maximum heap, e.g. 32 MB for a 256 MB heap; the min guards the int cast on
     * very large heaps.
     */
    public static final int MAX_MEMORY_CACHE_SIZE = (int) Math.min(Runtime.getRuntime().maxMemory() / 8,
            Integer.MAX_VALUE);
}
