/*
 * Runs a private looper thread and passes every message it receives to all registered listeners.
 * The constructor starts the thread and blocks on LOCK until run() has created the handler, so
 * every other method can use mHandler right after construction. Listener additions and removals
 * are posted to the same queue as messages, so they take effect in order with messages sent
 * afterwards.
 */
package com.mi.vtalk.business.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Vector;

public class MLWorker implements Runnable {

    private final Object LOCK = new Object();

    private Handler mHandler = null;
    private final Vector<HandlerMessageListener> mListeners = new Vector<HandlerMessageListener>();
    public static final int MSG_PROCESS_EVENT = 1010;


    public MLWorker(String threadName) {
        Thread th = new Thread(null, this, threadName);
        // As a daemon thread it does not keep the process alive; destroy() stops the looper
        // itself.
        th.setPriority(Thread.MAX_PRIORITY);
        th.setDaemon(true);
        th.start();
        synchronized (LOCK) {
            // The loop guards against early wakeups. An interrupt is printed and waiting continues
            // until the handler exists.
            while (mHandler == null) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void run() {
        synchronized (LOCK) {
            // Handler creation and notifyAll happen under LOCK, so the constructor cannot miss the
            // notification between its null check and its wait.
            Looper.prepare();
            mHandler = new WorkerHandler(Looper.myLooper());
            LOCK.notifyAll();
        }
        // Blocks here, handling messages until destroy() quits the looper.
        Looper.loop();
    }

    /**
     * <br>类描述:工作线程上的Handler，把消息分发给所有listener
     */
    private class WorkerHandler extends Handler {

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every listener receives every message; checking msg.what is left to each listener.
            super.handleMessage(msg);
            synchronized (mListeners) {
                for (HandlerMessageListener listener : mListeners) {
                    listener.handleMessage(msg);
                }
            }
        }
    }

    /**
     * <br>类描述:内部listener用的类。
     */
    public interface HandlerMessageListener {
        public void handleMessage(Message msg);
    }

    /**
     * 在工作线程中添加Listener
     *
     * @param handlerMessageListener
     */
    public void addMessageListener(final HandlerMessageListener handlerMessageListener) {
        // The change runs on the worker thread, so it never happens in the middle of a dispatch
        // loop. Adding a listener that is already present is ignored.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mListeners.contains(handlerMessageListener))
                    mListeners.add(handlerMessageListener);
            }
        });
    }

    /**
     * 在工作线程中删除Listener
     *
     * @param listener
     */
    public void removeMessageListener(final HandlerMessageListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListeners.contains(listener))
                    mListeners.remove(listener);
            }
        });
    }

    public void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    public void sendMessageDelayed(Message msg, long delay) {
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * 删除某一个事件
     *
     * @param event
     */
    public void removeMessage(int event) {
        mHandler.removeMessages(event);
    }

    public Message obtainMessage() {
        return mHandler.obtainMessage();
    }

    public void destroy() {
        // Pending messages and queued listener changes are dropped before the looper quits.
        // Messages sent through this handler afterwards are not delivered.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.getLooper().quit();
    }

    public Handler getHandler() {
        return mHandler;
    }
}
