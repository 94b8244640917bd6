/*
 * Handler thread named EngineWorker, run at urgent-audio priority, whose processMessage ignores
 * every message it receives.
 */
package com.mi.vtalk.engine;

import android.os.Message;

import com.mi.vtalk.common.CustomHandlerThread;

public class EngineWorker extends CustomHandlerThread {


    public EngineWorker() {
        super("EngineWorker", android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    }

    @Override
    protected void processMessage(Message msg) {

    }
}
