/*
 * Requests transient audio focus for the voice-call stream and reports focus gain or loss to one
 * listener. startListen stores the listener and requests focus, and onAudioFocusChange turns
 * system focus codes into the two MediaBlockState values. stopListen gives up focus and clears
 * both fields. All three lock on the instance.
 */
package com.mi.vtalk.business.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

@TargetApi(11)
public class MediaBlockChangeDetector implements AudioManager.OnAudioFocusChangeListener{

    private String TAG = MediaBlockChangeDetector.class.getSimpleName();
    private AudioManager manager = null;
    private OnMediaBlockChangeListener listener = null;
    
    public interface OnMediaBlockChangeListener{
        void onMediaBlockChange(MediaBlockState state);
    }
    
    public enum MediaBlockState{
        LOSS_AUDIO_FOCUS,
        GAIN_AUDIO_FOCUS
    }
    
    public void startListen(Context context, OnMediaBlockChangeListener listener){
        synchronized(this){
            if(manager == null)  //obtain the AudioManager only once
                manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            this.listener = listener;
            // Each call requests focus again and replaces the previous listener.
            manager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }
    
    @Override
    public void onAudioFocusChange(int focusChange) {
        synchronized(this){
            // Once stopListen has cleared the manager, late focus callbacks are ignored.
            if(manager == null)
                return;
            switch(focusChange){
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.i(TAG,"VoIP Engine get audio focus");
                if(listener != null)
                    listener.onMediaBlockChange(MediaBlockState.GAIN_AUDIO_FOCUS);
                break;
            // All three kinds of loss, including the duckable one, are reported as
            // LOSS_AUDIO_FOCUS. Other codes, such as transient gains, are ignored.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.w(TAG,"VoIP Engine loss audio focus");
                if(listener != null)
                    listener.onMediaBlockChange(MediaBlockState.LOSS_AUDIO_FOCUS);
                break;
            }
        }
    }
    
    public void stopListen(){
        synchronized(this){
            // A second stopListen, or one without an earlier startListen, does nothing.
            if(manager != null){
                manager.abandonAudioFocus(this);
                manager = null;
                listener = null;
            }
        }
    }
}
