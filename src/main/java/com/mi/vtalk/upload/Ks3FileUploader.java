/*
 * Takes the server-granted authorization and date with the attachment, then on a pool thread
 * streams the local file to the attachment's url with an HTTP PUT. It reports progress, then
 * success or failure, through UploadCallBack. Authorization and Date are sent as given, while
 * Content-MD5 and Content-Type are worked out here from the file and the attachment. On any
 * failure the attachment's url and objectKey are cleared. Bucket, object key and auth type are
 * only logged.
 */
package com.mi.vtalk.upload;

import android.text.TextUtils;

import com.ksyun.ks3.exception.Ks3Error;
import com.ksyun.ks3.util.Md5Utils;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.log.VoipLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import standin.HttpRedirect;

/**
 * Uploads one attachment file to the cloud storage with the authorization the server granted:
 * an HTTP PUT of the file to its url, on a pool thread.
 */
public class Ks3FileUploader {

    private static final String TAG = "UploadFileLog";

    /**
     * Shared with the caller; fail() clears its url and objectKey from the pool thread.
     */
    private final Attachment mAttachment;
    private final String mBucket;
    private final String mObjectKey;
    private final String mAcl;
    private final long mAttId;
    private final String mAuthorization;
    private final UploadCallBack mCallBack;
    private final String mDate;
    private final int mAuthType;

    public Ks3FileUploader(Attachment att, String bucket, String objectKey, String acl, long attId,
            String authorization, UploadCallBack callBack, String date, int authType) {
        mAttachment = att;
        mBucket = bucket;
        mObjectKey = objectKey;
        mAcl = acl;
        mAttId = attId;
        mAuthorization = authorization;
        mCallBack = callBack;
        mDate = date;
        mAuthType = authType;
    }

    /** false when there is nothing to upload; else the result comes through the callback. */
    public boolean startUpload() {
        // A local path and a url are both needed; false means no thread was started and no
        // callback will come.
        if (mAttachment == null || TextUtils.isEmpty(mAttachment.localPath)
                || TextUtils.isEmpty(mAttachment.url)) {
            return false;
        }
        // Runs later on the pool; startUpload returns before any callback.
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });
        return true;
    }

    private void upload() {
        File file = new File(mAttachment.localPath);
        String url = mAttachment.url;
        HttpURLConnection conn = null;
        // Stays 0, with headers empty, when the failure comes before a response, so onTaskFailure
        // then gets status 0.
        int status = 0;
        Header[] headers = new Header[0];
        try {
            conn = (HttpURLConnection) new URL(HttpRedirect.apply(url)).openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            // Fixed-length streaming sends the body as it is written instead of buffering the
            // whole file, and expects exactly that many bytes.
            conn.setFixedLengthStreamingMode((int) file.length());
            conn.setRequestProperty("Authorization", mAuthorization);
            conn.setRequestProperty("Date", mDate);
            // The MD5 reads the whole file once before the upload; the loop below reads it again
            // to send it.
            conn.setRequestProperty("Content-MD5", Md5Utils.md5AsBase64(file));
            conn.setRequestProperty("Content-Type",
                    TextUtils.isEmpty(mAttachment.mimeType) ? "application/octet-stream" : mAttachment.mimeType);
            // The ACL header is sent only when one was given.
            if (!TextUtils.isEmpty(mAcl)) {
                conn.setRequestProperty("x-kss-acl", mAcl);
            }
            VoipLog.d(TAG, "upload attId=" + mAttId + " to bucket=" + mBucket + " key=" + mObjectKey
                    + " authType=" + mAuthType);
            long total = file.length();
            long sent = 0;
            InputStream in = new FileInputStream(file);
            OutputStream out = conn.getOutputStream();
            try {
                byte[] buf = new byte[16 * 1024];
                int n;
                // E.g. a 40 KiB file in 16 KiB chunks reports 40.0, 80.0 and 100.0; an empty file
                // reports no progress, since total must be above 0.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    sent += n;
                    if (mCallBack != null && total > 0) {
                        mCallBack.onTaskProgress(sent * 100.0 / total);
                    }
                }
            } finally {
                // Both streams close even when a write fails; closing out ends the request body.
                in.close();
                out.close();
            }
            // Waits for the server's answer, bounded by the 60 s read timeout.
            status = conn.getResponseCode();
            headers = toHeaders(conn.getHeaderFields());
            // Any 2xx is success; return skips fail, and the finally still disconnects.
            if (status >= 200 && status < 300) {
                VoipLog.d(TAG, "upload success, url=" + url);
                if (mCallBack != null) {
                    mCallBack.onTaskSuccess(status, headers);
                }
                return;
            }
            // For any other status the error body's text becomes the failure response.
            fail(status, headers, readError(conn), null);
        } catch (IOException e) {
            VoipLog.e(e);
            fail(status, headers, e.toString(), e);
        } finally {
            // Runs on every path, the success return included.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The url is only good after a successful upload, so a failed one may be tried again. */
    private void fail(int status, Header[] headers, String response, Throwable t) {
        VoipLog.d(TAG, "upload failed, status=" + status + " response=" + response);
        // startUpload refuses an attachment without a url, so a retry needs a new url set first.
        mAttachment.url = null;
        mAttachment.objectKey = null;
        if (mCallBack != null) {
            mCallBack.onTaskFailure(status, new Ks3Error(status, response), headers, response, t);
        }
    }

    private static String readError(HttpURLConnection conn) {
        // Null when the server sent no error body.
        InputStream err = conn.getErrorStream();
        if (err == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];
            int n;
            while ((n = err.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            err.close();
        } catch (IOException e) {
            VoipLog.e(e);
        }
        // The bytes are decoded with the platform's default charset.
        return bytes.toString();
    }

    private static Header[] toHeaders(Map<String, List<String>> fields) {
        List<Header> headers = new ArrayList<Header>();
        for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
            // HttpURLConnection lists the status line under a null key; skipping it leaves only
            // real headers.
            if (entry.getKey() == null) {
                continue;
            }
            // A header with several values becomes several Header entries of the same name.
            for (String value : entry.getValue()) {
                headers.add(new BasicHeader(entry.getKey(), value));
            }
        }
        return headers.toArray(new Header[headers.size()]);
    }
}
