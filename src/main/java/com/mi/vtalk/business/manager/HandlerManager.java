package com.mi.vtalk.business.manager;

import com.mi.vtalk.business.utils.HandlerUtils;

/**
 * Singleton front of HandlerUtils: posts work to the UI thread.
 */
public class HandlerManager {

    private static final HandlerManager sInstance = new HandlerManager();

    public static HandlerManager getInstance() {
        return sInstance;
    }

    private HandlerManager() {
    }

    public void postOnUI(Runnable r) {
        HandlerUtils.post(r);
    }
}
