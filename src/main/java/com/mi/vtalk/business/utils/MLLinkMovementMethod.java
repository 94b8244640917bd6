/*
 * Gives one shared MLLinkMovementMethod, made on the first request; its tap handling is that of
 * LinkMovementMethod.
 */
package com.mi.vtalk.business.utils;

import android.text.method.LinkMovementMethod;

/**
 * The movement method of texts with MLLinkify links: a tap on a link runs its span's onClick.
 */
public class MLLinkMovementMethod extends LinkMovementMethod {

    private static MLLinkMovementMethod sInstance;

    /**
     * Synchronized, so two threads asking first cannot create two instances.
     */
    public static synchronized MLLinkMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new MLLinkMovementMethod();
        }
        return sInstance;
    }
}
