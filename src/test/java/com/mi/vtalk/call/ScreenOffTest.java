/*
 * Checks that in a video call the screen turning off sends the peer run_in_background true, and
 * turning back on sends false.
 */
package com.mi.vtalk.call;

import android.content.Intent;

import com.mi.vtalk.WithServer;
import com.mi.vtalk.business.base.VTalkApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** In a video call the screen going off pauses this side's video and tells the peer, and back on resumes it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenOffTest extends WithServer {

    @Test
    public void screenOffPausesVideoAtThePeer() throws Exception {
        // The third argument is true here, unlike the audio-only speaking calls in the other
        // tests.
        CallHost.Call call = CallHost.speaking("13800000161", "13800000162", true);
        // The broadcast is sent to the application, so the receiver that reacts must be registered
        // while the call is live.
        VTalkApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(CallHost.passInfo(call.peer, "run_in_background").getBoolean("run_in_background"));
        VTalkApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(CallHost.passInfo(call.peer, "run_in_background").getBoolean("run_in_background"));
        call.peer.close();
    }
}
