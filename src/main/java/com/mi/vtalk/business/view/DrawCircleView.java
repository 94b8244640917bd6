/*
 * A transparent overlay that draws a 20dp ring at each point in the latest array. Any thread may
 * hand it points, and onDraw reads them.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

/**
 * A see-through overlay that marks where the remote controller touches the screen: a ring at
 * each point.
 */
class DrawCircleView extends View {

    private static final int RADIUS_DP = 20;

    private volatile Point[] mPoints;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;

    DrawCircleView(Context context) {
        super(context);
        mRadius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke is a fifth of the radius, so 4dp.
        mPaint.setStrokeWidth(mRadius / 5);
        mPaint.setColor(Color.argb(0xcc, 0x33, 0x99, 0xff));
    }

    /** The touch points to draw; null or empty clears them. May be called from any thread. */
    void updateDrawPoints(Point[] points) {
        // Only stores the array, relying on volatile so other threads see it. Nothing is redrawn
        // until the caller invalidates the view.
        mPoints = points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Reads the field once, so a swap during the loop cannot mix two arrays. An empty array
        // draws nothing.
        Point[] points = mPoints;
        if (points == null) {
            return;
        }
        for (Point p : points) {
            if (p != null) {
                canvas.drawCircle(p.x, p.y, mRadius, mPaint);
            }
        }
    }
}
