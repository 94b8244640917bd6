/*
 * Makes a bubble-shaped copy of a picture. The bubble drawable is painted first onto a new
 * ARGB_8888 bitmap of the target size. The picture is then drawn over it, stretched to the same
 * rectangle, with SRC_IN, so only its pixels over the drawable's painted area stay, weighted by
 * the drawable's alpha. getId encodes every constructor argument, so two filters with equal ids
 * give the same output for the same input.
 */
package com.mi.vtalk.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.mi.vtalk.business.view.BitmapFilter;

/**
 * Fits a chat picture into the message bubble: the picture is scaled to width x height and kept
 * only where the bubble drawable (bgResId, inbound or outbound) is painted.
 */
public class ComposeImageFilter implements BitmapFilter {
    private final int mBgResId;
    private final boolean mIsInbound;
    private final int mWidth;
    private final int mHeight;

    public ComposeImageFilter(int bgResId, boolean isInbound, int width, int height) {
        mBgResId = bgResId;
        mIsInbound = isInbound;
        mWidth = width;
        mHeight = height;
    }

    @Override
    public String getId() {
        // E.g. resource 5, inbound, 200 by 100 gives "ComposeImageFilter_5_true_200_100".
        return "ComposeImageFilter_" + mBgResId + "_" + mIsInbound + "_" + mWidth + "_" + mHeight;
    }

    @Override
    public Bitmap filter(Bitmap bmp, Context context) {
        // A missing picture or a size of zero or less returns the input unchanged, since
        // createBitmap throws for such sizes.
        if (bmp == null || mWidth <= 0 || mHeight <= 0) {
            return bmp;
        }
        Bitmap out = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // A resource id of 0 means no bubble: the picture is then only scaled, with no mask.
        Drawable bg = mBgResId != 0 ? context.getResources().getDrawable(mBgResId) : null;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Rect dst = new Rect(0, 0, mWidth, mHeight);
        if (bg != null) {
            bg.setBounds(dst);
            bg.draw(canvas);
            // SRC_IN keeps picture pixels only where the bubble has already put alpha, scaled by
            // that alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        // A null source rect takes the whole picture; it is stretched to width by height, aspect
        // ratio not kept.
        canvas.drawBitmap(bmp, null, dst, paint);
        return out;
    }
}
