package com.mi.vtalk.business.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.mi.vtalk.R;

/**
 * The answer screen's layout: its first child is the main content, its second the panel, which
 * shows panelHeight at the bottom when collapsed. Dragging the drag view up slides the panel up;
 * let go past half way (or flung up) it expands, else it falls back.
 */
public class SlidingUpPanelLayout extends FrameLayout {

    private static final int DEFAULT_FLING_VELOCITY = 400;
    private static final long SETTLE_DURATION = 250L;

    public interface PanelSlideListener {
        /** @param slideOffset 0 collapsed, 1 expanded */
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View releaseView);

        void onPanelExpanded(View releaseView);

        void onPanelViewExpandReleased(View releaseView);

        void onPanelViewCollapsedReleased(View releaseView);
    }

    private int mPanelHeight;
    private int mFadeColor;
    private int mFlingVelocity;
    private int mParallaxOffset;
    private int mDragViewId;
    private boolean mOverlay;
    private boolean mSlidingEnabled = true;
    private View mDragView;
    private boolean mCanSliding = false;
    private PanelSlideListener mListener;
    private float mSlideOffset = 0f;
    private boolean mDragging = false;
    private float mDownY;
    private float mDownOffset;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = context.getResources().getDisplayMetrics().density;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingUpPanelLayout);
        mPanelHeight = ta.getDimensionPixelSize(R.styleable.SlidingUpPanelLayout_panelHeight, (int) (68 * density));
        mParallaxOffset = ta.getDimensionPixelSize(R.styleable.SlidingUpPanelLayout_paralaxOffset, 0);
        mFadeColor = ta.getColor(R.styleable.SlidingUpPanelLayout_fadeColor, 0);
        mFlingVelocity = ta.getInt(R.styleable.SlidingUpPanelLayout_flingVelocity, DEFAULT_FLING_VELOCITY);
        mDragViewId = ta.getResourceId(R.styleable.SlidingUpPanelLayout_dragView, -1);
        mOverlay = ta.getBoolean(R.styleable.SlidingUpPanelLayout_overlay, false);
        ta.recycle();
        setWillNotDraw(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (mDragViewId != -1) {
            mDragView = findViewById(mDragViewId);
            mCanSliding = mDragView != null;
        }
    }

    public void setPanelSlideListener(PanelSlideListener l) {
        mListener = l;
    }

    /** Whether the panel can be dragged at all (with no drag view, anywhere on it). */
    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    /** true: the panel lies over the main content; false: the content ends above the panel. */
    public void setOverlayed(boolean overlay) {
        mOverlay = overlay;
        requestLayout();
    }

    public void setPanelHeight(int height) {
        mPanelHeight = height;
        requestLayout();
    }

    public void setSlidingUpLayoutPaddingTop(int top) {
        setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
    }

    /** The view whose drag moves the panel; canSliding false (or null) stops dragging. */
    public void setTouchDragView(View v, boolean canSliding) {
        mDragView = v;
        mCanSliding = v != null && canSliding;
    }

    public void collapsePanelManual() {
        setSlideOffset(0f);
    }

    public void expandPanelManual() {
        setSlideOffset(1f);
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /** Panel travel from collapsed to expanded. */
    private int getSlideRange() {
        return Math.max(0, getHeight() - getPaddingTop() - mPanelHeight);
    }

    private void setSlideOffset(float offset) {
        mSlideOffset = Math.max(0f, Math.min(1f, offset));
        View panel = getPanel();
        if (panel != null) {
            panel.setTranslationY((1f - mSlideOffset) * getSlideRange());
            if (mListener != null) {
                mListener.onPanelSlide(panel, mSlideOffset);
            }
        }
        if (getChildCount() > 0 && mParallaxOffset > 0) {
            getChildAt(0).setTranslationY(-mParallaxOffset * mSlideOffset);
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mOverlay && getChildCount() > 0) {
            View main = getChildAt(0);
            main.layout(main.getLeft(), main.getTop(), main.getRight(),
                    Math.max(main.getTop(), bottom - top - getPaddingBottom() - mPanelHeight));
        }
        setSlideOffset(mSlideOffset);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (child == getChildAt(0) && mFadeColor != 0 && mSlideOffset > 0f) {
            // the content darkens as the panel rises
            int alpha = (int) (((mFadeColor >>> 24) & 0xff) * mSlideOffset);
            canvas.save();
            canvas.clipRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            canvas.drawColor((alpha << 24) | (mFadeColor & 0xffffff));
            canvas.restore();
        }
        return result;
    }

    private boolean isOverDragView(MotionEvent ev) {
        if (mDragView == null) {
            return mSlidingEnabled;
        }
        int[] loc = new int[2];
        int[] self = new int[2];
        mDragView.getLocationOnScreen(loc);
        getLocationOnScreen(self);
        float x = ev.getX() + self[0];
        float y = ev.getY() + self[1];
        return x >= loc[0] && x < loc[0] + mDragView.getWidth() && y >= loc[1] && y < loc[1] + mDragView.getHeight();
    }

    private boolean canDrag() {
        return mDragView != null ? mCanSliding : mSlidingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDownOffset = mSlideOffset;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && canDrag() && Math.abs(ev.getY() - mDownY) > mTouchSlop
                        && (mDragView == null || mCanSliding || isOverDragView(ev))) {
                    mDragging = true;
                    mVelocityTracker = VelocityTracker.obtain();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && canDrag() && isOverDragView(ev)) {
                mDownY = ev.getY();
                mDownOffset = mSlideOffset;
                mDragging = true;
                mVelocityTracker = VelocityTracker.obtain();
            } else {
                return false;
            }
        }
        mVelocityTracker.addMovement(ev);
        int range = getSlideRange();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (range > 0) {
                    setSlideOffset(mDownOffset + (mDownY - ev.getY()) / range);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                float vy = mVelocityTracker.getYVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDragging = false;
                boolean expand = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && (-vy > mFlingVelocity || (vy <= mFlingVelocity && mSlideOffset > 0.5f));
                settle(expand, mDragView);
                break;
            default:
                break;
        }
        return true;
    }

    /** Animates the panel to its end and tells the listener, naming the dragged view. */
    private void settle(final boolean expand, final View releaseView) {
        if (mListener != null) {
            if (expand) {
                mListener.onPanelViewExpandReleased(releaseView);
            } else {
                mListener.onPanelViewCollapsedReleased(releaseView);
            }
        }
        ValueAnimator anim = ValueAnimator.ofFloat(mSlideOffset, expand ? 1f : 0f);
        anim.setDuration(SETTLE_DURATION);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mListener == null) {
                    return;
                }
                if (expand) {
                    mListener.onPanelExpanded(releaseView);
                } else {
                    mListener.onPanelCollapsed(releaseView);
                }
            }
        });
        anim.start();
    }
}
