/*
 * Tracks the MiLink connection state as one shared instance and reacts when it changes. The SDK
 * calls the three state callbacks. Each stores a state code, posts a MilinkStatusChangeEvent on
 * the default EventBus and, when the code is 2 (what isConnected treats as connected), schedules a
 * delayed sync. Server state updates also tell registered listeners onMLinkConnect or
 * onMLinkDisconnect. The sync runs on the worker handler one second later. It sends a batch of
 * catch-up requests only if the adapter still reports state 2 and the account is logged in with a
 * positive voip id.
 */
package com.mi.vtalk.milinkclient;

import com.mi.milink.sdk.client.MiLinkObserver;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.manager.GroupSettingManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.chat.ChatManager;
import com.mi.vtalk.contacts.ContactPullManager;
import com.mi.vtalk.contacts.ContactsManager;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.signal.SignalSenderWorker;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MLinkStatusObserver extends MiLinkObserver {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and the private
     * constructor runs once.
     */
    private static MLinkStatusObserver sInstance = new MLinkStatusObserver();

    public static MLinkStatusObserver getInstance() {
        return sInstance;
    }

    /**
     * Last state code seen from any callback; it is 0 until the first callback, and
     * onLoginStateUpdate turns anything other than 2 into 0.
     */
    private int mCurrentState;
    /**
     * Notified only by onServerStateUpdate; addMLinkStatusListener refuses duplicates.
     */
    private List<MLinkStatusListener> mListeners = new ArrayList<>();
    /**
     * Wall-clock time of the last sync batch that actually went out.
     */
    private long mLastSyncTime = 0;


    /**
     * Posted by sync() with a one-second delay; it rechecks the state through the adapter rather
     * than mCurrentState, since the connection may have changed during the delay.
     */
    private Runnable mSyncRunnable = new Runnable() {
        @Override
        public void run() {
            VoipLog.v("MLinkStatusObserver syncRunnable");
            if (MiLinkClientAdapter.getsInstance().getMiLinkConnectState() == 2) {
                VoipLog.v("MLinkStatusObserver", "Sync start running");
                // Requests go out only for a logged-in account with a positive voip id; otherwise
                // mLastSyncTime is left unchanged.
                if (VTAccountManager.getInstance().getVoipIdAsLong() > 0 && MiLinkClientAdapter.getsInstance().isMiLinkLogined()) {
                    SignalSenderWorker.getInstance().sendSyncRequest();
                    ChatManager.getInstance().sendSyncUnreadThreadRequestAsync(2, false);
                    ChatManager.getInstance().sendSyncUnreadThreadRequestAsync(0, false);
                    ContactsManager.getInstance().checkNeedUpload();
                    ContactPullManager.getInstance().pull();
                    GroupSettingManager.queryDeltaGroupInfo();
                    mLastSyncTime = System.currentTimeMillis();
                }

            }
        }
    };

    public boolean isConnected() {
        return mCurrentState == 2;
    }

    private MLinkStatusObserver() {
        mCurrentState = 0;
    }

    public void addMLinkStatusListener(MLinkStatusListener lintener) {
        if (!mListeners.contains(lintener)) {
            mListeners.add(lintener);
        }
    }

    public void removeMLinkStatusListener(MLinkStatusListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    @Override
    public void onSuicideTime(int i) {

    }

    @Override
    public void onInternalError(int i, String s) {

    }

    @Override
    public void onServiceConnected(long timePoint) {
        VoipLog.v("MLinkStatusObserver onServiceConnected, timePoint=" + timePoint);
        // The state is read from the adapter because this callback carries only a time point.
        mCurrentState = MiLinkClientAdapter.getsInstance().getMiLinkConnectState();
        EventBus.getDefault().post(new VtalkEvent.MilinkStatusChangeEvent());
        if (mCurrentState == 2) {
            sync();
        }

    }

    @Override
    public void onServerStateUpdate(int oldState, int newState) {
        VoipLog.v("MLinkStatusObserver onServerStateUpdate, oldState=" + oldState + ", newState=" + newState);
        // newState is stored exactly as given, unlike onLoginStateUpdate, so any code other than 2
        // is kept as is.
        mCurrentState = newState;
        if (mCurrentState == 2) {
            sync();
        }
        EventBus.getDefault().post(new VtalkEvent.MilinkStatusChangeEvent());
        // Every state other than 2, including intermediate ones, is reported to listeners as a
        // disconnect.
        if (newState == 2) {
            for (MLinkStatusListener listener : mListeners) {
                listener.onMLinkConnect();
            }
        } else {
            for (MLinkStatusListener listener : mListeners) {
                listener.onMLinkDisconnect();
            }
        }
    }

    @Override
    public void onLoginStateUpdate(int state) {
        VoipLog.v("MLinkStatusObserver onLoginStateUpdate ,state=" + state);
        // Login state 2 maps to connected; every other login state resets to 0, so isConnected
        // then returns false.
        if(state == 2){
            mCurrentState = 2;
        }else{
            mCurrentState = 0;
        }
        EventBus.getDefault().post(new VtalkEvent.MilinkStatusChangeEvent());
        if(mCurrentState == 2){
            sync();
        }
    }

    /**
     * Repeated calls collapse into one run: calls at 0 ms, 300 ms and 800 ms leave a single
     * pending run at 1800 ms, because each call removes the earlier post before posting again.
     */
    private void sync() {
        VoipLog.v("MLinkStatusObserver sync");
        //避免连续多次执行sync，这里进行了delay操作
        ThreadPool.getWorkerHandler().removeCallbacks(mSyncRunnable);
        ThreadPool.getWorkerHandler().postDelayed(mSyncRunnable, 1000);
    }

    public interface MLinkStatusListener {
        void onMLinkConnect();
        void onMLinkDisconnect();
    }

}
