/*
 * Lets the user enter a phone number under a chosen country code and requests a ticket through
 * UserLoginManager.getVoipTicket, passing itself as the LoginHostDelegate so the onTask callbacks
 * drive the screen. The TextWatcher reformats +86 numbers into 3-4-4 groups and enables the submit
 * button only when the digit count fits the current country, whose allowed lengths sit in the
 * static numLen list set from the country selector result. While a request runs, a mask view
 * swallows all touches. On success the screen adds VerifyVoipTicketFragment with the country code
 * and digits, then clears the field half a second later through the Handler.
 */
package com.mi.vtalk.business.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.vtalk.business.activity.CountryCodeSelectorActivity;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.manager.UserLoginManager;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.KeyboardUtils;
import com.mi.vtalk.business.utils.ReleaseChannelUtils;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.StatisticWorkerKey;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;

import java.util.ArrayList;
import java.util.Collections;

public class GetVoipTicketFragment extends VoipBaseFragment implements UserLoginManager.LoginHostDelegate {

    /**
     * Allowed digit counts for the selected non-+86 country, sorted ascending in onActivityResult;
     * null or empty means only the 8-digit minimum applies. Being static, it is shared by every
     * instance and outlives this fragment's views.
     */
    private static ArrayList<Integer> numLen;
    /**
     * Field limit for +86 in characters, spaces included: 11 digits formatted as 3-4-4 take 13
     * characters.
     */
    private static int CHINA_MAX_NUM = 13;
    /**
     * Length limit for other countries when numLen gives no lengths.
     */
    private static int OTHER_MAX_NUM = 20;
    private TextView mGetTicketButton;
    private TextView mCountryCodeTv;
    private EditText mPhoneText;
    private ImageView mClearBtn;
    private View maskCoverView;
    /**
     * Message code the handler reacts to; onTaskExecuteSuccess posts it to clear the number after
     * navigating.
     */
    private int CLEAN_PHONE_NUMBER = 1;

    /**
     * Clears the field only when mPhoneText has been set, so a message arriving before the view
     * exists does nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CLEAN_PHONE_NUMBER) {
                if (null != mPhoneText) {
                    mPhoneText.setText("");
                }
            }
        }
    };

    /**
     * Returns true when the text is not already in 3-4-4 form: every position other than 3 and 8
     * must be a digit, and positions 3 and 8 must be spaces. Example: "13812345678" fails at index
     * 3 ('1' is not a space), so it needs formatting, while "138 1234 5678" passes. Empty or null
     * text returns false.
     */
    private boolean isNeedFormatedTicket(String txt) {
        boolean types = false;
        if (!TextUtils.isEmpty(txt)) {
            char[] arrays = txt.toCharArray();
            for (int i = 0; i < arrays.length; i++) {
                char c = arrays[i];
                if (i != 3 && i != 8) {
                    if (!(c >= '0' && c <= '9')) {
                        types = true;
                        break;
                    }
                } else {
                    if (!(c == ' ')) {
                        types = true;
                        break;
                    }
                }
            }
        }
        return types;
    }

    /**
     * Keeps only digits and inserts a space after the 3rd and 7th digit, so "138-1234-5678"
     * becomes "138 1234 5678". The trim drops the trailing space left when input ends right after
     * a group, so "138" stays "138".
     */
    private String formatTicket(String txt) {
        StringBuffer sb = new StringBuffer();
        if (!TextUtils.isEmpty(txt)) {
            for (char c : txt.toCharArray()) {
                if (c >= '0' && c <= '9') {
                    sb.append(c);
                    if (sb.length() == 3 || sb.length() == 8) {
                        sb.append(" ");
                    }
                }
            }
        }
        return sb.toString().trim();
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String txt = mPhoneText.getText().toString();

            if (TextUtils.isEmpty(s.toString())) {
                // 隐藏清除数字按钮
                mClearBtn.setVisibility(View.GONE);
            } else {
                // 显示清除数字按钮
                mClearBtn.setVisibility(View.VISIBLE);
            }
            // Formatting and the 11-digit rule apply only to +86; other codes are checked by digit
            // count alone.
            if ("+86".equals(mCountryCodeTv.getText().toString().trim())) {

                if (isNeedFormatedTicket(txt)) {
                    txt = formatTicket(txt);
                    // setText re-enters this watcher; the new text already passes
                    // isNeedFormatedTicket, so the nested call does not format again. The cursor
                    // is then moved back to the end.
                    mPhoneText.setText(txt);
                    mPhoneText.setSelection(mPhoneText.getText().length());
                }

                // Spaces are removed before counting, so "138 1234 5678" counts as 11 digits and
                // enables the button.
                String phoneNumber = txt.replaceAll(" ", "");
                if (null != phoneNumber && phoneNumber.length() >= 11) {
                    mGetTicketButton.setEnabled(true);
                } else {
                    mGetTicketButton.setEnabled(false);
                }
            } else { // other country codes

                String phoneNumber = txt.replaceAll(" ", "");
                // With lengths from the selector, the count must equal one of them exactly, e.g.
                // [7, 9] accepts 7 or 9 digits but not 8; without them any count of 8 or more is
                // accepted.
                if (numLen != null && !numLen.isEmpty()) {
                    if (phoneNumber != null && numLen.contains(phoneNumber.length())) {
                        mGetTicketButton.setEnabled(true);
                    } else {
                        mGetTicketButton.setEnabled(false);
                    }
                } else {
                    if (phoneNumber != null && phoneNumber.length() >= 8) {
                        mGetTicketButton.setEnabled(true);
                    } else {
                        mGetTicketButton.setEnabled(false);
                    }
                }

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // No container means no parent to attach to, so nothing is inflated.
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(2130903134, container, false);

        TextView mPrivacyTextView = (TextView) view.findViewById(2131165591);
        String clickTipsText = getActivity().getString(2131296732);
        SpannableString spannableString = new SpannableString(clickTipsText);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                getActivity().getResources().getColor(2131427544));
        // Colors the whole notice first; the link spans below cover only the link words.
        spannableString.setSpan(foregroundColorSpan, 0, clickTipsText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // link text followed by its URL
        String[] myUrlTexts = {
                getActivity().getString(2131297098),
                "http://static.example/pages/user_agreement.html",
                getActivity().getString(2131296829),
                "http://static.example/pages/privacy_policy.html"};
        // Entries come in pairs, link text then URL, so i steps by 2 and i + 1 is the URL; a link
        // text not found in the notice is skipped.
        for (int i = 0; i < myUrlTexts.length; i += 2) {
            int start = clickTipsText.indexOf(myUrlTexts[i]);
            if (start != -1) {
                spannableString.setSpan(new URLSpan(myUrlTexts[i + 1]), start, start + myUrlTexts[i].length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Keeps the link clickable but draws it without an underline.
                spannableString.setSpan(new CharacterStyle() {
                    @Override
                    public void updateDrawState(TextPaint textPaint) {
                        textPaint.setUnderlineText(false);
                    }
                }, start, start + myUrlTexts[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        mPrivacyTextView.setText(spannableString);
        // Without LinkMovementMethod the URLSpans would not respond to taps.
        mPrivacyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        blockEvent(view);
        configView(view);

        // Records one view of this screen and one app open, both through StatisticUtils and
        // through StatisticsWorker.
        StatisticUtils.recordCountEvent(null, "app_open");
        StatisticUtils.recordCountEvent(null, StatisticWorkerKey.L1_VIEW);
        StatisticsWorker.getsInstance()
                .sendRealTimeCommand("commandAddTimes", "ac_button_times",
                        StatisticWorkerKey.L1_VIEW, 1L);
        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                "ac_button_times", "app_open", 1L);

        // 开启软键盘
        KeyboardUtils.showKeyBoard(mPhoneText);
        return view;
    }

    private void configView(View view) {
        blockEvent(view);
        mGetTicketButton = (TextView) view.findViewById(2131165247);
        mPhoneText = (EditText) view.findViewById(2131165394);
        mClearBtn = (ImageView) view.findViewById(2131165590);
        mPhoneText.addTextChangedListener(mTextWatcher);
        // Initial limit matches the default +86 code set below; onActivityResult replaces it when
        // the code changes.
        mPhoneText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CHINA_MAX_NUM)});
        mGetTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsWorker.getsInstance()
                        .sendCommand("commandAddTimes", "ac_button_times",
                                StatisticWorkerKey.L1_BTN_NEXT, 1L);

                String phoneNumber = mPhoneText.getText().toString().replaceAll(" ", "");

                // An empty number shows a dialog. Otherwise the number, without spaces, goes to
                // getVoipTicket with this fragment as delegate, so results arrive in the onTask
                // callbacks.
                if (TextUtils.isEmpty(phoneNumber)) {
                    DialogUtils.showNormalDialog(getActivity(), 0, 2131296769,
                            2131296508, 0, null, null);
                } else {
                    if (ReleaseChannelUtils.getReleaseChannel() != "DEBUG") {
                        // Numbers rejected by VTPhoneNumUtils.isValidNumber for the shown code and
                        // numLen get an error dialog instead of a request.
                        if (!VTPhoneNumUtils.isValidNumber(mCountryCodeTv.getText().toString(), phoneNumber, numLen)) {
                            DialogUtils.showNormalDialog(getActivity(), 0, 2131296771,
                                    2131296508, 0, null, null);
                        } else {
                            UserLoginManager.getVoipTicket(GetVoipTicketFragment.this,
                                    mCountryCodeTv.getText().toString(), phoneNumber, false);
                        }
                    } else {
                        UserLoginManager.getVoipTicket(GetVoipTicketFragment.this,
                                mCountryCodeTv.getText().toString(), phoneNumber, false);
                    }
                }
            }
        });
        // Stays disabled until the watcher sees enough digits.
        mGetTicketButton.setEnabled(false);

        // Navigate to change contrycode
        mCountryCodeTv = (TextView) view.findViewById(2131165392);
        mCountryCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭软键盘
                KeyboardUtils.hideSoftInput(GlobalData.app(), mPhoneText);
                StatisticsWorker.getsInstance()
                        .sendCommand("commandAddTimes", "ac_button_times",
                                StatisticWorkerKey.L1_BTN_QUHAO, 1L);
                Intent intent = new Intent(getActivity(), CountryCodeSelectorActivity.class);
                // Request code 2 is the one onActivityResult handles for the chosen country.
                getActivity().startActivityForResult(intent, 2);

            }
        });

        // Set before the local number is filled in, because filling the field runs the watcher,
        // which reads this code.
        mCountryCodeTv.setText("+86");

        // Read Phone Number
        String phoneNumber = VTPhoneNumUtils.fetchLocalPhoneNumber(getActivity());
        if (!TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = phoneNumber.trim();
            phoneNumber = phoneNumber.replace(" ", "");
            // Only an 11-digit local number is prefilled, formatted as for +86.
            if (phoneNumber.length() == 11) {
                phoneNumber = VTPhoneNumUtils.formatPhoneNum("+86", phoneNumber);
                mPhoneText.setText(phoneNumber);
                mPhoneText.setSelection(phoneNumber.length());
                // 显示清除数字按钮
                mClearBtn.setVisibility(View.VISIBLE);
            }
        }

        // 清空数字
        mClearBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPhoneText.setText("");
                // 隐藏清除数字按钮
                mClearBtn.setVisibility(View.GONE);
            }
        });

        // Mask shown during a request; its click and touch listeners consume every event, so the
        // form underneath cannot be used.
        maskCoverView = view.findViewById(2131165239);
        maskCoverView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 消耗点击事件, 不会被传递下去
            }
        });

        maskCoverView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
                // 消耗该触摸事件，后续该view无法获取该事件，可以消耗掉touch move事件，达到屏蔽事件的目的
            }
        });

    }

    @Override
    public void onTaskStart(UserLoginManager.UserLoginStatus task) {
        // Callbacks may arrive after the fragment left its activity, so each one checks the
        // activity first.
        if (getActivity() != null && !getActivity().isFinishing()) {
            maskCoverView.setVisibility(View.VISIBLE);
            // Prevents a second request while this one runs.
            mGetTicketButton.setEnabled(false);
        }
    }

    @Override
    public void onTaskProcessing(UserLoginManager.UserLoginStatus task, int progress) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Shows the progress value in the button text.
            mGetTicketButton.setText(StringUtils.getGettingString(2131297239, progress));
        }
    }

    @Override
    public void onTaskExecuteFailed(UserLoginManager.UserLoginStatus task, Object result) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            mGetTicketButton.setText(2131296731);
            // Undoes onTaskStart so the user can try again; only a String result is shown in a
            // dialog.
            maskCoverView.setVisibility(View.GONE);
            mGetTicketButton.setEnabled(true);
            mPhoneText.setEnabled(true);
            if (result != null && result instanceof String) {
                String errMsg = (String) result;
                if (!TextUtils.isEmpty(errMsg)) {
                    DialogUtils.showNormalDialog(getActivity(), 0, errMsg, 2131296508,
                            0, null, null);
                } else {
                    DialogUtils.showNormalDialog(getActivity(), 0, errMsg, 2131296508,
                            0, null, null);
                }
            }
        }
    }

    @Override
    public void onTaskExecuteSuccess(UserLoginManager.UserLoginStatus task, Object result) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            mGetTicketButton.setText(2131296731);
            mGetTicketButton.setEnabled(true);
            mPhoneText.setEnabled(true);
            maskCoverView.setVisibility(View.GONE);

            // Passes digits only, without the display spaces.
            String phoneNumber = mPhoneText.getText().toString().replaceAll(" ", "");

            Bundle options = new Bundle();
            options.putString("country_code", mCountryCodeTv.getText().toString().trim());
            options.putString("phone_number", phoneNumber);
            FragmentNaviUtils.addFragment(getActivity(), android.R.id.content, VerifyVoipTicketFragment.class,
                    options, true, true);
            Message message = Message.obtain();
            message.what = CLEAN_PHONE_NUMBER;
            // The field is cleared 500 ms later through the handler instead of right away.
            handler.sendMessageDelayed(message, 500);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 2 carrying a non-empty selected_country_code
        // changes anything; other results leave the form as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2:
                    if (data != null) {
                        if (data.getExtras() == null) {
                            return;
                        }
                        if (TextUtils.isEmpty(data.getExtras().getString("selected_country_code"))) {
                            return;
                        }

                        String countryCode = data.getExtras().getString("selected_country_code");
                        // Sorted so the last entry is the longest allowed length, e.g. [9, 7]
                        // becomes [7, 9] and the field limit becomes 9.
                        numLen = data.getExtras().getIntegerArrayList("selected_country_code_len");
                        if (numLen != null) {
                            Collections.sort(numLen);
                        }
                        mCountryCodeTv.setText(countryCode);
                        String num = mPhoneText.getText().toString();
                        // The current text is reformatted for the new code before the limit
                        // changes.
                        num = VTPhoneNumUtils.formatPhoneNum(countryCode, num);
                        if (countryCode.equals("+86")) {
                            // Cut to 13 characters so text reformatted for +86 fits its limit.
                            if (num.length() > CHINA_MAX_NUM) {
                                num = num.substring(0, CHINA_MAX_NUM);
                            }
                            mPhoneText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CHINA_MAX_NUM)});

                        } else {
                            if (null != numLen && !numLen.isEmpty()) {
                                mPhoneText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(numLen.get(numLen.size() - 1))});
                            } else {
                                mPhoneText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(OTHER_MAX_NUM)});
                            }
                        }

                        // Setting the text runs the watcher, which reapplies the button rule for
                        // the new code.
                        mPhoneText.setText(num);
                        mPhoneText.setSelection(mPhoneText.getText().toString().length());
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        // 开启软键盘
        if (!KeyboardUtils.isSoftInputOpen(mPhoneText)) {
            KeyboardUtils.showKeyBoard(mPhoneText);
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // 关闭软键盘
        KeyboardUtils.hideSoftInput(GlobalData.app(), mPhoneText);
        super.onDestroyView();
    }
}
