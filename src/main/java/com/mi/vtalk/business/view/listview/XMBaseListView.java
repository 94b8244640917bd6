/*
 * Watches touches in dispatchTouchEvent, before the list or its children handle them. Once per
 * gesture, it calls the pull-down listener when the finger has moved down more than twice the
 * system touch slop from a point where the list was at its top. Nothing is tracked without a
 * listener, and every event goes on to ListView unchanged.
 */
package com.mi.vtalk.business.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list that tells a listener when the user pulls it down while it is at its top (the main
 * screen's lists then show their search bar).
 */
public class XMBaseListView extends ListView {

    public interface PullDownListener {
        /** @param verticalOffset how far (px) the list was pulled */
        void onPullDown(int verticalOffset);
    }

    private PullDownListener mPullDownListener;
    private final int mTouchSlop;
    /**
     * -1 while not tracking; set on a DOWN at the top, or on the first MOVE that finds the list at
     * the top.
     */
    private float mDownY = -1;
    private boolean mNotified = false;

    public XMBaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPullDownListener(PullDownListener listener) {
        mPullDownListener = listener;
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mPullDownListener != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownY = isAtTop() ? ev.getY() : -1;
                    mNotified = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mDownY < 0 && isAtTop()) {
                        mDownY = ev.getY();
                    }
                    // This value means nothing while mDownY is -1, which is why the check below
                    // also requires mDownY >= 0.
                    int offset = (int) (ev.getY() - mDownY);
                    // With a slop of 24 px, the offset must exceed 48 px. It is reported once, as
                    // measured at the first move that passes.
                    if (mDownY >= 0 && !mNotified && offset > mTouchSlop * 2) {
                        mNotified = true;
                        mPullDownListener.onPullDown(offset);
                    }
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
