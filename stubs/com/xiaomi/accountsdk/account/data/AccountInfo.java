// Stand-in for the sign-in SDK's AccountInfo (com.xiaomi.accountsdk): the tokens a sign-in returns.
package com.xiaomi.accountsdk.account.data;

public class AccountInfo {
    private final String mUserId;
    private final String mPassToken;
    private final String mServiceToken;
    private final String mSecurity;

    public AccountInfo(String userId, String passToken, String serviceToken, String security) {
        mUserId = userId;
        mPassToken = passToken;
        mServiceToken = serviceToken;
        mSecurity = security;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getPassToken() {
        return mPassToken;
    }

    public String getServiceToken() {
        return mServiceToken;
    }

    public String getSecurity() {
        return mSecurity;
    }
}
