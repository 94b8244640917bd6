/*
 * Handles uncaught exceptions. It first counts a crash statistic, then writes the stack trace and
 * a report with phone model, SDK, time and memory figures to VoipLog. It flushes the log, waits a
 * second and stops the log, and only then hands the exception to the earlier default handler. That
 * handler is captured when the class is first initialized, which comes before any instance can be
 * installed as the default.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.format.Formatter;
import android.text.format.Time;

import com.mi.milink.sdk.base.Global;
import com.mi.vtalk.log.VoipLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class VoipExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread
            .getDefaultUncaughtExceptionHandler();

    private String mPhoneModel = Build.MODEL; // 手机型号
    private String mPhoneSdk = Build.VERSION.SDK; // 系统版本
    private static String TAG = VoipExceptionHandler.class.getName();

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // Sent before anything else so the crash is counted even if building the report fails
        // later.
        StatisticsWorker.getsInstance().sendCommand("commandAddBad", "ac_app",
                "action_app_crash", 1L);

        Writer infos = new StringWriter();
        PrintWriter printWriter = new PrintWriter(infos);
        // The PrintWriter writes into the StringWriter, so infos holds the full stack trace once
        // printStackTrace returns.
        ex.printStackTrace(printWriter);
        String stackStr = infos.toString();

        VoipLog.e("CrashHandler", ex.getMessage() + "\n" + infos.toString());

        Time tmtxt = new Time();
        tmtxt.setToNow();
        String sTime = tmtxt.format("%Y-%m-%d %H:%M:%S");

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\t\n==================LOG=================\t\n");
        stringBuilder.append("PHONE_MODEL:" + mPhoneModel + "\t\n");// 手机型号
        stringBuilder.append("ANDROID_SDK:" + mPhoneSdk + "\t\n");// 系统API
        stringBuilder.append(sTime + "\t\n"); // 时间
        stringBuilder.append(stackStr);
        // Memory figures are read from Global.getContext(); getMemoryInfo returns whatever it had
        // built if any step throws, possibly an empty string.
        String memoryinfo = getMemoryInfo(Global.getContext());
        stringBuilder.append("\t\n==================MemoryInfo=================\t\n");
        stringBuilder.append(memoryinfo);
        stringBuilder.append("\t\n--------------------------------------\t\n");

        VoipLog.w(TAG, stringBuilder.toString());
        // The flush and the one-second sleep give the log time to be written before it is stopped
        // and the process handed on; an interrupt only cuts the wait short.
        VoipLog.getInstance().flush();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        VoipLog.getInstance().stop();

        // The earlier default handler is passed the same thread and exception.
        sDefaultHandler.uncaughtException(thread, ex);
    }

    String getMemoryInfo(Context appContext) {
        String meminfo = "";
        try {
            meminfo += "\ntotalMemory()=" + toMib(appContext, Runtime.getRuntime().totalMemory());
            meminfo += "\nmaxMemory()=" + toMib(appContext, Runtime.getRuntime().maxMemory());
            meminfo += "\nfreeMemory()=" + toMib(appContext, Runtime.getRuntime().freeMemory());
            Debug.MemoryInfo dbg = new Debug.MemoryInfo();
            Debug.getMemoryInfo(dbg);
            meminfo += "\ndbg.mi.dalvikPrivateDirty=" + toMib(dbg.dalvikPrivateDirty);
            meminfo += "\ndbg.mi.dalvikPss=" + toMib(dbg.dalvikPss);
            meminfo += "\ndbg.mi.dalvikSharedDirty=" + toMib(dbg.dalvikSharedDirty);
            meminfo += "\ndbg.mi.nativePrivateDirty=" + toMib(dbg.nativePrivateDirty);
            meminfo += "\ndbg.mi.nativePss=" + toMib(dbg.nativePss);
            meminfo += "\ndbg.mi.nativeSharedDirty=" + toMib(dbg.nativeSharedDirty);
            meminfo += "\ndbg.mi.otherPrivateDirty=" + toMib(dbg.otherPrivateDirty);
            meminfo += "\ndbg.mi.otherPss" + toMib(dbg.otherPss);
            meminfo += "\ndbg.mi.otherSharedDirty=" + toMib(dbg.otherSharedDirty);
            meminfo += "\nTotalPrivateDirty=" + toMib(dbg.getTotalPrivateDirty());
            meminfo += "\nTotalPss=" + toMib(dbg.getTotalPss());
            meminfo += "\nTotalSharedDirty=" + toMib(dbg.getTotalSharedDirty());
        } catch (Exception e) {

        }
        return meminfo;
    }

    /**
     * Heap sizes from Runtime are bytes, so the platform formatter picks the unit.
     */
    private String toMib(Context appContext, long l) {
        return Formatter.formatFileSize(appContext, l);
    }

    /**
     * Debug.MemoryInfo fields are in kilobytes; 2048 prints as "2.00MB".
     */
    private String toMib(int l) {
        return String.format("%.2fMB", l / 1024.0);
    }

}
