/*
 * Shows a message attachment's picture through HttpImage, using the attachment's URL. Before
 * downloading, it uses the attachment's own local file when one exists. The level sets the target
 * size and pixel cap and is part of the memory-cache key. getBmpFromDiskCacheInUi gives a
 * synchronous disk lookup that also fills the memory cache.
 */
package com.mi.vtalk.business.view;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.ImageCache;
import com.mi.vtalk.business.data.Attachment;

import java.io.File;

/**
 * The image of a message attachment: taken from the attachment's local file when it has one,
 * else downloaded from its URL. The level picks the size it is shown at.
 */
public class ComposeHttpImage extends HttpImage {

    /** Thumbnail in a chat bubble, at the size the caller sets. */
    public static final int LEVEL_THUMBNAIL = 0;
    /** Fitted to the screen. */
    public static final int LEVEL_SCREEN = 1;
    /** The original image. */
    public static final int LEVEL_ORIGIN = 2;

    protected Attachment mAttachment;
    protected long mMsgId;
    protected int mThumbLevel;

    public ComposeHttpImage(Attachment att, long msgId) {
        this(att, msgId, LEVEL_SCREEN);
    }

    public ComposeHttpImage(Attachment att, long msgId, boolean isThumbnail) {
        this(att, msgId, isThumbnail ? LEVEL_THUMBNAIL : LEVEL_SCREEN);
    }

    public ComposeHttpImage(Attachment att, long msgId, int thumbLevel) {
        super(att == null ? null : att.url);
        mAttachment = att;
        mMsgId = msgId;
        mThumbLevel = thumbLevel;
        // Only the non-thumbnail levels are sized to the screen. A thumbnail keeps whatever width
        // and height are set later or by HttpImage.
        if (thumbLevel != LEVEL_THUMBNAIL) {
            width = GlobalData.screenWidth;
            height = GlobalData.screenHeight;
        }
    }

    @Override
    public String getMemCacheKey() {
        String id = mAttachment == null ? "" : mAttachment.attId + "_" + mAttachment.url;
        // Keeps the levels, filters and sizes of one attachment apart. For example, msgId 5, attId
        // 7, url u, level 1, no filter and a 1080x1920 size give "5_7_u_1-1080X1920". The filter
        // id follows the level with no separator.
        return mMsgId + "_" + id + "_" + mThumbLevel + (filter != null ? filter.getId() : "")
                + "-" + width + "X" + height;
    }

    /** The attachment's own file when it still exists, else the downloaded one. */
    @Override
    public String getLocalFilePath(ImageCache cache) {
        if (mAttachment != null && !TextUtils.isEmpty(mAttachment.localPath)
                && new File(mAttachment.localPath).exists()) {
            return mAttachment.localPath;
        }
        return super.getLocalFilePath(cache);
    }

    @Override
    protected int maxPixels() {
        // the original, bounded to what a viewer page may hold
        return mThumbLevel == LEVEL_ORIGIN ? 2048 * 2048 : super.maxPixels();
    }

    /** The cached bitmap of this image from the disk cache, read on the calling thread. */
    public Bitmap getBmpFromDiskCacheInUi(ImageCache cache) {
        if (cache == null) {
            return null;
        }
        Bitmap bmp = cache.getBitmapFromDiskCache(getDiskCacheKey());
        if (bmp != null) {
            // Copies a hit into the memory cache, so later lookups by getMemCacheKey find it
            // without going to disk.
            cache.addBitmapToMemCache(getMemCacheKey(), bmp);
        }
        return bmp;
    }
}
