/*
 * Posts a user feedback notice to a feedback endpoint in the background, then reports the outcome.
 * The notice carries account details, device info, recent call stats and an optional log URL.
 * doInBackground returns 2 on success and 3 on failure or when there is nothing to send.
 * onPostExecute turns these into optional toasts and clears the shared upload status flag.
 */
package com.mi.vtalk.business.task;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.database.pojo.CallLog;
import com.mi.vtalk.business.manager.FeedbackManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.manager.VersionManager;
import com.mi.vtalk.business.utils.Base64Coder;
import com.mi.vtalk.business.utils.HttpUtils;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.log.VoipLog;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.SimpleRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 用户反馈通知服务器
 */
public class NotifyFeedbackTask extends AsyncTask<String, Void, Integer> {

    /**
     * Set once in the constructor; it decides whether the outcome toasts appear.
     */
    private boolean mNeedShowToast = false;

    public NotifyFeedbackTask(boolean needToast) {
        mNeedShowToast = needToast;
    }

    @Override
    protected void onPostExecute(Integer result) {
        switch (result) {
            case 2: {
                if (mNeedShowToast)
                    ToastUtils.showToast(VTalkApplication.getInstance().getApplicationContext(), "上传日志成功");
                break;
            }
            case 3: {
                if (mNeedShowToast)
                    ToastUtils.showToast(VTalkApplication.getInstance().getApplicationContext(), "上传日志失败");
                break;
            }
            default:
                break;

        }
        // Reset to 0 after every result, including values other than 2 and 3.
        UpLoadLogTask.sUploadStatus = 0;
    }

    /**
     * Expects at least three params: feedback text, image URLs and log URL. Fewer throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    protected Integer doInBackground(String... params) {

        List<NameValuePair> mNvps = new ArrayList<NameValuePair>();

        String vuid = String.valueOf(VTAccountManager.getInstance().getVoipIdAsLong());
        if (vuid == null || vuid == "") {
            vuid = "0";
        }
        mNvps.add(new BasicNameValuePair("vuid", vuid));
        VoipLog.d("vuid == " + vuid);

        String phoneNumber = VTAccountManager.getInstance().getPhoneNumber();
        mNvps.add(new BasicNameValuePair("phonenumber", phoneNumber));

        // Text and image URLs are Base64 encoded and left out when null. The log URL at index 2 is
        // sent as it is.
        if (params[0] != null) {
            mNvps.add(new BasicNameValuePair("feedbackmessage", new String(
                    Base64Coder.encode(StringUtils.getBytes(params[0])))));
        }

        if (params[1] != null) {
            mNvps.add(new BasicNameValuePair("imagesurls", new String(
                    Base64Coder.encode(StringUtils.getBytes(params[1])))));
        }

        mNvps.add(new BasicNameValuePair("logurl", params[2]));

        mNvps.add(new BasicNameValuePair("time", String.valueOf(System
                .currentTimeMillis())));
        mNvps.add(new BasicNameValuePair("ua", "Android " + Build.MODEL));
        mNvps.add(new BasicNameValuePair("os", "Android OS "
                + Build.VERSION.RELEASE));
        mNvps.add(new BasicNameValuePair("version", "DuoLiao_" + VersionManager.getVersionName(GlobalData.app())));
        // callstat is the Base64 of the string form of the five latest call log entries, encoded
        // with the platform charset.
        mNvps.add(new BasicNameValuePair("callstat", new String(Base64Coder
                .encode((CallLog.getNLatestCallLogInfo(5).toString()).getBytes()))));

        VoipLog.d("params == " + mNvps);
        // Nothing is posted when the feedback text, image URLs and log URL are all null or empty,
        // and this counts as failure.
        if ((TextUtils.isEmpty(params[0])) && (TextUtils.isEmpty(params[1]))
                && (TextUtils.isEmpty(params[2]))) {
            return 3;
        } else {
            try {
                SimpleRequest.MapContent mMapContent = HttpUtils.doV2Post(
                        "https://data.example/vuf.do", mNvps);

                return parseResult(mMapContent);
            } catch (AuthenticationFailureException e) {
                VoipLog.e(e);
            } catch (IOException e) {
                VoipLog.e(e);
            } catch (AccessDeniedException e) {
                VoipLog.e(e);
            }

            // Reached only when one of the three caught exceptions is thrown.
            return 3;
        }

    }

    /**
     * Any reply that arrives without an exception counts as success. Its content is not examined,
     * the zip files are cleared and 2 is returned.
     */
    private Integer parseResult(SimpleRequest.MapContent mapContent) {
        FeedbackManager.clearZipFiles();
        return 2;
    }

}
