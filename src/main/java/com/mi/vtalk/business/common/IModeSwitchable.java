package com.mi.vtalk.business.common;

/**
 * A view that toggles between its display modes, e.g. a picture viewer with and without its
 * controls.
 */
public interface IModeSwitchable {
    void switchMode();
}
