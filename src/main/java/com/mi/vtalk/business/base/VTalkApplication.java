/*
 * Application class for the app's processes: it keeps a static instance and installs multidex
 * before anything else runs. In onCreate, only the process whose name and pid match the main
 * package loads native libraries, sizes the image cache, initializes account and global data,
 * starts the packet service and loads caches. Every process then sets up Fresco, crash reporting
 * and statistics. sInstance is assigned early in onCreate because the static helpers below reach
 * the context only through getInstance(). Later configuration changes reapply the font mode and
 * post a FontChangedEvent.
 */
package com.mi.vtalk.business.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.common.util.ByteConstants;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.mi.milink.sdk.base.BaseApplication;
import com.mi.milink.sdk.data.ClientAppInfo;
import com.mi.vtalk.business.cache.CacheManager;
import com.mi.vtalk.business.cache.ImageCache;
import com.mi.vtalk.business.event.FontChangedEvent;
import com.mi.vtalk.business.manager.ImageCacheManager;
import com.mi.vtalk.business.manager.ScreenRecordManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.manager.VersionManager;
import com.mi.vtalk.business.service.PacketProcessService;
import com.mi.vtalk.business.utils.CallTimeLog;
import com.mi.vtalk.business.utils.Constants;
import com.mi.vtalk.business.utils.HttpDownloader;
import com.mi.vtalk.business.utils.NetworkUtilsCallback;
import com.mi.vtalk.business.utils.ReleaseChannelUtils;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.VoipMediaUtils;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.preference.VoipPreferenceUtils;
import com.squareup.okhttp.OkHttpClient;
import com.xiaomi.conferencemanager.ConferenceManager;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mistatistic.sdk.URLStatsRecorder;
import com.xiaomi.mistatistic.sdk.controller.HttpEventFilter;
import com.xiaomi.mistatistic.sdk.data.HttpEvent;
import com.xsj.crasheye.Crasheye;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class VTalkApplication extends BaseApplication {

    private ClientAppInfo mClientAppInfo;

    /**
     * getClientAppInfo also assigns this if it is still null, so code reached through that method
     * can use getInstance() even before onCreate's assignment runs.
     */
    private static VTalkApplication sInstance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes in secondary dex files can be loaded before
        // onCreate or any other code uses them.
        MultiDex.install(this);
    }

    public static VTalkApplication getInstance() {
        return sInstance;
    }

    @Override
    public ClientAppInfo getClientAppInfo() {
        if (sInstance == null) {
            sInstance = this;
        }
        // While mClientAppInfo is null, each call builds a fresh ClientAppInfo, so the locale and
        // version values reflect the moment of the call.
        return mClientAppInfo == null ? new ClientAppInfo.Builder(10001).setAppName("MiVtalk")
                .setPackageName(this.getPackageName())
                .setReleaseChannel(ReleaseChannelUtils.getReleaseChannel())
                .setVersionName(VersionManager.getVersionName(this))
                .setVersionCode(VersionManager.getCurrentVersionCode(this))
                .setLanguageCode(Locale.getDefault().toString())
                .setServiceProcessName("com.mi.vtalk:remote")
                .setMipushAppId("YOUR_MIPUSH_APP_ID")
                .setMipushAppKey("YOUR_MIPUSH_APP_KEY")
                .setGv(String.valueOf(ConferenceManager.getEngineVersionInt()))
                .build() : mClientAppInfo;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Registered before any of the later setup steps, so downloads started by them already
        // have the network callback.
        HttpDownloader.setCallback(new NetworkUtilsCallback());

        // onCreate runs once in every process of the app, so pid and process name together decide
        // whether this is the main process or another one, such as the remote service process.
        int pid = android.os.Process.myPid();
        VoipLog.w("VTalkApplication onCreate:" + pid); // 输出相关日志

        // 判断进程是不是 mivtalk 进程
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningList = am.getRunningAppProcesses();
        boolean isMainProcess = false;
        for (ActivityManager.RunningAppProcessInfo info : runningList) {
            if ("com.mi.vtalk".equals(info.processName) && info.pid == pid) {
                isMainProcess = true;
                break;
            }
        }

        if (isMainProcess) {
            try {
                // All three loads share one try block, so a failure stops the remaining loads, and
                // startup continues after the stack trace is printed.
                System.loadLibrary("Denoise_export");
                System.loadLibrary("EnginePluginManager");
                System.loadLibrary("FaceBeautyPreview");

            } catch (UnsatisfiedLinkError error) {
                error.printStackTrace();

            }
            initCache(this);
            VTalkResourceManager.initAccountInfo();
            GlobalData.initialize(this);
            PacketProcessService.startPacketProcessService(this, true, null);
            CacheManager.getInstance().loadCaches();
        }
        // Runs in every process, not just the main one, and relies on sInstance being set a few
        // lines above.
        initFresco(VTalkApplication.getInstance());
        // If the account is already activated, initRecordTools runs here, and it runs again below
        // unless the channel check is true.
        hasAccountInit();
        if (!ReleaseChannelUtils.isMIUICTAPkg()) {
            initRecordTools();
        }
        TextSizeUtils.initFontMode();

    }

    /**
     * Crash and statistics setup happens only for an activated account; the device ID is logged
     * under the MI_STAT tag.
     */
    public static void hasAccountInit() {
        if (VTAccountManager.getInstance().hasActivated()) {
            initRecordTools();
            VoipLog.d("MI_STAT", MiStatInterface.getDeviceID(getInstance()) + " is the device.");
        }
    }


    /**
     * Native crash hook that logs the event and then stops the VoipLog instance.
     */
    static Crasheye.NDKExceptionCallback sNDKExceptionCallback = new Crasheye.NDKExceptionCallback() {
        @Override
        public void execute() {
            VoipLog.e("NDKExceptionCallback execute");
            VoipLog.getInstance().stop();
        }
    };

    public static void initRecordTools() {
    // Debug and test builds report under one crash key, and every other build under the other.
    if (Constants.isDebugBuild || Constants.isTestBuild) {//debug or test
        Crasheye.initWithNativeHandle(getInstance(), "YOUR_BETA_CRASHEYE_APP_KEY");
    } else {//release
        Crasheye.initWithNativeHandle(getInstance(), "YOUR_RELEASE_CRASHEYE_APP_KEY");
    }
    StatisticsWorker.getsInstance().enableUploadData();///< open statistics module top
    Crasheye.setChannelID(ReleaseChannelUtils.getReleaseChannel());
    Crasheye.setNDKExceptionCallback(sNDKExceptionCallback);
    // Uses the voip id available at call time, so a call made before the account is loaded tags
    // crashes with whatever getVoipId returns then.
    Crasheye.setUserIdentifier(VTAccountManager.getInstance().getVoipId());
    // Called only for its side effect of creating the CallTimeLog singleton.
    CallTimeLog.getInstance();
    MiStatInterface.initialize(getInstance(), "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY", ReleaseChannelUtils.getReleaseChannel());
    // report events every 15 minutes
    MiStatInterface.setUploadPolicy(4, 15 * 60 * 1000L);
    MiStatInterface.enableLog();
    // enable exception catcher
    MiStatInterface.enableExceptionCatcher(true);
    URLStatsRecorder.enableAutoRecord();

    // The filter returns every event unchanged, so all automatically recorded URL events are kept.
    URLStatsRecorder.setEventFilter(new HttpEventFilter() {
        @Override
        public HttpEvent onEvent(HttpEvent httpEvent) {
            return httpEvent;
        }
    });
}


    private static void initFresco(Context context) {
        // Normal, low-disk and very-low-disk limits are 100 MB, 10 MB and 5 MB; the small-image
        // cache reuses this config and so the same directory and limits.
        DiskCacheConfig mainDiskCacheConfig = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(new File(Constants.FRESCO_CACHE_DIR))
                .setBaseDirectoryName("v1")
                .setMaxCacheSize(100 * ByteConstants.MB)
                .setMaxCacheSizeOnLowDiskSpace(10 * ByteConstants.MB)
                .setMaxCacheSizeOnVeryLowDiskSpace(5 * ByteConstants.MB)
                .setVersion(1)
                .build();

        OkHttpClient okHttpClient = new OkHttpClient();
        ImagePipelineConfig.Builder imagePipelineConfig = OkHttpImagePipelineConfigFactory
                .newBuilder(context, okHttpClient)
                .setMainDiskCacheConfig(mainDiskCacheConfig)
                .setSmallImageDiskCacheConfig(mainDiskCacheConfig);
        configureCaches(imagePipelineConfig, context);
        configureLoggingListeners(imagePipelineConfig);
        // Must finish before any Fresco drawee view is inflated; it is built from the
        // OkHttp-backed config, disk caches, memory limits and listeners set above.
        Fresco.initialize(context, imagePipelineConfig.build());
    }

    private static void configureLoggingListeners(ImagePipelineConfig.Builder configBuilder) {
        Set<com.facebook.imagepipeline.listener.RequestListener> listeners = new HashSet<>();
        // Logs each image request made through the pipeline.
        listeners.add(new com.facebook.imagepipeline.listener.RequestLoggingListener());
        configBuilder.setRequestListeners(listeners);
    }

    private static void configureCaches(ImagePipelineConfig.Builder configBuilder, final Context context) {
        // Only the byte totals limit the bitmap cache and its eviction queue; the entry counts and
        // per-entry size are set to Integer.MAX_VALUE.
        final MemoryCacheParams bitmapCacheParams = new MemoryCacheParams(Constants.MAX_MEMORY_CACHE_SIZE, // Max total size of elements in the cache
                Integer.MAX_VALUE,                     // Max entries in the cache
                Constants.MAX_MEMORY_CACHE_SIZE, // Max total size of elements in eviction queue
                Integer.MAX_VALUE,                     // Max length of eviction queue
                Integer.MAX_VALUE);                    // Max cache entry size
        // The supplier hands back the same params object on each call, so the limits never change
        // at runtime.
        configBuilder.setBitmapMemoryCacheParamsSupplier(
                new Supplier<MemoryCacheParams>() {
                    public MemoryCacheParams get() {
                        return bitmapCacheParams;
                    }
                });
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated process environments, never on production
        // devices, so this cleanup cannot be relied on.
        ScreenRecordManager.getsInstance().stopRecordProcess();
        VoipMediaUtils.getInstance().release();
    }

    /**
     * 初始化图片缓存
     */
    private static void initCache(Context context) {
        // memClass is in megabytes; 64 gives 8 MB, 16 gives 2 MB and is raised to 3 MB, and 192
        // gives 24 MB and is capped at 12 MB.
        int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getMemoryClass();
        // Use 1/8th of the available memory for this memory cache, kept between 3 MB and 12 MB.
        final int cacheSize = Math.min(Math.max(1024 * 1024 * memClass / 8, 3 * 1024 * 1024), 12 * 1024 * 1024);

        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams("common_image_cache_2", cacheSize);
        ImageCacheManager.get(context, params);
    }

    /**
     * Static, so it holds the last activity passed to setCurrentActivity until it is replaced, and
     * it is null before the first call.
     */
    private static transient Activity mCurrentActivity;

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A null or landscape configuration returns early, so font changes are picked up only in
        // portrait or undefined orientation.
        if (newConfig == null || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) return;
        VoipLog.v("VTalkApplication", "onConfigurationChanged");
        // A stored value of -1 means the preference is missing; the font mode is reapplied only
        // when this value differs from newConfig.uiMode.
        int mode = VoipPreferenceUtils.getSettingInt(getBaseContext(), "pref_miui_text_size", -1);
        if (newConfig.uiMode == mode) {
            VoipLog.d("VTalkApplication", "onConfigurationChanged but text size is not changed, so there is no need to call initFontMode ");
        } else {
            TextSizeUtils.initFontMode();
            // Subscribers on the default EventBus receive this after TextSizeUtils has already
            // reapplied the font mode.
            EventBus.getDefault().post(new FontChangedEvent());
        }
    }

}
