/*
 * Layers an IndexScroller over the list and forwards drawing, size changes, scrolling and touches
 * to it. The scroller exists only after setSectionIndexer. Highlight, margins and visibility set
 * before then are kept in fields and applied when the scroller is made; setters called later pass
 * their value straight on. Touches inside a shown scroller are taken from child views in
 * onInterceptTouchEvent. In onTouchEvent the scroller sees every event before normal list
 * scrolling does.
 */
package com.mi.vtalk.business.view.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

/**
 * A list with an alphabet index bar on its right edge (drawn and handled by IndexScroller):
 * touching a letter jumps to its section.
 */
public class IndexableListView extends XMBaseListView {

    /** Told when a touch starts on the list, so a search box can give up its focus. */
    public interface OnTouchEventFocusListener {
        void onTouchClearFocus();
    }

    /**
     * Null until setSectionIndexer is called; every use checks for null first.
     */
    private IndexScroller mScroller;
    private boolean mHighlight = false;
    /**
     * -1 means no margin was set, so the scroller's own margin is left alone.
     */
    private int mMarginTopDp = -1;
    private int mMarginBottomDp = -1;
    private boolean mShowBar = true;
    private OnTouchEventFocusListener mFocusListener;

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call makes a new scroller for the given indexer, replacing any earlier one and its
     * state.
     */
    public void setSectionIndexer(SectionIndexer indexer) {
        mScroller = new IndexScroller(getContext(), this, indexer);
        mScroller.enableHighlightIndexBar(mHighlight);
        if (mMarginTopDp >= 0) {
            mScroller.setTopMargin(mMarginTopDp);
        }
        if (mMarginBottomDp >= 0) {
            mScroller.setBottomMargin(mMarginBottomDp);
        }
        if (mShowBar) {
            mScroller.show();
        }
        // A list that is already laid out gets no further onSizeChanged for the new scroller. It
        // is sized here instead, with the current size passed as both the new and the old size.
        if (getWidth() > 0) {
            mScroller.onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
    }

    public void enableHighlightIndexBar(boolean enable) {
        mHighlight = enable;
        if (mScroller != null) {
            mScroller.enableHighlightIndexBar(enable);
        }
    }

    public void setIndexerMarginTopDp(int dp) {
        mMarginTopDp = dp;
        if (mScroller != null) {
            mScroller.setTopMargin(dp);
            // A margin changes the bar's layout, so the scroller is sized again at the current
            // size.
            mScroller.onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
    }

    public void setIndexerMarginBottomDp(int dp) {
        mMarginBottomDp = dp;
        if (mScroller != null) {
            mScroller.setBottomMargin(dp);
            mScroller.onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
    }

    public void setOnTouchFocusClearListener(OnTouchEventFocusListener l) {
        mFocusListener = l;
    }

    public void showIndexBar() {
        mShowBar = true;
        if (mScroller != null) {
            mScroller.show();
        }
    }

    public void hideIndexBar() {
        mShowBar = false;
        if (mScroller != null) {
            mScroller.hide();
        }
    }

    /** Ends an index drag that lost its UP event (e.g. the list was hidden meanwhile). */
    public void setIsIndexingIsFalse() {
        if (mScroller != null) {
            mScroller.setIsIndexingFalse();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mScroller != null) {
            // Drawn after super.draw, so the bar lies on top of the items.
            mScroller.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claiming the gesture here keeps child rows from handling a touch that lands on the bar.
        if (mScroller != null && mScroller.isShown() && mScroller.contains(ev.getX(), ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mFocusListener != null) {
            mFocusListener.onTouchClearFocus();
        }
        if (mScroller != null && mScroller.onTouchEvent(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mScroller != null) {
            mScroller.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScroller != null) {
            // Header rows are subtracted so the position counts adapter items. The result is
            // clamped at 0 while a header is the first visible row: first visible 1 with 2 headers
            // gives 0.
            mScroller.updateCurrentSection(Math.max(0, getFirstVisiblePosition() - getHeaderViewsCount()));
        }
    }
}
