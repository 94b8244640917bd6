/*
 * Base screen for tab-hosted activities. It slides in from the right and out to the right, and
 * sets fitsSystemWindows on its content when isDoSetStausBar and BaseActivity.isMIUIV6 both hold.
 * It builds tab indicators whose title size and red alert mark follow the user's font size.
 * Subclasses must assign mTabHost before calling addTab. onResume re-notifies the current tab
 * fragment, clears the new-message notification, marks this activity as current and records
 * statistics, and onPause undoes the current-activity mark and ends the page record.
 */
package com.mi.vtalk.business.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.fragment.BaseTabHostFragment;
import com.mi.vtalk.business.utils.FontSizeUtils;
import com.mi.vtalk.business.utils.NotificationUtils;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.view.VoipTabHost;

/**
 * 此类包括一个 TITLE_TEXT_SIZE<br>
 * 包含vtalk/voip中所有tab类的属性。加入统一标题
 */
public class BaseTabFragmentActivity extends FragmentActivity
{
    /**
     * Assigned by subclasses; addTab uses it without a null check, while onResume skips the tab
     * notification when it is null.
     */
    protected VoipTabHost       mTabHost;

    /**
     * Computed once when the instance is built, from the font size setting at that moment, so a
     * later font change only shows in a newly created activity; addTab applies it as raw pixels.
     */
    private float               TITLE_TEXT_SIZE = FontSizeUtils.getSize(
                                                        "font_size_level_1",
                                                        "font_proposal_type_e1",
                                                        TextSizeUtils
                                                                .getFontSize());

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the opening slides this screen in from the right with no
        // exit animation for the screen below; finish uses the mirror slide_to_right.
        super.overridePendingTransition(R.anim.slide_from_right, 0);
        super.onCreate(savedInstanceState);
    }

    /**
     * 默认返回true<br>
     * @return true:做设定状态栏操作；
     */
    protected boolean isDoSetStausBar()
    {
        // Subclasses return false to keep setContentView from setting fitsSystemWindows on their
        // root view.
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Resuming is not a tab switch, so the visible fragment is told again that it is selected;
        // isAdded avoids calling a fragment not yet attached. The cast requires every tab fragment
        // to extend BaseTabHostFragment.
        if (null != mTabHost && null != mTabHost.getCurrentFragment()
                && mTabHost.getCurrentFragment().isAdded())
        {
            ((BaseTabHostFragment) mTabHost.getCurrentFragment()).onSelected();
        }
        NotificationUtils.removeNotification(
                VTalkApplication.getInstance(),
                NotificationUtils.NEW_MESSAGE_ID);
        // Paired with the null set in onPause, so the application points at this activity only
        // while it is in the foreground.
        VTalkApplication.getInstance().setCurrentActivity(this);

        StatisticUtils.recordPageStart(this, this.getClass().getName());

        // 注册外网统计的各种信息
        StatisticsWorker.getsInstance().sendRealTimeCommand(
                "commandAddTimes",
                "ac_button_times", "l1_app_active", 1L);

        // 注册内网统计的各种信息
        StatisticUtils.recordCountEvent(null, "l1_app_active");
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        VTalkApplication.getInstance().setCurrentActivity(null);

        StatisticUtils.recordPageEnd();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // Inflated with no parent and passed to the View overload so the status bar handling also
        // applies to layout IDs; with a null parent the root's XML layout_ attributes are not
        // applied.
        View view = LayoutInflater.from(this).inflate(
                layoutResID,
                null);
        setContentView(view);
    }

    @SuppressLint("NewApi")
    @Override
    public void setContentView(View view)
    {
        // setFitsSystemWindows needs a newer API level than lint assumes, hence the SuppressLint
        // annotation.
        if (isDoSetStausBar() && BaseActivity.isMIUIV6)
        {
            view.setFitsSystemWindows(true);
        }
        super.setContentView(view);
    }

    @Override
    public void finish()
    {
        super.finish();
        // Called after super.finish so this screen slides out to the right with no enter animation
        // for the one beneath.
        overridePendingTransition(
                0,
                R.anim.slide_to_right);
    }

    /**
     * 不保存状态，重建时不恢复之前的tab<br>
     * @param outState outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {

    }

    protected Fragment addTab(int titleId, int indicatorIcon,
            Class<?> fragmentClass, Bundle args)
    {
        View view = LayoutInflater.from(this).inflate(
                R.layout.tab_indicator,
                null);
        TextView textView = (TextView) view
                .findViewById(R.id.text);
        textView.setText(titleId);
        textView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                TITLE_TEXT_SIZE);
        View redView = (View) view.findViewById(R.id.new_alert_img);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) redView
                .getLayoutParams();
        // The alert mark's right margin shrinks as the font grows: fontSizeBig gets
        // alert_mark_margin_small, fontSizeMiddle medium, fontSizeStandard large; any other value
        // keeps the margin from tab_indicator.
        switch (TextSizeUtils.getFontSize())
        {
            case TextSizeUtils.fontSizeBig:
                params.rightMargin = (int) GlobalData.app().getResources()
                        .getDimensionPixelSize(
                                R.dimen.alert_mark_margin_small);
                break;
            case TextSizeUtils.fontSizeMiddle:
                params.rightMargin = (int) GlobalData.app().getResources()
                        .getDimensionPixelSize(
                                R.dimen.alert_mark_margin_medium);
                break;
            case TextSizeUtils.fontSizeStandard:
                params.rightMargin = (int) GlobalData.app().getResources()
                        .getDimensionPixelSize(
                                R.dimen.alert_mark_margin_large);
                break;
            default:
                break;
        }
        redView.setLayoutParams(params);
        // Returns what the tab host creates for fragmentClass with args, so callers can keep a
        // handle to the tab's fragment.
        return mTabHost.addTab(
                view,
                fragmentClass,
                args);
    }

}
