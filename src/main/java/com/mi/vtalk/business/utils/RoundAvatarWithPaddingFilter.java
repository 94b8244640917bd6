/*
 * Bitmap filter that crops a source into a circle with a coloured stroke ring, at a fixed diameter
 * or the source's shorter side. The id encodes diameter, stroke width and colour, so differently
 * configured filters report different ids.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.view.BitmapFilter;

public class RoundAvatarWithPaddingFilter implements BitmapFilter {

    /**
     * Default stroke width: 0.67dp converted to pixels.
     */
    public static final int AVATAR_PADDING_WIDTH = DisplayUtils.dip2px(0.67f);

    /**
     * 0 or less means the diameter comes from the source's shorter side.
     */
    public int mDefaultAvatarWidth = 0;
    public int mStrokeWidth;
    public int mStrokeColor;

    public RoundAvatarWithPaddingFilter() {
        mStrokeWidth = AVATAR_PADDING_WIDTH;
        mStrokeColor = GlobalData.app().getResources().getColor(R.color.avator_stroke_color);
    }

    public RoundAvatarWithPaddingFilter(int strokeWidth, int defaultAvatarWidth) {
        mStrokeWidth = strokeWidth;
        mDefaultAvatarWidth = defaultAvatarWidth;
        mStrokeColor = GlobalData.app().getResources().getColor(R.color.avator_stroke_color);
    }
    public RoundAvatarWithPaddingFilter(int strokeWidth, int defaultAvatarWidth, int strokeColor) {
        mStrokeWidth = strokeWidth;
        mDefaultAvatarWidth = defaultAvatarWidth;
        mStrokeColor = strokeColor;
    }

    @Override
    public Bitmap filter(Bitmap source, Context context) {
        if (source == null) {
            return null;
        }

        // With mDefaultAvatarWidth 0 a 100x60 source gives 60; with 48 the diameter is 48 whatever
        // the source size.
        int diameter = mDefaultAvatarWidth > 0 ? mDefaultAvatarWidth : Math.min(source.getWidth(), source.getHeight());
        source = ImageUtils.circleBitmap(source, diameter, mStrokeWidth, mStrokeColor);
        return source;
    }

    @Override
    public String getId() {
        // Built from the public fields at call time, so changing them afterwards changes the id.
        return "RoundAvatarFilter_" + String.valueOf(mDefaultAvatarWidth) + "_" + String.valueOf(mStrokeWidth) + "_" + String.valueOf(mStrokeColor);
    }
}
