/*
 * Extends PullDownRefreshListView with a footer that holds a loading spinner and text plus an
 * empty-state area, and loads more automatically when scrolling stops near the end. The list
 * registers itself as its own scroll listener and forwards each scroll event to any listener the
 * caller sets. Load-more runs LoadMoreTask through AsyncTaskUtils. onBeforeRefresh and the spinner
 * run before the task, doRefreshInBackground runs off the main thread, and onPostRefresh follows,
 * with the spinner kept up for at least one second. mIsLoadingMore keeps a second load from
 * starting while one is running. dispatchTouchEvent also reports halved vertical drag offsets to a
 * TopSlideListener.
 */
package com.mi.vtalk.business.view.listview;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.RotateProgressBar;

/**
 *
 * ListView封装
 * 1.下拉刷新
 * 2.添加底部loading转菊花
 * 3.图片加载器
 */
public class MLBaseListView extends PullDownRefreshListView implements AbsListView.OnScrollListener{
    /**
     * Both the loading area and the empty area live inside mFooterView and start out GONE.
     */
    private View mLoadingArea;  // loading区域/底部
    private RotateProgressBar mLoadingPb; // 加载loading图标
    private TextView mLoadingTv; // 正在加载

    private View mEmptyArea;
    private TextView mEmptyTv;
    private ImageView mEmptyIv;

    private View mFooterView;

    /**
     * Drives both the trigger (onBeforeRefresh) and the work (doRefreshInBackground,
     * onPostRefresh) of paging.
     */
    private OnRefreshListener mLoadMoreRefreshListener; // 加载更多listener
    private OnScrollListener mOnScrollListener; // 监听滑动状态
    // 滑动到底部或尾部
    private boolean mScrollToEnd;
    // 是否加载更多
    private boolean mIsLoadingMore = false;
    // 是否处于空闲(未滚动)状态
    private boolean mIsIdle = true;

    private ImageWorker mImageWorker; // 图片加载器

    private TopSlideListener mTopSlideListener;

    /**
     * The y position at ACTION_DOWN, which is the origin for drag offsets. It is reset to 0 on
     * ACTION_UP.
     */
    private float mStartY = 0;
    /**
     * Holds half the raw finger travel.
     */
    private int mCurOffsetY = 0;// Y方向的位移,向上为负，向下为正
    
    
    public MLBaseListView(Context context) {
		super(context);
		init();
	}

	public MLBaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected MLBaseListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


    @Override
    public boolean isFocused() {
        if (mIsIdle) {
            return super.isFocused();
        }
        return super.isFocused();
    }

	private void init() {
        // The null check makes sure the footer is inflated and added only once per instance.
        if (mFooterView == null) {
            mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.list_view_loading_layout, null);
            mLoadingArea = mFooterView.findViewById(R.id.list_view_loading_area);
            mLoadingPb = (RotateProgressBar) mLoadingArea.findViewById(R.id.loading_progressbar);
            mLoadingTv = (TextView) mLoadingArea.findViewById(R.id.loading_text);

            mEmptyArea = mFooterView.findViewById(R.id.layout_empty_content);
            mEmptyTv = (TextView) mEmptyArea.findViewById(R.id.empty_text);
            mEmptyIv = (ImageView) mEmptyArea.findViewById(R.id.empty_icon);

            mEmptyArea.setVisibility(GONE);
            mLoadingArea.setVisibility(GONE);
            // Uses super because this class does not override the selector, and a transparent
            // selector hides row press highlights.
            super.setSelector(android.R.color.transparent);

            addFooterView(mFooterView);
            // Calls super directly because the overridden setOnScrollListener only stores the
            // caller's listener. The list itself therefore stays the real receiver and forwards
            // each event on.
            super.setOnScrollListener(this);

            setScrollingCacheEnabled(false);
            setAnimationCacheEnabled(false);
        }
    }

    /**
     * 设置菊花(默认)
     */
    public void showLoading() {
        // Hides the empty area so the empty message and the loading row never show together.
        mLoadingArea.setVisibility(VISIBLE);
		// 当显示loding区域时隐藏空区域
		mEmptyArea.setVisibility(GONE);
        mLoadingTv.setText(R.string.loadingText);
        mLoadingPb.setVisibility(VISIBLE);
        mLoadingPb.setIndeterminate(true);
    }

    public void changeLoading(){
        mLoadingPb.setVisibility(GONE);
        // Switches mLoadingPb to a different spinner view in the same area. Later calls to
        // showLoading and setLoadingText then act on that view.
        mLoadingPb = (RotateProgressBar)mLoadingArea.findViewById(R.id.loading_mi_progressbar);
        mLoadingPb.setVisibility(VISIBLE);
    }

    public void hideLoading() {
        mLoadingArea.setVisibility(GONE);
    }

	public void showEmptyView() {
		// Fills the screen width and the list's current measured height. Before the list has been
		// measured, that height is 0.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(GlobalData.screenWidth, getMeasuredHeight());
		mEmptyArea.setLayoutParams(lp);
		mEmptyArea.setVisibility(VISIBLE);
	}

	public void hideEmptyView() {
		mEmptyArea.setVisibility(GONE);
	}
    
    public void setEmptyIcon(int resid) {
    	mEmptyIv.setImageDrawable(getResources().getDrawable(resid));
    }
    
    public void setEmptyTextColor(int color) {
    	mEmptyTv.setTextColor(color);
    }

	public void setLoadMoreListener(OnRefreshListener listener) {
		mLoadMoreRefreshListener = listener;
	}

    /**
     * 滚动到底部
     * @param view 列表
     * @param firstVisibleItem 第一个可见
     * @param visibleItemCount 可见数量
     * @param totalItemCount 总item
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // With first = 10, visible = 8 and total = 19, the check is 18 >= 18, so the list counts
        // as at the end. The footer row is included in totalItemCount.
        if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 1)) {
            mScrollToEnd = true;
        } else {
            mScrollToEnd = false;
        }
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
		// Load-more fires when the scroll state changes to idle or touch-scroll at the end, never
		// during a fling. onBeforeRefresh is asked here and again in onPreExecute.
		if (SCROLL_STATE_FLING != scrollState && mScrollToEnd && mLoadMoreRefreshListener != null) {
			if (mLoadMoreRefreshListener.onBeforeRefresh()) {
				loadNextPage();
			}
		}
		mIsIdle = (scrollState == OnScrollListener.SCROLL_STATE_IDLE);
	}

    /**
     * Shows plain text without the spinner, for example as a final or error line in the footer.
     */
    public void setLoadingText(String loadingText) {
        mLoadingArea.setVisibility(VISIBLE);
        mLoadingTv.setText(loadingText);
        mLoadingPb.setVisibility(GONE);
    }

    public void setLoadingTextColor(int color) {
        mLoadingTv.setTextColor(color);
    }

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Only stores the listener, so the list keeps receiving scroll events itself and forwards
		// them to it.
		mOnScrollListener = l;
	}


    // 加载更多(分页)
    public void loadNextPage() {
        // onPreExecute checks mIsLoadingMore a second time, which catches a task started while
        // another one is running.
        if (!mIsLoadingMore && mLoadMoreRefreshListener != null) {
            AsyncTaskUtils.exeNetWorkTask(new LoadMoreTask());
        }
    }

    public void setEmptyText(String text) {
        mEmptyTv.setText(text);
    }
    
    public void setEmptyText(int resid) {
    	mEmptyTv.setText(resid);
    }

	public void setImageWorker(ImageWorker imageWorker) {
		mImageWorker = imageWorker;
	}

    // 设置空区域距顶部的距离(dp)
    public void setEmptyViewMarginTop(float marginTop) {
        if (mEmptyArea != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // The margin is given in dp and converted to px. Both dimensions are set to
            // MATCH_PARENT.
            lp.setMargins(0, DisplayUtils.dip2px(marginTop), 0, 0);
            mEmptyArea.setLayoutParams(lp);
        }
    }


    /**
     * 加载更多线程
     * 1.状态
     * 2.listener回调
     * 3.时间保证
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * When set, the listener's background work is skipped, but the one-second wait and
         * onPostExecute still run, reporting false.
         */
        private boolean taskCancelled = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // 正在加载
            if (mIsLoadingMore) {
                taskCancelled = true;
                // 开始加载
            } else {
                mIsLoadingMore = true;
                showLoading();
                if (mLoadMoreRefreshListener != null) {
                    // If onBeforeRefresh returns false, the task is cancelled, though the spinner
                    // has already been shown.
                    taskCancelled = !mLoadMoreRefreshListener.onBeforeRefresh();
                }
            }
        }

        /*
        * 保证一个加载state持续保证1s钟
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            long start = System.currentTimeMillis();
            Boolean bret = false;
            if (mLoadMoreRefreshListener != null && !taskCancelled) {
                bret = mLoadMoreRefreshListener.doRefreshInBackground();
            }
            long timeUse = System.currentTimeMillis() - start;
            // If the refresh takes 300 ms, the task sleeps another 700 ms; if it takes 1500 ms, it
            // does not sleep.
            if (timeUse < 1000) {
                try {
                    Thread.sleep((1000 - timeUse));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return bret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Hides the spinner and notifies the listener before clearing mIsLoadingMore, so the
            // callback cannot start an overlapping load.
            hideLoading();
            if (mLoadMoreRefreshListener != null) {
                mLoadMoreRefreshListener.onPostRefresh(result);
            }
            mIsLoadingMore = false;
        }
    }


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float nowY = 0;  
        float offsetY = 0;  
        // Only watches the gesture. The event always goes on to super, so the pull-to-refresh and
        // scrolling behaviour is unchanged.
        switch (ev.getAction()) {  
        case MotionEvent.ACTION_DOWN:  
            mStartY = ev.getY();  
            break;  
        case MotionEvent.ACTION_MOVE:  
            nowY = ev.getY();  
            offsetY = nowY - mStartY;  
            if(mTopSlideListener != null){
            	// Dragging 30 px down gives onPullDown(15, false), and dragging 30 px up gives
            	// onPullUp(-15, false). Finger travel of 10 px or less triggers neither.
            	mCurOffsetY = (int) (offsetY / 2.0f);  
            	if (offsetY < -10) {  
            		mTopSlideListener.onPullUp(mCurOffsetY, false);
            	}  
            	if (offsetY > 10) {  
            		mTopSlideListener.onPullDown(mCurOffsetY, false);
            	}  
            }
            break;  
        case MotionEvent.ACTION_UP:  
            mStartY = 0;
            break;  
        default:  
            break;  
        } 
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Return values are ignored here, and the second argument passed from this class is always
	 * false.
	 */
	public interface TopSlideListener {
		public boolean onPullDown(int offset, boolean outter);
		
		public boolean onPullUp(int offset, boolean outter);
	}
	
	public void setTopSlideListener(TopSlideListener listener) {
		mTopSlideListener = listener;
	}

}
