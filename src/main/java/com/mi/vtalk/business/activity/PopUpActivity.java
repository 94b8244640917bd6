/*
 * Shows a remote-control prompt whose text depends on whether remote sharing is already active.
 * When it is not, screen actions are forbidden while the prompt is up. In that case the warning
 * tip is appended in red, and onDestroy lifts the ban if sharing is still off. "Continue" only
 * closes. "End" removes the floating control window, resumes the call fragment and ends sharing.
 * The prompt also closes when paused or on a CallActionEvent with action 100.
 */
package com.mi.vtalk.business.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.manager.ScreenControlManager;
import com.mi.vtalk.business.view.FloatRemoteControlWindow;
import com.mi.vtalk.controller.CallActionController;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.controller.RemoteControlManager;

import de.greenrobot.event.EventBus;

public class PopUpActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);

        setContentView(R.layout.pop_up_tip);
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        TextView messageTv = (TextView) findViewById(R.id.tv_message);
        TextView endTv = (TextView) findViewById(R.id.btn_end_control);

        if (RemoteControlManager.getInstance().isRemoteSharing()) {
            titleTv.setText(R.string.remote_control_is_on_end);
            messageTv.setText(R.string.remote_control_is_on_end_message);
            endTv.setText(R.string.remote_control_is_on_end_end);
        } else {
            titleTv.setText(R.string.remote_control_is_on_share);
            ScreenControlManager.getsInstance().setIsActionForbidden(true);
            messageTv.setText(R.string.remote_control_is_on_share_message);
            SpannableString messageTips = new SpannableString(getString(R.string.remote_control_is_on_message_tip));
            // The whole tip is coloured red, from index 0 to its full length.
            messageTips.setSpan(new ForegroundColorSpan(Color.RED), 0, messageTips.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            messageTv.append("\n");
            messageTv.append("\n");
            messageTv.append(messageTips);
            endTv.setText(R.string.remote_control_is_on_end_refuse);
        }
        endTv.setOnClickListener(this);

        TextView continueTv = (TextView) findViewById(R.id.btn_continue);
        continueTv.setOnClickListener(this);
    }

    @Override
    protected String getTag() {
        return "PopUpActivity";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_continue:
                finish();
                break;
            case R.id.btn_end_control:
                // The call fragment is resumed before sharing is ended, then the prompt closes.
                FloatRemoteControlWindow.getInstance().removeFloatControlView();
                MakeCallController.resumeCallFragment();
                CallActionController.onActionEndSharing(false);
                finish();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means the prompt never survives leaving the foreground.
        finish();
    }

    public void onEventMainThread(CallActionController.CallActionEvent event) {
        if (event != null) {
            switch (event.action) {
                case 100:
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Sharing state is read again at destroy time. The action ban set in onCreate is lifted
        // only if sharing is still off, so a session that started meanwhile keeps it.
        if (!RemoteControlManager.getInstance().isRemoteSharing()) {
            ScreenControlManager.getsInstance().setIsActionForbidden(false);
        }
    }
}
