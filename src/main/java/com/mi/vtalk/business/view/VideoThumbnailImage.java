/*
 * Builds a bitmap thumbnail from a local video file for the image loading and caching layer. Both
 * cache keys are derived from the video path when present, otherwise from the URL. getBitmap
 * decodes the frame and applies the optional filter. loadBmpInUiThread works on the calling
 * thread: it checks the memory cache, otherwise decodes, filters and caches the result, then shows
 * it in the given view.
 */
package com.mi.vtalk.business.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.DiskLruCache;
import com.mi.vtalk.business.cache.ImageCache;
import com.mi.vtalk.business.utils.SDCardUtils;
import com.mi.vtalk.log.VoipLog;

public class VideoThumbnailImage extends FileImage {
    public static final float VIDEO_IMG_SCALE = 1.3f;
    private String mUrl;
    private String mVideoFilePath;
    private OnDownloadedListener listener;
    /**
     * 是否需要重新设置图像的宽高，为false时使用CENTER_CROP
     */
    public boolean needSetParams = false;

    public VideoThumbnailImage(String fileName, String videoFilePath, String url) {
        super(fileName);
        mUrl = url;
        mVideoFilePath = videoFilePath;
    }

    @Override
    public String getMemCacheKey() {
        String key = "";
        if (!TextUtils.isEmpty(mVideoFilePath)) {
            key = DiskLruCache.getCommonUrlDiskKey(mVideoFilePath);
        } else if (!TextUtils.isEmpty(mUrl)) {
            key = DiskLruCache.getCommonUrlDiskKey(mUrl);
        }
        return key + (filter == null ? "" : filter.getId());
    }

    @Override
    public String getDiskCacheKey() {
        // Uses the same path-then-URL choice, but adds no filter suffix and falls back to the URL
        // even when it is empty.
        return !TextUtils.isEmpty(mVideoFilePath) ? DiskLruCache.getCommonUrlDiskKey(mVideoFilePath)
                : DiskLruCache.getCommonUrlDiskKey(mUrl);
    }

    @Override
    public void processImageView(ImageView imageView, Bitmap bm) {
        // The scale type is changed only when needSetParams is false. Otherwise the view keeps
        // whatever scaling the caller set.
        imageView.setBackgroundDrawable(null);
        if (!needSetParams) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public Bitmap getBitmap(ImageCache imageCache) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(mVideoFilePath) ) {
            bitmap = ThumbnailUtils.createVideoThumbnail(mVideoFilePath, MediaStore.Video.Thumbnails.MINI_KIND);
            VoipLog.v("Video: local video path is: " + mVideoFilePath);
        }
        if (bitmap != null && filter != null) {
            bitmap = filter.filter(bitmap, GlobalData.app());
        }
        return bitmap;
    }

    public static interface OnDownloadedListener {
        void onDownloaded(Bitmap bp);
    }

    public void setOnDownloadedListener(OnDownloadedListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when a bitmap was set on the view. While the SD card is busy, it touches
     * neither the cache nor the view and returns false.
     */
    public boolean loadBmpInUiThread(ImageCache cache, ImageView view) {
        Bitmap bmp = null;
        if (!SDCardUtils.isSDCardBusy()) {
            bmp = cache.getBitmapFromMemCache(getMemCacheKey());
            if (bmp == null) {
                bmp = ThumbnailUtils.createVideoThumbnail(mVideoFilePath, MediaStore.Video.Thumbnails.MINI_KIND);
                if (bmp != null && filter != null) {
                    bmp = filter.filter(bmp, GlobalData.app());
                }
                if (bmp != null) {
                    // Stored under the filter-specific key, so the next call for the same video
                    // and filter hits the cache.
                    cache.addBitmapToMemCache(getMemCacheKey(), bmp);
                }
            }
            if (bmp != null) {
                view.setImageBitmap(bmp);
                processImageView(view, bmp);
            }
        }
        return !(bmp == null);
    }

}
