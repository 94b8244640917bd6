// Stand-in for the MiLink SDK's Application base: hands the application to the SDK.
package com.mi.milink.sdk.base;

import android.app.Application;
import android.content.Context;

import com.mi.milink.sdk.data.ClientAppInfo;

public abstract class BaseApplication extends Application {

    public abstract ClientAppInfo getClientAppInfo();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Global.init(this);
    }
}
