/*
 * Decodes image files while catching OutOfMemoryError, and picks a power-of-two inSampleSize from
 * a bounds-only decode so that a later full decode stays near a requested size.
 */
package com.mi.vtalk.business.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mi.vtalk.log.VoipLog;

/**
 * Plain bitmap decoding from files, guarded against out-of-memory.
 */
public class BitmapReader {

    public static Bitmap decodeBmpFromFile(String path, BitmapFactory.Options opts) {
        if (path == null) {
            return null;
        }
        try {
            // Returns null both when the file can't be decoded and when memory runs out.
            return BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            VoipLog.e("decodeBmpFromFile oom " + path);
            return null;
        }
    }

    /**
     * The largest power of two that keeps both decoded sides at least the requested size;
     * opts must hold the out sizes of a bounds-only decode.
     */
    public static int calculateInSampleSize(BitmapFactory.Options opts, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A non-positive requested size gives 1, the full size.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        int halfWidth = opts.outWidth / 2;
        int halfHeight = opts.outHeight / 2;
        // Example: 4000×3000 asked for 1000×750 has halves 2000×1500; 1 and 2 pass, 4 fails since
        // 500 < 1000, so the result is 4 and the decoded image is 1000×750.
        while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
