package com.mi.vtalk.business.common;

/**
 * An animated emoticon of the picker: shown from a drawable (resId), a local icon, an icon URL or
 * a GIF file; frame is the GIF frame used as its still image.
 */
public class Animemoji {
    private int mPid;
    private String mName;
    private int mResId;
    private int mFrame;
    private String mFilePath;
    private String mIconPath;
    private String mIconUrl;

    public Animemoji(int pid, String name, int resId, int frame, String filePath, String iconPath,
            String iconUrl) {
        mPid = pid;
        mName = name;
        mResId = resId;
        mFrame = frame;
        mFilePath = filePath;
        mIconPath = iconPath;
        mIconUrl = iconUrl;
    }

    public int getPid() {
        return mPid;
    }

    public String getName() {
        return mName;
    }

    public int getResId() {
        return mResId;
    }

    public int getFrame() {
        return mFrame;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getIconPath() {
        return mIconPath;
    }

    public String getIconUrl() {
        return mIconUrl;
    }
}
