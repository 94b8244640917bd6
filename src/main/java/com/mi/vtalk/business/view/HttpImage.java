package com.mi.vtalk.business.view;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.ImageCache;
import com.mi.vtalk.business.utils.HttpDownloader;
import com.mi.vtalk.business.utils.ImageLoader;
import com.mi.vtalk.log.VoipLog;

import java.io.File;
import java.security.MessageDigest;

/**
 * An image fetched over HTTP. The downloaded file is kept in the disk cache directory under
 * getFullImgDiskCacheKey(); the decoded and filtered bitmap is cached under the other keys.
 */
public class HttpImage extends BaseImage {

    /** Decoded images are capped at this many pixels when no size is given. */
    private static final int DEFAULT_MAX_PIXELS = 1024 * 1024;

    public String url;
    /** The full-size image that url is a thumbnail of; null when url is the image itself. */
    public String fullUrl;
    public BitmapFilter filter = null;
    public Bitmap loadingBitmap = null;
    /** Size to decode at; 0 decodes up to DEFAULT_MAX_PIXELS. */
    public int width = 0;
    public int height = 0;
    /** Hand back the decoded bitmap unfiltered and uncached (a viewer scales it itself). */
    public boolean getRawBmp = false;

    private DownloadCompletedListener mCompletedListener;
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
        if (text == null) {
            text = "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(text.hashCode());
        }
    }

    public void setDownloadCompletedListener(DownloadCompletedListener l) {
        mCompletedListener = l;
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
        return getDownloadUrl() + (filter != null ? filter.getId() : "") + "-" + width + "X" + height;
    }

    @Override
    public String getDiskCacheKey() {
        return diskKey(getMemCacheKey());
    }

    /** Name of the downloaded file in the disk cache directory. */
    public String getFullImgDiskCacheKey() {
        return diskKey(getDownloadUrl());
    }

    private File getFullImgFile(ImageCache cache) {
        if (cache == null || cache.getDiskLruCache() == null || TextUtils.isEmpty(getDownloadUrl())) {
            return null;
        }
        return new File(cache.getDiskLruCache().getDirectory(), getFullImgDiskCacheKey());
    }

    /** @return the downloaded file's path, or "" while it is not downloaded */
    public String getLocalFilePath(ImageCache cache) {
        File f = getFullImgFile(cache);
        return f != null && f.exists() && f.length() > 0 ? f.getAbsolutePath() : "";
    }

    @Override
    public Bitmap getBitmap(ImageCache cache) {
        Bitmap bmp = null;
        if (!getRawBmp && cache != null) {
            bmp = cache.getBitmapFromDiskCache(getDiskCacheKey());
            if (bmp != null) {
                return bmp;
            }
        }
        String path = getLocalFilePath(cache);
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
        String path = download(cache);
        return TextUtils.isEmpty(path) ? null : decode(cache, path);
    }

    /** Decodes the downloaded file at the wanted size, filters it and caches the result. */
    protected Bitmap decode(ImageCache cache, String path) {
        int max = width > 0 && height > 0 ? width * height : DEFAULT_MAX_PIXELS;
        Bitmap bmp = ImageLoader.getBitmap(path, max);
        if (bmp == null || getRawBmp) {
            return bmp;
        }
        if (filter != null) {
            bmp = filter.filter(bmp, GlobalData.app());
        }
        if (bmp != null && cache != null) {
            cache.addBitmapToDiskCache(getDiskCacheKey(), bmp, Bitmap.CompressFormat.PNG, 100);
        }
        return bmp;
    }

    /** Downloads the image file into the disk cache directory. @return its path or "" */
    protected String download(ImageCache cache) {
        final File target = getFullImgFile(cache);
        if (target == null) {
            return "";
        }
        File tmp = new File(target.getPath() + ".tmp");
        HttpDownloader.downloadFile(GlobalData.app(), getDownloadUrl(), tmp, new HttpDownloader.OnDownloadProgress() {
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
        if (tmp.exists() && tmp.length() > 0 && tmp.renameTo(target)) {
            if (mAdditionProgress != null) {
                mAdditionProgress.onCompleted(null);
            }
            return target.getAbsolutePath();
        }
        tmp.delete();
        VoipLog.w("HttpImage download failed " + getDownloadUrl());
        if (mAdditionProgress != null) {
            mAdditionProgress.onFailed();
        }
        return "";
    }

    @Override
    public Uri getImageUri() {
        return TextUtils.isEmpty(url) ? null : Uri.parse(url);
    }

    @Override
    public Bitmap getLoadingBitmap() {
        return loadingBitmap;
    }

    @Override
    public int getAsyncLoadLevel() {
        return 0;
    }

    @Override
    public void processImageView(ImageView imageView, Bitmap bm) {
        if (mCompletedListener != null) {
            mCompletedListener.onComplete(imageView, bm);
        }
    }
}
