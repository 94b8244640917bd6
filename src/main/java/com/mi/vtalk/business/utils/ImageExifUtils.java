/*
 * Converts between rotation angles in degrees and the four EXIF orientation codes for no rotation
 * and for 90, 180 and 270 degree turns. Any other input maps to the normal orientation or to 0
 * degrees.
 */
package com.mi.vtalk.business.utils;

import android.media.ExifInterface;

/**
 * <code>ImageExifUtils</code> contains some utility functions help to process image exif info.
 */
public final class ImageExifUtils {
    public static final int INVALID = -1;
    public static final int INFINITY = Integer.MAX_VALUE;

    public static int degreesToExifOrientation(float degrees) {
        int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
        // The float overload does not wrap angles, so -90f or 450f falls through to
        // ORIENTATION_NORMAL. Matches are checked with ImageUtils.floatEquals rather than ==.
        if (!ImageUtils.floatEquals(degrees, 0.0f)) {
            if (ImageUtils.floatEquals(degrees, 90.0f)) {
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
            } else if (ImageUtils.floatEquals(degrees, 180.0f)) {
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
            } else if (ImageUtils.floatEquals(degrees, 270.0f)) {
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
            }
        }
        return exifOrientation;
    }

    public static int degreesToExifOrientation(int degrees) {
        int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
        // This wraps one turn in either direction: -90 becomes 270 and 450 becomes 90. But -450
        // stays -90 and, like 45, yields ORIENTATION_NORMAL.
        degrees = (degrees + 360) % 360;
        if (degrees != 0) {
            if (degrees == 90) {
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
            } else if (degrees == 180) {
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
            } else if (degrees == 270) {
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
            }
        }
        return exifOrientation;
    }

    public static float exifOrientationToDegrees(int exifOrientation) {
        float degrees = 0.0f;
        // Flip, transpose and undefined codes all give 0 degrees.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            degrees = 90.0f;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            degrees = 180.0f;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            degrees = 270.0f;
        }
        return degrees;
    }
}
