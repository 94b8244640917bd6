/*
 * A two-level bitmap store: a byte-bounded in-memory LruCache and an optional DiskLruCache under
 * the app cache directory. Callers put and get each level separately, because nothing here copies
 * a disk hit into memory or writes memory entries to disk. When the disk cache fails to open,
 * every disk method returns nothing while the memory cache keeps working.
 */
package com.mi.vtalk.business.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.mi.vtalk.log.VoipLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmaps in memory (an LruCache bounded in bytes) and on disk (a DiskLruCache in the app's
 * cache directory, in a folder named after the cache).
 */
public class ImageCache {

    /**
     * Disk limit of 50 MiB (50 * 1024 * 1024 bytes).
     */
    private static final long DISK_CACHE_SIZE = 50L * 1024 * 1024;

    public static class ImageCacheParams {
        public String uniqueName;
        /**
         * Memory budget in bytes, because sizeOf below counts each bitmap by its byte count.
         */
        public int memCacheSize;

        public ImageCacheParams(String uniqueName, int memCacheSize) {
            this.uniqueName = uniqueName;
            this.memCacheSize = memCacheSize;
        }
    }

    private final LruCache<String, Bitmap> mMemCache;

    private DiskLruCache mDiskCache;

    public ImageCache(Context context, ImageCacheParams params) {
        // Clamped to at least 1 because LruCache rejects a max size of 0 or less. With a budget of
        // 1 byte, any real bitmap is evicted right after it is added.
        mMemCache = new LruCache<String, Bitmap>(Math.max(1, params.memCacheSize)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        File dir = new File(context.getCacheDir(), params.uniqueName);
        try {
            // On failure mDiskCache stays null, and every disk method checks for that first.
            mDiskCache = DiskLruCache.open(dir, 1, DISK_CACHE_SIZE);
        } catch (IOException e) {
            VoipLog.e(e);
        }
    }

    /** null when the disk cache could not be opened. */
    public DiskLruCache getDiskLruCache() {
        return mDiskCache;
    }

    public void addBitmapToMemCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            mMemCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return key != null ? mMemCache.get(key) : null;
    }

    public void addBitmapToDiskCache(String key, Bitmap bitmap) {
        addBitmapToDiskCache(key, bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    public void addBitmapToDiskCache(String key, Bitmap bitmap, Bitmap.CompressFormat format,
            int quality) {
        if (mDiskCache == null || key == null || bitmap == null) {
            return;
        }
        try {
            com.jakewharton.disklrucache.DiskLruCache.Editor editor = mDiskCache.edit(key);
            // A null editor means no edit can be made now, so the bitmap is simply not stored.
            if (editor == null) {
                return;
            }
            OutputStream out = editor.newOutputStream(0);
            try {
                if (bitmap.compress(format, quality, out)) {
                    out.close();
                    editor.commit();
                } else {
                    out.close();
                }
            } finally {
                // Does nothing after a successful commit, but aborts the entry when compress
                // returned false or threw, so a half-written file is not left as an entry.
                editor.abortUnlessCommitted();
            }
            // Flushes after every write attempt that did not throw, committed or not.
            mDiskCache.flush();
        } catch (IOException e) {
            VoipLog.e(e);
        }
    }

    public Bitmap getBitmapFromDiskCache(String key) {
        return getBitmapFromDiskCache(key, 0, 0, null);
    }

    /**
     * Decodes the stored bitmap, scaled down by powers of two while it stays at least
     * reqWidth x reqHeight (0 keeps the full size).
     */
    public Bitmap getBitmapFromDiskCache(String key, int reqWidth, int reqHeight,
            Bitmap.Config config) {
        if (mDiskCache == null || key == null) {
            return null;
        }
        String path = mDiskCache.getCacheFilePath(key);
        if (path == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (reqWidth > 0 && reqHeight > 0) {
            // The first pass reads only the dimensions into outWidth and outHeight, without
            // allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            int sample = 1;
            // Doubles the sample while the next halving still covers the request. For 1000x800 and
            // 200x200, a sample of 2 gives 500x400 and 4 gives 250x200, but 8 would give 125x100,
            // so inSampleSize ends at 4.
            while (opts.outWidth / (sample * 2) >= reqWidth && opts.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
            opts.inSampleSize = sample;
            opts.inJustDecodeBounds = false;
        }
        if (config != null) {
            opts.inPreferredConfig = config;
        }
        return BitmapFactory.decodeFile(path, opts);
    }
}
