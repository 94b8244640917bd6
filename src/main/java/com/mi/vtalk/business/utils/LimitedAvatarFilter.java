/*
 * Bitmap filter that rescales an image so each side lies between a minimum and a maximum pixel
 * size. The defaults are 60 dp and about 136.67 dp.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.mi.vtalk.business.view.BitmapFilter;

public class LimitedAvatarFilter implements BitmapFilter {

    public static final int DEFAULT_MAX_SIZE = DisplayUtils.dip2px(136.67f);
    public static final int DEFAULT_MIN_SIZE = DisplayUtils.dip2px(60);

    private int mMaxSize ;
    private int mMinSize ;
    public LimitedAvatarFilter(){
        mMaxSize = DEFAULT_MAX_SIZE;
        mMinSize = DEFAULT_MIN_SIZE;
    }

    public LimitedAvatarFilter(int maxSize, int minSize){
        mMaxSize = maxSize;
        mMinSize = minSize;
    }

    @Override
    public Bitmap filter(Bitmap input, Context context) {
        // Width and height are clamped separately, so the aspect ratio can change. With min 60 and
        // max 200, a 300 by 50 bitmap is scaled to 200 by 60. A null input returns null.
        return (input == null) ? null : ImageUtils.scaleBitmapToDesire(input, getLimitedSize(input.getWidth()),
                getLimitedSize(input.getHeight()), true);
    }

    private int getLimitedSize(int initSize){
        // The lower bound is tested first, so if minSize exceeds maxSize, small inputs get minSize
        // and large ones get maxSize.
        if (initSize < mMinSize){
            initSize = mMinSize;
        }
        else if (initSize > mMaxSize){
            initSize = mMaxSize;
        }
        return initSize;
    }

    @Override
    public String getId() {
        return "RoundAvatarFilter";
    }

}
