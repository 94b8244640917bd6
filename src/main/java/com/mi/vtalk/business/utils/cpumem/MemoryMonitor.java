/*
 * Reports how much memory a package's process uses. The constructor finds the process id once
 * through ProcessInfo. Each getPidMemorySize call then asks ActivityManager for that pid's memory
 * info, and the pid is never looked up again.
 */
package com.mi.vtalk.business.utils.cpumem;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

/**
 * 监控内存占用
 */
public class MemoryMonitor {

    /**
     * Like CpuMonitor, the pid is looked up once; -1 when the package had no running process.
     */
    private int pid = -1;
    private Context context;

    public MemoryMonitor(Context context, String packageName) {
        this.context = context;
        Program program = new ProcessInfo().getProgramByPackageName(context, packageName);
        if (program != null) {
            pid = program.getPid();
        }
    }

    /**
     * The total PSS of the process in KB; 0 when unknown.
     */
    public int getPidMemorySize() {
        // Covers both -1 (no process found) and a pid of 0.
        if (pid <= 0) {
            return 0;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{pid});
        // Any missing piece of the answer (a null array, an empty array or a null element) reads
        // as 0 rather than throwing.
        return infos == null || infos.length == 0 || infos[0] == null ? 0 : infos[0].getTotalPss();
    }
}
