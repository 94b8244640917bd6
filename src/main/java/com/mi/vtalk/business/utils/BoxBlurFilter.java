/*
 * Shrinks the source to a quarter of each side and runs blur three times in each direction over an
 * int copy of its pixels. It then returns a new ARGB_8888 bitmap at the small size. Because blur
 * writes its output transposed, each pair of calls handles rows and then columns, leaving the
 * image upright in the first array again. The source bitmap is not changed.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.mi.vtalk.business.view.BitmapFilter;

/**
 * Blurs a picture strongly (a backdrop made of an avatar): it is scaled down, box-blurred in
 * three passes each way and handed back at the small size, which views stretch.
 */
public class BoxBlurFilter implements BitmapFilter {

    private static final int SCALE = 4;
    private static final int RADIUS = 6;
    private static final int PASSES = 3;

    @Override
    public Bitmap filter(Bitmap source, Context context) {
        if (source == null) {
            return null;
        }
        // Example: 400x300 becomes 100x75; max(1, ...) keeps a source under 4 px on a side from
        // shrinking to 0.
        int w = Math.max(1, source.getWidth() / SCALE);
        int h = Math.max(1, source.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        small.getPixels(in, 0, w, 0, 0, w, h);
        for (int i = 0; i < PASSES; i++) {
            blur(in, out, w, h);
            // Arrays and dimensions are swapped, so this call blurs the original columns and
            // transposes them back into in.
            blur(out, in, h, w);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(in, 0, w, 0, 0, w, h);
        return result;
    }

    /** One horizontal box-blur pass of in (width x height) into out, transposed. */
    private static void blur(int[] in, int[] out, int width, int height) {
        int div = RADIUS * 2 + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            // Primes the window for x = 0 with 13 pixels; positions left of 0 are clamped to the
            // first pixel, so the edge pixel counts several times.
            for (int i = -RADIUS; i <= RADIUS; i++) {
                int p = in[row + clamp(i, width)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                out[x * height + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                // Slides the window one step: the pixel at x - RADIUS leaves the sums and the one
                // at x + RADIUS + 1 enters, so each output costs the same whatever the radius.
                int pOut = in[row + clamp(x - RADIUS, width)];
                int pIn = in[row + clamp(x + RADIUS + 1, width)];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int size) {
        return i < 0 ? 0 : (i >= size ? size - 1 : i);
    }

    @Override
    public String getId() {
        return "BoxBlurFilter";
    }
}
