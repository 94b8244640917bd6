/*
 * Draws an ImageView clipped to a circle, with an optional ring on top. The clip is applied in
 * draw() and the ring in onDraw(). A lazily built, endlessly repeating bounce animator lifts the
 * button and lets it fall back. Touch events go to the AnimatorObservable singleton, which
 * coordinates the buttons during a swipe.
 */
package com.mi.vtalk.business.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.mi.vtalk.R;

/**
 * A round call button (answer, reject): drawn as a circle with a ring in radiusColor; it can
 * bounce to invite a swipe and tells AnimatorObservable when it is pressed, moved and let go.
 */
public class CircleImageView extends ImageView {

    private static final long BOUNCE_DURATION = 1200L;

    private final Path mClip = new Path();
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AnimatorSet mBounceAnimatorSet;
    private float mDownY;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
        // When radiusColor is not set, the color is transparent and onDraw skips the ring
        // entirely.
        int ringColor = ta.getColor(R.styleable.CircleImageView_radiusColor, Color.TRANSPARENT);
        ta.recycle();
        mRingPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 2dp, so it is 4 px at a density of 2.
        mRingPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        mRingPaint.setColor(ringColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = Math.min(getWidth(), getHeight()) / 2f;
        if (mRingPaint.getColor() != Color.TRANSPARENT) {
            // The radius is pulled in by half the stroke so that the ring lies fully inside the
            // clip. For example, a 100 px view with a 4 px stroke draws at radius 48, and the ring
            // covers 46 to 50.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r - mRingPaint.getStrokeWidth() / 2, mRingPaint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // picture and background are cut round
        float r = Math.min(getWidth(), getHeight()) / 2f;
        mClip.reset();
        mClip.addCircle(getWidth() / 2f, getHeight() / 2f, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClip);
        super.draw(canvas);
        canvas.restore();
    }

    /**
     * The endless up-and-down bounce of this button; position staggers the buttons so that
     * they don't bounce together.
     */
    public AnimatorSet getBounceAnimatorSet(int position) {
        if (mBounceAnimatorSet == null) {
            // A negative translationY moves the view up, here by 12dp.
            float lift = -12 * getResources().getDisplayMetrics().density;
            ObjectAnimator bounce = ObjectAnimator.ofFloat(this, TRANSLATION_Y, 0, lift, 0);
            bounce.setDuration(BOUNCE_DURATION);
            bounce.setRepeatCount(ValueAnimator.INFINITE);
            // Each position is offset by a quarter of the 1200 ms cycle, so position 2 starts 600
            // ms late. The position is read only when the set is first built, so later calls with
            // another position get the existing set.
            bounce.setStartDelay(position * BOUNCE_DURATION / 4);
            mBounceAnimatorSet = new AnimatorSet();
            mBounceAnimatorSet.play(bounce);
        }
        return mBounceAnimatorSet;
    }

    /** Stops the bounce and puts the button back in its place. */
    public void releaseBounceAnimatorSet() {
        if (mBounceAnimatorSet != null) {
            mBounceAnimatorSet.cancel();
            // Dropping the reference makes the next getBounceAnimatorSet build a new set, with the
            // position passed then.
            mBounceAnimatorSet = null;
        }
        setTranslationY(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is not masked, so events from a second finger fall to the default branch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                // Returning true on DOWN keeps the rest of the gesture coming to this view.
                AnimatorObservable.createInstacne().onViewTouchDown(this, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Any change in Y from the down point counts as a move.
                if (Math.abs(event.getY() - mDownY) > 0) {
                    AnimatorObservable.createInstacne().onViewMove(this);
                }
                return true;
            case MotionEvent.ACTION_UP:
                AnimatorObservable.createInstacne().onViewTouchUp(this);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // the panel took the drag over; it reports the release itself
                AnimatorObservable.createInstacne().onViewMove(this);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
