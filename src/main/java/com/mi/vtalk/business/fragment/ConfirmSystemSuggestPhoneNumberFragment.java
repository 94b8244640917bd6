/*
 * Offers a phone number passed in as "recommend phone number" for one-tap activation, shown with
 * the account avatar. Confirming first asks UserLoginManager for a security token. On success, the
 * number is activated with that token and an empty code. On failure, the code falls back to
 * requesting an SMS code and, once it is sent, opens ConfirmPhoneNumberVerifyCodeInputFragment for
 * manual entry. Every stage reports through the same LoginHostDelegate callbacks, told apart by
 * UserLoginStatus, and all stages share one button and one mask. Activation success ends with
 * LoginActivity.loginFinished.
 */
package com.mi.vtalk.business.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.LoginActivity;
import com.mi.vtalk.business.manager.UserLoginManager;
import com.mi.vtalk.business.manager.UserLoginManager.LoginHostDelegate;
import com.mi.vtalk.business.manager.UserLoginManager.UserLoginStatus;
import com.mi.vtalk.business.utils.AvatarUtils;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.StringUtils;

public class ConfirmSystemSuggestPhoneNumberFragment extends
		VoipBaseFragment implements LoginHostDelegate {
	private ImageView mAvatar;
	private TextView mCheckVerifyCodeButton;
	private View maskCover;
	/**
	 * May be null when there are no arguments or the key is missing; the label then keeps its
	 * layout text, but the requests still receive this value.
	 */
	private String mPhoneNumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View contantView = inflater.inflate(
				R.layout.confirm_system_suggest_phone_number, container, false);
		Bundle args = getArguments();
		if (args != null) {
			// The key contains a space and must match exactly what the caller stores.
			mPhoneNumber = args
					.getString("recommend phone number");
		}
		blockEvent(contantView);
		configView(contantView);
		return contantView;
	}

	private void configView(View contentView) {
		contentView.findViewById(R.id.change_phone_number_btn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens manual number entry on top of this screen, with no arguments, for
						// choosing a different number.
						FragmentNaviUtils.addFragment(getActivity(),
								android.R.id.content, ConfirmPhoneNumberFragment.class, null, true, true);
					}
				});
		if (!TextUtils.isEmpty(mPhoneNumber)) {
			TextView phone_number_hint = (TextView) contentView.findViewById(R.id.phone_number);
			phone_number_hint.setText(mPhoneNumber);
		}
		mCheckVerifyCodeButton = (TextView) contentView
				.findViewById(R.id.confirm_phone_number_btn);
		mCheckVerifyCodeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Starts the chain with the token fetch; the callbacks below decide which request
				// follows.
				UserLoginManager.fetchPhoneNumberSecurityToken(
						ConfirmSystemSuggestPhoneNumberFragment.this,
						mPhoneNumber);
			}
		});
		maskCover = contentView
				.findViewById(R.id.activate_phone_number_mask_cover);
		maskCover.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// Consuming every touch keeps taps from reaching the controls beneath the mask while it is
		// visible.
		maskCover.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mAvatar = (ImageView) contentView.findViewById(R.id.my_xiaomi_avatar);
		// Loads the account avatar into the image view.
		AvatarUtils.downloadXiaoAccountAvatar(mAvatar, false);
	}

	@Override
	public void onTaskStart(UserLoginStatus status) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		// Unlike the verify-code screen, every status raises the mask and disables the button,
		// including the SMS fallback request.
		maskCover.setVisibility(View.VISIBLE);
		mCheckVerifyCodeButton.setEnabled(false);
	}

	@Override
	public void onTaskProcessing(UserLoginStatus status, int dotCount) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		if (status == UserLoginStatus.FETCH_PHONE_NUMBER_SECURITY_TOKEN) {
			mCheckVerifyCodeButton.setText(StringUtils.getGettingString(R.string.security_token_verify_button, dotCount));
		} else if (status == UserLoginStatus.ACTIVATE_PHONE_NUMBER) {
			mCheckVerifyCodeButton.setText(StringUtils.getGettingString(R.string.activating_phone_number, dotCount));
		} else if (status == UserLoginStatus.FETCH_PHONE_NUMBER_VERIFY_CODE) {
			mCheckVerifyCodeButton.setText(StringUtils.getGettingString(R.string.get_verify_code_resending, dotCount));
		}
	}

	@Override
	public void onTaskExecuteFailed(UserLoginStatus status, Object result) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		// Hidden for every failure, including the token case, which immediately starts the SMS
		// fallback request.
		maskCover.setVisibility(View.GONE);
		if (status == UserLoginStatus.FETCH_PHONE_NUMBER_SECURITY_TOKEN) {
			// Without a security token, fall back to verifying by SMS code
			UserLoginManager.fetchPhoneNumberVerifyCode(
					ConfirmSystemSuggestPhoneNumberFragment.this, mPhoneNumber);
		} else if (status == UserLoginStatus.ACTIVATE_PHONE_NUMBER) {
			// A non-String result shows no dialog here; an empty string shows the default message.
			if (result != null && result instanceof String) {
				String msg = (String) result;
				if (!TextUtils.isEmpty(msg)) {
					DialogUtils.showNormalDialog(getActivity(),
							0, msg,
							R.string.dialog_ok_btn, 0, null, null);
				} else {
					DialogUtils.showNormalDialog(getActivity(),
							0, R.string.dialog_default_msg,
							R.string.dialog_ok_btn, 0, null, null);
				}
			}
			mCheckVerifyCodeButton.setEnabled(true);
			maskCover.setVisibility(View.GONE);
			mCheckVerifyCodeButton
					.setText(R.string.activate_phone_number_button);
		} else if (status == UserLoginStatus.FETCH_PHONE_NUMBER_VERIFY_CODE) {
			// A missing, non-String or empty message falls back to the obtain-code-failed text, so
			// this failure always shows a dialog.
			if (result != null && result instanceof String) {
				String msg = (String) result;
				if (!TextUtils.isEmpty(msg)) {
					DialogUtils.showNormalDialog(getActivity(),
							0, msg,
							R.string.dialog_ok_btn, 0, null, null);
				} else {
					DialogUtils
							.showNormalDialog(getActivity(),
									0,
									R.string.obtain_verify_code_failed,
									R.string.dialog_ok_btn, 0, null, null);
				}
			} else {
				DialogUtils.showNormalDialog(getActivity(),
						0,
						R.string.obtain_verify_code_failed,
						R.string.dialog_ok_btn, 0, null, null);
			}
			mCheckVerifyCodeButton.setEnabled(true);
			maskCover.setVisibility(View.GONE);
			mCheckVerifyCodeButton
					.setText(R.string.activate_phone_number_button);
		}
	}

	@Override
	public void onTaskExecuteSuccess(UserLoginStatus status, Object result) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		if (status == UserLoginStatus.FETCH_PHONE_NUMBER_SECURITY_TOKEN) {
			// The token arrives as the success result and becomes the fourth argument with an
			// empty verify code; ConfirmPhoneNumberVerifyCodeInputFragment does the reverse.
			UserLoginManager.activatePhoneNumber(
					ConfirmSystemSuggestPhoneNumberFragment.this,
					mPhoneNumber, "", (String)result);
		} else if (status == UserLoginStatus.ACTIVATE_PHONE_NUMBER) {
			mCheckVerifyCodeButton.setEnabled(true);
			maskCover.setVisibility(View.GONE);
			mCheckVerifyCodeButton
					.setText(R.string.activate_phone_number_button);
			if (getActivity() instanceof LoginActivity) {
				((LoginActivity) getActivity()).loginFinished();
			}
		} else if (status == UserLoginStatus.FETCH_PHONE_NUMBER_VERIFY_CODE) {
			// The code was sent, so the button and mask are reset before moving to manual entry.
			mCheckVerifyCodeButton.setEnabled(true);
			maskCover.setVisibility(View.GONE);
			mCheckVerifyCodeButton
					.setText(R.string.activate_phone_number_button);
			Bundle args = new Bundle();
			// The key must be "phone_number", which ConfirmPhoneNumberVerifyCodeInputFragment
			// reads back in configView.
			args.putString("phone_number", mPhoneNumber);
			FragmentNaviUtils.addFragment(getActivity(), android.R.id.content,
					ConfirmPhoneNumberVerifyCodeInputFragment.class, args,
					true, true);
		}
	}
}
