/*
 * A single-line, centered text button whose text colors and background come from one of several
 * style types. The constructor reads the type and a wrap-content flag from the TopButton styleable
 * attributes. It applies the standard width and height unless wrap content is asked for, then
 * calls setType.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.mi.vtalk.R;

public class TopButtonV6 extends MLTextView {
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_LIGHT = 1;
    public static final int TYPE_BLACK = 2;
    public static final int TYPE_NIGHT = 3;
    public static final int TYPE_RECHARGE = 4;
    public static final int TYPE_YELLOW = 5;

    /**
     * 上方button的文字大小
     */
    static final float TOP_BUTTON_TEXT_SIZE = 12;

    private int mType = TYPE_NORMAL;

    public TopButtonV6(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TopButton);
        // Attribute index 0 is the type and index 1 is the wrap-content flag, in the order
        // declared by the TopButton styleable.
        mType = ta.getInteger(0, TYPE_NORMAL);

        boolean isWrapContent = ta.getBoolean(1, false);
        Resources resources = getResources();

        if (!isWrapContent) {
            setWidth((int) resources.getDimension(R.dimen.top_button_width));
            setHeight((int) resources.getDimension(R.dimen.top_button_height));
        }
        setSingleLine(true);
        // The 12 size is in dip, so it scales with screen density.
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, TOP_BUTTON_TEXT_SIZE);
        setGravity(Gravity.CENTER);
        setType(mType);
    }

    /**
     * Only the width changes; the height set in the constructor is kept.
     */
    public void setLongMode(boolean isLongMode) {
        Resources resources = getResources();
        if (isLongMode) {
            setWidth((int) resources.getDimension(R.dimen.top_button_width_long));
        } else {
            setWidth((int) resources.getDimension(R.dimen.top_button_width));
        }
    }

    public void setType(int type) {
        mType = type;
        ColorStateList csl = null;
        // Only the first four types have styles. RECHARGE, YELLOW and unknown values store the
        // type but leave the color and background as they were.
        switch (mType) {
            case TYPE_NORMAL:
                csl = getResources().getColorStateList(R.color.top_button_text_color);
                setBackgroundResource(R.drawable.top_button_bg_normal);
                break;
            case TYPE_LIGHT:
                csl = getResources().getColorStateList(R.color.top_button_text_color_light);
                setBackgroundResource(R.drawable.top_button_bg_light);
                break;
            case TYPE_BLACK:
                csl = getResources().getColorStateList(R.color.top_button_text_color_light);
                setBackgroundResource(R.drawable.top_button_bg_black);
                break;
            case TYPE_NIGHT:
                csl = getResources().getColorStateList(R.color.top_button_text_color_light);
                setBackgroundResource(R.drawable.top_button_bg_night);
                break;
            default:
                break;
        }
        if (csl != null) {
            setTextColor(csl);
        }
    }
}
