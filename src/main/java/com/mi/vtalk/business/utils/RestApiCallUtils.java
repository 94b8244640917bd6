/*
 * Wraps the VoIP account and user-center HTTP endpoints as static calls that run on the caller's
 * thread and turn every failure into a null, -1 or a ServerResponse with mSucceed false instead of
 * an exception. The user-center calls go through HttpUtils (uploadFile, doV4Get); the login calls
 * go through Network.doHttpGet with a query built by fromParamListToString. The login flow is
 * getVoipTicket, which requests a code and stamps receiveSmsTime, then activateVoip or
 * activateVoipByMXInfo, which store the returned vuid and tokens in VTAccountManager.
 * getServiceToken and getPassToken later trade one stored token for the other. Both are throttled
 * through interruptHttpLogin, whose per-api counters are kept in the static maps.
 */
package com.mi.vtalk.business.utils;

import android.text.TextUtils;

import com.mi.milink.sdk.debug.MiLinkMonitor;
import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MLinkStatusObserver;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.request.SimpleRequest;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the static fields below, which all methods share across calls and threads.
 */
public class RestApiCallUtils {

    /**
     * Number of requests interruptHttpLogin lets through per api tag inside one FIVE_MIN window.
     */
    private static final int MAX_RETRY_TIME = 3;

    /**
     * Five minutes in milliseconds (300000). It is both the throttle window in interruptHttpLogin
     * and the delay before getServiceToken retries itself after being throttled.
     */
    private static final long FIVE_MIN = 5 * 60 * 1000;

    public static final String RESTAPILOG = "RestApiLog";

    /**
     * End time of the last getVoipTicket request that returned errorCode 0. activateVoip passes it
     * as the start time of its auto-read trace, so the trace spans from code sent to code
     * submitted. It stays -1 until a ticket succeeds.
     */
    private static long receiveSmsTime = -1;

    /**
     * Set while getServiceToken runs, so a call that finds it true returns at once without sending
     * a request. It is cleared on every exit path, including the throttled one.
     */
    private static boolean reloginProcessing = false;

    /**
     * Same guard as reloginProcessing, but for getPassToken.
     */
    private static boolean getPassTokenProcessing = false;

    /**
     * Api tag to the time (ms) the current throttle window started; written only by
     * interruptHttpLogin.
     */
    private static HashMap<String, Long> firstConnectTime = new HashMap<String, Long>();

    /**
     * Api tag to the number of requests already let through in the current window; always updated
     * together with firstConnectTime.
     */
    private static HashMap<String, Integer> retryCounts = new HashMap<String, Integer>();
    /**
     * Posted to the worker handler when getServiceToken is throttled, so the refresh is attempted
     * again after FIVE_MIN. The same instance is used every time, which lets removeCallbacks drop
     * an earlier pending retry before a new one is posted.
     */
    private static Runnable retryGetServiceTokenRunnable = new Runnable() {
        @Override
        public void run() {
            RestApiCallUtils.getServiceToken();
        }
    };

    /**
     * Result holder returned by the ticket and activation calls. mSucceed is false unless a branch
     * sets it. What mMessage carries depends on the method: an error text, a verify code, a token
     * or a phone number.
     */
    public static class ServerResponse {
        /**
         * Defaults to false, so a request that throws before any branch sets it reads as a
         * failure.
         */
        public boolean mSucceed;

        /**
         * Either user-facing text or a payload string, depending on the method; it may be null or
         * empty even on failure.
         */
        public String mMessage;

        public Object mObject;
    }

    /**
     * Uploads the file as the multipart field "file" and returns the server's iconUrl, or null.
     * The caller is expected to register that URL afterwards with bindAvatar.
     */
    public static String uploadAvatar(String filePath){
        String iconUrl = null;
        String rootExternal = "https://api.voip.example/";

        File file = new File(filePath);
        String resultStr = null;
        try {
            resultStr = HttpUtils.uploadFile(rootExternal + "ucenter/uploadIcon",
                    file, "file");
        } catch (IOException e) {
            resultStr = null;
        }
        // An upload IOException and an empty body both end here as null.
        if(TextUtils.isEmpty(resultStr)){
            return null;
        }
        // Starts at 0 rather than 200, so an unparseable body falls through to the errorCode check
        // below and returns null.
        int errorCode = 0;

        try {
            JSONObject json = new JSONObject(resultStr);
            // optInt gives 0 when the key is missing, which is likewise treated as failure.
            errorCode = json.optInt("errorCode");
            iconUrl = json.optString("iconUrl");
        } catch (JSONException e) {
        }
        // Success requires errorCode 200 and a non-empty iconUrl; either one missing yields null.
        if (errorCode != 200) {
            return null;
        }

        return TextUtils.isEmpty(iconUrl) ? null : iconUrl;
    }

    /**
     * Asks the server for a phone number bound to the current account. On success the first entry
     * of pnList, reduced by VTPhoneNumUtils.extractPhoneNumber, is returned in mMessage. For
     * example, a pnList of two entries yields only the first.
     */
    public static ServerResponse getRecommendPhoneNumber(String phoneNumber) {
        ServerResponse result = new ServerResponse();
        String rootExternal = "https://api.voip.example/";
        JSONObject paramJSON = new JSONObject();

        try {
            paramJSON.put("xiaomiId", VTAccountManager.getInstance().getMiId());
            // A millisecond timestamp sent as nonce, so two otherwise identical requests still
            // differ.
            paramJSON.put("nonce", System.currentTimeMillis());

            JSONArray localPhoneNums = new JSONArray();
            // Without a local number the request is still sent, with localPhoneNums as an empty
            // array.
            if (!TextUtils.isEmpty(phoneNumber)) {
                JSONObject phoneNumJSON = new JSONObject();
                phoneNumJSON.put("type", "1");
                phoneNumJSON.put("phoneNum", phoneNumber);
                localPhoneNums.put(phoneNumJSON);
            }
            paramJSON.put("localPhoneNums", localPhoneNums);
        } catch (JSONException e) {
        }
        SimpleRequest.MapContent resultStr = null;
        try {
            // This call takes the whole JSON string as its parameter, unlike the other doV4Get
            // calls, which pass a name/value list.
            resultStr = HttpUtils.doV4Get(rootExternal + "ucenter/safe/v2/getLoginPn",
                    paramJSON.toString());
        } catch (IOException | CipherException | AccessDeniedException |
                InvalidResponseException | AuthenticationFailureException e) {
        }
        if (resultStr == null) {
            result.mSucceed = false;
        } else {
            int errorCode = HttpUtils.getInteger(resultStr, "errorCode", 0);
            if (errorCode != 200) {
                result.mSucceed = false;
            } else {
                try {
                    // Any exception while reading pnList is swallowed, which leaves mSucceed at
                    // its default false.
                    List<?> phoneNumberList = HttpUtils.getArrayList(resultStr, "pnList", null);
                    if (phoneNumberList == null || phoneNumberList.size() == 0) {
                        result.mSucceed = false;
                    } else {
                        // Only the first number is used, even when the server returns several.
                        Object objPhoneNumber = phoneNumberList.get(0);
                        result.mMessage = VTPhoneNumUtils.extractPhoneNumber(objPhoneNumber.toString());
                        if (TextUtils.isEmpty(result.mMessage)) {
                            result.mSucceed = false;
                        } else {
                            result.mSucceed = true;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Asks whether the number needs verification and returns the server's verifyToken in mMessage
     * on success. phoneNumber must be non-null because equals is called on it.
     */
    public static ServerResponse checkWhetherPhoneNumberIsSafe(String phoneNumber) {
        ServerResponse result = new ServerResponse();
        String rootExternal = "https://api.voip.example/";
        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        listParams.add(new BasicNameValuePair("xiaomiId", VTAccountManager.getInstance().getMiId()));
        listParams.add(new BasicNameValuePair("phoneNum", phoneNumber));
        // isSim is "1" only when the number exactly equals the one read from the device. A number
        // formatted differently, for example with a country prefix, is sent as "0".
        if (phoneNumber.equals(VTPhoneNumUtils.fetchLocalPhoneNumber(VTalkApplication.getInstance().getApplicationContext()))) {
            listParams.add(new BasicNameValuePair("isSim", "1"));
        } else {
            listParams.add(new BasicNameValuePair("isSim", "0"));
        }


        SimpleRequest.MapContent resultStr = null;
        try {
            resultStr = HttpUtils.doV4Get(rootExternal + "ucenter/safe/v2/isVerifyCode",
                    listParams);
        } catch (IOException | CipherException | AccessDeniedException |
                InvalidResponseException | AuthenticationFailureException e) {
        }
        // Only a failed request gets a localized message; a server error code returns an empty
        // message and leaves the caller to choose the text.
        if (resultStr == null) {
            result.mSucceed = false;
            result.mMessage = StringUtils.getString(R.string.check_ticket_status_failed);
        } else {
            int errorCode = HttpUtils.getInteger(resultStr, "errorCode", 0);
            // Any errorCode other than 200, including a missing one (0), counts as failure.
            if (errorCode != 200) {
                result.mSucceed = false;
                result.mMessage = "";
            } else {
                // Success is decided by the token being present, not by errorCode alone.
                result.mMessage = HttpUtils.getString(resultStr, "verifyToken", "");
                if(TextUtils.isEmpty(result.mMessage)) {
                    result.mSucceed = false;
                }else {
                    result.mSucceed = true;
                }

            }
        }
        return result;
    }

    /**
     * Asks the server to send a verification code to phoneNumber. On success mMessage holds the
     * verifyCode field from the response; on a server error it holds the server's msg.
     */
    public static ServerResponse getTicketByPhoneNumber(String phoneNumber) {
        ServerResponse result = new ServerResponse();
        String rootExternal = "https://api.voip.example/";
        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        listParams.add(new BasicNameValuePair("xiaomiId", VTAccountManager.getInstance().getMiId()));
        listParams.add(new BasicNameValuePair("phoneNum", phoneNumber));

        SimpleRequest.MapContent resultStr = null;
        try {
            resultStr = HttpUtils.doV4Get(rootExternal + "ucenter/safe/v2/sendVerifyCode",
                    listParams);
        } catch (IOException | CipherException | AccessDeniedException |
                InvalidResponseException | AuthenticationFailureException e) {
        }
        if (resultStr == null) {
            result.mSucceed = false;
            result.mMessage = StringUtils.getString(R.string.fetch_ticket_with_ext_num_failed);
        } else {
            // The server's msg may be absent, in which case mMessage is null.
            int errorCode = HttpUtils.getInteger(resultStr, "errorCode", 0);
            if (errorCode != 200) {
                result.mSucceed = false;
                result.mMessage = HttpUtils.getString(resultStr, "msg", null);
            } else {
                // mSucceed is set to true even when verifyCode is missing, so mMessage can be null
                // on success.
                String vCode = HttpUtils.getString(resultStr, "verifyCode", null);
                result.mMessage = vCode;
                result.mSucceed = true;
            }
        }
        return result;
    }

    /**
     * Registers an uploaded avatar URL and its MD5 with the current account's xiaomiId and vuid.
     * It returns iconUrl unchanged when the server answers 200, otherwise null.
     */
    public static String bindAvatar(String iconUrl, String fileMd5) {
        String rootExternal = "https://api.voip.example/";
        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        listParams.add(new BasicNameValuePair("xiaomiId", VTAccountManager.getInstance().getMiId()));
        listParams.add(new BasicNameValuePair("iconUrl", iconUrl));
        listParams.add(new BasicNameValuePair("iconFileMd5", fileMd5));
        listParams.add(new BasicNameValuePair("vuid", String.valueOf(VTAccountManager.getInstance().getVoipId())));

        SimpleRequest.MapContent resultStr = null;
        try {
            resultStr = HttpUtils.doV4Get(rootExternal + "ucenter/safe/iconBind",
                    listParams);
        } catch (IOException | CipherException | AccessDeniedException |
                InvalidResponseException | AuthenticationFailureException e) {
        }
        if (resultStr == null) {
            iconUrl = null;
        } else {
            // Reads errorCode directly from the body and casts it, unlike the other calls, which
            // go through HttpUtils.getInteger with a default.
            int errorCode = (int) resultStr.getFromBody("errorCode");
            if (errorCode != 200) {
                iconUrl = null;
            }
        }
        // Returns the caller's own iconUrl argument, not a value taken from the response.
        return iconUrl;
    }

    /**
     * Queries the SMS quota for a phone number and returns the integer "info" from the reply, or
     * -1 when the request fails, the prefix is absent or the JSON cannot be parsed.
     */
    public static int getPhoneQuota(String phoneNum) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("address", phoneNum);
        String result = null;
        SimpleRequest.StringContent resultStringContent = null;
        try {
            // The params map is form-posted; the trailing true is passed on to
            // SimpleRequest.postAsString as given.
            resultStringContent = SimpleRequest.postAsString("https://account.voip.example/pass/sms/quota", params, null, true);
        } catch (IOException | AccessDeniedException | AuthenticationFailureException e) {

        }
        if (resultStringContent != null) {
            result = resultStringContent.getBody();
        } else {
            return -1;
        }

        int quotaFactor = -1;
        JSONObject json;
        // The body must start with the literal marker "&&&START&&&". The JSON parsed is everything
        // after it, so "&&&START&&&{"info":3}" yields 3.
        if (!TextUtils.isEmpty(result) && result.startsWith("&&&START&&&")) {
            try {
                json = new JSONObject(result.substring("&&&START&&&".length()));
                quotaFactor = json.getInt("info");
            } catch (JSONException e) {

            }
        }
        // Stays -1 unless getInt succeeded; a missing or non-numeric info lands in the catch and
        // keeps -1.
        return quotaFactor;
    }

    /**
     * Requests an SMS verification code for the normalized global number and reports the outcome.
     * Every trace call identifies the number only by its SHA-1 digest, never in plain form.
     */
    public static ServerResponse getVoipTicket(String countryCode, final String phoneNumber,
                                               boolean isResend) {
        ServerResponse result = new ServerResponse();
        // The defaults describe a failure, so only the success branch needs to change them; an
        // exception or null body returns them as they are.
        result.mSucceed = false;
        result.mMessage = StringUtils.getString(R.string.fetch_ticket_with_ext_num_failed);

        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        listParams.add(new BasicNameValuePair("reqId", String.valueOf(GlobalData.getPBRid())));
        listParams.add(new BasicNameValuePair(
                "phoneNum", VTPhoneNumUtils.normalizeAsGloPhoneNumber(countryCode, phoneNumber)));
        String strResult = null;
        // Traced before the request so that a resend (isResend true) is counted even when the
        // request later fails.
        MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                "voip.user_https.resendverifycode", isResend ? 1 : 0, 0, System.currentTimeMillis(), 0, 0, 0,
                DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(
                countryCode, phoneNumber)));
        long startTime = System.currentTimeMillis();
        int errorCode = -1;
        try {
            strResult = Network.doHttpGet(GlobalData.app(), Constants.GET_VOIP_TICKET + fromParamListToString(listParams));
        } catch (Exception e) {
            VoipLog.e(e);
            VoipLog.v(RESTAPILOG, e.toString());
            // A failure trace is sent only when the device has a network and the MiLink link is
            // up. Failures while offline are logged but not traced.
            if (Network.hasNetwork(GlobalData.app()) && MLinkStatusObserver.getInstance().isConnected()) {
                MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                        "voip.user_https.sendverifycode", -1, startTime, System.currentTimeMillis(), 0, 0, 0,
                        DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(
                        countryCode, phoneNumber)));
            }
        }
        long endTime = System.currentTimeMillis();
        if (strResult != null) {
            VoipLog.v(RESTAPILOG, strResult);
            try {
                JSONObject resultJsonObject = new JSONObject(strResult);
                errorCode = resultJsonObject.optInt("errorCode");
                // Both 0 and 1233 count as success. Only 0 updates receiveSmsTime and sends the
                // sendverifycode trace, so after a 1233 the auto-read trace in activateVoip keeps
                // the earlier time, or -1.
                if (errorCode == 0 || errorCode == 1233) {
                    result.mSucceed = true;
                    // receiveSmsTime uses endTime, taken after the request returned, not
                    // startTime.
                    if (errorCode != 1233) {
                        receiveSmsTime = endTime;
                        MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                                "voip.user_https.sendverifycode", errorCode, startTime, endTime, 0, 0, 0,
                                DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(
                                countryCode, phoneNumber)));
                    }
                } else if(errorCode == 2142){
                    // 2142 keeps mSucceed false and swaps the default message for the
                    // fetch_ticket_frequently text instead of the server's msg.
                    result.mMessage = StringUtils.getString(R.string.fetch_ticket_frequently);
                    MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                            "voip.user_https.sendverifycodeandlogin", -1, 0, 0, 0, 0, 0,
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(
                            countryCode, phoneNumber)));
                    MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                            "voip.user_https.sendverifycode", errorCode, startTime, endTime, 0, 0, 0,
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(
                            countryCode, phoneNumber)));
                }else {
                    // Any other code returns the server's msg, which optString makes "" when
                    // absent.
                    VoipLog.e(RESTAPILOG, "getVoipTicket failed, errorCode=" + errorCode);
                    result.mSucceed = false;
                    result.mMessage = resultJsonObject.optString("msg");
                    MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                            "voip.user_https.sendverifycodeandlogin", -1, 0, 0, 0, 0, 0,
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(
                            countryCode, phoneNumber)));
                    MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                            "voip.user_https.sendverifycode", errorCode, startTime, endTime, 0, 0, 0,
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(
                            countryCode, phoneNumber)));
                }
            } catch (Exception e) {
                // A body that is not valid JSON is traced as a failed sendverifycodeandlogin. The
                // result keeps its default failure values.
                MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                        "voip.user_https.sendverifycodeandlogin", -1, 0, 0, 0, 0, 0,
                        DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(
                        countryCode, phoneNumber)));
                VoipLog.e(e);
                VoipLog.v(RESTAPILOG, e.toString());
            }
        }
        return result;
    }

    /**
     * Trades the stored serviceToken and vuid for a passToken and persists it. It does nothing
     * without a service token, when a run is already in progress, or when the throttle interrupts
     * it. The local ServerResponse is built but never returned, so callers learn nothing of the
     * outcome.
     */
    public static synchronized void getPassToken() {
        // An empty service token skips the request entirely, since it is the only credential sent.
        if (!TextUtils.isEmpty(VTAccountManager.getInstance().getServiceToken())
                && !getPassTokenProcessing) {
            getPassTokenProcessing = true;
            ServerResponse result = new ServerResponse();
            result.mSucceed = false;
            result.mMessage = StringUtils.getString(R.string.fetch_ticket_with_ext_num_failed);

            List<NameValuePair> listParams = new ArrayList<NameValuePair>();
            listParams.add(new BasicNameValuePair("reqId", String.valueOf(GlobalData.getPBRid())));
            listParams.add(new BasicNameValuePair("serviceToken",
                    VTAccountManager.getInstance().getServiceToken()));
            listParams.add(new BasicNameValuePair("vuid",
                    VTAccountManager.getInstance().getVoipId()));

            String strResult = null;
            try {
                // Each call that gets past the guards counts toward the throttle, whether or not
                // the request then succeeds. Unlike getServiceToken, a throttled call here
                // schedules no retry.
                if (interruptHttpLogin(Constants.GET_PASS_TOKEN)) {
                    getPassTokenProcessing = false;
                    return;
                }
                StatisticUtils.recordCountEvent(null, "get_pass_token_via_service_token");
                strResult = Network.doHttpGet(GlobalData.app(), Constants.GET_PASS_TOKEN + fromParamListToString(listParams));
            } catch (IOException e) {
                VoipLog.v(RESTAPILOG, e.toString());
            }
            if (strResult != null) {
                VoipLog.v(RESTAPILOG, strResult);
                try {
                    JSONObject resultJsonObject = new JSONObject(strResult);
                    int errorCode = resultJsonObject.optInt("errorCode");
                    if (errorCode == 0) {
                        result.mSucceed = true;
                        // getString throws if passToken is missing even when errorCode is 0. The
                        // catch then leaves the stored token unchanged and recordMyAccount is not
                        // called.
                        VTAccountManager.getInstance().setPassToken(resultJsonObject.getString("passToken"));
                        VTAccountManager.getInstance().recordMyAccount();
                    }
                } catch (JSONException e) {
                    VoipLog.v(RESTAPILOG, e.toString());
                }
            }
            // Cleared on every path that reaches here, including parse failures. Otherwise a
            // single bad reply would block all later calls.
            getPassTokenProcessing = false;
        }
    }

    /**
     * Logs in with the SMS verify code. On success it stores the vuid, securityKey, serviceToken,
     * passToken, phone, country code and card color in VTAccountManager and persists them. isAuto
     * only affects the trace, telling auto-read codes apart from typed ones.
     */
    public static ServerResponse activateVoip(String countryCode, final String phoneNumber,
                                              String verifyCode, boolean isAuto) {
        ServerResponse result = new ServerResponse();
        result.mSucceed = false;
        result.mMessage = StringUtils.getString(R.string.fetch_ticket_with_ext_num_failed);

        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        listParams.add(new BasicNameValuePair("reqId", String.valueOf(GlobalData.getPBRid())));
        listParams.add(new BasicNameValuePair(
                "phoneNum", VTPhoneNumUtils.normalizeAsGloPhoneNumber(countryCode, phoneNumber)));
        listParams.add(new BasicNameValuePair("verifyCode", verifyCode));

        String strResult = null;
        // The auto-read trace spans receiveSmsTime to now. If no ticket succeeded earlier in this
        // process, its start is -1.
        MiLinkMonitor.getInstance().trace("ac_account", "", -1, "app_voip.autoreadverifycode",
                isAuto ? 1 : 0, receiveSmsTime, System.currentTimeMillis(), 0, 0, 0,
                DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(
                countryCode, phoneNumber)));
        long startTime = System.currentTimeMillis();
        try {
            strResult = Network.doHttpGet(GlobalData.app(), Constants.ACTIVATE_VOIP + fromParamListToString(listParams));
        } catch (Exception e) {
            VoipLog.e(e);
            VoipLog.v(RESTAPILOG, e.toString());
            if (Network.hasNetwork(GlobalData.app()) && MLinkStatusObserver.getInstance().isConnected()) {
                MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                        "voip.user_https.login", -1, startTime, System.currentTimeMillis(), 0, 0, 0,
                        DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(
                        countryCode, phoneNumber)));
            }
        }

        long endTime = System.currentTimeMillis();
        if (strResult != null) {
            VoipLog.v(RESTAPILOG, strResult);
            try {
                JSONObject resultJsonObject = new JSONObject(strResult);
                int errorCode = resultJsonObject.optInt("errorCode");

                // optLong yields 0 when vuid is missing, so a reply without vuid succeeds only
                // through errorCode 0.
                long oldVuid = resultJsonObject.optLong("vuid");
                // Reset before branching, so newUser ends up true only when the previous account's
                // data is wiped below.
                VTAccountManager.getInstance().setNewUser(false);
                // Success when errorCode is 0 or the server returned a positive vuid, so a
                // non-zero code with a vuid still logs in. For example, errorCode 1240 with vuid
                // 42 takes this branch, not the ILLEGAL VUID one.
                if (errorCode == 0 || oldVuid > 0) {

                    VoipLog.v(RESTAPILOG, "login voip id = " + VTAccountManager.getInstance().getVoipIdAsLong());
                    VoipLog.v(RESTAPILOG, "system voip id = " + String.valueOf(oldVuid));
                    // A different account logged in on this device: wipe the previous user's data
                    if (oldVuid != VTAccountManager.getInstance().getVoipIdAsLong()) {
                        VoipLog.v(RESTAPILOG, "start clear account");
                        // The wipe runs before the new tokens are stored below, so deleteMyAccount
                        // cannot erase the account that is logging in.
                        VTAccountManager.getInstance().deleteMyAccount();
                        StatisticUtils.getInstance().clearData();
                        CommonUtils.clearData();
                        VTAccountManager.getInstance().setNewUser(true);
                        VoipLog.v(RESTAPILOG, "finish clear account" + String.valueOf(oldVuid));
                    } else {
                        VoipLog.v(RESTAPILOG, "same user: " + String.valueOf(oldVuid) + " " +
                                VTAccountManager.getInstance().getVoipIdAsLong());
                    }
                    VTAccountManager.getInstance().setAvatarUrl(resultJsonObject.optString("icon"));
                    VoipLog.d(RESTAPILOG,"resultJsonObject.optInt(bgcolor) = " + resultJsonObject.optInt("bgcolor"));
                    // Only bgcolor 1 to 5 is accepted; anything else, including a missing value
                    // (0), leaves the stored card color unchanged.
                    if(resultJsonObject.optInt("bgcolor") <= 0 || resultJsonObject.optInt("bgcolor") > 5) {
                        VoipLog.d(RESTAPILOG,"bgcolor error");
                    }
                    else {
                        // The 1-based bgcolor becomes a 0-based index, so bgcolor 3 selects
                        // BG_COLOR_RES_ID[2].
                        VTAccountManager.getInstance().setUserCardColorResId(
                                Constants.BG_COLOR_RES_ID[resultJsonObject.optInt("bgcolor") - 1]);
                    }
                    VTAccountManager.getInstance()
                            .setPhoneNumber(phoneNumber);
                    // The phone number stored is the caller's unnormalized input, while the
                    // request sent the normalized global form.
                    VTAccountManager.getInstance()
                            .setVoipAndSecurityAndServiceToken(
                            resultJsonObject.optLong("vuid"),
                            resultJsonObject.optString("securityKey"),
                            resultJsonObject.optString("serviceToken"),
                            resultJsonObject.optString("passToken"));
                    VTAccountManager.getInstance().setActivated(true);
                    VTAccountManager.getInstance().setNeedSetAvatar(true);
                    VTAccountManager.getInstance().setCountryCode(countryCode);
                    // Persists only after every field above is set, so the record written holds
                    // the complete new account.
                    VTAccountManager.getInstance().recordMyAccount();
                    result.mSucceed = true;

                    // Joins vuid, country code and the number's digest into one string that is
                    // only written to the log.
                    StringBuffer tmpSignStr = new StringBuffer();
                    tmpSignStr.append(VTAccountManager.getInstance().getVoipId()).append(
                            VTAccountManager.getInstance().getCountryCode()).append(
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(
                            countryCode, phoneNumber)));
                    VoipLog.e(RESTAPILOG, tmpSignStr.toString());
                    MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                            "voip.user_https.sendverifycodeandlogin", 0, 0, 0, 0, 0, 0,
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(
                            countryCode, phoneNumber)));
                    MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                            "voip.user_https.login", errorCode, startTime, endTime, 0, 0, 0,
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(
                            countryCode, phoneNumber)));
                } else if (errorCode == 1240) {
                    result.mMessage = "ILLEGAL VUID";
                    MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                            "voip.user_https.sendverifycodeandlogin", -1, 0, 0, 0, 0, 0,
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(
                            countryCode, phoneNumber)));
                    VoipLog.v(RESTAPILOG, "illegal " + String.valueOf(oldVuid));
                } else {
                    // Failure text comes from the server's msg, or "" if it has none; mSucceed
                    // stays false.
                    result.mMessage = resultJsonObject.optString("msg");
                    MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                            "voip.user_https.sendverifycodeandlogin", -1, 0, 0, 0, 0, 0,
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(
                            countryCode, phoneNumber)));
                    MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                            "voip.user_https.login", errorCode, startTime, endTime, 0, 0, 0,
                            DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(
                            countryCode, phoneNumber)));
                }
            } catch (Exception e) {
                // Any exception in parsing or storing ends up here. The fields set before it stay
                // set, but mSucceed remains false.
                MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                        "voip.user_https.sendverifycodeandlogin", -1, 0, 0, 0, 0, 0,
                        DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(
                        countryCode, phoneNumber)));
                VoipLog.e(RESTAPILOG, "catch exception " + e.toString());
            }

        }
        return result;
    }

    /**
     * Trades the stored passToken and vuid for a fresh securityKey and serviceToken, keeping the
     * same vuid and passToken. When throttled, it reschedules itself through
     * retryGetServiceTokenRunnable.
     */
    public static synchronized void getServiceToken() {
        // A call that arrives while a refresh is running returns at once and sends no request.
        if (!reloginProcessing) {
            reloginProcessing = true;
            List<NameValuePair> listParams = new ArrayList<NameValuePair>();
            listParams.add(new BasicNameValuePair("reqId", String.valueOf(GlobalData.getPBRid())));
            listParams.add(new BasicNameValuePair("passToken",
                    VTAccountManager.getInstance().getPassToken()));
            listParams.add(new BasicNameValuePair("vuid",
                    VTAccountManager.getInstance().getVoipId()));
            String strResult = null;
            try {
                // A throttled call sends no request. Whether a later attempt happens depends on
                // the delayed retry posted below.
                if (interruptHttpLogin(Constants.GET_SERVICE_TOKEN)) {
                    reloginProcessing = false;
                    VoipLog.v(RESTAPILOG, "init my account after 5 min 3 times retry");
                    // Removing first keeps at most one retry pending, however many throttled calls
                    // arrive. A later retry still goes through interruptHttpLogin, which resets
                    // the window once FIVE_MIN has passed since it opened.
                    ThreadPool.getWorkerHandler().removeCallbacks(retryGetServiceTokenRunnable);
                    ThreadPool.getWorkerHandler().postDelayed(retryGetServiceTokenRunnable, FIVE_MIN);
                    return;
                }
                // Exceptions from the request are logged and leave strResult null, so nothing is
                // stored.
                strResult = Network.doHttpGet(GlobalData.app(), Constants.GET_SERVICE_TOKEN + fromParamListToString(listParams));
            } catch (Exception e) {
                VoipLog.v(RESTAPILOG, e.toString());
            }
            if (strResult != null) {

                VoipLog.v(RESTAPILOG, strResult);
                try {
                    JSONObject resultJsonObject = new JSONObject(strResult);
                    int errorCode = resultJsonObject.optInt("errorCode");
                    // Only errorCode 0 updates the account; any other code leaves the old tokens
                    // in place and schedules no retry.
                    if (errorCode == 0) {
                        // The current vuid and passToken are passed back in unchanged, so only
                        // securityKey and serviceToken are replaced.
                        VTAccountManager.getInstance()
                                .setVoipAndSecurityAndServiceToken(
                                VTAccountManager.getInstance().getVoipIdAsLong(),
                                resultJsonObject.optString("securityKey"),
                                resultJsonObject.optString("serviceToken"),
                                VTAccountManager.getInstance().getPassToken());
                        VTAccountManager.getInstance().setActivated(true);
                        VTAccountManager.getInstance().recordMyAccount();
                    }
                } catch (JSONException e) {
                    VoipLog.e(RESTAPILOG, "catch exception " + e.toString());

                }
            }
            // Cleared on every path after the request, including parse failures.
            reloginProcessing = false;
        }
    }

    /**
     * Packs the parameters into a JSON object and builds the query string "?p=&lt;json&gt;&amp;lang=&lt;lang&gt;".
     * Returns null if a parameter cannot be put into the JSON object.
     */
    public static String fromParamListToString(List<NameValuePair> nameValuePairs) {
        JSONObject paramJSON = new JSONObject();
        StringBuffer stringBuffer = new StringBuffer();

        String result;
        try {
            for (NameValuePair nameValuePair : nameValuePairs) {
                // Pairs with a null value are left out of the JSON, so such parameters are not
                // sent at all, for example when there is no token.
                if (nameValuePair.getValue() != null) {
                    paramJSON.put(nameValuePair.getName(), nameValuePair.getValue());
                }
            }
        } catch (JSONException e) {
            VoipLog.d(RESTAPILOG, "Failed to convert from param list to string: " + e.toString());
            // A failed put aborts the whole conversion with null.
            return null;
        }

        // Builds "?p=<URL-encoded JSON>&lang=<lang>". For example, [reqId=7, vuid=null] becomes
        // "?p=%7B%22reqId%22%3A%227%22%7D&lang=" followed by CommonUtils.getLang().
        stringBuffer.append("?");
        stringBuffer.append("p=");
        try {
            // If UTF-8 encoding fails, the p value is empty but the rest of the query is still
            // built.
            stringBuffer.append(URLEncoder.encode(paramJSON.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            VoipLog.d(RESTAPILOG, "Failed to convert from param list to string: " + e.toString());
        }
        // lang is always appended, even when the JSON encoding failed.
        stringBuffer.append("&");

        stringBuffer.append("lang=");
        stringBuffer.append(CommonUtils.getLang());
        result = stringBuffer.toString();

        return result;
    }

    /**
     * Logs in with an mxId and serviceToken instead of a phone code, sending only the SHA-1 digest
     * of the token. On success it fills VTAccountManager like activateVoip, but takes phone number
     * and country code from the reply and leaves the card color untouched.
     */
    public static ServerResponse activateVoipByMXInfo(String mxid, String serviceToken) {
        ServerResponse result = new ServerResponse();
        result.mSucceed = false;
        result.mMessage = StringUtils.getString(R.string.fetch_ticket_with_ext_num_failed);

        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        listParams.add(new BasicNameValuePair("reqId", String.valueOf(GlobalData.getPBRid())));
        listParams.add(new BasicNameValuePair("mxId", mxid));
        // The digest, not the raw serviceToken, is what the server receives as mxServiceToken.
        listParams.add(new BasicNameValuePair("mxServiceToken", DecriptHandlerUtils.getSHA1Digest(
                serviceToken)));

        String strResult = null;
        try {
            strResult = Network.doHttpGet(GlobalData.app(), Constants.ACTIVATE_VOIP + fromParamListToString(listParams));
        } catch (Exception e) {
            VoipLog.v(RESTAPILOG, e.toString());
            if (Network.hasNetwork(GlobalData.app()) && MLinkStatusObserver.getInstance().isConnected()) {
                MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                        "voip.user_https.loginwithMX", -1, 0, 0, 0, 0, 0,
                        DecriptHandlerUtils.getSHA1Digest(mxid));
            }
        }
        if (strResult != null) {
            VoipLog.v(RESTAPILOG, strResult);
            try {
                JSONObject resultJsonObject = new JSONObject(strResult);
                int errorCode = resultJsonObject.optInt("errorCode");
                // optLong gives 0 when vuid is absent, so only a positive vuid can override a
                // non-zero errorCode below.
                long oldVuid = resultJsonObject.optLong("vuid");
                VTAccountManager.getInstance().setNewUser(false);

                // Same acceptance rule as activateVoip: errorCode 0 or a positive vuid.
                if (errorCode == 0 || oldVuid > 0) {

                    VoipLog.v(RESTAPILOG, "login voip id = " + VTAccountManager.getInstance().getVoipIdAsLong());
                    VoipLog.v(RESTAPILOG, "system voip id = " + String.valueOf(oldVuid));
                    // A different account logged in on this device: wipe the previous user's data
                    if (oldVuid != VTAccountManager.getInstance().getVoipIdAsLong()) {
                        VoipLog.v(RESTAPILOG, "start clear account");
                        VTAccountManager.getInstance().deleteMyAccount();
                        StatisticUtils.getInstance().clearData();
                        CommonUtils.clearData();
                        VTAccountManager.getInstance().setNewUser(true);
                        VoipLog.v(RESTAPILOG, "finish clear account" + String.valueOf(oldVuid));
                    } else {
                        VoipLog.v(RESTAPILOG, "same user: " + String.valueOf(oldVuid) + " " +
                                VTAccountManager.getInstance().getVoipIdAsLong());
                    }
                    VTAccountManager.getInstance().setAvatarUrl(resultJsonObject.optString("icon"));
                    VTAccountManager.getInstance()
                            .setVoipAndSecurityAndServiceToken(
                            resultJsonObject.optLong("vuid"),
                            resultJsonObject.optString("securityKey"),
                            resultJsonObject.optString(
                            "serviceToken"),
                            resultJsonObject.optString("passToken"));

                    VTAccountManager.getInstance().setActivated(true);
                    // Phone number and country code come from the reply; optString stores "" for
                    // either if missing.
                    VTAccountManager.getInstance().setPhoneNumber(resultJsonObject.optString("phoneNumber"));
                    VTAccountManager.getInstance().setNeedSetAvatar(true);
                    VTAccountManager.getInstance()
                            .setCountryCode(resultJsonObject.optString("countryCode"));
                    VTAccountManager.getInstance().recordMyAccount();
                    result.mSucceed = true;

                    // Same log-only string as in activateVoip, but built from the mxId digest
                    // instead of the phone number.
                    StringBuffer tmpSignStr = new StringBuffer();
                    tmpSignStr.append(VTAccountManager.getInstance().getVoipId());
                    tmpSignStr.append(VTAccountManager.getInstance().getCountryCode());
                    tmpSignStr.append(DecriptHandlerUtils.getSHA1Digest(mxid));
                    VoipLog.e(RESTAPILOG, tmpSignStr.toString());
                    MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                            "voip.user_https.loginwithMX", errorCode, 0, 0, 0, 0, 0,
                            DecriptHandlerUtils.getSHA1Digest(mxid));

                } else if (errorCode == 1240) {
                    result.mMessage = "ILLEGAL VUID";
                    MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                            "voip.user_https.loginwithMX", -1, 0, 0, 0, 0, 0,
                            DecriptHandlerUtils.getSHA1Digest(mxid));
                    VoipLog.v(RESTAPILOG, "illegal " + String.valueOf(oldVuid));
                } else {
                    result.mMessage = resultJsonObject.optString("msg");
                    MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                            "voip.user_https.loginwithMX", errorCode, 0, 0, 0, 0, 0,
                            DecriptHandlerUtils.getSHA1Digest(mxid));
                }
            } catch (Exception e) {
                // Parse failures are traced under the sendverifycodeandlogin key, not loginwithMX,
                // unlike the other branches here.
                MiLinkMonitor.getInstance().trace("ac_account", "", -1,
                        "voip.user_https.sendverifycodeandlogin", -1, 0, 0, 0, 0, 0,
                        DecriptHandlerUtils.getSHA1Digest(mxid));
                VoipLog.e(RESTAPILOG, "catch exception " + e.toString());

            }

        }
        return result;
    }

    // Allows MAX_RETRY_TIME requests per api within FIVE_MIN; further requests in that window are interrupted.
    private static boolean interruptHttpLogin(String apiTag) {
        // Returns true when the caller must skip its request. For example, requests at minutes 0,
        // 1 and 2 pass with counts 1, 2 and 3. A fourth at minute 3 is interrupted, and so is
        // every later one, until a call after minute 5 resets the window to count 1 and passes.
        boolean interrupt = false;
        // The first request for a tag opens a window starting now and counts itself as 1.
        if (!firstConnectTime.containsKey(apiTag)) {
            firstConnectTime.put(apiTag, System.currentTimeMillis());
            retryCounts.put(apiTag, 1);
        } else {
            long firstTime = firstConnectTime.get(apiTag);
            int retryTime = retryCounts.get(apiTag);
            // Below the limit the request passes and is counted; the window start is not moved.
            if (retryTime < MAX_RETRY_TIME) {
                retryCounts.put(apiTag, retryTime + 1);
            } else {
                // At the limit, interrupted calls are not counted, so they never extend the
                // window.
                if (System.currentTimeMillis() - firstTime < FIVE_MIN) {
                    interrupt = true;
                } else {
                    // Once the window has expired, this request starts a new window and passes as
                    // its first.
                    firstConnectTime.put(apiTag, System.currentTimeMillis());
                    retryCounts.put(apiTag, 1);
                }
            }
        }
        return interrupt;
    }
}
