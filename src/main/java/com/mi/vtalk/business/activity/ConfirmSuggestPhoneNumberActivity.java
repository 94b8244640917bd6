/*
 * Sign-in screen offering a suggested phone number, passed in the "voip phone number" extra,
 * together with the account avatar. Confirming sends that number to
 * VoipSignInOrOnHelper.checkPhoneNumberSecurity. Choosing another number opens
 * ConfirmPhoneNumberActivity and leaves this screen in place. A receiver registered in onCreate
 * and removed in onDestroy finishes the screen on the "action_finish_sign_in_activity" broadcast.
 */
package com.mi.vtalk.business.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.utils.AvatarUtils;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.VoipSignInOrOnHelper;

public class ConfirmSuggestPhoneNumberActivity extends BaseActivity
{
	private TextView mCheckVerifyCodeButton;

	private ImageView mAvatar;

	/**
	 * Null when the intent lacks the extra; the number label then keeps its layout text, but the
	 * confirm button still passes the value on.
	 */
	private String mPhoneNumber;

	private BroadcastReceiver mFinishBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_suggest_phone_number);
		if (null != getIntent())
		{
			mPhoneNumber = getIntent().getStringExtra(
					"voip phone number");
		}
		configViews();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_finish_sign_in_activity");
		registerReceiver(mFinishBroadcastReceiver, intentFilter);
	}

	@Override
	protected String getTag()
	{
		return "ConfirmSuggestPhoneNumberActivity";
	}

	private void configViews()
	{
		if (!TextUtils.isEmpty(mPhoneNumber))
		{
			TextView phoneNumberText = (TextView) findViewById(R.id.my_number);
			phoneNumberText.setText(mPhoneNumber);
		}
		mCheckVerifyCodeButton = (TextView) findViewById(R.id.check_code_btn);
		findViewById(R.id.btn_other_phone_number).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// This screen is not finished here, so backing out of manual entry returns
						// to the suggestion.
						Intent activeIntent = new Intent(
								ConfirmSuggestPhoneNumberActivity.this,
								ConfirmPhoneNumberActivity.class);
						Log.i("ConfirmPhoneNumberActivity:",
								"ConfirmPhoneNumberActivity will be lunched from ConfirmSuggestPhoneNumberActivity");
						startActivity(activeIntent);
						StatisticsWorker
								.getsInstance()
								.sendCommand(
										"commandAddTimes",
										"ac_user",
										"action_user_launch_confirm_phone_number",
										1L);
					}
				});
		mCheckVerifyCodeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same helper as the manual-entry step, but given the suggested number without
				// that step's empty and format checks.
				VoipSignInOrOnHelper.checkPhoneNumberSecurity(
						ConfirmSuggestPhoneNumberActivity.this,
						mCheckVerifyCodeButton, mPhoneNumber, null);
			}
		});
		mAvatar = (ImageView) findViewById(R.id.avatar);

		AvatarUtils.downloadXiaoAccountAvatar(mAvatar, false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mFinishBroadcastReceiver != null)
		{
			unregisterReceiver(mFinishBroadcastReceiver);
		}
	}
}
