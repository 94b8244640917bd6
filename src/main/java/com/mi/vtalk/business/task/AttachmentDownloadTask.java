/*
 * Downloads an attachment off the UI thread, stores the local file path back into the Attachment
 * and reports that path through the progress callback. The work depends only on the attachment and
 * callback given to the constructor.
 */
package com.mi.vtalk.business.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.utils.AttachmentUtils;
import com.mi.vtalk.business.utils.HttpDownloader;
import com.mi.vtalk.business.utils.HttpUtils;

import java.io.File;

/**
 * 附件（文件）下载处理
 */
public class AttachmentDownloadTask extends AsyncTask<String, Void, Void> {

    // 附件属性
    private Attachment mAttachment;

    private HttpUtils.OnDownloadProgress mCallback;

    /**
     * * constructor
     */
    public AttachmentDownloadTask(Context context, long smsId, int messageType, Attachment attachment,
                                  HttpUtils.OnDownloadProgress callback) {
        mAttachment = attachment;

        mCallback = callback;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Override AsyncTask Methods

    /**
     * doInBackground(Params...)
     */
    @Override
    protected Void doInBackground(String... params) {
        // 文件操作
        process();
        return null;
    }

    /**
     * onPostExecute(Result)
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }


    /**
     * An existing localPath is reused as the target; otherwise a new path from newGifFilePath is
     * used. downloadFile is therefore non-null once chosen, so localPath is always set to its
     * path. With a null attachment nothing happens and the callback is not called.
     */
    private void process() {
        File downloadFile = null;

        if (mAttachment != null) {
            // 确定下载文件路径
            if (!TextUtils.isEmpty(mAttachment.localPath)) {
                downloadFile = new File(mAttachment.localPath);
            } else {
                String fileName = AttachmentUtils.newGifFilePath();
                downloadFile = new File(fileName);
            }

            // 下载文件
            HttpDownloader.downloadFile(GlobalData.app(), mAttachment.url, downloadFile, null, true);

            mAttachment.localPath = downloadFile != null ? downloadFile.getPath() : "";

            final String filePath = mAttachment.localPath;
            // This runs on the background thread, not the UI thread, so the callback must not
            // touch views directly.
            if (mCallback != null) {
                mCallback.onCompleted(filePath);
            }

        }
    }


}
