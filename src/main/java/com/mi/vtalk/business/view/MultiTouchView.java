/*
 * Shows an image through two matrices: mBaseMatrix fits the drawable into the view, and
 * mSuppMatrix holds the user's zoom and pan on top of it. Pinch gestures and zoomTo scale
 * mSuppMatrix, and one-finger moves in handleTouch translate it. Every change goes through
 * applyMatrix, which combines base then supplement into mDrawMatrix. It then shifts the image so
 * it covers the view or is centred in it, and sets that matrix on the view. A new drawable clears
 * the zoom and refits the base, while a size change refits only the base. The class does not
 * override onTouchEvent, so the caller must pass events to handleTouch.
 */
package com.mi.vtalk.business.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.xiaomi.channel.common.giflib.GifImageView;

/**
 * A picture viewer page: the image is fitted to the view and can be zoomed with two fingers
 * (1x to 4x) and, once zoomed, moved with one.
 */
public class MultiTouchView extends GifImageView {

    private static final float MAX_SCALE = 4f;

    public interface OnSetImageDrawableListener {
        void onImageDrawableSet(Drawable drawable);
    }

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private ScaleGestureDetector mScaleDetector;
    private OnSetImageDrawableListener mSetImageListener;
    private float mLastX, mLastY;

    public MultiTouchView(Context context) {
        this(context, null);
    }

    public MultiTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                // Clamp the resulting zoom, then turn it back into a factor relative to the
                // current zoom. At scale 3.5 with a gesture factor of 1.5, the target is min(4,
                // 5.25) = 4, so the applied factor becomes 4 / 3.5 ≈ 1.14.
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public void setOnSetImageDrawableListener(OnSetImageDrawableListener l) {
        mSetImageListener = l;
    }

    public void setBitmap(Bitmap bm) {
        setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Reset before fitBase, so a new image starts at scale 1 with no pan left over from the
        // previous one.
        mSuppMatrix.reset();
        fitBase();
        if (mSetImageListener != null && drawable != null) {
            mSetImageListener.onImageDrawableSet(drawable);
        }
    }

    public void stopDrawableAnimation() {
        Drawable d = getDrawable();
        if (d instanceof Animatable) {
            ((Animatable) d).stop();
        }
    }

    /** The user's zoom, 1 when the image just fits. */
    public float getScale() {
        // Reading MSCALE_X alone is enough because every postScale here uses the same factor on
        // both axes.
        mSuppMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    public boolean isZoomed() {
        return getScale() > 1.01f;
    }

    /** Zooms round the view's centre to scale, animated over durationMs (0: at once). */
    public void zoomTo(final float scale, long durationMs) {
        final float cx = getWidth() / 2f;
        final float cy = getHeight() / 2f;
        if (durationMs <= 0) {
            float factor = scale / getScale();
            mSuppMatrix.postScale(factor, factor, cx, cy);
            applyMatrix();
            return;
        }
        ValueAnimator anim = ValueAnimator.ofFloat(getScale(), scale);
        anim.setDuration(durationMs);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame applies only the step from the current scale to the animated value.
                // The total therefore ends at the target even if applyMatrix shifted the image
                // between frames.
                float factor = (Float) animation.getAnimatedValue() / getScale();
                mSuppMatrix.postScale(factor, factor, cx, cy);
                applyMatrix();
            }
        });
        anim.start();
    }

    /**
     * Handles zoom and, while zoomed, moving the image.
     * @return true when the event was used here and the pager must not page
     */
    public boolean handleTouch(MotionEvent ev) {
        mScaleDetector.onTouchEvent(ev);
        // Any multi-finger event counts as used, so the pager stays put while pinching.
        boolean used = mScaleDetector.isInProgress() || ev.getPointerCount() > 1;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getX();
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!used && isZoomed()) {
                    mSuppMatrix.postTranslate(ev.getX() - mLastX, ev.getY() - mLastY);
                    applyMatrix();
                    used = true;
                }
                // Updated even when no pan happens, so a pan that starts later does not jump by
                // the distance already moved.
                mLastX = ev.getX();
                mLastY = ev.getY();
                break;
            default:
                break;
        }
        // While zoomed, every event is claimed; the pager can page again only after the image is
        // back to about 1x.
        return used || isZoomed();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitBase();
    }

    /** Fits the drawable in the view, centred. */
    private void fitBase() {
        Drawable d = getDrawable();
        mBaseMatrix.reset();
        // With no drawable, a non-positive intrinsic width, or a view not yet laid out, the base
        // stays the identity.
        if (d != null && d.getIntrinsicWidth() > 0 && getWidth() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, getWidth(), getHeight());
            // CENTER scales uniformly to fit inside the view and then centres. A 1000x500 image in
            // a 500x800 view gets scale 0.5, size 500x250 and top 275.
            mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /** Keeps the zoomed image over the view, then shows it. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mDrawMatrix.mapRect(r);
            float dx = 0, dy = 0;
            // On an axis where the image is no wider than the view, centre it. Where it is wider,
            // shift only to close a gap at an edge: a 1200-wide image at left 50 in a 1000-wide
            // view moves by -50.
            if (r.width() <= getWidth()) {
                dx = (getWidth() - r.width()) / 2 - r.left;
            } else if (r.left > 0) {
                dx = -r.left;
            } else if (r.right < getWidth()) {
                dx = getWidth() - r.right;
            }
            if (r.height() <= getHeight()) {
                dy = (getHeight() - r.height()) / 2 - r.top;
            } else if (r.top > 0) {
                dy = -r.top;
            } else if (r.bottom < getHeight()) {
                dy = getHeight() - r.bottom;
            }
            // The correction also goes into mSuppMatrix, so the next pan or zoom starts from the
            // corrected position.
            mSuppMatrix.postTranslate(dx, dy);
            mDrawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(mDrawMatrix);
    }
}
