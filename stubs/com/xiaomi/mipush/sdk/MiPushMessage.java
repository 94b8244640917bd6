// Stand-in for the push SDK's MiPushMessage (com.xiaomi.mipush.sdk): a pushed message's content;
// no push arrives here, so there is none.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {

    public String getContent() {
        return null;
    }
}
