/*
 * Lets the user frame part of a picture inside a centred square and save that square. A single
 * Matrix holds the picture's pan and zoom on screen. Drags and pinches change that matrix, and
 * apply() then pulls it back so the frame stays covered. A second child view drawn on top dims
 * everything outside the frame. doCutImage redraws the bitmap through the same matrix, shifted to
 * the frame's origin, into a square bitmap.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mi.vtalk.business.utils.ImageUtils;

/**
 * The avatar crop area: a picture that can be moved and zoomed under a square frame; the part
 * inside the frame is what doCutImage saves.
 */
public class ClipImageLayout extends FrameLayout {

    private static final int FRAME_MARGIN_DP = 20;
    private static final float MAX_SCALE = 4f;

    private final ImageView mImageView;
    private final Matrix mMatrix = new Matrix();
    private final RectF mFrame = new RectF();
    private final Paint mMaskPaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector mScaleDetector;
    private Bitmap mBitmap;
    /**
     * The scale at which the picture just covers the frame. Zoom is kept between this value and
     * MAX_SCALE times it.
     */
    private float mMinScale = 1f;
    private float mLastX, mLastY;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the image view, so it draws over the picture.
        View border = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawFrame(canvas);
            }
        };
        addView(border, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mMaskPaint.setColor(Color.argb(0x99, 0, 0, 0));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = currentScale();
                // Clamps the running scale to the allowed range, then applies only the ratio,
                // pivoting on the pinch focus. For example, with a minimum of 0.5, a current scale
                // of 1.9 and a factor of 1.2, the target is capped at 2.0 and the post-scale is
                // about 1.053.
                float target = Math.max(mMinScale, Math.min(mMinScale * MAX_SCALE, scale * detector.getScaleFactor()));
                mMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
    }

    /** The picture to crop; it starts just covering the frame. */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mImageView.setImageBitmap(bitmap);
        // Either setBitmap or onSizeChanged may come first, so both call fit, and fit waits until
        // the bitmap and the frame are both known.
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float margin = FRAME_MARGIN_DP * getResources().getDisplayMetrics().density;
        float side = Math.min(w, h) - 2 * margin;
        // The side is the shorter view edge less a 20dp margin on each side. For a 1080x1920 view
        // at density 3, the margin is 60 and the frame is (60, 480, 1020, 1440).
        mFrame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        fit();
    }

    private void fit() {
        if (mBitmap == null || mFrame.width() <= 0) {
            return;
        }
        // Uses the larger of the two ratios so that both sides cover the frame. For example, a
        // 2000x1000 bitmap under a 960 frame gives max(0.48, 0.96) = 0.96, so it shows at
        // 1920x960.
        mMinScale = Math.max(mFrame.width() / mBitmap.getWidth(), mFrame.height() / mBitmap.getHeight());
        mMatrix.reset();
        mMatrix.postScale(mMinScale, mMinScale);
        // Centres the scaled picture on the frame. Continuing the example, the translation is 540
        // - 960 = -420 in x and 960 - 480 = 480 in y.
        mMatrix.postTranslate(mFrame.centerX() - mBitmap.getWidth() * mMinScale / 2,
                mFrame.centerY() - mBitmap.getHeight() * mMinScale / 2);
        apply();
    }

    private float currentScale() {
        float[] v = new float[9];
        mMatrix.getValues(v);
        // Only uniform scales and translations are ever applied to mMatrix, so MSCALE_X alone is
        // the zoom.
        return v[Matrix.MSCALE_X];
    }

    /** Keeps the frame covered, then shows the picture. */
    private void apply() {
        if (mBitmap != null) {
            RectF r = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mMatrix.mapRect(r);
            // Because the scale never drops below mMinScale, the picture is at least as large as
            // the frame. At most one edge per axis can leave a gap, and shifting by that gap
            // closes it.
            float dx = 0, dy = 0;
            if (r.left > mFrame.left) {
                dx = mFrame.left - r.left;
            } else if (r.right < mFrame.right) {
                dx = mFrame.right - r.right;
            }
            if (r.top > mFrame.top) {
                dy = mFrame.top - r.top;
            } else if (r.bottom < mFrame.bottom) {
                dy = mFrame.bottom - r.bottom;
            }
            mMatrix.postTranslate(dx, dy);
        }
        mImageView.setImageMatrix(mMatrix);
    }

    private void drawFrame(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Four rectangles around the frame make up the mask: full-width strips above and below,
        // and side strips level with the frame.
        canvas.drawRect(0, 0, w, mFrame.top, mMaskPaint);
        canvas.drawRect(0, mFrame.bottom, w, h, mMaskPaint);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mMaskPaint);
        canvas.drawRect(mFrame.right, mFrame.top, w, mFrame.bottom, mMaskPaint);
        canvas.drawRect(mFrame, mBorderPaint);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The layout takes every touch for itself, so its children never see one.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector must see every event, including DOWN and UP, to track a pinch.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag is ignored during a pinch or with several fingers, but the last position
                // is still updated below, so the picture does not jump when the drag resumes.
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    apply();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left on the screen goes on moving from where it is
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(keep);
                mLastY = event.getY(keep);
                break;
            default:
                break;
        }
        return true;
    }

    /** Saves the part inside the frame as a JPEG at path. @return whether it was saved */
    public boolean doCutImage(String path) {
        if (mBitmap == null || TextUtils.isEmpty(path) || mFrame.width() <= 0) {
            return false;
        }
        float scale = currentScale();
        // at most the picture's own resolution
        int side = Math.max(1, Math.round(mFrame.width() / scale));
        Bitmap out;
        try {
            out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return false;
        }
        Canvas canvas = new Canvas(out);
        Matrix m = new Matrix(mMatrix);
        // Shifting by the frame's top-left, then scaling by side over the frame size, maps the
        // frame onto the output square.
        m.postTranslate(-mFrame.left, -mFrame.top);
        m.postScale(side / mFrame.width(), side / mFrame.height());
        // Any transparent area of the picture ends up white in the output.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(mBitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        // saveToLocal signals success with a non-empty result.
        return !TextUtils.isEmpty(ImageUtils.saveToLocal(out, path));
    }
}
