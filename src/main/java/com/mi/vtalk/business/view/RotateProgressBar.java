/*
 * A ProgressBar put into indeterminate mode by both constructors, so it only spins and shows no
 * progress value; PullDownRefreshListView uses it as its header spinner.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinning progress indicator of the list views (pull-down refresh, loading footer).
 */
public class RotateProgressBar extends ProgressBar {

    public RotateProgressBar(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public RotateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
