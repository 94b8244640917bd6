/*
 * Full-size dimmed panel that slides its content up from below while fading a translucent
 * background in, then slides it back down while fading out. show() and dismiss() each build a new
 * AnimatorSet sized by the current measured height and pass it to playAnimation. playAnimation
 * will not start a set while another one is running. Shared listeners set the playing flag when a
 * set starts and clear it when it ends. The up listener also places and reveals the view at the
 * start, and the down listener hides it with GONE at the end.
 */
package com.mi.vtalk.business.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

public class PopUpAnimView extends LinearLayout {
    private static final int BACKGROUND_COLOR = 0x50000000;
    private static final int ANIMATE_DURATION = 200;
    private ColorDrawable mBgDrawable;
    /**
     * Alpha of the drawable as created from BACKGROUND_COLOR. The fades run between zero and this
     * value, so the fully shown panel keeps that color's translucency.
     */
    private int mBgColorAlpha;
    private boolean mShowInAnimation = true;

    /**
     * Keeps mPlayingAnimation true for the whole run of a set. The subclasses below call super so
     * this tracking is kept.
     */
    private class BaseAnimatorListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationStart(Animator animation) {
            mPlayingAnimation = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mPlayingAnimation = false;
        }
    }

    private boolean mPlayingAnimation;

    private BaseAnimatorListener mUpAnimListener = new BaseAnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            // Moves the view one full height down and shows it before the first frame, so it does
            // not flash at its final place.
            setTranslationY(getMeasuredHeight());
            setVisibility(View.VISIBLE);
        }
    };

    private BaseAnimatorListener mDownAnimListener = new BaseAnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Once the view has slid out, it no longer takes space or touches.
            setVisibility(View.GONE);
            mShowInAnimation = true;
        }
    };

    public boolean isPlayingAnimation() {
        return mPlayingAnimation;
    }

    public PopUpAnimView(Context context) {
        super(context);
        init(context);
    }

    public PopUpAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mBgDrawable = new ColorDrawable(BACKGROUND_COLOR);
        mBgColorAlpha = mBgDrawable.getAlpha();
        setBackgroundDrawable(mBgDrawable);
        setFocusable(true);
        setClickable(true);
    }

    public void dismiss() {
        Animator animation = getOutAnimation();
        playAnimation(animation);
    }

    private void playAnimation(Animator anim) {
        // A call made while a set runs is dropped, not queued; for example, show() during a
        // dismiss does nothing.
        if (!mPlayingAnimation) {
            anim.start();
        }
    }

    private Animator getInAnimator() {
        Animator bgAnim = ObjectAnimator.ofInt(mBgDrawable, "alpha", 0, mBgColorAlpha);
        // Uses the height measured when the set is built. Before the first layout that height is
        // zero, so only the background fades.
        Animator contentAnim = ObjectAnimator.ofFloat(this, "translationY", getMeasuredHeight(), 0);
        AnimatorSet anim = new AnimatorSet();
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(ANIMATE_DURATION);
        anim.play(contentAnim).with(bgAnim);
        anim.addListener(mUpAnimListener);
        return anim;
    }

    private Animator getOutAnimation() {
        Animator bgAnim = ObjectAnimator.ofInt(mBgDrawable, "alpha", mBgColorAlpha, 0);
        Animator contentAnim = ObjectAnimator.ofFloat(this, "translationY", 0, getMeasuredHeight());
        AnimatorSet anim = new AnimatorSet();
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(ANIMATE_DURATION);
        anim.play(contentAnim).with(bgAnim);
        anim.addListener(mDownAnimListener);
        return anim;
    }

    public void show() {
        Animator animation = getInAnimator();

        playAnimation(animation);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

}
