/*
 * Declares two callbacks for the home key, one for a short press and one for a long press.
 */
package com.mi.vtalk.business;

public interface OnHomePressedListener {
    void onHomePressed();

    void onHomeLongPressed();
}
