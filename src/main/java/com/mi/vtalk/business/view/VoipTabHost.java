/*
 * A LinearLayout that pairs a ViewPager of fragments with a row of tab indicator views.
 * setFragmentManager must be called before addTab, because it creates the adapter. The adapter
 * shares the mFragments list that addTab appends to. A tab click goes through setCurrentTab, which
 * moves the pager and calls switchTab, and a swipe reaches switchTab through onPageSelected.
 * switchTab updates the indicators' selected state, notifies the tab listener and calls
 * onDisselected and onSelected on the fragments, which must therefore be BaseTabHostFragment
 * instances. Scroll callbacks track the swipe offset for fragments with bottom operation views,
 * and each scroll-state change is posted on EventBus.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.fragment.BaseTabHostFragment;
import com.mi.vtalk.log.VoipLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class VoipTabHost extends LinearLayout implements NoEdgeEffectViewPager.OnPageChangeListener {

    public interface XMOnTabChangedListener {
        public void onTabChanged(int index);
    }

    public static final String CONTENT_AREA_TAG = "content_area";
    private FragmentManager mFragmentManager;
    private XMOnTabChangedListener mTabChangedListener;
    private VoipViewPager mViewPager;
    private VoipTabAdapter mAdapter;
    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    /**
     * Stays -1 until the first switchTab, and getCurrentFragment returns null until then.
     */
    private int mCurrentTab = -1;
    /**
     * Counts only successful addTab calls. It is the index captured by each click listener and the
     * loop bound in switchTab.
     */
    private int mTabCount;
    /**
     * This flag and the next are set when a swipe crosses an offset threshold toward the left or
     * right neighbour. Both are reset when the pager becomes idle.
     */
    private boolean mHasChangeViewWhenScrollToLeft;
    private boolean mHasChangeViewWhenScrollToRight;
    private ImageView mTitleRightIv;
    private LinearLayout mTabWidget;
    private View mTabHeadView;
    private ImageView mFloatingActionBtn;
    private ImageView mTitleLeftAlertIv;
    /**
     * The offset from the previous onPageScrolled. changeOperationViewWithAnimation compares
     * against it to skip unchanged offsets.
     */
    private float mLastPositionOffset = 0.0f;
    private int mCurrentTabBeforePageScrolling = 0; // 手指滑动tab前的tab位置
    private NoEdgeEffectViewPager.OnPageChangeListener onPageChangeListener;
    /**
     * True from an accepted tab click until the pager goes idle. While true, offset tracking is
     * skipped and the swipe start tab is not re-recorded.
     */
    private boolean mIsClick = false;

    public VoipTabHost(Context context, AttributeSet attr) {
        super(context, attr);
        View view = inflate(getContext(), R.layout.view_main_newpg4, this);
        mViewPager = (VoipViewPager) view.findViewById(R.id.voip_view_pager);
        // Keeps up to three pages on each side of the current one attached.
        mViewPager.setOffscreenPageLimit(3);
        mTabHeadView = view.findViewById(R.id.tab_head_view);
        mTabWidget = (LinearLayout) view.findViewById(R.id.tabs);
        mViewPager.setOnPageChangeListener(this);
        mFloatingActionBtn = (ImageView) view.findViewById(R.id.floating_btn);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
        // The adapter holds the same mFragments list, so the add and notify calls in addTab show
        // new tabs in the pager.
        mAdapter = new VoipTabAdapter(mFragmentManager, mFragments);
        mViewPager.setAdapter(mAdapter);
    }

    /**
     * 设置顶部tab头部是否留出状态栏高度的上边距
     */
    public void setProfilePadding(boolean isPadding) {
        // The cast requires the head view's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTabHeadView.getLayoutParams();
        lp.topMargin = isPadding ? FloatVideoView.getStatusBarHeight() : 0;
        mTabHeadView.setLayoutParams(lp);

    }

    /**
     * An index at or beyond the tab count is logged and ignored. Counts above 99 show the alert
     * resource string formatted with 99, so 150 is shown via that string and 5 as "5".
     */
    public void showTabAlert(int tabIndex, int count) {
        int tabCount = mTabWidget.getChildCount();
        if (tabIndex >= tabCount) {
            VoipLog.d("showTabHint tabIndex wrong. tabCount == " + tabCount
                    + " tabIndex == " + tabIndex);
            return;
        }
        View tabView = mTabWidget.getChildAt(tabIndex);
        if (tabView != null) {
            View alertView = tabView.findViewById(R.id.tab_alert_area);
            alertView.setVisibility(View.VISIBLE);
            TextView tv = (TextView) alertView.findViewById(R.id.tab_alert_tv);
            if (count > 99) {
                tv.setText(GlobalData.app().getString(R.string.vtalk_alert_unit, 99));
            } else {
                tv.setText(String.valueOf(count));
            }
        }
    }

    /**
     * Uses the same index guard as showTabAlert, then hides the alert area.
     */
    public void dismissTabAlert(int tabIndex) {
        int tabCount = mTabWidget.getChildCount();
        if (tabIndex >= tabCount) {
            VoipLog.d("dismissTabAlert tabIndex wrong. tabCount == " + tabCount
                    + " tabIndex == " + tabIndex);
            return;
        }
        View tabView = mTabWidget.getChildAt(tabIndex);
        if (tabView != null) {
            View alertView = tabView.findViewById(R.id.tab_alert_area);
            alertView.setVisibility(View.GONE);
        }
    }

    public LinearLayout getTabWidget() {
        return mTabWidget;
    }

    /**
     * Posted once for every pager scroll-state change, carrying the ViewPager state value.
     */
    public static class PageScrollStateChangeEvent {
        public PageScrollStateChangeEvent(int scrollState) {
            this.scrollState = scrollState;
        }

        private int scrollState;

        public int getScrollState() {
            return scrollState;
        }

    }

    /**
     * 动态添加tab选项，并创建对应的Fragment
     */
    public Fragment addTab(View tabIndicator, Class<?> clz, Bundle args) {
        Fragment fragment = null;
        try {
            // Needs a public no-argument constructor. On an instantiation or access failure, the
            // error is logged, nothing is added and null is returned.
            fragment = (Fragment) clz.newInstance();
            fragment.setArguments(args);
            mFragments.add(fragment);
            // Needs mAdapter, so setFragmentManager must already have been called.
            mAdapter.notifyDataSetChanged();

            // Zero width with weight 1 splits the row equally among all indicators.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            lp.weight = 1.f;
            tabIndicator.setLayoutParams(lp);

            mTabWidget.addView(tabIndicator);

            // Captured before mTabCount is incremented, so each indicator's index equals the
            // number of tabs added before it.
            final int index = mTabCount;
            final ControlBottomOperationViewsCallBack clickCallback = null;
            tabIndicator.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The last accepted click time is kept in the view's tag. A click within 500
                    // ms of it is not accepted and does not update the tag. For example, clicks at
                    // 1000 and 1300 ms accept only the first, and a later click at 1600 ms is
                    // accepted because 600 > 500.
                    Long mLastClickTime = (Long) v.getTag();
                    long curClickTime = System.currentTimeMillis();
                    if (mLastClickTime == null || curClickTime - mLastClickTime > 500L) {
                        VoipTabHost.this.mIsClick = true;
                        v.setTag(curClickTime);
                    } else {
                        VoipTabHost.this.mIsClick = false;
                    }
                    if (mIsClick) {
                        VoipTabHost.this.setCurrentTab(index);
                    } else {
                        if (clickCallback != null) {
                            clickCallback.onClickBottomOperationView();
                        }
                    }
                }
            });

            ++mTabCount;
            // Marks the first indicator selected on every add, without changing mCurrentTab.
            mTabWidget.getChildAt(0).setSelected(true);
        } catch (InstantiationException e) {
            VoipLog.e(e);
        } catch (IllegalAccessException e) {
            VoipLog.e(e);
        }
        return fragment;
    }

    /*
     * 切换tab时调用，处理tabWidget中子view的选中状态
     * 不会影响mViewPager的currentIndex
     * currentTab == mCurrentTab 不会被处理
     */
    private void switchTab(int currentTab) {
        // Reselecting the current tab is a no-op, which also stops a repeated call from
        // setCurrentTab and onPageSelected from notifying twice.
        if (mCurrentTab != currentTab) {
            for (int i = 0; i < mTabCount; ++i) {
                if (i == currentTab) {
                    mTabWidget.getChildAt(i).setSelected(true);
                } else {
                    mTabWidget.getChildAt(i).setSelected(false);
                }
            }

            if (mTabChangedListener != null) {
                mTabChangedListener.onTabChanged(currentTab);
            }
            // onDisselected runs only when some tab was current before. These casts require every
            // fragment to be a BaseTabHostFragment.
            if (mCurrentTab > -1) {
                ((BaseTabHostFragment) mFragments.get(mCurrentTab)).onDisselected();
            }
            mCurrentTab = currentTab;
            // onSelected is skipped for a fragment that is not yet added.
            if (mFragments.get(currentTab).isAdded()) {
                ((BaseTabHostFragment) mFragments.get(currentTab)).onSelected();
            }
            changeOperationViewWithAnimation(currentTab, 0.f);
        }
    }

    /**
     * 设置当前tab
     */
    public void setCurrentTab(int currentTab) {
        // If the pager reports onPageSelected for this change, switchTab's equality guard prevents
        // the second switchTab call from repeating the work.
        if (mCurrentTab != currentTab) {
            mViewPager.setCurrentItem(currentTab);
            switchTab(currentTab);
            Fragment fragment = mFragments.get(currentTab);
            // Only fragments implementing the callback are told to set their bottom views, and
            // only on this click path, not on swipes.
            if (fragment != null && fragment instanceof ControlBottomOperationViewsCallBack) {
                ControlBottomOperationViewsCallBack callback = (ControlBottomOperationViewsCallBack) fragment;
                callback.setCurrentBottomOperationView();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Outside a click, each state change records the current tab, or 0 if none, as the page
        // the swipe starts from.
        if (!mIsClick) {
            mCurrentTabBeforePageScrolling = mCurrentTab == -1 ? 0 : mCurrentTab;
        }
        // Idle ends a swipe or click, so offset tracking, both direction flags and the click flag
        // are reset.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            mLastPositionOffset = 0.f;
            mHasChangeViewWhenScrollToLeft = false;
            mHasChangeViewWhenScrollToRight = false;
            mIsClick = false;
            insureCorrectBottomOperationView();
        }

        EventBus.getDefault().post(new PageScrollStateChangeEvent(state));

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Runs before mLastPositionOffset is updated, because the change check needs the previous
        // value.
        changeOperationViewWithAnimation(position, positionOffset);
        mLastPositionOffset = positionOffset;
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    private void insureCorrectBottomOperationView() {

    }

    /**
     * 根据滑动偏移记录底部操作view在左右滑动时的切换状态
     */
    private void changeOperationViewWithAnimation(int position, float positionOffset) {
        // The ViewPager reports position as the left page of the pair on screen and positionOffset
        // as the fraction scrolled toward the right page.
        if (!mIsClick && Math.abs(positionOffset - mLastPositionOffset) > 0) // positionOffset有变化
        {
            Fragment curFragment = mFragments.get(mCurrentTabBeforePageScrolling);

            if (curFragment instanceof ControlBottomOperationViewsCallBack) {
                ControlBottomOperationViewsCallBack callBack = (ControlBottomOperationViewsCallBack) curFragment;
                // Snaps values near the ends, so 0.99 becomes 1 and 0.01 becomes 0.
                if (positionOffset >= 0.98f) {
                    positionOffset = 1.f;
                } else if (positionOffset <= 0.02f) {
                    positionOffset = 0.f;
                }
                if (position == mCurrentTabBeforePageScrolling - 1) {//要从position的tab过渡到mCurrentTabBeforePageScrolling的tab
                    ControlBottomOperationViewsCallBack pageShowCallBack = (ControlBottomOperationViewsCallBack) this.mFragments.get(position);
                    // Sets the left flag for offsets in (0, 0.45] and clears it at 0.5 or more, so
                    // offsets between 0.45 and 0.5 change neither flag.
                    if (positionOffset > 0.f && positionOffset <= 0.45f) {
                        if (!mHasChangeViewWhenScrollToLeft) {
                            mHasChangeViewWhenScrollToLeft = true;
                        }
                    } else if (positionOffset >= 0.5f) {
                        if (mHasChangeViewWhenScrollToLeft) {
                            mHasChangeViewWhenScrollToLeft = false;
                        }
                    }
                } else { //要从当前的tab过渡到mCurrentTabBeforePageScrolling+1的tab
                    // Clamps to the last page. For example, with 3 tabs and a start of 2, the
                    // index 3 becomes 2.
                    int pageToShowIndex = mCurrentTabBeforePageScrolling + 1;
                    if (pageToShowIndex >= mFragments.size()) {
                        pageToShowIndex = mFragments.size() - 1;
                    }
                    // The cast requires the neighbouring fragment to implement the callback as
                    // well.
                    ControlBottomOperationViewsCallBack pageShowCallBack = (ControlBottomOperationViewsCallBack) this.mFragments
                            .get(pageToShowIndex);
                    // Sets the right flag at 0.55 or more and clears it in (0, 0.5], so offsets
                    // between 0.5 and 0.55 leave it unchanged.
                    if (positionOffset >= 0.55f) {
                        if (!mHasChangeViewWhenScrollToRight) {
                            if (pageShowCallBack.getOperationViewDataList() != null && pageShowCallBack.getOperationViewDataList().size() > 0) {
                                for (BottomOperationViewV6.OperationViewData data : pageShowCallBack.getOperationViewDataList()) {
                                }
                            }
                            mHasChangeViewWhenScrollToRight = true;
                        }
                    } else if (positionOffset > 0.f && positionOffset <= 0.5f) {
                        if (mHasChangeViewWhenScrollToRight) {
                            mHasChangeViewWhenScrollToRight = false;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Swipe selection goes through switchTab only, without the setCurrentBottomOperationView
        // call made by setCurrentTab.
        switchTab(position);
    }

    public void setOnTabChangedListener(XMOnTabChangedListener xmOnTabChangeListener) {
        mTabChangedListener = xmOnTabChangeListener;
    }

    public Fragment getCurrentFragment() {
        return mCurrentTab >= 0 ? mFragments.get(mCurrentTab) : null;
    }

    public int getCurrentTab() {
        return mCurrentTab;
    }

    public void setScrollable(boolean scrollable) {
        mViewPager.setScrollable(scrollable);
    }

    public ImageView getFloatingActionBtn() {
        return mFloatingActionBtn;
    }

    /**
     * Only onPageScrolled is forwarded to this listener. Page selection and scroll-state changes
     * are not.
     */
    public void setOnPageChangeListener(NoEdgeEffectViewPager.OnPageChangeListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
    }

    /**
     * Implemented by tab fragments that own bottom operation views. setCurrentTab and the swipe
     * tracking cast fragments to this type.
     */
    public  interface ControlBottomOperationViewsCallBack {

         void onClickBottomOperationView();

        void setCurrentBottomOperationView();

         ArrayList<BottomOperationViewV6.OperationViewData> getOperationViewDataList();

         void setViews(BottomOperationViewV6 bottomOperationViewV6, View operationViewsContainer, ViewGroup contentContainer);
    }

}
