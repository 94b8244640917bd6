/*
 * Adds a switch to NoEdgeEffectViewPager that turns off swipe paging: while mScrollable is false
 * the pager neither intercepts nor consumes touches, so they stay with the page children.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * {@link NoEdgeEffectViewPager} 支持viewpager开启和关闭滚动
 *
 */
public class VoipViewPager extends NoEdgeEffectViewPager {
    private boolean mScrollable = true;

    public VoipViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getScrollable() {
        return mScrollable;
    }

    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }

    /**
     * Returning false lets the children of the current page keep the gesture instead of the pager
     * taking it over.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mScrollable) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mScrollable) {
            return super.onTouchEvent(ev);
        }
        return false;
    }
}
