/*
 * Runs an update check off the main thread through VersionCheckManager and, back on the main
 * thread, turns the integer result into an upgrade dialog or a toast. The activity and the manual
 * flag are fixed at construction, and the manual flag decides whether the "latest", "downloading"
 * and "failed" outcomes are shown or stay silent.
 */
package com.mi.vtalk.business.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.mi.vtalk.R;
import com.mi.vtalk.business.manager.VersionCheckManager;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.log.VoipLog;

/**
 * Asks the update server whether a newer version exists and offers it: a forced update can't
 * be put off, a normal one can. A check the user started also says when there is none.
 */
public class VersionCheckTask extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = "VersionCheckTask";

    private final Activity mActivity;
    private final boolean mIsManualCheck;

    public VersionCheckTask(Activity activity, boolean isManualCheck) {
        mActivity = activity;
        mIsManualCheck = isManualCheck;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Runs on a background thread; the integer it returns is handed unchanged to onPostExecute
        // on the main thread.
        return VersionCheckManager.getInstance().checkNewVersion();
    }

    @Override
    protected void onPostExecute(Integer result) {
        VoipLog.v(TAG + " check result " + result + " manual=" + mIsManualCheck);
        // A dialog or toast can't be shown on an activity that is gone or closing, so the result
        // is only logged then.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        switch (result) {
            case 0:
                // forced: the dialog has no cancel
                VersionCheckManager.getInstance().showUpgradeDialog(mActivity, mIsManualCheck, false);
                break;
            case 1:
                // Same dialog as result 0 but with the last argument true, so the user may put the
                // update off.
                VersionCheckManager.getInstance().showUpgradeDialog(mActivity, mIsManualCheck, true);
                break;
            case 2:
                if (mIsManualCheck) {
                    ToastUtils.showToast(mActivity, R.string.version_is_latest);
                }
                break;
            case 4:
                if (mIsManualCheck) {
                    ToastUtils.showToast(mActivity, R.string.version_downloading);
                }
                break;
            // Any other result, 3 included, counts as a failed check and is shown only to a manual
            // check.
            default:
                if (mIsManualCheck) {
                    ToastUtils.showToast(mActivity, R.string.version_check_failed);
                }
                break;
        }
    }
}
