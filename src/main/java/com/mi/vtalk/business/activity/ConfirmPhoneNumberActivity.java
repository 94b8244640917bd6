/*
 * First step of phone-number login. The user types a number, and the get-ticket button stays
 * disabled until the trimmed text has at least 11 characters. A click shows a dialog for empty or
 * invalid input, or otherwise passes the trimmed number to
 * VoipSignInOrOnHelper.checkPhoneNumberSecurity. The "prohibit go back" extra hides the title bar
 * instead of setting its title. A receiver registered in onCreate and removed in onDestroy
 * finishes the screen when the "action_finish_confirm_phone_number_activity" broadcast arrives.
 */
package com.mi.vtalk.business.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.utils.VoipSignInOrOnHelper;
import com.mi.vtalk.business.view.VoipTitleBar;

/**
 * 手机号登陆界面第一步
 */
public class ConfirmPhoneNumberActivity extends BaseLoginActivity
{
    private VoipTitleBar mTitleBar;

    /**
     * Disabled at the end of configViews and enabled only by mTextWatcher, so a click normally
     * comes with at least 11 characters entered.
     */
    private TextView     mGetTicketButton;

    private EditText     mPhoneText;

    private TextView     mCountryCodeView;

    /**
     * Read once in onCreate; true hides the whole title bar in configViews, false sets the title.
     * Stays false when the intent lacks the extra.
     */
    private boolean      prohibitGoBack = false;

    /**
     * Lets another screen close this one by broadcast; it acts only between registration in
     * onCreate and removal in onDestroy.
     */
    private BroadcastReceiver mFinishBroadcastReceiver = new BroadcastReceiver()
                                                         {
                                                             @Override
                                                             public void onReceive(
                                                                     Context context,
                                                                     Intent intent)
                                                             {
                                                                 Log.i(
                                                                        "ConfirmPhoneNumberActivity:",
                                                                        "ConfirmPhoneNumberActivity finished");
                                                                 finish();
                                                             }
                                                         };

    private static final String     TAG = ConfirmPhoneNumberActivity.class
                                                .getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_phone_number);
        if (null != getIntent())
        {
            prohibitGoBack = getIntent().getBooleanExtra(
                    "prohibit go back",
                    false);
        }

        // Must follow setContentView, since it looks up views in the inflated layout.
        configViews();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_finish_confirm_phone_number_activity");
        registerReceiver(mFinishBroadcastReceiver, intentFilter);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.i(
                "ConfirmPhoneNumberActivity:",
                "ConfirmPhoneNumberActivity onResumed");
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.i(
                "ConfirmPhoneNumberActivity:",
                "ConfirmPhoneNumberActivity onNewIntent");
    }

    @Override
    protected void onDestroy()
    {
        if (mFinishBroadcastReceiver != null)
        {
            unregisterReceiver(mFinishBroadcastReceiver);
        }
        Log.i(
                "ConfirmPhoneNumberActivity:",
                "ConfirmPhoneNumberActivity destroy");
        super.onDestroy();
    }

    private void configViews()
    {

        mTitleBar = (VoipTitleBar) findViewById(R.id.title_bar);
        if (prohibitGoBack)
        {
            mTitleBar.hide();
        }
        else
        {
            mTitleBar.setTitle(R.string.title_confirm_phone_number);
        }

        mGetTicketButton = (TextView) findViewById(R.id.get_ticket_btn);
        mPhoneText = (EditText) findViewById(R.id.input_phone_number);
        // mTextWatcher is declared further down, but field initializers run when the object is
        // built, so it is already set when onCreate reaches this line.
        mPhoneText.addTextChangedListener(mTextWatcher);
        mGetTicketButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checks run in order: empty trimmed text gives the empty-input dialog; otherwise
                // VTPhoneNumUtils.isValidNumber, given the untrimmed text, decides the
                // invalid-number dialog. Only a number passing both reaches the helper, which gets
                // the trimmed text and the button.
                if (TextUtils.isEmpty(mPhoneText.getText().toString().trim()))
                {
                    DialogUtils.showNormalDialog(
                            ConfirmPhoneNumberActivity.this,
                            0,
                            R.string.dialog_content_of_PINPUTminus,
                            R.string.dialog_sure,
                            0,
                            null,
                            null);
                }
                else if ((!VTPhoneNumUtils.isValidNumber(mPhoneText.getText()
                        .toString())))
                {
                    DialogUtils.showNormalDialog(
                            ConfirmPhoneNumberActivity.this,
                            0,
                            R.string.dialog_content_of_PINPUTminus6,
                            R.string.dialog_sure,
                            0,
                            null,
                            null);
                }
                else
                {
                    VoipSignInOrOnHelper.checkPhoneNumberSecurity(ConfirmPhoneNumberActivity.this, mGetTicketButton,
                            mPhoneText.getText().toString().trim(), null);
                }
            }
        });
        // Starts disabled even though its listener is set; the watcher turns it on once the number
        // is long enough.
        mGetTicketButton.setEnabled(false);
        // Nothing reads this label back, so the number given to the helper carries no country code
        // from it.
        mCountryCodeView = (TextView) findViewById(R.id.country_code);
        // 目前只支持中国，这个属性自动写死
        mCountryCodeView.setText("\u4e2d\u56fd(+86)");
    }

    @Override
    protected String getTag()
    {
        return TAG;
    }

    /**
     * Only afterTextChanged does work, rereading mPhoneText, which holds the same content as s.
     */
    private TextWatcher mTextWatcher = new TextWatcher()
                                     {
                                         @Override
                                         public void onTextChanged(
                                                 CharSequence s, int start,
                                                 int before, int count)
                                         {

                                         }

                                         @Override
                                         public void beforeTextChanged(
                                                 CharSequence s, int start,
                                                 int count, int after)
                                         {

                                         }

                                         @Override
                                         public void afterTextChanged(Editable s)
                                         {
                                             String phoneNumber = mPhoneText
                                                     .getText().toString()
                                                     .trim();
                                             // The gate counts every character between the first
                                             // and last non-space, not just digits, and only
                                             // checks length; real validation waits for the click.
                                             // Example: "1380013800" has 10 characters and leaves
                                             // the button disabled, one more digit makes 11 and
                                             // enables it, and deleting it disables it again.
                                             if (phoneNumber != null
                                                     && phoneNumber.length() >= 11)
                                             {
                                                 mGetTicketButton
                                                         .setEnabled(true);
                                             }
                                             else
                                             {
                                                 mGetTicketButton
                                                         .setEnabled(false);
                                             }
                                         }
                                     };
}
