/*
 * Wraps ClientLog with one-argument logging shortcuts that all use the tag MIVTALK, a lazily
 * created shared instance and a simple timer for named actions. ps and pe share two maps keyed by
 * an action code: ps records a start, and pe consumes that start and logs the elapsed time, so
 * each ps should be matched by one pe.
 */
package com.mi.vtalk.log;

import com.mi.milink.sdk.client.ipc.ClientLog;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 适用于VoIP的Log工具，继承自ClientLog。
 */
public class VoipLog extends ClientLog {
    private static final HashMap<Integer, Long> sStartTimes =
        new HashMap<Integer, Long>();
    private static final HashMap<Integer, String> sActionNames =
        new HashMap<Integer, String>();
    private static AtomicInteger sCodeGenerator = new AtomicInteger(1);
    private static VoipLog sInstance = null;

    public static VoipLog getInstance() {
        if (sInstance == null) {
            synchronized (VoipLog.class) {
                if (sInstance == null) {
                    sInstance = new VoipLog();
                    // Four days in milliseconds, applied once when the instance is first created.
                    setMaxKeepPeriod(4 * 24 * 60 * 60 * 1000L);
                }
            }
        }
        return sInstance;
    }

    public static final void v(String log) {
        v("MIVTALK", log);
    }

    public static final void v(String log, Throwable tr) {
        v("MIVTALK", log, tr);
    }

    /**
     * Unlike v and e, the methods d, i and w catch any exception from ClientLog and only print its
     * stack trace.
     */
    public static final void d(String log) {
        try {
            d("MIVTALK", log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void i(String log) {
        try {
            i("MIVTALK", log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void w(String log) {
        try {
            w("MIVTALK", log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void e(String log) {
        e("MIVTALK", log);
    }

    public static final void e(String log, Throwable tr) {
        e("MIVTALK", log, tr);
    }

    public static final void e(Throwable tr) {
        e("MIVTALK", "", tr);
    }

    public static final synchronized Integer ps(String actionName) {
        // Codes start at 2, since the counter begins at 1 and is incremented before use.
        Integer actionCode = sCodeGenerator.incrementAndGet();
        sStartTimes.put(actionCode, System.currentTimeMillis());
        sActionNames.put(actionCode, actionName);
        w(actionName + " starts");
        return actionCode;
    }

    /**
     * An unknown or already-ended code is ignored. For example, ps at 1000 ms and pe at 1250 ms
     * log "name ends in 250 ms".
     */
    public static synchronized void pe(Integer actionCode) {
        if (sStartTimes.containsKey(actionCode)) {
            long startTime = sStartTimes.remove(actionCode);
            String actionName = sActionNames.remove(actionCode);
            long duration = System.currentTimeMillis() - startTime;
            w(actionName + " ends in " + duration + " ms");
        }
    }
}
