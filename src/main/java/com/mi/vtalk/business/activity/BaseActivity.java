package com.mi.vtalk.business.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.log.VoipLog;

import java.lang.reflect.Method;

/**
 * Base of the plain screens: slide animations, current-activity tracking, page statistics and
 * the status-bar helpers the other screens call.
 */
public abstract class BaseActivity extends Activity {

    /**
     * True on MIUI V6 and later with a translucent status bar (API 19+): content is laid out
     * under the status bar and title bars push themselves down by its height.
     */
    public static final boolean isMIUIV6 = Build.VERSION.SDK_INT >= 19 && miuiVersionCode() >= 4;

    private static int miuiVersionCode() {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            String code = (String) get.invoke(null, "ro.miui.ui.version.code", "");
            return code == null || code.length() == 0 ? -1 : Integer.parseInt(code.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.overridePendingTransition(R.anim.slide_from_right, 0);
        super.onCreate(savedInstanceState);
        VoipLog.v(getTag() + " onCreate");
        if (isMIUIV6 && isDoSetStausBar()) {
            setTranslucentStatus(this, true);
        }
    }

    /** Name of the screen in the log. */
    protected String getTag() {
        return getClass().getSimpleName();
    }

    /**
     * @return true: 做设定状态栏操作
     */
    protected boolean isDoSetStausBar() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        VoipLog.v(getTag() + " onResume");
        VTalkApplication.getInstance().setCurrentActivity(this);
        StatisticUtils.recordPageStart(this, this.getClass().getName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        VoipLog.v(getTag() + " onPause");
        VTalkApplication.getInstance().setCurrentActivity(null);
        StatisticUtils.recordPageEnd();
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        if (isDoSetStausBar() && isMIUIV6) {
            view.setFitsSystemWindows(true);
        }
        super.setContentView(view);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.slide_to_right);
    }

    /** Lays the window under (on) or below (off) the status bar. */
    public static void setTranslucentStatus(Activity activity, boolean on) {
        if (activity == null || Build.VERSION.SDK_INT < 19) {
            return;
        }
        Window win = activity.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        if (on) {
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        win.setAttributes(params);
    }

    /**
     * Paints the status bar in the given colour; darkIcon shows dark icons and text on it.
     */
    public static void setStatusBar(Activity activity, int color, boolean darkIcon) {
        if (activity == null || Build.VERSION.SDK_INT < 21) {
            return;
        }
        Window win = activity.getWindow();
        win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        win.setStatusBarColor(color);
        setDarkIcon(win, darkIcon);
    }

    /** The default bar: white with dark icons. */
    public static void setStatusBar(Activity activity) {
        setStatusBar(activity, Color.WHITE, true);
    }

    /**
     * isProfile: the light bar of the normal screens (white, content below it); false leaves a
     * transparent bar over full-screen content such as a call. darkIcon as in setStatusBar.
     */
    public static void setStatusBarOfProfile(Activity activity, boolean isProfile, boolean darkIcon) {
        if (activity == null) {
            return;
        }
        if (isProfile) {
            setStatusBar(activity, Color.WHITE, darkIcon);
        } else if (Build.VERSION.SDK_INT >= 21) {
            // keeps the content under the bar
            setTranslucentStatus(activity, true);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            setDarkIcon(activity.getWindow(), darkIcon);
        }
    }

    /**
     * isDefault true restores the normal light bar; false switches to the dark bar that the
     * full-screen, dark screens use while they are shown.
     */
    public static void setStatusColor(Activity activity, boolean isDefault) {
        if (isDefault) {
            setStatusBar(activity, Color.WHITE, true);
        } else {
            setStatusBar(activity, Color.BLACK, false);
        }
    }

    private static void setDarkIcon(Window win, boolean darkIcon) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        View decor = win.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (darkIcon) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
