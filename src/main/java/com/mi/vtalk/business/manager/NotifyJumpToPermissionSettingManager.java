package com.mi.vtalk.business.manager;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.preference.PreferenceUtils;

/**
 * Counts how often the user was asked to allow the floating window in the permission settings;
 * after MAX_NOTIFY_TIMES answers the app stops asking.
 */
public class NotifyJumpToPermissionSettingManager {

    private static final String PREF_KEY_NOTIFY_TIMES = "pref_key_notify_jump_permission_setting_times";
    private static final int MAX_NOTIFY_TIMES = 3;

    public static boolean needNotify() {
        return PreferenceUtils.getSettingInt(GlobalData.app(), PREF_KEY_NOTIFY_TIMES, 0) < MAX_NOTIFY_TIMES;
    }

    public static void addNotifyTime() {
        int times = PreferenceUtils.getSettingInt(GlobalData.app(), PREF_KEY_NOTIFY_TIMES, 0);
        PreferenceUtils.setSettingInt(GlobalData.app(), PREF_KEY_NOTIFY_TIMES, times + 1);
    }
}
