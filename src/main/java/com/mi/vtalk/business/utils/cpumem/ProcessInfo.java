/*
 * Lists installed non-system applications as Program entries and finds one by name.
 * getRunningProcess joins PackageManager's installed-app list with ActivityManager's running
 * processes, copies the pid and uid of the process whose name matches, and sorts the result by
 * Program's natural ordering. getProgramByPackageName builds that list on each call and returns
 * the first exact match.
 */
package com.mi.vtalk.business.utils.cpumem;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProcessInfo {
    private static final String LOG_TAG = Constant.LOG_TAG_HEAD +
            ProcessInfo.class.getSimpleName();

    public Program getProgramByPackageName(Context context, String packageName) {
        List<Program> programList = getRunningProcess(context);
        Program program = null;
        for (Program prog:programList) {
            // Entries with a null name are skipped. The first equal name wins, and null is
            // returned when nothing matches or the list is empty.
            if (prog.getPackageName() == null) {
                continue;
            }
            if (prog.getPackageName().equals(packageName)) {
                program = prog;
                break;
            }
        }

        return program;
    }

    public List<Program> getRunningProcess(Context context) {
        Log.i(LOG_TAG, "get running processes");

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> run = am.getRunningAppProcesses();

        PackageManager pm = context.getPackageManager();
        List<Program> progressList = new ArrayList<>();

        for (ApplicationInfo appinfo : getPackagesInfo(context)) {

            Program program = new Program();
            // FLAG_SYSTEM is bit 0, so the masked value is 0 or 1, and "<= 0" keeps only apps
            // without the system flag.
            if ((appinfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                // Apps that are not running are still added, with pid and uid left at Program's
                // defaults.
                for (ActivityManager.RunningAppProcessInfo runningProcess : run) {
                    if (runningProcess.processName == null) {
                        continue;
                    }
                    if (runningProcess.processName.equals(appinfo.processName)) {
                        program.setPid(runningProcess.pid);
                        program.setUid(runningProcess.uid);
                        break;
                    }
                }

                // The package name field receives the app's process name, and the process name
                // field receives its display label.
                program.setPackageName(appinfo.processName);
                program.setProcessName(appinfo.loadLabel(pm).toString());
                program.setIcon(appinfo.loadIcon(pm));
                progressList.add(program);
            }
        }
        // Collections.sort requires Program to be Comparable, so the list order is whatever
        // Program's compareTo defines.
        Collections.sort(progressList);
        return progressList;

    }

    private List<ApplicationInfo> getPackagesInfo(Context context) {
        List<ApplicationInfo> appList =
                context.getApplicationContext().getPackageManager().getInstalledApplications(
                        PackageManager.GET_UNINSTALLED_PACKAGES);

        return appList;

    }
}
