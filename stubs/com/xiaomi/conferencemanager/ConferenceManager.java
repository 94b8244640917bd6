// Stand-in for the Galileo media engine (com.xiaomi.conferencemanager): a device and renderer that
// can't be had here. Calls succeed, no media flows and joinRoom connects to
// nothing. Like the real engine it reports on its own thread: onLoad(true) after init,
// onConferenceJoined after joinRoom and then onJoin(peer) for a one-to-one room, onStartCamera /
// onStopCamera and onLocalVidStreamActive / onLocalVidStreamDeactive as camera and video change.
// Renders are plain SurfaceViews bound to stream ids.
package com.xiaomi.conferencemanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import com.xiaomi.conferencemanager.Model.MonitorData;
import com.xiaomi.conferencemanager.callback.ConferenceCallback;
import com.xiaomi.conferencemanager.videoRender.VideoStreamsView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ConferenceManager {
    static final String ENGINE_VERSION = "1.0.0-standin";
    private static final int ENGINE_VERSION_INT = 10000;

    public enum EngineErrorTypeT {
        ENGINE_CONNECTION_LOST,
        ENGINE_RUN_CRASHED,
        ENGINE_START_CAMERA_FAILED,
        ENGINE_START_MIC_FAILED
    }

    public enum VideoContentTypeT {
        KPeople,
        KScreen
    }

    /** The engine's own thread: every callback is delivered here. */
    private static final ExecutorService sCallbackThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ConferenceEngine");
            t.setDaemon(true);
            return t;
        }
    });

    private Context mContext;
    private volatile ConferenceCallback mCallback;
    private final Map<String, VideoStreamsView> mRenders = new HashMap<String, VideoStreamsView>();
    private final MonitorData mMonitorData = new MonitorData();
    private boolean mCameraOn;
    private boolean mVideoOn;

    /** Takes the engine settings (JSON) the server hands out; false when they are not JSON. */
    public static boolean WriteSettings(String json, Context context) {
        try {
            new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return false;
        }
        return true;
    }

    public static int getEngineVersionInt() {
        return ENGINE_VERSION_INT;
    }

    public void init(Activity activity, String myUid, ConferenceCallback callback, int appId) {
        mContext = activity;
        mCallback = callback;
        report(new Event() {
            @Override
            public void fire(ConferenceCallback cb) {
                cb.onLoad(true);
            }
        });
    }

    public void joinRoom(String roomId, String ip, String port, boolean p2p, boolean isCallOut,
            String myUid, final String peerUid) {
        report(new Event() {
            @Override
            public void fire(ConferenceCallback cb) {
                cb.onConferenceJoined();
            }
        });
        // a one-to-one room names its peer; the peer is in the room once the call is set up
        if (!TextUtils.isEmpty(peerUid) && !"0".equals(peerUid) && !peerUid.equals(myUid)) {
            report(new Event() {
                @Override
                public void fire(ConferenceCallback cb) {
                    cb.onJoin(peerUid);
                }
            });
        }
    }

    public void leaveRoom() {
        // nothing was connected
    }

    public void destroy() {
        mCallback = null;
        mCameraOn = false;
        mVideoOn = false;
        synchronized (mRenders) {
            mRenders.clear();
        }
        mContext = null;
    }

    public boolean startCamera() {
        if (!mCameraOn) {
            mCameraOn = true;
            report(new Event() {
                @Override
                public void fire(ConferenceCallback cb) {
                    cb.onStartCamera();
                }
            });
        }
        return true;
    }

    public void stopCamera() {
        if (mCameraOn) {
            mCameraOn = false;
            report(new Event() {
                @Override
                public void fire(ConferenceCallback cb) {
                    cb.onStopCamera();
                }
            });
        }
    }

    public void startVideo() {
        if (!mVideoOn) {
            mVideoOn = true;
            report(new Event() {
                @Override
                public void fire(ConferenceCallback cb) {
                    cb.onLocalVidStreamActive();
                }
            });
        }
    }

    public void stopVideo() {
        if (mVideoOn) {
            mVideoOn = false;
            report(new Event() {
                @Override
                public void fire(ConferenceCallback cb) {
                    cb.onLocalVidStreamDeactive();
                }
            });
        }
    }

    public void switchCamera() {
    }

    // No microphone, speaker or network here: these settings have nothing to act on.
    public void startAudioDevice() {
    }

    public void stopAudioDevice() {
    }

    public void setAutoStartDevice(boolean autoStart) {
    }

    public void muteMicrophone() {
    }

    public void unMuteMicrophone() {
    }

    public void muteSpeaker() {
    }

    public void unMuteSpeaker() {
    }

    public void setSpeaker(boolean on) {
    }

    public void muteVideo() {
    }

    public void unMuteVideo() {
    }

    public void enableRotation(boolean enable) {
    }

    public void enableCameraRotation(boolean enable) {
    }

    public void SetOrientation(int orientation) {
    }

    public void setLocalNetWork(String type, String networkId) {
    }

    public void setRemoteNetWork(String type, String networkId) {
    }

    public void setPowerStatus(int power, boolean isCharging) {
    }

    public void setGslbConfig(byte[] config) {
    }

    public void setScreenResolution(int height, int width) {
    }

    public void switchVideoContent(VideoContentTypeT type) {
    }

    public void enableMonitorTraffic(boolean enable) {
    }

    public MonitorData getMonitorData() {
        return mMonitorData;
    }

    /** Must be called on the UI thread; null before init or after destroy. */
    public VideoStreamsView createRender(Point size) {
        if (mContext == null) {
            return null;
        }
        VideoStreamsView view = new VideoStreamsView(mContext);
        if (size != null && size.x > 0 && size.y > 0) {
            view.getHolder().setFixedSize(size.x, size.y);
        }
        return view;
    }

    public VideoStreamsView getRender(String uid) {
        synchronized (mRenders) {
            return uid == null ? null : mRenders.get(uid);
        }
    }

    public void bindRenderWithStream(VideoStreamsView render, String uid) {
        if (render == null || uid == null) {
            return;
        }
        synchronized (mRenders) {
            unbindRenderWithStream(render);
            mRenders.put(uid, render);
        }
    }

    public void unbindRenderWithStream(VideoStreamsView render) {
        synchronized (mRenders) {
            Iterator<VideoStreamsView> it = mRenders.values().iterator();
            while (it.hasNext()) {
                if (it.next() == render) {
                    it.remove();
                }
            }
        }
    }

    public void destroyRender(VideoStreamsView render) {
        unbindRenderWithStream(render);
    }

    public void setRenderModel(VideoStreamsView render, VideoStreamsView.RenderModel model) {
        // the render view draws nothing, so there is nothing to fit
    }

    private interface Event {
        void fire(ConferenceCallback cb);
    }

    private void report(final Event event) {
        sCallbackThread.execute(new Runnable() {
            @Override
            public void run() {
                ConferenceCallback cb = mCallback;
                if (cb != null) {
                    event.fire(cb);
                }
            }
        });
    }
}
