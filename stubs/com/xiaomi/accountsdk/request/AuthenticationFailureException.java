// Stand-in for the sign-in SDK's AuthenticationFailureException (com.xiaomi.accountsdk): the request was not authenticated (HTTP 401) or a code was wrong.
package com.xiaomi.accountsdk.request;

public class AuthenticationFailureException extends Exception {
    public AuthenticationFailureException(String message) {
        super(message);
    }
}
