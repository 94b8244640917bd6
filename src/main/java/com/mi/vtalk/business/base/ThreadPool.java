package com.mi.vtalk.business.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared threads: a pool for blocking work (network, database), one serial worker thread with
 * a Handler for ordered and delayed work, and the UI thread.
 */
public class ThreadPool {

    private static ExecutorService sPool;
    private static HandlerThread sWorkerThread;
    private static Handler sWorkerHandler;
    private static final Handler sUiHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts the pool and the worker thread; later calls do nothing.
     */
    public static synchronized void startup() {
        if (sPool == null) {
            sPool = Executors.newCachedThreadPool();
        }
        if (sWorkerThread == null || !sWorkerThread.isAlive()) {
            sWorkerThread = new HandlerThread("ThreadPool-worker");
            sWorkerThread.start();
            sWorkerHandler = new Handler(sWorkerThread.getLooper());
        }
    }

    public static void runOnPool(Runnable r) {
        if (sPool == null) {
            startup();
        }
        sPool.execute(r);
    }

    public static void runOnWorker(Runnable r) {
        getWorkerHandler().post(r);
    }

    public static void postOnWorkerDelayed(Runnable r, long delayMillis) {
        getWorkerHandler().postDelayed(r, delayMillis);
    }

    public static Handler getWorkerHandler() {
        if (sWorkerHandler == null) {
            startup();
        }
        return sWorkerHandler;
    }

    /**
     * Runs at once when called on the UI thread, else posts to it.
     */
    public static void runOnUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            sUiHandler.post(r);
        }
    }
}
