/*
 * Drives the ways a session ends: another device signs in, the service token expires with or
 * without a pass token, an unreadable packet arrives, or the user signs out. Each test signs in
 * with its own number and builds a main screen. It then provokes the event through the server or
 * the client, and waits on bounded polls for the dialog or the state that follows. Server
 * internals are reached by reflection to drop a token or send a raw packet. The restart check
 * reads the process-kill flag and the scheduled alarm.
 */
package com.mi.vtalk.login;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.mi.milink.sdk.client.ipc.MiLinkClient;
import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.R;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.manager.VTAccountManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import standin.Accounts;
import standin.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server takes the session away (kick-off, expired token, bad packet) or the user
 * signs out; the main screen tells the user and restarts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class LogOffTest extends WithServer {

    /**
     * Holds the controller of the last main screen built, so it can be torn down after each test.
     */
    private ActivityController<MiVTalkMainActivity> mMain;

    /** The main screen of earlier methods would hear this method's log-off events too. */
    @After
    public void closeMain() {
        if (mMain != null) {
            // Tearing down via pause, stop, destroy runs the full lifecycle, so the screen stops
            // listening for events.
            mMain.pause().stop().destroy();
        }
    }

    /**
     * Signs in and builds the main screen through its full setup, then idles 2 seconds of looper
     * time so it is connected before the test acts.
     */
    private MiVTalkMainActivity signedInMain(String phone) throws Exception {
        SignIn.as(phone);
        mMain = Robolectric.buildActivity(MiVTalkMainActivity.class).setup();
        AppHost.idle(2000);
        return mMain.get();
    }

    /**
     * Polls until the condition holds, failing with the given message once 5 seconds of wall time
     * pass. Each round idles 100 ms of looper time and sleeps 20 ms so other threads can make
     * progress.
     */
    private static void await(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            AppHost.idle(100);
            Thread.sleep(20);
        }
    }

    /** The server forgets the service token, as when it expires. */
    private static void expire(String serviceToken) throws Exception {
        // The token map is private, so it is reached by reflection. It is changed while holding
        // the lock on the Accounts object, so the removal does not race with code synchronizing on
        // it.
        Accounts accounts = AppHost.server().accounts();
        Field f = Accounts.class.getDeclaredField("mTokens");
        f.setAccessible(true);
        synchronized (accounts) {
            ((Map<?, ?>) f.get(accounts)).remove(serviceToken);
        }
    }

    /** The dialog on screen that shows this text. */
    private static Dialog shownDialog(String text) throws Exception {
        // The one-element array lets the lambda hand the match out; the first showing dialog whose
        // visible text contains the given text wins.
        Dialog[] found = new Dialog[1];
        await("a dialog with " + text, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && AppHost.visibleTexts(d.getWindow().getDecorView()).contains(text)) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void press(Dialog dialog, int button) {
        ((android.app.AlertDialog) dialog).getButton(button).performClick();
        // Idling lets the click's effects run before the caller checks them.
        AppHost.idle(100);
    }

    /** Pressing the dialog's button kills the app and schedules its restart. */
    private static void assertRestartsOn(Context main, Dialog dialog, int button) {
        press(dialog, button);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // The restart is read from the first scheduled alarm: its PendingIntent must start the
        // main screen.
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).getScheduledAlarms().get(0);
        Intent start = shadowOf(restart.operation).getSavedIntent();
        assertEquals(MiVTalkMainActivity.class.getName(), start.getComponent().getClassName());
    }

    @Test
    public void signInElsewhereKicksThisDeviceOff() throws Exception {
        MiVTalkMainActivity main = signedInMain("13700000001");
        // A second connection with the same number is what kicks this device off.
        Peer other = new Peer(AppHost.server(), "13700000001");
        try {
            await("logged off", () -> !MiLinkClient.isMiLinkLogined() && !VTAccountManager.getInstance().hasActivated());
            // Extra looper time lets the dialog appear after the log-off is noticed.
            AppHost.idle(3000);
            Dialog dialog = shownDialog("signed in on another device at ");
            // The dialog cannot be cancelled, so its button, which restarts the app, is the only
            // way on.
            assertFalse(shadowOf(dialog).isCancelable());
            // the account is wiped where it is stored too
            assertEquals("", VTAccountManager.getInstance().getServiceToken());
            assertRestartsOn(main, dialog, Dialog.BUTTON_POSITIVE);
        } finally {
            other.close();
        }
    }

    @Test
    public void expiredServiceTokenIsRenewedWithThePassToken() throws Exception {
        Accounts.Account me = SignIn.as("13700000002");
        String old = VTAccountManager.getInstance().getServiceToken();
        expire(old);
        // Forcing a reconnect makes the client log in again with the token the server no longer
        // knows.
        MiLinkClient.forceReconnet();
        // All three must hold together: the client is logged in, it holds a different token, and
        // the server sees the account online.
        await("logged in with a new token", () -> MiLinkClient.isMiLinkLogined()
                && !old.equals(VTAccountManager.getInstance().getServiceToken())
                && AppHost.server().isOnline(me.vuid));
        assertTrue(VTAccountManager.getInstance().hasActivated());
        // The server maps the new token to the same account, so the pass token renewed the session
        // rather than making a new one.
        assertEquals(me.vuid, AppHost.server().accounts().accountOfToken(
                VTAccountManager.getInstance().getServiceToken()).vuid);
    }

    @Test
    public void expiredServiceTokenWithoutPassTokenLogsOff() throws Exception {
        MiVTalkMainActivity main = signedInMain("13700000003");
        // With the pass token cleared, the client has nothing to renew with, so the expired token
        // ends in a log-off and the forced-offline dialog.
        VTAccountManager.getInstance().setPassToken("");
        expire(VTAccountManager.getInstance().getServiceToken());
        MiLinkClient.forceReconnet();
        await("logged off", () -> !VTAccountManager.getInstance().hasActivated());
        AppHost.idle(3000);
        shownDialog(main.getString(R.string.forced_off_line_msg));
        assertFalse(MiLinkClient.isMiLinkLogined());
    }

    @Test
    public void packetTheClientCannotReadAsksForAnUpdate() throws Exception {
        Accounts.Account me = AppHost.server().accounts().getOrCreate("13700000004");
        MiVTalkMainActivity main = signedInMain("13700000004");
        Field online = Server.class.getDeclaredField("mOnline");
        online.setAccessible(true);
        // The server's online map is keyed by vuid; the session found there is the server's link
        // to this client.
        Object session = ((Map<?, ?>) online.get(AppHost.server())).get(me.vuid);
        Method send = session.getClass().getDeclaredMethod("send", byte.class, int.class, String.class, byte.class,
                byte[].class);
        send.setAccessible(true);
        // Sends a packet under a command name the client does not know, with an empty body,
        // through the session's private send method.
        send.invoke(session, (byte) 42, 0, "milink.unknown", (byte) 0, new byte[0]);
        Dialog dialog = shownDialog(main.getString(R.string.invalid_packet_update_content));
        press(dialog, Dialog.BUTTON_POSITIVE);
        Intent browser = shadowOf(main).getNextStartedActivity();
        // The positive button opens a view intent, and unlike the other log-off paths the session
        // stays up.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.vendor.example", browser.getDataString());
        // still signed in
        assertTrue(MiLinkClient.isMiLinkLogined());
    }

    @Test
    public void signOutFromSettings() throws Exception {
        Accounts.Account me = AppHost.server().accounts().getOrCreate("13700000005");
        MiVTalkMainActivity main = signedInMain("13700000005");
        // Tab index 2 holds the exit control looked up next.
        main.getTabHost().setCurrentTab(2);
        AppHost.idle(500);
        main.findViewById(R.id.exit).performClick();
        Dialog confirm = shownDialog(main.getString(R.string.exit_confirm));
        press(confirm, Dialog.BUTTON_POSITIVE);
        // The account is deactivated at once on confirm, while going offline on the server is
        // awaited.
        assertFalse(VTAccountManager.getInstance().hasActivated());
        await("offline", () -> !AppHost.server().isOnline(me.vuid));
        AppHost.idle(3000);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Exactly one alarm means the sign-out scheduled a single restart.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
