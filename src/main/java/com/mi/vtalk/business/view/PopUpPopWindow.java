/*
 * Popup window that wraps the caller's content view in a clickable root panel and slides the
 * content along the Y axis. Showing the window hides the content and arms a flag. The panel's
 * first draw after that consumes the flag and starts the slide-in, so the animation begins only
 * once the window is drawing. dismiss() starts the slide-out, and the out-listener closes the real
 * window only when the slide ends. A flag set and cleared by the listeners keeps a new animation
 * from starting while one is running.
 */
package com.mi.vtalk.business.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class PopUpPopWindow extends PopupWindow {
    private static final int BACKGROUND_COLOR = 0x99000000;
    private static final int ANIMATE_DURATION = 100;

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

    /**
     * Root view of the window. A click that reaches the panel itself, rather than being consumed
     * by the content, dismisses the window.
     */
    private class RootPanel extends FrameLayout {
        public RootPanel(Context context) {
            super(context);
            this.setClickable(true);
        }

        @Override
        public void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (mShowInAnimation) {
                // The flag is cleared before starting, so redraws during the slide do not restart
                // it.
                mShowInAnimation = false;
                playAnimation(getInAnimator());
            }
        }

        @Override
        public boolean performClick() {
            dismiss();
            return true;
        }

    }

    private boolean mPlayingAnimation = false;

    private BaseAnimatorListener mInAnimListener = new BaseAnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            // Reveals the content as the slide starts. Show left it INVISIBLE until this point.
            mContentView.setVisibility(View.VISIBLE);
            mContentView.setTranslationY(-mContentView.getMeasuredHeight());
        }
    };

    private BaseAnimatorListener mOutAnimListener = new BaseAnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Calls PopupWindow's own dismiss, bypassing the animated override, so the window
            // closes only after the slide-out has finished.
            PopUpPopWindow.super.dismiss();
        }
    };

    private boolean mShowInAnimation = true;
    private int mPopUpHeight = 0;
    private FrameLayout mRootPanel;
    private int mWidth;
    private View mContentView;
    private static boolean mHasMenuPullUp= false;

    public PopUpPopWindow(Context context) {
        super(context);
    }

    public PopUpPopWindow(Context context, View contentView, int width, int height) {
        // The base window first gets contentView, and setContentView below replaces it with the
        // panel that holds it.
        super(contentView, width, height, false);
        mContentView = contentView;
        mRootPanel = new RootPanel(context);
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mRootPanel.addView(contentView, layoutParam);
        mRootPanel.setBackgroundDrawable(null);
        setContentView(mRootPanel);
        setFocusable(true);
        // Zero turns off the window's built-in transition, so only the animators here move the
        // content.
        setAnimationStyle(0);
        setBackgroundDrawable(context.getResources().getDrawable(android.R.color.transparent));
    }

    public void setWidthAndHeight(int width, int height) {
        mWidth = width;
        // Set these before showing. The slide distance is mPopUpHeight, showAsPullUp uses both
        // values, and both default to zero.
        mPopUpHeight = height;
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
        mContentView.setVisibility(View.INVISIBLE);
        mShowInAnimation = true;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        mContentView.setVisibility(View.INVISIBLE);
        mShowInAnimation = true;
    }

    @Override
    public void dismiss() {
        playAnimation(getOutAnimation());
        mHasMenuPullUp = false;
    }

    private Animator getInAnimator() {
        // Slides the content from mPopUpHeight below its resting position up to zero.
        Animator contentAnim = ObjectAnimator.ofFloat(mContentView, "translationY", mPopUpHeight, 0);
        AnimatorSet anim = new AnimatorSet();
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(ANIMATE_DURATION);
        anim.play(contentAnim);
        anim.addListener(mInAnimListener);
        return anim;
    }

    private Animator getOutAnimation() {
        Animator contentAnim = ObjectAnimator.ofFloat(mContentView, "translationY", 0, mPopUpHeight);
        AnimatorSet anim = new AnimatorSet();
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(ANIMATE_DURATION);
        anim.play(contentAnim);
        anim.addListener(mOutAnimListener);
        return anim;
    }

    private void playAnimation(Animator anim) {
        // On API levels below 14, no animation is started.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            if (!mPlayingAnimation) {
                anim.start();
            }
        }
    }

    /**
     * Shows the window above the anchor, horizontally centered on the anchor's center.
     */
    public void showAsPullUp(View anchor, int xoff, int yoff) {
        // Example: mWidth 200, mPopUpHeight 100, anchor at screen (50, 800) and 40 wide, no
        // offsets. The center x is 70, so the window's left edge is -30 and its top is 700, which
        // puts its bottom edge on the anchor's top.
        int halfWidth = mWidth / 2;
        int height = mPopUpHeight;
        int[] location = new int[2];
        int[] anchorCenter = new int[2];
        anchor.getLocationOnScreen(location);
        anchorCenter[0] = location[0] + anchor.getWidth() / 2;
        anchorCenter[1] = location[1];
        showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, anchorCenter[0] + xoff - halfWidth, anchorCenter[1] - height + yoff);
    }

}
