/*
 * Bitmap filter that rounds a source bitmap's corners with a fixed pixel radius and reports an id
 * that includes that radius.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.mi.vtalk.business.view.BitmapFilter;

public class RectAvatarFilter implements BitmapFilter {

    final float radius;

    public RectAvatarFilter() {
        // Default radius is 8.667dp converted to pixels.
        radius = DisplayUtils.dip2px(8.667f);
    }

    public RectAvatarFilter(float radius) {
        this.radius = radius;
    }

    @Override
    public Bitmap filter(Bitmap source, Context context) {
        if (source == null) {
            return null;
        }
        return ImageUtils.getRoundedCornerBitmap(source, radius);
    }

    @Override
    public String getId() {
        // The radius is part of the id, so filters with different radii report different ids.
        return "RectAvatarFilter_" + String.valueOf(radius);
    }
}
