package com.mi.vtalk.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for Intent.ACTION_CLOSE_SYSTEM_DIALOGS; tells the listener when the system closes
 * its dialogs for the home key (short press) or the recent apps (long press).
 */
public class HomePressedReceiver extends BroadcastReceiver {

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    private OnHomePressedListener mListener;

    public void setOnHomePressedReceiver(OnHomePressedListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener == null || !Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
        if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
            mListener.onHomePressed();
        } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
            mListener.onHomeLongPressed();
        }
    }
}
