package com.mi.vtalk.business.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.mi.vtalk.business.manager.ImageCacheManager;
import com.mi.vtalk.business.view.ImageWorker;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide state: the application, a handler on the UI thread, the screen metrics and the
 * chat page now open. initialize() runs from VTalkApplication before any screen.
 */
public class GlobalData {

    private static Application sApp;

    public static final Handler globalUIHandler = new Handler(Looper.getMainLooper());

    public static int screenWidth;
    public static int screenHeight;
    public static float screenDensity = 1.0f;

    // The chat page now open (-1 when none); its new messages raise no notification.
    public static int currentBuddy = -1;
    public static long currentVuid = -1;

    public static boolean needUpdateApp = false;
    public static boolean sHasShowUserProtocal = false;

    // Request ids of protobuf requests: unique and rising within the process.
    private static final AtomicLong sPBRid = new AtomicLong(System.currentTimeMillis());

    private static ImageWorker sImageWorker;

    public static void initialize(Application app) {
        if (app == null) {
            return;
        }
        sApp = app;
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screenDensity = dm.density;
    }

    public static Application app() {
        return sApp;
    }

    public static long getPBRid() {
        return sPBRid.incrementAndGet();
    }

    public static boolean isMsgBelongCurrentChatPage(int buddyType, long target) {
        return currentBuddy == buddyType && currentVuid == target;
    }

    /**
     * The shared image worker of the list screens, made on first use.
     */
    public static synchronized ImageWorker getImageWorker() {
        if (sImageWorker == null) {
            sImageWorker = new ImageWorker(sApp);
            sImageWorker.setImageCache(ImageCacheManager.get(sApp, "common_image_cache_2"));
        }
        return sImageWorker;
    }
}
