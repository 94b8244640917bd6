// Stand-in for the Galileo media engine's callback interface (com.xiaomi.conferencemanager).
package com.xiaomi.conferencemanager.callback;

import com.xiaomi.conferencemanager.ConferenceManager;
import com.xiaomi.conferencemanager.Model.MonitorData;

public interface ConferenceCallback {
    void onLoad(boolean success);

    void onJoin(String uid);

    void onLeave(String uid);

    void onRemoteVidResize(String uid, int width, int height);

    void onError(String message, ConferenceManager.EngineErrorTypeT errorType);

    void onCallEnded();

    void onRemoteVidStreamCreated(String uid);

    void onRemoteVidStreamRemoved(String uid);

    void onLocalVidStreamActive();

    void onLocalVidStreamDeactive();

    void onStartCamera();

    void onStopCamera();

    void onReconnectStatus(int status);

    void onConferenceJoined();

    void onConferenceLeaved();

    void onGetFirstAudioSample();

    void onGetFirstVideoSample();

    void onAccessServerError(int errorCode);

    void OnSelectionChanged(String[] selections);

    void onGetBestConnectionTime(int delay, int isSuccess, MonitorData.Type type);

    void onGetSpeekerDetect(String[] speakers);

    void onReflectorDown();

    void onReportTraffic(int trafficKb);

    void onReceivedRemoteFrameStatus(String uid, int status);

    void onNetworkStatus(String uid, int statusType, int quality);

    void onScreamChange(int screamLevel);
}
