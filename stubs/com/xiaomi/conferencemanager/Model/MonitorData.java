// Stand-in for the Galileo media engine's MonitorData (com.xiaomi.conferencemanager): traffic
// figures of a call. No media flows through the stand-in, so the byte rate stays 0.
package com.xiaomi.conferencemanager.Model;

public class MonitorData {
    /** Kinds of connection set-up whose timing the engine reports. */
    public enum Type {
        RUN_HORSE,
        P2P_INIT,
        CONF_INIT,
        CRASH
    }

    /** Bytes per second sent and received. */
    public double byteRate;
}
