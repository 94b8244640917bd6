/*
 * Second step of phone-number login: shows the number from the "phone_number" extra and submits a
 * verification code through VoipSignInOrOnHelper.startCheckTask. The code comes either from a tap
 * on the check button or from SMSMessageReceivedReceiver when an SMS arrives. A 30-second
 * countdown hides the resend button until it ends. A resend fetches a new ticket on a background
 * thread while a dot animation runs on the button, and success restarts the countdown. The SMS
 * receiver and a finish receiver are both registered in onCreate and unregistered in onDestroy.
 */
package com.mi.vtalk.business.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.RestApiCallUtils;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.business.utils.VoipSignInOrOnHelper;
import com.mi.vtalk.business.view.VoipTitleBar;

/**
 * 手机号码拿到验证码界面(手机号登陆界面第二步)<br>
 * {@link SMSMessageReceivedReceiver.SMSReceivedFeedBack#onSMSReceived(String)}监听验证码
 * @see SMSMessageReceivedReceiver.SMSReceivedFeedBack
 */
public class ConfirmPhoneNumberVerifyCodeInputActivity extends
        BaseLoginActivity implements SMSMessageReceivedReceiver.SMSReceivedFeedBack
{
    private static final String TAG = ConfirmPhoneNumberVerifyCodeInputActivity.class
                                                .getSimpleName();

    private VoipTitleBar        titleBar;

    private TextView            mPhoneNumberView;

    private EditText            mVerifyCodeInput;

    private TextView            mCheckVerifyCodeButton;

    private TextView            mCheckTimer;

    private TextView            mResendButton;

    /**
     * Taken from the intent without a check; used in the header text, in every check and in every
     * resend request.
     */
    private String              mPhoneNumber;

    /**
     * Holds the trimmed code from the last button click; the SMS path passes its code directly and
     * leaves this field alone.
     */
    private String              mVerifyCode;

    /**
     * 30 s countdown ticking each second, started in configViews and again after each successful
     * resend; when it ends the remaining-time label gives way to the resend button.
     */
    private CountDownTimer      mResendTimer;

    /**
     * Built anew for each resend; it only animates the button text and is cancelled when the
     * request returns.
     */
    private CountDownTimer      mResendingTimer;

    // 监听短信广播
    private SMSMessageReceivedReceiver receiver;

    /**
     * Lets another screen close this one with the
     * "action_finish_confirm_phone_number_verify_code_input_activity" broadcast.
     */
    private BroadcastReceiver mFinishBroadcastReceiver = new BroadcastReceiver()
                                                         {
                                                             @Override
                                                             public void onReceive(
                                                                     Context context,
                                                                     Intent intent)
                                                             {
                                                                 finish();
                                                             }
                                                         };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_phone_number_verify);
        mPhoneNumber = getIntent().getStringExtra(
                "phone_number");
        configViews();

        // 动态注册广播接收者 监听验证码
        receiver = new SMSMessageReceivedReceiver();
        // Set before registration so the receiver reports to this activity from the first SMS it
        // sees; SMS codes are only picked up while this activity exists.
        receiver.setFeedback(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        this.registerReceiver(
                receiver,
                intentFilter);
        IntentFilter intentFilterForFinish = new IntentFilter();
        intentFilterForFinish
                .addAction("action_finish_confirm_phone_number_verify_code_input_activity");
        registerReceiver(
                mFinishBroadcastReceiver,
                intentFilterForFinish);
    }

    private void configViews()
    {
        titleBar = (VoipTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.title_enter_check_code);
        mPhoneNumberView = (TextView) findViewById(R.id.my_number);
        mPhoneNumberView.setText(getString(
                R.string.my_phone_number_text,
                mPhoneNumber));
        mVerifyCodeInput = (EditText) findViewById(R.id.input_check_code);
        mCheckVerifyCodeButton = (TextView) findViewById(R.id.check_code_btn);
        mCheckVerifyCodeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Trimmed so spaces around a typed code are not sent; no empty or length check is
                // made, the helper gets whatever was entered.
                mVerifyCode = mVerifyCodeInput.getText().toString().trim();
                VoipSignInOrOnHelper.startCheckTask(
                        ConfirmPhoneNumberVerifyCodeInputActivity.this,
                        mCheckVerifyCodeButton,
                        mPhoneNumber,
                        mVerifyCode,
                        "");
                // Recorded on every click after the check starts, whatever its outcome.
                StatisticsWorker.getsInstance().sendCommand(
                        "commandAddTimes",
                        "ac_user",
                        "action_user_verify_phone_number",
                        1L);
            }
        });
        mCheckTimer = (TextView) findViewById(R.id.tv_check_timer);
        mResendButton = (TextView) findViewById(R.id.resend_btn);
        mResendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startResendTask();
                StatisticsWorker
                        .getsInstance()
                        .sendCommand(
                                "commandAddTimes",
                                "ac_user",
                                "action_user_resend_verify_phone_number",
                                1L);
            }
        });
        mResendTimer = new CountDownTimer(30000L,
                1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // Integer division floors the remaining time: with 29,400 ms left the label shows
                // 29.
                mCheckTimer.setText(getString(
                        R.string.login_second_remain,
                        millisUntilFinished / 1000));
            }

            @Override
            public void onFinish()
            {
                // onPostExecute swaps these two views back after a successful resend.
                mCheckTimer.setVisibility(View.GONE);
                mResendButton.setVisibility(View.VISIBLE);
            }
        };
        mResendTimer.start();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Both receivers were registered unconditionally in onCreate, so both are removed here.
        unregisterReceiver(receiver);
        unregisterReceiver(mFinishBroadcastReceiver);
    }

    /**
     * Requests a new ticket for mPhoneNumber. Each call builds a new animation timer and
     * AsyncTask, and onPreExecute disables the button so no second request starts before the
     * result arrives.
     */
    private void startResendTask()
    {
        // 重新发送过程中在按钮上显示“...”动画
        mResendingTimer = new CountDownTimer(60 * 1000, 500)
        {
            @Override
            public void onFinish()
            {

            }

            @Override
            public void onTick(long millisUntilFinished)
            {
                // Sixty seconds at 500 ms makes 120 ticks, so 120 minus ticks left counts ticks
                // elapsed, and modulo 4 cycles the value through 0 to 3. Example: at 58,600 ms
                // left, 117 remain and 3 have elapsed, giving 3; at 58,100 ms, 4 have elapsed,
                // giving 0.
                int totleTimes = (int) (millisUntilFinished / 500);
                int currentTimes = 120 - totleTimes;
                mResendButton.setText(StringUtils.getGettingString(
                        getString(R.string.now_obtaining),
                        currentTimes % 4));
            }
        };

        AsyncTask<Void, Void, RestApiCallUtils.ServerResponse> sendTicket = new AsyncTask<Void, Void, RestApiCallUtils.ServerResponse>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                mResendingTimer.start();
                mResendButton.setEnabled(false);
            }

            @Override
            protected void onPostExecute(RestApiCallUtils.ServerResponse result)
            {
                super.onPostExecute(result);
                // Runs on the main thread whatever the outcome: the animation stops and the button
                // text and enabled state are restored before the result is inspected.
                mResendingTimer.cancel();
                mResendButton.setText(getString(R.string.resend_check_code));
                mResendButton.setEnabled(true);
                if (result.mSucceed)
                {
                    // Success restarts the 30 s wait and shows the timer label instead of resend;
                    // on failure resend stays visible and the server's mMessage appears in a
                    // dialog.
                    mResendTimer.start();
                    mResendButton.setVisibility(View.GONE);
                    mCheckTimer.setVisibility(View.VISIBLE);
                    // Recorded when the resend request succeeds.
                    StatisticsWorker
                            .getsInstance()
                            .sendCommand(
                                    "commandAddTimes",
                                    "ac_user",
                                    "action_user_verify_phone_number_success",
                                    1L);
                }
                else
                {
                    DialogUtils.showNormalDialog(
                            ConfirmPhoneNumberVerifyCodeInputActivity.this,
                            0,
                            result.mMessage,
                            R.string.dialog_sure,
                            0,
                            null,
                            null);
                }

            }

            @Override
            protected RestApiCallUtils.ServerResponse doInBackground(Void... params)
            {
                // Runs off the main thread so the network call does not block the UI; its response
                // goes to onPostExecute.
                return RestApiCallUtils.getTicketByPhoneNumber(mPhoneNumber);
            }
        };
        sendTicket.execute();
    }

    @Override
    protected String getTag()
    {
        return TAG;
    }

    @Override
    public void onSMSReceived(String verifyCode)
    {
        // The code is written into the input so the user sees it, then checked at once just as a
        // click would, but without the click statistic.
        if (null != mVerifyCodeInput) {
            mVerifyCodeInput.setText(verifyCode);
            VoipSignInOrOnHelper.startCheckTask(
                    ConfirmPhoneNumberVerifyCodeInputActivity.this,
                    mCheckVerifyCodeButton,
                    mPhoneNumber,
                    verifyCode,
                    "");
        }
    }
}
