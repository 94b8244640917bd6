/*
 * Posts runnables to one shared Handler bound to the main looper, so code on any thread can run
 * work on the UI thread, either now or after a delay.
 */
package com.mi.vtalk.business.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler的调用类，方便使用且单例
 *
 */
public class HandlerUtils {

    private static Handler handlerTool;

    /**
     * The Handler is created on first use. The inner check under the class lock stops a thread
     * that waited on the lock from building a second one.
     */
    private static Handler getHandlerInstance(){
        if(handlerTool == null){
            synchronized (HandlerUtils.class){
                if(handlerTool == null){
                    handlerTool = new Handler(Looper.getMainLooper());
                }
            }
        }
        return handlerTool;
    }

    private HandlerUtils(){
    }

    /**
     * 放上handler队列
     * @param run 执行runnable
     */
    public static void post(Runnable run){
        getHandlerInstance().post(run);
    }

    /**
     * 放上handler队列
     * @param run 执行runnable
     * @param delayTime 延迟时间
     */
    public static void postDelayed(Runnable run, long delayTime){
        // delayTime is in milliseconds, as Handler.postDelayed expects.
        getHandlerInstance().postDelayed(run, delayTime);
    }

}
