// Stand-in for the Agora media engine's XM event handler (io.agora.rtc.xm): adds engine loading,
// XM errors and the per-session statistics the app reads. Callbacks are no-ops by default.
package io.agora.rtc.xm;

import io.agora.rtc.IRtcEngineEventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class IRtcEngineEventHandlerXM extends IRtcEngineEventHandler {
    public static class LocalVideoStats {
        public short KBitRate;
        public short frameRate;
        public short width;
        public short height;
    }

    public static class LocalMediaStats {
        public LocalVideoStats video = new LocalVideoStats();
    }

    public static class AudioStats {
        public short delay;
        public short lost;
    }

    public static class RemoteVideoStats {
        public short KBitRate;
        public short frameRate;
        public short width;
        public short height;
        public short delay;
        public short lost;
    }

    public static class RemoteMediaStats {
        public AudioStats audio = new AudioStats();
        public RemoteVideoStats video = new RemoteVideoStats();
    }

    /** Session statistics with samples per stream; remoteMediaStats is keyed by peer uid. */
    public static class RtcStats extends IRtcEngineEventHandler.RtcStats {
        public int totalCellBytes;
        public List<LocalMediaStats> localMediaStats = new ArrayList<LocalMediaStats>();
        public Map<Integer, ArrayList<RemoteMediaStats>> remoteMediaStats = new HashMap<Integer, ArrayList<RemoteMediaStats>>();
        public List<Integer> bytes = new ArrayList<Integer>();
        public List<Double> cpuUsage = new ArrayList<Double>();
    }

    public void onLoadEngineSuccess() {
    }

    public void onErrorXM(int error) {
    }

    public void onUpdateSessionStats(RtcStats stats) {
    }
}
