package com.mi.vtalk.business.base;

import android.view.View;

/**
 * Callbacks for pausing and resuming an animator, and for touch down, touch up and move on a view.
 */
public interface OnAnimatorChanged {
    /**
     * animator start
     */
    public void onAnimatorPause();

    /**
     * animator end
     */
    public void onAnimatorResume();

    /**
     * touch down view
     */
    public void onViewTouchDown(View v, boolean isScale);

    /**
     * touch up view
     */
    public void onViewTouchUp(View v);

    /**
     * view move
     */
    public void onViewMove(View v);
}
