/*
 * Stores the total unread count under one app-wide preference key, defaulting to 0, through the
 * static helpers inherited from PreferenceUtils.
 */
package com.mi.vtalk.preference;

import com.mi.vtalk.business.base.GlobalData;

public class TabUnreadPreference extends PreferenceUtils
{
    public static int getUnreadTotalNum() {
        return BlackListPreference.getSettingInt(GlobalData.app(), "pref_key_unread_total_num", 0);
    }

    public static void setUnreadTotalNum(int value) {
        BlackListPreference.setSettingInt(GlobalData.app(), "pref_key_unread_total_num", value);
    }
}
