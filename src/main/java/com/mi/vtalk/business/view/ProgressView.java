/*
 * Square view that draws a circular progress arc over a background drawable, with the current
 * value as centered text. Callers set the maximum with setfMax and then feed values to
 * setProgress. setProgress turns each value into a sweep angle and throttles repaints, so
 * intermediate values repaint at most once per drawTimeStamp milliseconds. onDraw records the draw
 * time that the throttle checks, and hiding the view with GONE resets both the throttle and the
 * shown value.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.utils.DisplayUtils;

public class ProgressView extends View {

    private float density = GlobalData.screenDensity;

    private static float dw = DisplayUtils.dip2px(60);

    static int STROKE_WIDTH = DisplayUtils.dip2px(3);

    private int padding = 10;

    private boolean needReDraw = true;

    private float lastDrawProgress = 0;

    private long mLastDrawTime = 0;

    private long drawTimeStamp = 100;

    private float fArcNum;

    private float fMax;

    private Paint arcPaint = null;

    private Paint textPaint = null;

    private RectF rect = null;

    private boolean isDrawing = false;

    public float getDensity() {
        return density;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public float getProgress() {
        return lastDrawProgress;
    }

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle2));
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The side is the larger of the offered width and dw, and the height copies it. The view
        // is therefore square and at least dw wide.
        int width = Math.max(MeasureSpec.getSize(widthMeasureSpec), (int) dw);
        int height = width;
        setMeasuredDimension(width, height);
    }

    private void init() {

        this.setWillNotDraw(false);
        this.setWillNotCacheDrawing(false);
        if (arcPaint == null) {
            arcPaint = new Paint();
            arcPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            arcPaint.setColor(Color.WHITE);
            arcPaint.setStyle(Style.STROKE);
            arcPaint.setStrokeWidth(STROKE_WIDTH);
        }
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setStyle(Style.FILL);
            final float FONT_SIZE = 18;
            textPaint.setTextSize(DisplayUtils.dip2px(FONT_SIZE));

            int fontHeight = (int) (dw/4);
            // The text baseline sits one eighth of dw below the vertical center, which is half of
            // a quarter-dw font height.
            y =  dw/2 + fontHeight/2;

        }
        if (rect == null) {
            // The arc box is built once from dw and the padding at this moment, so it does not
            // follow the measured size or later padding changes.
            rect = new RectF(padding, padding, dw - padding, dw - padding);
        }
    }
   float y;

    public void setStep(int step) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        isDrawing = true;

        if (dw == 0) {

        }
        super.onDraw(canvas);
        // Starts at -90 degrees, the top of the circle, and sweeps fArcNum degrees clockwise
        // without joining the center.
        canvas.drawArc(rect, -90, fArcNum, false, arcPaint);
        // Shows the last value accepted by setProgress, truncated to an int; it is not converted
        // to a percentage.
        String txt = String.valueOf((int) (lastDrawProgress));
        int txtWidth = (int) textPaint.measureText(txt);
        float x = dw / 2 - txtWidth / 2;
        canvas.drawText(txt, x, y,textPaint );
        super.onDraw(canvas);
        mLastDrawTime = System.currentTimeMillis();
        isDrawing = false;
    }

    public boolean setProgress(float num) {

        // Zero and values at or past the maximum always repaint, so the start and end states are
        // never skipped. Other values return false without drawing if a draw is in progress or the
        // last draw was under drawTimeStamp ms ago.
        if (num == 0 || num >= fMax) {
            needReDraw = true;
        } else {
            if (isDrawing) {
                return false;
            }
            if (mLastDrawTime != 0 && System.currentTimeMillis() - mLastDrawTime < drawTimeStamp) {
                needReDraw = false;
            } else {
                needReDraw = true;
            }
        }

        // Example: with fMax 50, a value of 25 gives a 180 degree sweep. The angle is stored even
        // when the repaint is skipped, so the next draw uses it while the text still shows the
        // older value.
        fArcNum = num / fMax * 360f;

        if (needReDraw) {
            lastDrawProgress = num;
            this.invalidate();
        }

        return needReDraw;
    }

    public float getfArcNum() {
        return fArcNum;
    }

    public void setfArcNum(float fArcNum) {
        this.fArcNum = fArcNum;
    }

    public float getfMax() {
        return fMax;
    }

    public void setfMax(float fMax) {
        this.fMax = fMax;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Clearing the draw time lets the first value after the view returns bypass the throttle.
        if (visibility == View.GONE) {
            lastDrawProgress = 0;
            mLastDrawTime = 0;
        }

    }

    public void setPadding(int padding) {
        this.padding = padding;

    }

}
