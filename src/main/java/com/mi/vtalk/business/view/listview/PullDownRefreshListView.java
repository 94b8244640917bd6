/*
 * Tracks a downward drag that starts at, or reaches, the top of the list. If it is released far
 * enough down while still at the top, the refresh listener's steps run in order. onBeforeRefresh
 * runs on the UI thread, doRefreshInBackground on AsyncTask's thread pool, and onPostRefresh back
 * on the UI thread. Reaching half the threshold calls onPullDownStarted once per gesture. No
 * touches are tracked while a refresh runs, so a second refresh cannot start. Every event still
 * goes on to ListView, so the list scrolls as usual during the pull.
 */
package com.mi.vtalk.business.view.listview;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.mi.vtalk.business.view.RotateProgressBar;

/**
 * A list that refreshes when pulled down at its top: pulled far enough and let go, it runs the
 * listener's refresh in the background with a spinner over the list's head.
 */
public class PullDownRefreshListView extends ListView {

    /** How far (dp) the list must be pulled before letting go refreshes it. */
    private static final int PULL_THRESHOLD_DP = 60;

    /** The steps of a refresh, shared with MLBaseListView's load-more. */
    public interface OnRefreshListener {
        void onPullDownStarted();

        /** @return false to skip this refresh */
        boolean onBeforeRefresh();

        /** Runs off the UI thread. @return whether there was something new */
        boolean doRefreshInBackground();

        void onPostRefresh(boolean succeeded);
    }

    private boolean mPullDownEnabled = true;
    private OnRefreshListener mRefreshListener;
    private FrameLayout mHeader;
    private RotateProgressBar mHeaderPb;
    /**
     * The Y where tracking started, or -1 while the pull is not being tracked.
     */
    private float mDownY = -1;
    private boolean mPulling = false;
    private boolean mRefreshing = false;

    public PullDownRefreshListView(Context context) {
        super(context);
    }

    public PullDownRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullDownRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The spinner's header; added with the first refresh listener only, so lists that never
     * refresh keep their item positions. */
    private void initHeader() {
        if (mHeader != null) {
            return;
        }
        mHeader = new FrameLayout(getContext());
        mHeaderPb = new RotateProgressBar(getContext());
        int size = dp(32);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
        lp.topMargin = dp(8);
        lp.bottomMargin = dp(8);
        mHeader.addView(mHeaderPb, lp);
        mHeaderPb.setVisibility(View.GONE);
        // Added with isSelectable false, so the spinner row cannot be selected or clicked as an
        // item.
        addHeaderView(mHeader, null, false);
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: 8 dp at density 1.33 is 10.64, plus 0.5 gives 11.14, stored
        // as 11.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setPullDownEnabled(boolean enabled) {
        mPullDownEnabled = enabled;
    }

    public void setRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        if (listener != null) {
            initHeader();
        }
    }

    private boolean isAtTop() {
        // The list counts as at the top when position 0 is the first row shown (it may be the
        // header) and its top is not above the padding. An empty list also counts as at the top.
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mPullDownEnabled && mRefreshListener != null && !mRefreshing) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A DOWN away from the top leaves tracking off; a later MOVE may start it once
                    // scrolling reaches the top.
                    mDownY = isAtTop() ? ev.getY() : -1;
                    mPulling = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mDownY < 0 && isAtTop()) {
                        mDownY = ev.getY();
                    }
                    // Half the threshold: at density 2, dp(60) is 120, and integer halving gives
                    // 60 px of pull.
                    if (mDownY >= 0 && !mPulling && ev.getY() - mDownY > dp(PULL_THRESHOLD_DP) / 2) {
                        mPulling = true;
                        mRefreshListener.onPullDownStarted();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Release needs the full threshold and the list still at the top. At density
                    // 2, a 100 px pull calls onPullDownStarted but does not refresh.
                    if (mPulling && ev.getY() - mDownY >= dp(PULL_THRESHOLD_DP) && isAtTop()) {
                        startRefresh();
                    }
                    mDownY = -1;
                    mPulling = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mDownY = -1;
                    mPulling = false;
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void startRefresh() {
        // The listener can veto the refresh, in which case no state changes and no spinner shows.
        if (!mRefreshListener.onBeforeRefresh()) {
            return;
        }
        mRefreshing = true;
        mHeaderPb.setVisibility(View.VISIBLE);
        // Captured so the task reports to the listener that started it, even if setRefreshListener
        // is called meanwhile.
        final OnRefreshListener listener = mRefreshListener;
        // The thread pool executor means this refresh does not queue behind serial AsyncTasks.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return listener.doRefreshInBackground();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                mHeaderPb.setVisibility(View.GONE);
                mRefreshing = false;
                listener.onPostRefresh(result != null && result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
