/*
 * Base for the concrete call engines. It holds the shared state flags and implements audio focus,
 * whistle handling and network-info updates, leaving the rest of IEngine to subclasses. Either
 * requestAudioFocus or abandonAudioFocus must run before handleWhistle or any focus change,
 * because only those two assign mAudioManager, which both the listener and handleWhistle
 * dereference. updateLocalNetworkInfo and updateRemoteNetworkInfo pass their results to the
 * subclass's setLocalNetWork and setRemoteNetWork. The remote update also turns whistle monitoring
 * on or off, and handleWhistle checks that flag before muting or unmuting through the subclass's
 * speaker and audio methods.
 */
package com.mi.vtalk.engine;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.utils.NetworkStatusManager;
import com.mi.vtalk.business.utils.VoipSDKkit;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.log.VoipLog;

import de.greenrobot.event.EventBus;

public abstract class BaseEngine implements IEngine {

    private AudioManager mAudioManager;

    protected boolean mHasLoad = true;
    protected boolean mHasJoined = false;
    protected boolean mHasStarted = false;
    protected boolean mIsLocalCreated = false;
    protected boolean mVideoFirstStart = false;
    /**
     * Audio and video start out muted and the speaker unmuted, until a subclass changes them.
     */
    protected boolean mIsMuteAudio = true;
    protected boolean mIsMuteVideo = true;
    protected boolean mIsMuteSpeaker = false;
    protected boolean mIsError = false;
    protected Boolean mHasSpeaking = false;
    protected Boolean mHasPlayWaitingTone = false;
    protected boolean mCanPlayTone = false;
    /**
     * Starts at 1, the same value MiEngineAdapter reports when it has no engine.
     */
    protected int mNetworkQuality = 1;



    /**
     * Written only through enableMonitorWhistle. handleWhistle does nothing while this is false.
     */
    protected boolean mIsMonitorWhistle = false;
    /**
     * Set after handleWhistle mutes, so a second mute request is skipped. An unmute request acts
     * only while this is set.
     */
    protected boolean mHasTackledWhistle = false;

    protected boolean mHasStartCamera = false;

    /**
     * manage audio focus in case of loss of audio focus to other apps.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new  AudioManager.OnAudioFocusChangeListener() {
        // Only full loss and full gain are handled; any other focus code, such as a transient
        // loss, is ignored. On gain, communication mode is restored.
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                mAudioManager.abandonAudioFocus(afChangeListener);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }

        }
    };

    /**
     * Returns true only when focus is granted, and then switches the audio mode to
     * MODE_IN_COMMUNICATION. A failed request returns false, and any other result code throws
     * IllegalAccessError.
     */
    protected boolean requestAudioFocus() {
        boolean ret = false;
        mAudioManager = (AudioManager) VTalkApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        int component = mAudioManager.requestAudioFocus(afChangeListener,
                // Use the voice call stream.
                AudioManager.STREAM_VOICE_CALL,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        switch (component) {
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                ret = false;
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                ret = true;
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                break;
            default:
                throw new IllegalAccessError("Trespass");
        }

        return ret;
    }

    protected void abandonAudioFocus() {
        mAudioManager = (AudioManager) VTalkApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.abandonAudioFocus(afChangeListener);
    }

    /**
     * A true argument mutes both the speaker and the microphone, and false undoes this. Either
     * path needs an active speaking or group-speaking state, monitoring enabled, and the
     * speakerphone on.
     */
    public void handleWhistle(boolean isNeedMute) {
        if ((CallStateManager.getsInstance().isSpeaking()
                || CallStateManager.getsInstance().isGroupSpeaking())
                && mIsMonitorWhistle && mAudioManager.isSpeakerphoneOn()) {

            if (isNeedMute) {
                if (!mHasTackledWhistle) {
                    // Whole seconds since speaking began, rounded down by integer division. For
                    // example, 15,999 ms gives 15 and still mutes, while 16,000 ms gives 16 and
                    // does not.
                    long speakTime = (System.currentTimeMillis()
                            - CallStateManager.getsInstance().getSpeakTime()) / 1000;
                    if (speakTime <= 15) {
                        muteSpeaker();
                        muteAudio();
                        mHasTackledWhistle = true;

                        // Listeners on the default EventBus receive type 20 after this mute, and
                        // type 21 below after the speaker is unmuted.
                        EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(20, null));
                    }
                }
            } else {
                if (mHasTackledWhistle) {
                    if (isMuteSpeaker()) {
                        unMuteSpeaker();
                        EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(21, null));
                    }
                    if (isMuteAudio()) {
                        unMuteAudio();
                    }
                }
            }
        }
    }

    public void enableMonitorWhistle(boolean state) {
        mIsMonitorWhistle = state;
    }

    /**
     * Does nothing when the network type has no name. The SSID is looked up only for Wi-Fi when a
     * context is given; in every other case an empty string is passed on.
     */
    public void updateLocalNetworkInfo(Context context, int netType) {
        String netTypeString = NetworkStatusManager.getNetworkName(netType);
        if (!TextUtils.isEmpty(netTypeString)) {
            String ssid = "";
            if (netType == VoipSDKkit.NET_WIFI && null != context) {
                ssid = NetworkStatusManager.getNetworkID(context);
            }
            if (TextUtils.isEmpty(ssid)) {
                ssid = "";
            }
            setLocalNetWork(netTypeString, ssid);
        }
    }

    /**
     * In group talk the remote network is not forwarded, and monitoring can only be switched on
     * here, never off. Monitoring turns on when the local and remote SSIDs are both non-empty and
     * equal. A null context counts as having no local SSID.
     */
    public void updateRemoteNetworkInfo(Context context, String remoteNetType, final String remoteSSID) {

        if (!CallStateManager.getsInstance().isGroupTalk()) {
            setRemoteNetWork(remoteNetType, remoteSSID);
        }

        String localWifiSSID;
        if (null == context) {
            localWifiSSID = "";
        } else {
            localWifiSSID = NetworkStatusManager.getNetworkID(context);
        }
        VoipLog.i("BaseEngine", "updateRemoteNetworkInfo local=" + localWifiSSID + ", remote=" + remoteSSID);
        if (!TextUtils.isEmpty(localWifiSSID) && !TextUtils.isEmpty(remoteSSID) && localWifiSSID.equals(remoteSSID)) {
            enableMonitorWhistle(true);
        } else if (!CallStateManager.getsInstance().isGroupTalk() ) {
            enableMonitorWhistle(false);
            
        }
    }
}
