/*
 * Decodes image files with a power-of-two sample size, chosen so the decoded pixel count fits a
 * limit. A bounds-only first pass learns the size before the real decode through BitmapReader.
 * getBitmapSize does the same bounds pass on a stream from an InputStreamLoader and always closes
 * the loader.
 */
package com.mi.vtalk.business.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Decodes image files bounded by a pixel count, so large photos come back sampled down.
 */
public class ImageLoader {

    public static Bitmap getBitmap(String path, int maxPixels) {
        return getBitmap(path, maxPixels, null);
    }

    /**
     * @param maxPixels the most pixels (width * height) the result may have
     * @param opts decode options (config etc.); its sample size and bounds flag are set here
     */
    public static Bitmap getBitmap(String path, int maxPixels, BitmapFactory.Options opts) {
        if (path == null) {
            return null;
        }
        if (opts == null) {
            opts = new BitmapFactory.Options();
        }
        // The first pass reads only width and height, and an undecodable file leaves them at 0 or
        // below. The bounds flag is reset before returning null because the caller may reuse the
        // options.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            opts.inJustDecodeBounds = false;
            return null;
        }
        opts.inSampleSize = computeSampleSize(opts.outWidth, opts.outHeight, maxPixels);
        opts.inJustDecodeBounds = false;
        return BitmapReader.decodeBmpFromFile(path, opts);
    }

    /** Reads only the image's size (outWidth, outHeight, outMimeType). */
    public static BitmapFactory.Options getBitmapSize(InputStreamLoader loader) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try {
            InputStream is = loader.get();
            if (is != null) {
                BitmapFactory.decodeStream(is, null, opts);
            }
        } finally {
            // The loader is closed even when get throws, and with a null stream the returned
            // options keep their unset sizes.
            loader.close();
        }
        return opts;
    }

    /** Smallest power of two that brings width * height within maxPixels. */
    public static int computeSampleSize(int width, int height, int maxPixels) {
        // For example, 4000x3000 with maxPixels 1000000: sample 2 gives 3000000 pixels and sample
        // 4 gives 750000, so the result is 4. A limit of 0 or below disables sampling, and the
        // long cast keeps the product from overflowing int.
        int sample = 1;
        if (maxPixels <= 0) {
            return sample;
        }
        while ((long) (width / sample) * (height / sample) > maxPixels) {
            sample *= 2;
        }
        return sample;
    }
}
