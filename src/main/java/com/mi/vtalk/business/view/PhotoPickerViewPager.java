/*
 * Builds a vertical layout with a fixed-height tab row above an inner ViewPager, whose adapter
 * serves views directly from mPages. addPage appends both a page and its tab, and tapping the tab
 * moves the pager to that index. The pager's page-change callback then highlights the matching tab
 * and notifies each registered listener. Tab and page indexes line up only because addPage appends
 * both together. destroy empties the pages, tabs and listeners, then refreshes the adapter.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mi.vtalk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo picker's pages (recent photos, albums) under a row of tabs; a tap on a tab or a
 * swipe changes the page.
 */
public class PhotoPickerViewPager extends LinearLayout {

    public interface OnPageSelectedListener {
        void onPageSelected(int index);
    }

    private static final int TAB_SELECTED_COLOR = Color.rgb(0x1d, 0x8a, 0xf2);
    private static final int TAB_COLOR = Color.DKGRAY;

    private final LinearLayout mTabs;
    private final ViewPager mPager;
    /**
     * The adapter reads this list directly, so every change to it must be followed by
     * notifyDataSetChanged.
     */
    private final List<View> mPages = new ArrayList<View>();
    private final List<OnPageSelectedListener> mListeners = new ArrayList<OnPageSelectedListener>();

    public PhotoPickerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        mTabs = new LinearLayout(context);
        mTabs.setOrientation(HORIZONTAL);
        addView(mTabs, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (44 * density)));
        mPager = new ViewPager(context);
        // ViewPager needs an ID for the platform to save and restore its state.
        mPager.setId(R.id.photo_pickers_pager);
        addView(mPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = mPages.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only detaches the view; it stays in mPages, and instantiateItem adds it again
                // when the pager brings that page back.
                container.removeView((View) object);
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                // Iterates over a copy, so a listener may unregister itself during the callback
                // without a ConcurrentModificationException.
                for (OnPageSelectedListener l : new ArrayList<OnPageSelectedListener>(mListeners)) {
                    l.onPageSelected(position);
                }
            }
        });
    }

    /** Adds a page with its tab title. */
    public void addPage(String title, View page) {
        // The index is taken before adding, so the first page gets 0 and the second gets 1. Each
        // tab's click handler keeps its own page index.
        final int index = mPages.size();
        mPages.add(page);
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(index);
            }
        });
        // A width of 0 with weight 1 splits the row evenly among the tabs.
        mTabs.addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        // Tells the pager a page was added, then recolours the tabs. This way the first page added
        // shows as selected even before any page change.
        mPager.getAdapter().notifyDataSetChanged();
        selectTab(mPager.getCurrentItem());
    }

    private void selectTab(int index) {
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            TextView tab = (TextView) mTabs.getChildAt(i);
            tab.setSelected(i == index);
            tab.setTextColor(i == index ? TAB_SELECTED_COLOR : TAB_COLOR);
        }
    }

    public void registerPageSelListener(OnPageSelectedListener l) {
        if (l != null && !mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    public void unRegisterPageSelListener(OnPageSelectedListener l) {
        mListeners.remove(l);
    }

    /** Lets the pages and listeners go. */
    public void destroy() {
        mListeners.clear();
        mPages.clear();
        mTabs.removeAllViews();
        // Refreshing after clearing makes the pager remove the page views it is still holding.
        mPager.getAdapter().notifyDataSetChanged();
    }
}
