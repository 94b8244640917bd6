/*
 * Takes a phone number other than the suggested one and asks the server to send a verify code to
 * it. The send button enables once the trimmed input reaches 11 characters. A tap checks that the
 * number is not empty and is valid, then calls UserLoginManager with this fragment as the
 * delegate. The four delegate callbacks lock the form while the request runs and restore it
 * afterwards. A failure shows a dialog; a success opens the code input fragment with the number.
 */
package com.mi.vtalk.business.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.manager.UserLoginManager;
import com.mi.vtalk.business.manager.UserLoginManager.LoginHostDelegate;
import com.mi.vtalk.business.manager.UserLoginManager.UserLoginStatus;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.view.VoipTitleBar;

/**
 * Another phone number than the suggested one: the number is typed here, a verify code is sent
 * to it, and ConfirmPhoneNumberVerifyCodeInputFragment takes the code.
 */
public class ConfirmPhoneNumberFragment extends VoipBaseFragment implements LoginHostDelegate {

    private TextView mGetTicketButton;
    private EditText mPhoneText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.activity_confirm_phone_number, container, false);
        blockEvent(contentView);
        ((VoipTitleBar) contentView.findViewById(R.id.title_bar)).setTitle(R.string.title_confirm_phone_number);
        // only China's numbers for now
        ((TextView) contentView.findViewById(R.id.country_code)).setText(getString(R.string.country_code_china));
        mPhoneText = (EditText) contentView.findViewById(R.id.input_phone_number);
        mGetTicketButton = (TextView) contentView.findViewById(R.id.get_ticket_btn);
        // Starts disabled, because the input starts empty.
        mGetTicketButton.setEnabled(false);
        mPhoneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts characters after trimming only the ends, so "13800138000" (11) enables
                // the button and a 10-character entry does not; inner spaces count toward the
                // length.
                mGetTicketButton.setEnabled(s.toString().trim().length() >= 11);
            }
        });
        mGetTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = mPhoneText.getText().toString().trim();
                // An empty entry and an entry rejected by VTPhoneNumUtils get different dialogs,
                // and no request is sent for either.
                if (TextUtils.isEmpty(phone)) {
                    DialogUtils.showNormalDialog(getActivity(), 0, R.string.dialog_content_of_PINPUTminus,
                            R.string.dialog_sure, 0, null, null);
                } else if (!VTPhoneNumUtils.isValidNumber(phone)) {
                    DialogUtils.showNormalDialog(getActivity(), 0, R.string.dialog_content_of_PINPUTminus6,
                            R.string.dialog_sure, 0, null, null);
                } else {
                    hideSoftKeyboard();
                    // Progress and the result come back through the LoginHostDelegate methods
                    // below.
                    UserLoginManager.fetchPhoneNumberVerifyCode(ConfirmPhoneNumberFragment.this, phone);
                }
            }
        });
        return contentView;
    }

    /**
     * Callbacks can arrive after the activity has finished; each one then returns without touching
     * views.
     */
    private boolean isGone() {
        return getActivity() == null || getActivity().isFinishing();
    }

    @Override
    public void onTaskStart(UserLoginStatus status) {
        if (isGone()) {
            return;
        }
        // Locks the input while the request runs. onTaskExecuteSuccess reads the field again, so
        // the number it passes on stays the one that was sent.
        mGetTicketButton.setEnabled(false);
        mPhoneText.setEnabled(false);
    }

    @Override
    public void onTaskProcessing(UserLoginStatus status, int detailStatus) {
        if (isGone()) {
            return;
        }
        // Shows progress text built from detailStatus.
        mGetTicketButton.setText(StringUtils.getGettingString(R.string.getting_verify_code, detailStatus));
    }

    @Override
    public void onTaskExecuteFailed(UserLoginStatus status, Object result) {
        if (isGone()) {
            return;
        }
        restore();
        // A non-empty String result is shown as the message; any other result shows the generic
        // network error.
        if (result instanceof String && !TextUtils.isEmpty((String) result)) {
            DialogUtils.showNormalDialog(getActivity(), 0, (String) result, R.string.confirm, 0, null, null);
        } else {
            DialogUtils.showNormalDialog(getActivity(), 0, R.string.network_error, R.string.confirm, 0, null, null);
        }
    }

    @Override
    public void onTaskExecuteSuccess(UserLoginStatus status, Object result) {
        if (isGone()) {
            return;
        }
        // Restores the form before navigating, so it is usable when the user comes back.
        restore();
        Bundle bundle = new Bundle();
        // Re-reads the number from the field, which stayed disabled during the request, so it
        // matches the number the code went to.
        bundle.putString("phone_number", mPhoneText.getText().toString().trim());
        FragmentNaviUtils.addFragment(getActivity(), android.R.id.content,
                ConfirmPhoneNumberVerifyCodeInputFragment.class, bundle, true, true);
    }

    private void restore() {
        mGetTicketButton.setText(R.string.signin_get_ticket);
        mGetTicketButton.setEnabled(true);
        mPhoneText.setEnabled(true);
    }
}
