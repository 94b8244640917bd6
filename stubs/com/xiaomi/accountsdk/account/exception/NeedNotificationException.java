// Stand-in for the sign-in SDK's NeedNotificationException (com.xiaomi.accountsdk): the service
// wants the user to read a notice at the given URL before signing in.
package com.xiaomi.accountsdk.account.exception;

public class NeedNotificationException extends Exception {
    private final String mNotificationUrl;

    public NeedNotificationException(String notificationUrl) {
        super("notification needed: " + notificationUrl);
        mNotificationUrl = notificationUrl;
    }

    public String getNotificationUrl() {
        return mNotificationUrl;
    }
}
