/*
 * Shows a full-screen user agreement, only when ReleaseChannelUtils.isMIUICTAPkg() holds and the
 * user has not accepted it or chosen "never show". checkNeedShowUserProtocal decides whether to
 * launch it. Static flags plus GlobalData.sHasShowUserProtocal stop repeat launches within the
 * process. Accepting saves the checkbox state, opens LoginActivity and initializes the record
 * tools on a pool thread. Cancelling posts a KillProcessEvent. Pressing back twice within 2 s
 * sends the task to the background.
 */
package com.mi.vtalk.business.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.utils.MLLinkMovementMethod;
import com.mi.vtalk.business.utils.MLLinkify;
import com.mi.vtalk.business.utils.ReleaseChannelUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.view.MLTextView;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.preference.PreferenceUtils;

import de.greenrobot.event.EventBus;

public class UserProtocalAlertActivity extends BaseActivity {
    /**
     * In-memory copy of the saved preference; once it is true, checkNeedShowUserProtocal returns
     * false without reading preferences.
     */
    private static boolean sNeverShowUserProtocal = false;

    /**
     * Set when OK is tapped and kept for the life of the process.
     */
    private static boolean sHasRead = false;

    private CheckedTextView mNeverShowCb;

    /**
     * Starts at 0, so the first back press always shows the toast.
     */
    private long mLastPressBackTime;

    private final String TAG = "UserProtocalAlertActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.user_protocal_alert);

        TextView messageTv = (TextView) findViewById(R.id.message);
        MLLinkify.addLinks(messageTv, 31);
        messageTv.setMovementMethod(MLLinkMovementMethod.getInstance());

        mNeverShowCb = (CheckedTextView) findViewById(R.id.never_show_again);
        // The box starts checked, so accepting without touching it stores "never show" as true.
        mNeverShowCb.setChecked(true);
        mNeverShowCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNeverShowCb.setChecked(!mNeverShowCb.isChecked());
            }
        });

        MLTextView cancel = (MLTextView) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks a subscriber of this event to kill the process, then closes the screen.
                EventBus.getDefault().post(new VtalkEvent.KillProcessEvent());
                finish();
            }
        });

        MLTextView okBtn = (MLTextView) findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The preference is written first so the choice survives a restart; the static
                // copy then spares later checks the read.
                PreferenceUtils.setSettingBoolean(UserProtocalAlertActivity.this, "key_never_show_user_protocal", mNeverShowCb.isChecked());
                sNeverShowUserProtocal = mNeverShowCb.isChecked();
                sHasRead = true;
                finish();
                Intent i = new Intent();
                i.setClass(UserProtocalAlertActivity.this, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                // initRecordTools runs on a pool thread, off the UI thread.
                ThreadPool.runOnPool(new Runnable() {
                    @Override
                    public void run() {
                        VTalkApplication.initRecordTools();
                    }
                });
            }
        });
    }

    @Override
    protected String getTag() {
        return "UserProtocalAlertActivity";
    }

    public static boolean checkNeedShowUserProtocal(Context ctx) {
        // The cheap in-memory checks short-circuit, so the preference is only read when all of
        // them pass.
        if (ReleaseChannelUtils.isMIUICTAPkg() && !sNeverShowUserProtocal && !sHasRead && !GlobalData.sHasShowUserProtocal) {
            sNeverShowUserProtocal = PreferenceUtils.getSettingBoolean(GlobalData.app(), "key_never_show_user_protocal", false);
            if (!sNeverShowUserProtocal && !sHasRead) {
                Intent i = new Intent();
                i.setClass(ctx, UserProtocalAlertActivity.class);
                ctx.startActivity(i);
                // Blocks a second launch until this activity's onDestroy resets the flag.
                GlobalData.sHasShowUserProtocal = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Example: presses at 10000 ms and 11500 ms are 1500 ms apart, under 2000, so the task
        // moves back. Presses at 10000 ms and 12500 ms show the toast again and reset the
        // timestamp.
        if (System.currentTimeMillis() - mLastPressBackTime < 2000) {
            moveTaskToBack(true);
        } else {
            mLastPressBackTime = System.currentTimeMillis();
            ToastUtils.showToast(this, R.string.click_twice_back_to_exit);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets a later check show the agreement again, for example after the user cancels without
        // accepting.
        GlobalData.sHasShowUserProtocal = false;
    }
}
