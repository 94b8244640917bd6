/*
 * Splits an image into a grid of tiles, wraps each tile in a top-left BitmapDrawable and stacks
 * them in one LayerDrawable whose layer insets put every tile back at its offset. The file-path
 * version first reads only the image bounds, picks a power-of-two sample size with
 * calculateInSampleSize, then decodes each tile through a BitmapRegionDecoder. The Bitmap version
 * slices an already decoded bitmap with Bitmap.createBitmap. Both log failures instead of
 * throwing, and can return null.
 */
package com.mi.vtalk.business.utils;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.log.VoipLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ViewUtils {

    /**
     * Returns null for an empty path, a missing file or a null decoder; on an exception the error
     * is logged and am stays null unless the LayerDrawable was already built.
     */
    public static Drawable getLayerDrawable(Resources res, String imagePath, int cellSize) {
        LayerDrawable am = null;
        if (TextUtils.isEmpty(imagePath) == false) {
            try {
                File imgFile = new File(imagePath);
                if (!imgFile.exists()) {
                    return null;
                }

                BitmapFactory.Options opt = new BitmapFactory.Options();

                // no bitmap in memory
                opt.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
                // allocates no pixels, which calculateInSampleSize then reads.
                BitmapFactory.decodeFile(imagePath, opt);

                // Width and height are in full-size pixels, so the region rectangles below use
                // source coordinates while inSampleSize shrinks the decoded tiles.
                float width = opt.outWidth;
                float height = opt.outHeight;
                // will scale origin big pic
                opt.inSampleSize = calculateInSampleSize(opt, 1000, 1500);

                ContentResolver resolver = GlobalData.app().getContentResolver();
                InputStream ins = resolver.openInputStream(Uri.fromFile(imgFile));

                BitmapRegionDecoder dec;
                // The finally closes the stream whether or not creating the decoder throws.
                try {
                    dec = BitmapRegionDecoder.newInstance(ins, false);
                } finally {
                    ins.close();
                }
                if (dec == null) {
                    return null;
                }

                // For example, with height 1000 and cellSize 256, ceil(3.906) gives 4 rows; a
                // partial last cell still gets its own row.
                int rowNum = (int) Math.ceil(height / cellSize);
                int columnNum = (int) Math.ceil(width / cellSize);

                // Each row spans this fraction of the height, 0.25 for 4 rows; fe and se are
                // clamped to 1 so the last rectangle stops at the image edge.
                float fstep = (float) 1.0 / (float) rowNum;
                float sstep = (float) 1.0 / (float) columnNum;
                int count = 0;
                int rc = 0;
                int sc = 0;

                int left = 0;
                int top = 0;
                int bh = 0;
                List<Drawable> dlist = new ArrayList<Drawable>();
                List<Integer> llist = new ArrayList<Integer>();
                List<Integer> tlist = new ArrayList<Integer>();

                // decode the image tile by tile, remembering each tile's offset
                for (float f = 0; f < 1; f += fstep) {
                    float fe = f + fstep;
                    if (fe > 1)
                        fe = 1;

                    left = 0;
                    sc = 0;

                    for (float s = 0; s < 1; s += sstep) {
                        float se = s + sstep;
                        if (se > 1)
                            se = 1;

                        // With width 800 and four columns, the second tile covers x from
                        // 0.25*800=200 to 0.5*800=400.
                        Bitmap bitmap = dec.decodeRegion(new Rect(
                                (int) (s * width), (int) (f * height), (int) (se * width),
                                (int) (fe * height)), opt);

                        BitmapDrawable d = new BitmapDrawable(res, bitmap);

                        int bw = bitmap.getWidth();
                        bh = bitmap.getHeight();

                        d.setGravity(Gravity.TOP | Gravity.LEFT);
                        dlist.add(d);
                        if (f < 1 && fe > 1) {
                            fe = 1;
                        }

                        // llist and tlist run parallel to dlist, so index k holds the left and top
                        // offset of tile k.
                        llist.add(left);
                        tlist.add(top);
                        left += bw;
                        sc++;
                    }
                    top += bh;
                    rc++;
                }

                Drawable[] array = new Drawable[dlist.size()];
                dlist.toArray(array);

                int iss = cellSize / opt.inSampleSize;

                am = new LayerDrawable(array);

                // A second pass walks the rc rows and sc columns counted above and gives each
                // layer the stored offset as its left and top inset.
                count = 0;
                for (int i = 0; i < rc; i++) {
                    for (int j = 0; j < sc; j++) {
                        int l = llist.get(count);
                        int t = tlist.get(count);
                        am.setLayerInset(i * columnNum + j, l, t, 0, 0);
                        count++;
                    }
                }
            } catch (FileNotFoundException e) {
                VoipLog.e(e);
            } catch (IOException e) {
                VoipLog.e(e);
            } catch (java.lang.OutOfMemoryError e) {
                VoipLog.e(e);
            }
        }

        return am;
    }

    /**
     * Expects options filled by a bounds-only decode. Returns 1 when the image already fits and
     * otherwise a power of two. For example, 4000x3000 against 1000x1500: the halves 2000x1500
     * give 3,000,000, which exceeds 1,500,000, so the loop doubles to 2; 1000*750=750,000 stops
     * it, and 2 is returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double inSampleSize until the scaled half-size area no longer
            // exceeds the requested area.
            while ((halfHeight / inSampleSize) * (halfWidth / inSampleSize) > reqHeight * reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // 创建layerdrawable
    public static Drawable getLayerDrawable(Resources res, Bitmap am, int cellSize) {
        // Stays null when am is null; a partly built tile array is dropped and null returned on
        // OutOfMemoryError.
        LayerDrawable layer = null;
        if (am != null) {
            int rowNum = (int) Math.ceil((float) am.getHeight() / cellSize);
            int columnNum = (int) Math.ceil((float) am.getWidth() / cellSize);

            BitmapDrawable[] array = new BitmapDrawable[rowNum * columnNum];

            try {
                int partHeight = 0;
                for (int i = 0; i < rowNum; i++) {
                    int top = i * cellSize;
                    // The last row takes the remainder: a height of 600 with cellSize 256 gives 3
                    // rows, the last one 600-512=88 pixels high; the last column works the same
                    // way.
                    if (i == (rowNum - 1)) {
                        partHeight = am.getHeight() - top;
                    } else {
                        partHeight = cellSize;
                    }
                    for (int j = 0; j < columnNum; j++) {
                        int left = j * cellSize;
                        int partWidth = 0;
                        if (j == columnNum - 1) {
                            partWidth = am.getWidth() - left;
                        } else {
                            partWidth = cellSize;
                        }
                        Bitmap bm = Bitmap.createBitmap(am, left, top, partWidth, partHeight);
                        BitmapDrawable bd = new BitmapDrawable(res, bm);
                        bd.setGravity(Gravity.TOP | Gravity.LEFT);
                        // Layers are stored row by row, at index i*columnNum+j, which the inset
                        // loop below relies on.
                        array[i * columnNum + j] = bd;
                    }
                }
            } catch (OutOfMemoryError e) {
                VoipLog.e(e);
                return null;
            }

            layer = new LayerDrawable(array);
            for (int i = 0; i < rowNum; i++) {
                for (int j = 0; j < columnNum; j++) {
                    // Insets are whole multiples of cellSize because every tile before the last in
                    // a row or column is exactly cellSize wide or high.
                    layer.setLayerInset(i * columnNum + j, j * cellSize, i * cellSize, 0,
                            0);
                }
            }
        }

        return layer;
    }
}
