/*
 * Checks that a new user on a fresh install goes from the splash screen to LoginActivity. It
 * launches `MiVTalkMainActivity`, plays its animation, lets 3 s of main-looper time pass, then
 * follows the activity it started and prints what each screen shows.
 */
package com.mi.vtalk;

import android.app.Activity;

import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends WithServer {

    @Test
    public void newUserGoesFromSplashToLogin() throws Exception {
        MiVTalkMainActivity main = AppHost.launch(MiVTalkMainActivity.class, null);
        // The animation view is decoded by `AppHost`, so the splash runs through its animation
        // instead of waiting on it.
        AppHost.decodeAnimation(main.findViewById(R.id.gif_seg_view));
        // Gives the splash 3 s of looper time before it hands over to the next screen.
        AppHost.idle(3000);
        System.out.println(AppHost.visibleTexts(main.getWindow().getDecorView()));
        // Follows the activity the splash started, which must be LoginActivity, since no account
        // has signed in.
        Activity next = AppHost.follow(main);
        assertTrue(String.valueOf(next), next instanceof LoginActivity);
        System.out.println(AppHost.visibleTexts(next.getWindow().getDecorView()));
    }
}
