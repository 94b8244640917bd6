/*
 * Checks audio routing during a call: hands-free moves output to the speakerphone, and plugging a
 * wired headset takes it off again. It works on the app's own `AudioManager` and waits on its
 * speakerphone flag.
 */
package com.mi.vtalk.call;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.mi.vtalk.WithServer;
import com.mi.vtalk.business.base.VTalkApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

/** Hands-free to the speaker, and back off it when a wired headset is plugged. */
@RunWith(RobolectricTestRunner.class)
public class AudioRoutingTest extends WithServer {

    @Test
    public void handsFreeGoesToSpeakerUntilAHeadsetIsPlugged() throws Exception {
        CallHost.Call call = CallHost.speaking("13800000051", "13800000052");
        AudioManager am = (AudioManager) VTalkApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // A freshly answered audio call starts off the speaker.
        assertFalse(am.isSpeakerphoneOn());
        // Taps the button tagged 105, then waits up to 3 s for the speakerphone to come on.
        CallHost.tap(call.screen, 105);
        CallHost.await("the speaker", 3000, am::isSpeakerphoneOn);

        // The shadow `AudioManager` is marked as having a wired headset before the broadcast, so
        // that the app sees a headset if it queries.
        am.setWiredHeadsetOn(true);
        // Sends the system headset broadcast with state 1, which Android uses for "plugged".
        VTalkApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        CallHost.await("the headset", 3000, () -> !am.isSpeakerphoneOn());
        call.peer.close();
    }
}
