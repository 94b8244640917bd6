/*
 * Static wrappers over SharedPreferences. The Context variants always use the app's default
 * preferences file. getEngineType and setEngineType use the same file through GlobalData.app(), so
 * they need the application to be set up. The SharedPreferences variants work on whatever file the
 * caller passes. Every write goes through apply, and none of them calls notifyPrefChange, so a
 * writer whose change observers should hear of must call it after writing.
 */
package com.mi.vtalk.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mi.vtalk.business.base.GlobalData;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Settings kept in the app's default SharedPreferences, plus the same getters and setters on a
 * given SharedPreferences file. A writer that others watch tells the registered observers
 * through notifyPrefChange.
 */
public class PreferenceUtils {

    /**
     * Called synchronously on the thread that calls notifyPrefChange, once per registered
     * observer.
     */
    public interface PrefObserver {
        void notifyPrefChange(String key, Object value);
    }

    /**
     * CopyOnWriteArrayList lets an observer add or remove itself inside notifyPrefChange without a
     * ConcurrentModificationException; the loop sees the list as it was when it began.
     */
    private static final CopyOnWriteArrayList<PrefObserver> sObservers = new CopyOnWriteArrayList<PrefObserver>();

    public static void addPrefObserver(PrefObserver observer) {
        // The contains check keeps an observer from being registered, and so notified, twice; null
        // is ignored.
        if (observer != null && !sObservers.contains(observer)) {
            sObservers.add(observer);
        }
    }

    public static void removePrefObserver(PrefObserver observer) {
        // Removing an observer that is not registered does nothing.
        sObservers.remove(observer);
    }

    /**
     * Tells every observer that key now holds value.
     */
    public static void notifyPrefChange(String key, Object value) {
        // Observers are called in the order they were added; an exception from one stops the rest.
        for (PrefObserver observer : sObservers) {
            observer.notifyPrefChange(key, value);
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        // The default file is the same for every Context of the app, so values set through one
        // Context are read through any other.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getSettingInt(Context context, String key, int defValue) {
        // Like every typed getter, this throws ClassCastException if the key holds a value of
        // another type.
        return getPrefs(context).getInt(key, defValue);
    }

    public static void setSettingInt(Context context, String key, int value) {
        // apply updates the in-memory value at once, so a read right after sees it, and writes to
        // disk in the background.
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static long getSettingLong(Context context, String key, long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    public static void setSettingLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static boolean getSettingBoolean(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void setSettingBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static float getSettingFloat(Context context, String key, float defValue) {
        return getPrefs(context).getFloat(key, defValue);
    }

    public static void setSettingFloat(Context context, String key, float value) {
        getPrefs(context).edit().putFloat(key, value).apply();
    }

    public static String getEngineType(String key, String defValue) {
        return getPrefs(GlobalData.app()).getString(key, defValue);
    }

    public static void setEngineType(String key, String value) {
        getPrefs(GlobalData.app()).edit().putString(key, value).apply();
    }

    /**
     * Removes one key, so its getter falls back to the default.
     */
    public static void clear(Context context, String key) {
        // Observers are not told of the removal.
        getPrefs(context).edit().remove(key).apply();
    }

    // The same on a named preferences file.

    public static long getSettingLong(SharedPreferences sp, String key, long defValue) {
        return sp.getLong(key, defValue);
    }

    public static void setSettingLong(SharedPreferences sp, String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public static boolean getSettingBoolean(SharedPreferences sp, String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public static void setSettingBoolean(SharedPreferences sp, String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public static void clearPreference(SharedPreferences sp) {
        // Removes every key in that file, with no observer notified.
        sp.edit().clear().apply();
    }
}
