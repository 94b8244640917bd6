/*
 * Thin static wrappers around account SDK calls for phone-number registration, passing arguments
 * through and letting every SDK exception propagate to the caller.
 */
package com.mi.vtalk.business.manager;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.exception.RegisteredPhoneException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.io.IOException;

/**
 * manager xmpassport related service, including sign in, sign out, gain sign in
 * ticket etc.
 *
 */
public class XMPassportManagerUtils {

	/**
	 * get sign in ticket by phone number
	 * @param phoneNumber
	 * @throws IOException
	 * @throws AccessDeniedException
	 * @throws AuthenticationFailureException
	 * @throws InvalidResponseException
	 * @throws RegisteredPhoneException
	 */
	public static void getSignInTicketByPhoneNumber(String phoneNumber) throws IOException, AccessDeniedException,
		AuthenticationFailureException, InvalidResponseException, RegisteredPhoneException {

		// Requests a registration verification code for the number; nothing is returned, so
		// failure shows only as a thrown exception.
		XMPassport.getRegisterVerifyCode(phoneNumber);
	}

	/**
	 * check sign in ticket 
	 * @param phoneNumber
	 * @param verifyCode
	 * @throws IOException
	 * @throws AccessDeniedException
	 * @throws AuthenticationFailureException
	 * @throws InvalidResponseException
	 */
	public static void checkSignInTicket(String phoneNumber, String verifyCode) throws IOException,
		AccessDeniedException, AuthenticationFailureException, InvalidResponseException {

		// Checks the verification code against the number; a rejected code surfaces as one of the
		// declared exceptions, not as a return value.
		XMPassport.checkRegisterVerifyCode(phoneNumber, verifyCode);
	}

	/**
	 *  set password for sign in ticket.
	 * @param phoneNumber
	 * @param verifyCode
	 * @param password
	 * @throws IOException
	 * @throws InvalidResponseException
	 */
	public static void signInSetPassword(String phoneNumber, String verifyCode, String password)
		throws IOException, InvalidResponseException {

		// regByPhone takes the password before the verify code, the reverse of this method's
		// parameter order.
		XMPassport.regByPhone(phoneNumber, password, verifyCode);
	}

} // end of XMPassportManagerUtils
