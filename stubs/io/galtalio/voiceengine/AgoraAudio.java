// Stand-in for the media engine's AgoraAudio (io.galtalio.voiceengine), the base of the in-tree
// AgoraAudioXM: a device that can't be had here. Calls succeed (return 0), no media flows and
// joinChannel connects to nothing; renderer views are plain ViEAndroidGLES20 SurfaceViews.
package io.galtalio.voiceengine;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.view.SurfaceView;

import io.galtalio.media.video.AgoraCameraAccessException;
import io.galtalio.media.video.ViEAndroidGLES20;

public class AgoraAudio {
    private final Context mContext;
    private final IAudioEventHandler.SessionStats mStats = new IAudioEventHandler.SessionStats();

    public AgoraAudio(Context context, IAudioEventHandler handler, boolean initVideoEngine) {
        mContext = context;
    }

    public static SurfaceView CreateRendererView(Context context, boolean useGles) {
        return new ViEAndroidGLES20(context);
    }

    public AudioManager getAudioManager() {
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public ActivityManager getActivityManager() {
        return (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public IAudioEventHandler.SessionStats getVoipStats() {
        return mStats;
    }

    /** Events of the native engine; none are raised here. */
    protected void onEvent(int evType, byte[] data, String label) {
    }

    public int joinChannel(String vendorKey, String channelName, String optionalInfo, int optionalUid) {
        return 0;
    }

    public int leaveChannel() {
        return 0;
    }

    public void releaseResource() {
    }

    // No camera, microphone or speaker here: these calls have nothing to act on.
    public int startCamera() throws AgoraCameraAccessException {
        return 0;
    }

    public int stopCamera() throws AgoraCameraAccessException {
        return 0;
    }

    public int startVideo() throws AgoraCameraAccessException {
        return 0;
    }

    public int stopVideo() throws AgoraCameraAccessException {
        return 0;
    }

    public int enableLocalVideoCapture(boolean enable) {
        return 0;
    }

    public int enableLocalVideoRender(boolean enable) {
        return 0;
    }

    public int enableLocalVideoSend(boolean enable) {
        return 0;
    }

    public int stopAllRemoteVideo() {
        return 0;
    }

    public int setPreferHeadset(boolean prefer) {
        return 0;
    }

    public int setProfile(String profile, boolean merge) {
        return 0;
    }

    public int setParameters(String parameters) {
        return 0;
    }

    public int enableSpeakersReport(int interval, int smooth) {
        return 0;
    }

    public int monitorHeadsetEvent(boolean monitor) {
        return 0;
    }

    public int monitorBluetoothHeadsetEvent(boolean monitor) {
        return 0;
    }
}
