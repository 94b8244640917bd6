/*
 * Drives the phone-number sign-in screen. A watcher enables the request button once the trimmed
 * input reaches 11 characters, and a click validates the number and asks UserLoginManager to
 * register it. UserLoginManager reports back through the LoginHostDelegate callbacks: these lock
 * the form behind a mask on start, show progress text on the button, and on each outcome either
 * unlock the form or start the next request. A "start login" failure from registration opens a
 * password dialog built by SignOnHolder, and its success chains to fetching a security token and
 * then activating the number, falling back to an SMS verify code if the token fetch fails. Each
 * step reads the phone number again from mPhoneText, so the field stays disabled while a request
 * runs.
 */
package com.mi.vtalk.business.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.LoginActivity;
import com.mi.vtalk.business.manager.UserLoginManager;
import com.mi.vtalk.business.manager.UserLoginManager.LoginHostDelegate;
import com.mi.vtalk.business.manager.UserLoginManager.UserLoginStatus;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.view.VoipTitleBar;

import java.lang.ref.WeakReference;

public class SignInFragment extends VoipBaseFragment implements LoginHostDelegate {
    /**
     * Set from the "hide title bar" argument; when true the title bar is hidden and no back-button
     * listener is attached.
     */
    private boolean hideTitleBar = false;
    private VoipTitleBar titleBar;
    private TextView mGetTicketButton;
    private TextView mCountryCodeView;
    private EditText mPhoneText;
    /**
     * Cover shown while a login task runs; it swallows clicks and touches so the form beneath
     * can't be changed mid-request.
     */
    private View maskCoverView;

    /**
     * These three are bound by SignOnHolder.initDialogView each time the password dialog is built;
     * signOn reads mPasswordInput, so it only works after that call.
     */
    private TextView mForgetPass;
    private EditText mPasswordInput;
    private TextView mAboutLabelText;

    /**
     * Only afterTextChanged acts: it re-evaluates the whole field after every edit rather than
     * just the changed range.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String phoneNumber = mPhoneText.getText().toString().trim();

            // Length is counted after trimming, so leading or trailing spaces don't help reach 11;
            // an 11-digit entry enables the button and deleting one digit disables it again. This
            // only gates the button, and validity is checked on click.
            if (phoneNumber != null && phoneNumber.length() >= 11) {
                mGetTicketButton.setEnabled(true);
            } else {
                mGetTicketButton.setEnabled(false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container no view is created, so configView never runs and the view
        // fields stay null.
        if (container == null) {
            return null;
        }

        View contentView = inflater.inflate(R.layout.fragment_sign_in, container, false);
        blockEvent(contentView);
        configView(contentView);

        return contentView;
    }

    private void configView(View contentView) {
        blockEvent(contentView);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing arguments or a missing key leave the title bar visible.
            this.hideTitleBar = bundle.getBoolean("hide title bar", false);
        }

        titleBar = (VoipTitleBar) contentView.findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.login);

        if (hideTitleBar) {
            titleBar.hide();
        } else {
            titleBar.setBackBtnOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The back button is disabled right after popping so further taps don't act on
                    // it while the pop happens.
                    FragmentNaviUtils.popFragmentFromStack(getActivity());
                    titleBar.setEnableBackButton(false);
                    hideSoftKeyboard();
                }
            });
        }

        mGetTicketButton = (TextView) contentView.findViewById(R.id.get_ticket_button);
        mPhoneText = (EditText) contentView.findViewById(R.id.phone_text_input);
        mPhoneText.addTextChangedListener(mTextWatcher);

        mGetTicketButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The empty check and the validity check below see the untrimmed text, while
                // registration gets the trimmed number.
                if (TextUtils.isEmpty(mPhoneText.getText().toString())) {
                    DialogUtils.showNormalDialog(getActivity(),
                            0, R.string.signin_phone_null_prompt,
                            R.string.confirm,
                            0, null, null);
                    return;
                }

                if (!VTPhoneNumUtils.isValidNumber(mPhoneText.getText().toString())) {
                    DialogUtils.showNormalDialog(getActivity(),
                            0, R.string.signin_invalidation_prompt,
                            R.string.confirm,
                            0, null, null);
                    return;
                }

                // Passing this fragment as the delegate routes the result to onTaskStart,
                // onTaskProcessing and the success and failure callbacks below.
                UserLoginManager.registerXMAccount(SignInFragment.this, mPhoneText.getText().toString().trim());
            }
        });
        // Starts disabled; only the text watcher turns it on.
        mGetTicketButton.setEnabled(false);

        mCountryCodeView = (TextView) contentView.findViewById(R.id.country_code_view);
        // The country label is fixed text; nothing in this class changes it or passes a country
        // code to the login calls.
        mCountryCodeView.setText("中国(+86)");

        maskCoverView = contentView.findViewById(R.id.sign_in_mask_cover);
        maskCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // do nothing and just block it
            }
        });
        // Returning true consumes every touch event, which together with the empty click listener
        // keeps input from reaching the views under the mask while it is visible.
        maskCoverView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    /**
     * Builds the password dialog for an existing account; the holder binds its views before the
     * dialog is shown because the positive button's signOn reads the password field it sets up.
     */
    private void startLogin(){
        // Failure callbacks can arrive after the host activity is gone, so no dialog is built
        // then.
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ViewGroup mSignOnDialogView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.signin_dialog_main, null);
        final SignOnHolder signOnHolder = new SignOnHolder(mSignOnDialogView);
        signOnHolder.initDialogView();
        builder.setView(mSignOnDialogView);
        builder.setNegativeButton(getString(R.string.cancel),null);
        builder.setPositiveButton(getString(R.string.signin),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                signOnHolder.signOn();
            }
        });
        Dialog dialog = builder.create();
        // Only the two buttons close the dialog; Cancel just dismisses it, leaving the form the
        // failure handler has already unlocked.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onTaskStart(UserLoginStatus status) {
        // Each delegate callback returns early when the activity is missing or finishing, since
        // the views and dialogs need a live activity.
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }

        // Locks the form for every task status; the matching unlock happens in the success or
        // failure branch that ends a chain.
        maskCoverView.setVisibility(View.VISIBLE);
        mGetTicketButton.setEnabled(false);
        mPhoneText.setEnabled(false);
    }

    @Override
    public void onTaskProcessing(UserLoginStatus status, int detailStatus) {
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }

        // Progress text is shown only for registration and password login; other statuses keep the
        // current button text. detailStatus is handed to StringUtils.getGettingString along with
        // the label.
        switch (status){
            case REGISTER_NEW_XM_ACCOUNT:
                mGetTicketButton.setText(StringUtils.getGettingString(R.string.getting_verify_code, detailStatus));
                break;
            case LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER:
                mGetTicketButton.setText(StringUtils.getGettingString(R.string.signning, detailStatus));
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
            case REGISTER_NEW_XM_ACCOUNT:
                // The instanceof check also rejects null, so a non-string result shows no dialog
                // but still unlocks the form below.
                if (result != null && result instanceof String) {
                    String errorMessage = (String) result;
                    // The exact string "start login" is a signal rather than an error: instead of
                    // an error message the password dialog opens for this number.
                    if("start login".equals(errorMessage)) {
                        startLogin();
                    } else {
                        DialogUtils.showNormalDialog(getActivity(),
                                0, errorMessage,
                                R.string.confirm,
                                0, null, null);
                    }
                }
                mGetTicketButton.setText(R.string.signin_get_ticket);
                maskCoverView.setVisibility(View.GONE);
                mGetTicketButton.setEnabled(true);
                mPhoneText.setEnabled(true);
                break;
            case LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER:
                // An empty or non-string result skips the dialog; the form is unlocked either way.
                if (result != null && result instanceof String) {
                    String errorMessage = (String) result;
                    if(!TextUtils.isEmpty(errorMessage)){
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.login_fail));
                        builder.setMessage(errorMessage);
                        builder.setNegativeButton(getString(R.string.ok), null);
                        builder.create().show();
                    }
                }
                mGetTicketButton.setText(R.string.signin_get_ticket);
                maskCoverView.setVisibility(View.GONE);
                mGetTicketButton.setEnabled(true);
                mPhoneText.setEnabled(true);
                break;
            // A failed security-token fetch doesn't unlock the form: it falls back to requesting
            // an SMS verify code for the same number, and that request's callbacks unlock it.
            case FETCH_PHONE_NUMBER_SECURITY_TOKEN:
                UserLoginManager.fetchPhoneNumberVerifyCode(this, mPhoneText.getText().toString().trim());
                break;
            case FETCH_PHONE_NUMBER_VERIFY_CODE:
                // Every failure here shows a dialog: the result text when it is a non-empty
                // string, otherwise the generic network error.
                if (result != null && result instanceof String) {
                    String errorMessage = (String) result;
                    if(!TextUtils.isEmpty(errorMessage)){
                        DialogUtils.showNormalDialog(getActivity(),
                                0, errorMessage,
                                R.string.confirm,
                                0, null, null);
                    }else{
                        DialogUtils.showNormalDialog(getActivity(),
                                0, R.string.network_error,
                                R.string.confirm,
                                0, null, null);
                    }
                }else{
                    DialogUtils.showNormalDialog(getActivity(),
                            0, R.string.network_error,
                            R.string.confirm,
                            0, null, null);
                }

                mGetTicketButton.setText(R.string.signin_get_ticket);
                maskCoverView.setVisibility(View.GONE);
                mGetTicketButton.setEnabled(true);
                mPhoneText.setEnabled(true);
                break;
            case ACTIVATE_PHONE_NUMBER:
                // An empty string gets the wrong-code text, while a non-string result gets no
                // dialog at all.
                if (result != null && result instanceof String) {
                    String errorMessage = (String) result;
                    if(!TextUtils.isEmpty(errorMessage)){
                        DialogUtils.showNormalDialog(getActivity(),
                                0, errorMessage,
                                R.string.confirm,
                                0, null, null);
                    }else{
                        DialogUtils.showNormalDialog(getActivity(),
                                0, R.string.verify_code_wrong,
                                R.string.confirm,
                                0, null, null);
                    }
                }
                mGetTicketButton.setText(R.string.signin_get_ticket);
                maskCoverView.setVisibility(View.GONE);
                mGetTicketButton.setEnabled(true);
                mPhoneText.setEnabled(true);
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
            // Registration success unlocks the form and opens the verify-code screen, passing the
            // trimmed number under the "extra phone number" key that
            // SignInPhoneVerifyCodeInputFragment reads in onCreate.
            case REGISTER_NEW_XM_ACCOUNT:
                mGetTicketButton.setText(R.string.signin_get_ticket);
                mGetTicketButton.setEnabled(true);
                mPhoneText.setEnabled(true);
                maskCoverView.setVisibility(View.GONE);

                Bundle bundle = new Bundle();
                bundle.putString("extra phone number", mPhoneText.getText().toString().trim());
                FragmentNaviUtils.addFragment(getActivity(), android.R.id.content, SignInPhoneVerifyCodeInputFragment.class, bundle, true, true);
                break;
            case LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER:
                // Password login success starts the activation chain with the security-token
                // fetch, keeping the mask up.
                UserLoginManager.fetchPhoneNumberSecurityToken(this, mPhoneText.getText().toString().trim());
                break;
            case FETCH_PHONE_NUMBER_SECURITY_TOKEN:
                // Expects result to be the token as a String; an empty string goes in the third
                // argument alongside it.
                UserLoginManager.activatePhoneNumber(this, mPhoneText.getText().toString().trim(), "", (String)result);
                break;
            case FETCH_PHONE_NUMBER_VERIFY_CODE:
                mGetTicketButton.setText(R.string.signin_get_ticket);
                mGetTicketButton.setEnabled(true);
                mPhoneText.setEnabled(true);
                maskCoverView.setVisibility(View.GONE);

                // Reuses the bundle variable declared in the registration case; the key here is
                // "phone_number", not the one used for the registration screen.
                bundle = new Bundle();
                bundle.putString("phone_number", mPhoneText.getText().toString().trim());
                FragmentNaviUtils.addFragment(getActivity(), android.R.id.content, ConfirmPhoneNumberVerifyCodeInputFragment.class, bundle, true, true);
                break;
            case ACTIVATE_PHONE_NUMBER:
                mGetTicketButton.setText(R.string.signin_get_ticket);
                mGetTicketButton.setEnabled(true);
                mPhoneText.setEnabled(true);
                maskCoverView.setVisibility(View.GONE);

                // Only a LoginActivity host is told the login finished; any other host just sees
                // the unlocked form.
                if(getActivity() instanceof LoginActivity){
                    ((LoginActivity)getActivity()).loginFinished();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Wraps the inflated password dialog and binds its views into the outer fragment's fields, so
     * one holder is made per dialog and a later dialog overwrites those fields.
     */
    class SignOnHolder {
        private ViewGroup mSignOnDialogView;

        SignOnHolder(ViewGroup mSignOnDialogView) {
            this.mSignOnDialogView = mSignOnDialogView;
        }
        public void initDialogView(){
            // With no view, nothing is bound, and mPasswordInput keeps whatever an earlier dialog
            // set.
            if(null != mSignOnDialogView){
                mPasswordInput = (EditText) mSignOnDialogView.findViewById(R.id.xiaomi_sign_in_password);
                mForgetPass = (TextView)mSignOnDialogView.findViewById(R.id.xiaomi_sign_in_forget);
                mForgetPass.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Uri uri = Uri.parse("https://account.xiaomi.com/pass/forgetPassword");
                        // Opens the password-recovery page in whatever app handles ACTION_VIEW for
                        // that URI.
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                });

                mAboutLabelText = (TextView)mSignOnDialogView.findViewById(R.id.xiaomi_sign_about_label);
                // The explanation text is formatted with the trimmed number currently in the phone
                // field.
                mAboutLabelText.setText( getString(R.string.xiaomi_explain, mPhoneText.getText().toString().trim()));
            }
        }

        public void signOn(){
            // Passes the activity through a WeakReference and uses the same trimmed number as
            // registration; the result comes back through the LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER
            // callbacks.
            UserLoginManager.loginXMAccountWithPhoneNumber(new WeakReference<>(getActivity()),
                    SignInFragment.this, mPhoneText.getText().toString().trim(), mPasswordInput.getText().toString().trim());
        }
    }
}
