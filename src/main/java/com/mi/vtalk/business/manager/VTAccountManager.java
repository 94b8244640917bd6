/*
 * Keeps one in-memory VoipAccount for the signed-in user and moves it through sign-on and
 * activation. A password login through XMPassport, a pass-token login, or a token pair from the
 * system AccountManager fills in the Mi id, service token and security. refreshToken picks between
 * the last two by whether a pass token is stored. The activate methods then send the phone number
 * to a server endpoint. On an errorCode of 200 they mark the account signed on and activated,
 * store the returned icon and vuid, and persist it through VoipAccountDao.
 */
package com.mi.vtalk.business.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.database.VoipAccountDao;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.database.pojo.VoipAccount;
import com.mi.vtalk.business.utils.DecriptHandlerUtils;
import com.mi.vtalk.business.utils.DeviceUtils;
import com.mi.vtalk.business.utils.HttpUtils;
import com.mi.vtalk.business.utils.RestApiCallUtils;
import com.mi.vtalk.business.utils.StringUtils;
import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.account.exception.NeedVerificationException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.request.SimpleRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Process-wide singleton. The constructor runs loginInit, so mAccountManager is set, and any
 * system account found, before a token method can run.
 */
public class VTAccountManager {

    /**
     * Only written by setNewUser and read by isNewUser; nothing else in this class consults it.
     */
    private boolean isNewUser;

    private static VTAccountManager sInstance = null;

    /**
     * Synchronized so that two threads making the first call at once still share a single
     * instance.
     */
    public static synchronized VTAccountManager getInstance(){
        if(sInstance == null){
            sInstance = new VTAccountManager();
        }

        return sInstance;
    }

    /**
     * Starts as an empty VoipAccount. initMyAccount replaces it with the first stored row, and
     * deleteMyAccount clears it in place only after the row is removed.
     */
    private VoipAccount mAccount;
    /**
     * The first account of the system type found by loginInit. It stays null when the device has
     * none, and getSystemMiId then returns an empty string.
     */
    private Account mXiaomiAccount;
    private AccountManager mAccountManager;
    /**
     * Set true by loginInit when a system account exists; no method in this class resets it to
     * false.
     */
    private boolean mIsSystemSignedOn = false;
    /**
     * Set true by both activate methods on success; needSetAvatar also requires the account to
     * still have no icon.
     */
    private boolean mNeedSetAvatar = false;
    /**
     * Built lazily by getMyInfoAsUser and kept afterwards.
     */
    private User me;

    private VTAccountManager() {
        mAccount = new VoipAccount();
        loginInit();
    }

    public String getCountryCode(){
        return mAccount.getCountryCode();
    }
    
    public void setCountryCode(String mValidCountryCode) {
        mAccount.setCountryCode(mValidCountryCode);
    }
    
    public String getVoipId() {
        return String.valueOf(mAccount.getVoipId());
    }
    
    public void setVoipId(long mVoipAccountId) {
        mAccount.setVoipId(mVoipAccountId);
    }

    /**
     * The narrowing cast keeps only the low 32 bits, so a voip id of 4294967297 comes back as 1.
     */
    public int getVoipIdAsInt() {
        return (int)mAccount.getVoipId();
    }

    public long getVoipIdAsLong() {
        return mAccount.getVoipId();
    }

    public String getSystemMiId(){
        return mXiaomiAccount == null ? "" : mXiaomiAccount.name;
    }
    
    /**
     * Unlike getMiId, getPassToken and getSecurity, these getters turn a null value into an empty
     * string.
     */
    public String getPhoneNumber() {
        return mAccount != null && mAccount.getPhoneNumber() != null ? mAccount.getPhoneNumber() : "";
    }
    
    public void setPhoneNumber(String mPhoneNumber) {
        mAccount.setPhoneNumber(mPhoneNumber);
    }
    
    public String getMiId() {
        return mAccount.getMiId();
    }

    public String getAvatarUrl() {
        return mAccount != null && mAccount.getUserIcon() != null ? mAccount.getUserIcon() : "";
    }
    
    public void setAvatarUrl(String mAvatarUrl) {
        mAccount.setUserIcon(mAvatarUrl);
    }

    public void setAvatarBackgroundColor(int ColorResId){
        mAccount.setBackroundColor(ColorResId);
    }

    public void setUserCardColorResId(int resId){
        mAccount.setUserCardColorResId(resId);
    }

    public int getUserCardColorResId(){
        return mAccount.getUserCardColorResId();
    }

    public String getServiceToken() {
        return mAccount != null && mAccount.getServiceToken() != null ? mAccount.getServiceToken() : "";
    }

    public void setVoipAndSecurityAndServiceToken(long voipId, String security, String serviceToken, String passToken) {
        mAccount.setVoipAndSecurityAndServiceToken(voipId,security,serviceToken , passToken);
    }

    public void setPassToken(String passToken) {
        mAccount.setPassToken(passToken);
    }

    public String getPassToken() {
        return mAccount.getPassToken();
    }
    
    public String getSecurity() {
        return mAccount.getSecurity();
    }
    
    public boolean hasActivated() {
        return mAccount.isHasActivated();
    }
    
    /**
     * Only activation notifies VTalkApplication; passing false just clears the flag.
     */
    public void setActivated(boolean isActivated) {
        mAccount.setHasActivated(isActivated);
        if (isActivated) {
            VTalkApplication.hasAccountInit();
        }
    }

    public boolean hasAvatar(){
        return !TextUtils.isEmpty(mAccount.getUserIcon());
    }

    public boolean needSetAvatar(){
        return mNeedSetAvatar && !hasAvatar();
    }
    
    /**
     * Uses the first stored account and ignores any others; an empty table yields a fresh blank
     * account.
     */
    public void initMyAccount() {
        List<VoipAccount> accounts = VoipAccountDao.getInstance().getAllVoipAccounts();
        mAccount = accounts.size() == 0 ? new VoipAccount() : accounts.get(0);
    }
    
    public void recordMyAccount() {
        VoipAccountDao.getInstance().insert(mAccount);
    }
    
    /**
     * Memory is cleared only when the DAO reports the delete succeeded, so a failed delete leaves
     * both copies intact.
     */
    public boolean deleteMyAccount() {
        boolean result = VoipAccountDao.getInstance().deleteAccount(mAccount);
        if(result){
            mAccount.clearAccount();
        }
        return result;
    }
    
    /**
     * Both flags are cleared before the login, so a failed attempt leaves the account neither
     * activated nor signed on, while its old tokens stay untouched.
     */
    public RestApiCallUtils.ServerResponse signOnByPassWord(Activity activity, String userName, String password) {
        mAccount.setHasActivated(false);
        mAccount.setHasSignedOn(false);
        return takeTokenByPassword(activity, userName, password);
    }

    public boolean signOnBySystem(Activity activity) {
        mAccount.setHasActivated(false);
        mAccount.setHasSignedOn(false);
        return takeSystemToken(activity);
    }

    /**
     * An empty pass token means the tokens came from the system account, because takeSystemToken
     * stores "". The cached system token, rebuilt as "serviceToken,security", is invalidated first
     * so the AccountManager issues a fresh one. No activity is passed, so no sign-in screen is
     * shown.
     */
    public boolean refreshToken() {
        if(TextUtils.isEmpty(mAccount.getPassToken())) {
            mAccountManager.invalidateAuthToken("com.xiaomi", getAuthToken(mAccount.getServiceToken(), mAccount.getSecurity()));
            return takeSystemToken(null);
        } else {
            return takeTokenByPassToken();
        }
    }
    
    private RestApiCallUtils.ServerResponse takeTokenByPassword(Activity activity, String id, String pwd) {
        RestApiCallUtils.ServerResponse response = new RestApiCallUtils.ServerResponse();
        AccountInfo info = null;
        try {
            // Passes the user id, the service id used by every token call here, the device id and
            // the password; the other arguments are fixed.
            info = XMPassport.loginByPassword(id, "shtapi", DeviceUtils.getDeviceId(), pwd, "", "", null, true);
        } catch (InvalidCredentialException e) {
            response.mMessage = StringUtils.getString(2131296975);
        } catch (InvalidUserNameException e) {
            response.mMessage = StringUtils.getString(2131296975);
        } catch (InvalidResponseException e) {
            response.mMessage = StringUtils.getString(2131296971);
        } catch (NeedVerificationException e) {

        } catch (NeedCaptchaException e) {
            response.mMessage = StringUtils.getString(2131296975);
        } catch (IOException e) {
            response.mMessage = StringUtils.getString(2131296971);
        } catch (NeedNotificationException e) {
            response.mMessage = StringUtils.getString(2131296972);
            // Opens the URL carried by the exception in a view intent; this needs the activity
            // passed to signOnByPassWord.
            Uri uri = Uri.parse(e.getNotificationUrl());
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            activity.startActivity(intent);
        } catch (AccessDeniedException e) {
            response.mMessage = StringUtils.getString(2131296975);
        } catch (AuthenticationFailureException e) {
            response.mMessage = StringUtils.getString(2131296975);
        }

        // Every caught exception leaves info null, so all login errors end here as a failure.
        if(info == null) {
            response.mSucceed = false;
            return response;
        }

        // Storing the pass token is what lets refreshToken use takeTokenByPassToken later instead
        // of the system account.
        mAccount.setPassToken(info.getPassToken());
        mAccount.setServiceToken(info.getServiceToken());
        mAccount.setMiId(info.getUserId());
        mAccount.setSecurity(info.getSecurity());
        response.mSucceed = true;
        return response;
    }

    /**
     * Reuses the stored Mi id and pass token, and replaces only the service token and security.
     * Every listed exception collapses into a false result.
     */
    private boolean takeTokenByPassToken() {
        AccountInfo info = null;
        try {
            info = XMPassport.loginByPassToken(mAccount.getMiId(), "shtapi", DeviceUtils.getDeviceId(), mAccount.getPassToken());
        } catch (InvalidCredentialException e) {
        } catch (AuthenticationFailureException e) {
        } catch (AccessDeniedException e) {
        } catch (IOException e) {
        } catch (InvalidResponseException e) {
        } catch (InvalidUserNameException e) {
        }

        if(info == null) {
            return false;
        }

        mAccount.setServiceToken(info.getServiceToken());
        mAccount.setSecurity(info.getSecurity());
        return true;
    }

    /**
     * On failure the account is left unchanged. On success the Mi id is taken from the system
     * account and the pass token is blanked, which steers the next refreshToken back to this path.
     */
    private boolean takeSystemToken(Activity activity) {
        boolean result = true;
        String[] tokens = getSystemToken(activity, "shtapi");
        if(tokens == null) {
            result = false;
        }

        if(result) {
            mAccount.setMiId(mXiaomiAccount.name);
            mAccount.setServiceToken(tokens[0]);
            mAccount.setSecurity(tokens[1]);
            mAccount.setPassToken("");
        }

        return result;
    }
    
    /**
     * For a service token "abc" and security "xyz" this gives "abc,xyz", the same form
     * getSystemToken splits apart.
     */
    private String getAuthToken(String serviceToken, String sSecurity) {
        return serviceToken + "," + sSecurity;
    }
    
    private String[] getSystemToken(Activity activity, String serviceId) {
        String[] result = null;

        AccountManagerFuture<Bundle> future = null;
        // With an activity the AccountManager may start the authenticator's own UI. Without one it
        // uses the overload whose notifyAuthFailure is false, so no notification is posted.
        if(activity != null) {
            future = mAccountManager.getAuthToken(mXiaomiAccount, serviceId, null, activity, null, null);
        } else {
            future = mAccountManager.getAuthToken(mXiaomiAccount, serviceId, null, false, null, null);
        }

        if(future == null) {
            return result;
        }

        String authToken = null;
        try {
            Bundle futureResult = null;
            // getResult blocks until the authenticator answers, so this path must not run on the
            // main thread.
            futureResult = future.getResult();
            authToken = futureResult.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (OperationCanceledException e) {
        } catch (AuthenticatorException e) {
        } catch (IOException e) {
        }

        // A cancelled, failed or empty request all end here with null.
        if(TextUtils.isEmpty(authToken)) {
            return result;
        }

        // The system auth token has the form "serviceToken,security"
        String[] tokens = authToken.split(",");
        // Only an exact pair is accepted: "abc,xyz" gives {"abc","xyz"}, while "abc" or "a,b,c"
        // gives null.
        if(tokens != null && tokens.length == 2) {
            result = tokens;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Public so callers can look up the system account again. It only ever sets mXiaomiAccount;
     * finding no account leaves the previous one in place.
     */
    public void loginInit() {
        mAccountManager = AccountManager.get(VTalkApplication.getInstance().getApplicationContext());
        Account[] accounts = mAccountManager.getAccountsByType("com.xiaomi");
        if(accounts != null && accounts.length > 0){
            mXiaomiAccount = accounts[0];
            mIsSystemSignedOn = true;
        }
    }

    public void startMainActivity(Context context) {
        Intent mainActivity = new Intent(context, MiVTalkMainActivity.class);
        // NEW_TASK is needed when the context is not an activity. CLEAR_TASK drops the existing
        // task, so the main screen becomes its only activity.
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(mainActivity);
    }
    
    /**
     * Registers the signed-in Mi id with a phone number, sending both the number and its digest
     * under "pns". All request exceptions are swallowed and surface as the generic message below.
     */
    public RestApiCallUtils.ServerResponse activateAccountFromSignIn(String phoneNumber) {
        RestApiCallUtils.ServerResponse response = new RestApiCallUtils.ServerResponse();

        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("xiaomiId", mAccount.getMiId()));
        pairs.add(new BasicNameValuePair("phoneNum", phoneNumber));
        pairs.add(new BasicNameValuePair("pns", DecriptHandlerUtils.getSHA1Digest(phoneNumber)));

        SimpleRequest.MapContent result = null;
        try {
            result = HttpUtils.doV4Get("https://api.service.example/ucenter/safe/v2/registFromPassport", pairs);
        } catch (IOException e) {
        } catch (CipherException e) {
        } catch (AccessDeniedException e) {
        } catch (InvalidResponseException e) {
        } catch (AuthenticationFailureException e) {
        }

        if(result == null) {
            response.mSucceed = false;
            response.mMessage = StringUtils.getString(2131296277);
            return response;
        }

        // A reply without errorCode falls back to 0, so it is treated as a failure and the
        // server's "msg" text, or null, is returned.
        Integer errorCode = HttpUtils.getInteger(result, "errorCode", 0);
        if(errorCode != 200) {
            response.mSucceed = false;
            response.mMessage = HttpUtils.getString(result, "msg", null);
            return response;
        }

        // Success path: the account is marked signed on and activated and given the returned icon.
        // mNeedSetAvatar asks the UI to offer an avatar if that icon is empty.
        mNeedSetAvatar = true;
        mAccount.setHasSignedOn(true);
        mAccount.setHasActivated(true);
        mAccount.setUserIcon(HttpUtils.getString(result, "icon", null));
        mAccount.setPhoneNumber(phoneNumber);
        // A missing vuid leaves the account with -1 as its voip id.
        mAccount.setVoipId(HttpUtils.getLong(result, "vuid", -1L));
        // Persisting happens last, so the stored row already holds the phone number and vuid.
        recordMyAccount();
        response.mSucceed = true;

        return response;
    }
    
    /**
     * Same flow as activateAccountFromSignIn against a different endpoint. A verification code
     * takes precedence over the ticket, and if both are empty neither field is sent.
     */
    public RestApiCallUtils.ServerResponse activateAccountFromSignOn(String phoneNumber, String verCode, String ticket) {
            RestApiCallUtils.ServerResponse response = new RestApiCallUtils.ServerResponse();

            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("xiaomiId", mAccount.getMiId()));
            pairs.add(new BasicNameValuePair("phoneNum", phoneNumber));
            pairs.add(new BasicNameValuePair("pns", DecriptHandlerUtils.getSHA1Digest(phoneNumber)));
            if (!TextUtils.isEmpty(verCode)) {
                pairs.add(new BasicNameValuePair("verifyCode", verCode));
            } else if (!TextUtils.isEmpty(ticket)) {
                pairs.add(new BasicNameValuePair("verifyToken", ticket));
            }

            SimpleRequest.MapContent result = null;
            try {
                result = HttpUtils.doV4Get("https://api.service.example/ucenter/safe/v2/registFromLogin", pairs);
            } catch (IOException e) {
            } catch (CipherException e) {
            }catch (AccessDeniedException e) {
            } catch (InvalidResponseException e) {
            } catch (AuthenticationFailureException e) {
            }

            if(result == null) {
                response.mSucceed = false;
                response.mMessage = StringUtils.getString(2131296277);
                return response;
            }

            Integer errorCode = HttpUtils.getInteger(result, "errorCode", 0);
            if(errorCode != 200) {
                response.mSucceed = false;
                response.mMessage = HttpUtils.getString(result, "msg", null);
                return response;
            }

            mNeedSetAvatar = true;
        mAccount.setHasSignedOn(true);
        mAccount.setHasActivated(true);
        mAccount.setUserIcon(HttpUtils.getString(result, "icon", null));
        mAccount.setPhoneNumber(phoneNumber);
        mAccount.setVoipId(HttpUtils.getLong(result, "vuid", -1L));
            recordMyAccount();
            response.mSucceed = true;

            return response;
    }

    /**
     * Returns whatever getUserData yields, which may be null when the key is absent, or "" when
     * the lookup throws. The return inside finally ends the method even after a caught exception.
     */
    public String getXiaomiAccountAsatarurl(){
        String avatarUrl = "";
        try {
            avatarUrl = mAccountManager.getUserData(mXiaomiAccount, "acc_avatar_url");
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }finally{
            return avatarUrl;
        }
    }

    public void setNeedSetAvatar(boolean needSetAvatar){
        mNeedSetAvatar = needSetAvatar;
    }
    
    /**
     * Clears only the in-memory copy; the stored row is removed by deleteMyAccount.
     */
    public void clearAccount(){
        if(mAccount != null){
            mAccount.clearAccount();
        }
    }

    /**
     * Same in-memory scope as clearAccount, limited to the service token.
     */
    public void clearAccountServiceToken() {
        if (mAccount != null) {
            mAccount.clearAccountServiceToken();
        }
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    public void setNewUser(boolean isNewUser) {
        this.isNewUser = isNewUser;
    }

    public long getLastUpdateTime() {
        return mAccount.getLastUpdateTime();
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        mAccount.setLastUpdateTime(lastUpdateTime);
    }

    /**
     * Returns null while the account has no avatar URL. Once built, the User is cached and later
     * changes to voip id, avatar or phone number are not copied into it.
     */
    public User getMyInfoAsUser(){
        if(me == null && (!TextUtils.isEmpty(VTAccountManager.getInstance().getAvatarUrl()))){
            me = new User();
            me.setVoipID(VTAccountManager.getInstance().getVoipIdAsLong());
            me.setAvatarUrl(VTAccountManager.getInstance().getAvatarUrl());
            me.setName(VTAccountManager.getInstance().getPhoneNumber());
        }
        return me;
    }
}
