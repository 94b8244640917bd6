/*
 * Keeps one unread-thread value for each buddy type 0, 1 and 2 under separate preference keys,
 * plus a flag for whether engine config is present. The getter and setter pick the key by the same
 * mapping, so a value saved for one type is read back only for that type.
 */
package com.mi.vtalk.preference;

import android.content.Context;

import com.mi.vtalk.business.base.GlobalData;

public class VoipPreferenceUtils extends PreferenceUtils {
    /**
     * 未阅读thread水位线
     */
    public static long getUnreadThreadWL(int buddyType) {
        long result ;
        if (buddyType == 0) {
            result =  getSettingLong(GlobalData.app(), "pref_key_user_unread_thread_wl" , 0);
        } else if(buddyType == 1) {
            result =  getSettingLong(GlobalData.app(), "pref_key_group_unread_thread_wl" , 0);
        } else if(buddyType == 2) {
            result =  getSettingLong(GlobalData.app(), "pref_key_sys_unread_thread_wl" , 0);
        } else {
            // Any buddy type other than 0, 1 or 2 throws instead of falling back to a default key.
            throw new IllegalArgumentException("未识别的buddyType");
        }
        return result;
    }

    public static void setUnreadThreadWL(long value,int buddyType) {
        if (buddyType == 0) {
            setSettingLong(GlobalData.app(), "pref_key_user_unread_thread_wl", value);
        } else if(buddyType == 1) {
            setSettingLong(GlobalData.app(), "pref_key_group_unread_thread_wl", value);
        } else if(buddyType == 2) {
            setSettingLong(GlobalData.app(), "pref_key_sys_unread_thread_wl", value);
        } else {
            throw new IllegalArgumentException("未识别的buddyType");
        }
    }

    /**
     * The context argument is ignored. This static method hides the inherited one and always
     * writes through GlobalData.app().
     */
    public static void setSettingInt(Context context, String key, int value) {
        PreferenceUtils.setSettingInt(GlobalData.app(), key, value);
    }

    public static void setHasEngineConfig(boolean value) {
        setSettingBoolean(GlobalData.app(), "pref_key_has_engine_config", value);
    }

    /**
     * Reads false until setHasEngineConfig has stored a value.
     */
    public  static boolean getHasEngineConfig() {
        return getSettingBoolean(GlobalData.app(), "pref_key_has_engine_config", false);
    }
}
