// Stand-in for the sign-in SDK's NeedCaptchaException (com.xiaomi.accountsdk): the service asks for a captcha.
package com.xiaomi.accountsdk.account.exception;

public class NeedCaptchaException extends Exception {
    public NeedCaptchaException(String message) {
        super(message);
    }
}
