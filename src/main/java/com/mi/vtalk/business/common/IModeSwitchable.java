/*
 * Implemented by the host of a picture view, which calls switchMode to flip modes and onTouchDown
 * before handling a press itself.
 */
package com.mi.vtalk.business.common;

/**
 * A picture viewer that toggles between its display modes (with and without its controls) and
 * may take a touch-down on its pictures itself.
 */
public interface IModeSwitchable {
    void switchMode();

    /** true when the host handled the touch-down, so the view does not. */
    boolean onTouchDown();
}
