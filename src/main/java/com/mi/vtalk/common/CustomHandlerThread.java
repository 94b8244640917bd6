/*
 * Starts a HandlerThread as soon as it is constructed and binds a Handler to its looper. Every
 * message sent and every runnable posted through the wrappers runs one at a time, in order, on
 * that single thread. Messages reach the subclass's processMessage; runnables run directly and
 * never pass through it. The thread lives until destroy, after which the looper has quit and later
 * sends are not delivered.
 */
package com.mi.vtalk.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * A named HandlerThread with its own Handler. Subclasses handle messages in processMessage,
 * which runs on the thread; runnables posted through post/postDelayed run there too.
 */
public abstract class CustomHandlerThread {

    private final HandlerThread mHandlerThread;
    /**
     * Protected so subclasses can use the handler directly; the wrappers below only forward to it.
     */
    protected final Handler mHandler;

    public CustomHandlerThread(String name) {
        this(name, android.os.Process.THREAD_PRIORITY_DEFAULT);
    }

    public CustomHandlerThread(String name, int priority) {
        mHandlerThread = new HandlerThread(name, priority);
        // start must come before getLooper, which returns null for a thread that has not started
        // and otherwise waits until the looper exists.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Runs on the handler thread for each message in turn, never concurrently with
                // itself.
                processMessage(msg);
            }
        };
    }

    protected abstract void processMessage(Message msg);

    public Handler getHandler() {
        return mHandler;
    }

    public HandlerThread getHandlerThread() {
        return mHandlerThread;
    }

    public Message obtainMessage() {
        return mHandler.obtainMessage();
    }

    public Message obtainMessage(int what) {
        return mHandler.obtainMessage(what);
    }

    public Message obtainMessage(int what, Object obj) {
        return mHandler.obtainMessage(what, obj);
    }

    public void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    public void sendMessageDelayed(Message msg, long delayMillis) {
        mHandler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Removes only pending messages with this what; posted runnables stay queued.
     */
    public void removeMessage(int what) {
        mHandler.removeMessages(what);
    }

    /**
     * Matches messages whose obj is this same object, by identity.
     */
    public void removeMessage(int what, Object obj) {
        mHandler.removeMessages(what, obj);
    }

    public void post(Runnable r) {
        mHandler.post(r);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        mHandler.postDelayed(r, delayMillis);
    }

    /**
     * Drops every pending message and runnable and stops the thread.
     */
    public void destroy() {
        // A null token matches every pending message and runnable.
        mHandler.removeCallbacksAndMessages(null);
        // A message already being handled finishes; the looper stops after it.
        mHandlerThread.quit();
    }
}
