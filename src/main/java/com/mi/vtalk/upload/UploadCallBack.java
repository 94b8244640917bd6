/*
 * Receives the outcome of one upload. Ks3FileUploader calls onTaskProgress while sending, then
 * onTaskSuccess or onTaskFailure once.
 */
package com.mi.vtalk.upload;

import com.ksyun.ks3.exception.Ks3Error;
import com.mi.vtalk.business.data.Attachment;

import org.apache.http.Header;

/**
 * Result of uploading one attachment. Called on the upload thread; percent runs 0 to 100.
 */
public abstract class UploadCallBack {

    /**
     * The attachment is not kept; a subclass that needs it must store it itself.
     */
    public UploadCallBack(Attachment attachment) {
    }

    public abstract void onTaskSuccess(int statusCode, Header[] headers);

    public abstract void onTaskFailure(int statusCode, Ks3Error ks3Error, Header[] headers,
            String response, Throwable throwable);

    /**
     * Ignores progress unless a subclass overrides it.
     */
    public void onTaskProgress(double percent) {
    }
}
