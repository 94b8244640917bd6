/*
 * Builds display and send versions of bitmaps: round avatars with an optional ring or background,
 * grey and rounded copies, scaled and EXIF-rotated copies, and text-on-colour default avatars. It
 * also writes bitmaps to files. preprocessImagesFile chains these for outgoing photos: a
 * bounds-only decode, sampling and scaling, rotateBitmap and saveToLocal, then an update of the
 * Attachment. Most helpers hand back the input bitmap when the input is unusable or memory runs
 * out, so callers cannot assume they got a new bitmap.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;

import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.log.VoipLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers: round and grey avatars, default avatars, scaling, rotation, saving and the
 * preprocessing of photos before they are sent.
 */
public class ImageUtils {

    /** A GIF larger than this is not sent (8 MB). */
    private static final long MAX_GIF_SIZE = 8L * 1024 * 1024;

    /** Longest side of a photo after preprocessing. */
    private static final int SEND_IMAGE_MAX_SIDE = 1280;

    /**
     * Side length in pixels of the bitmaps made by defaultUserBitmap.
     */
    private static final int DEFAULT_AVATAR_SIZE = 240;

    /**
     * Used by rotateBitmap to compare the EXIF angle with 0.
     */
    public static boolean floatEquals(float a, float b) {
        return Math.abs(a - b) < 0.000001f;
    }

    /** Cuts a circle of the given diameter from the centre of source, over bgColor. */
    public static Bitmap circleBitmap(Bitmap source, int diameter, int bgColor) {
        return circleBitmap(source, diameter, 0, 0, bgColor);
    }

    /** As circleBitmap, with a ring of strokeWidth px in strokeColor round the edge. */
    public static Bitmap circleBitmap(Bitmap source, int diameter, int strokeWidth, int strokeColor) {
        return circleBitmap(source, diameter, strokeWidth, strokeColor, Color.TRANSPARENT);
    }

    /**
     * Returns source itself on null input, a non-positive diameter or an OutOfMemoryError, so the
     * caller then gets the uncut image.
     */
    private static Bitmap circleBitmap(Bitmap source, int diameter, int strokeWidth, int strokeColor,
            int bgColor) {
        if (source == null || diameter <= 0) {
            return source;
        }
        Bitmap out;
        try {
            out = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return source;
        }
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float r = diameter / 2f;
        // The background is drawn first at the full radius, so it shows at antialiased edges and
        // under the ring; Color.TRANSPARENT skips it.
        if (bgColor != Color.TRANSPARENT) {
            paint.setColor(bgColor);
            canvas.drawCircle(r, r, r, paint);
        }
        // scale the centre square of the source onto the circle
        int side = Math.min(source.getWidth(), source.getHeight());
        Matrix m = new Matrix();
        // For example, a 200x100 source with diameter 50 gives side 100 and scale 0.5. It is
        // shifted left by (200-100)/2*0.5 = 25 px, so the middle 100x100 square fills the circle.
        float scale = (float) diameter / side;
        m.setScale(scale, scale);
        m.postTranslate(-(source.getWidth() - side) / 2f * scale, -(source.getHeight() - side) / 2f * scale);
        // CLAMP repeats the edge pixels wherever the circle reaches past the mapped square.
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(m);
        paint.setShader(shader);
        // The picture is drawn with the radius reduced by half the stroke. The ring, centred on
        // that same radius, then lies entirely inside the bitmap and covers the picture's edge.
        canvas.drawCircle(r, r, r - strokeWidth / 2f, paint);
        if (strokeWidth > 0) {
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(strokeWidth);
            stroke.setColor(strokeColor);
            canvas.drawCircle(r, r, r - strokeWidth / 2f, stroke);
        }
        return out;
    }

    /** @param saturation 0 gives plain grey, 1 keeps the colours */
    public static Bitmap grey(Bitmap source, float saturation) {
        if (source == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix cm = new ColorMatrix();
        // The colour matrix mixes each pixel towards its grey value, so 0.5 gives half-faded
        // colours.
        cm.setSaturation(saturation);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(out).drawBitmap(source, 0, 0, paint);
        return out;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap source, float radius) {
        if (source == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader paints the source only inside the rounded rectangle, so the corners beyond
        // the radius stay transparent.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        return out;
    }

    public static Bitmap scaleBitmapToDesire(Bitmap source, int width, int height, boolean filter) {
        // Returns source when no scaling is needed, the size is invalid or memory runs out.
        // Otherwise it returns a new bitmap and leaves source as it is.
        if (source == null || width <= 0 || height <= 0
                || (source.getWidth() == width && source.getHeight() == height)) {
            return source;
        }
        try {
            return Bitmap.createScaledBitmap(source, width, height, filter);
        } catch (OutOfMemoryError e) {
            return source;
        }
    }

    /**
     * The avatar of a user without a picture: the last character of the name on the user's
     * colour.
     */
    public static Bitmap defaultUserBitmap(String txt, int bgColor) {
        int size = DEFAULT_AVATAR_SIZE;
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(bgColor);
        // Empty text gives a plain coloured square, and otherwise txt is drawn whole.
        if (!TextUtils.isEmpty(txt)) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(size * 0.45f);
            paint.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            paint.getTextBounds(txt, 0, txt.length(), bounds);
            // The text size is 45% of the side (108 px for 240). Subtracting exactCenterY of the
            // text bounds centres the glyphs vertically, because drawText positions the baseline.
            canvas.drawText(txt, size / 2f, size / 2f - bounds.exactCenterY(), paint);
        }
        return out;
    }

    /** Writes the bitmap as JPEG (PNG for a .png path). @return the path, or "" on failure */
    public static String saveToLocal(Bitmap bitmap, String path) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return "";
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // The format is picked from the path's ending, ignoring case; quality 90 only affects
            // JPEG.
            Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            bitmap.compress(format, 90, fos);
            return path;
        } catch (IOException e) {
            VoipLog.e("saveToLocal failed", e);
            return "";
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /** Turns the bitmap upright as the file's EXIF orientation says. */
    public static Bitmap rotateBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return bitmap;
        }
        float degrees = 0f;
        // If the EXIF data cannot be read, degrees stays 0 and the bitmap is returned unchanged.
        try {
            ExifInterface exif = new ExifInterface(path);
            degrees = ImageExifUtils.exifOrientationToDegrees(
                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (IOException e) {
            VoipLog.e("rotateBitmap exif", e);
        }
        if (floatEquals(degrees, 0f)) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        try {
            // With filter set to true the rotated pixels are smoothed; on OutOfMemoryError the
            // unrotated bitmap comes back.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        } catch (OutOfMemoryError e) {
            return bitmap;
        }
    }

    /**
     * Decodes the image sampled down by powers of two while its shorter side stays at least
     * max.
     */
    public static Bitmap getBitmapWithMax(InputStreamLoader loader, int max) {
        // The loader is read twice, once for the bounds and once for the decode, and it is closed
        // after each read. It must therefore yield a fresh stream on every get.
        BitmapFactory.Options opts = ImageLoader.getBitmapSize(loader);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        opts.inSampleSize = BitmapReader.calculateInSampleSize(opts, max, max);
        opts.inJustDecodeBounds = false;
        try {
            InputStream is = loader.get();
            return is == null ? null : BitmapFactory.decodeStream(is, null, opts);
        } catch (OutOfMemoryError e) {
            VoipLog.e("getBitmapWithMax oom");
            return null;
        } finally {
            loader.close();
        }
    }

    /** True for a GIF too large to send. */
    public static boolean isGIFSizeExceed(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        BitmapFactory.Options opts = ImageLoader.getBitmapSize(new InputStreamLoader(context, uri));
        // Only GIFs can exceed the limit here; other images return false whatever their size.
        if (!"image/gif".equals(opts.outMimeType)) {
            return false;
        }
        File file = new File(uri.getPath());
        return file.length() > MAX_GIF_SIZE;
    }

    /**
     * Makes a photo ready to send: a large or rotated image is scaled to at most
     * SEND_IMAGE_MAX_SIDE / level on its long side, turned upright and saved as a new JPEG,
     * which att.localPath then names. GIFs and small upright images stay as they are.
     */
    public static void preprocessImagesFile(Attachment att, int level) throws IOException {
        if (att == null || TextUtils.isEmpty(att.localPath)) {
            return;
        }
        File src = new File(att.localPath);
        if (!src.exists()) {
            throw new IOException("no file " + att.localPath);
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(att.localPath, opts);
        // Undecodable files and GIFs are left alone, since re-encoding a GIF as JPEG would lose
        // its animation.
        if (opts.outWidth <= 0 || "image/gif".equals(opts.outMimeType)) {
            return;
        }
        // level divides the limit, so level 2 gives 640, and a level of 0 or below is treated as
        // 1.
        int maxSide = SEND_IMAGE_MAX_SIDE / Math.max(1, level);
        int longSide = Math.max(opts.outWidth, opts.outHeight);
        ExifInterface exif = new ExifInterface(att.localPath);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // Only an image already within the limit and in normal orientation skips the re-encode.
        // Any other EXIF orientation forces a new upright file even for a small image.
        if (longSide <= maxSide && orientation == ExifInterface.ORIENTATION_NORMAL) {
            return;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        // The sample doubles only while the next step still keeps the long side at or above
        // maxSide, so sampling never drops below the limit. For example, 5000 px at 1280: 5000/2 =
        // 2500 stays above, but 5000/4 = 1250 would fall below, so the sample is 2 and the decode
        // is 2500 px.
        while (longSide / (opts.inSampleSize * 2) >= maxSide) {
            opts.inSampleSize *= 2;
        }
        Bitmap bmp = BitmapReader.decodeBmpFromFile(att.localPath, opts);
        if (bmp == null) {
            return;
        }
        // Scales exactly to the limit after sampling, e.g. a 2500 px side with scale 0.512 becomes
        // 1280.
        float scale = (float) maxSide / Math.max(bmp.getWidth(), bmp.getHeight());
        if (scale < 1f) {
            bmp = scaleBitmapToDesire(bmp, Math.round(bmp.getWidth() * scale),
                    Math.round(bmp.getHeight() * scale), true);
        }
        // EXIF is read from the original file after scaling. Bitmap.compress writes no orientation
        // tag, so the turn has to be baked into the pixels.
        bmp = rotateBitmap(bmp, att.localPath);
        // The .jpeg ending makes saveToLocal write JPEG, and on failure att keeps pointing at the
        // original file.
        String path = saveToLocal(bmp, AttachmentUtils.newFilePath(".jpeg"));
        if (!TextUtils.isEmpty(path)) {
            att.localPath = path;
            att.mimeType = "image/jpeg";
            att.fileSize = (int) new File(path).length();
            // Width and height are taken after rotation, so a 90-degree turn swaps them.
            att.width = bmp.getWidth();
            att.height = bmp.getHeight();
        }
    }
}
