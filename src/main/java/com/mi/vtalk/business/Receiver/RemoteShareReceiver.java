/*
 * Opens PopUpActivity when a "pop_up_action" broadcast arrives.
 */
package com.mi.vtalk.business.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mi.vtalk.business.activity.PopUpActivity;

public class RemoteShareReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("pop_up_action")) {
            Intent intent1 = new Intent();
            intent1.setClass(context, PopUpActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent1);
        }

    }
}
