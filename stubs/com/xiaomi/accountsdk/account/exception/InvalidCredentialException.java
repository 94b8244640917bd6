// Stand-in for the sign-in SDK's InvalidCredentialException (com.xiaomi.accountsdk): wrong password or pass token.
package com.xiaomi.accountsdk.account.exception;

public class InvalidCredentialException extends Exception {
    public InvalidCredentialException(String message) {
        super(message);
    }
}
