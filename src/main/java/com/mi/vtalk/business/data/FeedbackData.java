/*
 * A plain holder for one feedback report, filled field by field through setters and read back
 * through getters, with no checks and no derived values. Every field is kept as a String exactly
 * as set, including the version code and timestamp, so callers do any formatting or parsing. A
 * field never set reads as null.
 */
package com.mi.vtalk.business.data;

/**
 * One feedback report: the user's text, the uploaded log and the device and app it came from.
 */
public class FeedbackData {
    private String mUUID;
    private String mOsVersion;
    /**
     * Holds whatever reference to the log the caller sets; nothing here opens or checks it.
     */
    private String mLogFile;
    private String mContent;
    private String mModel;
    private String mLanguage;
    private String mPackageName;
    /**
     * Kept as a String even though version codes are numbers, so callers convert before setting
     * it.
     */
    private String mAppVersionCode;
    private String mAppVersionName;
    private String mTimestamp;
    private String mAppName;

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String value) {
        mUUID = value;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public void setOsVersion(String value) {
        mOsVersion = value;
    }

    public String getLogFile() {
        return mLogFile;
    }

    public void setLogFile(String value) {
        mLogFile = value;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String value) {
        mContent = value;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String value) {
        mModel = value;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String value) {
        mLanguage = value;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String value) {
        mPackageName = value;
    }

    public String getAppVersionCode() {
        return mAppVersionCode;
    }

    public void setAppVersionCode(String value) {
        mAppVersionCode = value;
    }

    public String getAppVersionName() {
        return mAppVersionName;
    }

    public void setAppVersionName(String value) {
        mAppVersionName = value;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(String value) {
        mTimestamp = value;
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String value) {
        mAppName = value;
    }
}
