/*
 * Configures the ViewPager in its constructor to never overscroll, so no edge effect is shown past
 * the first or last page.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager without the glow at its first and last page.
 */
public class NoEdgeEffectViewPager extends ViewPager {

    public NoEdgeEffectViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
}
