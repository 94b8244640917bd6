/*
 * Gallery-based pager for the picture viewer. Once the shown picture claims a touch, the rest of
 * that gesture stays with it: the pager gets a single cancel and then nothing until the next down.
 * A fling moves exactly one page by feeding onKeyDown a D-pad key, and onDown lets the host
 * consume the first touch.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.mi.vtalk.business.common.IModeSwitchable;

/**
 * The picture viewer's pager: one MultiTouchView a page. While the shown picture is zoomed or
 * being pinched, touches go to it instead of paging.
 */
@SuppressWarnings("deprecation")
public class ImageNavigatorView extends Gallery {

    private IModeSwitchable mHost;
    /**
     * True only while onFling takes its one page step, so isFling reports it only to code that
     * step calls.
     */
    private boolean mIsFling = false;
    /**
     * Set once the picture has claimed a gesture; cleared at each down.
     */
    private boolean mChildTouch = false;

    public ImageNavigatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSpacing(0);
        setUnselectedAlpha(1f);
        setCallbackDuringFling(false);
    }

    /** The screen that hosts the viewer; it hears of each touch down. */
    public void setHostActivity(IModeSwitchable host) {
        mHost = host;
    }

    public boolean isFling() {
        return mIsFling;
    }

    /** The page now shown, or null while it is no MultiTouchView. */
    public MultiTouchView getCurrentMultiTouchViewChild() {
        View v = getSelectedView();
        return v instanceof MultiTouchView ? (MultiTouchView) v : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mIsFling = false;
            mChildTouch = false;
        }
        MultiTouchView child = getCurrentMultiTouchViewChild();
        // handleTouch returning true claims the event for the picture.
        if (child != null && child.handleTouch(event)) {
            if (!mChildTouch) {
                mChildTouch = true;
                // the pager lets go of the gesture the picture took over
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            return true;
        }
        // Keeps later moves of a claimed gesture from paging, even after the picture stops
        // claiming them.
        if (mChildTouch) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // When the host consumes the down, the Gallery skips its own down handling.
        if (mHost != null && mHost.onTouchDown()) {
            return true;
        }
        return super.onDown(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // one page a fling, like a pager
        mIsFling = true;
        // A positive velocity is a swipe to the right, which shows the previous page, so it maps
        // to the left key.
        int key = velocityX > 0 ? android.view.KeyEvent.KEYCODE_DPAD_LEFT : android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
        onKeyDown(key, null);
        mIsFling = false;
        return true;
    }
}
