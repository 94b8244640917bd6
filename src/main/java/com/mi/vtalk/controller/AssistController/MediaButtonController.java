/*
 * Turns headset media-button broadcasts and volume key presses during a call into call actions. A
 * play/pause or hook key release answers a ringing call, and volume keys either silence the ring
 * tone while ringing or mute and unmute the speaker while speaking. start registers a component
 * name for this class as the media-button receiver with AudioManager and caches the voice-call
 * volume bounds. stop unregisters that component and drops the listener, and must come after start
 * because it reuses the context saved there. Outcomes are reported to an optional IKeyCallback
 * given through setOnMediaButtonListener.
 */
package com.mi.vtalk.controller.AssistController;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.mi.vtalk.business.utils.VoipMediaUtils;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.engine.MiEngineAdapter;
import com.mi.vtalk.log.VoipLog;

import java.lang.reflect.Method;

public class MediaButtonController extends BroadcastReceiver {
    private static final String TAG = "MediaButtonController";

    private Context mContext;
    private MediaButtonInterface.IKeyCallback mListener;

    //volume bounds
    private int mVoiceMinVolume = -1;
    /**
     * Both bounds start at -1, meaning not read yet; initVoiceVolumeBound fills each one only
     * while it is still -1.
     */
    private int mVoiceMaxVolume = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        VoipLog.d(TAG, "onReceive action=" + intent.getAction());

        String action = intent.getAction();

        // 监控外部按钮事件 比如耳机
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // A media-button intent without a KeyEvent extra is ignored.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (null == event) {
                return;
            }
            // Only the key release is handled, so one press triggers one accept rather than one
            // for down and one for up.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                        onAcceptByMediaButton();
                    }
                    break;
                    case KeyEvent.KEYCODE_HEADSETHOOK: {
                        onAcceptByMediaButton();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Handles volume keys on ACTION_DOWN only; other key codes and actions fall through. It always
     * returns false, so it never reports the key as consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            VoipLog.v(TAG, "onKeyDown, keyCode=" + keyCode);
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // Ringing is checked first, so while a call rings either volume key only stops
                    // the tone and vibration and never touches mute.
                    if (CallStateManager.getsInstance().isRinging() ||
                            CallStateManager.getsInstance().isGroupRinging()) {
                        onStopRingTone();
                    } else if (CallStateManager.getsInstance().isSpeaking() ||
                            CallStateManager.getsInstance().isGroupSpeaking()) {
                        // While speaking, volume down tries to mute and volume up unmutes.
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                            onMuteAudio();
                        } else {
                            onUnMuteAudio();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    void onStopRingTone() {
        VoipLog.d(TAG, "onStopRingTone");
        VoipMediaUtils.getInstance().stopToneAndVibrate();
    }

    void onMuteAudio() {
        VoipLog.d(TAG, "onMuteAudio");
        MiEngineAdapter engine = CallStateManager.getsInstance().getEngineAdapter();
        if (engine == null) {
            return;
        }
        // Muting happens only when the volume is already at its minimum, so volume down above the
        // minimum does nothing here.
        if (VoipMediaUtils.getInstance().isMinVolume()) {
            if (!engine.isMuteSpeaker()) {
                engine.muteSpeaker();
                // The listener is told with the argument false.
                if (mListener != null) mListener.onAudioMuted(false);
            }
        }
    }

    void onUnMuteAudio() {
        VoipLog.d(TAG, "onUnMuteAudio");
        MiEngineAdapter engine = CallStateManager.getsInstance().getEngineAdapter();
        if (engine == null) {
            return;
        }
        // handleWhistle(false) runs on every volume-up while speaking, whether or not the speaker
        // was muted.
        engine.handleWhistle(false);
        // The mute check keeps repeated volume-up presses from calling unMuteSpeaker or the
        // listener again.
        if (engine.isMuteSpeaker()) {
            engine.unMuteSpeaker();
            if (mListener != null) mListener.onAudioUnMuted();
        }
    }

    void onAcceptByMediaButton() {
        VoipLog.d(TAG, "onAcceptByMediaButton");
        // A press outside a ringing state, single or group, is ignored; otherwise the accept time
        // is stored before MakeCallController.acceptCall(true) and the listener is notified.
        if (CallStateManager.getsInstance().isGroupRinging() || CallStateManager.getsInstance().isRinging()) {
            CallStateManager.getsInstance().setAcceptTime(System.currentTimeMillis());
            MakeCallController.acceptCall(true);
            if (mListener != null) mListener.onAcceptedByMediaButton();
        }
    }

    /**
     * 初始化通话音量上下限
     *
     * @param am
     */
    void initVoiceVolumeBound(AudioManager am) {
        // A null AudioManager is only logged, and once both bounds are known the method returns at
        // once. Otherwise the maximum comes from getStreamMaxVolume, and the minimum is found by
        // reflection because getStreamMinVolume is looked up by name.
        if (am == null)
            VoipLog.e(TAG, "initVoiceVolumeBound, but audioManager is null");
        else if (mVoiceMinVolume != -1 && mVoiceMaxVolume != -1)
            return;
        else {
            try {
                if (mVoiceMaxVolume == -1) {
                    mVoiceMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                }
                if (mVoiceMinVolume == -1) {
                    Method method = AudioManager.class.getMethod("getStreamMinVolume", int.class);
                    mVoiceMinVolume = (Integer) method.invoke(am, AudioManager.STREAM_VOICE_CALL);
                }
            } catch (Exception e) {
                // On any failure the minimum falls back to 0 while an already read maximum is
                // kept; for example, a max of 5 read before a failing reflection call leaves min=0
                // and max=5.
                mVoiceMinVolume = 0;
                VoipLog.e(TAG, "initVoiceVolumeBound failed, Exception code=" + e);
            } finally {
                VoipLog.d(TAG, "initVoiceVolumeBound, min=" + mVoiceMinVolume + ", max=" + mVoiceMaxVolume);
            }
        }
    }


    /**
     * Saves the context for stop and reads the volume bounds before registering the receiver
     * component with AudioManager.
     */
    public void start(Context context) {
        VoipLog.d(TAG, "start");
        mContext = context;
        AudioManager amanger = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        initVoiceVolumeBound(amanger);
        ComponentName rec = new ComponentName(mContext.getPackageName(), MediaButtonController.class.getName());
        amanger.registerMediaButtonEventReceiver(rec);
    }

    /**
     * Unregisters the same component name built in start and clears the listener, so callbacks
     * stop after this call.
     */
    public void stop() {
        VoipLog.d(TAG, "stop");
        AudioManager amanger = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        ComponentName rec = new ComponentName(mContext.getPackageName(), MediaButtonController.class.getName());
        amanger.unregisterMediaButtonEventReceiver(rec);
        mListener = null;
    }

    public void setOnMediaButtonListener(MediaButtonInterface.IKeyCallback listener) {
        this.mListener = listener;
    }
}
