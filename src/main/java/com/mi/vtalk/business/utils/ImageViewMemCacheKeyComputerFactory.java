/*
 * Supplies the objects that turn an ImageViewData into the memory-cache key for its attachment
 * image, chosen by an integer type. Each computer builds a ComposeHttpImage from the attachment
 * and message id and sets its width and height from the shared default-size map in
 * BaseComposeActivity. It then returns that image's getMemCacheKey, so the key uses those defaults
 * rather than the attachment's own dimensions. Both computers are static and keep no state, so one
 * object per type is shared by every caller.
 */
package com.mi.vtalk.business.utils;

import android.text.TextUtils;
import android.view.ViewGroup;

import com.mi.vtalk.business.activity.BaseComposeActivity;
import com.mi.vtalk.business.activity.ImageViewAndDownloadActivity;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.data.ImageViewData;
import com.mi.vtalk.business.view.ComposeHttpImage;

public class ImageViewMemCacheKeyComputerFactory {
    public static final int TYPE_ALBUM = 0;
    public static final int TYPE_COMPOSE = 1;

    /**
     * Album key computer. It needs data.getAttachment() to be non-null, because att.localPath is
     * read at once.
     */
    private static ImageViewAndDownloadActivity.MemCacheKeyComputer sAlbumComputer = new ImageViewAndDownloadActivity.MemCacheKeyComputer() {

        @Override
        public String computeMemCachKey(ImageViewData data) {
            Attachment att = data.getAttachment();
            String localPath = att.localPath;
            // An attachment with a local path builds the image with false as its third argument.
            // One whose path is null or empty passes true; what that flag changes is decided
            // inside ComposeHttpImage.
            if(!TextUtils.isEmpty(localPath)){
                ComposeHttpImage composeImage = new ComposeHttpImage(att, data.getMsgId(),false);
                // The unboxing throws NullPointerException if the size map has no
                // "image_default_width" entry. The same applies to the height.
                int width = BaseComposeActivity
                        .getImageSizeMap().get("image_default_width");
                int height = BaseComposeActivity
                        .getImageSizeMap().get("image_default_height");
                ViewGroup.LayoutParams pars = new ViewGroup.LayoutParams(att.width, att.height);

                if(att.width > 0 && att.height > 0){
                }
                // The default size overwrites the image dimensions before the key is read, so
                // every key here is built with the same width and height.
                composeImage.width = width;
                composeImage.height = height;
                return composeImage.getMemCacheKey();
            }
            else{
                ComposeHttpImage composeImage = new ComposeHttpImage(att, data.getMsgId(),true);
                int width = BaseComposeActivity
                        .getImageSizeMap().get("image_default_width");
                int height = BaseComposeActivity
                        .getImageSizeMap().get("image_default_height");

                // The remote branch uses the same default size as the local one; only the
                // constructor flag differs.
                composeImage.width = width;
                composeImage.height = height;
                return composeImage.getMemCacheKey();
            }
        }
    };

    /**
     * Compose key computer. For any given data it follows the same steps as the album computer,
     * including the local-path check and the default size.
     */
    private static ImageViewAndDownloadActivity.MemCacheKeyComputer sComposeComputer = new ImageViewAndDownloadActivity.MemCacheKeyComputer() {

        @Override
        public String computeMemCachKey(ImageViewData data) {
            Attachment att = data.getAttachment();
            String localPath = att.localPath;
            if(!TextUtils.isEmpty(localPath)){
                ComposeHttpImage composeImage = new ComposeHttpImage(att, data.getMsgId(),false);
                int width = BaseComposeActivity
                        .getImageSizeMap().get("image_default_width");
                int height = BaseComposeActivity
                        .getImageSizeMap().get("image_default_height");
                ViewGroup.LayoutParams pars = new ViewGroup.LayoutParams(att.width, att.height);
                if(att.width > 0 && att.height > 0){
                }
                composeImage.width = width;
                composeImage.height = height;
                return composeImage.getMemCacheKey();
            }
            else{
                ComposeHttpImage composeImage = new ComposeHttpImage(att, data.getMsgId(),true);
                int width = BaseComposeActivity
                        .getImageSizeMap().get("image_default_width");
                int height = BaseComposeActivity
                        .getImageSizeMap().get("image_default_height");
                ViewGroup.LayoutParams pars = new ViewGroup.LayoutParams(att.width, att.height);
                if(att.width > 0 && att.height > 0){
                }
                composeImage.width = width;
                composeImage.height = height;
                return composeImage.getMemCacheKey();
            }
        }
    };

    /**
     * Returns the shared instance for TYPE_ALBUM (0) or TYPE_COMPOSE (1). Any other value returns
     * null, which callers must check.
     */
    public static ImageViewAndDownloadActivity.MemCacheKeyComputer getComputer(int type) {
        switch (type) {
            case TYPE_ALBUM:
                return sAlbumComputer;
            case TYPE_COMPOSE:
                return sComposeComputer;
            default:
                return null;
        }
    }
}
