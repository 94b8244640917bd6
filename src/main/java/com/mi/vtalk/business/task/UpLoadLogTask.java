/*
 * Gathers log directories, a copy of the system ANR trace and matching trace, dump and call-log
 * files into one zip, uploads it and any given image files through UploadFileLoader, and then runs
 * a NotifyFeedbackTask with the feedback text, the image URLs and the log URL. doInBackground
 * checks the static sUploadStatus and then calls uploadToCloud, which only starts the uploads;
 * their callbacks finish later on other threads. Each callback calls onUploadFinished, which
 * counts finished files against feedBackFileCount and sends the notification once they match.
 * onPostExecute turns the returned status into a toast.
 */
package com.mi.vtalk.business.task;

import android.os.AsyncTask;
import android.os.Environment;

import com.ksyun.ks3.exception.Ks3Error;
import com.mi.milink.sdk.debug.MiLinkMonitor;
import com.mi.milink.sdk.util.FileUtils;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.manager.FeedbackManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.upload.UploadCallBack;
import com.mi.vtalk.upload.UploadFileLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class UpLoadLogTask extends AsyncTask<Void, Void, Integer> {
    // 没有进行上传
    public static volatile int sUploadStatus;

    // 上传中
    private static final int UPLOADING = 1;

    // 上传成功
    private static final int UPLOAD_SUCCESS = 2;

    // 上传失败
    private static final int UPLOAD_FAIL = 3;

    // 是否需要上传日志
    private boolean uploadLogs = true;
    private String mErrorMessage;

    private boolean mNeedShowToast = false;

    /**
     * Number of uploads whose callback is still expected: it starts at the image count, gains one
     * for a zipped log and loses one for each start that fails.
     */
    private int feedBackFileCount = 0;

    private String feedBackMessage;
    private List<String> images;
    /**
     * Stays "" unless the log zip upload succeeds, so the notification sends an empty log URL
     * after a failure.
     */
    private String logsurl = "";
    /**
     * Filled by image success callbacks only, so failed images add no URL and the list order
     * follows completion order.
     */
    private List<String> imagesUrl = new ArrayList<String>();

    public UpLoadLogTask(boolean needShowToast, List<String> images){
        mNeedShowToast = needShowToast;
        this.images = images;
    }

    public UpLoadLogTask(boolean needShowToast, List<String> images, String feedBackMessage, boolean uploadlogs){
        mNeedShowToast = needShowToast;
        this.images = images;
        this.feedBackMessage = feedBackMessage;
        this.uploadLogs = uploadlogs;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected void onPostExecute(Integer status) {
        // A status of 0 (the default of sUploadStatus, not one of the three constants) falls
        // through to default with no toast.
        switch (status) {
            case UPLOAD_FAIL:
                if (mNeedShowToast) {
                    ToastUtils.showToast(VTalkApplication.getInstance().getApplicationContext(), "上传日志失败");
                }
                break;

            case UPLOADING:
                if (mNeedShowToast) {
                    ToastUtils.showToast(VTalkApplication.getInstance().getApplicationContext(), "正在上传日志");
                }
                break;
            case UPLOAD_SUCCESS:
                break;
            default:
                break;
        }
    }

    @Override
    protected Integer doInBackground(Void... aVoid) {
        int status;

        // sUploadStatus is static, so a task started while another instance is uploading does no
        // work and returns UPLOADING, which onPostExecute reports as a toast.
        if (UPLOADING == sUploadStatus) {
            status = UPLOADING;
        } else {
            sUploadStatus = UPLOADING;
            if (mNeedShowToast) {
                ToastUtils.showToast(VTalkApplication.getInstance().getApplicationContext(), "开始上传日志");
            }

            try {
                // uploadToCloud only starts the transfers, so success here means the zip and the
                // starts were issued, not that the files reached the server.
                boolean isUploadSuccess = uploadToCloud();
                if (isUploadSuccess) {
                    FeedbackManager.getInstance().setLastUploadTime();
                    // 标记日志已经上传过了
                    FeedbackManager.getInstance().setIsGalileoNeedUpload(false);
                    status = UPLOAD_SUCCESS;
                } else {
                    status = UPLOAD_FAIL;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Only this path sets the failed status; a false result from uploadToCloud leaves
                // sUploadStatus as it is.
                sUploadStatus = UPLOAD_FAIL;
                status = UPLOAD_FAIL;
            }
        }
        return status;
    }


    /**
     * Despite its name, this matches any extension and is used for both .dmp and agora .log files.
     * A directory path is scanned one level deep, a file path is tested by itself, and a missing
     * path or a null listing gives an empty list.
     */
    private static List<String> findDmpFiles(String path, String ext) {
        List<String> retFiles = new ArrayList<String>();
        File f = new File(path);
        if (f.exists()) {
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().endsWith("." + ext)) {
                            retFiles.add(file.getAbsolutePath());
                            VoipLog.d("Adding " + file.getName());
                        }
                    }
                }
            }
            else {
                if(f.getName().endsWith("." + ext)) {
                    retFiles.add(f.getAbsolutePath());
                    VoipLog.d("Adding " + f.getName());
                }
            }
        }
        return retFiles;
    }


    /**
     * A name must both start with the prefix and end with "." plus the extension: for prefix
     * "trace" and ext "txt", "trace_1.txt" matches but "trace.txt.bak" and "my_trace.txt" do not.
     */
    private static List<String> findFilesWithName(String path, String prexName, String ext) {
        List<String> retFiles = new ArrayList<String>();
        File f = new File(path);
        if (f.exists()) {
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().startsWith(prexName) && file.getName().endsWith("."+ext)) {
                            retFiles.add(file.getAbsolutePath());
                            VoipLog.v("Adding " + file.getName());
                        }
                    }
                }
            }
            else {
                if (f.getName().startsWith(prexName) && f.getName().endsWith("."+ext)) {
                    retFiles.add(f.getAbsolutePath());
                    VoipLog.v("Adding " + f.getName());
                }
            }
        }
        return retFiles;
    }


    private boolean uploadToCloud() throws IOException {
        // The result is uploadLogs: later code only ever sets it to true again, so a missing log
        // directory or failed zip still returns true, and a run without logs returns false even if
        // images uploaded.
        boolean isUploadSuccess = uploadLogs;
        sUploadStatus = UPLOADING;
        // Images are counted before any upload starts, so no early callback can match the count
        // while starts are still being issued.
        feedBackFileCount = images != null ? images.size() : 0;
        // 上传日志
        if (uploadLogs) {
            // The returned list must accept add, since the ANR copy is appended to it.
            List<File> logDirPath = FeedbackManager.findLogDir(4);
            // copyAnrToLogs runs twice here; each call deletes and recopies the file, and the list
            // gets the result of the second call.
            if (copyAnrToLogs() != null) {
                logDirPath.add(copyAnrToLogs());
            }

            if (!logDirPath.isEmpty()) {
                for (File f : logDirPath) {
                    if (f != null) {
                        VoipLog.d("log dir to zip : " + f.getName());
                    }
                }
                final File zipTmpFile = FeedbackManager.getZipFile();

                List<String> extraFiles = new ArrayList<String>();
                List<String> traceFiles = findFilesWithName(Environment.
                        getExternalStorageDirectory().getPath() + "/voip-data/com.mi.vtalk/",
                        "trace", "txt");
                extraFiles.addAll(traceFiles);

                List<String> dmpFiles = findDmpFiles(Environment.
                        getExternalStorageDirectory().getPath() + "/voip-data/com.mi.vtalk/", "dmp");
                extraFiles.addAll(dmpFiles);

                List<String> agoraFiles = findDmpFiles(Environment.
                        getExternalStorageDirectory().getPath() + "/voip-data/agora/", "log");
                extraFiles.addAll(agoraFiles);

                // The zip takes both the directories and the single extra files; the upload is
                // started only if it succeeds.
                boolean zipSuccess = FeedbackManager.doZipDir(logDirPath, extraFiles, zipTmpFile);
                if (zipSuccess) {
                    // Counts the log zip as one more expected callback before its upload starts.
                    feedBackFileCount++;
                    // 日志压缩成功后才进行上传
                    final Attachment attachment = new Attachment();
                    attachment.localPath = zipTmpFile.getAbsolutePath();
                    // The cast to int truncates sizes above Integer.MAX_VALUE bytes.
                    attachment.fileSize = (int)zipTmpFile.length();

                    if (!UploadFileLoader.getInstance().startUploadFile(attachment, new UploadCallBack(attachment) {
                        @Override
                        public void onTaskSuccess(int statusCode, Header[] headers) {
                            VoipLog.d("onTaskSuccess" + zipTmpFile.getAbsoluteFile());
                            MiLinkMonitor.getInstance().trace(
                                    "ac_account",
                                    "",
                                    -1,
                                    "voip.uploadlog",
                                    0,
                                    0,
                                    0,
                                    0, 0,
                                    0,
                                    VTAccountManager.getInstance().getVoipId());
                            // The URL is read from the attachment the loader was given, after the
                            // upload has filled it.
                            logsurl = attachment.url;
                            onUploadFinished(true);
                        }

                        @Override
                        public void onTaskFailure(int errorCode, Ks3Error ks3Error, Header[] headers, String errContent, Throwable throwable) {
                            VoipLog.d("onTaskFailure" + zipTmpFile.getAbsoluteFile());
                            MiLinkMonitor.getInstance().trace(
                                    "ac_account",
                                    "",
                                    -1,
                                    "voip.uploadlog",
                                    ks3Error.getErrorCode(),
                                    0,
                                    0,
                                    0, 0,
                                    0,
                                    VTAccountManager.getInstance().getVoipId());
                            if (mNeedShowToast) {
                                ToastUtils.showToast(VTalkApplication.getInstance().getApplicationContext(),
                                        "上传日志失败, " + mErrorMessage);
                            }
                            // 无论成功失败都走上传成功的流程
                            onUploadFinished(true);
                        }
                    }, 0)) {
                        // A start that fails brings no callback, so it is not waited for.
                        feedBackFileCount--;
                    }
                    // Only reached with uploadLogs already true, so this never changes the result.
                    isUploadSuccess = true;
                }
            }
        }
        if (images != null) {
            for (final String imageUrl : images) {
                    // 上传图片
                    final Attachment attachment = new Attachment();
                    attachment.localPath = imageUrl;
                    // Each image gets its own Attachment and callback; a start that returns false
                    // brings no callback and lowers the expected count.
                    if (!UploadFileLoader.getInstance().startUploadFile(attachment, new UploadCallBack(attachment) {
                        @Override
                        public void onTaskSuccess(int statusCode, Header[] headers) {
                            VoipLog.d("onTaskSuccess" + imageUrl);
                            MiLinkMonitor.getInstance().trace(
                                    "ac_account",
                                    "",
                                    -1,
                                    "voip.uploadlog",
                                    0,
                                    0,
                                    0,
                                    0, 0,
                                    0,
                                    VTAccountManager.getInstance().getVoipId());
                            // The URL is taken from the attachment once the upload succeeds.
                            imagesUrl.add(attachment.url);
                            onUploadFinished(true);
                        }

                        @Override
                        public void onTaskFailure(int errorCode, Ks3Error ks3Error, Header[] headers, String errContent, Throwable throwable) {
                            VoipLog.d("onTaskFailure" + imageUrl);
                            MiLinkMonitor.getInstance().trace(
                                    "ac_account",
                                    "",
                                    -1,
                                    "voip.uploadlog",
                                    ks3Error.getErrorCode(),
                                    0,
                                    0,
                                    0, 0,
                                    0,
                                    VTAccountManager.getInstance().getVoipId());
                            // 无论成功失败都走上传成功的流程
                            onUploadFinished(true);
                        }
                    }, 0)) {
                        feedBackFileCount--;
                    }
            }
        }
        // Passing false checks the count without adding to it. This sends the notification when
        // nothing was started (both counts 0) or when failed starts have lowered the target to the
        // number already finished.
        onUploadFinished(false);
        return isUploadSuccess;
    }


    /**
     * Synchronized on the task, so callbacks arriving together on different threads cannot both
     * miss or skip the increment. Every callback passes true, so failures count as finished too.
     */
    private synchronized void onUploadFinished(boolean isUploadSuccess) {
        if (isUploadSuccess) {
            filesUploadFinished++;
        }
        // Example: two images plus a zipped log give a target of 3, and the third callback to
        // finish sends the notification.
        if (filesUploadFinished == feedBackFileCount) {
            sUploadStatus = UPLOAD_SUCCESS;
            // Joins the image URLs with commas and no trailing comma: ["a", "b"] gives "a,b", and
            // an empty list gives "".
            StringBuffer sBuffer = new StringBuffer();
            if (imagesUrl.size() > 0)
                sBuffer.append(imagesUrl.get(0));
            for (int i = 1; i < imagesUrl.size(); i++) {
                sBuffer.append(",").append(imagesUrl.get(i));
            }

            NotifyFeedbackTask notifyFeedbackTask = new NotifyFeedbackTask(mNeedShowToast);
            // Null message or log URL are passed as "" so the notify task always gets three
            // strings.
            notifyFeedbackTask.execute(feedBackMessage != null ? feedBackMessage : "", sBuffer.toString(), logsurl != null ? logsurl : "");
        }
    }


    /**
     * Finished-callback count, changed only inside the synchronized onUploadFinished.
     */
    private int filesUploadFinished = 0;

    /**
     * Copies the system ANR traces file to external storage so it can be zipped. It returns null
     * when the source is missing or the copy fails, otherwise the copy.
     */
    public static File copyAnrToLogs() {
        final String anrFileName = "/data/anr/traces.txt";
        File anrFile = new File(anrFileName);
        File anrCopyInLog = new File(Environment.getExternalStorageDirectory(), "anr_traces.txt");
        if (!anrFile.exists())
            return null;
        // Deletes an older copy so each call starts from an empty file rather than leftover
        // content.
        if (anrCopyInLog.exists()) {
            anrCopyInLog.delete();
        }
        try {
            // A failure here is only printed; copyFile below still decides the result.
            anrCopyInLog.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        boolean copyResult = FileUtils.copyFile(anrFile, anrCopyInLog);
        if (!copyResult)
            anrCopyInLog = null;
        return anrCopyInLog;
    }
}
