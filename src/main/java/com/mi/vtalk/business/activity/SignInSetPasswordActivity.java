/*
 * Drives a sign-in step where the user picks a password for a phone number that arrived, with its
 * verification code, in the launching intent. A click on the button first requires the agreement
 * box to be ticked and the password to pass a local strength check. It then runs two background
 * tasks in sequence: one sets the password through the passport helper, and on success the next
 * signs on with that password and activates the account. While each task runs, a shared countdown
 * timer animates the button label, and the button stays disabled until the task ends.
 */
package com.mi.vtalk.business.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.vtalk.R;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.manager.XMPassportManagerUtils;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.RestApiCallUtils;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.business.view.VoipTitleBar;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.io.IOException;

@Deprecated
public class SignInSetPasswordActivity extends BaseLoginActivity {

    private static final String TAG = SignInSetPasswordActivity.class.getSimpleName();

    private VoipTitleBar titleBar;

    private TextView mSetPasswordButton;

    private EditText mPasswordInput;

    private CheckBox mShowPass;

    private TextView mAgreement;

    private CheckBox mCheck;

    /**
     * Read from the "phone_number" intent extra in onCreate and sent to the set-password call, the
     * sign-on call and activation.
     */
    private String mPhoneNumber;

    /**
     * Filled in by the set-password task's background step, and reused by every later sign-on
     * attempt, including retries.
     */
    private String mPassword;

    /**
     * Read from the "verify_code" intent extra, and used only by the set-password call.
     */
    private String mVerifyCode;

    /**
     * Shared by both tasks: each start method builds a new timer here, starts it in onPreExecute
     * and cancels it in onPostExecute.
     */
    private CountDownTimer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in_set_password_activity);
        mPhoneNumber = getIntent().getStringExtra("phone_number");
        mVerifyCode = getIntent().getStringExtra("verify_code");
        configViews();
    }

    private void configViews() {
        titleBar = (VoipTitleBar) findViewById(R.id.voip_title);
        titleBar.setTitle(R.string.set_password);

        mSetPasswordButton = (TextView)findViewById(R.id.set_password);
        mSetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order of checks: the agreement box first, then the password rule, so an
                // unchecked box gives its dialog even when the password is invalid.
                if(!mCheck.isChecked()) {
                    DialogUtils.showNormalDialog(SignInSetPasswordActivity.this, 0, R.string.please_agree,
                        R.string.ok, 0, null, null);
                } else if (isValidUserPassword(mPasswordInput.getText().toString())) {
                    startSetPasswordTask();
                } else {
                    DialogUtils.showNormalDialog(SignInSetPasswordActivity.this, 0, R.string.invalid_password,
                        R.string.ok, 0, null, null);
                }
            }
        });

        mPasswordInput = (EditText) findViewById(R.id.password_input);

        mShowPass = (CheckBox) findViewById(R.id.show_pass);
        // The box starts checked and the field starts with the visible-password type, so the
        // initial state and the toggle listener agree.
        mShowPass.setChecked(true);

        mPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        mShowPass.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Changing the input type moves the cursor, so the selection start is saved
                    // here and restored after the change.
                    int currentPos = mPasswordInput.getSelectionStart();
                    if (isChecked) {
                        mPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            | InputType.TYPE_CLASS_TEXT);
                    } else {
                        mPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                            | InputType.TYPE_CLASS_TEXT);
                    }
                    mPasswordInput.setSelection(currentPos);
                }
            }
        );

        mAgreement = (TextView)findViewById(R.id.agreement);
        mCheck = (CheckBox)findViewById(R.id.agreement_checkbox);
        SpannableString spannable = new SpannableString(getString(R.string.agreement));
        // Two clickable spans over character offsets of the agreement string: 6 to 10 and 11 to
        // 15, with end offsets exclusive. Each opens a fixed page through an ACTION_VIEW intent.
        spannable.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse("http://agreements.example/view/yinsi.html");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        }, 6, 10,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse("http://agreements.example/view/agreement.html");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        }, 11, 15,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        mAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        mAgreement.setText(spannable);
    }

    private void startSetPasswordTask() {
        // The 60 s timer with a 500 ms interval only animates the label; it does not time out the
        // request.
        mTimer = new CountDownTimer(60000, 500) {
            public void onTick(long millisUntilFinished) {
                // left counts the half-second steps still remaining. At 60000 ms left is 120, so
                // count is 0 and dotCount is 0; at 59500 ms left is 119, giving count 1 and
                // dotCount 1. dotCount therefore cycles through 0, 1, 2, 3.
                int left = (int) (millisUntilFinished / 500);
                int count = 120 - left;
                int dotCount = count % 4;
                mSetPasswordButton.setText(StringUtils.getGettingString(getString(R.string.get_register_code), dotCount));
            }

            public void onFinish() {
            }
        };
        AsyncTask<Void, Void, Boolean> setTask = new AsyncTask<Void, Void,Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Starting the timer and disabling the button on the UI thread, before the work
                // begins, blocks a second click from starting a parallel request.
                mTimer.start();
                mSetPasswordButton.setEnabled(false);
            }

            @Override
            protected void onPostExecute(Boolean o) {
                super.onPostExecute(o);
                mTimer.cancel();
                mSetPasswordButton.setText(getString(R.string.next));
                mSetPasswordButton.setEnabled(true);
                // Only a true result, meaning signInSetPassword threw neither IOException nor
                // InvalidResponseException, moves on to sign-on.
                if (o) {
                    startSignOnTask();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // The password is read again here, rather than reusing the value that was checked
                // in the click handler, and is stored for startSignOnTask.
                mPassword = mPasswordInput.getText().toString();
                try {
                    XMPassportManagerUtils.signInSetPassword(mPhoneNumber,
                        mVerifyCode, mPassword);
                } catch (IOException | InvalidResponseException e) {
                    DialogUtils.showNormalDialog(SignInSetPasswordActivity.this, 0, R.string.get_serviceToken_fail,
                        R.string.ok, 0, null, null);
                    return false;
                }
                return true;
            }
        };
        setTask.execute();
    }

    private void startSignOnTask() {
        // Same animation as the set-password timer, but with the registration label.
        mTimer = new CountDownTimer(60000, 500) {
            public void onTick(long millisUntilFinished) {
                int left = (int) (millisUntilFinished / 500);
                int count = 120 - left;
                int dotCount = count % 4;
                mSetPasswordButton.setText(StringUtils.getGettingString(getString(R.string.registration), dotCount));
            }

            public void onFinish() {
            }
        };
        AsyncTask<Void, Void, RestApiCallUtils.ServerResponse> setTask = new AsyncTask<Void, Void, RestApiCallUtils.ServerResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                mTimer.start();
                mSetPasswordButton.setEnabled(false);
            }

            @Override
            protected void onPostExecute(RestApiCallUtils.ServerResponse response) {
                super.onPostExecute(response);
                mTimer.cancel();
                mSetPasswordButton.setText(getString(R.string.next));
                mSetPasswordButton.setEnabled(true);
                // After the first sign-on attempt, the button's listener is replaced, so any later
                // click retries only sign-on with the stored mPassword and does not set the
                // password again.
                mSetPasswordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSignOnTask();
                    }
                });
                // A null response covers both a failed sign-on, from doInBackground, and a null
                // return from activation; either one shows the failure toast.
                if (response == null || !response.mSucceed) {
                    Toast.makeText(SignInSetPasswordActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
                } else {
                    VTAccountManager.getInstance().startMainActivity(SignInSetPasswordActivity.this);
                }
            }

            @Override
            protected RestApiCallUtils.ServerResponse doInBackground(Void... params) {
                // Two calls in sequence: activation runs only if signOnByPassWord reports
                // mSucceed, so its response becomes the task result.
                RestApiCallUtils.ServerResponse ret = VTAccountManager.getInstance().signOnByPassWord(SignInSetPasswordActivity.this,
                    mPhoneNumber, mPassword);
                if (!ret.mSucceed) {
                    return null;
                }
                return VTAccountManager.getInstance().activateAccountFromSignIn(mPhoneNumber);
            }
        };
        setTask.execute();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Valid means not null or empty, between 8 and 16 chars inclusive, and containing at least two
     * of three classes: ASCII punctuation, ASCII letters and digits. For example, "abcd1234"
     * scores 0+1+1=2 and passes, while "abcdefgh" scores 1 and fails.
     */
    private boolean isValidUserPassword(String inputString) {
        if (inputString == null || inputString.equals(""))
            return false;
        int length = inputString.length();
        // Length counts UTF-16 chars, so non-ASCII characters count toward the 8 to 16 range but
        // toward none of the three classes.
        if (length < 8 || length > 16)
            return false;
        int mark = isContainChar(inputString);
        mark += isContainLetter(inputString);
        mark += isContainNumber(inputString);
        return mark >= 2;
    }

    /**
     * Returns 1 on the first char in the ASCII punctuation ranges 33–47, 58–64, 91–96 or 123–126,
     * and 0 otherwise; the space (32) is not included.
     */
    private int isContainChar(String inputString) {
        char[] whichArray = inputString.toCharArray();

        int mark = 0;
        int exclamation = 33, slash = 47;
        int colon = 58, at = 64;
        int leftbrace = 91, graveaccent = 96;
        int leftwavy = 123, wava = 126;
        for (int i = 0; i < whichArray.length; i++) {
            if ((whichArray[i] >= exclamation && whichArray[i] <= slash)
                    || (whichArray[i] >= colon && whichArray[i] <= at)
                    || (whichArray[i] >= leftbrace && whichArray[i] <= graveaccent)
                    || (whichArray[i] >= leftwavy && whichArray[i] <= wava)) {
                mark = 1;
                break;
            }
        }
        return mark;
    }

    /**
     * Returns 1 as soon as one char is an ASCII letter, a–z (97–122) or A–Z (65–90), and 0
     * otherwise, including on an empty string.
     */
    private int isContainLetter(String inputString) {
        char[] whichArray = inputString.toCharArray();

        int mark = 0;
        int a = 97, z = 122;
        int capitalA = 65, capitalZ = 90;

        for (int i = 0; i < whichArray.length; i++) {
            if ((whichArray[i] >= a && whichArray[i] <= z)
                    || (whichArray[i] >= capitalA && whichArray[i] <= capitalZ)) {
                mark = 1;
                break;
            }
        }
        return mark;
    }

    /**
     * Returns 1 as soon as one char is an ASCII digit (48–57), and 0 otherwise; digits from other
     * scripts do not count.
     */
    private int isContainNumber(String inputString) {
        char[] whichArray = inputString.toCharArray();

        int mark = 0;
        int zero = 48, nine = 57;
        for (int i = 0; i < whichArray.length; i++) {
            if (whichArray[i] >= zero && whichArray[i] <= nine) {
                mark = 1;
                break;
            }
        }
        return mark;
    }
}
