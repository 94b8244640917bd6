/*
 * Slides an edit-mode title bar down from above and a bottom bar up from below; listeners are told
 * when each slide starts and again after DURATION. init must run before show or hide can move
 * anything, and reset undoes init. mShowing stops hide from running twice, but show runs every
 * time it is called.
 */
package com.mi.vtalk.business.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * An edit-mode action bar: a title bar slid in over the top container and a bottom bar slid in
 * over the bottom container, shown and hidden together.
 */
public class MLActionBar {

    /**
     * Length of each slide, and the delay before the finish callbacks.
     */
    private static final long DURATION = 200L;

    public interface OnShowListener {
        void onShowStart();

        void onShowFinished();
    }

    public interface OnHideListener {
        void onHideStart();

        void onHideFinished();
    }

    private final ViewGroup mTitleContainer;
    private final ViewGroup mBottomContainer;
    private View mTitleBar;
    private View mBottomBar;
    private OnShowListener mOnShowListener;
    private OnHideListener mOnHideListener;
    /**
     * Set by show, cleared by hide and reset.
     */
    private boolean mShowing = false;

    public MLActionBar(ViewGroup titleContainer, ViewGroup bottomContainer) {
        mTitleContainer = titleContainer;
        mBottomContainer = bottomContainer;
    }

    /** Puts the bars into their containers, still hidden. */
    public void init(View titleBar, View bottomBar) {
        mTitleBar = titleBar;
        mBottomBar = bottomBar;
        attach(mTitleContainer, mTitleBar);
        attach(mBottomContainer, mBottomBar);
    }

    private static void attach(ViewGroup container, View bar) {
        if (container == null || bar == null) {
            return;
        }
        // A view can have only one parent, so the bar is removed from its old one first.
        if (bar.getParent() instanceof ViewGroup) {
            ((ViewGroup) bar.getParent()).removeView(bar);
        }
        // Invisible but still laid out, so its height is known before the first slide.
        bar.setVisibility(View.INVISIBLE);
        container.addView(bar);
        // The container becomes visible while the bars inside it stay invisible.
        container.setVisibility(View.VISIBLE);
    }

    public void setOnShowListener(OnShowListener l) {
        mOnShowListener = l;
    }

    public void setOnHideListener(OnHideListener l) {
        mOnHideListener = l;
    }

    /** Leaves a status-bar high gap above the title bar (translucent status bar). */
    public void setProfilePadding(boolean isPadding) {
        if (mTitleContainer != null) {
            // The top padding becomes FloatVideoView.getStatusBarHeight() or 0; the other sides
            // keep their values.
            mTitleContainer.setPadding(mTitleContainer.getPaddingLeft(),
                    isPadding ? FloatVideoView.getStatusBarHeight() : 0,
                    mTitleContainer.getPaddingRight(), mTitleContainer.getPaddingBottom());
        }
    }


    public void show() {
        // There is no guard here, so calling show twice plays the slide-in again.
        mShowing = true;
        if (mOnShowListener != null) {
            mOnShowListener.onShowStart();
        }
        slide(mTitleBar, true, true);
        slide(mBottomBar, false, true);
        run(new Runnable() {
            @Override
            public void run() {
                if (mOnShowListener != null) {
                    mOnShowListener.onShowFinished();
                }
            }
        });
    }

    public void hide() {
        if (!mShowing) {
            return;
        }
        mShowing = false;
        if (mOnHideListener != null) {
            mOnHideListener.onHideStart();
        }
        slide(mTitleBar, true, false);
        slide(mBottomBar, false, false);
        run(new Runnable() {
            @Override
            public void run() {
                if (mOnHideListener != null) {
                    mOnHideListener.onHideFinished();
                }
            }
        });
    }

    /** Takes the bars out of their containers and forgets the listeners. */
    public void reset() {
        if (mTitleBar != null && mTitleContainer != null) {
            mTitleContainer.removeView(mTitleBar);
        }
        if (mBottomBar != null && mBottomContainer != null) {
            mBottomContainer.removeView(mBottomBar);
        }
        mTitleBar = null;
        mBottomBar = null;
        mOnShowListener = null;
        mOnHideListener = null;
        mShowing = false;
    }

    private void slide(final View bar, boolean top, final boolean in) {
        if (bar == null) {
            return;
        }
        // Before its first layout a bar is 0 high, so 56 dp is used instead: 168 pixels at density
        // 3.
        float h = bar.getHeight() > 0 ? bar.getHeight() : bar.getResources().getDisplayMetrics().density * 56;
        float out = top ? -h : h;
        bar.setVisibility(View.VISIBLE);
        // A show starts off screen (above for the title bar, below for the bottom bar); a hide
        // starts from the resting place.
        bar.setTranslationY(in ? out : 0);
        bar.animate().translationY(in ? 0 : out).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a hide ends invisible, so a hidden bar takes no taps.
                if (!in) {
                    bar.setVisibility(View.INVISIBLE);
                }
            }
        }).start();
    }

    /** Runs r once the slide is over. */
    private void run(Runnable r) {
        View v = mTitleBar != null ? mTitleBar : mBottomBar;
        if (v != null) {
            // Timed by a post rather than by the animator's end, so the listener fires after
            // DURATION even if a slide is cut short.
            v.postDelayed(r, DURATION);
        } else {
            // With no bars there is nothing to wait for, so the callback runs at once.
            r.run();
        }
    }
}
