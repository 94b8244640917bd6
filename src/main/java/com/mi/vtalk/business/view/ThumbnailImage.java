/*
 * Produces a shrunken thumbnail of a local image file, turned to match the file's EXIF
 * orientation. The thumbnail is sized either to fit a width and height or to stay near a total
 * pixel count. getBitmap first checks the disk cache under a key built from the path and the size.
 * On a miss it decodes and scales the file and stores the unrotated result. It then rotates the
 * returned bitmap by the EXIF angle on every load. processImageView only passes the finished
 * bitmap to an optional listener.
 */
package com.mi.vtalk.business.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.ImageView;

import com.mi.vtalk.business.cache.ImageCache;
import com.mi.vtalk.business.utils.BitmapReader;
import com.mi.vtalk.business.utils.ImageExifUtils;

public class ThumbnailImage extends BaseImage {
    private String origPath;
    private int width;
    private int height;
    /**
     * Target total pixel count (width times height) used in pixel mode.
     */
    private int px;
    private static final int MODE_WITDH_HEIGHT = 0;
    private static final int MODE_PX = 1;
    private int mode;

    public Bitmap loadingImage = null;
    private CompletedListener listener;

    public ThumbnailImage(String origPath, int px) {
        this.origPath = origPath;
        this.px = px;
        mode = MODE_PX;
    }

    public ThumbnailImage(String origPath, int width, int height) {
        this.origPath = origPath;
        this.width = width;
        this.height = height;
        mode = MODE_WITDH_HEIGHT;
    }

    @Override
    public String getMemCacheKey() {
        // The size is part of the key, so different sizes of one file are cached apart, e.g.
        // "thumbnail" + path + "-200X100" or "thumbnail" + path + "-40000".
        return mode == MODE_WITDH_HEIGHT ?
                "thumbnail" + origPath + "-" + width + "X" + height :
                "thumbnail" + origPath + "-" + px;
    }

    @Override
    public String getDiskCacheKey() {
        return HttpImage.diskKey(getMemCacheKey());
    }

    @Override
    public Bitmap getBitmap(ImageCache imageCache) {
        // In pixel mode, width and height are 0 here.
        Bitmap bitmap = imageCache.getBitmapFromDiskCache(getDiskCacheKey(), width, height, null);
        if (bitmap == null) {
            if (mode == MODE_WITDH_HEIGHT) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(origPath, opts);
                opts.inJustDecodeBounds = false;
                // The bounds-only decode fills outWidth and outHeight, so a power-of-two sample
                // size can be chosen before the real decode.
                opts.inSampleSize = BitmapReader.calculateInSampleSize(opts, width, height);
                bitmap = BitmapReader.decodeBmpFromFile(origPath, opts);
            } else {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(origPath, opts);
                int w = opts.outWidth;
                int h = opts.outHeight;
                int i = 0;
                // Halves the size until it fits the budget, then steps back one halving, so the
                // decoded bitmap is at least as large as the budget and gets scaled down exactly
                // below. For example, 4000x3000 with px 1,000,000 goes to 2000x1500 (i=1), then
                // 1000x750 (i=2), then back to i=1, a sample size of 2.
                while (w * h > px) {
                    w /= 2;
                    h /= 2;
                    i++;
                }
                if (i > 0) {
                    i--;
                    w *= 2;
                    h *= 2;
                }
                try {
                    BitmapFactory.Options opts2 = new BitmapFactory.Options();
                    opts2.inSampleSize = (int) Math.pow(2.0, i);
                    bitmap = BitmapReader.decodeBmpFromFile(origPath, opts2);
                    if (bitmap != null) {
                        if (bitmap.getWidth() * bitmap.getHeight() > px) {
                            // The scale factor is the square root of the area ratio, so both sides
                            // shrink equally: 2000x1500 is 3,000,000 px, which gives a factor of
                            // about 0.577 and a result of about 1155x866.
                            double bili = Math.pow((double) px / (bitmap.getWidth() * bitmap.getHeight()), 0.5);

                            Matrix matrix = new Matrix();
                            matrix.postScale((float) bili, (float) bili);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                    bitmap.getWidth(),
                                    bitmap.getHeight(), matrix, true);
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // If memory runs out in this mode, there is no thumbnail and nothing is
                    // cached.
                    return null;
                }
            }
            imageCache.addBitmapToDiskCache(getDiskCacheKey(), bitmap);
        }

        // Rotation is applied after caching, so the cached copy keeps the file's stored
        // orientation. Any failure while reading EXIF leaves the angle at 0.
        int orientation = 0;
        try {
            ExifInterface ef = new ExifInterface(origPath);
            if (ef != null) {
                orientation = (int) ImageExifUtils.exifOrientationToDegrees(
                        ef.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            }
        } catch (Exception e) {
            // 忽略
        }
        if (bitmap != null && orientation != 0) {
            Matrix mat = new Matrix();
            mat.postRotate(orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), mat, true);
        }
        return bitmap;
    }

    @Override
    public Uri getImageUri() {
        return null;
    }

    @Override
    public Bitmap getLoadingBitmap() {
        return loadingImage;
    }

    @Override
    public int getAsyncLoadLevel() {
        return 0;
    }

    @Override
    public Bitmap getHttpBitmap(ImageCache imageCache) {
        return null;
    }

    @Override
    public void processImageView(ImageView imageView, Bitmap bm) {
        if (listener != null) {
            listener.onComplete(imageView, bm);
        }
    }

    public void setCompletedListener(CompletedListener l) {
        listener = l;
    }
    public interface CompletedListener {
        void onComplete(ImageView imageView, Bitmap bm);
    }
}
