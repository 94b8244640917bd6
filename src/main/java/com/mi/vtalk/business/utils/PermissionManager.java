/*
 * Tracks whether the app holds the camera, contacts, record-audio and system-alert-window
 * permissions, builds a combined tip naming the missing ones, and shows dialogs that send the user
 * to a permission settings screen. A lazily created singleton keeps the last result of each check
 * in a boolean field; each check method overwrites its flag, and checkAllPermissionItems refreshes
 * all four before rebuilding the tip text. On API 19+ a check asks AppOpsManager by reflection;
 * below that it asks PackageManager for the manifest permission. The static dialog helpers route
 * the confirm button to startPermissionManager, which opens a vendor permission editor or the
 * system application list.
 */
package com.mi.vtalk.business.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.log.VoipLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PermissionManager {
    private static final String TAG = "PermissionManager";
    /**
     * Each constant's name is turned into both "OP_<name>" for the AppOps field and
     * "android.permission.<name>", so renaming a constant changes which permission is checked.
     */
    public enum PermissionType {
        CAMERA,
        READ_CONTACTS,
        RECORD_AUDIO,
        SYSTEM_ALERT_WINDOW
    }

    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static PermissionManager instance;
    /**
     * All flags start true, so isAllAvailable reports true until the checks have run.
     */
    private boolean read_contacts = true;
    private boolean camera = true;
    private boolean record_audio = true;
    private boolean system_alert_window = true;

    /**
     * Stays null until checkAllPermissionItems has run once.
     */
    private String tips;

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        if (null == instance) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * The four flags must be refreshed before updatePermissionTips, which only reads them.
     */
    public void checkAllPermissionItems(Context context) {
        checkCamera(context);
        checkReadContacts(context);
        checkRecordAudio(context);
        checkSystemAlertWindow(context);
        updatePermissionTips();
    }

    public String getPermissionTips() {
        return tips;
    }

    /**
     * Missing permissions are named in the order contacts, camera, record audio, alert window,
     * joined by permission_dot; with contacts and audio denied the result is contacts, dot,
     * record-audio, then the permission_tips suffix.
     */
    private void updatePermissionTips() {
        tips = "";
        if (!read_contacts) {
            tips = tips + ((tips.isEmpty()) ? "" : GlobalData.app().getString(R.string.permission_dot)) + GlobalData.app().getString(R.string.permission_contacts);
        }
        if (!camera) {
            tips = tips + ((tips.isEmpty()) ? "" : GlobalData.app().getString(R.string.permission_dot)) + GlobalData.app().getString(R.string.permission_camera);
        }
        if (!record_audio) {
            tips = tips + ((tips.isEmpty()) ? "" : GlobalData.app().getString(R.string.permission_dot)) + GlobalData.app().getString(R.string.permission_record_audio);
        }
        if (!system_alert_window) {
            tips = tips + ((tips.isEmpty()) ? "" : GlobalData.app().getString(R.string.permission_dot)) + GlobalData.app().getString(R.string.permission_system_alert_window);
        }
        if (tips != "") {
            tips = tips + GlobalData.app().getString(R.string.permission_tips);
        }
    }

    /**
     * Reads only the stored flags and performs no new check.
     */
    public boolean isAllAvailable() {
        return read_contacts && camera && record_audio && system_alert_window;
    }

    /**
     * Each check method stores its result in the matching field as well as returning it.
     */
    public boolean checkCamera(Context context) {
        camera = checkPermissionWithType(context, PermissionType.CAMERA);
        return camera;
    }

    public boolean checkReadContacts(Context context) {
        read_contacts = checkPermissionWithType(context, PermissionType.READ_CONTACTS);
        return read_contacts;
    }

    public boolean checkRecordAudio(Context context) {
        record_audio = checkPermissionWithType(context, PermissionType.RECORD_AUDIO);
        return record_audio;
    }

    public boolean checkSystemAlertWindow(Context context) {
        system_alert_window = checkPermissionWithType(context, PermissionType.SYSTEM_ALERT_WINDOW);
        return system_alert_window;
    }
    private boolean checkPermissionWithType(Context context, PermissionType type) {
        boolean result = true;
        // String concatenation yields the enum name, e.g. "CAMERA".
        String permission = "" + type;

        // From API 19, the app-op for this package's uid decides the result, rather than the
        // manifest grant.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                AppOpsManager mgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                Class<?> classType = AppOpsManager.class;

                // checkOp and the OP_ constants are hidden, so they are reached by reflection
                Field f = classType.getField("OP_" + permission);
                Method m = classType.getDeclaredMethod("checkOp", int.class, int.class, String.class);
                m.setAccessible(true);
                int status =(Integer) m.invoke(mgr, f.getInt(mgr), info.applicationInfo.uid, info.packageName);
                // Only MODE_ERRORED and MODE_IGNORED count as denied; allowed, default or any
                // other mode counts as granted.
                result = (status != AppOpsManager.MODE_ERRORED && status != AppOpsManager.MODE_IGNORED);
            } catch (Exception e) {
                VoipLog.e(TAG, "权限检查出错时默认返回有权限，异常代码：" + e);
            }
        } else {
            // Below API 19, falls back to the manifest permission, e.g.
            // "android.permission.CAMERA".
            result = checkPermission(context, "android.permission." + permission);
        }
        VoipLog.d(TAG, "call checkPermissionWithType: " + type + " = " + result);
        return result;
    }

    /**
     * True only when PackageManager reports PERMISSION_GRANTED for this package.
     */
    private boolean checkPermission(Context context, String permission){
        PackageManager pm = context.getPackageManager();
        return PackageManager.PERMISSION_GRANTED ==
                pm.checkPermission(permission, context.getPackageName());
    }

    /**
     * On devices where either CommonUtils MIUI check is true, opens the vendor permission editor
     * for this package and uid; elsewhere it opens the system ManageApplications screen.
     */
    public static void startPermissionManager(Context context) {
        Intent intent;
        if (CommonUtils.isMIUI(context) || CommonUtils.isMIUIRom(context)) {
            PackageManager pm = context.getPackageManager();
            PackageInfo info;
            try {
                info = pm.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                VoipLog.e(e);
                return;
            }
            intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.putExtra("extra_pkgname", context.getPackageName());
            intent.putExtra("extra_package_uid", info.applicationInfo.uid);
        } else {
            intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.setClassName("com.android.settings", "com.android.settings.ManageApplications");
        }
        // The intent is started only when some activity can handle it; otherwise the call does
        // nothing.
        if (CommonUtils.isIntentAvailable(context, intent)) {
            context.startActivity(intent);
        }
    }

    /**
     * Shows a two-button dialog for the given type; confirm opens the permission settings screen
     * and cancel has no callback.
     */
    public static void showPermissionDialog(final Activity activity, PermissionType type) {
        switch (type) {
            case CAMERA:
                DialogUtils.showNormalDialog(activity, R.string.dialog_request_camera_title, R.string.have_no_camera, R.string.confirm_setting, R.string.cancel, new DialogUtils.IDialogCallback() {
                    @Override
                    public void process(DialogInterface dialog, int whichButton) {
                        PermissionManager.startPermissionManager(activity);
                    }
                }, null);
                break;
            case READ_CONTACTS:
                DialogUtils.showNormalDialog(activity, R.string.dialog_request_contacts_title, R.string.permission_contacts_deny_text, R.string.confirm_setting, R.string.cancel, new DialogUtils.IDialogCallback() {
                    @Override
                    public void process(DialogInterface dialog, int whichButton) {
                        PermissionManager.startPermissionManager(activity);
                    }
                }, null);

                break;
            case RECORD_AUDIO:
                DialogUtils.showNormalDialog(activity, R.string.dialog_request_record_audio_title, R.string.have_no_audio, R.string.confirm_setting, R.string.cancel, new DialogUtils.IDialogCallback() {
                    @Override
                    public void process(DialogInterface dialog, int whichButton) {
                        PermissionManager.startPermissionManager(activity);
                    }
                }, null);

                break;
            case SYSTEM_ALERT_WINDOW:
                DialogUtils.showNormalDialog(activity, R.string.dialog_request_system_alert_window_title, R.string.permission_system_alert_window_deny_text, R.string.confirm_setting, R.string.cancel, new DialogUtils.IDialogCallback() {
                    @Override
                    public void process(DialogInterface dialog, int whichButton) {
                        PermissionManager.startPermissionManager(activity);
                    }
                }, null);
                break;
            default:
                break;
        }
    }

    /**
     * Handles only camera and record audio: it re-checks the permission, which also updates the
     * stored flag, then shows a one-button failure notice if it still reads as granted, or a
     * dialog leading to settings if it now reads as denied.
     */
    public static void notifyPermissionFailure(final Activity activity, PermissionType type) {
            VoipLog.d(TAG, "notifyPermissionFailure type="+type);
        switch (type) {
            case CAMERA:
                if (PermissionManager.getInstance().checkCamera(activity)) {
                    DialogUtils.showNormalDialog(activity, 2131296412, R.string.dialog_request_camera_failure_text, R.string.confirm, 0, null, null);
                } else {
                    DialogUtils.showNormalDialog(activity, R.string.dialog_request_camera_title, R.string.dialog_request_camera_deny_text, R.string.confirm_setting, R.string.cancel, new DialogUtils.IDialogCallback() {
                        @Override
                        public void process(DialogInterface dialog, int whichButton) {
                            PermissionManager.startPermissionManager(activity);
                        }
                    }, null);
                }
                break;
            case RECORD_AUDIO:
                if (PermissionManager.getInstance().checkRecordAudio(activity)) {
                    DialogUtils.showNormalDialog(activity, 2131296415, R.string.dialog_request_record_audio_failure_text, R.string.confirm, 0, null, null);
                } else {
                    DialogUtils.showNormalDialog(activity, R.string.dialog_request_record_audio_title, R.string.dialog_request_record_audio_deny_text, R.string.confirm_setting, R.string.cancel, new DialogUtils.IDialogCallback() {
                        @Override
                        public void process(DialogInterface dialog, int whichButton) {
                            PermissionManager.startPermissionManager(activity);
                        }
                    }, null);
                }
                break;
            default:
                break;
        }
    }

}
