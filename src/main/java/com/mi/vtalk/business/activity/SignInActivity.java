/*
 * Collects a phone number and requests a sign-in ticket for it, which sends a verification code.
 * The request goes through a background task that first checks the number's quota. On success it
 * opens SignInPhoneVerifyCodeInputActivity with the number. If the ticket call throws
 * RegisteredPhoneException, the task sets turnToSignUp, and onPostExecute then opens a password
 * dialog. That dialog's SignOnHolder signs on by password with the same captured mPhoneNumber.
 * Both tasks reuse mTimer to animate mGetTicketButton's text. A broadcast with the action
 * "action_finish_sign_in_activity" finishes the activity, and the same action string is handed to
 * the phone-security check after a password sign-on.
 */
package com.mi.vtalk.business.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.manager.XMPassportManagerUtils;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.RestApiCallUtils;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.utils.VoipSignInOrOnHelper;
import com.mi.vtalk.business.view.VoipTitleBar;
import com.xiaomi.accountsdk.account.exception.RegisteredPhoneException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.io.IOException;

@Deprecated
public class SignInActivity extends BaseLoginActivity {

    private static final String TAG = SignInActivity.class.getSimpleName();
    private TextView mAboutLabelText;
    private TextView mForgetPass;
    private EditText mPasswordInput;
    private VoipTitleBar titleBar;
    private TextView mCountryCodeView;
    private TextView mGetTicketButton;
    private EditText mPhoneText;
    /**
     * Written by the ticket task's doInBackground from the input field, then read by the
     * verify-screen intent, the dialog's about label and the password sign-on, so the dialog
     * always uses the number from the last ticket request.
     */
    private String mPhoneNumber;
    /**
     * Holds whichever animation timer was built last: the ticket task and the sign-on task each
     * replace it, and each cancels it in its own onPostExecute.
     */
    private CountDownTimer mTimer;
    /**
     * Made visible while a ticket request runs; its empty click listener swallows taps so the
     * views beneath cannot be used until the task ends.
     */
    private View maskCoverView;
    /**
     * Set only when the ticket call throws RegisteredPhoneException; onPostExecute consumes it to
     * open the password dialog and then resets it.
     */
    private boolean turnToSignUp = false;
    private boolean mIsSigningOn = false;
    /**
     * Read from the intent before configViews runs, because configViews decides from it whether to
     * hide or title the bar.
     */
    private boolean hideTitleBar = false;

    /**
     * Lets other screens close this one by broadcasting "action_finish_sign_in_activity"; it is
     * registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mFinishBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        if (getIntent() != null) {
            // Missing extra or missing intent both leave the title bar shown, since the default is
            // false.
            hideTitleBar = getIntent().getBooleanExtra("hide title bar", false);
        }
        configViews();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_finish_sign_in_activity");
        registerReceiver(mFinishBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFinishBroadcastReceiver != null) {
            unregisterReceiver(mFinishBroadcastReceiver);
        }
    }

    private void configViews() {
        titleBar = (VoipTitleBar) findViewById(R.id.title_bar);
        if (hideTitleBar) {
            titleBar.hide();
        } else {
            titleBar.setTitle(R.string.title_sign_in_with_phone_number);
        }

        mGetTicketButton = (TextView) findViewById(R.id.get_verify_code_button);

        mPhoneText = (EditText) findViewById(R.id.cell_phone_number);
        // The watcher keeps the button disabled until enough characters are typed.
        mPhoneText.addTextChangedListener(mTextWatcher);

        mGetTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order: an empty field shows one dialog, a number rejected by
                // VTPhoneNumUtils shows another, and only a number passing both starts the
                // request.
                if (TextUtils.isEmpty(mPhoneText.getText().toString())) {
                    DialogUtils.showNormalDialog(SignInActivity.this, 0, R.string.title_empty_phone_number,
                            R.string.title_ok, 0, null, null);
                } else if (!VTPhoneNumUtils.isValidNumber(mPhoneText.getText().toString())) {
                    DialogUtils.showNormalDialog(SignInActivity.this, 0, R.string.title_wrong_phone_number,
                            R.string.title_ok, 0, null, null);
                } else {
                    startGetTicketTask();
                }

            }
        });
        // Starts disabled and is enabled only by the text watcher once the trimmed input reaches
        // 11 characters.
        mGetTicketButton.setEnabled(false);
        mCountryCodeView = (TextView) findViewById(R.id.country_code);
        // The country code is a fixed label; no other region can be picked on this screen.
        mCountryCodeView.setText("中国(+86)");

        maskCoverView = findViewById(R.id.mask_cover);
        // An empty listener still consumes clicks, which is what makes the mask block input.
        maskCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do nothing
            }
        });

    }

    private void startGetTicketTask() {
        // Runs for 60 s with a tick every 500 ms, about 120 ticks, cycling the button text through
        // four frames while the request is in flight.
        mTimer = new CountDownTimer(60000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The value counts 500 ms steps, not seconds. For example, 59500 ms left gives
                // 119, then 120 − 119 = 1 and index 1. At 58000 ms left it gives 116, then 4, then
                // index 0. The index cycles 0–3.
                int remainSeconds = (int) (millisUntilFinished / 500);
                int passSeconds = 120 - remainSeconds;
                int textIndex = passSeconds % 4;
                mGetTicketButton.setText(StringUtils.getGettingString(getString(R.string.title_get_verify_code_on),
                        textIndex));
            }

            @Override
            public void onFinish() {
            }
        };
        AsyncTask<Void, Void, Boolean> sendTicket = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Locks the button, the phone field and the screen (via the mask) for the length
                // of the request.
                mTimer.start();
                mGetTicketButton.setEnabled(false);
                maskCoverView.setVisibility(View.VISIBLE);
                mPhoneText.setEnabled(false);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // These restores run on both outcomes, so the screen is usable again whether or
                // not a ticket was sent.
                mTimer.cancel();
                mGetTicketButton.setText(getString(R.string.get_verify_code_button));
                mGetTicketButton.setEnabled(true);
                maskCoverView.setVisibility(View.GONE);
                mPhoneText.setEnabled(true);

                if (aBoolean) {
                    Intent intent = new Intent(SignInActivity.this, SignInPhoneVerifyCodeInputActivity.class);
                    // The verify screen reads this "phone_number" extra to know which number to
                    // check the code for.
                    intent.putExtra("phone_number", mPhoneNumber);
                    startActivity(intent);
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                            "ac_user",
                            "action_user_sign_in_with_phone_number_success", 1);
                } else {
                    // Other failures already showed their dialog, or nothing for the access-denied
                    // and authentication cases, so only the registered-phone case acts here. The
                    // failure statistic is counted only in this branch.
                    if (turnToSignUp) {
                        startSignUpTask();
                        // Reset so a later, unrelated failure does not reopen the password dialog.
                        turnToSignUp = false;
                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                                "ac_user",
                                "action_user_sign_in_with_phone_number_failed", 1);
                    }
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                // Captured here so every later step works on the number that was actually
                // submitted, even if the field changes afterwards.
                mPhoneNumber = mPhoneText.getText().toString();
                // A positive quota proceeds to the ticket call, −1 shows the send-failed dialog,
                // and any other value, such as 0, shows the call-limit dialog.
                int result = RestApiCallUtils.getPhoneQuota(mPhoneNumber);
                if (result > 0) {
                    try {
                        XMPassportManagerUtils.getSignInTicketByPhoneNumber(mPhoneNumber);
                        DialogUtils.showNormalDialog(SignInActivity.this, 0, R.string.msg_voice_code_sent_success,
                                R.string.title_ok, 0, null, null);
                        // The only path that returns true; every catch and both non-positive quota
                        // branches fall through to return false.
                        return true;
                    } catch (IOException e) {
                        //network error
                        DialogUtils.showNormalDialog(SignInActivity.this, 0,
                                R.string.msg_voice_code_sent_fail, R.string.title_ok, 0, null, null);
                    } catch (AccessDeniedException e) {
                        //failed
                    } catch (AuthenticationFailureException e) {
                        //failed
                    } catch (InvalidResponseException e) {
                        DialogUtils.showNormalDialog(SignInActivity.this, 0,
                                R.string.msg_voice_code_sent_fail, R.string.title_ok, 0, null, null);
                    } catch (RegisteredPhoneException e) {
                        //failed
                        turnToSignUp = true;
                    }
                } else if (result == -1) {
                    DialogUtils.showNormalDialog(SignInActivity.this, 0,
                            R.string.msg_voice_code_sent_fail, R.string.title_ok, 0, null, null);
                } else {
                    DialogUtils.showNormalDialog(SignInActivity.this, 0,
                            R.string.msg_voice_code_call_times_limit, R.string.title_ok, 0, null, null);
                }

                return false;
            }
        };

        sendTicket.execute();
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = mPhoneText.getText().toString().trim();
            // Enables the button only at 11 or more trimmed characters: a 10-character entry keeps
            // it disabled, and an 11-character one enables it.
            if (text != null && text.length() >= 11) {
                mGetTicketButton.setEnabled(true);
            } else {
                mGetTicketButton.setEnabled(false);
            }
        }
    };

    @Override
    protected String getTag() {
        return TAG;
    }


    private void startSignUpTask() {
        // Builds the password dialog for an already registered number. Cancel just closes it, the
        // sign-on button calls signOn, and touching outside cannot dismiss it.
        AlertDialog.Builder mSignOnDialogBuilder = new AlertDialog.Builder(this);
        final ViewGroup mSignOnDialogView = (ViewGroup) getLayoutInflater().inflate(
                R.layout.dialog_set_password, null);

        final SignOnHolder signOnHolder = new SignOnHolder(mSignOnDialogView);
        // Must run before signOn, because the sign-on task reads mPasswordInput, which only
        // initDialogView assigns.
        signOnHolder.initDialogView();
        mSignOnDialogBuilder.setView(mSignOnDialogView);


        mSignOnDialogBuilder.setNegativeButton(getString(R.string.title_cancel), null);
        mSignOnDialogBuilder.setPositiveButton(getString(R.string.title_sign_on), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                signOnHolder.signOn();
            }
        });

        Dialog mDialog = mSignOnDialogBuilder.create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    /**
     * Binds the inflated dialog's views into the activity's fields (mPasswordInput, mForgetPass,
     * mAboutLabelText) and runs the password sign-on, reusing the activity's mTimer and
     * mGetTicketButton.
     */
    class SignOnHolder {
        private ViewGroup mSignOnDialogView;

        SignOnHolder(ViewGroup view) {
            mSignOnDialogView = view;
        }

        public void initDialogView() {
            // With no view, none of the dialog fields get assigned.
            if (mSignOnDialogView != null) {
                mPasswordInput = (EditText) mSignOnDialogView
                        .findViewById(R.id.password_dialog_password_input);
                mForgetPass = (TextView) mSignOnDialogView
                        .findViewById(R.id.password_dialog_forget_password);
                // Opens a fixed forgotten-password web page through an ACTION_VIEW intent.
                mForgetPass.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri
                                .parse("https://account.xiaomi.com/pass/forgetPassword");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
                mAboutLabelText = (TextView) mSignOnDialogView
                        .findViewById(R.id.password_dialog_about_label);
                // Shows which number the password applies to, using mPhoneNumber captured by the
                // ticket task.
                mAboutLabelText.setText(
                        getString(R.string.about_phone_number, mPhoneNumber));
            }
        }

        public void signOn() {
            // The task starts first, then the attempt is counted in the statistics.
            startSignOnTask();
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_user",
                    "action_user_try_to_sign_in_with_phone_number", 1);
        }

        private void startSignOnTask() {
            // Same four-frame animation as the ticket task (500 ms steps, index = (120 − steps) %
            // 4), but showing the signing-on text on mGetTicketButton.
            mTimer = new CountDownTimer(60000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int remainSeconds = (int) (millisUntilFinished / 500);
                    int passSeconds = 120 - remainSeconds;
                    int textIndex = passSeconds % 4;
                    mGetTicketButton.setText(getSigningOnString(textIndex));
                }

                @Override
                public void onFinish() {
                }
            };
            AsyncTask<Void, Void, RestApiCallUtils.ServerResponse> signOnTask = new AsyncTask<Void, Void, RestApiCallUtils.ServerResponse>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mTimer.start();
                    mIsSigningOn = true;
                }

                @Override
                protected void onPostExecute(RestApiCallUtils.ServerResponse response) {
                    super.onPostExecute(response);
                    mIsSigningOn = false;
                    // Stops the animation and restores the button label on both outcomes.
                    mTimer.cancel();
                    mGetTicketButton.setText(R.string.get_verify_code_button);
                    if (response.mSucceed) {
                        // Passes the same action string this activity's receiver listens for,
                        // along with the number and the button.
                        VoipSignInOrOnHelper.checkPhoneNumberSecurity(SignInActivity.this, mGetTicketButton,
                                mPhoneNumber, "action_finish_sign_in_activity");
                        finishAll();
                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                                "ac_user",
                                "action_user_check_phone_number_security", 1);
                    } else {
                        //signinfailed
                        AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this);
                        // On failure, the dialog shows the server's own message from the response.
                        builder.setTitle(getString(R.string.alert_sign_in_failed_title));
                        builder.setMessage(response.mMessage);
                        builder.setNegativeButton(getString(R.string.alert_sign_in_failed_ok), null);

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }

                @Override
                protected RestApiCallUtils.ServerResponse doInBackground(Void... params) {
                    // Signs on with the captured number and whatever password is in the dialog's
                    // field.
                    RestApiCallUtils.ServerResponse response = VTAccountManager.getInstance().signOnByPassWord(
                            SignInActivity.this, mPhoneNumber, mPasswordInput.getText().toString());
                    return response;
                }
            };
            signOnTask.execute();
        }

        private void finishAll() {

        }

        /**
         * dotCount is the 0–3 frame index computed in onTick.
         */
        private CharSequence getSigningOnString(int dotCount) {
            return StringUtils.getGettingString(getString(R.string.title_signing_on), dotCount);
        }
    }

}
