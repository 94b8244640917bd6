/*
 * A horizontal LinearLayout that holds the bottom bar's buttons, with an empty holder type for one
 * button's data.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The bar of operation buttons a tab page shows at the bottom of the main screen.
 */
public class BottomOperationViewV6 extends LinearLayout {

    /** One button of the bar. */
    public static class OperationViewData {
    }

    public BottomOperationViewV6(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super has read the XML attributes, so it overrides any orientation set in the
        // layout file.
        setOrientation(HORIZONTAL);
    }
}
