/*
 * Shows the system account's ID and avatar and signs on with that account. A tap runs the sign-on
 * in an AsyncTask while a CountDownTimer cycles the button text through four frames. The switch
 * button opens SignInActivity instead. A broadcast with action "action_finish_sign_in_activity"
 * closes this screen. The same action string goes to VoipSignInOrOnHelper after a successful
 * sign-on, and the receiver registered in onCreate is unregistered in onDestroy.
 */
package com.mi.vtalk.business.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.vtalk.R;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.AvatarUtils;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.business.utils.VoipSignInOrOnHelper;

@Deprecated
public class SystemSignOnActivity extends BaseLoginActivity {
    private static final String TAG = SystemSignOnActivity.class.getSimpleName();

    private TextView mSignOnButton;
    private TextView mSwitchButton;
    private ImageView mAvatar;
    private TextView mAboutAccount;
    /**
     * A new timer is built for each sign-on attempt. It is started in onPreExecute and cancelled
     * in onPostExecute, so it only lives while a task is running.
     */
    private CountDownTimer mTimer;

    /**
     * Finishes this activity when the finish broadcast arrives, which lets the later sign-in flow
     * close this screen from elsewhere.
     */
    private BroadcastReceiver mFinishBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SystemSignOnActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_sign_on_activity);
        configViews();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_finish_sign_in_activity");
        registerReceiver(mFinishBroadcastReceiver, intentFilter);
    }

    private void configViews() {
        mAboutAccount = (TextView) this.findViewById(R.id.about_account);
        mAboutAccount.setText(getString(R.string.about_account,
                VTAccountManager.getInstance().getSystemMiId()));
        mSignOnButton = (TextView) this.findViewById(R.id.sign_system_on_button);
        mSignOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons stay disabled while the task runs, so a second tap can't start a
                // parallel sign-on or switch screens mid-attempt. onPostExecute re-enables both
                // buttons whether the sign-on succeeds or fails.
                mSignOnButton.setEnabled(false);
                mSwitchButton.setEnabled(false);
                startSignOnTask();
            }
        });

        // This lookup comes after the sign-on listener is set, which is fine because that listener
        // only runs on a click after configViews has returned.
        mSwitchButton = (TextView) this.findViewById(R.id.exchange_id_tip);
        mSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SystemSignOnActivity.this, SignInActivity.class);
                startActivity(intent);
            }
        });

        mAvatar = (ImageView) this.findViewById(R.id.avatar);
        AvatarUtils.downloadXiaoAccountAvatar(mAvatar, true);
    }

    private void startSignOnTask() {
        // Runs 60 s with a 500 ms interval, so at most about 120 ticks. It only animates the text;
        // onFinish is empty, so after 60 s the text stays on its last frame.
        mTimer = new CountDownTimer(60000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The index counts ticks from the start and wraps modulo 4. For example, 59000 ms
                // left gives times 118, substitution 2 and index 2; 58500 ms gives index 3; 58000
                // ms gives index 0.
                int times = (int) (millisUntilFinished / 500);
                int substitution = 120 - times;
                int index = substitution % 4;
                mSignOnButton.setText(getSigningOnString(index));
            }

            @Override
            public void onFinish() {
            }
        };

        AsyncTask<Void, Void, Boolean> signOnTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs on the UI thread, so the timer starts before the background
                // sign-on begins.
                mTimer.start();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                mTimer.cancel();
                mSignOnButton.setEnabled(true);
                mSwitchButton.setEnabled(true);
                if(result) {
                    Log.v("debug", "login succeed");
                    // On success, control passes to the helper along with the finish action, so
                    // that flow can broadcast it to close this activity.
                    VoipSignInOrOnHelper.startGetSignInPhoneNumber(SystemSignOnActivity.this, mSignOnButton, "action_finish_sign_in_activity");
                } else {
                    Toast.makeText(SystemSignOnActivity.this, R.string.system_account_sign_on_failed_tip,
                            Toast.LENGTH_SHORT).show();
                    Log.e(SystemSignOnActivity.class.getName(), "login failed  ");
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs on the worker thread; the boolean it returns picks the success or failure
                // branch in onPostExecute.
                return VTAccountManager.getInstance().signOnBySystem(SystemSignOnActivity.this);
            }
        };

        signOnTask.execute();
    }

    /**
     * index, from 0 to 3, selects the animation frame applied to the sign_on_tip text.
     */
    private CharSequence getSigningOnString(int index) {
        return StringUtils.getGettingString(getString(R.string.sign_on_tip), index);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        if(mFinishBroadcastReceiver != null) {
            unregisterReceiver(mFinishBroadcastReceiver);
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
