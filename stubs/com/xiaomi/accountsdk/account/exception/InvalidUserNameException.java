// Stand-in for the sign-in SDK's InvalidUserNameException (com.xiaomi.accountsdk): no account has this user name.
package com.xiaomi.accountsdk.account.exception;

public class InvalidUserNameException extends Exception {
    public InvalidUserNameException(String message) {
        super(message);
    }
}
