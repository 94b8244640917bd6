// Stand-in for the crash-report SDK Crasheye (com.xsj.crasheye): no crash is caught or reported
// here; the settings are only kept.
package com.xsj.crasheye;

import android.content.Context;

public class Crasheye {
    /** Called when a native crash has been caught. */
    public interface NDKExceptionCallback {
        void execute();
    }

    private static String sChannelId;
    private static String sUserIdentifier;
    private static NDKExceptionCallback sNDKExceptionCallback;

    public static void initWithNativeHandle(Context context, String appKey) {
    }

    public static void setChannelID(String channelId) {
        sChannelId = channelId;
    }

    public static void setUserIdentifier(String userIdentifier) {
        sUserIdentifier = userIdentifier;
    }

    public static void setNDKExceptionCallback(NDKExceptionCallback callback) {
        sNDKExceptionCallback = callback;
    }
}
