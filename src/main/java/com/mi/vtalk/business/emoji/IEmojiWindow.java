/*
 * Declares how an animated emoji preview popup is shown at an anchor view and dismissed again.
 */
package com.mi.vtalk.business.emoji;

import android.view.View;

import com.mi.vtalk.business.common.Animemoji;

public interface IEmojiWindow {
    /**
     * show GIF
     */
    public boolean showPopupWindow(Animemoji animemoji, View anchor, int widgetViewTag);

    /**
     * hide GIF
     */
    public void dismissPopupWindow(Animemoji animemoji);
}
