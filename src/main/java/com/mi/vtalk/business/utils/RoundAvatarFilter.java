/*
 * Bitmap filter that crops a source into a circle with no stroke, sized to its shorter side.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.mi.vtalk.business.view.BitmapFilter;

public class RoundAvatarFilter implements BitmapFilter {

    @Override
    public Bitmap filter(Bitmap source, Context context) {
        if (source == null) {
            return null;
        }
        // A 120x80 source gives a diameter of 80.
        int diameter = Math.min(source.getWidth(), source.getHeight());
        source = ImageUtils.circleBitmap(source, diameter, 0);
        return source;
    }

    @Override
    public String getId() {
        return "RoundAvatarFilter";
    }
}
