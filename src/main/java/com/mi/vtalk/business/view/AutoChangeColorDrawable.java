/*
 * Bitmap drawable that turns its bitmap into a solid color while pressed or selected, and shows it
 * untinted otherwise. onStateChange builds a ColorMatrixColorFilter from mColorFilterValue each
 * time a pressed or selected state arrives. The factory takes the bitmap of a resource, which must
 * be a BitmapDrawable or the cast fails.
 */
package com.mi.vtalk.business.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;

public class AutoChangeColorDrawable extends BitmapDrawable {
    /**
     * Defaults to white. A new value takes effect only on the next state change, not on a filter
     * that is already set.
     */
    private int mColorFilterValue = 0xffffffff;
    public AutoChangeColorDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        // This initial state holds pressed, so onStateChange sets the filter; it is cleared right after.
        setState(new int[]{ android.R.attr.state_pressed, android.R.attr.state_selected,
                android.R.attr.state_enabled});
        setColorFilter(null);
    }

    public static AutoChangeColorDrawable createAutoChangeColorDrawable(Resources res, int id) {
        Bitmap bmp = ((BitmapDrawable)res.getDrawable(id)).getBitmap();
        return new AutoChangeColorDrawable(res, bmp);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    public void setColorFileterValue(int value) {
        this.mColorFilterValue = value;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {

        // A pressed or selected entry sets the filter and ends the loop; otherwise an enabled entry
        // clears it.
        for(int i : stateSet)
        {
            if (i == android.R.attr.state_pressed || i == android.R.attr.state_selected) {
                // Bits 16-23, 8-15 and 0-7 become the offsets of the first, second and third
                // matrix rows, which the matrix uses as red, green and blue. For example,
                // 0xff3366cc gives 51, 102 and 204.
                int cbluecon = (mColorFilterValue &0x00ff0000) / 65536;
                int cgreencon = (mColorFilterValue &0x0000ff00) / 256;
                int credcon = mColorFilterValue &0x000000ff;

                // Every color multiplier is zero and alpha passes through, so each pixel becomes
                // that solid color with its own transparency; the value's alpha byte is ignored.
                float[] matrix2 = new float[] {0, 0, 0, 0, cbluecon,
                        0, 0, 0, 0, cgreencon,
                        0, 0, 0, 0, credcon,
                        0, 0, 0, 1, 0};

                ColorFilter cBlueColorFilter = new ColorMatrixColorFilter(matrix2);
                setColorFilter(cBlueColorFilter);
                break;
            } else if (i == android.R.attr.state_enabled) {
                setColorFilter(null);
            }
        }
        // Always reporting a change makes each state change trigger a redraw, even when the filter
        // stayed the same.
        return true;
    }
}
