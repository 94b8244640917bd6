/*
 * Turns a source bitmap into a grey copy and, unless constructed with isRound false, crops it to a
 * circle with transparent corners.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.mi.vtalk.business.view.BitmapFilter;

/**
 * 头像滤镜：灰度+圆形头像
 */
public class GreyAvatarFilter implements BitmapFilter {

    private boolean mIsRound = true;
    public GreyAvatarFilter() {
    }

    public GreyAvatarFilter(boolean isRound){
        mIsRound = isRound;
    }

    @Override
    public Bitmap filter(Bitmap source, Context context) {
        if (source == null)
            return null;

        source = ImageUtils.grey(source, 0);

        if(mIsRound){
            // The circle's size is the shorter side, so a 120x80 source gives an 80-pixel circle.
            source = ImageUtils.circleBitmap(source, Math.min(source.getWidth(), source.getHeight()), Color.TRANSPARENT);
        }

        return source;
    }

    @Override
    public String getId() {
        return "GreyAvatarFilter";
    }
}
