/*
 * Runs the screen where a user enters the six-digit code texted to their phone. Typed digits and
 * codes read from incoming SMS are reformatted into space-separated form, and the sixth digit
 * triggers verification through UserLoginManager. UserLoginManager then reports progress back
 * through the LoginHostDelegate callbacks, which drive the mask, the resend button and the
 * countdown. The isForeground and receiveSmsTime fields defer a code that arrives while paused
 * until the fragment resumes.
 */
package com.mi.vtalk.business.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.Receiver.SMSMessageReceivedReceiver;
import com.mi.vtalk.business.activity.LoginActivity;
import com.mi.vtalk.business.manager.UserLoginManager;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.KeyboardUtils;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.StatisticWorkerKey;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.log.VoipLog;

public class VerifyVoipTicketFragment extends VoipBaseFragment implements SMSMessageReceivedReceiver.SMSReceivedFeedBack,
		UserLoginManager.LoginHostDelegate {
	private final String TAG = "VerifyVoipTicketFragment";
	private String mPhoneNumber = "", mCountryCode = "";
	private TextView mPhoneNumberView, backButton;
	/**
	 * True only while the current input came from an SMS; verifyCode passes it along and then
	 * clears it, so typed codes are reported as manual.
	 */
	private boolean isAuto = false;

	private EditText mVerifyCodeInput;

	private TextView mResendButton;
	private TextView mCheckTimer;
	private TextView checkingText;
	private View maskCover;
	private CountDownTimer mResendTimer;

	private SMSMessageReceivedReceiver receiver;
	/**
	 * Zero means no pending SMS; otherwise it is the time a code arrived while the fragment was
	 * paused.
	 */
	private long receiveSmsTime;
	private boolean isForeground;

	@Override
	public void onResume() {
		super.onResume();
		isForeground = true;
		// A code typed in by the SMS handler while paused could not be verified, because
		// verifyCode does nothing in the background, yet afterTextChanged still disabled the
		// input.
		if (receiveSmsTime > 0) {
			VoipLog.d(TAG, "receive message not in foreground");
			boolean isValid = true;
			// Codes older than 30 seconds are discarded and the field is unlocked for manual entry
			// instead of being submitted.
			if(System.currentTimeMillis() - receiveSmsTime > 30000){
				isValid = false;
			}
			if(isValid){
				verifyCode(mVerifyCodeInput.getText().toString().replace(" ", ""));
			}else{
				mVerifyCodeInput.setText("");
				mVerifyCodeInput.setEnabled(true);
			}
			receiveSmsTime = 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
		View contantView = inflater.inflate(R.layout.verify_vt_ticket, viewGroup, false);
		blockEvent(contantView);
		configView(contantView);

		receiver = new SMSMessageReceivedReceiver();
		receiver.setFeedback(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Registered here and unregistered in onDestroyView, so SMS callbacks only reach a
		// fragment whose views exist.
		getActivity().registerReceiver(receiver, intentFilter);

		StatisticsWorker.getsInstance().sendRealTimeCommand("commandAddTimes",
				"ac_button_times", StatisticWorkerKey.L2_VIEW, 1);
		StatisticUtils.getInstance();
		StatisticUtils.recordCountEvent(null, StatisticWorkerKey.L2_VIEW);
		return contantView;
	}

	private void configView(View contantView) {
		Bundle arguments = getArguments();
		// Without arguments both values stay as empty strings.
		if (arguments != null) {
			mCountryCode = arguments.getString("country_code");
			mPhoneNumber = arguments.getString("phone_number");
		}

		mPhoneNumberView = (TextView) contantView.findViewById(R.id.ticket_phone_number_text);
		// Only +86 numbers go through the phone formatter; other numbers are shown as the country
		// code, a space, then the raw number.
		if ("+86".equals(mCountryCode)) {
			mPhoneNumberView.setText(getString(R.string.verify_tile_message, VTPhoneNumUtils.formatPhoneNum("+86", mPhoneNumber)));
		} else {
			mPhoneNumberView.setText(getString(R.string.verify_tile_message, new StringBuffer(mCountryCode).append(" ").append(mPhoneNumber).toString()));
		}

		backButton = (TextView) contantView.findViewById(R.id.ticket_back_text);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
						"ac_button_times", StatisticWorkerKey.L2_BTN_BACK, 1);
				FragmentNaviUtils.popFragmentFromStack(getActivity());
				// Disabled after the pop so a second tap cannot pop another fragment.
				backButton.setEnabled(false);
			}
		});

		mVerifyCodeInput = (EditText) contantView.findViewById(R.id.verify_code_input);
		mVerifyCodeInput.addTextChangedListener(mTextWatcher);
		mVerifyCodeInput.requestFocus();
		mVerifyCodeInput.setFocusable(true);

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInputFromInputMethod(mVerifyCodeInput.getWindowToken(), 0);

		checkingText = (TextView) contantView.findViewById(R.id.checking_text);

		maskCover = contantView.findViewById(R.id.mask_cover);

		mCheckTimer = (TextView) contantView.findViewById(R.id.verify_timer);
		mResendButton = (TextView) contantView.findViewById(R.id.resend_ticket_button);
		mResendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mVerifyCodeInput.setText("");
				// Clears the old code first so a stale partial entry is not submitted alongside
				// the new request.
				UserLoginManager.getVoipTicket(VerifyVoipTicketFragment.this, mCountryCode, mPhoneNumber, true);
			}
		});

		// Runs for 30 seconds with one-second ticks; the resend button stays hidden until it
		// finishes.
		mResendTimer = new CountDownTimer(30000, 1000) {
			public void onTick(long millisUntilFinished) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					// Integer division shows whole seconds, e.g. 29999 ms remaining displays as
					// 29.
					mCheckTimer.setText(getActivity().getString(R.string.retry_count_down, millisUntilFinished / 1000));
				}
			}

			public void onFinish() {
				if (getActivity() != null && !getActivity().isFinishing()) {
					if (mCheckTimer != null) {
						mCheckTimer.setVisibility(View.GONE);
					}
					if (mResendButton != null) {
						mResendButton.setEnabled(true);
						mResendButton.setVisibility(View.VISIBLE);
					}
				}
			}
		};
		mResendTimer.start();

	}

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Records the length before each edit in beforeLen.
			beforeLen = s.length();
		}

		@Override
		public void afterTextChanged(Editable s) {
			String ticket = mVerifyCodeInput.getText().toString();
			VoipLog.v("Ticket", "input length " + ticket.length());
			// setText re-enters this watcher with the formatted text, and that nested call does
			// the verifying. Typing "1 2 3 4 5" then "6" gives "1 2 3 4 56" (10 chars), which is
			// reformatted to "1 2 3 4 5 6" (11 chars). The nested call sees 11 and verifies, while
			// this outer call still holds the 10-char string and does not verify again.
			if (!isFormatedTicket(ticket)) {
				mVerifyCodeInput.setText(formatTicket(ticket));
				mVerifyCodeInput.setSelection(mVerifyCodeInput.getText().length());
			}
			// "x x x x x x": six digits separated by spaces
			if (ticket != null && ticket.length() == 11) {
				// Locked while the request runs; onTaskExecuteFailed or onResume unlocks it again.
				mVerifyCodeInput.setEnabled(false);
				String ticketCode = ticket.replaceAll(" ", "");
				verifyCode(ticketCode);
			}
		}

	};

	/**
	 * Only the lengths are compared: n digits need exactly 2n-1 chars. For example, "1 2 3" has 3
	 * digits and 5 chars, so it counts as formatted. Empty or null text counts as formatted, so
	 * clearing the field never triggers a rewrite.
	 */
	private boolean isFormatedTicket(String ticket) {
		if (!TextUtils.isEmpty(ticket)) {
			String ticketCode = ticket.replaceAll(" ", "");
			VoipLog.v("Ticket", "ticket length " + ticket.length());
			VoipLog.v("Ticket", "ticket code length " + ticketCode.length());
			if ((ticketCode.length() * 2 - 1) != ticket.length()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Strips all spaces, then puts one space between digits, e.g. "12 3" becomes "1 2 3"; trim
	 * drops the trailing space the loop leaves.
	 */
	private String formatTicket(String ticket) {
		String ticketCode = ticket.replaceAll(" ", "");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ticketCode.length(); i++) {
			sb.append(ticketCode.charAt(i));
			sb.append(" ");
		}
		VoipLog.v("Ticket", "Formated ticket code length " + sb.length());
		return sb.toString().trim();
	}

	int beforeLen = 0, afterLen = 0;

	@Override
	public void onSMSReceived(String code) {
		if (mVerifyCodeInput != null) {
			isAuto = true;
			// The resulting setText runs the text watcher, so a complete code gets formatted and
			// verified as if it had been typed.
			mVerifyCodeInput.setText(handleCode(code));
			if (!isForeground) {
				receiveSmsTime = System.currentTimeMillis();
			}
		}
	}

	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(receiver);
	};

	/**
	 * Appends a space after each character whenever the condition holds, e.g. "123456" gives "1 2
	 * 3 4 5 6 " (12 chars). The text watcher then reformats that to the 11-char form.
	 */
	private String handleCode(String code) {
		char[] arr = code.toCharArray();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arr.length; i++) {
			sb.append(arr[i]);
			if (i != 0 || i != arr.length - 1) {
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	@Override
	public void onPause() {
		super.onPause();
		isForeground = false;
	}

	private void verifyCode(String ticketCode) {
		// In the background nothing is sent; onResume retries a code that came by SMS while
		// paused.
		if (isForeground) {
			UserLoginManager.verifyVoipTicket(VerifyVoipTicketFragment.this, mCountryCode, mPhoneNumber, ticketCode, isAuto);
			isAuto = false;
			StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
					"ac_button_times", StatisticWorkerKey.L2_BTN_NEXT, 1);
		}
	}

	/**
	 * Called when a UserLoginManager task starts: the mask blocks input during activation, and the
	 * resend button is disabled while a new code is being fetched.
	 */
	public void onTaskStart(UserLoginManager.UserLoginStatus status) {
		switch (status) {
		case ACTIVATE_PHONE_NUMBER:
			maskCover.setVisibility(View.VISIBLE);
			break;
		case FETCH_PHONE_NUMBER_VERIFY_CODE:
			mResendButton.setEnabled(false);
		default:
			break;
		}
	}

	public void onTaskProcessing(UserLoginManager.UserLoginStatus status, int dotCount) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			switch (status) {
			case ACTIVATE_PHONE_NUMBER:
				// The dot count animates the progress label on each processing callback.
				checkingText.setText(StringUtils.getGettingString(R.string.is_verifying, dotCount));
				break;
			case FETCH_PHONE_NUMBER_VERIFY_CODE:
				mResendButton.setText(StringUtils.getGettingString(R.string.resend_confirm_title_line_one, dotCount));
			default:
				break;
			}
		}
	}

	/**
	 * The result is read as a message string. The exact text "ILLEGAL VUID" closes this screen;
	 * any other non-empty message is shown as it is, and an empty or null one gets a generic
	 * prompt.
	 */
	public void onTaskExecuteFailed(UserLoginManager.UserLoginStatus status, Object result) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			switch (status) {
			case ACTIVATE_PHONE_NUMBER: {
				final String mMessage = (String) result;
				if ("ILLEGAL VUID".equals(mMessage)) {
					DialogUtils.showNormalDialog(getActivity(), 0, R.string.illegal_vuid, R.string.OK, 0, null, null);
					VoipLog.v("RestApiLog", StringUtils.getString(R.string.illegal_vuid));
					FragmentNaviUtils.popFragmentFromStack(getActivity());
				} else if (!TextUtils.isEmpty(mMessage)) {
					DialogUtils.showNormalDialog(getActivity(), 0, mMessage, R.string.OK, 0, new DialogUtils.IDialogCallback() {
						@Override
						public void process(DialogInterface dialogInterface, int position) {
							KeyboardUtils.showKeyBoard(mVerifyCodeInput);
						}
					}, null);
				} else {
					DialogUtils.showNormalDialog(getActivity(), 0, R.string.verify_confirm, R.string.OK, 0, new DialogUtils.IDialogCallback() {
						@Override
						public void process(DialogInterface dialogInterface, int position) {
							KeyboardUtils.showKeyBoard(mVerifyCodeInput);
						}
					}, null);

				}
				// Undoes the lock set in afterTextChanged and the mask from onTaskStart, so the
				// user can enter the code again.
				mVerifyCodeInput.setEnabled(true);
				maskCover.setVisibility(View.GONE);
				StatisticUtils.recordCountEvent(null, "l3_verify_off");
				StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
						"ac_button_times", "l3_verify_off", 1);
				break;
			}
			case FETCH_PHONE_NUMBER_VERIFY_CODE:
				if(result != null && result instanceof String){
					String mMessage = (String) result;
					if(!TextUtils.isEmpty(mMessage)){
						DialogUtils.showNormalDialog(getActivity(), 0, mMessage, R.string.OK, 0, null, null);
					}
				}
				// A failed resend skips the countdown and offers the resend button at once.
				mResendButton.setVisibility(View.VISIBLE);
				mResendButton.setEnabled(true);

				mCheckTimer.setVisibility(View.GONE);
			default:
				break;
			}
		}
	}

	public void onTaskExecuteSuccess(UserLoginManager.UserLoginStatus status, Object result) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			switch (status) {
			case ACTIVATE_PHONE_NUMBER:
				maskCover.setVisibility(View.GONE);
				// Login completion is only signalled when the host is a LoginActivity.
				if (getActivity() instanceof LoginActivity) {
					((LoginActivity) getActivity()).loginFinished();
				}
				StatisticUtils.recordCountEvent(null, "l3_verify_on");
				StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
						"ac_button_times", "l3_verify_on", 1);
				break;
			case FETCH_PHONE_NUMBER_VERIFY_CODE:
				// A successful resend restarts the 30-second countdown, hides the resend button
				// and shows the timer again.
				mResendTimer.start();
				mResendButton.setEnabled(true);
				mResendTimer.start();
				mResendButton.setVisibility(View.GONE);
				mCheckTimer.setVisibility(View.VISIBLE);
			default:
				break;
			}
		}
	}
}
