// Stand-in for the Agora media engine (io.agora.rtc.xm.RtcEngineXM): a device and renderer that
// can't be had here. Calls succeed (return 0) and no media flows; joinChannel connects to nothing.
// Like the real engine it reports on its own thread: onLoadEngineSuccess after construction,
// onJoinChannelSuccess after joinChannel, onCameraReady after startPreview. Renderer views are
// plain SurfaceViews; the session statistics count only the time spent in the channel.
package io.agora.rtc.xm;

import android.content.Context;
import android.os.SystemClock;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RtcEngineXM {
    private static final String SDK_VERSION = "1.0.0-standin";

    /** The engine's own thread: every callback is delivered here. */
    private static final ExecutorService sCallbackThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "RtcEngineXM");
            t.setDaemon(true);
            return t;
        }
    });

    private final IRtcEngineEventHandlerXM mHandler;
    private IRtcEngineEventHandlerXM.RtcStats mStats;
    private long mJoinTime;
    private boolean mPreviewOn;

    public RtcEngineXM(Context context, String appId, IRtcEngineEventHandlerXM handler) {
        mHandler = handler;
        sCallbackThread.execute(new Runnable() {
            @Override
            public void run() {
                mHandler.onLoadEngineSuccess();
            }
        });
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int joinChannel(String vendorKey, final String channel, String info, final int uid) {
        mStats = new IRtcEngineEventHandlerXM.RtcStats();
        mJoinTime = SystemClock.elapsedRealtime();
        sCallbackThread.execute(new Runnable() {
            @Override
            public void run() {
                mHandler.onJoinChannelSuccess(channel, uid, 0);
            }
        });
        return 0;
    }

    public int leaveChannel() {
        updateDuration();
        mJoinTime = 0;
        return 0;
    }

    /** Statistics of the current or last session, null before the first join. */
    public IRtcEngineEventHandlerXM.RtcStats getVoipStatsXM() {
        updateDuration();
        return mStats;
    }

    private void updateDuration() {
        if (mStats != null && mJoinTime > 0) {
            mStats.totalDuration = (int) ((SystemClock.elapsedRealtime() - mJoinTime) / 1000);
        }
    }

    public int startPreview() {
        if (!mPreviewOn) {
            mPreviewOn = true;
            sCallbackThread.execute(new Runnable() {
                @Override
                public void run() {
                    mHandler.onCameraReady();
                }
            });
        }
        return 0;
    }

    public int stopPreview() {
        mPreviewOn = false;
        return 0;
    }

    // No camera, microphone or speaker here: these calls have nothing to act on.
    public int enableVideo() {
        return 0;
    }

    public int disableVideo() {
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        return 0;
    }

    public int muteAllRemoteVideoStreams(boolean muted) {
        return 0;
    }

    public int setProfile(String profile, boolean merge) {
        return 0;
    }

    public int setParameters(String parameters) {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        return 0;
    }

    public int switchView(int uid1, int uid2) {
        return 0;
    }

    public int setLocalRenderMode(int mode) {
        return 0;
    }

    public int setRemoteRenderMode(int uid, int mode) {
        return 0;
    }

    public int setVideoCamera(int camera) {
        return 0;
    }

    public int setVideoResolution(int width, int height) {
        return 0;
    }

    public int enableMonitorTraffic(boolean enable) {
        return 0;
    }
}
