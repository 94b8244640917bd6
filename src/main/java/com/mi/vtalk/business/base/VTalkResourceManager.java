/*
 * Runs the account bootstrap at most once per process: it sets the log level, starts the thread
 * pool, initializes global data and the local account, and requests a pass token through the
 * service token when none is stored.
 */
package com.mi.vtalk.business.base;

import android.text.TextUtils;

import com.mi.vtalk.business.manager.UserLoginManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.Constants;
import com.mi.vtalk.log.VoipLog;

public class VTalkResourceManager {
    // 表征是否已初始化
    private static boolean hasInit = false;

    public static void initAccountInfo() {
        if (hasInit) {
            return;
        }
        initLogger();
        ThreadPool.startup();
        GlobalData.initialize(VTalkApplication.getInstance());
        VTAccountManager.getInstance().initMyAccount();

        // The flag is set only after the setup steps return, so a call that throws earlier leaves
        // it false and a later call repeats the whole setup.
        hasInit = true;
        if (TextUtils.isEmpty(VTAccountManager.getInstance().getPassToken())) {
            UserLoginManager.getPassTokenViaServiceToken();
        }

    }

    private static void initLogger() {
        if (Constants.isDebugBuild || Constants.isTestBuild || Constants.isRCBuild) {// debug, test or rc build
            VoipLog.setFileTraceLevel(63);
        } else {
            VoipLog.setFileTraceLevel(63);
        }
    }

}
