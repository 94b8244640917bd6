/*
 * Holds the pid, package name and process name that ProcessInfo fills in through setters. The uid
 * and icon setters discard their values.
 */
package com.mi.vtalk.business.utils.cpumem;

import android.graphics.drawable.Drawable;

/**
 * An installed app as ProcessInfo lists it, with the pid of its running process (0 when
 * it does not run). Programs sort by their label.
 */
public class Program implements Comparable<Program> {

    private int pid;
    private String packageName;
    private String processName;

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    /** Nothing reads the uid or the icon, so neither is kept. */
    public void setUid(int uid) {
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public void setIcon(Drawable icon) {
    }

    @Override
    public int compareTo(Program another) {
        // Orders by processName, not by any label, and a null name counts as "". For example,
        // null, "b" and "a" sort as null, "a", "b". String.compareTo is case-sensitive, so "Z"
        // sorts before "a".
        String a = processName == null ? "" : processName;
        String b = another.processName == null ? "" : another.processName;
        return a.compareTo(b);
    }
}
