/*
 * Runs the phone-number part of sign-in as background tasks started from the flow's screens.
 * startGetSignInPhoneNumber picks the screen that confirms or asks for a number,
 * checkPhoneNumberSecurity either activates at once or has an SMS code sent, and startCheckTask
 * activates with that code. Each task disables the given button while it runs and enables it again
 * when it ends. Activation results all go through onActivated, which shows an error dialog on
 * failure. On success it broadcasts the finish actions, opens the main screen and finishes the
 * calling activity. The tasks run on AsyncTask's thread pool, so several can run at once.
 */
package com.mi.vtalk.business.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.ConfirmPhoneNumberActivity;
import com.mi.vtalk.business.activity.ConfirmPhoneNumberVerifyCodeInputActivity;
import com.mi.vtalk.business.activity.ConfirmSuggestPhoneNumberActivity;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.log.VoipLog;

/**
 * The phone-number steps after the user signed in (or on) with a Xiaomi account: find the
 * number to bind, prove it (the SIM's own number needs no code, another one gets an SMS code),
 * and activate the VoIP account for it. When that succeeds every sign-in screen is closed and
 * the main screen opens.
 */
public class VoipSignInOrOnHelper {

    private static final String TAG = "VoipSignInOrOnHelper";

    // The screens of the flow close on these broadcasts.
    private static final String[] FINISH_ACTIONS = {
            "action_finish_sign_in_activity",
            "action_finish_confirm_phone_number_activity",
            "action_finish_confirm_phone_number_verify_code_input_activity",
    };

    /**
     * Suggests the number the server knows for the account (or the SIM's) for confirmation, else
     * asks for one.
     */
    public static void startGetSignInPhoneNumber(final Activity act, final View button, final String finishAction) {
        new AsyncTask<Void, Void, RestApiCallUtils.ServerResponse>() {
            @Override
            protected void onPreExecute() {
                setEnabled(button, false);
            }

            @Override
            protected RestApiCallUtils.ServerResponse doInBackground(Void... params) {
                // The SIM number may be null when the system gives none; the server's answer
                // decides which screen comes next.
                return RestApiCallUtils.getRecommendPhoneNumber(VTPhoneNumUtils.fetchLocalPhoneNumber(act));
            }

            @Override
            protected void onPostExecute(RestApiCallUtils.ServerResponse response) {
                setEnabled(button, true);
                Intent intent;
                // On success mMessage holds the suggested number, passed in the "voip phone
                // number" extra; a null or failed answer opens the screen where the user types a
                // number.
                if (response != null && response.mSucceed) {
                    intent = new Intent(act, ConfirmSuggestPhoneNumberActivity.class);
                    intent.putExtra("voip phone number", response.mMessage);
                } else {
                    intent = new Intent(act, ConfirmPhoneNumberActivity.class);
                }
                act.startActivity(intent);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Activates the number at once when the server vouches for it (a verify token), else has a
     * code sent by SMS and opens the code screen.
     */
    public static void checkPhoneNumberSecurity(final Activity act, final View button, final String phoneNumber,
                                                final String finishAction) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected void onPreExecute() {
                setEnabled(button, false);
            }

            // Returns the activation result, or the result of sending a code.
            @Override
            protected Object doInBackground(Void... params) {
                // A null number is checked as "".
                RestApiCallUtils.ServerResponse check = RestApiCallUtils.checkWhetherPhoneNumberIsSafe(
                        phoneNumber == null ? "" : phoneNumber);
                if (check.mSucceed) {
                    // A safe number is activated at once without a code, and the check's mMessage
                    // is passed as the third argument.
                    return VTAccountManager.getInstance().activateAccountFromSignOn(phoneNumber, null, check.mMessage);
                }
                if (!TextUtils.isEmpty(check.mMessage)) {
                    // no answer from the server
                    return check;
                }
                // The code-sending response is wrapped in an array so that onPostExecute can tell
                // it apart from the two ServerResponse results above, which have the same type.
                return new Object[]{RestApiCallUtils.getTicketByPhoneNumber(phoneNumber)};
            }

            @Override
            protected void onPostExecute(Object result) {
                setEnabled(button, true);
                // An array means a code was requested: on success the code screen opens with the
                // number, and on failure the server's message or the ticket error is shown.
                if (result instanceof Object[]) {
                    RestApiCallUtils.ServerResponse sent = (RestApiCallUtils.ServerResponse) ((Object[]) result)[0];
                    if (sent.mSucceed) {
                        Intent intent = new Intent(act, ConfirmPhoneNumberVerifyCodeInputActivity.class);
                        intent.putExtra("phone_number", phoneNumber);
                        act.startActivity(intent);
                    } else {
                        showError(act, sent.mMessage, R.string.fetch_ticket_with_ext_num_failed);
                    }
                } else {
                    // Both an activation result and a failed check end up here; a failed check has
                    // mSucceed false, so its message is shown.
                    onActivated(act, (RestApiCallUtils.ServerResponse) result, finishAction,
                            R.string.check_ticket_status_failed);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Activates the number with the code the user received.
     */
    public static void startCheckTask(final Activity act, final View button, final String phoneNumber,
                                      final String verifyCode, final String finishAction) {
        new AsyncTask<Void, Void, RestApiCallUtils.ServerResponse>() {
            @Override
            protected void onPreExecute() {
                setEnabled(button, false);
            }

            @Override
            protected RestApiCallUtils.ServerResponse doInBackground(Void... params) {
                // The code goes in as the second argument, with no token; a wrong code comes back
                // as a failed response.
                return VTAccountManager.getInstance().activateAccountFromSignOn(phoneNumber, verifyCode, null);
            }

            @Override
            protected void onPostExecute(RestApiCallUtils.ServerResponse response) {
                setEnabled(button, true);
                // Without a server message, the error shown is R.string.verify_code_wrong.
                onActivated(act, response, finishAction, R.string.verify_code_wrong);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void onActivated(Activity act, RestApiCallUtils.ServerResponse response, String finishAction,
                                    int defaultError) {
        // A null response (no result at all) is reported with the default message.
        if (response == null || !response.mSucceed) {
            showError(act, response == null ? null : response.mMessage, defaultError);
            return;
        }
        VoipLog.i(TAG, "account activated");
        // The caller's action is sent first. The loop then sends the other listed actions and
        // skips one equal to it, so each action is broadcast once and an action outside the list
        // is sent as well.
        if (!TextUtils.isEmpty(finishAction)) {
            act.sendBroadcast(new Intent(finishAction));
        }
        for (String action : FINISH_ACTIONS) {
            if (!action.equals(finishAction)) {
                act.sendBroadcast(new Intent(action));
            }
        }
        VTAccountManager.getInstance().startMainActivity(act);
        // The calling activity is finished here directly, whether or not a broadcast also reaches
        // it.
        act.finish();
    }

    private static void showError(Activity act, String message, int defaultError) {
        // A server message takes precedence, and the resource id is the fallback for an empty or
        // null message.
        if (TextUtils.isEmpty(message)) {
            DialogUtils.showNormalDialog(act, 0, defaultError, R.string.ok, 0, null, null);
        } else {
            DialogUtils.showNormalDialog(act, 0, message, R.string.ok, 0, null, null);
        }
    }

    private static void setEnabled(View button, boolean enabled) {
        // Callers may pass no button.
        if (button != null) {
            button.setEnabled(enabled);
        }
    }
}
