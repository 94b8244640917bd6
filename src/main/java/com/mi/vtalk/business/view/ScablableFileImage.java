/*
 * Describes an attachment image fetched over HTTP for a MultiTouchView. Its width and height
 * fields start as the screen's pixel size. When the image is delivered, processImageView gives the
 * bitmap to a MultiTouchView and reports those sizes to the listener set through
 * setLoadImageListener. isGetLayerDrawable chooses the layer-drawable path for local files of 4096
 * pixels or more on a side.
 */
package com.mi.vtalk.business.view;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.widget.ImageView;

import com.mi.vtalk.business.cache.ImageCache;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.utils.AttachmentUtils;
import com.mi.vtalk.log.VoipLog;

import java.io.Serializable;

public class ScablableFileImage extends ComposeHttpImage
{
    private static final int MIN_SCALED_WIDTH = 201;

    private static final int MIN_SCALED_HEIGHT = 201;

    private final DisplayMetrics mMetrics;

    private BaseImage.LoadImageSuccessListener loadListener;

    public ScablableFileImage(Attachment att, long msgId, DisplayMetrics metrics)
    {
        super(att, msgId);
        mMetrics = metrics;
        // Both constructors start width and height at the screen's pixel size; these are the
        // values processImageView passes on unless something changes them first.
        width = mMetrics.widthPixels;
        height = mMetrics.heightPixels;
        getFromHttp = true;
        getRawBmp = true;
    }

    public ScablableFileImage(Attachment att, long msgId,
                              DisplayMetrics metrics, int thumbLevel)
    {
        super(att, msgId, thumbLevel);
        mMetrics = metrics;
        width = mMetrics.widthPixels;
        height = mMetrics.heightPixels;
        getFromHttp = true;
        getRawBmp = true;
    }

    private Bitmap scaledBitmap(Bitmap pic)
    {

        width = pic.getWidth();
        height = pic.getHeight();

        if ((width >= MIN_SCALED_WIDTH || height >= MIN_SCALED_HEIGHT)
            && (width < mMetrics.widthPixels && height < mMetrics.heightPixels))
        {
            Pair<Float, Float> wh = getScaledWidthAndHeight((float)width,
                                                            (float)height);
            Bitmap tmpbmp;
            try
            {
                tmpbmp = Bitmap.createScaledBitmap(pic, wh.first.intValue(),
                                                   wh.second.intValue(), true);
                if (tmpbmp != null && pic != tmpbmp)
                {
                    pic = tmpbmp;
                }
            }
            catch (OutOfMemoryError e)
            {
                VoipLog.e("OOM in scale ", e);
            }

        }

        return pic;
    }

    @Override
    public Bitmap getBitmap(ImageCache cache)
    {
        return super.getBitmap(cache);
    }

    @Override
    public Bitmap getHttpBitmap(ImageCache cache)
    {
        return super.getHttpBitmap(cache);
    };

    @Override
    public void processImageView(android.widget.ImageView imageView, Bitmap bm)
    {
        VoipLog.v("ScablableFileImageView processImageView bm=" + bm);
        // Views that are not a MultiTouchView are left alone, and the listener is not called.
        if (imageView instanceof MultiTouchView)
        {

            if (bm != null)
            {
                MultiTouchView viewGroupHost = (MultiTouchView)imageView;
                viewGroupHost.setBitmap(bm);
            }

            // The listener is told even when bm is null, with the current width and height fields.
            if (loadListener != null)
            {
                loadListener.successLoadImage(width, height);
            }
        }
    }

    /**
     * 按屏幕宽高比例计算图片缩放后的宽高，使其适配屏幕
     */
    private Pair<Float, Float> getScaledWidthAndHeight(float wp, float hp)
    {

        // The image is fitted to the screen by aspect ratio: on a 1080x1920 screen (ratio 0.5625)
        // an 800x400 image (ratio 2) becomes 1080x540, and a 300x600 image (ratio 0.5) becomes
        // 960x1920.
        final float MIN_WIDTH = mMetrics.widthPixels;
        final float MIN_HEIGHT = mMetrics.heightPixels;

        final float MIN_RATIO = MIN_WIDTH / (MIN_HEIGHT);

        final float ratio = wp / hp;

        float retWidth;

        float retHeight;

        if (ratio >= MIN_RATIO)
        {
            retWidth = MIN_WIDTH;
            retHeight = retWidth / ratio;
        }
        else
        {
            retHeight = MIN_HEIGHT;
            retWidth = retHeight * ratio;
        }

        return new Pair<Float, Float>(retWidth, retHeight);
    }

    public interface DownLoadOriPicListener extends Serializable
    {
        public void updateFilePath(String path);
    }

    public void setLoadImageListener(BaseImage.LoadImageSuccessListener ls)
    {
        this.loadListener = ls;
    }

    @Override
    public boolean isGetLayerDrawable(ImageCache imageCache)
    {
        // Only an attachment with a non-empty local path is judged here; otherwise the superclass
        // decides.
        if (mAttachment != null
            && !TextUtils.isEmpty(getLocalFilePath(imageCache)))
        {
            // A zero side means the size is unknown, so AttachmentUtils is asked to fill it in
            // before the check.
            if (mAttachment.width == 0 || mAttachment.height == 0)
            {
                // if can't get attachment w h ,then force update current
                // attachment
                AttachmentUtils.updateAttWidthAndHeight(mAttachment);
            }
            if (mAttachment.width > 0 && mAttachment.height > 0)
            {
                // For example, 5000x3000 gives true and 4000x3000 gives false; if either side is
                // still not positive, the call falls through to the superclass.
                return mAttachment.width >= 4096 || mAttachment.height >= 4096;
            }

        }

        return super.isGetLayerDrawable(imageCache);
    }
}
