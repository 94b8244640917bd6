/*
 * Runs the in-call screen for one-to-one and group calls. onCreate reads the sticky
 * CallActionEvent and picks and starts the call engine. For action 96 it either sends the outgoing
 * invites or marks an incoming call for ring tone. It then puts a SingleCallView or GroupCallView
 * into the root layout and registers the broadcast receivers. While alive, the activity takes
 * EventBus events on the main thread and mostly passes them to the current call view, which is the
 * state every handler shares. onStop posts a delayed runnable that shows a notification and a
 * floating window while the call is still busy, and onResume and onDestroy cancel it.
 */
package com.mi.vtalk.business.activity;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.BackStackEntry;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mi.vtalk.business.HomePressedReceiver;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.OnHomePressedListener;
import com.mi.vtalk.business.Receiver.BatteryReceiver;
import com.mi.vtalk.business.Receiver.RemoteShareReceiver;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.fragment.FragmentDataListener;
import com.mi.vtalk.business.fragment.FragmentListener;
import com.mi.vtalk.business.manager.ScreenRecordManager;
import com.mi.vtalk.business.utils.AndroidBug5497WorkaroundSupportingTranslucentStatus;
import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.Constants;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.NotificationUtils;
import com.mi.vtalk.business.utils.PermissionManager;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.utils.VoipMediaUtils;
import com.mi.vtalk.business.view.BaseCallView;
import com.mi.vtalk.business.view.FloatSpeakingWindow;
import com.mi.vtalk.business.view.FloatVideoWindow;
import com.mi.vtalk.business.view.GroupCallView;
import com.mi.vtalk.business.view.SingleCallView;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;
import com.mi.vtalk.chat.ChatManager;
import com.mi.vtalk.controller.CallActionController;
import com.mi.vtalk.controller.CallActionController.BlackListActionEvent;
import com.mi.vtalk.controller.CallActionController.CallActionEvent;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.controller.RemoteControlManager;
import com.mi.vtalk.engine.EngineTypeUtils;
import com.mi.vtalk.engine.MiEngineAdapter;
import com.mi.vtalk.eventbus.VtalkEvent.PermissionDialogEvent;
import com.mi.vtalk.eventbus.VtalkEvent.SendMsgDialogEvent;
import com.mi.vtalk.eventbus.VtalkEvent.UpdateTrafficEvent;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.preference.VoipPreferenceUtils;
import com.mi.vtalk.signal.SignalSenderWorker;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Implements OnHomePressedListener so it can be the HomePressedReceiver callback, but both
 * callbacks are empty; FragmentDataListener results are passed on to the call view.
 */
public class SingleCallActivity extends BaseFragmentActivity implements OnHomePressedListener, FragmentDataListener {
    private static final String TAG = "SingleCallActivity";

    /**
     * Created once in onCreate, registered in onResume and unregistered in onPause, so it only
     * listens while the screen is in the foreground.
     */
    private HomePressedReceiver mReceiver = null;
    private BatteryReceiver mBatteryReceiver;
    private RemoteShareReceiver mRemoteShareReceiver;

    /**
     * Obtained in unlockScreen during onCreate and re-enabled in onDestroy.
     */
    private KeyguardLock mKeyguardLock;
    private ViewGroup mRoot;
    /**
     * Stays null until addCallView runs, and removeCallView sets it back to null, so most handlers
     * check for null before using it.
     */
    private BaseCallView mCallView;

    /**
     * One shared instance, so removeCallbacks can cancel a post that onStop made earlier.
     */
    private ShowFloatWindowRunnable mShowFloatWindowRunnable = new ShowFloatWindowRunnable();

    /**
     * Copied from the creating event; chooses GroupCallView over SingleCallView and the group
     * notification over the single one.
     */
    private boolean mIsGroup = false;
    /**
     * Set to true only for an incoming action-96 event; TYPE_PLAY_TONE handling reads it through
     * needPlayRingTone.
     */
    private boolean mNeedPlayRingTone = false;

    private String pageName = "SingleCallActivity";
    private long startTime;
    private long endTime;
    /**
     * Static and reset in every onCreate, then set after the first onResume, so each creation
     * records one load time; for example startTime 1000 and a first onResume at 1350 record 350
     * ms.
     */
    private static boolean sLoadTimeRecorded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VoipLog.i(TAG, "onCreate()");
        // Taken before super.onCreate, so the recorded load time includes inflation, engine
        // startup and the invite calls.
        startTime = System.currentTimeMillis();
        sLoadTimeRecorded = false;
        // Applied before super.onCreate so the window is set up with a translucent status bar from
        // the start.
        if (Build.VERSION.SDK_INT >= 19) {
            BaseActivity.setTranslucentStatus(this, true);
        }
        super.onCreate(savedInstanceState);
        VoipMediaUtils.getInstance().initMedia(GlobalData.app());
        // Keyguard and screen flags are set before the content view, so an incoming call shows
        // over the lock screen and turns the display on.
        unlockScreen();

        overridePendingTransition(2130968576, 0);
        setContentView(2130903183);

        if (Build.VERSION.SDK_INT >= 19) {
            AndroidBug5497WorkaroundSupportingTranslucentStatus.assistActivity(this);
        }

        NotificationUtils.removeNotification(VTalkApplication.getInstance(), NotificationUtils.INCALL_NOTIFICATON_ID);
        CommonUtils.collapseStatusBar(this);

        // The full-screen call UI is now visible, so the in-call notification state is cleared
        // together with the notification removed above.
        CallStateManager.getsInstance().setIsNotified(false);

        EventBus.getDefault().register(this);
        // The event was posted as sticky before this activity started; for actions 96 and 120 it
        // is removed below, so a later creation does not act on it again.
        CallActionEvent event = EventBus.getDefault().getStickyEvent(CallActionEvent.class);

        mNeedPlayRingTone = false;
        // An outgoing call picks its engine by ratio except in debug builds, where the current
        // engine type is kept.
        if (event != null && event.action == 96 && event.isOut) {
            if (!Constants.isDebugBuild) {
                EngineTypeUtils.getInstance().setEngineFromRatio();
            }
        }

        // For an outgoing group call with invite type 2, groupExtraData is the Long group id; if
        // the main activity has a GroupStatus with an engine for that group, that engine overrides
        // the ratio choice made above.
        if (event != null
                && event.action == 96
                && event.isOut && event.isGroup
                && event.groupInviteType == 2) {
            MiVTalkMainActivity activity = MiVTalkMainActivity.getsInstance();
            if (activity != null) {
                Long groupId = (Long) event.groupExtraData;
                MiVTalkMainActivity.GroupStatus status = (MiVTalkMainActivity.GroupStatus) MiVTalkMainActivity.getsInstance().getGroupStatusMap().get(groupId);
                if (status != null && status.engine != null) {
                    EngineTypeUtils.getInstance().setEngineType(status.engine, 0);
                }
            }
        }

        // When checkEngineType returns false the current engine is destroyed, which makes the null
        // check below start a fresh one.
        if (!CallStateManager.getsInstance().checkEngineType()) {
            VoipLog.d(TAG, "checkEngineType failed, clear current engineAdapter");
            CallStateManager.getsInstance().destroyEngine();
        }
        if (CallStateManager.getsInstance().getEngineAdapter() == null) {
            // The config fetch runs on the pool and startEngine is called right away without
            // waiting for it.
            if (!EngineTypeUtils.getInstance().isAgora("")
                    && !VoipPreferenceUtils.getHasEngineConfig()) {
                ThreadPool.runOnPool(new Runnable() {
                    @Override
                    public void run() {
                        SignalSenderWorker.getInstance().miLinkGetConfigSync();
                    }
                });
            }
            CallStateManager.getsInstance().startEngine(this);
        }

        // A null event means nothing to show, so the else branch at the end finishes the activity.
        if (event != null) {
            if (event.action == 96) {
                CallStateManager.getsInstance().setFreeBtnStatus(false);

                mIsGroup = event.isGroup;
                EventBus.getDefault().removeStickyEvent(event);

                if (event.isOut) {
                    CallStateManager.getsInstance().setIsVideoMode(event.isVideo);
                    VoipLog.i(TAG, "start sending invite request to user");
                    if (mIsGroup) {
                        // Invite types 1 and 4 carry a List of users, and type 2 carries a Long
                        // group id; any other type sends no invite.
                        switch (event.groupInviteType) {
                            case 1:
                            case 4:
                                List userDatas = (List) event.groupExtraData;
                                MakeCallController.callToUsers(userDatas, event.groupInviteType, event.isVideo);
                                break;
                            case 2:
                                long groupID = (Long) event.groupExtraData;
                                MakeCallController.callToGroup(event.isVideo, groupID);
                                break;
                        }
                    } else {
                        // A single call looks the callee up only in the user cache by the event's
                        // uuid.
                        User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(event.uuid);
                        MakeCallController.sendInviteRequestToUser(user, event.isVideo, false);
                    }
                } else {
                    // Incoming call: no invite is sent, and the ring tone is allowed when the
                    // engine later asks to play tones.
                    mNeedPlayRingTone = true;
                }
            } else if (event.action == 120) {
                mIsGroup = event.isGroup;
                EventBus.getDefault().removeStickyEvent(event);
            } else {
                // Any action other than 96 or 120 ends the activity before the view and receivers
                // are set up; the return stops the rest of onCreate.
                finish();
                return;
            }

            // Hardware volume keys now adjust the voice-call stream; onDestroy sets it back to
            // STREAM_MUSIC.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

            mRoot = (ViewGroup) this.findViewById(2131165746);
            // Creation code is TYPE_RECREATE_AFTER_FINISH for action 120 and TYPE_CREATE_FOR_NEW_CALL
            // for action 96.
            if (event.action == 120) {
                addCallView(mIsGroup, BaseCallView.TYPE_RECREATE_AFTER_FINISH);
            } else {
                addCallView(mIsGroup, BaseCallView.TYPE_CREATE_FOR_NEW_CALL);
            }

            // Only created here; onResume registers it and onPause unregisters it.
            if (mReceiver == null) {
                mReceiver = new HomePressedReceiver();
                mReceiver.setOnHomePressedReceiver(this);
            }
            // The battery and "pop_up_action" receivers stay registered until onDestroy.
            mBatteryReceiver = new BatteryReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(mBatteryReceiver, intentFilter);

            mRemoteShareReceiver = new RemoteShareReceiver();
            IntentFilter myIntentFilter = new IntentFilter("pop_up_action");
            registerReceiver(mRemoteShareReceiver, myIntentFilter);

            StatisticsWorker.getsInstance().sendRealTimeCommand("commandAddTimes",
                    "ac_button_times",
                    "l1_app_active", 1L);
        } else {
            VoipLog.w(TAG, "onCreate() but CallActionEvent is null");
            finish();
        }
    }

    private void unlockScreen() {
        // Uses the KeyguardLock API to turn off the keyguard and adds window flags to dismiss it,
        // show over the lock screen, wake the screen and keep it on; onDestroy undoes each of
        // these steps.
        mKeyguardLock = ((KeyguardManager) GlobalData.app().getSystemService(GlobalData.app().KEYGUARD_SERVICE)).newKeyguardLock("");
        mKeyguardLock.disableKeyguard();
        final Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        VoipLog.v(TAG, "Execute unlock screen command!");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        VoipLog.i(TAG, "onNewIntent()");
        super.onNewIntent(intent);
        if (mCallView != null) {
            FloatSpeakingWindow.getInstance().removeFloatSpeakingView();
            FloatVideoWindow.getInstance().removeFloatVideoView();

            NotificationUtils.removeNotification(VTalkApplication.getInstance(), NotificationUtils.INCALL_NOTIFICATON_ID);
            CallStateManager.getsInstance().setIsNotified(false);

            mCallView.init();
        }
    }

    /**
     * Floating windows are removed first because the full-screen view takes over. If a view
     * already exists nothing new is created, so callers that switch view type (actions 123 and
     * 127) call removeCallView first.
     */
    private void addCallView(boolean isGroup, int creationMode) {
        FloatVideoWindow.getInstance().removeFloatVideoView();
        FloatSpeakingWindow.getInstance().removeFloatSpeakingView();

        if (mCallView == null) {
            if (!isGroup) {
                mCallView = new SingleCallView(this, null, creationMode);
            } else {
                mCallView = new GroupCallView(this, null, creationMode);
            }

            mRoot.addView(mCallView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    private void removeCallView() {
        if (mCallView != null) {
            // The view is detached before its onDestroy, and the field is then cleared so the next
            // addCallView can build a new one.
            mRoot.removeView(mCallView);
            mCallView.onDestroy();
            mCallView = null;
        }
    }

    @Override
    protected void onDestroy() {
        VoipLog.i(TAG, "onDestroy()");
        super.onDestroy();

        // Cancels a pending floating-window post so it cannot show a window after the activity is
        // gone.
        GlobalData.globalUIHandler.removeCallbacks(mShowFloatWindowRunnable);
        ScreenRecordManager.getsInstance().stopRecordProcess();

        if (mBatteryReceiver != null) {
            unregisterReceiver(mBatteryReceiver);
            mBatteryReceiver = null;
        }

        if (mRemoteShareReceiver != null) {
            unregisterReceiver(mRemoteShareReceiver);
            mRemoteShareReceiver = null;
        }

        removeCallView();
        // Restores the keyguard taken in unlockScreen and clears the four window flags it added.
        mKeyguardLock.reenableKeyguard();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        EventBus.getDefault().unregister(this);
        VoipMediaUtils.getInstance().closeMedia();

        // Clears the call-info event and restores the music volume stream that was changed in
        // onCreate.
        CallActionController.cancelCallInfoEvent();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void finish() {
        // The exit animation is set after super.finish so it applies to this activity's close
        // transition.
        super.finish();
        overridePendingTransition(0, 2130968577);
        VoipLog.i(TAG, "finish()");
    }

    @Override
    public void onBackPressed() {
        // The top back-stack fragment is asked first: it is popped unless it is a FragmentListener
        // whose onBackPressed returns true. Entries with an empty name are ignored, and with an
        // empty back stack the call view handles back.
        FragmentManager fm = getSupportFragmentManager();
        int size = fm.getBackStackEntryCount();
        if (size > 0) {
            BackStackEntry backEntry = fm.getBackStackEntryAt(size - 1);
            String fName = backEntry.getName();
            if (!TextUtils.isEmpty(fName)) {
                Fragment fragment = fm.findFragmentByTag(fName);
                if (fragment == null || !(fragment instanceof FragmentListener)
                        || !((FragmentListener) fragment).onBackPressed()) {
                    FragmentNaviUtils.popFragmentFromStack(this);
                }
            }
        } else {
            mCallView.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        VoipLog.i(TAG, "onPause()");
        super.onPause();
        // Marks the call UI as background and stops listening for home presses until the next
        // onResume.
        CallStateManager.getsInstance().setIsForeground(false);
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        StatisticUtils.recordPageEnd();
        if (mCallView != null) {
            mCallView.onPause();
        }
    }

    @Override
    protected void onResume() {
        VoipLog.i(TAG, "onResume()");
        super.onResume();
        CallStateManager.getsInstance().setIsForeground(true);
        // ACTION_CLOSE_SYSTEM_DIALOGS is sent when system dialogs are closed, for example on a
        // home key press; registering on each resume pairs with the unregister in onPause.
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mReceiver, homeFilter);

        StatisticUtils.recordPageStart(this, getClass().getName());
        if (mCallView != null) {
            // Cancels a floating-window post made by onStop that has not run yet.
            GlobalData.globalUIHandler.removeCallbacks(mShowFloatWindowRunnable);
            // The || short-circuits: if a video window was removed, no attempt is made to remove a
            // speaking window. The view is re-initialised only when a floating window was actually
            // removed or remote control is not idle.
            if (FloatVideoWindow.getInstance().removeFloatVideoView()
                    || FloatSpeakingWindow.getInstance().removeFloatSpeakingView()
                    || !RemoteControlManager.getInstance().isIdle()) {
                VoipLog.i(TAG, "onResume mCallView.init()");
                NotificationUtils.removeNotification(VTalkApplication.getInstance(), NotificationUtils.INCALL_NOTIFICATON_ID);
                CallStateManager.getsInstance().setIsNotified(false);

                mCallView.init();
            }

            mCallView.onResume();
        }
        // Records load time once per creation, from startTime in onCreate to the first onResume.
        if (!sLoadTimeRecorded){
            endTime = System.currentTimeMillis();
            StatisticUtils.recordCalculateEvent(null, pageName + "_loadTime", (int) (endTime - startTime));
            sLoadTimeRecorded = true;
        }

        VoipLog.i(TAG, "onResume() end");
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        if (mCallView != null) {
            mCallView.onFragmentResult(requestCode, resultCode, data);
        }
    }

    /**
     * Posted by onStop with a 1000 ms delay. It acts only if the call is busy, a view exists and
     * the device is not in controllee mode. It then shows the group or single notification and a
     * floating window, and sets the notified flag that onCreate, onNewIntent and onResume clear.
     */
    private class ShowFloatWindowRunnable implements Runnable {
        @Override
        public void run() {
            if (CallStateManager.getsInstance().isBusy() && mCallView != null && !RemoteControlManager.getInstance().isInControlleeMode()) {
                VoipLog.i(TAG, "showFloatWindow");

                if (mIsGroup) {
                    NotificationUtils.showGroupCallNotify(VTalkApplication.getInstance());
                } else {
                    NotificationUtils.showSingleCallNotify(VTalkApplication.getInstance());
                }

                // An audio call gets the speaking window unless in controller mode; video calls
                // and controller mode get the video window, so an audio call in controller mode
                // shows the video window.
                if (!CallStateManager.getsInstance().isVideo() && !RemoteControlManager.getInstance().isInControllerMode()) {
                    FloatSpeakingWindow.getInstance().showFloatSpeakingWindow();
                } else {
                    FloatVideoWindow.getInstance().showFloatVideoWindow();
                }

                CallStateManager.getsInstance().setIsNotified(true);
            }
        }
    }

    /**
     * Handles call actions on the main thread; actions not listed here are ignored.
     */
    public void onEventMainThread(CallActionEvent event) {
        if (event != null) {
            VoipLog.i(TAG, "onEventMainThread: CallActionEvent action=" + event.action);

            switch (event.action) {
                // Action 100 just closes the screen.
                case 100:
                    finish();
                    break;
                case 97:
                    // Action 97 closes the screen and keeps the call visible in a floating window
                    // chosen by video mode.
                    finish();
                    if (CallStateManager.getsInstance().isVideo()) {
                        FloatVideoWindow.getInstance().showFloatVideoWindow();
                    } else {
                        FloatSpeakingWindow.getInstance().showFloatSpeakingWindow();
                    }
                    break;
                case 123:
                    // Shows a cancelable progress dialog and waits 1 s off the UI thread. It then
                    // records the end-of-call stats and, unless the activity is finishing,
                    // restarts the engine and rebuilds the view as a group view with creation
                    // mode TYPE_CREATE_FOR_SINGLE_TO_GROUP.
                    final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        ProgressDialog mDialog;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();

                            mDialog = ProgressDialog.show(SingleCallActivity.this, "", getString(2131296986));
                            mDialog.setCancelable(true);
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // The 1 s pause runs off the UI thread; if interrupted it is
                                // logged and the task goes on to onPostExecute.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                VoipLog.e(TAG, e);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // The end-of-call stats are recorded even when the activity is
                            // finishing; each key is prefixed with the current engine type.
                            StatisticUtils.getInstance().addSuccessData(EngineTypeUtils.getInstance().getEngineType() + "call_normal_end", "call_factor");
                            StatisticUtils.getInstance().addSuccessData(EngineTypeUtils.getInstance().getEngineType() + "call_no_crash", "call_factor");
                            StatisticUtils.recordCountEvent(null, "call_no_crash_success_" + EngineTypeUtils.getInstance().getEngineType());
                            // Rebuilding is skipped once the activity is finishing, because the
                            // view and engine would be torn down in onDestroy anyway.
                            if (!isFinishing()) {
                                CallStateManager.getsInstance().startEngine(SingleCallActivity.this);
                                removeCallView();
                                addCallView(true, BaseCallView.TYPE_CREATE_FOR_SINGLE_TO_GROUP);
                            }

                            // The dialog is dismissed only while it is showing and the activity is
                            // not finishing.
                            if (mDialog != null && mDialog.isShowing() && !isFinishing()) {
                                mDialog.dismiss();
                            }
                            super.onPostExecute(aVoid);
                        }
                    };

                    AsyncTaskUtils.exe(task);
                    break;
                case 127:
                    // Action 127 restarts the engine, replaces the view with a group view, then
                    // moves the call state through GROUP_INVITING to GROUP_SPEAKING in that order.
                    CallStateManager.getsInstance().startEngine(this);
                    removeCallView();
                    addCallView(true, BaseCallView.TYPE_CREATE_FOR_NEW_CALL);
                    CallStateManager.getsInstance().setCallState(CallState.GROUP_INVITING);
                    CallStateManager.getsInstance().setCallState(CallState.GROUP_SPEAKING);
                    break;
                case 125:
                    // Action 125 hangs up through the view and counts it as a cancel for another
                    // reason; nothing happens without a view.
                    if (mCallView != null) {
                        VoipLog.i(TAG, "cancel for phone state is off hook");
                        StatisticUtils.recordCountEvent(null, "call_cancel_for_other");
                        mCallView.hangupCall();
                    }
                    break;
                case 136:
                    // Action 136 resets the engine first, then lets the view reset its own engine
                    // use.
                    CallStateManager.getsInstance().resetEngine(this);
                    if (mCallView != null) {
                        mCallView.resetMiEngine();
                    }
                    break;
            }
        }
    }

    /**
     * Action 0 shows the traffic monitor, 1 updates it with event.traffic and 2 hides it; other
     * actions and events with no view are ignored.
     */
    public void onEventMainThread(UpdateTrafficEvent event) {
        if (event != null && mCallView != null) {
            switch (event.action) {
                case 0:
                    mCallView.showMonitorTraffic();
                    break;
                case 1:
                    mCallView.updateTrafficInfo(event.traffic);
                    break;
                case 2:
                    mCallView.hideMonitorTraffic();
                    break;
            }
        }
    }

    /**
     * Permission failures are shown with this activity as the context.
     */
    public void onEventMainThread(final PermissionDialogEvent event) {
        if (event != null) {
            PermissionManager.notifyPermissionFailure(this, event.type);
        }
    }

    /**
     * Passes the message type and text on to ChatManager's dialog, with this activity as the
     * context.
     */
    public void onEventMainThread(final SendMsgDialogEvent event) {
        if (event != null) {
            ChatManager.showSendMsgDialog(this, event.type, event.message);
        }
    }

    public void onEventMainThread(final BlackListActionEvent event) {
        if (event != null) {
            // The dialog is shown only for a non-empty list; its message is the joined names
            // followed by a string resource.
            if (event.blackList != null && event.blackList.size() > 0) {
                V6AlertDialog.Builder builder = new V6AlertDialog.Builder(this);
                builder.setMessage(vuidsToString(event.blackList) + getResources().getString(2131296634));
                builder.setPositiveButton(2131296508, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button hangs up only when the event asks for it and a view
                        // still exists.
                        if (event.needHangUp && mCallView != null) {
                            VoipLog.i(TAG, "cancel for black list");
                            StatisticUtils.recordCountEvent(null, "call_cancel_for_other");
                            mCallView.hangupCall();
                        }
                    }
                });

                V6AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Only type 15 (TYPE_PLAY_TONE) is handled.
     */
    public void onEventMainThread(final MiEngineAdapter.ConferenceCallBackEvent event) {
        if (event != null) {
            switch (event.type) {
                case 15: {
                    VoipLog.i(TAG, "ConferenceCallBackEvent TYPE_PLAY_TONE");
                    MiEngineAdapter engineAdapter = CallStateManager.getsInstance().getEngineAdapter();
                    // The ring tone plays only if this activity was opened for an incoming call,
                    // an engine exists and the call state is ringing or group ringing.
                    if (needPlayRingTone() && engineAdapter != null) {
                        if (CallStateManager.getsInstance().isRinging() || CallStateManager.getsInstance().isGroupRinging()) {
                            engineAdapter.playRingTone();
                        }
                    }
                    // The waiting tone plays when it is needed and allowed; when it is not needed
                    // the flag is set false again.
                    if (CallStateManager.getsInstance().needPlayWaitingTone()) {
                        if (engineAdapter != null && CallStateManager.getsInstance().canPlayWaitingTone()) {
                            engineAdapter.playWaitingTone();
                        }
                    } else {
                        CallStateManager.getsInstance().setNeedPlayWaitingTone(false);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Each id is looked up in the user cache and ids with no user are skipped; names are formatted
     * and joined with "、". For users A and B the loop builds "A、B、", and the trailing separator is
     * cut to give "A、B". With no users found the result is empty.
     */
    private String vuidsToString(List<Long> vuids) {
        String result = "";
        if (vuids != null && vuids.size() > 0) {
            for (long vuid : vuids) {
                User user = UserCache.getInstance().getUserByVoipId(vuid);
                if (user != null) {
                    result = result + VTPhoneNumUtils.formatPhoneNum(user.getDisplayName()) + "、";
                }
            }
            if (result.length() > 0){
                result = result.substring(0, result.length() - 1);
            }
        }
        return result;
    }

    /**
     * Home presses need no action here; the receiver only requires a listener.
     */
    @Override
    public void onHomePressed() {
    }

    @Override
    public void onHomeLongPressed() {
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        final boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                result = CallStateManager.getsInstance().dispatchOnVolumeKeyDown(keyCode, event);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    protected void onStop() {
        VoipLog.i(TAG, "onStop()");
        super.onStop();
        if (mCallView != null) {
            // The view is told to stop before the floating-window post is scheduled.
            mCallView.onStop();
        }
        // Any earlier post is removed first so only one is pending; it fires after 1000 ms unless
        // onResume or onDestroy cancels it.
        GlobalData.globalUIHandler.removeCallbacks(mShowFloatWindowRunnable);
        GlobalData.globalUIHandler.postDelayed(mShowFloatWindowRunnable, 1000);
    }

    /**
     * Read by the TYPE_PLAY_TONE handler; true only for an incoming call created from action 96.
     */
    public boolean needPlayRingTone() {
        return mNeedPlayRingTone;
    }
}
