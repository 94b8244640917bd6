/*
 * Keeps the call-setting switches and a mobile-call counter in app-wide preferences, and shows the
 * mobile-traffic warning flow that uses them. showMobileTrafficWarningDialog adds one to the
 * stored counter on each confirmation, resets it on cancel and passes the user's choice on to the
 * caller's callbacks. When the counter reaches Integer.MAX_VALUE, it first opens a second dialog
 * that can turn mobile calls off. clearSettingsPreference removes the stored keys so the getters
 * fall back to their defaults.
 */
package com.mi.vtalk.preference;

import android.app.Activity;
import android.content.DialogInterface;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.log.VoipLog;

public class SettingsPreferenceUtils extends PreferenceUtils{

    /**
     * Also removes the barrage key, which this class has no accessor for. Afterwards stranger call
     * and auto-save read false, mobile call and face beauty read true, and the counter reads 0.
     */
    public static void clearSettingsPreference() {
        clear(GlobalData.app(), "pref_key_setting_stranger_call");
        clear(GlobalData.app(), "pref_key_setting_auto_save_image");
        clear(GlobalData.app(), "pref_key_setting_mobile_call");
        clear(GlobalData.app(), "pref_key_setting_face_beauty");
        clear(GlobalData.app(), "pref_key_setting_barrage");
        clear(GlobalData.app(), "pref_key_setting_mobile_call_allowed_times");
    }

    public static boolean getStateStrangerCall() {
        return getSettingBoolean(GlobalData.app(), "pref_key_setting_stranger_call", false);
    }

    public static void setStateStrangerCall(boolean state) {
        setSettingBoolean(GlobalData.app(), "pref_key_setting_stranger_call", state);
    }

    public static boolean getStateAutoSaveImage() {
        return getSettingBoolean(GlobalData.app(), "pref_key_setting_auto_save_image", false);
    }

    public static void setStateAutoSaveImage(boolean state) {
        setSettingBoolean(GlobalData.app(), "pref_key_setting_auto_save_image", state);
    }

    /**
     * Defaults to true, so mobile calls stay enabled until false is stored, as the disable
     * dialog's positive button does.
     */
    public static boolean getStateMobileCall() {
        return getSettingBoolean(GlobalData.app(), "pref_key_setting_mobile_call", true);
    }

    public static void setStateMobileCall(boolean state) {
        setSettingBoolean(GlobalData.app(), "pref_key_setting_mobile_call", state);
    }

    public static boolean getStateFaceBeauty() {
        return getSettingBoolean(GlobalData.app(), "pref_key_setting_face_beauty", true);
    }

    public static void setStateFaceBeauty(boolean state) {
        setSettingBoolean(GlobalData.app(), "pref_key_setting_face_beauty", state);
    }

    /**
     * Counts consecutive confirmations of the traffic warning. The negative button resets it to 0
     * unless it has reached Integer.MAX_VALUE.
     */
    public static int getMobileCallAllowedTimes() {
        return getSettingInt(GlobalData.app(), "pref_key_setting_mobile_call_allowed_times", 0);
    }

    public static void setMobileCallAllowedTimes(int count) {
        VoipLog.d("SettingsPreferenceUtils", "setMobileCallAllowedTimes count = " + count);
        setSettingInt(GlobalData.app(), "pref_key_setting_mobile_call_allowed_times", count);
    }

    /**
     * isVideo only chooses between two message resources; the button labels are the same in both
     * cases.
     */
    public static void showMobileTrafficWarningDialog(final Activity act, boolean isVideo, final DialogUtils.IDialogCallback positive, final DialogUtils.IDialogCallback negative) {
        DialogUtils.showNormalDialog(act, 0, isVideo ? 2131296724 : 2131296723, 2131296508, 2131296505
                , new DialogUtils.IDialogCallback() {
                    @Override
                    public void process(DialogInterface dialogInterface, int whichButton) {
                        // Adds one to the stored count and saves it before deciding. For example,
                        // a stored 4 becomes 5, is saved, and the caller's positive callback runs.
                        int times = getMobileCallAllowedTimes() + 1;
                        setMobileCallAllowedTimes(times);
                        // Only at exactly Integer.MAX_VALUE does the flow go to the
                        // disable-mobile-call question, which then runs the positive callback
                        // whichever button is pressed.
                        if(times == Integer.MAX_VALUE) {
                            showAskDisableMobileCallDialog(act, positive);
                        } else {
                            if (positive != null) {
                                positive.process(dialogInterface, whichButton);
                                // The traffic-tip flag is cleared only when a positive callback
                                // was given.
                                CallStateManager.getsInstance().setNeedShowTrafficTip(false);
                            }
                        }

                    }
                }, new DialogUtils.IDialogCallback() {
                    @Override
                    public void process(DialogInterface dialogInterface, int whichButton) {
                        // A count already at Integer.MAX_VALUE is kept, so cancelling never resets
                        // it from there; any lower count goes back to 0.
                        if(getMobileCallAllowedTimes() < Integer.MAX_VALUE) {
                            setMobileCallAllowedTimes(0);
                        }

                        if (negative != null) {
                            negative.process(dialogInterface, whichButton);
                        }
                    }
                });
    }

    /**
     * Both buttons forward to the same callback; only the positive one first stores mobile calls
     * as disabled.
     */
    private static void showAskDisableMobileCallDialog(final Activity act, final DialogUtils.IDialogCallback callback) {
        DialogUtils.showNormalDialog(act, 0, 2131296720, 2131296508, 2131296505,
                new DialogUtils.IDialogCallback() {
                    @Override
                    public void process(DialogInterface dialogInterface, int whichButton) {
                        setStateMobileCall(false);
                        if (callback != null) {
                            callback.process(dialogInterface, whichButton);
                        }
                    }
                }, new DialogUtils.IDialogCallback() {
                    @Override
                    public void process(DialogInterface dialogInterface, int whichButton) {
                        if (callback != null) {
                            callback.process(dialogInterface, whichButton);
                        }
                    }
                });
    }
}
