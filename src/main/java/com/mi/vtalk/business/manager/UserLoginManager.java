package com.mi.vtalk.business.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mi.vtalk.business.utils.IOUtils;
import com.mi.vtalk.business.utils.MD5;
import com.mi.vtalk.business.utils.RestApiCallUtils;
import com.mi.vtalk.login.LoginClientAdapter;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.setting.SettingsAdapter;
import com.xiaomi.accountsdk.account.exception.RegisteredPhoneException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * The login steps (verify codes, activation, tokens, account sign-in) and the avatar upload,
 * each run in the background. A screen that asks for a step hears of it through its
 * LoginHostDelegate on the UI thread: started, still running (a dot count for "..." text),
 * failed (with the message to show) or done (with the step's result).
 */
public class UserLoginManager {
    private static final String TAG = "UserLoginManager";

    /** Message with which registerXMAccount fails when the number already has an account. */
    private static final String START_LOGIN = "start login";

    /** Interval of the progress ticks. */
    private static final long TICK_MS = 500L;

    private static final Handler sUiHandler = new Handler(Looper.getMainLooper());

    public enum UserLoginStatus {
        /** A verify code is sent to the number (login SMS). */
        FETCH_PHONE_NUMBER_VERIFY_CODE,
        /** The same code sent again. */
        RESEND_ACTIVATE_VERIFY_CODE,
        /** The number is checked by the SIM and a verify token comes back. */
        FETCH_PHONE_NUMBER_SECURITY_TOKEN,
        /** The account is activated with the code or token. */
        ACTIVATE_PHONE_NUMBER,
        /** A passport account is registered for the number (SMS code sent). */
        REGISTER_NEW_XM_ACCOUNT,
        RESEND_REGISTER_PHONE_NUMBER_VERFIY_CODE,
        CHECK_REGISTER_VERIFY_CODE,
        /** Sign-in to the passport account with number and password. */
        LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER
    }

    /** The screen a login step reports to. */
    public interface LoginHostDelegate {
        void onTaskStart(UserLoginStatus status);

        void onTaskProcessing(UserLoginStatus status, int detailStatus);

        void onTaskExecuteFailed(UserLoginStatus status, Object result);

        void onTaskExecuteSuccess(UserLoginStatus status, Object result);
    }

    /** One step's outcome: succeeded, and the message or result for the host. */
    private static class Outcome {
        final boolean succeed;
        final Object result;

        Outcome(boolean succeed, Object result) {
            this.succeed = succeed;
            this.result = result;
        }

        static Outcome of(RestApiCallUtils.ServerResponse rsp, boolean messageOnSuccess) {
            if (rsp == null) {
                return new Outcome(false, null);
            }
            return new Outcome(rsp.mSucceed, rsp.mSucceed && !messageOnSuccess ? rsp.mObject : rsp.mMessage);
        }
    }

    /** Runs work in the background and reports to the host. */
    private static abstract class LoginTask extends AsyncTask<Void, Void, Outcome> {
        private final WeakReference<LoginHostDelegate> mHost;
        private final UserLoginStatus mStatus;
        private int mTicks = 0;
        private final Runnable mTicker = new Runnable() {
            @Override
            public void run() {
                LoginHostDelegate host = mHost.get();
                if (host != null && getStatus() != Status.FINISHED) {
                    mTicks++;
                    host.onTaskProcessing(mStatus, mTicks % 4);
                    sUiHandler.postDelayed(this, TICK_MS);
                }
            }
        };

        LoginTask(LoginHostDelegate host, UserLoginStatus status) {
            mHost = new WeakReference<LoginHostDelegate>(host);
            mStatus = status;
        }

        abstract Outcome work();

        @Override
        protected void onPreExecute() {
            LoginHostDelegate host = mHost.get();
            if (host != null) {
                host.onTaskStart(mStatus);
                host.onTaskProcessing(mStatus, 0);
            }
            sUiHandler.postDelayed(mTicker, TICK_MS);
        }

        @Override
        protected Outcome doInBackground(Void... params) {
            try {
                return work();
            } catch (Exception e) {
                VoipLog.e(TAG + " " + mStatus + " failed", e);
                return new Outcome(false, null);
            }
        }

        @Override
        protected void onPostExecute(Outcome outcome) {
            sUiHandler.removeCallbacks(mTicker);
            LoginHostDelegate host = mHost.get();
            if (host == null) {
                return;
            }
            if (outcome.succeed) {
                host.onTaskExecuteSuccess(mStatus, outcome.result);
            } else {
                host.onTaskExecuteFailed(mStatus, outcome.result);
            }
        }

        void start() {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /** Asks the server to text a login code to the number (a resend reports as a resend). */
    public static void getVoipTicket(LoginHostDelegate host, final String countryCode, final String phoneNumber,
            final boolean isResend) {
        new LoginTask(host, UserLoginStatus.FETCH_PHONE_NUMBER_VERIFY_CODE) {
            @Override
            Outcome work() {
                RestApiCallUtils.ServerResponse rsp = RestApiCallUtils.getVoipTicket(countryCode, phoneNumber, isResend);
                return new Outcome(rsp.mSucceed, rsp.mSucceed ? null : rsp.mMessage);
            }
        }.start();
    }

    /** Logs in with the texted code; the account is stored by RestApiCallUtils.activateVoip. */
    public static void verifyVoipTicket(LoginHostDelegate host, final String countryCode, final String phoneNumber,
            final String verifyCode, final boolean isAuto) {
        new LoginTask(host, UserLoginStatus.ACTIVATE_PHONE_NUMBER) {
            @Override
            Outcome work() {
                RestApiCallUtils.ServerResponse rsp = RestApiCallUtils.activateVoip(countryCode, phoneNumber,
                        verifyCode, isAuto);
                return new Outcome(rsp.mSucceed, rsp.mSucceed ? null : rsp.mMessage);
            }
        }.start();
    }

    /** Fetches a new service token with the pass token (the old one expired). */
    public static void reloginWithPassToken() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                VoipLog.v(TAG + " relogin with pass token");
                RestApiCallUtils.getServiceToken();
            }
        });
    }

    /** Fetches the pass token that later relogins need, with the service token. */
    public static void getPassTokenViaServiceToken() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                RestApiCallUtils.getPassToken();
            }
        });
    }

    /**
     * Uploads the picture at filePath as the user's avatar and binds it to the account; the
     * account's avatar changes (and tells its listeners) once the server took it.
     */
    public static void startUploadTask(final String filePath) {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            VoipLog.w(TAG + " no avatar file " + filePath);
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String iconUrl = RestApiCallUtils.uploadAvatar(filePath);
                if (TextUtils.isEmpty(iconUrl)) {
                    VoipLog.w(TAG + " avatar upload failed");
                    return;
                }
                String bound = RestApiCallUtils.bindAvatar(iconUrl, fileMd5(filePath));
                if (TextUtils.isEmpty(bound)) {
                    VoipLog.w(TAG + " avatar bind failed");
                    return;
                }
                VTAccountManager.getInstance().setAvatarUrl(bound);
                VTAccountManager.getInstance().recordMyAccount();
            }
        });
    }

    /** Binds an uploaded avatar to the account over the long connection. */
    public static void bindIcon(final String urlTail, final String avatarKey, final String bucketName) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                long key = 0;
                try {
                    key = TextUtils.isEmpty(avatarKey) ? 0 : Long.parseLong(avatarKey);
                } catch (NumberFormatException e) {
                    VoipLog.w(TAG + " bad avatar key " + avatarKey);
                }
                RestApiCallUtils.ServerResponse rsp = SettingsAdapter.getInstance().bindUserIcon(
                        SettingsAdapter.getInstance().genBindIconReqSeqBuilder(urlTail, key, bucketName));
                VoipLog.v(TAG + " bindIcon succeed=" + (rsp != null && rsp.mSucceed));
            }
        });
    }

    public static void fetchPhoneNumberVerifyCode(LoginHostDelegate host, String phoneNumber) {
        sendActivateCode(host, UserLoginStatus.FETCH_PHONE_NUMBER_VERIFY_CODE, phoneNumber);
    }

    public static void resendActivateVerifyCode(LoginHostDelegate host, String phoneNumber) {
        sendActivateCode(host, UserLoginStatus.RESEND_ACTIVATE_VERIFY_CODE, phoneNumber);
    }

    private static void sendActivateCode(LoginHostDelegate host, UserLoginStatus status, final String phoneNumber) {
        new LoginTask(host, status) {
            @Override
            Outcome work() {
                LoginClientAdapter adapter = LoginClientAdapter.getInstance();
                return Outcome.of(adapter.getActivateTicket(
                        adapter.genGetActivateTicketSeqBuilder(phoneNumber).build()), false);
            }
        }.start();
    }

    /** On success the result is the verify token (a String). */
    public static void fetchPhoneNumberSecurityToken(LoginHostDelegate host, final String phoneNumber) {
        new LoginTask(host, UserLoginStatus.FETCH_PHONE_NUMBER_SECURITY_TOKEN) {
            @Override
            Outcome work() {
                LoginClientAdapter adapter = LoginClientAdapter.getInstance();
                return Outcome.of(adapter.getVerifyToken(
                        adapter.genGetVerifyTokenSeqBuilder(phoneNumber).build()), true);
            }
        }.start();
    }

    /** Activates the account with a texted code or with a verify token. */
    public static void activatePhoneNumber(LoginHostDelegate host, final String phoneNumber, final String verifyCode,
            final String verifyToken) {
        new LoginTask(host, UserLoginStatus.ACTIVATE_PHONE_NUMBER) {
            @Override
            Outcome work() {
                LoginClientAdapter adapter = LoginClientAdapter.getInstance();
                return Outcome.of(adapter.activateFromLogin(adapter.genActivateSeqBuilder(phoneNumber,
                        verifyToken == null ? "" : verifyToken, verifyCode == null ? "" : verifyCode).build()), false);
            }
        }.start();
    }

    public static void registerXMAccount(LoginHostDelegate host, String phoneNumber) {
        sendRegisterCode(host, UserLoginStatus.REGISTER_NEW_XM_ACCOUNT, phoneNumber);
    }

    public static void resendRegisterPhoneNumberVerifyCode(LoginHostDelegate host, String phoneNumber) {
        sendRegisterCode(host, UserLoginStatus.RESEND_REGISTER_PHONE_NUMBER_VERFIY_CODE, phoneNumber);
    }

    private static void sendRegisterCode(LoginHostDelegate host, UserLoginStatus status, final String phoneNumber) {
        new LoginTask(host, status) {
            @Override
            Outcome work() {
                try {
                    XMPassportManagerUtils.getSignInTicketByPhoneNumber(phoneNumber);
                    return new Outcome(true, null);
                } catch (RegisteredPhoneException e) {
                    // the number has an account already: sign in instead
                    return new Outcome(false, START_LOGIN);
                } catch (Exception e) {
                    return new Outcome(false, e.getMessage());
                }
            }
        }.start();
    }

    public static void checkRegisterVerifyCode(LoginHostDelegate host, final String phoneNumber,
            final String verifyCode) {
        new LoginTask(host, UserLoginStatus.CHECK_REGISTER_VERIFY_CODE) {
            @Override
            Outcome work() {
                try {
                    XMPassportManagerUtils.checkSignInTicket(phoneNumber, verifyCode);
                    return new Outcome(true, null);
                } catch (Exception e) {
                    return new Outcome(false, e.getMessage());
                }
            }
        }.start();
    }

    public static void loginXMAccountWithPhoneNumber(final WeakReference<Activity> activity,
            LoginHostDelegate host, final String phoneNumber, final String password) {
        new LoginTask(host, UserLoginStatus.LOGIN_XM_ACCOUNT_WITH_PHONE_NUMBER) {
            @Override
            Outcome work() {
                Activity a = activity.get();
                if (a == null) {
                    return new Outcome(false, null);
                }
                return Outcome.of(VTAccountManager.getInstance().signOnByPassWord(a, phoneNumber, password), false);
            }
        }.start();
    }

    private static String fileMd5(String path) {
        try {
            InputStream in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                IOUtils.copy(in, out);
            } finally {
                in.close();
            }
            return MD5.MD5_32(out.toByteArray());
        } catch (IOException e) {
            return "";
        }
    }
}
