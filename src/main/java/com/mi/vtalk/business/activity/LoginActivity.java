/*
 * Runs the login flow inside one content container. On create it shows either a beginner guide or
 * the ticket-fetching fragment, depending on VersionCheckManager. When the guide finishes, a
 * GuideFinishedEvent arrives over EventBus and the ticket fragment is added. UserLoginManager
 * reports success through the delegate callbacks, which leads to loginFinished(). That method
 * either starts the avatar screen (request code 1), whose result then opens the main activity, or
 * opens the main activity directly. The EventBus registration made in onCreate is released in
 * onDestroy.
 */
package com.mi.vtalk.business.activity;

import android.content.Intent;
import android.os.Bundle;

import com.mi.vtalk.R;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.event.GuideFinishedEvent;
import com.mi.vtalk.business.fragment.BeginnerGuideFragment;
import com.mi.vtalk.business.fragment.GetVoipTicketFragment;
import com.mi.vtalk.business.manager.UserLoginManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.manager.VersionCheckManager;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.log.VoipLog;

import de.greenrobot.event.EventBus;

public class LoginActivity extends BaseFragmentActivity implements UserLoginManager.LoginHostDelegate{
    private final String TAG = "LoginActivity";
    /**
     * Set only when the ticket fragment is added, either in onCreate or after the guide event, so
     * it stays null while the guide is on screen.
     */
    private GetVoipTicketFragment getVoipTicketFragment;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        if (VersionCheckManager.isShowGuidePages()) {
            FragmentNaviUtils.addFragment(this, android.R.id.content, BeginnerGuideFragment.class, null, false, false, true);
        } else {
            getVoipTicketFragment = (GetVoipTicketFragment)FragmentNaviUtils.addFragment(this, android.R.id.content, GetVoipTicketFragment.class, null, false, false, true);
        }
        EventBus.getDefault().register(this);
    }

    @Override
    public void onBackPressed() {
        // With fragments on the back stack, the default handling pops one. Otherwise the task is
        // sent to the background instead of finishing, so the login screen survives.
        if(getSupportFragmentManager().getBackStackEntryCount() >= 1) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    public void loginFinished() {
        // Request code 1 is what onActivityResult uses to know the avatar screen has returned.
        if(VTAccountManager.getInstance().needSetAvatar()) {
            Intent intent = new Intent(this, SetAvatarActivity.class);
            startActivityForResult(intent, 1);
        } else {
            launchMainActivity();
        }
    }

    private void launchMainActivity() {
        Intent activeIntent = new Intent(this, MiVTalkMainActivity.class);
        // The main activity starts with the "open_from_login" extra and a clear-task flag, and
        // this activity finishes so it leaves the history.
        activeIntent.putExtra("open_from_login", true);
        activeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(activeIntent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 opens the main activity for any result code, including a cancelled avatar screen.
        // Code 2 is forwarded only if the ticket fragment exists; any other code is ignored.
        if(requestCode == 1) {
            launchMainActivity();
        }
        else if(requestCode == 2 && getVoipTicketFragment != null) {
            getVoipTicketFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onTaskStart(UserLoginManager.UserLoginStatus userLoginStatus) {

    }

    @Override
    public void onTaskProcessing(UserLoginManager.UserLoginStatus userLoginStatus, int countDown) {

    }

    @Override
    public void onTaskExecuteFailed(UserLoginManager.UserLoginStatus userLoginStatus, Object obj) {
        if (!isFinishing()) {
        }
    }

    @Override
    public void onTaskExecuteSuccess(UserLoginManager.UserLoginStatus userLoginStatus, Object obj) {
        // Skipped while the activity is finishing, so no new activity is started from a closing
        // one.
        if (!isFinishing()) {
            VoipLog.v(TAG, "Activate voip with MX info.");
            loginFinished();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.setStatusBarOfProfile(this, true, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(GuideFinishedEvent event) {
        getVoipTicketFragment = (GetVoipTicketFragment)FragmentNaviUtils.addFragment(this, android.R.id.content, GetVoipTicketFragment.class, null, false, false, true);
    }
}
