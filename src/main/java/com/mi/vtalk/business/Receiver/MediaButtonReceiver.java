/*
 * Converts a released headset-hook or play/pause key into the app's own broadcast action.
 * HeadsetEventManager listens for that action and reports it to its observers as 202.
 */
package com.mi.vtalk.business.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.mi.vtalk.log.VoipLog;

public class MediaButtonReceiver  extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        VoipLog.d("MediaButtonReceiver onReceive");
        if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-up events are handled, so one press and release sends a single broadcast.
            if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                int keyCode = event.getKeyCode();
                switch (keyCode) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        VoipLog.d("MediaButtonReceiver onReceive KEYCODE_HEADSETHOOK ");
                        Intent intent2 = new Intent();
                        intent2.setAction("action_media_keyevent_headsethoot_recevier");
                        context.sendBroadcast(intent2);
                        break;

                    default:
                        break;
                }
            }
        }else {
            VoipLog.d("MediaButtonReceiver onReceive not ACTION_MEDIA_BUTTON");
        }
    }
}
