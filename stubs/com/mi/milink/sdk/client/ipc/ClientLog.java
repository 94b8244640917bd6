// Stand-in for the MiLink SDK's logger: writes each line to logcat and, for the levels in the file trace
// level, to a daily file under <external storage>/Vendor/<app name>/logs/<package>/ (kept for the keep
// period).
package com.mi.milink.sdk.client.ipc;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.mi.milink.sdk.base.Global;
import com.mi.milink.sdk.data.ClientAppInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClientLog {

    public static final int VERBOSE = 1;
    public static final int DEBUG = 2;
    public static final int INFO = 4;
    public static final int WARN = 8;
    public static final int ERROR = 16;
    public static final int ASSERT = 32;

    private static int sFileTraceLevel = 63;
    private static long sMaxKeepPeriod = 7 * 24 * 60 * 60 * 1000L;
    private static boolean sStopped;
    private static Writer sWriter;
    private static String sDay;
    // Set while the file is opened, since asking for the app info may log again.
    private static boolean sOpening;

    public ClientLog() {
    }

    public static void setFileTraceLevel(int level) {
        sFileTraceLevel = level;
    }

    public static void setMaxKeepPeriod(long period) {
        sMaxKeepPeriod = period;
    }

    public static void v(String tag, String msg) {
        log(VERBOSE, tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        log(VERBOSE, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        log(DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        log(INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log(WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        log(ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(ERROR, tag, msg, tr);
    }

    /** Writes what is buffered to the file. */
    public void flush() {
        synchronized (ClientLog.class) {
            try {
                if (sWriter != null) {
                    sWriter.flush();
                }
            } catch (IOException e) {
                Log.w("ClientLog", "flush failed", e);
            }
        }
    }

    /** Closes the file; later lines go to logcat only. */
    public void stop() {
        synchronized (ClientLog.class) {
            closeWriter();
            sStopped = true;
        }
    }

    private static void log(int level, String tag, String msg, Throwable tr) {
        if (msg == null) {
            msg = "null";
        }
        switch (level) {
            case VERBOSE:
                Log.v(tag, msg, tr);
                break;
            case DEBUG:
                Log.d(tag, msg, tr);
                break;
            case INFO:
                Log.i(tag, msg, tr);
                break;
            case WARN:
                Log.w(tag, msg, tr);
                break;
            default:
                Log.e(tag, msg, tr);
                break;
        }
        if ((sFileTraceLevel & level) != 0) {
            writeFile(level, tag, msg, tr);
        }
    }

    private static synchronized void writeFile(int level, String tag, String msg, Throwable tr) {
        if (sStopped || sOpening) {
            return;
        }
        Date now = new Date();
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        try {
            if (!day.equals(sDay)) {
                closeWriter();
                sOpening = true;
                File dir;
                try {
                    dir = getLogDir();
                } catch (RuntimeException e) {
                    dir = null;
                } finally {
                    sOpening = false;
                }
                if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
                    return;
                }
                deleteOldFiles(dir);
                sWriter = new FileWriter(new File(dir, day + ".log"), true);
                sDay = day;
            }
            StringBuilder line = new StringBuilder();
            line.append(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now))
                    .append(' ').append("VDIWEA".charAt(Integer.numberOfTrailingZeros(level)))
                    .append('/').append(tag).append(" [").append(Thread.currentThread().getName())
                    .append("] ").append(msg).append('\n');
            sWriter.write(line.toString());
            if (tr != null) {
                tr.printStackTrace(new PrintWriter(sWriter));
            }
            sWriter.flush();
        } catch (IOException e) {
            closeWriter();
        }
    }

    private static File getLogDir() {
        Context context = Global.getContext();
        if (context == null) {
            return null;
        }
        ClientAppInfo info = Global.getClientAppInfo();
        String appName = info != null && info.getAppName() != null ? info.getAppName() : "MiLink";
        return new File(Environment.getExternalStorageDirectory(),
                "Vendor/" + appName + "/logs/" + context.getPackageName());
    }

    private static void deleteOldFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long oldest = System.currentTimeMillis() - sMaxKeepPeriod;
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(".log") && f.lastModified() < oldest) {
                f.delete();
            }
        }
    }

    private static void closeWriter() {
        if (sWriter != null) {
            try {
                sWriter.close();
            } catch (IOException e) {
                // already gone
            }
            sWriter = null;
            sDay = null;
        }
    }
}
