/*
 * A TextView subclass with only the two XML-inflation constructors, so layouts can use it wherever
 * a TextView fits.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view; the base of its text buttons.
 */
public class MLTextView extends TextView {

    public MLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MLTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
