/*
 * Each time any subclass resumes, reports an app-active event twice: as a real-time command with a
 * count of one and as a recorded count event.
 */
package com.mi.vtalk.business.activity;

import android.support.v4.app.FragmentActivity;

import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.StatisticsWorker;

/**
 * 统计应用活跃
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsWorker.getsInstance().sendRealTimeCommand("commandAddTimes",
                "ac_button_times", "l1_app_active", 1L);
        StatisticUtils.recordCountEvent(null,"l1_app_active");
    }

}
