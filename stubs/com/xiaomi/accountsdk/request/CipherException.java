// Stand-in for the sign-in SDK's CipherException (com.xiaomi.accountsdk): a request or reply could not be encrypted or decrypted.
package com.xiaomi.accountsdk.request;

public class CipherException extends Exception {
    public CipherException(String message) {
        super(message);
    }
}
