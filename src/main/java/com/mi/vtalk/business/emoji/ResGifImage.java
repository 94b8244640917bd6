/*
 * Supplies one still frame of an animated emoji to the BaseImage pipeline, with the GIF read from
 * an app resource by id through InputStreamLoader. getBitmap checks the disk cache at mSize by
 * mSize, decodes the requested frame on a miss and flags it. processImageView then saves the
 * flagged bitmap as a PNG at quality 100 on a background AsyncTask and clears the flag, so later
 * loads come from the disk cache.
 */
package com.mi.vtalk.business.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.ImageCache;
import com.mi.vtalk.business.common.Animemoji;
import com.mi.vtalk.business.utils.GifDecoder;
import com.mi.vtalk.business.utils.InputStreamLoader;
import com.mi.vtalk.business.view.BaseImage;
import com.mi.vtalk.log.VoipLog;

public class ResGifImage extends BaseImage {
    private Animemoji mAnimemoji;
    private int mSize;
    private ImageCache mImageCache;
    /**
     * Set by getBitmap on a cache miss and read by processImageView; getBitmap must run first for
     * a save to happen.
     */
    private boolean mShouldSaveToDisk = false;

    public Bitmap loadingBitmap = null;

    public ResGifImage(Animemoji animemoji, int size, ImageCache imageCache) {
        mAnimemoji = animemoji;
        mSize = size;
        mImageCache = imageCache;
    }

    public int getResId() {
        return mAnimemoji.getResId();
    }

    public int getFrame() {
        return mAnimemoji.getFrame();
    }

    @Override
    public Uri getImageUri() {
        return null;
    }

    @Override
    public String getMemCacheKey() {
        // The res_ prefix keeps these keys apart from those of file-based emoji with the same
        // name; for example, size 96 gives res_animemoji_smile_96.
        return "res_animemoji_" + mAnimemoji.getName() + "_" + String.valueOf(mSize);
    }

    @Override
    public String getDiskCacheKey() {
        return "res_animemoji_" + mAnimemoji.getName() + "_" + String.valueOf(mSize);
    }

    @Override
    public Bitmap getBitmap(ImageCache imageCache) {
        Bitmap bm = null;
        try {
            bm = imageCache.getBitmapFromDiskCache(getDiskCacheKey(), mSize, mSize, null);
            if (bm == null) {
                bm = decodeCertainFramFromGif(GlobalData.app(), getResId(), getFrame());
                mShouldSaveToDisk = true;
            }
        } catch (OutOfMemoryError e) {
            VoipLog.e(e);
        }
        return bm;
    }

    @Override
    public Bitmap getHttpBitmap(ImageCache imageCache) {
        return null;
    }

    @Override
    public Bitmap getLoadingBitmap() {
        return loadingBitmap;
    }

    @Override
    public int getAsyncLoadLevel() {
        return 1;
    }

    @Override
    public void processImageView(ImageView iv, final Bitmap bm) {
        if (mShouldSaveToDisk) {
            // Cleared before the task starts, so a second processImageView call does not queue
            // another save.
            mShouldSaveToDisk = false;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... args) {
                    mImageCache.addBitmapToDiskCache(getDiskCacheKey(), bm,
                            Bitmap.CompressFormat.PNG, 100);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Reads the GIF from the resource id and decodes just the requested frame.
     */
    public static Bitmap decodeCertainFramFromGif(Context ctx, int resId, int frame) {
        InputStreamLoader loader = new InputStreamLoader(resId);
        GifDecoder decoder = new GifDecoder();
        decoder.setDecodeCertainFrame(frame);
        decoder.read(loader.get());
        return decoder.getBitmap();
    }
}
