/*
 * Checks that the headset key answers a ringing video call. It does what the system does for a key
 * press, a down and then an up broadcast to `MediaButtonController`, and expects the app to send
 * an accept in mode 2 and reach SPEAKING.
 */
package com.mi.vtalk.call;

import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;

import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.controller.AssistController.MediaButtonController;
import com.mi.vtalk.controller.CallState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Answering by the headset key: the media button the call registered for answers a ringing call, with video. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetAnswerTest extends WithServer {

    @Test
    public void headsetKeyAnswersRingingCall() throws Exception {
        // The peer calls the app with video, so the app is ringing before any key is sent.
        Peer peer = CallHost.ringing("13800000071", "13800000072", true).peer;

        // What the system does with a key press: the ACTION_MEDIA_BUTTON intent to the receiver
        // registered with AudioManager.registerMediaButtonEventReceiver, key down then up.
        VTalkApplication app = VTalkApplication.getInstance();
        // Both key actions are sent in order; sending only one would not be a full press.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // The intent names the receiver's component explicitly, as the system's delivery to a
            // registered media button receiver does.
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setComponent(new ComponentName(app, MediaButtonController.class))
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
        }
        // Mode 2 shows the call was answered with video, the mode it was offered in.
        assertEquals(2, CallHost.push(peer, "voip.signal.accept").getMode());
        CallHost.awaitState(CallState.SPEAKING);
        peer.close();
    }
}
