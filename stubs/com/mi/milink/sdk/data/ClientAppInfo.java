// Stand-in for the MiLink SDK's description of the client app.
package com.mi.milink.sdk.data;

public class ClientAppInfo {

    private int mAppId;
    private String mAppName;
    private String mPackageName;
    private String mReleaseChannel;
    private String mVersionName;
    private int mVersionCode;
    private String mLanguageCode;
    private String mServiceProcessName;
    private String mMipushAppId;
    private String mMipushAppKey;
    private String mGv;

    private ClientAppInfo() {
    }

    public int getAppId() {
        return mAppId;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getReleaseChannel() {
        return mReleaseChannel;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public String getServiceProcessName() {
        return mServiceProcessName;
    }

    public String getMipushAppId() {
        return mMipushAppId;
    }

    public String getMipushAppKey() {
        return mMipushAppKey;
    }

    public String getGv() {
        return mGv;
    }

    public static class Builder {
        private final ClientAppInfo mInfo = new ClientAppInfo();

        public Builder(int appId) {
            mInfo.mAppId = appId;
        }

        public Builder setAppName(String appName) {
            mInfo.mAppName = appName;
            return this;
        }

        public Builder setPackageName(String packageName) {
            mInfo.mPackageName = packageName;
            return this;
        }

        public Builder setReleaseChannel(String releaseChannel) {
            mInfo.mReleaseChannel = releaseChannel;
            return this;
        }

        public Builder setVersionName(String versionName) {
            mInfo.mVersionName = versionName;
            return this;
        }

        public Builder setVersionCode(int versionCode) {
            mInfo.mVersionCode = versionCode;
            return this;
        }

        public Builder setLanguageCode(String languageCode) {
            mInfo.mLanguageCode = languageCode;
            return this;
        }

        public Builder setServiceProcessName(String serviceProcessName) {
            mInfo.mServiceProcessName = serviceProcessName;
            return this;
        }

        public Builder setMipushAppId(String mipushAppId) {
            mInfo.mMipushAppId = mipushAppId;
            return this;
        }

        public Builder setMipushAppKey(String mipushAppKey) {
            mInfo.mMipushAppKey = mipushAppKey;
            return this;
        }

        public Builder setGv(String gv) {
            mInfo.mGv = gv;
            return this;
        }

        public ClientAppInfo build() {
            return mInfo;
        }
    }
}
