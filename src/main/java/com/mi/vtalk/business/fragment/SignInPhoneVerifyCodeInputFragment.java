/*
 * Shows the verify-code step after a number is registered: it reads the number from its arguments,
 * counts down 60 seconds before offering a resend, and sends the typed or SMS-filled code to
 * UserLoginManager for checking. An SMS receiver registered in onCreate and unregistered in
 * onDestroy feeds onSMSReceived, which fills the field and checks the code at once.
 * UserLoginManager reports through the LoginHostDelegate callbacks, which lock and relabel the
 * check or resend button while a task runs. A successful check opens SignInSetPasswordFragment
 * with the number and code, and a successful resend restarts the countdown.
 */
package com.mi.vtalk.business.fragment;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.Receiver.SMSMessageReceivedReceiver;
import com.mi.vtalk.business.Receiver.SMSMessageReceivedReceiver.SMSReceivedFeedBack;
import com.mi.vtalk.business.manager.UserLoginManager;
import com.mi.vtalk.business.manager.UserLoginManager.LoginHostDelegate;
import com.mi.vtalk.business.manager.UserLoginManager.UserLoginStatus;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.business.view.VoipTitleBar;

public class SignInPhoneVerifyCodeInputFragment extends VoipBaseFragment
        implements SMSReceivedFeedBack, LoginHostDelegate {
    private VoipTitleBar titleBar;
    private TextView mPhoneNumberView;
    private EditText mVerifyCodeInput;
    private TextView mCheckTimer;
    private TextView mResendButton;
    private TextView mCheckVerifyCodeButton;

    /**
     * Set from the "extra phone number" argument that SignInFragment supplies; stays null when no
     * arguments are given.
     */
    private String mPhoneNumber;
    /**
     * Created and started in configViews and restarted after a successful resend; when it
     * finishes, the countdown label gives way to the resend button.
     */
    private CountDownTimer mResendTimer;
    private SMSMessageReceivedReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mPhoneNumber = bundle.getString("extra phone number");
        }

        // Registered in onCreate, before any view exists, so onSMSReceived has to cope with views
        // not built yet; onDestroy does the matching unregister.
        receiver = new SMSMessageReceivedReceiver();
        receiver.setFeedback(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        getActivity().registerReceiver(receiver, filter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no views or timer are created, and onSMSReceived then returns early
        // on the null input field.
        if (container == null) {
            return null;
        }

        View contentView = inflater.inflate(R.layout.fragment_signin_phone_verify_code_input, container, false);
        blockEvent(contentView);
        configViews(contentView);

        return contentView;
    }

    private void configViews(View contentView) {
        titleBar = (VoipTitleBar) contentView.findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.signin_verify_code_input);
        titleBar.setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                titleBar.setEnableBackButton(false);
                hideSoftKeyboard();
            }
        });

        mPhoneNumberView = (TextView) contentView.findViewById(R.id.phone_number_view);
        // The number from the arguments is formatted into the label as given, without trimming.
        mPhoneNumberView.setText(getActivity().getString(R.string.signin_phone_number, mPhoneNumber));

        mVerifyCodeInput = (EditText) contentView.findViewById(R.id.verify_code_input);

        mCheckVerifyCodeButton = (TextView) contentView.findViewById(R.id.check_verify_code_button);
        mCheckVerifyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code is trimmed before checking; the success branch reads the same field
                // again, which is why onTaskStart disables it during the check.
                UserLoginManager.checkRegisterVerifyCode(SignInPhoneVerifyCodeInputFragment.this,
                        mPhoneNumber, mVerifyCodeInput.getText().toString().trim());
            }
        });

        mCheckTimer = (TextView) contentView.findViewById(R.id.check_timer);
        mResendButton = (TextView) contentView.findViewById(R.id.resend_button);
        mResendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserLoginManager.resendRegisterPhoneNumberVerifyCode(SignInPhoneVerifyCodeInputFragment.this,
                        mPhoneNumber);
            }
        });

        // Counts 60 seconds in 1-second ticks; millisUntilFinished / 1000 is integer division, so
        // for example 59400 ms shows as 59.
        mResendTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                if(getActivity() == null || getActivity().isFinishing()){
                    return;
                }
                mCheckTimer.setText(getString(R.string.signin_verify_code_input_timer_format,
                        millisUntilFinished / 1000));
            }

            // The resend button becomes visible only once the countdown ends.
            public void onFinish() {
                if(getActivity() == null || getActivity().isFinishing()){
                    return;
                }
                mCheckTimer.setVisibility(View.GONE);
                mResendButton.setVisibility(View.VISIBLE);
            }
        };
        mResendTimer.start();
    }

    @Override
    public void onSMSReceived(String verifyCode) {
        // The receiver is live from onCreate, so an SMS can arrive before onCreateView has bound
        // mVerifyCodeInput; it is ignored then.
        if(getActivity() == null || getActivity().isFinishing() || mVerifyCodeInput == null){
            return;
        }

        mVerifyCodeInput.setText(verifyCode);
        // Checks at once without waiting for a button press; the results go to the same callbacks
        // as a manual check.
        UserLoginManager.checkRegisterVerifyCode(SignInPhoneVerifyCodeInputFragment.this,
                mPhoneNumber, verifyCode);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate on the host activity.
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onTaskStart(UserLoginStatus status) {
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }
        // Checking locks both the button and the input, while resending only disables the resend
        // button; neither is re-enabled until the failure or success callback.
        switch (status){
            case CHECK_REGISTER_VERIFY_CODE:
                mCheckVerifyCodeButton.setEnabled(false);
                mVerifyCodeInput.setEnabled(false);
                break;
            case RESEND_REGISTER_PHONE_NUMBER_VERFIY_CODE:
                mResendButton.setEnabled(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTaskProcessing(UserLoginStatus status, int detailStatus) {
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }
        switch (status) {
            case CHECK_REGISTER_VERIFY_CODE:
                // Only the button of the running task gets progress text; detailStatus is passed
                // to StringUtils.getGettingString with the label.
                mCheckVerifyCodeButton.setText(StringUtils.getGettingString(R.string.signin_verify_code_checking, detailStatus));
                break;
            case RESEND_REGISTER_PHONE_NUMBER_VERFIY_CODE:
                mResendButton.setText(StringUtils.getGettingString(R.string.signin_sending_verify_code, detailStatus));
                break;
            default:
                break;
        }
    }

    @Override
    public void onTaskExecuteFailed(UserLoginStatus status, Object result) {
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }
        switch (status){
            case CHECK_REGISTER_VERIFY_CODE :
                // After a failed check the button gets its label back, the field unlocks for
                // another try, and a non-empty string result is shown in a dialog.
                mCheckVerifyCodeButton.setText(getString(R.string.signin_get_ticket));
                mCheckVerifyCodeButton.setEnabled(true);
                mVerifyCodeInput.setEnabled(true);

                if (result != null && result instanceof String) {
                    String errorMessage = (String) result;
                    if(!TextUtils.isEmpty(errorMessage)){
                        DialogUtils.showNormalDialog(getActivity(),
                                0, errorMessage,
                                R.string.confirm,
                                0, null, null);
                    }
                }
                break;
            case RESEND_REGISTER_PHONE_NUMBER_VERFIY_CODE:
                // A failed resend shows the resend button instead of the countdown, so the user
                // can retry at once.
                mResendButton.setText(getString(R.string.signin_resend_verify_code));
                mResendButton.setEnabled(true);
                mResendButton.setVisibility(View.VISIBLE);
                mCheckTimer.setVisibility(View.GONE);

                if (result != null && result instanceof String) {
                    String errorMessage = (String) result;
                    if(!TextUtils.isEmpty(errorMessage)){
                        DialogUtils.showNormalDialog(getActivity(),
                                0, errorMessage,
                                R.string.confirm,
                                0, null, null);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onTaskExecuteSuccess(UserLoginStatus status, Object result) {
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }
        switch (status){
            case CHECK_REGISTER_VERIFY_CODE:
                mCheckVerifyCodeButton.setText(getString(R.string.signin_get_ticket));
                mCheckVerifyCodeButton.setEnabled(true);
                mVerifyCodeInput.setEnabled(true);

                // The code is read from the input field, which holds the SMS-filled value when the
                // check came from onSMSReceived.
                Bundle bundle = new Bundle();
                bundle.putString("phone_number", mPhoneNumber);
                bundle.putString("verify_code", mVerifyCodeInput.getText().toString().trim());
                FragmentNaviUtils.addFragment(getActivity(), android.R.id.content, SignInSetPasswordFragment.class, bundle, true, true);

                // The success dialog is shown after the set-password fragment has been added.
                DialogUtils.showNormalDialog(getActivity(),
                        0, R.string.bind_success,
                        R.string.confirm,
                        0, null, null);
                break;
            case RESEND_REGISTER_PHONE_NUMBER_VERFIY_CODE:
                mResendButton.setText(getString(R.string.signin_resend_verify_code));
                mResendButton.setEnabled(true);
                // Restarts the 60-second countdown and hides the resend button until the timer's
                // onFinish shows it again.
                mResendTimer.start();
                mResendButton.setVisibility(View.GONE);
                mCheckTimer.setVisibility(View.VISIBLE);

                // Even on success, a non-empty string result is shown in a dialog.
                if (result != null && result instanceof String) {
                    String errorMessage = (String) result;
                    if(!TextUtils.isEmpty(errorMessage)){
                        DialogUtils.showNormalDialog(getActivity(),
                                0, errorMessage,
                                R.string.confirm,
                                0, null, null);
                    }
                }
                break;
            default:
                break;
        }
    }
}
