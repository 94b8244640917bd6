/*
 * Runs the app's main tabbed screen. On creation it plays a startup logo animation unless opened
 * from login. For an activated account it then builds three tabs (threads, contacts, settings);
 * otherwise it shows the user-protocol backdrop or moves to LoginActivity. onCreate calls launch()
 * first, and only when launch reports an activated account does it build the views, create the
 * home-key receiver and run the update and log-upload checks. EventBus handlers, registered in
 * onCreate and unregistered in onDestroy, react to log-off, update, notification-clearing,
 * invalid-packet and kill events. Static helpers kill the app's other processes and schedule a
 * restart through AlarmManager, while the current tab decides notification clearing, the floating
 * button's icon, visibility and action, and the unread badge on tab 0.
 */
package com.mi.vtalk.business;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.BaseTabFragmentActivity;
import static com.mi.vtalk.business.activity.BaseActivity.isMIUIV6;
import static com.mi.vtalk.business.activity.BaseActivity.setStatusBarOfProfile;
import com.mi.vtalk.business.activity.LoginActivity;
import com.mi.vtalk.business.activity.UserProtocalAlertActivity;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.cache.CacheManager;
import com.mi.vtalk.business.database.ChatMessageDao;
import com.mi.vtalk.business.database.ThreadDao;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.event.CheckUpdateEvent;
import com.mi.vtalk.business.event.UserLogOffEvent;
import com.mi.vtalk.business.fragment.BeginnerGuideFragment;
import com.mi.vtalk.business.fragment.ChooseMultiUserFragment;
import com.mi.vtalk.business.fragment.ContactsListFragment;
import com.mi.vtalk.business.fragment.FragmentDataListener;
import com.mi.vtalk.business.fragment.FragmentListener;
import com.mi.vtalk.business.fragment.MessageFeedsFragment;
import com.mi.vtalk.business.fragment.SearchContactFragment;
import com.mi.vtalk.business.fragment.SearchLocalFragment;
import com.mi.vtalk.business.fragment.SettingFragment;
import com.mi.vtalk.business.fragment.ThreadListFragment;
import com.mi.vtalk.business.manager.FeedbackManager;
import com.mi.vtalk.business.manager.MagicResManager;
import com.mi.vtalk.business.manager.NotifyJumpToPermissionSettingManager;
import com.mi.vtalk.business.manager.UserLoginManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.manager.VersionCheckManager;
import com.mi.vtalk.business.manager.VersionManager;
import com.mi.vtalk.business.task.UpLoadLogTask;
import com.mi.vtalk.business.task.VersionCheckTask;
import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.MonitorCpuAndMem;
import com.mi.vtalk.business.utils.NetAvailableUtils;
import com.mi.vtalk.business.utils.NotificationUtils;
import com.mi.vtalk.business.utils.PermissionManager;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.StatisticWorkerKey;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.utils.cpumem.Constant;
import com.mi.vtalk.business.view.CustomsThemeProgressDialog;
import com.mi.vtalk.business.view.MLActionBar;
import com.mi.vtalk.business.view.NoEdgeEffectViewPager;
import com.mi.vtalk.business.view.VoipTabHost;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.engine.EngineTypeUtils;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.preference.PreferenceUtils;
import com.mi.vtalk.preference.TabUnreadPreference;
import com.mi.vtalk.preference.VoipPreferenceUtils;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code MiVTalkMainActivity} 主界面
 */
public class MiVTalkMainActivity extends BaseTabFragmentActivity implements OnHomePressedListener,
        FragmentDataListener {

    private static final String TAG = "MiVTalkMainActivity";

    /**
     * Assigned in onCreate and set back to null in onDestroy, so it is null before the first
     * creation and after destruction; if a second instance is created it overwrites the first, and
     * the destruction of either one clears the field.
     */
    private static MiVTalkMainActivity sInstance = null;

    /**
     * Callers must handle a null result, because the static field is only non-null between
     * onCreate and onDestroy.
     */
    public static MiVTalkMainActivity getsInstance() {
        return sInstance;
    }
    /**
     * Static and shared by every instance; it is only created in onCreate when launch() returns
     * true, yet onResume and onPause register and unregister whatever value it holds at that
     * moment.
     */
    private static HomePressedReceiver mReceiver = null;

    /**
     * Per-group record of a time stamp, a status code and the call engine, stored in
     * mGroupStatusMap under a Long key; the no-argument constructor leaves time stamp and status
     * at 0 and engine at null.
     */
    public static class GroupStatus {
        public long timeStamp = 0;
        public int status = 0;
        public EngineTypeUtils.EngineType engine = null;

        public GroupStatus() {
        }

        /**
         * The engine string is matched against the getEngineType() values of VIDYO and AGORA; a
         * null, empty or unmatched string leaves engine null, so readers must accept a null engine
         * even when time stamp and status are set.
         */
        public GroupStatus(long timeStamp, int status, String engine) {
            this.timeStamp = timeStamp;
            this.status = status;

            if (!TextUtils.isEmpty(engine)) {
                if (engine.equals(EngineTypeUtils.EngineType.VIDYO.getEngineType())) {
                    this.engine = EngineTypeUtils.EngineType.VIDYO;
                } else if (engine.equals(EngineTypeUtils.EngineType.AGORA.getEngineType())) {
                    this.engine = EngineTypeUtils.EngineType.AGORA;
                }
            }
        }
    }

    /**
     * startTime is taken at the very start of onCreate and endTime at the first onResume after it;
     * their difference is recorded as an int under pageName + "_loadTime", for example
     * "MiVTalkMainActivity_loadTime" with a value of 850 when onResume follows 850 ms later.
     */
    private static long startTime;
    private static long endTime;
    private static boolean sLoadTimeRecorded;
    private static String pageName = "MiVTalkMainActivity";

    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS is the system broadcast sent when transient windows should
     * close, such as on a Home press; registering in onResume and unregistering in onPause limits
     * delivery to the time the screen is in the foreground.
     */
    private static void registerHomeKeyReceiver(Context context) {
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(mReceiver, homeFilter);
    }

    /**
     * Only a null check guards this call, so it relies on onPause always following a matching
     * registration in onResume; unregistering a receiver that is not registered makes Context
     * throw IllegalArgumentException.
     */
    private static void unregisterHomeKeyReceiver(Context context) {
        if (null != mReceiver) {
            context.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Returns whether the account is activated and starts the matching startup visuals. When not
     * opened from login, it plays the logo animation and does the follow-up work after the fade.
     * When opened from login with an activated account, it waits 1500 ms in full screen and then
     * does the same setup. When opened from login with a non-activated account, it does nothing
     * and returns false. The return value is computed before any animation runs, so onCreate
     * carries on at once while these callbacks fire later on the UI handler.
     */
    private boolean launch() {
        boolean isFromLogin = getIntent().getBooleanExtra("open_from_login", false);
        final boolean isActivated = VTAccountManager.getInstance().hasActivated();
        if (!isFromLogin) {
            // Full screen hides the status bar behind the splash; only the activated branch clears
            // it again after the fade.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            final View welcome = findViewById(R.id.app_logo_container);
            welcome.setVisibility(View.VISIBLE);
            final SimpleDraweeView dv = (SimpleDraweeView) findViewById(R.id.gif_seg_view);

            // Fires once Fresco has decoded the animated resource; when the decoded image gives no
            // Animatable, nothing in this listener runs, the welcome container stays visible and
            // none of the follow-up setup happens.
            ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id,
                                            ImageInfo imageInfo,
                                            Animatable animatable) {
                    if (animatable != null) {
                        // play the logo animation
                        animatable.start();
                        // Timeline: the animation starts, a 200 ms fade of the welcome container
                        // begins 1500 ms later, and its end hides the container and runs the
                        // branch on isActivated, so the splash lasts about 1.7 s from the moment
                        // the image is set.
                        GlobalData.globalUIHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                                anim.setDuration(200L);
                                anim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // stop the logo animation
                                        WebpPlayFinished(dv);
                                        welcome.setVisibility(View.GONE);
                                        // isActivated was read once at the top of launch() and is
                                        // captured here, so a change in account state during the
                                        // splash is not seen.
                                        if (isActivated) {
                                            // remove FLAG_FULLSCREEN
                                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                            if (isDoSetStausBar()) {
                                                // modify status bar
                                                setStatusBarOfProfile(MiVTalkMainActivity.this, true, true);
                                            }
                                            // The permission prompt appears only when the manager
                                            // asks for it and the overlay permission is missing;
                                            // posting it lets the current animation callback
                                            // finish before the dialog is built.
                                            if (NotifyJumpToPermissionSettingManager.needNotify()
                                                    && !PermissionManager.getInstance().checkSystemAlertWindow(
                                                            MiVTalkMainActivity.this)) {
                                                GlobalData.globalUIHandler.post(mShowFloatingWindowRunnable);
                                            }
                                            // check version update
                                            VersionManager.getsInstance().onVersionUpdate();
                                            // set app background style
                                            getWindow().setBackgroundDrawable(null);
                                        } else {
                                            // For a non-activated account the "key_need_clear"
                                            // setting is reset to false before choosing between
                                            // the protocol screen and login.
                                            VoipPreferenceUtils.setSettingBoolean(
                                                    GlobalData.app(),
                                                    "key_need_clear",
                                                    false);
                                            // When the user protocol must be shown, the
                                            // startup-logo SurfaceView is shown as a backdrop and
                                            // the return skips the CPU and memory sample below;
                                            // otherwise this activity is finished and
                                            // LoginActivity is started in its place.
                                            if (UserProtocalAlertActivity.checkNeedShowUserProtocal(MiVTalkMainActivity.this)) {
                                                SurfaceView iv = (SurfaceView) findViewById(R.id.startup_logo_container);
                                                iv.setVisibility(View.VISIBLE);
                                                iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_startup_logo));
                                                return;
                                            } else {
                                                MiVTalkMainActivity.this.finish();
                                                Intent i = new Intent(MiVTalkMainActivity.this,
                                                        LoginActivity.class);
                                                MiVTalkMainActivity.this.startActivity(i);
                                            }
                                        }
                                        // Reached by the activated branch and by the
                                        // login-redirect branch, but not by the protocol branch,
                                        // which returns above.
                                        MonitorCpuAndMem.getInstance().monitorCpuAndMemory(Constant.APP_INIT);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                welcome.startAnimation(anim);
                            }
                        }, 1500L);
                    }
                }
            };

            dv.setVisibility(View.VISIBLE);
            // A "res" URI whose path is the drawable id is how Fresco addresses a local resource,
            // so the animated drawable goes through the same decoding pipeline as a remote image.
            Uri uri = new Uri.Builder()
                    .scheme("res")
                    .path(String.valueOf(R.drawable.anim_segmetation))
                    .build();

            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
            // setOldController lets Fresco reuse the view's existing controller instead of
            // building a new one, and the listener attached here drives the whole splash sequence.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(dv.getController())
                    .setImageRequest(request)
                    .setControllerListener(controllerListener)
                    .build();
            dv.setController(controller);

        } else if (isActivated) {
            // When arriving from login with an activated account there is no logo; the same
            // post-splash setup runs after 1500 ms, except that the window background is left in
            // place.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            GlobalData.globalUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // remove FLAG_FULLSCREEN
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    if (isDoSetStausBar()) {
                        // modify status bar
                        setStatusBarOfProfile(MiVTalkMainActivity.this, true, true);
                    }
                    if (NotifyJumpToPermissionSettingManager.needNotify()
                            && !PermissionManager.getInstance().checkSystemAlertWindow(MiVTalkMainActivity.this)) {
                        GlobalData.globalUIHandler.post(mShowFloatingWindowRunnable);
                    }
                    // check version update
                    VersionManager.getsInstance().onVersionUpdate();
                    MonitorCpuAndMem.getInstance().monitorCpuAndMemory(Constant.APP_INIT);
                }
            }, 1500L);
        }

        return isActivated;
    }

    /**
     * Returns the live map rather than a copy; being a ConcurrentHashMap, it can be read and
     * updated from other threads without extra locking.
     */
    public ConcurrentHashMap<Long, MiVTalkMainActivity.GroupStatus> getGroupStatusMap() {
        return mGroupStatusMap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate so the recorded load time also covers the base class's
        // setup; the flag reset lets the next onResume record it again.
        startTime = System.currentTimeMillis();
        sLoadTimeRecorded = false;
        super.onCreate(savedInstanceState);
        VoipLog.i(TAG, "onCreate(), savedInstanceState is " + (savedInstanceState == null ? "null" : "not null"));
        // The layout must be set before launch(), which looks up the splash views by id.
        setContentView(R.layout.layout_mi_vtalk_main);
        sInstance = this;

        EventBus.getDefault().register(this);

        // The views, home receiver, caches, update check and feedback upload are only set up for
        // an activated account; the notification handling, unread observer and magic resources
        // below run either way.
        if (launch()) {
            initView();
            mReceiver = new HomePressedReceiver();
            mReceiver.setOnHomePressedReceiver(this);

            // load caches
            CacheManager.getInstance().loadCaches();
            // An automatic version check needs Wi-Fi, either permission for an automatic check or
            // a pending forced check, and no active call, so a check never starts during a call.
            if (NetAvailableUtils.isNetWifiConnected(this) && (VersionCheckManager.getInstance().canAutoCheck() || VersionCheckManager.getInstance().needForceCheck())
                    && CallStateManager.getsInstance().isIdle()) {
                VoipLog.i(TAG, "canAutoCheck");
                checkUpdate();
            }
            // Pending feedback logs are uploaded automatically only over Wi-Fi.
            if (NetAvailableUtils.isNetWifiConnected(this) && FeedbackManager.getInstance().getIsGalileoNeedUpload()) {
                VoipLog.i(TAG, "autoUploadFeedback");
                UpLoadLogTask upLoadLogTask = new UpLoadLogTask(false, null);
                upLoadLogTask.execute();
            }
        } else {
            VoipLog.w(TAG, "account not active!");
        }

        // Handles a launch from a notification; it runs before the first onResume, so the flag it
        // sets stops that onResume from clearing notifications.
        showThreadDetail(getIntent());

        // Added here and removed in onDestroy; it keeps the unread badge on tab 0 in step with the
        // stored unread total.
        TabUnreadPreference.addPrefObserver(observer);

        // 魔法表情信息更新
        MagicResManager.initMagicRes();
    }

    /**
     * Removes every app notification, then re-posts the group or single call notification when a
     * call is active, so clearing message notifications never drops the call indicator.
     */
    private void clearNotification() {
        NotificationUtils.removeAllNotification(VTalkApplication.getInstance());
        if (!CallStateManager.getsInstance().isIdle()) {
            if (CallStateManager.getsInstance().isGroupTalk()) {
                NotificationUtils.showGroupCallNotify(VTalkApplication.getInstance());
            } else {
                NotificationUtils.showSingleCallNotify(VTalkApplication.getInstance());
            }
        }
    }

    @Override
    protected void onResume() {
        // isForeground is true only between onResume and onPause; needShowNotification and the
        // invalid-packet handler read it.
        isForeground = true;
        super.onResume();

        // A resume caused by a notification tap skips clearing once and resets the flag. For
        // example, on tab 0 with the flag true, notifications stay and the flag becomes false, so
        // the next resume on tab 0 clears them; the flag is also reset on any other tab.
        if (null != mTabHost && mTabHost.getCurrentTab() == 0 && !fromNotificationJumper) {
            clearNotification();
        } else {
            fromNotificationJumper = false;
        }
        // Registered on every resume and paired with unregistering in onPause.
        registerHomeKeyReceiver(this);

        // A forced update check also runs on resume, but only over Wi-Fi while the global update
        // flag is set.
        if (NetAvailableUtils.isNetWifiConnected(this) && GlobalData.needUpdateApp
                && VersionCheckManager.getInstance().needForceCheck()) {
            VoipLog.d(TAG, "need_auto_check_in_main_onResume");
            checkUpdate();
        }
        // sLoadTimeRecorded is reset in onCreate, so load time is recorded once per creation. It is
        // the time in ms from onCreate to the first onResume, cast to int.
        if (!sLoadTimeRecorded) {
            endTime = System.currentTimeMillis();
            StatisticUtils.recordCalculateEvent(null,
                    pageName + "_loadTime",
                    (int) (endTime - startTime));
            sLoadTimeRecorded = true;
        }
        MonitorCpuAndMem.getInstance().monitorCpuAndMemory(Constant.APP_RESUME);
        // An empty pass token is fetched again through the service token on each resume until one
        // is stored.
        if (TextUtils.isEmpty(VTAccountManager.getInstance().getPassToken())) {
            UserLoginManager.getPassTokenViaServiceToken();
        }
    }

    /**
     * Returns false only while the screen is in the foreground on tab 0; it returns true in every
     * other case, including before initView has created the tab host.
     */
    public boolean needShowNotification() {
        if (isForeground && null != mTabHost && mTabHost.getCurrentTab() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Indices outside 0..3 and a missing tab host are ignored silently.
     */
    public void changeCurrentTab(int TabIndex) {
        if (null != mTabHost && TabIndex >= 0 && TabIndex <= 3) {
            mTabHost.setCurrentTab(TabIndex);
        }
    }

    /**
     * Shared by onCreate, onResume and the CheckUpdateEvent handler; each call builds a new
     * VersionCheckTask and runs it through AsyncTaskUtils.
     */
    private void checkUpdate() {
        VersionCheckTask task = new VersionCheckTask(MiVTalkMainActivity.this, false);
        AsyncTaskUtils.exe(task);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Cleared before the receiver is unregistered, so from here on needShowNotification
        // returns true.
        isForeground = false;
        unregisterHomeKeyReceiver(this);
        super.onPause();
    }

    /**
     * Forwards the Home press to the last fragment in the manager's list, provided it implements
     * FragmentListener; a null entry fails the instanceof test, and then nothing happens.
     */
    @Override
    public void onHomePressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null && fm.getFragments() != null && fm.getFragments().size() > 0) {
            Fragment fragment = fm.getFragments().get(fm.getFragments().size() - 1);
            if (fragment instanceof FragmentListener) {
                ((FragmentListener) fragment).onHomePressed();
            }
        }
    }

    @Override
    public void onHomeLongPressed() {
        // do nothing
    }

    /**
     * Builds the tab UI. It overlays the beginner guide on android.R.id.content when guide pages
     * should show and creates the action bar from the title and bottom containers. It applies the
     * status-bar padding after the same 1500 ms delay that launch uses, then adds the three tabs
     * and picks the starting one.
     */
    private void initView() {
        if (VersionCheckManager.isShowGuidePages()) {
            FragmentNaviUtils.addFragment(this, android.R.id.content, BeginnerGuideFragment.class, null, true, true, true);
        }
        mTitleContainer = (ViewGroup) findViewById(R.id.title_container);
        mBottomContainer = (ViewGroup) findViewById(R.id.bottom_container);
        mActionBar = new MLActionBar(mTitleContainer, mBottomContainer);
        mTabHost = (VoipTabHost) findViewById(R.id.tab_host);
        GlobalData.globalUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDoSetStausBar() && isMIUIV6) {
                    mTabHost.setProfilePadding(true);
                    mActionBar.setProfilePadding(true);
                }
            }
        }, 1500L);
        // Each tab change records a statistics event for tabs 0 to 2, hides the action bar and
        // takes the floating button's icon, visibility and click listener from three parallel
        // arrays by index. Tab 0 gets fab_inc_bg, visible, inviteGroupListener; tab 1 gets
        // fab_act_bg, visible, addContactsListener; tab 2 gets a hidden button. The index must
        // stay in 0..2, since each array has three entries.
        mTabHost.setOnTabChangedListener(new VoipTabHost.XMOnTabChangedListener() {
            @Override
            public void onTabChanged(int index) {
                switch (index) {
                    case 0:
                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                                "ac_button_times",
                                StatisticWorkerKey.TAB_DUOLIAO,
                                1L);
                        break;
                    case 1:
                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                                "ac_button_times",
                                StatisticWorkerKey.TAB_CONTACTS,
                                1L);
                        break;
                    case 2:
                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                                "ac_button_times",
                                StatisticWorkerKey.TAB_ME,
                                1L);
                        break;
                    default:
                        break;
                }
                mActionBar.hide();
                mTabHost.getFloatingActionBtn().setImageResource(mTabTopBtnResIdAry[index]);
                mTabHost.getFloatingActionBtn().setVisibility(mTabTopBtnVisibilityAry[index]);
                mTabHost.getFloatingActionBtn().setOnClickListener(mTabTopBtnClickListenerIdAry[index]);

                // Returning to the thread tab clears notifications, the same rule onResume
                // applies.
                if (index == 0 && mTabHost.getCurrentTab() >= 0) {
                    clearNotification();
                }
            }
        });
        mTabHost.setFragmentManager(getSupportFragmentManager());
        mTabHost.getTabWidget().setFocusable(false);
        mTabHost.getTabWidget().setFocusableInTouchMode(false);
        mTabHost.setOnPageChangeListener(new NoEdgeEffectViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The scale is |0.5 - offset| / 0.5, so offset 0 gives 1.0, 0.25 gives 0.5, 0.5
                // gives 0 and 1.0 gives 1.0; the button shrinks to nothing at mid-swipe, which
                // hides the icon and visibility swaps made at that point.
                mTabHost.getFloatingActionBtn().setScaleX(Math.abs(0.5f - positionOffset) / 0.5f);
                mTabHost.getFloatingActionBtn().setScaleY(Math.abs(0.5f - positionOffset) / 0.5f);
                switch (position) {

                    case 0:
                        // Position 0 is a swipe between tabs 0 and 1; crossing 0.5 in either
                        // direction swaps the icon. For example, lastOffset 0.4 followed by offset
                        // 0.6 sets fab_act_bg, and the reverse sets fab_inc_bg.
                        if (lastOffset >= 0.5 && positionOffset < 0.5) {
                            mTabHost.getFloatingActionBtn().setImageResource(R.drawable.fab_inc_bg);
                        }

                        if (lastOffset < 0.5 && positionOffset >= 0.5) {
                            mTabHost.getFloatingActionBtn().setImageResource(R.drawable.fab_act_bg);
                        }
                        break;
                    case 1:
                        // Position 1 is a swipe between tabs 1 and 2; crossing 0.5 hides or shows
                        // the button, matching GONE for tab 2 in the visibility array.
                        if (lastOffset <= 0.5 && positionOffset > 0.5) {
                            mTabHost.getFloatingActionBtn().setVisibility(View.GONE);
                        }

                        if (lastOffset > 0.5 && positionOffset <= 0.5) {
                            mTabHost.getFloatingActionBtn().setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        mTabHost.getFloatingActionBtn().setVisibility(View.GONE);
                    default:
                        break;
                }
                // Stored after the comparisons so the next callback can detect a crossing of 0.5;
                // the value is not reset when the position changes.
                lastOffset = positionOffset;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The tab order must match the index-based arrays and the switch cases in both listeners.
        addTab(mTabStringResIdAry[0], mTabIconResIdAry[0], ThreadListFragment.class, null);
        addTab(mTabStringResIdAry[1], mTabIconResIdAry[1], ContactsListFragment.class, null);
        addTab(mTabStringResIdAry[2], mTabIconResIdAry[2], SettingFragment.class, null);

        // a new user starts on the contacts tab
        if (VTAccountManager.getInstance().isNewUser()) {
            VTAccountManager.getInstance().setNewUser(false);
            mTabHost.setCurrentTab(1);
        } else {
            mTabHost.setCurrentTab(0);
        }
    }

    /**
     * Missing extras default to 0 for targetId and buddyType and to false for the flag. When the
     * flag is set, the thread is looked up and updated on the worker pool, off the UI thread. The
     * message feed is then opened on the UI thread only when a thread was found.
     */
    private void showThreadDetail(Intent intent) {
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                final long targetId = bundle.getLong("targetId");
                final int buddyType = bundle.getInt("buddyType");
                // Set for every intent that has extras, then consulted and cleared by the next
                // onResume, which follows both onCreate and onNewIntent.
                fromNotificationJumper = bundle.getBoolean("from notification jump activity");
                if (fromNotificationJumper) {
                    ThreadPool.runOnPool(new Runnable() {
                        @Override
                        public void run() {
                            final com.mi.vtalk.business.database.pojo.Thread t = ThreadDao.getInstance().getThreadByTarget(targetId,
                                    buddyType);
                            ChatMessageDao.getInstance(false).update(t);
                            if (null != t) {
                                ThreadPool.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageFeedsFragment.openMessageFeedsFragment(
                                                MiVTalkMainActivity.this,
                                                t.getTarget(),
                                                t.getBuddyType()
                                        );
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showThreadDetail(intent);
    }

    private void startGroupChat() {
    }

    /**
     * See onResume: true means the next resume keeps notifications instead of clearing them.
     */
    private boolean fromNotificationJumper = false;
    private boolean isForeground = false;

    /**
     * With a fragment back stack, the top entry's name is used as a tag: that fragment may consume
     * Back, and if not the stack is popped, while an entry with an empty name makes Back do
     * nothing. Without a back stack, the current tab's fragment gets the first chance.
     */
    @Override
    public void onBackPressed() {
        boolean handled = false;
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            final String fName = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            if (!TextUtils.isEmpty(fName)) {
                Fragment fragment = fm.findFragmentByTag(fName);
                VoipLog.d(TAG, "fragment name=" + fName + ", fragment=" + fragment);
                if (null != fragment && fragment instanceof FragmentListener) {
                    handled = ((FragmentListener) fragment).onBackPressed();
                }
                if (!handled) {
                    FragmentNaviUtils.popFragmentFromStack(this);
                }
            }
        } else if (null != mTabHost) {
            // 如果Tab的当前Fragment实现了{@code FragmentListener}的话,则综合判断
            final Fragment fragment = mTabHost.getCurrentFragment();
            if (fragment instanceof FragmentListener) {
                handled = ((FragmentListener) fragment).onBackPressed();
            }
            if (!handled) {
                // Two presses within 2000 ms send the task to the background instead of finishing
                // it. For example, a press at t shows the toast, a press at t+1500 moves the task
                // back, and a press at t+2500 shows the toast again and restarts the window;
                // mLastPressBackTime starts at 0, so the first press always shows the toast.
                if (System.currentTimeMillis() - mLastPressBackTime < 2000L) {
                    moveTaskToBack(true);
                } else {
                    mLastPressBackTime = System.currentTimeMillis();
                    ToastUtils.showToast(this, R.string.press_back_again_to_quit);
                }
            }
        }
    }

    /**
     * Only request code 1001 with RESULT_OK is acted on; any other request or result code is
     * ignored. A list of exactly one user starts a single call, and any other size, including
     * zero, goes to callToUsers.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle bundle) {
        switch (requestCode) {
            case 1001:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        ArrayList<User> userList = bundle.getParcelableArrayList("selectedUsers");
                        if (userList.size() == 1) {
                            MakeCallController.callToUser(userList.get(0), true, this);
                        } else {
                            MakeCallController.callToUsers(userList, true, this);
                        }
                        break;
                }
                break;
        }
    }

    // 非用户主动下线时弹出提示框,点击弹框的确定按钮后结束app;用户主动下线时直接结束app
    public void onEventMainThread(final UserLogOffEvent event) {
        VoipLog.i(TAG, "VoipLogOff Receive logoff event in MainActivity, user log off = " + event.isUserLogOff());
        // Ignored while the activity is finishing. Both paths wait 2500 ms: the forced path first
        // ends any group or single call, then shows the exit dialog, while the user path shows a
        // non-cancelable progress dialog and then kills and restarts the processes.
        if (event != null && !isFinishing()) {
            if (!event.isUserLogOff()) {
                GlobalData.globalUIHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (CallStateManager.getsInstance().isGroupTalk()) {
                            MakeCallController.cancelGroupCall(true);
                        } else if (CallStateManager.getsInstance().isSingleCallTalk()) {
                            MakeCallController.cancelCall(true);
                        }
                        showExitDialog(event);
                    }
                }, 2500L);
            } else {
                VoipLog.i(TAG, "VoipLogOff kill app without show dialog");
                VoipLog.i(TAG, "VoipLogOff receive user log off post event from: " + event.getLogoffEnterence() + ". Start kill process");
                mProgressDialog = CustomsThemeProgressDialog.show(this, null, getString(R.string.logging_out), 3);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                GlobalData.globalUIHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        killAllVoipProcess(MiVTalkMainActivity.this);
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    }
                }, 2500L);
            }
        }
    }

    /**
     * Lets other components trigger the same version check that onCreate and onResume run.
     */
    public void onEventMainThread(CheckUpdateEvent event) {
        if (event != null && !isFinishing()) {
            checkUpdate();
        }
    }

    /**
     * Clears notifications only while tab 0 is current, matching the rule in onResume and
     * onTabChanged.
     */
    public void onEventMainThread(VtalkEvent.ClearNotificationEvent event) {
        if (event != null && null != mTabHost && mTabHost.getCurrentTab() == 0) {
            clearNotification();
        }
    }

    /**
     * Shown only in the foreground, so background instances never pop the dialog.
     */
    public void onEventMainThread(VtalkEvent.InvalidPacketEvent event) {
        if (event != null && isForeground) {
            showInvalidPacketDialog();
        }
    }

    /**
     * Finishes the activity if it is not already finishing, then kills this process at once.
     */
    public void onEventMainThread(VtalkEvent.KillProcessEvent event) {
        if (event != null) {
            if (!isFinishing()) {
                this.finish();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    // kill the other voip processes, schedule a restart, then kill the current process
    public static void killAllVoipProcess(Context context) {
        // Every running process whose name starts with the package prefix, except the current one,
        // is killed. The restart alarm is then scheduled before the current process kills itself,
        // because the alarm must already be in AlarmManager when this process dies.
        List<ActivityManager.RunningAppProcessInfo> infos = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (info.pid != android.os.Process.myPid() && info.processName.startsWith("com.mi.vtalk")) {
                android.os.Process.killProcess(info.pid);
                VoipLog.i(TAG, "kill voip process name=" + info.processName + ",pid=" + info.pid);
            }
        }
        doRestart(context);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /*
   完整重启化，重启整个程序
    */
    public static void doRestart(Context c) {
        try {
            if (c != null) {
                PackageManager pm = c.getPackageManager();
                if (pm != null) {
                    Intent mStartActivity = new Intent(c, MiVTalkMainActivity.class);
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int mPendingIntentId = 223344;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(c, mPendingIntentId, mStartActivity, PendingIntent.FLAG_ONE_SHOT);
                        AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                    } else {
                        VoipLog.e("MiVTalkMainActivity", "unable to restart application, mStartActivity null");
                    }
                } else {
                    VoipLog.e("MiVTalkMainActivity", "unable to restart application, PM null");
                }
            } else {
                VoipLog.e("MiVTalkMainActivity", "unable to restart application, Context null");
            }
        } catch (Exception e) {
            VoipLog.e("MiVTalkMainActivity", "unable to restart application");
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate registered and clears every app notification; the home receiver was
        // already unregistered in onPause.
        super.onDestroy();
        VoipLog.i(TAG, "onDestroy()");
        EventBus.getDefault().unregister(this);
        sInstance = null;
        TabUnreadPreference.removePrefObserver(observer);
        NotificationUtils.removeAllNotification(this);
    }

    /**
     * Shows a dialog that can be neither cancelled nor dismissed by touching outside it, so its
     * single button, which kills all processes and schedules the restart, is the only way out.
     * Log-off type 2 adds the current time as HH:mm in the default locale, for example "14:05";
     * every other type uses the generic message.
     */
    private void showExitDialog(final UserLogOffEvent event) {
        VoipLog.i(TAG, "VoipLogOff start show dialog");
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.know_already, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (event != null) {
                    VoipLog.i(TAG, "VoipLogOff receive user log off post event from: " + event.getLogoffEnterence() + ". Start kill process");
                }
                killAllVoipProcess(MiVTalkMainActivity.this);
            }
        });

        Date date = new Date();
        String message;
        if (event.getLogOffType() == 2) {
            DateFormat format = new SimpleDateFormat("HH:mm");
            String time = format.format(date);
            message = getString(R.string.forced_off_line_with_time, time);
        } else {
            message = getString(R.string.forced_off_line_msg);
        }
        builder.setMessage(message);
        V6AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 显示无效包结构的Dialog
     */
    private void showInvalidPacketDialog() {
        // At most one such dialog is on screen; a new one is built only when none exists or the
        // last was dismissed. The positive button opens the browser and the negative button only
        // dismisses.
        if (null == mInvalidPacketDialog || !mInvalidPacketDialog.isShowing()) {
            V6AlertDialog.Builder builder = new V6AlertDialog.Builder(MiVTalkMainActivity.this);
            builder.setPositiveButton(R.string.update_content, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    openBrowser();
                }
            });
            builder.setMessage(R.string.invalid_packet_update_content);
            builder.setNegativeButton(R.string.update_cancel, null);
            mInvalidPacketDialog = builder.show();
        }
    }

    /**
     * Opens a fixed web page through ACTION_VIEW, leaving the choice of app to the system.
     */
    private void openBrowser() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.vendor.example"));
        startActivity(intent);
    }

    /**
     * Null before initView and for accounts that were not activated at launch.
     */
    public VoipTabHost getTabHost() {
        return mTabHost;
    }

    /**
     * Same lifetime as the tab host: null until initView runs.
     */
    public MLActionBar getMLActionBar() {
        return mActionBar;
    }

    /**
     * Previous page-scroll offset; onPageScrolled compares it with the new one to detect a
     * crossing of 0.5.
     */
    private float lastOffset;
    /**
     * Time of the last Back press that showed the quit toast; 0 until the first press.
     */
    private long mLastPressBackTime;

    /**
     * Stops the logo animation through the view's current controller; a view without a controller
     * or without an animatable is left as it is.
     */
    private void WebpPlayFinished(SimpleDraweeView view) {
        DraweeController controller = view.getController();
        if (controller != null) {
            Animatable animation = controller.getAnimatable();
            if (animation != null) {
                animation.stop();
            }
        }
    }

    /**
     * Floating-button action for tab 0. It records the click and opens a user picker in
     * main_container, limited to 3 users, then registers this activity as the result listener
     * under request code 1002.
     */
    private View.OnClickListener inviteGroupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times",
                    StatisticWorkerKey.D1_BTN_TITLE_CREAT_GROUP,
                    1L);
            Bundle bundle = new Bundle();
            bundle.putInt("maxChoosedUsers", 3);
            Fragment fragment = FragmentNaviUtils.addFragmentWithUpAndDownAnimation(MiVTalkMainActivity.this,
                    R.id.main_container,
                    ChooseMultiUserFragment.class,
                    bundle,
                    true, true, true);
            if (fragment instanceof ChooseMultiUserFragment && MiVTalkMainActivity.this instanceof FragmentDataListener) {
                ((ChooseMultiUserFragment) fragment).initDataResult(1002,
                        (FragmentDataListener) MiVTalkMainActivity.this);
            }
        }
    };

    /**
     * Records a search-bar click and opens the local search fragment.
     */
    private View.OnClickListener searchUserListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times",
                    StatisticWorkerKey.D1_BTN_SEARCH_BAR,
                    1L);
            SearchLocalFragment.openSearchLocalFragment(MiVTalkMainActivity.this);
        }
    };

    /**
     * Uses the same statistics key as searchUserListener but opens the contact search fragment.
     */
    private View.OnClickListener searchContactListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times",
                    StatisticWorkerKey.D1_BTN_SEARCH_BAR,
                    1L);
            SearchContactFragment.openSearchContactFragment(MiVTalkMainActivity.this);
        }
    };

    private View.OnClickListener addfriendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Floating-button action for tab 1; records the click and opens the system add-contact screen
     * with an empty string.
     */
    private View.OnClickListener addContactsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times",
                    StatisticWorkerKey.C1_BTN_TITLE_CREAT_CONTACT,
                    1L);
            CommonUtils.startSystemAddContact(MiVTalkMainActivity.this, "");
        }
    };

    /**
     * Offers to open the permission screen for the missing floating-window permission. Both
     * buttons call addNotifyTime, while only the confirm button starts the permission manager.
     */
    private Runnable mShowFloatingWindowRunnable = new Runnable() {
        @Override
        public void run() {
            DialogUtils.showNormalDialog(MiVTalkMainActivity.this,
                    R.string.float_window_missing_dialog_title,
                    R.string.float_window_missing_dialog_msg,
                    R.string.float_window_missing_dialog_confirm,
                    R.string.float_window_missing_dialog_cancel,
                    new DialogUtils.IDialogCallback() {
                        @Override
                        public void process(DialogInterface dialogInterface, int i) {
                            NotifyJumpToPermissionSettingManager.addNotifyTime();
                            PermissionManager.startPermissionManager(MiVTalkMainActivity.this);
                        }
                    },
                    new DialogUtils.IDialogCallback() {
                        @Override
                        public void process(DialogInterface dialogInterface, int i) {
                            NotifyJumpToPermissionSettingManager.addNotifyTime();
                        }
                    });
        }
    };

    private V6AlertDialog mInvalidPacketDialog;
    private MLActionBar mActionBar;
    private ProgressDialog mProgressDialog;
    private ViewGroup mTitleContainer;
    private ViewGroup mBottomContainer;
    /**
     * One map per activity instance, reached by other code through getGroupStatusMap.
     */
    private ConcurrentHashMap<Long, MiVTalkMainActivity.GroupStatus> mGroupStatusMap = new ConcurrentHashMap<>();

    /**
     * The arrays below are indexed by tab position 0..2 and must keep the order of the tabs added
     * in initView.
     */
    private View.OnClickListener[] mTabTopBtnClickListenerIdAry = new View.OnClickListener[]{
            inviteGroupListener,
            addContactsListener,
            addfriendListener };
    private int[] mTabStringResIdAry = new int[]{
            R.string.tab_item_1,
            R.string.tab_item_2,
            R.string.tab_item_3};

    private int[] mTabIconResIdAry = new int[]{
            R.drawable.tab_item_duoliao_bg,
            R.drawable.tab_item_group_bg,
            R.drawable.tab_item_me_bg};

    private int[] mTabTopBtnResIdAry = new int[]{
            R.drawable.fab_inc_bg,
            R.drawable.fab_act_bg,
            R.drawable.fab_act_bg};

    /**
     * Tab 2 is GONE here, matching onPageScrolled, which keeps the button hidden at position 2.
     */
    private int[] mTabTopBtnVisibilityAry = new int[]{
            View.VISIBLE,
            View.VISIBLE,
            View.GONE};

    private int[] mTabLeftTopBtnResIdAry = new int[]{
            R.drawable.actionbar_search_btn_bg,
            R.drawable.actionbar_search_btn_bg,
            R.drawable.actionbar_search_btn_bg};

    private int[] mTabLeftTopBtnVisibilityAry = new int[]{
            View.VISIBLE,
            View.VISIBLE,
            View.GONE};

    private View.OnClickListener[] mTabLeftTopBtnClickListenerIdAry = new View.OnClickListener[]{
            searchUserListener,
            searchContactListener,
            searchUserListener
    };

    /**
     * Dispatches on the view's String tag; a null or unknown tag matches nothing, since the
     * constants are compared with equals.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String tag = (String) v.getTag();

            if ("group_chat".equals(tag)) {
                startGroupChat();
            } else if ("back_fragment".equals(tag)) {
                // dummy action
            }
        }
    };

    /**
     * Every update hops to the UI handler so the tab views are always touched on the UI thread,
     * whichever thread reports the change. The null check is needed because onCreate registers
     * this observer even when initView did not run. Only the unread-total key matters: a total
     * above 0 shows it on tab 0, and 0 or less removes the badge.
     */
    private PreferenceUtils.PrefObserver observer = new PreferenceUtils.PrefObserver() {
        @Override
        public void notifyPrefChange(final String key, final Object value) {
            GlobalData.globalUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (key.equals("pref_key_unread_total_num") && null != mTabHost) {
                        if (TabUnreadPreference.getUnreadTotalNum() > 0) {
                            VoipLog.i(TAG, "show total unread num:" + TabUnreadPreference.getUnreadTotalNum());
                            mTabHost.showTabAlert(0, TabUnreadPreference.getUnreadTotalNum());
                        } else {
                            mTabHost.dismissTabAlert(0);
                        }
                    }
                }
            });
        }
    };
}
