/*
 * Fetches one picture over HTTP into the disk cache and turns it into a bitmap for ImageWorker.
 * getBitmap first looks for the finished bitmap under getDiskCacheKey, then for the downloaded
 * file under getFullImgDiskCacheKey, and downloads only when neither is there and getFromHttp is
 * set; getHttpBitmap always downloads. download writes to a temporary file in the cache directory,
 * tries fullUrl when the first URL yields nothing, copies the file into the cache entry and
 * reports to mAdditionProgress. decode then caps the size, filters and stores the result, unless
 * getRawBmp asks for the plain bitmap.
 */
package com.mi.vtalk.business.view;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.DiskLruCache;
import com.mi.vtalk.business.cache.ImageCache;
import com.mi.vtalk.business.utils.HttpDownloader;
import com.mi.vtalk.business.utils.ImageLoader;
import com.mi.vtalk.log.VoipLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An image fetched over HTTP. The downloaded file is kept in the disk cache under
 * getFullImgDiskCacheKey(); the decoded and filtered bitmap is cached under the other keys.
 */
public class HttpImage extends BaseImage {

    /** Decoded images are capped at this many pixels when no size is given. */
    private static final int DEFAULT_MAX_PIXELS = 1024 * 1024;

    /**
     * The URL that getDownloadUrl returns here; its hash names the cache entry of the downloaded
     * file.
     */
    public String url;
    /** The full-size image that url is a thumbnail of; null when url is the image itself. */
    public String fullUrl;
    /**
     * Applied after decoding; its id is part of the memory and disk keys, so one URL with two
     * filters caches two bitmaps.
     */
    public BitmapFilter filter = null;
    /**
     * Set on the view while the load runs; when null, ImageWorker leaves whatever the view already
     * shows.
     */
    public Bitmap loadingBitmap = null;
    /** Size to decode at; 0 decodes up to DEFAULT_MAX_PIXELS. */
    public int width = 0;
    /**
     * maxPixels uses width and height only when both are above 0.
     */
    public int height = 0;
    /** Hand back the decoded bitmap unfiltered and uncached (a viewer scales it itself). */
    public boolean getRawBmp = false;

    /**
     * Optional listener; it hears download progress and then either onCompleted or onFailed from
     * download.
     */
    protected HttpDownloader.OnDownloadDiskCacheProgress mAdditionProgress;

    /** Told on the UI thread once the image is shown. */
    public interface DownloadCompletedListener {
        void onComplete(ImageView imageView, Bitmap bitmap);
    }

    public HttpImage(String url) {
        this(url, null);
    }

    public HttpImage(String url, String fullUrl) {
        this.url = url;
        this.fullUrl = fullUrl;
    }

    /** A file-name safe key: the MD5 of the text in hex. */
    public static String diskKey(String text) {
        return DiskLruCache.getCommonUrlDiskKey(text);
    }

    public void setAdditionDownloadProgress(HttpDownloader.OnDownloadDiskCacheProgress progress) {
        mAdditionProgress = progress;
    }

    /** The URL whose file this image decodes. */
    protected String getDownloadUrl() {
        return url;
    }

    @Override
    public String getMemCacheKey() {
        // Example: url "a", filter id "f", 100 by 80 gives "af-100X80"; with no filter and no size
        // it is "a-0X0".
        return getDownloadUrl() + (filter != null ? filter.getId() : "") + "-" + width + "X" + height;
    }

    @Override
    public String getDiskCacheKey() {
        // Hashed so the varied text of the memory key can serve as a file name.
        return diskKey(getMemCacheKey());
    }

    /** Key of the downloaded file in the disk cache. */
    public String getFullImgDiskCacheKey() {
        return diskKey(getDownloadUrl());
    }

    private static DiskLruCache diskCache(ImageCache cache) {
        // A null cache means no disk cache, which download and getLocalFilePath treat as nothing
        // downloaded.
        return cache == null ? null : cache.getDiskLruCache();
    }

    /** @return the downloaded file's path, or "" while it is not downloaded */
    public String getLocalFilePath(ImageCache cache) {
        DiskLruCache dlc = diskCache(cache);
        String path = dlc == null || TextUtils.isEmpty(getDownloadUrl()) ? null
                : dlc.getCacheFilePath(getFullImgDiskCacheKey());
        return path == null ? "" : path;
    }

    @Override
    public Bitmap getBitmap(ImageCache cache) {
        Bitmap bmp = null;
        // A raw request skips this lookup, because the disk cache holds only the filtered bitmap
        // that decode stores.
        if (!getRawBmp && cache != null) {
            bmp = cache.getBitmapFromDiskCache(getDiskCacheKey());
            if (bmp != null) {
                return bmp;
            }
        }
        // When only the filtered bitmap is missing, the downloaded file is decoded again and
        // nothing is fetched.
        String path = getLocalFilePath(cache);
        // getFromHttp comes from BaseImage; when it is false, a missing file yields null and
        // leaves the network to getHttpBitmap.
        if (TextUtils.isEmpty(path) && getFromHttp) {
            path = download(cache);
        }
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return decode(cache, path);
    }

    @Override
    public Bitmap getHttpBitmap(ImageCache cache) {
        // Unlike getBitmap, this skips both cache lookups and always downloads again.
        String path = download(cache);
        return TextUtils.isEmpty(path) ? null : decode(cache, path);
    }

    /** Decodes the downloaded file at the wanted size, filters it and caches the result. */
    protected Bitmap decode(ImageCache cache, String path) {
        Bitmap bmp = ImageLoader.getBitmap(path, maxPixels());
        // Raw requests stop here, so they are never filtered and never written to the disk cache.
        if (bmp == null || getRawBmp) {
            return bmp;
        }
        if (filter != null) {
            // The filter may return null, which skips caching and is returned as it is.
            bmp = filter.filter(bmp, GlobalData.app());
        }
        if (bmp != null && cache != null) {
            // The filtered bitmap is stored as PNG, which keeps its pixels lossless.
            cache.addBitmapToDiskCache(getDiskCacheKey(), bmp, Bitmap.CompressFormat.PNG, 100);
        }
        return bmp;
    }

    /** The most pixels the decoded bitmap may have. */
    protected int maxPixels() {
        // Example: 200 by 150 gives a cap of 30000 pixels; if either side is 0 the cap is 1048576.
        return width > 0 && height > 0 ? width * height : DEFAULT_MAX_PIXELS;
    }

    /** Downloads the image file into the disk cache. @return its path or "" */
    protected String download(ImageCache cache) {
        DiskLruCache dlc = diskCache(cache);
        if (dlc == null || TextUtils.isEmpty(getDownloadUrl())) {
            return "";
        }
        String key = getFullImgDiskCacheKey();
        File tmp;
        try {
            // The temporary file is made in the cache directory with a name that starts with the
            // key, so a partial download never shows up as the cache entry.
            tmp = File.createTempFile(key, ".download", dlc.getDirectory());
        } catch (IOException e) {
            VoipLog.e(e);
            return "";
        }
        // download reads the file length right after this call, so it counts on the file being
        // complete when fetch returns.
        fetch(getDownloadUrl(), tmp);
        // An empty file means the first URL failed; fullUrl is tried only when it differs, so the
        // same URL is never fetched twice.
        if (tmp.length() <= 0 && !TextUtils.isEmpty(fullUrl) && !fullUrl.equals(getDownloadUrl())) {
            // the thumbnail is missing: fall back to the full image
            fetch(fullUrl, tmp);
        }
        // Nothing is stored from an empty file, so a failed fetch leaves any earlier entry as it
        // was.
        if (tmp.length() > 0) {
            // a parallel download of the same picture may hold the entry; its file serves too
            store(dlc, key, tmp);
        }
        // The temporary file is deleted on every path after it is created, whether or not it was
        // stored.
        tmp.delete();
        // Success is judged by the entry now being present, not by what store returned, so an
        // entry written by another download also counts.
        String path = dlc.getCacheFilePath(key);
        if (TextUtils.isEmpty(path)) {
            VoipLog.w("HttpImage download failed " + getDownloadUrl());
            if (mAdditionProgress != null) {
                mAdditionProgress.onFailed();
            }
            return "";
        }
        if (mAdditionProgress != null) {
            // The snapshot exists only for onCompleted and is closed as soon as that call returns,
            // so the listener must read it inside the call.
            DiskLruCache.Snapshot snapshot = null;
            try {
                snapshot = dlc.get(key);
                mAdditionProgress.onCompleted(snapshot);
            } catch (IOException e) {
                VoipLog.e(e);
            } finally {
                if (snapshot != null) {
                    snapshot.close();
                }
            }
        }
        return path;
    }

    /** Copies the downloaded file into the cache entry key. */
    private static boolean store(DiskLruCache dlc, String key, File file) {
        com.jakewharton.disklrucache.DiskLruCache.Editor editor = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            editor = dlc.edit(key);
            // A null editor means no write this time; false is returned and the file is not
            // copied.
            if (editor == null) {
                return false;
            }
            in = new FileInputStream(file);
            out = editor.newOutputStream(0);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // out is closed and cleared before the commit, so every byte is written first and
            // finally does not close it again.
            out.close();
            out = null;
            editor.commit();
            dlc.flush();
            return true;
        } catch (IOException e) {
            VoipLog.e(e);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (editor != null) {
                // After a commit this does nothing; after any failure it drops the half-written
                // entry.
                editor.abortUnlessCommitted();
            }
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    private void fetch(String from, File tmp) {
        // Only byte progress is passed on; download judges success by the file size, not by these
        // callbacks.
        HttpDownloader.downloadFile(GlobalData.app(), from, tmp, new HttpDownloader.OnDownloadProgress() {
            @Override
            public void onDownloaded(long downloaded, long totalLength) {
                if (mAdditionProgress != null) {
                    mAdditionProgress.onDownloaded(downloaded, totalLength);
                }
            }

            @Override
            public void onCompleted(String localPath) {
            }

            @Override
            public void onFailed() {
            }

            @Override
            public void onCanceled() {
            }
        }, true);
    }

    @Override
    public Uri getImageUri() {
        // Null when url is null or empty.
        return TextUtils.isEmpty(url) ? null : Uri.parse(url);
    }

    @Override
    public Bitmap getLoadingBitmap() {
        return loadingBitmap;
    }

    @Override
    public int getAsyncLoadLevel() {
        // Level 0 puts the load on ImageWorker's normal pool, not the slow one.
        return 0;
    }

    @Override
    public void processImageView(ImageView imageView, Bitmap bm) {
    }
}
