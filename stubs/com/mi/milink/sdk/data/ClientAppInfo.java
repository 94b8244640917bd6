// Stand-in for the MiLink SDK's description of the client app; only the app name is read.
package com.mi.milink.sdk.data;

public class ClientAppInfo {

    private String mAppName;

    private ClientAppInfo() {
    }

    public String getAppName() {
        return mAppName;
    }

    public static class Builder {
        private final ClientAppInfo mInfo = new ClientAppInfo();

        /**
         * The app id is dropped, as are all settings below but the app name; the SDK's builder
         * keeps them in the built info.
         */
        public Builder(int appId) {
        }

        public Builder setAppName(String appName) {
            mInfo.mAppName = appName;
            return this;
        }

        public Builder setPackageName(String packageName) {
            return this;
        }

        public Builder setReleaseChannel(String releaseChannel) {
            return this;
        }

        public Builder setVersionName(String versionName) {
            return this;
        }

        public Builder setVersionCode(int versionCode) {
            return this;
        }

        public Builder setLanguageCode(String languageCode) {
            return this;
        }

        public Builder setServiceProcessName(String serviceProcessName) {
            return this;
        }

        public Builder setMipushAppId(String mipushAppId) {
            return this;
        }

        public Builder setMipushAppKey(String mipushAppKey) {
            return this;
        }

        public Builder setGv(String gv) {
            return this;
        }

        public ClientAppInfo build() {
            return mInfo;
        }
    }
}
