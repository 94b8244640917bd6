/*
 * Reports call-related counts and timings to StatisticsWorker, each under the "ac_call" category.
 * Paired methods share timestamps kept in a private SharedPreferences file. detectCallOut stores
 * the dial time that detectCallOutWrong reads later. Each camera-open recorder stores a start time
 * that its matching delay method subtracts from the current time. The recorder must run before its
 * reader; otherwise the reader gets the default 0.
 */
package com.mi.vtalk.business.utils;

import android.content.SharedPreferences;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.preference.PreferenceUtils;

/**
 * Staticstics数据上报帮助类
 */
public class StaticticsWorkerHelper {
    private static final String SP_FILENAME = "StaticticsWorkerHelper";
    private static final String SP_KEY_CALL_OUT_REQUEST_OPEN_CAMERA = "callOutRequestOpenCamera";
    private static final String SP_KEY_CALL_IN_REQUEST_OPEN_CAMERA = "callInRequestOpenCamera";
    private static final String SP_KEY_MAKE_CALL_TIME = "makeCallTime";

    /**
     * 上报一次拨打电话，附带额外的统计值
     */
    public static void detectCallMake(String[] strArray) {
        StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_call",
                "action_call_make", 1L, strArray);
    }

    /**
     * 记录当前拨打电话按钮被点击的时间
     */
    public static void detectCallOut() {
        //记录按键时间
        SharedPreferences sharedPreferences = GlobalData.app().getSharedPreferences(SP_FILENAME, 0);
        // Stored before and regardless of the Wi-Fi check, so detectCallOutWrong can read it.
        PreferenceUtils.setSettingLong(sharedPreferences, SP_KEY_MAKE_CALL_TIME, System.currentTimeMillis());
        // The attempt count under action_call_wrong_dail is sent only on Wi-Fi, the same condition
        // detectCallOutWrong uses for its bad count, so both counts are taken under the same
        // condition.
        if(NetAvailableUtils.isNetWifiConnected(GlobalData.app().getApplicationContext())){
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_call",
                    "action_call_wrong_dail", 1L);
        }

    }

    /**
     * 检测是否是因为电话被按错导致的挂电话
     */
    public static void detectCallOutWrong() {
        long startCallingTime = PreferenceUtils.getSettingLong(GlobalData.app().getSharedPreferences(SP_FILENAME, 0), SP_KEY_MAKE_CALL_TIME, 0);
        if(NetAvailableUtils.isNetWifiConnected(GlobalData.app().getApplicationContext())) {
            long hungupCallingTime = System. currentTimeMillis() ;
            // A hang-up within 4000 ms of the stored dial time counts as bad. For example, dialled
            // at 10000 and hung up at 13500 gives 3500, which is reported. If no dial time was
            // stored, the default 0 makes the gap far above 4000, so nothing is sent.
            if(hungupCallingTime - startCallingTime <= 4000){
                StatisticsWorker.getsInstance().sendCommand("commandAddBad", "ac_call",
                        "action_call_wrong_dail", 1L);
            }
        }
    }

    /**
     * 记录一次打开摄像頭
     */
    public static void detectOpenCamera() {
        // Sends an attempt count under the same action name that detectOpenCameraFail uses for its
        // bad count.
        StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_call",
                "action_call_camera_open_fail", 1L);
    }

    /**
     * 记录打开摄像頭失败
     */
    public static void detectOpenCameraFail() {
        StatisticsWorker.getsInstance().sendCommand("commandAddBad", "ac_call",
                "action_call_camera_open_fail", 1L);
    }

    /**
     * 记录当前操作打开摄像头的时间
     */
    public static void detectCallOutOpenCamera() {
        SharedPreferences sharedPreferences = GlobalData.app().getSharedPreferences(SP_FILENAME, 0);
        // Stored for detectCallOutOpenCameraDelay, which subtracts it from its own call time.
        PreferenceUtils.setSettingLong(sharedPreferences, SP_KEY_CALL_OUT_REQUEST_OPEN_CAMERA, System.currentTimeMillis());
        StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_call",
                "action_call_out_camera_open_delay" , 1L);
    }

    /**
     * 上报主叫打开摄像头的耗时
     */
    public static void detectCallOutOpenCameraDelay() {
        long hungupCallingTime = System. currentTimeMillis() ;
        long startCallingTime = PreferenceUtils.getSettingLong(GlobalData.app().getSharedPreferences(SP_FILENAME, 0), SP_KEY_CALL_OUT_REQUEST_OPEN_CAMERA, 0);
        // Elapsed milliseconds since detectCallOutOpenCamera; for example, stored 5000 and now
        // 5800 gives 800. With no stored time, the default 0 makes this equal to the current epoch
        // time. The value goes in the slot where the other commands pass 1L.
        long time = hungupCallingTime - startCallingTime;
        StatisticsWorker.getsInstance().sendCommand("commandAddBad", "ac_call",
                "action_call_out_camera_open_delay", time);
    }


    /**
     * 记录当前被叫打开摄像头的时间
     */
    public static void delectCallInOpenCamera() {
        SharedPreferences sharedPreferences = GlobalData.app().getSharedPreferences(SP_FILENAME, 0);
        PreferenceUtils.setSettingLong(sharedPreferences, SP_KEY_CALL_IN_REQUEST_OPEN_CAMERA, System.currentTimeMillis());
        StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_call",
                "action_call_in_camera_open_delay", 1L);
    }

    /**
     * 上报被叫打开摄像头的耗时
     */
    public static void delectCallInOpenCameraDelay() {
        long hungupCallingTime = System. currentTimeMillis() ;
        long startCallingTime = PreferenceUtils.getSettingLong(GlobalData.app().getSharedPreferences(SP_FILENAME, 0), SP_KEY_CALL_IN_REQUEST_OPEN_CAMERA, 0);
        // Same subtraction as the call-out case, but it reads the call-in key written by
        // delectCallInOpenCamera.
        long time = hungupCallingTime - startCallingTime;
        StatisticsWorker.getsInstance().sendCommand("commandAddBad", "ac_call",
                "action_call_in_camera_open_delay", time);

    }

}
