/*
 * Stores and reads the black-list size and an unread-thread value in app-wide preferences. Each
 * value has its own fixed key and reads as 0 when nothing has been stored.
 */
package com.mi.vtalk.preference;

import com.mi.vtalk.business.base.GlobalData;

public class BlackListPreference extends PreferenceUtils{
    /**
     * 未阅读thread水位线
     */
    public static long getUnreadThreadWL() {
        return getSettingLong(GlobalData.app(), "pref_key_black_list_unread_thread_wl", 0);
    }

    public static void setUnreadThreadWL(long value) {
        setSettingLong(GlobalData.app(), "pref_key_black_list_unread_thread_wl", value);
    }

    public static int getBlackListSize() {
        return getSettingInt(GlobalData.app(), "pref_key_black_list_size", 0);
    }

    public static void setBlackListSize(int value) {
        setSettingInt(GlobalData.app(), "pref_key_black_list_size", value);
    }

    /**
     * Removes only the size key, so the unread-thread value stored through setUnreadThreadWL is
     * kept.
     */
    public static void clearBlackList() {
        clear(GlobalData.app(), "pref_key_black_list_size");
    }
}
