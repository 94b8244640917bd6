/*
 * Keeps the activity's layout fitted to the part of the window the soft keyboard leaves visible.
 * assistActivity attaches a listener to the first child of the content frame. After every layout
 * pass the listener compares the bottom of the visible frame with the root view's height and sets
 * the child's layout height to either that bottom or MATCH_PARENT. The last usable height is
 * remembered so that nothing is done until it changes.
 */
package com.mi.vtalk.business.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * A full-screen window with a translucent status bar is not resized when the soft keyboard
 * opens (Android issue 5497). This shrinks the activity's content to the part of the window the
 * keyboard leaves visible, and gives it back its full height when the keyboard closes.
 */
public class AndroidBug5497WorkaroundSupportingTranslucentStatus {

    private final View mChild;
    private final ViewGroup.LayoutParams mParams;
    private int mUsableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497WorkaroundSupportingTranslucentStatus(activity);
    }

    private AndroidBug5497WorkaroundSupportingTranslucentStatus(Activity activity) {
        // The content frame's first child is the activity's own layout; when there is none, no
        // listener is added and the class has no effect.
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChild = content.getChildAt(0);
        // The child's own LayoutParams object is kept and changed in place, so requestLayout picks
        // up the new height.
        mParams = mChild == null ? null : mChild.getLayoutParams();
        if (mChild != null) {
            mChild.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    resizeChildIfNeeded();
                }
            });
        }
    }

    private void resizeChildIfNeeded() {
        Rect visible = new Rect();
        mChild.getWindowVisibleDisplayFrame(visible);
        // With a translucent status bar the content starts at the top of the screen, so the
        // usable height reaches down to the bottom of the visible frame.
        int usableHeight = visible.bottom;
        // requestLayout starts another layout pass, which calls back here; returning when nothing
        // changed keeps that from looping.
        if (usableHeight == mUsableHeightPrevious) {
            return;
        }
        int fullHeight = mChild.getRootView().getHeight();
        int hidden = fullHeight - usableHeight;
        // More than a quarter of the screen hidden means the keyboard is open; e.g. root height
        // 1920 with visible bottom 1100 hides 820 > 480, so the height becomes 1100, while a
        // bottom of 1920 hides 0 and restores MATCH_PARENT.
        if (hidden > fullHeight / 4) {
            // the keyboard is up
            mParams.height = usableHeight;
        } else {
            mParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        mChild.requestLayout();
        mUsableHeightPrevious = usableHeight;
    }
}
