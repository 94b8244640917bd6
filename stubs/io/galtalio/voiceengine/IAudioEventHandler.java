// Stand-in for the media engine's event handler (io.galtalio.voiceengine): the callbacks the
// in-tree AgoraAudioXM raises, no-ops by default, and the session statistics type.
package io.galtalio.voiceengine;

public abstract class IAudioEventHandler {
    public static class SessionStats {
        /** Bytes sent and received in the session. */
        public int totalBytes;
        /** CPU use of the app, in percent. */
        public double cpuAppUsage;
    }

    public void onJoinSuccess(String channel, int uid, int elapsed) {
    }

    public void onRejoinSuccess(String channel, int uid, int elapsed) {
    }

    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
    }

    public void onFirstRemoteVideoFrame(int view, int uid, int width, int height, int elapsed) {
    }

    public void onRemoteVideoStat(int uid, int frameCount, int delay, int receivedBytes, int width, int height) {
    }

    public void onLocalVideoStat(int sentBytes, int sentFrames, int sentQP, int sentRtt, int sentLoss) {
    }

    public void onAudioTransportQuality(int uid, short delay, short jitter, short lost) {
    }

    public void onVideoTransportQuality(int uid, short delay, short jitter, short lost) {
    }
}
