/*
 * Callers that pick a display source must expect none of them. resId and frame are always 0, and
 * the name, file path, icon path and icon URL are always null, so every branch on them takes its
 * empty case.
 */
package com.mi.vtalk.business.common;

/**
 * An animated emoticon of the picker: shown from a drawable (resId), a local icon, an icon URL or
 * a GIF file; frame is the GIF frame used as its still image. None is ever made, so each getter
 * gives its type's default.
 */
public class Animemoji {

    public int getPid() {
        return 0;
    }

    public String getName() {
        return null;
    }

    public int getResId() {
        return 0;
    }

    public int getFrame() {
        return 0;
    }

    public String getFilePath() {
        return null;
    }

    public String getIconPath() {
        return null;
    }

    public String getIconUrl() {
        return null;
    }
}
