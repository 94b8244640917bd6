/*
 * Submits a user feedback report on the IntentService worker thread and can attach the app's log
 * folder. For a submit command it may zip the log folder on external storage, upload the zip and
 * keep the returned URL in mLogUrl. It then builds a FeedbackData record that carries that URL and
 * posts it as JSON. mFeedbackContent and mLogUrl are instance state shared between these steps, so
 * packaging must come before upload, and upload before submission.
 */
package com.mi.vtalk.business.service;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import com.mi.vtalk.business.data.FeedbackData;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.manager.VersionManager;
import com.mi.vtalk.business.utils.FeedbackUtils;
import com.mi.vtalk.business.utils.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 异步提交用户反馈
 */
public class FeedbackService extends BaseService {

    private static final String TAG = FeedbackService.class.getSimpleName();

    /**
     * Kept across intents: if a later submit has no feedback_file extra, the earlier content is
     * sent again.
     */
    private String mFeedbackContent;
    private String mLogUrl = "";
    private Object mUploadLock = new Object();

    public FeedbackService() {
        super("FeedbackService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String command = intent.getStringExtra("service_command");
        String uploadCommand = intent.getStringExtra("upload_log_command");//是否上传log，有的情况下不需要上传log

        if ("submit_feedback".equals(command)) {
            if (intent.hasExtra("feedback_file"))
                mFeedbackContent = intent.getStringExtra("feedback_file");

            // mLogUrl is reset to empty so a submit without a log upload never reuses the URL from
            // an earlier request. The lock keeps the reset, the upload and the submit together.
            synchronized (mUploadLock) {
                mLogUrl = "";
                if ("upload_logfiles".equals(uploadCommand)) {
                    packageFeedback();
                    mLogUrl = uploadLogFiles();
                    Log.i(TAG, "log file url back from server = " + mLogUrl);
                }
                submitOneFeedback();
            }
        }
    }

    /**
     * Returns the url field of the server's JSON reply. It returns empty when the directory is
     * missing, when no entry is named log.zip, or when the upload or the JSON parsing throws.
     */
    private String uploadLogFiles() {
        File uploadFile = null;
        File zipFileDir = new File(Environment.getExternalStorageDirectory() + "/Xiaomi/mns/Logs");
        if (!zipFileDir.exists())
            return "";
        File[] files = zipFileDir.listFiles();

        for (File file : files) {
            if (file.getName().equals("log.zip"))
                uploadFile = new File(file.getAbsolutePath());
        }
        String result = "";
        if (uploadFile != null) {
            try {
                String response = NetworkUtils.uploadLogfile(getApplicationContext(), "https://upload.example/upfile", uploadFile);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    result = jsonObject.getString("url");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private FeedbackData buildFeedbackInfo() {
        Locale locale = Locale.getDefault();
        String localeStr = locale.toString();
        String sysVersion = Build.VERSION.RELEASE;
        String localModel = Build.MODEL;
        String versionName = VersionManager.getVersionName(getApplicationContext());
        int versionCode = VersionManager.getCurrentVersionCode(getApplicationContext());
        Log.i(TAG, "versionName = " + versionName + "    versionCode=" + versionCode);

        FeedbackData data = new FeedbackData();
        data.setUUID(VTAccountManager.getInstance().getMiId());
        data.setOsVersion(sysVersion);
        data.setLogFile(mLogUrl);
        data.setContent(mFeedbackContent);
        data.setModel(localModel);
        data.setLanguage(localeStr);
        data.setPackageName(getPackageName());
        data.setAppVersionCode(String.valueOf(VersionManager.getCurrentVersionCode(this)));
        data.setAppVersionName(VersionManager.getVersionName(this));
        String time = DateFormat.format("yyyy-MM-dd-HHmmss", System.currentTimeMillis()).toString();
        data.setTimestamp(time);
        data.setAppName("Voip");

        return data;
    }

    /**
     * Sends the whole FeedbackData as one form field named data that holds its JSON. The server's
     * result field is parsed as an integer, and any network, JSON or number failure leaves ret at
     * -1 and is only logged.
     */
    private int submitOneFeedback() {
        String url = "https://feedback.example/api/feedbackdata";
        FeedbackData data = buildFeedbackInfo();

        BasicNameValuePair param = new BasicNameValuePair("data", FeedbackUtils.convertFeedbackDataToJson(data));
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(param);
        int ret = -1;
        try {
            String result = NetworkUtils.doHttpPost(this, url, params);
            JSONObject jsonObject = new JSONObject(result);
            result = jsonObject.getString("result");
            ret = Integer.valueOf(result.trim());
            Log.v(TAG, "The feedback is sent. Return:" + ret);
        } catch (Exception e) {
            Log.e(TAG, "submitOneFeedback  getException: " + e, e);
            e.printStackTrace();
        }
        // Only a server result of 1 is logged as success. Every other value is replaced by 1, so
        // the method returns 1 on every path.
        if (ret == 1) {
            Log.i(TAG, "feedback log upload success");
        }else
        	ret = 1;
        return ret;
    }

    //将日志目录打包为zip文件
    private void packageFeedback() {

        // The zip is written under a temporary name and renamed at the end, so log.zip only
        // appears once it is complete. The finally block removes the temporary file if it is still
        // there.
        File tempFile = new File(Environment.getExternalStorageDirectory() + "/Xiaomi/mns/Logs" + File.separator + "log.tmp");
        File zipFile = new File(Environment.getExternalStorageDirectory() + "/Xiaomi/mns/Logs" + File.separator + "log.zip");

        // Deleting the old zip before the directory is listed keeps it out of the new archive.
        if (zipFile.exists()) {
            zipFile.delete();
        }

        try {
            ArrayList<File> logFileList = new ArrayList<File>();
            File logDir = new File(Environment.getExternalStorageDirectory() + "/Xiaomi/mns/Logs");
            File[] logFileDir = logDir.listFiles();

            // listFiles returns null when the directory is absent or unreadable. The thrown
            // exception is caught below, so no zip is produced.
            if (logFileDir == null)
                throw new IOException("failed to get log files!");

            HashMap<String, String> subFolderMap = new HashMap<String, String>();
            getLogFiles(logFileList, logFileDir, logDir.getName(), subFolderMap);
            FeedbackUtils.createZipFile(logFileList, tempFile, subFolderMap);

            if (!tempFile.renameTo(zipFile))
                throw new IOException("failed to rename temporary file!");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            tempFile.delete();
        }
    }

    /**
     * Walks the tree depth first and treats any entry whose listFiles is null as a file. Each file
     * is added to list and mapped from its absolute path to its folder path counted from the log
     * root's name. For example, a file at a/b.txt under the root gets the value Logs/a.
     */
    private void getLogFiles(ArrayList<File> list, File[] files, String path, HashMap<String, String> subFolderMap) {
        for (File f : files) {
            if (f.listFiles() == null) {
                list.add(f);
                subFolderMap.put(f.getAbsolutePath(), path);
            } else {
                getLogFiles(list, f.listFiles(), path + File.separator + f.getName(), subFolderMap);
            }
        }
    }

    @Override
    protected ComponentName getComponentName() {
        return new ComponentName(this, FeedbackService.class);
    }
}
