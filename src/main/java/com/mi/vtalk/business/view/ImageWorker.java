/*
 * Loads images into ImageViews. loadImage cancels the view's earlier task and tries the image's
 * own pre-check and the memory cache on the calling thread; otherwise it queues a LoadTask on one
 * of two fixed pools, chosen by the image's load level. The task waits while paused, fetches
 * through getBitmap and then getHttpBitmap, fills the memory cache and posts the result to the
 * main thread, where it is shown only if it is still the view's current task. mTasks maps each
 * view to its task; pause, resume and stop act through mPauseLock and the cancel flags.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mi.vtalk.business.cache.AvatarBmpCache;
import com.mi.vtalk.business.cache.ImageCache;
import com.mi.vtalk.log.VoipLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads BaseImages into ImageViews: from the memory cache at once, else on a background pool,
 * showing the image's loading bitmap meanwhile. A view gets only the last image asked for it.
 */
public class ImageWorker {
    private static final String TAG = "ImageWorker";

    /** Tiles of an image too large for one texture are at most this high. */
    private static final int TILE_HEIGHT = 2048;

    /**
     * Shared by all workers: three threads for level 0 images and two for higher levels, so slow
     * loads do not hold up quick ones.
     */
    private static final ExecutorService sNormalPool = Executors.newFixedThreadPool(3);
    private static final ExecutorService sSlowPool = Executors.newFixedThreadPool(2);
    /**
     * Results are posted here because views may be changed only on the main thread.
     */
    private static final Handler sUiHandler = new Handler(Looper.getMainLooper());

    /** Default avatars shown while avatars load. */
    public AvatarBmpCache avatarBmpCache = AvatarBmpCache.getInstance();

    private final Context mContext;
    private ImageCache mImageCache;
    private boolean mFadeIn = true;
    private boolean mStopped = false;
    private boolean mPaused = false;
    private final Object mPauseLock = new Object();
    /**
     * Weak keys let a dropped view fall out of the map; a view's entry is always its latest task.
     */
    private final Map<ImageView, LoadTask> mTasks = new WeakHashMap<ImageView, LoadTask>();
    /**
     * Kept so recycleLayerDrawable can free the tile bitmaps that toTiles made.
     */
    private final List<LayerDrawable> mLayerDrawables = new ArrayList<LayerDrawable>();

    public ImageWorker(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setImageCache(ImageCache cache) {
        mImageCache = cache;
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeIn = fadeIn;
    }

    /** Shows image in view, loading it in the background when it isn't in the memory cache. */
    public void loadImage(BaseImage image, ImageView view) {
        if (image == null || view == null) {
            return;
        }
        // Cancelling first stops an older load that is still running from overwriting the new
        // image.
        cancel(view);
        // Lets a stopped worker load again.
        mStopped = false;
        // A true result means the image has already dealt with the view itself.
        if (image.preLoadCheck(mImageCache, view)) {
            return;
        }
        String key = image.getMemCacheKey();
        Bitmap bmp = null;
        if (mImageCache != null && !TextUtils.isEmpty(key)) {
            bmp = mImageCache.getBitmapFromMemCache(key);
        }
        // A recycled bitmap from the cache counts as missing and is loaded again.
        if (bmp != null && !bmp.isRecycled()) {
            // A memory-cache hit is shown at once, without the fade.
            show(image, view, bmp, false);
            return;
        }
        if (image.getLoadingBitmap() != null) {
            view.setImageBitmap(image.getLoadingBitmap());
        }
        LoadTask task = new LoadTask(image, view);
        mTasks.put(view, task);
        (image.getAsyncLoadLevel() > 0 ? sSlowPool : sNormalPool).execute(task);
    }

    /** Drops the load pending for view, if any. */
    public void cancel(ImageView view) {
        LoadTask task = mTasks.remove(view);
        if (task != null) {
            // The task may already be running; the flag stops it before it loads and again before
            // it shows.
            task.mCancelled = true;
        }
    }

    /** Holds new background loads back, e.g. while a list flings. */
    public void pause() {
        synchronized (mPauseLock) {
            mPaused = true;
        }
    }

    public void resume() {
        synchronized (mPauseLock) {
            mPaused = false;
            // Wakes the tasks that are waiting at the start of run.
            mPauseLock.notifyAll();
        }
    }

    /** Cancels every pending load; later loadImage calls work again. */
    public void stop() {
        mStopped = true;
        for (LoadTask task : mTasks.values()) {
            task.mCancelled = true;
        }
        mTasks.clear();
        // Wakes paused tasks so they see their cancel flag and end.
        resume();
    }

    /** Frees the tiles of the large images this worker has shown. */
    public void recycleLayerDrawable() {
        for (LayerDrawable ld : mLayerDrawables) {
            for (int i = 0; i < ld.getNumberOfLayers(); i++) {
                Drawable d = ld.getDrawable(i);
                // Tiles are recycled even while a view still shows them, so call this only after
                // the views have let go of them.
                if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
                    ((BitmapDrawable) d).getBitmap().recycle();
                }
            }
        }
        mLayerDrawables.clear();
    }

    private void show(BaseImage image, ImageView view, Bitmap bmp, boolean loaded) {
        if (bmp != null) {
            // The image decides, using the cache, whether its bitmap must be tiled.
            if (image.isGetLayerDrawable(mImageCache)) {
                LayerDrawable ld = toTiles(bmp);
                mLayerDrawables.add(ld);
                view.setImageDrawable(ld);
            } else if (loaded && mFadeIn) {
                // Fading from the current drawable, often the loading bitmap, avoids a blank
                // frame; a transparent start is used when the view shows nothing.
                Drawable from = view.getDrawable() != null ? view.getDrawable()
                        : new ColorDrawable(Color.TRANSPARENT);
                TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                        from, new BitmapDrawable(mContext.getResources(), bmp)
                });
                td.setCrossFadeEnabled(true);
                view.setImageDrawable(td);
                td.startTransition(200);
            } else {
                view.setImageBitmap(bmp);
            }
        }
        image.processImageView(view, bmp);
    }

    /** Cuts a bitmap too large for one texture into strips stacked in a LayerDrawable. */
    private LayerDrawable toTiles(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // Ceiling division: a bitmap 5000 high gives 3 tiles, 2048, 2048 and 904 high.
        int n = (h + TILE_HEIGHT - 1) / TILE_HEIGHT;
        Drawable[] tiles = new Drawable[n];
        for (int i = 0; i < n; i++) {
            int top = i * TILE_HEIGHT;
            tiles[i] = new BitmapDrawable(mContext.getResources(),
                    Bitmap.createBitmap(bmp, 0, top, w, Math.min(TILE_HEIGHT, h - top)));
        }
        LayerDrawable ld = new LayerDrawable(tiles);
        for (int i = 0; i < n; i++) {
            int top = i * TILE_HEIGHT;
            // Each layer is inset to its own band; for tile 1 of 5000 that is 2048 at the top and
            // 5000-2048-2048=904 at the bottom, so the bands stack to the full height.
            ld.setLayerInset(i, 0, top, 0, Math.max(0, h - top - TILE_HEIGHT));
        }
        return ld;
    }

    private class LoadTask implements Runnable {
        final BaseImage mImage;
        final ImageView mView;
        /**
         * Volatile because the main thread sets it while a pool thread reads it.
         */
        volatile boolean mCancelled = false;

        LoadTask(BaseImage image, ImageView view) {
            mImage = image;
            mView = view;
        }

        @Override
        public void run() {
            synchronized (mPauseLock) {
                // Checked in a loop so a spurious wakeup does not end the wait; a cancelled task
                // leaves at once.
                while (mPaused && !mCancelled) {
                    try {
                        mPauseLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the task without showing anything.
                        return;
                    }
                }
            }
            if (mCancelled || mStopped) {
                return;
            }
            Bitmap bmp = null;
            try {
                bmp = mImage.getBitmap(mImageCache);
                // The second try is skipped if the task was cancelled in the meantime.
                if (bmp == null && !mCancelled && mImage.needGetFromHttp()) {
                    bmp = mImage.getHttpBitmap(mImageCache);
                }
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError is caught so one huge picture does not kill the pool thread;
                // the result stays null and null is posted.
                VoipLog.e(TAG + " load oom");
            } catch (Exception e) {
                VoipLog.e(TAG + " load failed", e);
            }
            String key = mImage.getMemCacheKey();
            if (bmp != null && mImageCache != null && !TextUtils.isEmpty(key)) {
                // Cached even if the task was cancelled, so a later request for the same key finds
                // it.
                mImageCache.addBitmapToMemCache(key, bmp);
            }
            final Bitmap result = bmp;
            sUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The comparison drops a stale result when the view was given a newer task in
                    // between.
                    if (mCancelled || mTasks.get(mView) != LoadTask.this) {
                        return;
                    }
                    mTasks.remove(mView);
                    show(mImage, mView, result, true);
                }
            });
        }
    }
}
