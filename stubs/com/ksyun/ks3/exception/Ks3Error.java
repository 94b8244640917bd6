// Stand-in for the cloud-storage SDK's Ks3Error (com.ksyun.ks3.exception): why an upload failed,
// as the HTTP status code and the service's message.
package com.ksyun.ks3.exception;

public class Ks3Error {
    private final int mErrorCode;
    private final String mErrorMessage;

    public Ks3Error(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "Ks3Error{code=" + mErrorCode + ", message=" + mErrorMessage + "}";
    }
}
