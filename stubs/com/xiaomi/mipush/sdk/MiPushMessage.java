// Stand-in for the push SDK's MiPushMessage (com.xiaomi.mipush.sdk): a pushed message's content.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private String mContent;

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + mContent + "}";
    }
}
