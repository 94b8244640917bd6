// Stand-in for the MiLink SDK's global holder of the application context.
package com.mi.milink.sdk.base;

import android.content.Context;

import com.mi.milink.sdk.data.ClientAppInfo;

public class Global {

    private static Context sContext;
    private static ClientAppInfo sClientAppInfo;

    public static Context getContext() {
        return sContext;
    }

    public static void init(Context context) {
        sContext = context;
    }

    /** The app info of the BaseApplication, asked for once; null for other applications. */
    public static synchronized ClientAppInfo getClientAppInfo() {
        if (sClientAppInfo == null && sContext instanceof BaseApplication) {
            sClientAppInfo = ((BaseApplication) sContext).getClientAppInfo();
        }
        return sClientAppInfo;
    }
}
