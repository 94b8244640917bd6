/*
 * Facade over a single call engine. The constructor picks GalileoEngine or AgoraEngine from
 * EngineTypeUtils and records that type in the call log. Every IEngine call and the BaseEngine
 * network and whistle helpers are forwarded behind a null check. After destroy the engine
 * reference is null, so actions become no-ops and queries return fixed defaults: false, an empty
 * string, null, 0 or 1 depending on the method. Engine results reach listeners as
 * ConferenceCallBackEvent objects posted on EventBus, such as those BaseEngine.handleWhistle
 * sends.
 */
package com.mi.vtalk.engine;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.mi.vtalk.controller.CallStateManager;
import com.xiaomi.conferencemanager.videoRender.VideoStreamsView;

import java.util.List;

public class MiEngineAdapter implements IEngine {
    private static String TAG = "MiEngineAdapter";
    /**
     * Typed as BaseEngine rather than IEngine, so the whistle and network helpers below can be
     * reached. It is null after destroy.
     */
    private BaseEngine mVideoEngine = null;
    /**
     * 0 means not joined. Otherwise it holds the wall-clock time at which joinRoom last went
     * through.
     */
    private long joinRoomTime = 0;

    /**
     * Payload posted on EventBus. type selects the meaning, and retObj and retObj1 carry optional
     * results.
     */
    public static class ConferenceCallBackEvent {
        public int type;
        public Object retObj;
        public Object retObj1;

        /**
         * Leaves retObj1 null.
         */
        public ConferenceCallBackEvent(int t, Object retObject) {
            type = t;
            retObj = retObject;
        }

        public ConferenceCallBackEvent(int t, Object retObject, Object retObject1) {
            type = t;
            retObj = retObject;
            retObj1 = retObject1;
        }

    }

    /**
     * Fixed at construction, so a later change in EngineTypeUtils does not affect an adapter that
     * already exists.
     */
    EngineTypeUtils.EngineType mEngineType;

    /**
     * The engine type is read once, here. The selected engine is built with the given activity,
     * and any unexpected type falls back to GalileoEngine.
     */
    public MiEngineAdapter(Activity activity) {

        if (mVideoEngine == null) {
            mEngineType = EngineTypeUtils.getInstance().getEngine();
            switch (mEngineType) {
                case VIDYO:
                    mVideoEngine = new GalileoEngine(activity);
                    break;
                case AGORA:
                    mVideoEngine = new AgoraEngine(activity);
                    break;
                default:
                    mVideoEngine = new GalileoEngine(activity);
                    break;
            }
            //记录通话engine
            CallStateManager.getsInstance().getCallLog().getExtraData().setEngineType(mEngineType);
        }
    }

    @Override
    public String getPendingRemoteUid() {
        return mVideoEngine != null ? mVideoEngine.getPendingRemoteUid() : "";
    }

    @Override
    public List<String> getGroupPendingRemoteUid() {

        // Returns null rather than an empty list when there is no engine, so callers must check
        // for null.
        return mVideoEngine != null ? mVideoEngine.getGroupPendingRemoteUid() : null;
    }

    @Override
    public boolean hasStarted() {
        // Every boolean query in this class answers false when there is no engine.
        return mVideoEngine != null ? mVideoEngine.hasStarted() : false;
    }

    @Override
    public boolean hasMeJoined() {
        return mVideoEngine != null ? mVideoEngine.hasMeJoined() : false;
    }

    @Override
    public void setOrientation(int degrees) {
        if (mVideoEngine != null) {
            mVideoEngine.setOrientation(degrees);
        }
    }

    @Override
    public void muteAudio() {
        if (mVideoEngine != null) {
            mVideoEngine.muteAudio();
        }
    }

    @Override
    public void muteVideo() {
        if (mVideoEngine != null) {
            mVideoEngine.muteVideo();
        }
    }

    @Override
    public boolean isMuteAudio() {
        return mVideoEngine != null ? mVideoEngine.isMuteAudio() : false;
    }

    @Override
    public boolean isMuteVideo() {
        return mVideoEngine != null ? mVideoEngine.isMuteVideo() : false;
    }

    @Override
    public boolean isMuteSpeaker() {
        return mVideoEngine != null ? mVideoEngine.isMuteSpeaker() : false;
    }

    @Override
    public void unMuteAudio() {
        if (mVideoEngine != null) {
            mVideoEngine.unMuteAudio();
        }
    }

    @Override
    public boolean isLocalCreated() {
        return mVideoEngine != null ? mVideoEngine.isLocalCreated() : false;
    }

    @Override
    public void unMuteVideo() {
        if (mVideoEngine != null) {
            mVideoEngine.unMuteVideo();
        }
    }

    @Override
    public void startVideo() {
        if (mVideoEngine != null) {
            mVideoEngine.startVideo();
        }
    }

    @Override
    public void stopVideo() {
        if (mVideoEngine != null) {
            mVideoEngine.stopVideo();
        }
    }

    @Override
    public void switchCamera() {
        if (mVideoEngine != null) {
            mVideoEngine.switchCamera();
        }
    }

    @Override
    public void enableCameraRotation(boolean on) {

        if (mVideoEngine != null) {
            mVideoEngine.enableCameraRotation(on);
        }
    }

    @Override
    public void joinRoom(boolean isReset) {
        // The timestamp acts as a join guard. The first call stores the current time and joins; a
        // second call before leaveRoom finds a non-zero time and is ignored. With no engine,
        // nothing is stored.
        if (mVideoEngine != null && joinRoomTime == 0) {
            joinRoomTime = System.currentTimeMillis();
            mVideoEngine.joinRoom(isReset);
        }
    }

    /**
     * Returns 0 when not joined, or the time in milliseconds of the last accepted join.
     */
    public long getJoinRoomTime() {
        return joinRoomTime;
    }

    @Override
    public void leaveRoom() {
        if (mVideoEngine != null) {
            // Cleared before leaving so that the next joinRoom is accepted. With no engine the old
            // time is kept.
            joinRoomTime = 0;
            mVideoEngine.leaveRoom();
        }
    }


    @Override
    public void showVideoOfUid(RelativeLayout renderLayout, String peerUid, int x, int y, boolean isFront, boolean forceDoIOThread) {
        if (mVideoEngine != null) {
            mVideoEngine.showVideoOfUid(renderLayout, peerUid, x, y, isFront, forceDoIOThread);
        }
    }

    @Override
    public void removeViewOfUid(RelativeLayout renderLayout, String peerUid) {
        if (mVideoEngine != null) {
            mVideoEngine.removeViewOfUid(renderLayout, peerUid);
        }
    }

    @Override
    public void switchRenderWithUid(String uid1, String uid2) {
        if (mVideoEngine != null) {
            mVideoEngine.switchRenderWithUid(uid1, uid2);
        }
    }

    @Override
    public void unBindAllRender() {
        if (mVideoEngine != null) {
            mVideoEngine.unBindAllRender();
        }
    }

    /**
     * The engine is destroyed when present, and then the reference is cleared in every case, so
     * each later call on this adapter becomes a no-op or returns its default. joinRoomTime is not
     * reset here.
     */
    @Override
    public void destroy(boolean sendEvent) {
        if (mVideoEngine != null) {
            mVideoEngine.destroy(sendEvent);
        }
        mVideoEngine = null;
    }

    @Override
    public boolean getHasLoad() {
        return mVideoEngine != null ? mVideoEngine.getHasLoad() : false;
    }

    @Override
    public void startCamera() {
        if (mVideoEngine != null) {
            mVideoEngine.startCamera();
        }
    }

    @Override
    public void stopCamera() {
        if (mVideoEngine != null) {
            mVideoEngine.stopCamera();
        }
    }

    @Override
    public void playWaitingTone() {
        if (mVideoEngine != null) {
            mVideoEngine.playWaitingTone();
        }
    }

    @Override
    public void playRingTone() {
        if (mVideoEngine != null) {
            mVideoEngine.playRingTone();
        }
    }

    @Override
    public boolean isError() {
        return mVideoEngine != null ? mVideoEngine.isError() : false;
    }

    @Override
    public void setLocalNetWork(String localNetType, String localSSID) {
        if (mVideoEngine != null)
            mVideoEngine.setLocalNetWork(localNetType, localSSID);

    }

    @Override
    public void setRemoteNetWork(String remoteNetType, String remoteSSID) {
        if (mVideoEngine != null)
            mVideoEngine.setRemoteNetWork(remoteNetType, remoteSSID);
    }

    @Override
    public void setPowerStatus(int powerRate, boolean isCharging) {
        if (mVideoEngine != null)
            mVideoEngine.setPowerStatus(powerRate, isCharging);
    }

    @Override
    public void muteSpeaker() {
        if (mVideoEngine != null)
            mVideoEngine.muteSpeaker();
    }

    @Override
    public void unMuteSpeaker() {
        if (mVideoEngine != null)
            mVideoEngine.unMuteSpeaker();

    }

    @Override
    public void onSpeaking() {
        if (mVideoEngine != null)
            mVideoEngine.onSpeaking();
    }

    @Override
    public void reset() {
        if (mVideoEngine != null)
            mVideoEngine.reset();
    }

    @Override
    public String getBitRate() {
        // An empty string stands for no engine.
        return mVideoEngine != null ? mVideoEngine.getBitRate() : "";
    }

    @Override
    public void switchToScreenRecord() {
        if (mVideoEngine != null)
            mVideoEngine.switchToScreenRecord();
    }


    @Override
    public int getVideoBitrateLimit() {
        // A limit of 0 is returned when there is no engine.
        return mVideoEngine != null ? mVideoEngine.getVideoBitrateLimit() : 0;
    }

    @Override
    public void enableRotation(boolean enable) {
        if (mVideoEngine != null)
            mVideoEngine.enableRotation(enable);
    }

    @Override
    public void stopRemoteVideo(String remoteUid) {
        if (mVideoEngine != null) {
            mVideoEngine.stopRemoteVideo(remoteUid);
        }
    }

    @Override
    public void switchToConference() {
        if (mVideoEngine != null) {
            mVideoEngine.switchToConference();
        }
    }

    @Override
    public void setScreenRecordResolution(int width, int height) {

        if (mVideoEngine != null) {
            mVideoEngine.setScreenRecordResolution(width, height);
        }
    }

    @Override
    public void setRenderMode(String uid, VideoStreamsView.RenderModel model) {
        if (mVideoEngine != null) {
            mVideoEngine.setRenderMode(uid, model);
        }
    }

    @Override
    public int getNetworkQuality() {
        // Defaults to 1, matching BaseEngine's starting network quality.
        return mVideoEngine != null ? mVideoEngine.getNetworkQuality() : 1;
    }


    @Override
    public void notifyAudioDeviceUpdate(int audioDeviceMode) {
        if (mVideoEngine != null) {
            mVideoEngine.notifyAudioDeviceUpdate(audioDeviceMode);
        }
    }


    @Override
    public void enableMonitorTraffic(boolean state) {
        if (mVideoEngine != null) {
            mVideoEngine.enableMonitorTraffic(state);
        }
    }

    /**
     * Not part of IEngine. It reaches BaseEngine.handleWhistle, which mutes or unmutes only while
     * whistle monitoring is enabled and speaking is active.
     */
    public void handleWhistle(boolean isNeedMute) {
        if (mVideoEngine != null) {
            mVideoEngine.handleWhistle(isNeedMute);
        }
    }

    /**
     * Forwards to BaseEngine, which resolves the network name and Wi-Fi SSID and then calls the
     * engine's setLocalNetWork.
     */
    public void updateLocalNetworkInfo(Context context, int netType) {
        if (mVideoEngine != null) {
            mVideoEngine.updateLocalNetworkInfo(context, netType);
        }
    }

    /**
     * Forwards to BaseEngine, which may also switch whistle monitoring depending on whether the
     * local and remote SSIDs match.
     */
    public void updateRemoteNetworkInfo(Context context, String remoteNetType, String remoteSSID) {
        if (mVideoEngine != null) {
            mVideoEngine.updateRemoteNetworkInfo(context, remoteNetType, remoteSSID);
        }
    }

    @Override
    public boolean checkEngineType(EngineTypeUtils.EngineType engineType) {
        return mVideoEngine != null ? mVideoEngine.checkEngineType(engineType) : false;
    }
}
