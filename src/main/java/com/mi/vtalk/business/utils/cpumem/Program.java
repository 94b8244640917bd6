package com.mi.vtalk.business.utils.cpumem;

import android.graphics.drawable.Drawable;

/**
 * An installed app as ProcessInfo lists it, with the pid and uid of its running process (0 when
 * it does not run). Programs sort by their label.
 */
public class Program implements Comparable<Program> {

    private int pid;
    private int uid;
    private String packageName;
    private String processName;
    private Drawable icon;

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    @Override
    public int compareTo(Program another) {
        String a = processName == null ? "" : processName;
        String b = another.processName == null ? "" : another.processName;
        return a.compareTo(b);
    }
}
