// Stand-in for the sign-in SDK's AccessDeniedException (com.xiaomi.accountsdk): the service refused the request (HTTP 403).
package com.xiaomi.accountsdk.request;

public class AccessDeniedException extends Exception {
    public AccessDeniedException(String message) {
        super(message);
    }
}
