/*
 * Defines how ImageWorker loads a single image. Subclasses supply the local and HTTP decoding, the
 * memory and disk cache keys, the URI and the placeholder. The two public flags and the
 * overridable hooks steer whether the worker fetches over HTTP, runs a background task, or tiles
 * the result.
 */
package com.mi.vtalk.business.view;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.mi.vtalk.business.cache.ImageCache;

/**
 * An image that ImageWorker loads into an ImageView: where the bitmap comes from (local or
 * HTTP), its cache keys, and what to do once it is shown.
 */
public abstract class BaseImage {

    /** Set by callers that want the cached bitmap shown at once, without a background task. */
    public boolean doLoadInUiThread = false;

    /** Whether the worker may fetch the image over HTTP when getBitmap finds nothing. */
    public boolean getFromHttp = false;

    /** Reports the size of the image once it is loaded. */
    public interface LoadImageSuccessListener {
        void successLoadImage(int w, int h);
    }

    /** Decodes the image from local sources (disk cache, file). Runs off the UI thread. */
    public abstract Bitmap getBitmap(ImageCache cache);

    /** Fetches the image over HTTP. Runs off the UI thread. */
    public abstract Bitmap getHttpBitmap(ImageCache cache);

    /**
     * The key for the in-memory bitmap cache. It must change whenever anything that changes the
     * decoded bitmap changes, or a stale bitmap is shown.
     */
    public abstract String getMemCacheKey();

    /**
     * The key under which the decoded bitmap is stored in and read from the disk cache.
     */
    public abstract String getDiskCacheKey();

    public abstract Uri getImageUri();

    /** Shown while the image loads; null keeps the view's current content. */
    public abstract Bitmap getLoadingBitmap();

    /** 0: the normal loading pool; 1 and up: the pool for slow images (GIF frames). */
    public abstract int getAsyncLoadLevel();

    /** Called on the UI thread once the bitmap is set on the view. */
    public abstract void processImageView(ImageView imageView, Bitmap bm);

    /**
     * Returns the getFromHttp flag by default. Subclasses may override it, and ComposeFileImage
     * does so to decide from whether its file exists.
     */
    public boolean needGetFromHttp() {
        return getFromHttp;
    }

    /**
     * Gives the image a chance to show itself on the UI thread before a task starts.
     * @return true when it is shown and no task is needed
     */
    public boolean preLoadCheck(ImageCache cache, ImageView iv) {
        // The default never shows anything early, so a load task always starts.
        return false;
    }

    /**
     * True when the bitmap is too large for one texture and must be shown as tiles in a
     * LayerDrawable.
     */
    public boolean isGetLayerDrawable(ImageCache imageCache) {
        // The default never asks for tiling.
        return false;
    }
}
