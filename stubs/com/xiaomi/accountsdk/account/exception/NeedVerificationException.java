// Stand-in for the sign-in SDK's NeedVerificationException (com.xiaomi.accountsdk): the service asks for a second-step verification.
package com.xiaomi.accountsdk.account.exception;

public class NeedVerificationException extends Exception {
    public NeedVerificationException(String message) {
        super(message);
    }
}
