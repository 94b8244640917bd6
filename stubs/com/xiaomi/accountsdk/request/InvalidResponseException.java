// Stand-in for the sign-in SDK's InvalidResponseException (com.xiaomi.accountsdk): the service's reply could not be understood or reported a failure.
package com.xiaomi.accountsdk.request;

public class InvalidResponseException extends Exception {
    public InvalidResponseException(String message) {
        super(message);
    }
}
