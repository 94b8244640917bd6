/*
 * Checks that a video call minimised to the floating video window can be resumed by touching it.
 * It starts a speaking video call, taps the screen and then the minimise button, and finds the
 * `FloatVideoView` among the windows the app added. A raw down/up touch on it must start
 * SingleCallActivity again while the call stays SPEAKING.
 */
package com.mi.vtalk.call;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.business.activity.SingleCallActivity;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.view.FloatVideoView;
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

/** A video call minimised to the floating video window, and a tap on it resumes the call screen. */
@RunWith(RobolectricTestRunner.class)
public class FloatVideoTest extends WithServer {

    @Test
    public void minimisedVideoCallFloatsAndResumesOnTap() throws Exception {
        CallHost.Call call = CallHost.speaking("13800000171", "13800000172", true);
        // the video fills the screen; a tap on it brings up the buttons
        CallHost.tap(call.screen, 111);
        // Taps the view tagged 97, then waits for the call screen to finish.
        CallHost.tap(call.screen, 97);
        CallHost.await("the call screen to close", 3000, call.screen::isFinishing);
        WindowManager wm = (WindowManager) VTalkApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        View window = null;
        // Walks every view added to the `WindowManager` and keeps the last `FloatVideoView`.
        for (View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            if (v instanceof FloatVideoView) {
                window = v;
            }
        }
        assertNotNull("no floating video window", window);
        // A down and up at (5, 5), 50 ms apart, are dispatched directly, because the float view
        // handles raw touches rather than clicks.
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The resumed call screen is launched from the intent the app started.
        SingleCallActivity back = CallHost.awaitStarted(SingleCallActivity.class);
        // Half a second of looper time, so that a screen which would finish itself right away
        // would show it.
        AppHost.idle(500);
        assertFalse(back.isFinishing());
        // Resuming must not change the call state.
        assertEquals(CallState.SPEAKING, CallStateManager.getsInstance().getCallState());
        call.peer.close();
    }
}
