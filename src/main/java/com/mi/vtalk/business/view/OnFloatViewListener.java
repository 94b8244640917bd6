/*
 * A single callback keyed by a user ID string.
 */
package com.mi.vtalk.business.view;

/**
 * Told when a call's floating view changes the size of the video it renders.
 */
public interface OnFloatViewListener {
    void onRenderSizeChanged(String userId);
}
