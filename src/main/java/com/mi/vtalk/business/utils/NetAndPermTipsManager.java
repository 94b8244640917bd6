/*
 * Shows a single tips bar that warns about missing permissions, no network or a lost server link,
 * with a tap action for each case. NetworkStatusManager and updateStatusWithStateCheck post
 * ACTION_UPDATE to mHandler, and updateTipsStatus then picks the highest-priority problem.
 * Permission tips show at once, while network and server tips go through a delayed ACTION_SHOW
 * message. mIsTipsShow gates both the immediate path and delayed messages at delivery. TipsBar
 * wraps the view with fade animations, and startListen and stopListen forward to the network
 * monitor.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;

public class NetAndPermTipsManager {

    private static final String TAG = "NetAndPermTipsManager";

    private Context mContext = null;

    private NetworkStatusManager mNetworkStatusManager = null;
    
    private boolean mIsTipsShow = true; // flag to allow or block showing tips

    /**
     * A Handler built without a Looper binds to the creating thread's looper, so all tip changes
     * run there. Being a field, it already exists when the constructor hands it to
     * NetworkStatusManager.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_SHOW:
                {
                    // The flag is checked again on delivery because hide may have been called
                    // after the message was queued.
                    if (mIsTipsShow) {
                        TipsMessage message = (TipsMessage)msg.obj;
                        mTipsBar.setText(message.text);
                        mTipsBar.setClickRunnable(message.clickRunnable);
                        mTipsBar.show();
                    }
                }
                    break;
                // NetworkStatusManager posts ACTION_UPDATE.
                case ACTION_UPDATE:
                    updateTipsStatus();
            }
        }
    };

    public static final int ACTION_UPDATE = 1;

    /**
     * Code for the delayed show; only delayShow sends it and clearShowAction removes it.
     */
    private static final int ACTION_SHOW = 2;

    /**
     * data structure of show action
     */
    private static class TipsMessage {
        public String text;
        public Runnable clickRunnable;

        public TipsMessage(String text, Runnable runnable) {
            this.text = text;
            this.clickRunnable = runnable;
        }
    }

    private class TipsBar {

        private LinearLayout mLinearLayout = null;
        private TextView mTextView = null;

        private Animation mAnimationFadeIn = null;
        private Animation mAnimationFadeOut = null;

        /**
         * Action for the current tip, replaced on each show; a tap with none set does nothing.
         */
        private Runnable mClickRunnbale = null;

        public TipsBar(View rootView, int linearLayoutId, int textViewId) {
            mLinearLayout = (LinearLayout)rootView.findViewById(linearLayoutId);
            mTextView = (TextView)mLinearLayout.findViewById(textViewId);

            // The animations load through mContext, so the outer constructor must assign it before
            // creating the bar.
            mAnimationFadeIn = AnimationUtils.loadAnimation(mContext, 2130968585);
            mAnimationFadeOut = AnimationUtils.loadAnimation(mContext, 2130968586);

            // Fade-out leaves the view visible until the animation ends; this listener then sets
            // it GONE.
            mAnimationFadeOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    VoipLog.d(TAG, "TipsBar onAnimationStart");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mLinearLayout.setVisibility(View.GONE);
                    VoipLog.d(TAG, "TipsBar onAnimationEnd");
                }
            });
        }

        public void setText(String text) {
            mTextView.setText(text);
        }

        public void setOnClickListener(View.OnClickListener clickListener) {
            mLinearLayout.setOnClickListener(clickListener);
        }

        public void show() {
            // Acts only from GONE, so repeated shows do not restart the fade-in; a bar still
            // fading out is VISIBLE, so show leaves it to finish hiding.
            if (mLinearLayout.getVisibility() == View.GONE) {
                VoipLog.d(TAG, "show tips bar with animation");
                mLinearLayout.setVisibility(View.VISIBLE);
                mLinearLayout.startAnimation(mAnimationFadeIn);
            }
        }

        public void hide() {
            // A bar already GONE is left alone; a visible one, even mid fade-out, starts the
            // fade-out again.
            if (mLinearLayout.getVisibility() == View.VISIBLE) {
                VoipLog.d(TAG, "hide tips bar with animation");
                mLinearLayout.startAnimation(mAnimationFadeOut);
            }
        }

        public void setClickRunnable(Runnable runnable) {
            mClickRunnbale = runnable;
        }

        public void onClick() {
            if (mClickRunnbale != null) {
                mClickRunnbale.run();
            }
        }
        
        /**
         * Hides with no animation and keeps the click action.
         */
        public void hideDirect() {
            mLinearLayout.setVisibility(View.GONE);
        }
    }

    private TipsBar mTipsBar = null;

    public NetAndPermTipsManager(Context context, View rootView) {
        mContext = context;
        mNetworkStatusManager = new NetworkStatusManager(mContext, mHandler);

        mTipsBar = new TipsBar(rootView, 2131165777, 2131165778);
        // The layout's click goes through TipsBar.onClick, so the action can change per tip
        // without registering a new listener.
        mTipsBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTipsBar.onClick();
            }
        });
    }

    public void startListen() {
        VoipLog.d(TAG, "startListen");
        mNetworkStatusManager.startListen();
    }

    public void stopListen() {
        VoipLog.d(TAG, "stopListen");
        mNetworkStatusManager.stopListen();
        // The monitor stops posting updates, and the bar disappears without animation.
        mTipsBar.hideDirect();
    }
    
    public void hide() {
        VoipLog.d(TAG, "hide, set mIsTipsShow to false");
        // Blocks updateTipsStatus and queued ACTION_SHOW messages until show is called.
        mIsTipsShow = false;
        mTipsBar.hideDirect();
    }
    
    public void show() {
        VoipLog.d(TAG, "show, set mIsTipsShow to true");
        mIsTipsShow = true;
        // Re-evaluates right away so a current problem reappears without waiting for the next
        // broadcast.
        updateTipsStatus();
    }

    private void delayShow(String text, int delayMillis, Runnable clickRunnable) {
        // Only one show is pending at a time. Each call restarts the delay, so a tip appears only
        // if no other update arrives within that delay.
        clearShowAction();
        TipsMessage message = new TipsMessage(text, clickRunnable);
        Message msg = mHandler.obtainMessage(ACTION_SHOW, message);
        mHandler.sendMessageDelayed(msg, delayMillis);
    }

    private void clearShowAction() {
        mHandler.removeMessages(ACTION_SHOW);
    }

    public void updateStatusWithStateCheck() {
        // Refreshes permission state first so the queued update reads current results.
        PermissionManager.getInstance().checkAllPermissionItems(mContext);
        mHandler.sendEmptyMessage(ACTION_UPDATE);
    }

    private void updateTipsStatus() {
        // Priority order is permissions first, then no network after 1000 ms, then a lost server
        // link after 5000 ms. Otherwise any pending show is dropped and the bar fades out.
        if (mIsTipsShow) {
            if (!PermissionManager.getInstance().isAllAvailable()) {
                mTipsBar.setText(PermissionManager.getInstance().getPermissionTips());
                mTipsBar.setClickRunnable(new Runnable() {
                    @Override
                    public void run() {
                        PermissionManager.startPermissionManager(mContext);
                    }
                });
                mTipsBar.show();
            } else if (mNetworkStatusManager.isNetworkNotAvailable()) {
                delayShow(GlobalData.app().getString(
                        2131296722), 1000, new Runnable() {
                    @Override
                    public void run() {
                        startNetworkManager(mContext);
                    }
                });
            } else if (mNetworkStatusManager.isServerBad()) {
                delayShow(GlobalData.app().getString(
                        2131296719), 5000, new Runnable() {
                    @Override
                    public void run() {
                        MiLinkClientAdapter.getsInstance().forceReconnet();
                    }
                });
            } else {
                clearShowAction();
                mTipsBar.hide();
            }
        }
    }

    /**
     * Tries wireless, then Wi‑Fi, then data roaming settings, launching the first intent that
     * resolves to an activity; if none resolves it only logs an error.
     */
    public static void startNetworkManager(Context context) {
        PackageManager packageManager = context.getPackageManager();
        VoipLog.d(TAG, "call startNetworkManager");
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .size() > 0) {
            context.startActivity(intent);
        } else {
            VoipLog.w(TAG, "intent not available: ACTION_WIRELESS_SETTINGS");
            intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    .size() > 0) {
                context.startActivity(intent);
            } else {
                VoipLog.w(TAG, "intent not available: ACTION_WIFI_SETTINGS");
                intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        .size() > 0) {
                    context.startActivity(intent);
                } else {
                    VoipLog.w(TAG, "intent not available: ACTION_DATA_ROAMING_SETTINGS");
                    VoipLog.e(TAG, "call startNetworkManager failed");
                }
            }
        }
    }
}
