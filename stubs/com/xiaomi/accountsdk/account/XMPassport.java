// Stand-in for the sign-in SDK's XMPassport (com.xiaomi.accountsdk): the sign-in service is not
// rebuilt; each call is one form POST (SimpleRequest, so "vtalk.http.host" sends it to the server
// stand-in) and the JSON reply is mapped to the results and exceptions the app catches.
//
// Endpoints (host account.voip.example, all POST application/x-www-form-urlencoded, reply JSON):
//   /passport/login             user, pwd, sid, deviceId       -> code, userId, passToken, serviceToken, security
//   /passport/loginByPassToken  userId, passToken, sid, deviceId -> code, userId, passToken, serviceToken, security
//   /passport/sendRegisterCode  phone                           -> code  (server makes a code and logs it: the "SMS")
//   /passport/checkRegisterCode phone, code                     -> code
//   /passport/regByPhone        phone, pwd, code                -> code, userId
// "code": 0 ok; 1 wrong password or pass token; 2 no such user; 3 phone already registered;
// 4 wrong or expired verify code; 5 captcha needed; 6 verification needed; 7 notice needed (with
// "notificationUrl"); anything else a failure. An optional "desc" carries the reason.
package com.xiaomi.accountsdk.account;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.account.exception.NeedVerificationException;
import com.xiaomi.accountsdk.account.exception.RegisteredPhoneException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.request.SimpleRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class XMPassport {
    private static final String URL_BASE = "https://account.voip.example/passport/";

    private static final int CODE_OK = 0;
    private static final int CODE_BAD_CREDENTIAL = 1;
    private static final int CODE_NO_USER = 2;
    private static final int CODE_PHONE_REGISTERED = 3;
    private static final int CODE_BAD_VERIFY_CODE = 4;
    private static final int CODE_NEED_CAPTCHA = 5;
    private static final int CODE_NEED_VERIFICATION = 6;
    private static final int CODE_NEED_NOTIFICATION = 7;

    public static AccountInfo loginByPassword(String user, String sid, String deviceId, String pwd,
            String captCode, String captIck, Map<String, String> extraParams, boolean needProcessNotification)
            throws IOException, InvalidCredentialException, InvalidUserNameException, InvalidResponseException,
            NeedVerificationException, NeedCaptchaException, NeedNotificationException, AccessDeniedException,
            AuthenticationFailureException {
        Map<String, String> params = new HashMap<String, String>();
        if (extraParams != null) {
            params.putAll(extraParams);
        }
        params.put("user", user);
        params.put("pwd", pwd);
        params.put("sid", sid);
        params.put("deviceId", deviceId);
        JSONObject reply = post("login", params);
        switch (reply.optInt("code", -1)) {
            case CODE_OK:
                return toAccountInfo(reply);
            case CODE_BAD_CREDENTIAL:
                throw new InvalidCredentialException(desc(reply));
            case CODE_NO_USER:
                throw new InvalidUserNameException(desc(reply));
            case CODE_NEED_CAPTCHA:
                throw new NeedCaptchaException(desc(reply));
            case CODE_NEED_VERIFICATION:
                throw new NeedVerificationException(desc(reply));
            case CODE_NEED_NOTIFICATION:
                if (needProcessNotification) {
                    throw new NeedNotificationException(reply.optString("notificationUrl"));
                }
                throw new InvalidResponseException(desc(reply));
            default:
                throw new InvalidResponseException(desc(reply));
        }
    }

    public static AccountInfo loginByPassToken(String userId, String sid, String deviceId, String passToken)
            throws IOException, InvalidCredentialException, InvalidUserNameException, InvalidResponseException,
            AccessDeniedException, AuthenticationFailureException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        params.put("passToken", passToken);
        params.put("sid", sid);
        params.put("deviceId", deviceId);
        JSONObject reply = post("loginByPassToken", params);
        switch (reply.optInt("code", -1)) {
            case CODE_OK:
                return toAccountInfo(reply);
            case CODE_BAD_CREDENTIAL:
                throw new InvalidCredentialException(desc(reply));
            case CODE_NO_USER:
                throw new InvalidUserNameException(desc(reply));
            default:
                throw new InvalidResponseException(desc(reply));
        }
    }

    /** Asks the service to send a verify code to a phone number that has no account yet. */
    public static void getRegisterVerifyCode(String phone) throws IOException, AccessDeniedException,
            AuthenticationFailureException, InvalidResponseException, RegisteredPhoneException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        JSONObject reply = post("sendRegisterCode", params);
        int code = reply.optInt("code", -1);
        if (code == CODE_PHONE_REGISTERED) {
            throw new RegisteredPhoneException(desc(reply));
        } else if (code != CODE_OK) {
            throw new InvalidResponseException(desc(reply));
        }
    }

    public static void checkRegisterVerifyCode(String phone, String verifyCode) throws IOException,
            AccessDeniedException, AuthenticationFailureException, InvalidResponseException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("code", verifyCode);
        JSONObject reply = post("checkRegisterCode", params);
        int code = reply.optInt("code", -1);
        if (code == CODE_BAD_VERIFY_CODE) {
            throw new AuthenticationFailureException(desc(reply));
        } else if (code != CODE_OK) {
            throw new InvalidResponseException(desc(reply));
        }
    }

    /** Creates the account for the phone number; returns its user id. */
    public static String regByPhone(String phone, String password, String verifyCode)
            throws IOException, InvalidResponseException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("pwd", password);
        params.put("code", verifyCode);
        JSONObject reply;
        try {
            reply = post("regByPhone", params);
        } catch (AccessDeniedException | AuthenticationFailureException e) {
            throw new InvalidResponseException(e.getMessage());
        }
        if (reply.optInt("code", -1) != CODE_OK) {
            throw new InvalidResponseException(desc(reply));
        }
        return reply.optString("userId");
    }

    private static JSONObject post(String path, Map<String, String> params) throws IOException,
            AccessDeniedException, AuthenticationFailureException, InvalidResponseException {
        String body = SimpleRequest.postAsString(URL_BASE + path, params, null, true).getBody();
        try {
            return new JSONObject(body);
        } catch (JSONException | NullPointerException e) {
            throw new InvalidResponseException("bad reply from " + path + ": " + body);
        }
    }

    private static AccountInfo toAccountInfo(JSONObject reply) throws InvalidResponseException {
        String userId = reply.optString("userId", null);
        String serviceToken = reply.optString("serviceToken", null);
        if (userId == null || serviceToken == null) {
            throw new InvalidResponseException("sign-in reply without userId or serviceToken");
        }
        return new AccountInfo(userId, reply.optString("passToken", null), serviceToken,
                reply.optString("security", null));
    }

    private static String desc(JSONObject reply) {
        return "code " + reply.optInt("code", -1) + ": " + reply.optString("desc", "");
    }
}
