/*
 * Lets the user enter or receive by SMS the verification code sent to the number passed in as
 * "phone_number". It checks that code in a background task and, on success, opens
 * SignInSetPasswordActivity with both the number and the code, then finishes. A 60 s countdown
 * label hides the resend button until it ends. A resend requests a new ticket and, if that
 * succeeds, restarts the countdown. An SMS receiver registered in onCreate and unregistered in
 * onDestroy feeds incoming text to onSMSReceived, which fills the input and starts the same check.
 */
package com.mi.vtalk.business.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.Receiver.SMSMessageReceivedReceiver;
import com.mi.vtalk.business.manager.XMPassportManagerUtils;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.view.VoipTitleBar;
import com.mi.vtalk.log.VoipLog;
import com.xiaomi.accountsdk.account.exception.RegisteredPhoneException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.io.IOException;

@Deprecated
public class SignInPhoneVerifyCodeInputActivity extends BaseLoginActivity implements SMSMessageReceivedReceiver.SMSReceivedFeedBack {

    private static final String TAG = SignInPhoneVerifyCodeInputActivity.class.getSimpleName();
    private VoipTitleBar titleBar;
    private TextView mPhoneNumberView;
    private TextView mCheckVerifyCodeButton;
    private TextView mCheckTimer;
    private TextView mResendButton;
    private EditText mVerifyCodeInput;
    private String mPhoneNumber;
    /**
     * Captured by the check task and forwarded to the password screen together with the number.
     */
    private String mVerifyCode;
    /**
     * The one-per-second resend countdown. It is started in configViews and started again after
     * each successful resend.
     */
    private CountDownTimer mResendTimer;

    /**
     * Replaced on each resend; it animates the resend button text while the request runs.
     */
    private CountDownTimer mResendingTimer;

    /**
     * Replaced on each check; it animates the check button text while verification runs.
     */
    private CountDownTimer mCheckingTimer;

    private SMSMessageReceivedReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_phone_verify_code);
        // Set by SignInActivity when a ticket was sent successfully; every request on this screen
        // uses it.
        mPhoneNumber = getIntent().getStringExtra("phone_number");
        configViews();

        receiver = new SMSMessageReceivedReceiver();
        // The feedback target is set before registration so any delivered SMS reaches
        // onSMSReceived.
        receiver.setFeedback(this);

        IntentFilter filter = new IntentFilter();
        // Listens for the platform's incoming-SMS broadcast action.
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(receiver, filter);
    }

    private void configViews() {
        titleBar = (VoipTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.title_phone_verification);

        mPhoneNumberView = (TextView) findViewById(R.id.phone_number);
        mPhoneNumberView.setText(getString(R.string.title_calling_your_cell_phone, mPhoneNumber));

        mVerifyCodeInput = (EditText) findViewById(R.id.verify_code_input);

        mCheckVerifyCodeButton = (TextView) findViewById(R.id.check_verify_code_button);
        mCheckVerifyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCheckTask();
            }
        });

        mCheckTimer = (TextView) findViewById(R.id.check_time_label);
        mResendButton = (TextView) findViewById(R.id.resend_button);
        mResendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startResendTask();
            }
        });

        // Ticks every second. With 59000 ms left, the label gets 59 (millisUntilFinished / 1000).
        // When it ends, the label is hidden and the resend button shown.
        mResendTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mCheckTimer.setText(getString(R.string.resend_timer, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                mCheckTimer.setVisibility(View.GONE);
                mResendButton.setVisibility(View.VISIBLE);
            }
        };
        mResendTimer.start();
    }

    private void startCheckTask() {
        // 60 s with 500 ms ticks. (120 − steps left) % 4 gives a 0–3 frame index, e.g. 59500 ms
        // left → 119 → 1.
        mCheckingTimer = new CountDownTimer(60000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                int remainSeconds = (int) (millisUntilFinished / 500);
                int passSeconds = 120 - remainSeconds;
                int textIndex = passSeconds % 4;
                mCheckVerifyCodeButton.setText(StringUtils.getGettingString(getString(R.string.title_checking), textIndex));
            }

            @Override
            public void onFinish() {
            }
        };
        AsyncTask<Void, Void, Boolean> checkTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                mCheckingTimer.start();
                // Disabled during the check to stop overlapping requests; onPostExecute re-enables
                // it on both outcomes.
                mCheckVerifyCodeButton.setEnabled(false);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                mCheckingTimer.cancel();
                mCheckVerifyCodeButton.setText(getString(R.string.get_verify_code_button));
                mCheckVerifyCodeButton.setEnabled(true);

                // On success this screen finishes after starting the password screen, so going
                // back skips it.
                if (aBoolean) {
                    Intent intent = new Intent(SignInPhoneVerifyCodeInputActivity.this,
                            SignInSetPasswordActivity.class);
                    intent.putExtra("phone_number", mPhoneNumber);
                    intent.putExtra("verify_code", mVerifyCode);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Taken from the field as typed; an SMS-filled code arrives here the same way.
                mVerifyCode = mVerifyCodeInput.getText().toString();
                try {
                    // Any of the four caught exceptions is logged, shows the same error-hint
                    // dialog and leads to false.
                    XMPassportManagerUtils.checkSignInTicket(mPhoneNumber, mVerifyCode);
                    DialogUtils.showNormalDialog(SignInPhoneVerifyCodeInputActivity.this, 0,
                            R.string.msg_verify_code_success, R.string.title_ok, 0, null, null);
                    return true;
                } catch (IOException e) {
                    VoipLog.e(e);
                    DialogUtils.showNormalDialog(SignInPhoneVerifyCodeInputActivity.this, 0,
                            R.string.msg_check_phone_verifycode_error_hint_text, R.string.title_ok, 0, null, null);
                } catch (AccessDeniedException e) {
                    VoipLog.e(e);
                    DialogUtils.showNormalDialog(SignInPhoneVerifyCodeInputActivity.this, 0,
                            R.string.msg_check_phone_verifycode_error_hint_text, R.string.title_ok, 0, null, null);
                } catch (AuthenticationFailureException e) {
                    VoipLog.e(e);
                    DialogUtils.showNormalDialog(SignInPhoneVerifyCodeInputActivity.this, 0,
                            R.string.msg_check_phone_verifycode_error_hint_text, R.string.title_ok, 0, null, null);
                } catch (InvalidResponseException e) {
                    VoipLog.e(e);
                    DialogUtils.showNormalDialog(SignInPhoneVerifyCodeInputActivity.this, 0,
                            R.string.msg_check_phone_verifycode_error_hint_text, R.string.title_ok, 0, null, null);
                }

                return false;
            }
        };

        checkTask.execute();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    private void startResendTask() {

        // Same four-frame animation as the check timer, applied to the resend button with the
        // sending text.
        mResendingTimer = new CountDownTimer(60000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                int remainSeconds = (int) (millisUntilFinished / 500);
                int passSeconds = 120 - remainSeconds;
                int textIndex = passSeconds % 4;
                mResendButton.setText(StringUtils.getGettingString(getString(R.string.title_sending), textIndex));
            }

            @Override
            public void onFinish() {
            }
        };

        AsyncTask<Void, Void, Boolean> sendTicket = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                mResendingTimer.start();
                // Blocks repeat taps until the resend request finishes.
                mResendButton.setEnabled(false);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                mResendingTimer.cancel();
                mResendButton.setText(getString(R.string.title_resend));
                mResendButton.setEnabled(true);
                // Only a successful resend hides the button and restarts the countdown. On failure
                // the button stays visible and enabled for another try.
                if (aBoolean) {
                    mResendTimer.start();
                    mResendButton.setVisibility(View.GONE);
                    mCheckTimer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Unlike SignInActivity, a RegisteredPhoneException here only shows the
                    // send-failed dialog. Access-denied and authentication failures show nothing.
                    XMPassportManagerUtils.getSignInTicketByPhoneNumber(mPhoneNumber);
                    ToastUtils.showToast(SignInPhoneVerifyCodeInputActivity.this, R.string.msg_voice_code_sent_success);
                    return true;
                } catch (IOException e) {
                    //network error
                    DialogUtils.showNormalDialog(SignInPhoneVerifyCodeInputActivity.this, 0,
                            R.string.msg_voice_code_sent_fail, R.string.title_ok, 0, null, null);
                } catch (AccessDeniedException e) {
                    //failed
                } catch (AuthenticationFailureException e) {
                    //failed
                } catch (InvalidResponseException e) {
                    DialogUtils.showNormalDialog(SignInPhoneVerifyCodeInputActivity.this, 0,
                            R.string.msg_voice_code_sent_fail, R.string.title_ok, 0, null, null);
                } catch (RegisteredPhoneException e) {
                    //failed
                    DialogUtils.showNormalDialog(SignInPhoneVerifyCodeInputActivity.this, 0,
                            R.string.msg_voice_code_sent_fail, R.string.title_ok, 0, null, null);
                }

                return false;
            }
        };

        sendTicket.execute();
    }

    @Override
    public void onSMSReceived(String message) {
        // Fills the field with the whole message text and checks it at once, so an SMS needs no
        // tap.
        if (mVerifyCodeInput != null) {
            mVerifyCodeInput.setText(message);
            startCheckTask();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs the registration made in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
