// Stand-in for the Galileo media engine's ConferenceEngine (com.xiaomi.conferencemanager): only
// the version query.
package com.xiaomi.conferencemanager;

public class ConferenceEngine {
    private static final ConferenceEngine sInstance = new ConferenceEngine();

    public static ConferenceEngine getInstance() {
        return sInstance;
    }

    public String getEngineVersion() {
        return ConferenceManager.ENGINE_VERSION;
    }
}
