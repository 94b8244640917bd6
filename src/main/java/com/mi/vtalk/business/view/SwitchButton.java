/*
 * Reads the custom SwitchButton attributes from the layout and passes each one that is present to
 * the matching Switch setter. This runs after super has applied the platform Switch's own
 * attributes. Each read is guarded by hasValue, so an absent attribute leaves the Switch's
 * existing value rather than overwriting it with a default.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Switch;

import com.mi.vtalk.R;

/**
 * The on/off switch of the settings screens; its look comes from the SwitchButton attributes.
 */
public class SwitchButton extends Switch {

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton);
        if (ta.hasValue(R.styleable.SwitchButton_thumb)) {
            setThumbDrawable(ta.getDrawable(R.styleable.SwitchButton_thumb));
        }
        if (ta.hasValue(R.styleable.SwitchButton_track)) {
            setTrackDrawable(ta.getDrawable(R.styleable.SwitchButton_track));
        }
        if (ta.hasValue(R.styleable.SwitchButton_textOn)) {
            setTextOn(ta.getText(R.styleable.SwitchButton_textOn));
        }
        if (ta.hasValue(R.styleable.SwitchButton_textOff)) {
            setTextOff(ta.getText(R.styleable.SwitchButton_textOff));
        }
        if (ta.hasValue(R.styleable.SwitchButton_thumbTextPadding)) {
            // The default 0 is never used here, because hasValue already holds.
            setThumbTextPadding(ta.getDimensionPixelSize(R.styleable.SwitchButton_thumbTextPadding, 0));
        }
        if (ta.hasValue(R.styleable.SwitchButton_switchMinWidth)) {
            setSwitchMinWidth(ta.getDimensionPixelSize(R.styleable.SwitchButton_switchMinWidth, 0));
        }
        if (ta.hasValue(R.styleable.SwitchButton_switchPadding)) {
            setSwitchPadding(ta.getDimensionPixelSize(R.styleable.SwitchButton_switchPadding, 0));
        }
        if (ta.hasValue(R.styleable.SwitchButton_switchTextAppearance)) {
            // The context is needed to resolve the text appearance style.
            setSwitchTextAppearance(context, ta.getResourceId(R.styleable.SwitchButton_switchTextAppearance, 0));
        }
        // Recycled only after every value has been read; no getter may follow this line.
        ta.recycle();
    }
}
