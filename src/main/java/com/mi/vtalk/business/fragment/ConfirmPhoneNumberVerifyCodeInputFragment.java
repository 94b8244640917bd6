/*
 * Handles the verification-code step of phone number activation. The user types the SMS code, or
 * an incoming SMS supplies it, and either path sends it with the phone number to
 * UserLoginManager.activatePhoneNumber. A 30-second countdown runs before the resend button
 * appears, and resending goes through UserLoginManager.resendActivateVerifyCode. UserLoginManager
 * reports each request back through the LoginHostDelegate callbacks. Those callbacks disable the
 * matching button, show a touch-swallowing mask during activation, animate the progress text, show
 * dialogs on failure and call LoginActivity.loginFinished on success. The SMS receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.mi.vtalk.business.fragment;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.Receiver.SMSMessageReceivedReceiver;
import com.mi.vtalk.business.Receiver.SMSMessageReceivedReceiver.SMSReceivedFeedBack;
import com.mi.vtalk.business.activity.LoginActivity;
import com.mi.vtalk.business.manager.UserLoginManager;
import com.mi.vtalk.business.manager.UserLoginManager.LoginHostDelegate;
import com.mi.vtalk.business.manager.UserLoginManager.UserLoginStatus;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.business.view.VoipTitleBar;

public class ConfirmPhoneNumberVerifyCodeInputFragment extends
		VoipBaseFragment implements SMSReceivedFeedBack, LoginHostDelegate {
	private TextView mPhoneNumberView;
	/**
	 * Stays empty only when there are no arguments at all; if the bundle exists but lacks
	 * "phone_number", getString returns null and replaces it.
	 */
	private String phoneNumber = "";
	private TextView mCheckVerifyCodeButton;
	private EditText mVerifyCodeInput;
	private TextView mCheckTimer;
	private TextView mResendButton;
	private CountDownTimer mResendTimer;
	private VoipTitleBar titleBar;
	/**
	 * Holds the trimmed code from the last tap on the check button.
	 */
	private String mVerifyCode;
	private SMSMessageReceivedReceiver receiver;
	private View maskCover;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate, before onCreateView builds the views, so an SMS can arrive while
		// mVerifyCodeInput is still null; onSMSReceived guards for that case.
		receiver = new SMSMessageReceivedReceiver();
		receiver.setFeedback(this);
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		getActivity().registerReceiver(receiver, intentFilter);
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final View contantView = inflater.inflate(
				R.layout.confirm_phone_number_verify_code_input, container,
				false);
		blockEvent(contantView);
		configView(contantView);
		return contantView;
	}

	private void configView(View contantView) {
		Bundle args = getArguments();
		if (args != null) {
			phoneNumber = args.getString("phone_number");
		}
		mPhoneNumberView = (TextView) contantView
				.findViewById(R.id.phone_number);
		mPhoneNumberView.setText(getActivity().getString(
				R.string.activate_phone_number_hint, phoneNumber));
		titleBar = (VoipTitleBar) contantView.findViewById(R.id.title_bar);
		titleBar.setBackBtnOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentNaviUtils.popFragmentFromStack(getActivity());
				// Disabled right after popping so repeated taps cannot request further pops while
				// this one completes.
				titleBar.setEnableBackButton(false);
				hideSoftKeyboard();
			}
		});
		titleBar.setTitle(R.string.activate_phone_number_number);
		mVerifyCodeInput = (EditText) contantView
				.findViewById(R.id.verify_code_input);
		mCheckVerifyCodeButton = (TextView) contantView
				.findViewById(R.id.btn_check_verify_code);
		mCheckVerifyCodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Trimming drops surrounding spaces, but an empty field is still submitted as an
				// empty code; the empty fourth argument leaves out the security token that
				// ConfirmSystemSuggestPhoneNumberFragment passes instead.
				mVerifyCode = mVerifyCodeInput.getText().toString().trim();
				UserLoginManager.activatePhoneNumber(
						ConfirmPhoneNumberVerifyCodeInputFragment.this,
						phoneNumber, mVerifyCode, "");
			}
		});
		mCheckTimer = (TextView) contantView.findViewById(R.id.check_timer);
		mResendButton = (TextView) contantView.findViewById(R.id.send_sms_btn);
		mResendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				UserLoginManager.resendActivateVerifyCode(
						ConfirmPhoneNumberVerifyCodeInputFragment.this,
						phoneNumber);
			}
		});
		// Counts down 30 s in 1 s ticks. Each tick shows the whole seconds left by integer
		// division: for example, 30000 ms shows 30 and 14500 ms shows 14.
		mResendTimer = new CountDownTimer(30000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// A tick can fire after the fragment has left its activity, when getActivity() is
				// null, so each timer callback returns early before reading strings.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				mCheckTimer.setText(getActivity().getString(
						R.string.resend_sms_btn_timer,
						millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				// When the countdown ends, the timer label is swapped for the resend button.
				if (mCheckTimer != null) {
					mCheckTimer.setVisibility(View.GONE);
				}
				if (mResendButton != null) {
					mResendButton.setVisibility(View.VISIBLE);
				}
			}
		};
		// Started as soon as the view is built, so the countdown begins when this screen first
		// appears.
		mResendTimer.start();
		maskCover = contantView
				.findViewById(R.id.activate_phone_number_mask_cover);
		maskCover.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// Consuming every touch, together with the empty click listener, keeps taps from reaching
		// the controls beneath the mask while it is visible.
		maskCover.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	@Override
	public void onSMSReceived(String vericode) {
		if (mVerifyCodeInput != null) {
			// Fills the field so the user sees the code, then submits it at once without waiting
			// for the check button.
			mVerifyCodeInput.setText(vericode);
			UserLoginManager.activatePhoneNumber(this, phoneNumber, vericode,
					"");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so the receiver does not outlive the fragment.
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onTaskStart(UserLoginStatus status) {
		// Only activation raises the mask; a resend just disables its own button, so the user can
		// still type a code meanwhile.
		if (status == UserLoginStatus.ACTIVATE_PHONE_NUMBER) {
			mCheckVerifyCodeButton.setEnabled(false);
			maskCover.setVisibility(View.VISIBLE);
		} else if (status == UserLoginStatus.RESEND_ACTIVATE_VERIFY_CODE) {
			mResendButton.setEnabled(false);
		}
	}

	@Override
	public void onTaskProcessing(UserLoginStatus status, int dotCount) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		if (status == UserLoginStatus.ACTIVATE_PHONE_NUMBER) {
			// Passes the manager's dotCount into StringUtils.getGettingString to vary the progress
			// label on each update.
			mCheckVerifyCodeButton.setText(StringUtils.getGettingString(R.string.activating_phone_number, dotCount));
		} else if (status == UserLoginStatus.RESEND_ACTIVATE_VERIFY_CODE) {
			mResendButton.setText(StringUtils.getGettingString(R.string.get_verify_code_resending, dotCount));
		}
	}

	@Override
	public void onTaskExecuteFailed(UserLoginStatus status, Object result) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		if (status == UserLoginStatus.ACTIVATE_PHONE_NUMBER) {
			String msg = (String) result;
			// A null or empty message falls back to the default dialog text.
			if (!TextUtils.isEmpty(msg)) {
				DialogUtils.showNormalDialog(getActivity(),
						0, msg,
						R.string.dialog_ok_btn, 0, null, null);
			} else {
				DialogUtils.showNormalDialog(getActivity(),
						0, R.string.dialog_default_msg,
						R.string.dialog_ok_btn, 0, null, null);
			}
			// Undoes what onTaskStart and onTaskProcessing did, so the user can try again.
			maskCover.setVisibility(View.GONE);
			mCheckVerifyCodeButton.setEnabled(true);
			mCheckVerifyCodeButton.setText(R.string.activate_phone_number_button);
		} else if (status == UserLoginStatus.RESEND_ACTIVATE_VERIFY_CODE) {
			// A resend failure with no readable message shows no dialog; either way the button is
			// reset and the countdown label hidden, leaving resend available.
			if (result != null && result instanceof String) {
				String mMessage = (String) result;
				if (!TextUtils.isEmpty(mMessage)) {
					DialogUtils.showNormalDialog(getActivity(),
							0, mMessage,
							R.string.dialog_ok_btn, 0, null, null);
				}
			}
			mResendButton.setText(getActivity()
					.getString(R.string.resend_sms_btn));
			mResendButton.setEnabled(true);
			mCheckTimer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onTaskExecuteSuccess(UserLoginStatus status, Object result) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		if (status == UserLoginStatus.ACTIVATE_PHONE_NUMBER) {
			maskCover.setVisibility(View.GONE);
			mCheckVerifyCodeButton.setText(R.string.activate_phone_number_button);
			// loginFinished is only called when the host is a LoginActivity.
			if (getActivity() instanceof LoginActivity) {
				((LoginActivity) getActivity()).loginFinished();
			}
		} else if (status == UserLoginStatus.RESEND_ACTIVATE_VERIFY_CODE) {
			mResendButton.setText(getActivity().getString(
					R.string.resend_sms_btn));
			mResendButton.setEnabled(true);
			// Restarting the timer hides resend for another 30 s, and onFinish brings it back.
			mResendTimer.start();
			mResendButton.setVisibility(View.GONE);
			mCheckTimer.setVisibility(View.VISIBLE);
		}
	}
}
