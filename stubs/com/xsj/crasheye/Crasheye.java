// Stand-in for the crash-report SDK Crasheye (com.xsj.crasheye): no crash is caught or reported
// here, and the settings are not kept.
package com.xsj.crasheye;

import android.content.Context;

public class Crasheye {
    /** Called when a native crash has been caught. */
    public interface NDKExceptionCallback {
        void execute();
    }

    public static void initWithNativeHandle(Context context, String appKey) {
    }

    public static void setChannelID(String channelId) {
    }

    public static void setUserIdentifier(String userIdentifier) {
    }

    public static void setNDKExceptionCallback(NDKExceptionCallback callback) {
    }
}
