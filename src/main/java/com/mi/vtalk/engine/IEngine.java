/*
 * Contract for a call engine: joining and leaving rooms, muting, camera and render control, tones,
 * network and power reporting, and screen-record switching. MiEngineAdapter implements it by
 * forwarding each call to a BaseEngine subclass chosen by EngineTypeUtils, so any method added
 * here must be added to that adapter as well.
 */
package com.mi.vtalk.engine;

import android.widget.RelativeLayout;

import com.xiaomi.conferencemanager.videoRender.VideoStreamsView;

import java.util.List;

public interface IEngine {

    String getPendingRemoteUid();

    List<String> getGroupPendingRemoteUid();
    boolean hasStarted();

    boolean hasMeJoined();

    boolean getHasLoad();

    void setOrientation(int orientation);

    void muteAudio();

    void muteVideo();

    boolean isMuteAudio();

    boolean isMuteVideo();

    void unMuteAudio();

    void unMuteVideo();

    void enableCameraRotation(boolean on);


    void startVideo();

    void stopVideo();

    /**
     * In MiEngineAdapter this runs only once until leaveRoom clears the join timestamp. Repeated
     * calls in between are ignored.
     */
    void joinRoom(boolean isReset);

    void showVideoOfUid(RelativeLayout renderLayout, String peerUid, int x, int y, boolean isFront, boolean forceDoIOThread);

    void stopRemoteVideo(String remoteUid);

    void removeViewOfUid(RelativeLayout renderLayout, String peerUid);

    void switchRenderWithUid(String uid1, String uid2);

    void leaveRoom();

    void unBindAllRender();

    /**
     * After this call the adapter drops its engine, so later calls through the adapter do nothing
     * or return defaults.
     */
    void destroy(boolean sendEvent);

    void setScreenRecordResolution(int width, int height);

    void setRenderMode(String uid, VideoStreamsView.RenderModel model);

    void playWaitingTone();

    void playRingTone();

    boolean isError();

    void setRemoteNetWork(String remoteNetType, String remoteSSID);

    void setLocalNetWork(String localNetType, String localSSID);

    void setPowerStatus(int powerRate, boolean isCharging);

    void muteSpeaker();

    void unMuteSpeaker();

    boolean isMuteSpeaker();

    void startCamera();

    void stopCamera();


    void switchCamera();

    boolean isLocalCreated();


    void onSpeaking();

    void reset();

    /**
     * The adapter returns 1 when it holds no engine.
     */
    int getNetworkQuality();

    String getBitRate();

    int getVideoBitrateLimit();

    void notifyAudioDeviceUpdate(int audioDeviceMode);

    void switchToScreenRecord();

    void switchToConference();

    void enableRotation(boolean enable);

    void enableMonitorTraffic(boolean state);
    
    /**
     * The adapter returns false once its engine has been destroyed.
     */
    boolean checkEngineType(EngineTypeUtils.EngineType engineType);
}
