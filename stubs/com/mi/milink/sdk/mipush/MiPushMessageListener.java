// Stand-in for the MiLink SDK's MiPush callback (offline pushes relayed by the SDK).
package com.mi.milink.sdk.mipush;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushMessage;

public interface MiPushMessageListener {

    void onReceivePassThroughMessage(Context context, MiPushMessage message);

    void onNotificationMessageClicked(Context context, MiPushMessage message);

    void onNotificationMessageArrived(Context context, MiPushMessage message);
}
