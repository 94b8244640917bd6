/*
 * Shows a paged first-run guide in a ViewPager with a row of dot indicators. onCreateView picks
 * five new-install pages or one update page from VersionCheckManager, counting which set was shown
 * with two statistics calls, and pops itself at once when neither applies. Page views are inflated
 * up front and handed to GuidePagerAdapter, and page changes move the focused dot through
 * setCurDot. The button on the last page records the current version, leaves the guide and posts a
 * GuideFinishedEvent.
 */
package com.mi.vtalk.business.fragment;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mi.vtalk.R;
import com.mi.vtalk.business.event.GuideFinishedEvent;
import com.mi.vtalk.business.manager.VersionCheckManager;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.StatisticWorkerKey;
import com.mi.vtalk.business.utils.StatisticsWorker;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BeginnerGuideFragment extends VoipBaseFragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    private ViewPager vp;
    private GuidePagerAdapter vpAdapter;
    private LinearLayout dotViewGroup;
    private View enterBtn;
    /**
     * Index of the dot drawn as focused; starts at 0 to match the first dot focused in
     * onCreateView.
     */
    private int currentIndex = 0;

    private static final int[] newlayout = {
            R.layout.mitalk_view_guide_new_view_1,
            R.layout.mitalk_view_guide_new_view_2,
            R.layout.mitalk_view_guide_new_view_3,
            R.layout.mitalk_view_guide_new_view_4,
            R.layout.mitalk_view_guide_new_view_5
    };

    private static final int[] oldLayout = {
            R.layout.mitalk_view_guide_old_view_1
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {

        View contantView = inflater.inflate(R.layout.mitalk_fragment_beginner_guide, viewGroup, false);
        blockEvent(contantView);
        dotViewGroup = (LinearLayout) contantView.findViewById(R.id.beginner_guide_viewgroup);

        vp = (ViewPager) contantView.findViewById(R.id.beginnger_guide_viewpager);

        int[] currentlayout = null;

        // A fresh install takes priority over an update; when the version is neither new nor
        // updated, currentlayout stays null.
        if (VersionCheckManager.isVersionNewInstalled()) {
            currentlayout = newlayout;

            StatisticUtils.recordCountEvent(null, StatisticWorkerKey.L0_NEW_VIEW);
            StatisticsWorker.getsInstance().sendRealTimeCommand("commandAddTimes",
                    "ac_button_times",
                    StatisticWorkerKey.L0_NEW_VIEW, 1L);
        } else if (VersionCheckManager.isVersionUpdated()) {
            currentlayout = oldLayout;
            StatisticUtils.recordCountEvent(null, StatisticWorkerKey.L0_OLD_VIEW);
            StatisticsWorker.getsInstance().sendRealTimeCommand("commandAddTimes",
                    "ac_button_times",
                    StatisticWorkerKey.L0_OLD_VIEW, 1L);
        }

        if (null == currentlayout) {
            // With no pages to show, the fragment removes itself but still returns the inflated
            // view.
            FragmentNaviUtils.popFragmentFromStack(getActivity());
        } else {

            // A single page needs no indicator, so the dot row is hidden, though its dots are
            // still added below.
            if (currentlayout.length <= 1) {
                dotViewGroup.setVisibility(View.GONE);
            }
            //add a point
            LinearLayout.LayoutParams pointLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Each dot gets a 3 dp margin on every side, and all dots share this one params
            // object.
            int margins = DisplayUtils.dip2px(3.0F);
            pointLayoutParams.setMargins(margins, margins, margins, margins);

            List<View> views = new ArrayList<View>();

            for (int i = 0; i < currentlayout.length; i++) {

                View v = inflater.inflate(currentlayout[i], viewGroup, false);
                // Only the last page is searched for the finish button; if it is missing, enterBtn
                // stays null and no click listener is set.
                if (i == currentlayout.length - 1) {
                    enterBtn = v.findViewById(R.id.beginner_guide_complete_btn);
                }
                views.add(v);

                // One dot per page, with the first focused to match currentIndex 0.
                ImageView imageView = new ImageView(getActivity());
                imageView.setLayoutParams(pointLayoutParams);
                if (i == 0) {
                    imageView.setImageResource(R.drawable.mitalk_guide_point_focused);
                } else {
                    imageView.setImageResource(R.drawable.mitalk_guide_point_blur);
                }
                dotViewGroup.addView(imageView);
            }

            vpAdapter = new GuidePagerAdapter(views);
            vp.setAdapter(vpAdapter);
            vp.setOnPageChangeListener(this);

            if (enterBtn != null) {
                enterBtn.setOnClickListener(this);
            }

        }

        return contantView;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setCurDot(position);
    }

    @Override
    public void onClick(View v) {
        // Returns early when CommonUtils reports a fast repeated click, so one tap burst stores
        // the version, pops and posts only once.
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }

        // The version is stored before leaving, and the event is posted after the pop call.
        VersionCheckManager.updateCurrentVersion();
        FragmentNaviUtils.popFragmentFromStack(getActivity());
        EventBus.getDefault().post(new GuideFinishedEvent());
    }


    /**
     * Serves pages from the prebuilt list instead of inflating. instantiateItem adds the stored
     * view to the pager at index 0 and returns that view as the page key, so isViewFromObject
     * compares by identity. destroyItem removes the same view, which stays in the list for reuse.
     */
    public class GuidePagerAdapter extends PagerAdapter {

        private List<View> views;

        public GuidePagerAdapter(List<View> views) {
            this.views = views;
        }


        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return views != null ? views.size() : 0;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(views.get(position), 0);
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    private void setCurDot(int positon) {
        // Ignores negative positions and reselection of the current page. Otherwise the new dot
        // gets the focused drawable and the old one the blurred drawable; swiping from 0 to 2
        // focuses dot 2, blurs dot 0 and sets currentIndex to 2.
        if (positon < 0 || positon > dotViewGroup.getChildCount() || currentIndex == positon) {
            return;
        }
        ((ImageView) dotViewGroup.getChildAt(positon)).setImageResource(R.drawable.mitalk_guide_point_focused);
        ((ImageView) dotViewGroup.getChildAt(currentIndex)).setImageResource(R.drawable.mitalk_guide_point_blur);

        currentIndex = positon;

    }

}
