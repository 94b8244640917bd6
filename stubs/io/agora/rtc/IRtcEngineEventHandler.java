// Stand-in for the Agora media engine's event handler (io.agora.rtc): the callbacks the app
// overrides, all no-ops by default, and the session statistics type.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    /** Statistics of the current session: seconds in the channel and bytes received and sent. */
    public static class RtcStats {
        public int totalDuration;
        public int txBytes;
        public int rxBytes;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onCameraReady() {
    }

    public void onNetworkQuality(int quality) {
    }

    public void onWarning(int warn) {
    }

    public void onConnectionLost() {
    }
}
