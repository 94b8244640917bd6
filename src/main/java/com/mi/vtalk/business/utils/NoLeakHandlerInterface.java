package com.mi.vtalk.business.utils;

import android.os.Message;

/**
 * Message handling callback with a validity check.
 *
 */
public interface NoLeakHandlerInterface {

    void handleMessage(Message msg);
    
    /**
     * Implementations decide when they stop being valid.
     */
    boolean isValid();

}
