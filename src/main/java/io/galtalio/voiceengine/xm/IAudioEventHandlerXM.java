/*
 * Declares the extended event handler: plain data holders for session statistics and three
 * callbacks with empty default bodies, so subclasses override only what they need. SessionStats
 * extends the base stats with device, memory, codec and traffic fields plus lists that grow during
 * a session.
 */
package io.galtalio.voiceengine.xm;

import io.galtalio.voiceengine.IAudioEventHandler;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class IAudioEventHandlerXM extends IAudioEventHandler {
    public static class LocalVideoStats {
        public short KBitRate;
        public short frameRate;
        public short width;
        public short height;
    };

    public static class LocalMediaStats {
        public LocalVideoStats video = new LocalVideoStats();
    };

    public static class AudioStats {
        public short delay;
        public short lost;
    };

    public static class RemoteVideoStats {
        public short KBitRate;
        public short frameRate;
        public short width;
        public short height;
        public short delay;
        public short lost;
    };

    public static class RemoteMediaStats {
        public AudioStats audio = new AudioStats();
        public RemoteVideoStats video = new RemoteVideoStats();
    };

    public static class SessionStats extends IAudioEventHandler.SessionStats {
        public int audioRouting;
        public int audioVolume;
        public int memAppUsage;
        public int totalCellBytes;
        public String codec;
        public ArrayList<LocalMediaStats> localMediaStats = new ArrayList<>();
        /**
         * Keyed by remote uid; a uid's list gains one entry per sampling tick once that uid has
         * reported any sample in the channel.
         */
        public HashMap<Integer, ArrayList<RemoteMediaStats>> remoteMediaStats = new HashMap<>();
        /**
         * One entry per 5-second tick, holding the base totalBytes and CPU values read at that
         * moment.
         */
        public ArrayList<Integer> bytes = new ArrayList<>();
        public ArrayList<Double> cpuUsage = new ArrayList<>();
    };

    public void onUpdateSessionStats(SessionStats stats) {}
    public void onErrorXM(int error) {}
    public void onLeaveChannel(SessionStats stats) {}
}
