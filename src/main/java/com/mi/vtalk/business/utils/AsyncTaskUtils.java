/*
 * Starts an AsyncTask on one of three executors instead of the default serial one, so several
 * tasks can run at once. General tasks share the platform's AsyncTask pool, while disk work and
 * network work each get a private pool.
 */
package com.mi.vtalk.business.utils;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs AsyncTasks in parallel rather than on the serial default executor: general tasks on the
 * shared pool, disk and database work on its own pool, network work on another, so a slow
 * request never holds up a query.
 */
public class AsyncTaskUtils {

    /**
     * Fixed pools of three threads each; a fourth IO or network task waits in the queue until a
     * thread is free.
     */
    private static final Executor IO_EXECUTOR = Executors.newFixedThreadPool(3);
    private static final Executor NETWORK_EXECUTOR = Executors.newFixedThreadPool(3);

    @SafeVarargs
    public static <Params, Progress, Result> void exe(AsyncTask<Params, Progress, Result> task, Params... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @SafeVarargs
    public static <Params, Progress, Result> void exeIOTask(AsyncTask<Params, Progress, Result> task, Params... params) {
        task.executeOnExecutor(IO_EXECUTOR, params);
    }

    @SafeVarargs
    public static <Params, Progress, Result> void exeNetWorkTask(AsyncTask<Params, Progress, Result> task, Params... params) {
        task.executeOnExecutor(NETWORK_EXECUTOR, params);
    }
}
