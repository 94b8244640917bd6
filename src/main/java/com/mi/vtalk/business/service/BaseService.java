/*
 * Base for the feedback services. On creation it looks up the subclass's own manifest entry and
 * reads a boolean analyticsEnable meta-data flag, which defaults to false. Subclasses supply the
 * component to look up and override onHandleIntent, which does nothing here.
 */
package com.mi.vtalk.business.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

/**
 * 反馈相关服务基类
 *
 */
public abstract class BaseService extends IntentService {
    private static final String TAG = BaseService.class.getSimpleName();

    private boolean mAnalyticsEnable = false;

    public BaseService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setAnalyticsEnable();
    }

    /**
     * Must name this service's own manifest entry, because setAnalyticsEnable looks it up during
     * onCreate.
     */
    protected abstract ComponentName getComponentName();

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    private void setAnalyticsEnable() {
        try {
            ServiceInfo info = getPackageManager().getServiceInfo(getComponentName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                mAnalyticsEnable = info.metaData.getBoolean("analyticsEnable", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException", e);
        }

        Log.i(TAG, "AnalyticsEnable: " + mAnalyticsEnable);
    }

}
