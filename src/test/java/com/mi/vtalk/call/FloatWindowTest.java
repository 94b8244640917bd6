/*
 * Checks that a minimised audio call shows a floating strip and resumes from it. After the tap
 * tagged 97 closes the call screen, the strip is found among the `WindowManager` views by its
 * back-to-call text. A click on it must start SingleCallActivity again with the call still
 * SPEAKING.
 */
package com.mi.vtalk.call;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.SingleCallActivity;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A call minimised to the floating strip and resumed from it. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest extends WithServer {

    @Test
    public void minimisedCallShowsFloatStripAndResumes() throws Exception {
        CallHost.Call call = CallHost.speaking("13800000041", "13800000042");
        // Taps the view tagged 97 on the speaking call's screen.
        CallHost.tap(call.screen, 97);
        CallHost.await("the call screen to close", 3000, call.screen::isFinishing);
        WindowManager wm = (WindowManager) VTalkApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        View strip = null;
        // The strip is found by the back-to-call text it shows; if several windows show it, the
        // last one is kept.
        for (View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            if (AppHost.visibleTexts(v).contains(VTalkApplication.getInstance().getString(R.string.back_to_call))) {
                strip = v;
            }
        }
        assertNotNull("no float strip", strip);
        // A plain click is enough for the strip, unlike the raw touch the floating video window
        // needs.
        strip.performClick();
        SingleCallActivity back = CallHost.awaitStarted(SingleCallActivity.class);
        // Gives a screen that would finish itself right away the time to do so before the
        // assertions.
        AppHost.idle(500);
        assertFalse(back.isFinishing());
        assertEquals(CallState.SPEAKING, CallStateManager.getsInstance().getCallState());
        call.peer.close();
    }
}
