/*
 * Drives the app's real sign-in flow against the test server and waits until both the app and the
 * server agree the account is online. `as` runs the whole flow in order: `codeScreen` (started
 * services, then the phone screen, then the button), then `lastCode`, then waiting for the code
 * check and the activation. `runStartedServices` and `wakeEventBus` make up for what Robolectric
 * does not do by itself: run started services and restart EventBus main-thread delivery. Every
 * wait polls the main looper through `AppHost.idle` against a wall-clock deadline and fails with
 * an `AssertionError` that carries the observed state.
 */
package com.mi.vtalk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.milink.sdk.client.ipc.MiLinkClient;
import com.mi.vtalk.business.activity.LoginActivity;
import com.mi.vtalk.business.fragment.VerifyVoipTicketFragment;
import com.mi.vtalk.business.manager.VTAccountManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.Map;

import de.greenrobot.event.EventBus;
import standin.Accounts;

/**
 * Signs the running app in as a user would. First the services the app started run, as Android would
 * run them (PacketProcessService sets up the MiLink adapter). Then LoginActivity's phone screen (GetVoipTicketFragment) gets
 * the number and its button, the server stand-in "texts" a code, which is read from its state and
 * typed into VerifyVoipTicketFragment. Returns once the app's account is activated and MiLink is
 * logged in (or fails after a bounded wait). Call after AppHost.startServer(), from a test method:
 * {@code Accounts.Account me = SignIn.as("13800000001");} The LoginActivity it used is in {@link #sLogin}.
 */
public final class SignIn {

    /** The login screen of the last sign-in (it went on to avatar setup or the main screen). */
    public static LoginActivity sLogin;

    /**
     * Holds only static helpers and shared state, so it is never instantiated.
     */
    private SignIn() {
    }

    /** Signs in with an 11-digit +86 number; the server's account for it. */
    public static Accounts.Account as(String phone) throws Exception {
        // Leaves the code screen shown and `sLogin` set; the input looked up next belongs to that
        // screen.
        LoginActivity login = codeScreen(phone);
        EditText code = (EditText) login.findViewById(R.id.verify_code_input);
        // The code is read back from the server's own state, so it is always the one just issued
        // for this number; if none was issued the field gets null text.
        code.setText(lastCode(phone));
        // the code screen covers itself while the code is checked
        View mask = codeFragment(login).getView().findViewById(R.id.mask_cover);
        // One 10 s budget covers both loops below: time spent waiting for the mask to clear is
        // taken from the time left for activation.
        long end = System.currentTimeMillis() + 10000;
        // The mask is only waited on while it is visible; once it hides, or the deadline passes,
        // the sign-in checks take over.
        while (mask.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            AppHost.idle(100);
            Thread.sleep(20);
        }
        // Starts null so the first pass always enters the loop and fetches the account, since the
        // server may create it only while the code is being checked.
        Accounts.Account me = null;
        while (me == null || !(VTAccountManager.getInstance().getVoipIdAsLong() == me.vuid
                && VTAccountManager.getInstance().hasActivated() && MiLinkClient.isMiLinkLogined()
                && AppHost.server().isOnline(me.vuid))) {
            // The deadline is checked before each idle, so a sign-in that never completes fails
            // here and reports the account, app, activation and MiLink values it last saw.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not signed in: account=" + (me == null ? null : me.vuid) + " app="
                        + VTAccountManager.getInstance().getVoipIdAsLong() + " activated="
                        + VTAccountManager.getInstance().hasActivated() + " milink=" + MiLinkClient.isMiLinkLogined());
            }
            AppHost.idle(100);
            Thread.sleep(20);
            // Fetched again on every pass because the account appears on the server only once the
            // code is accepted.
            me = AppHost.server().accounts().byPhone(phone);
        }
        return me;
    }

    /** The code screen of the login activity. */
    public static VerifyVoipTicketFragment codeFragment(LoginActivity login) {
        // Returns the first `VerifyVoipTicketFragment` among the activity's fragments, in the
        // fragment manager's order.
        for (Fragment f : login.getSupportFragmentManager().getFragments()) {
            if (f instanceof VerifyVoipTicketFragment) {
                return (VerifyVoipTicketFragment) f;
            }
        }
        // Null when the code screen was never added.
        return null;
    }

    /**
     * Runs the services the app started, opens LoginActivity, enters the number on its phone screen
     * and taps its button; returns once the code screen (VerifyVoipTicketFragment) shows.
     */
    public static LoginActivity codeScreen(String phone) throws Exception {
        // Started services must run before LoginActivity opens, so that the app's MiLink setup is
        // in place when the phone screen sends its request.
        runStartedServices();
        LoginActivity login = AppHost.launch(LoginActivity.class, null);
        // Stored before any wait, so that even after a failure the last LoginActivity stays
        // reachable.
        sLogin = login;
        EditText number = (EditText) await(login, R.id.input_phone_number, "phone screen");
        number.setText(phone);
        TextView next = (TextView) login.findViewById(R.id.get_ticket_btn);
        // Fails when the button is disabled or no click listener handled the click, for example
        // when the number was not accepted as 11 digits.
        if (!next.isEnabled() || !next.performClick()) {
            throw new AssertionError("get-code button not usable for " + phone);
        }
        await(login, R.id.verify_code_input, "code screen");
        return login;
    }

    /**
     * Android's part for services: each service the app started (startService) is created and gets
     * its start command, as the system would do. Robolectric only records the intents.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        // Wakes EventBus first, so that events posted while the services start are delivered on
        // the main thread.
        wakeEventBus();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Keeps polling until the queue is empty, so a service started by another service's start
        // command is run in the same call.
        while ((intent = app.getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Builds each service from the class named in its intent and creates it with that
            // intent.
            ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create();
            // Start flags 0 and start id 1, as for a first start.
            c.startCommand(0, 1);
        }
        // Lets main-thread work posted by the services' start commands run before the caller goes
        // on.
        AppHost.idle(100);
    }

    /**
     * Robolectric empties the main looper between test methods. An EventBus main-thread delivery
     * that was queued then is lost while EventBus still thinks its poster is running, and no
     * onEventMainThread is called again in that JVM. This sends the poster the message it waits for.
     */
    public static void wakeEventBus() throws Exception {
        // Reaches EventBus's private main-thread poster by reflection, because it has no public
        // accessor.
        Field f = EventBus.class.getDeclaredField("mainThreadPoster");
        f.setAccessible(true);
        Handler poster = (Handler) f.get(EventBus.getDefault());
        // An empty message is enough: receiving any message is what gets the poster draining its
        // queue again.
        poster.sendMessage(poster.obtainMessage());
        AppHost.idle(10);
    }

    /** The code the server last "texted" to the number (its SMS goes to the log; the code is kept in its state). */
    public static String lastCode(String phone) throws Exception {
        Accounts accounts = AppHost.server().accounts();
        // The code map is private to `Accounts`, so it is read by reflection.
        Field f = Accounts.class.getDeclaredField("mCodes");
        f.setAccessible(true);
        // Holds the accounts object's monitor while reading, so the read is ordered with whatever
        // code in `Accounts` synchronizes on that same object.
        synchronized (accounts) {
            // Keyed by the normalised phone, so the caller may pass the number in any form
            // `normalizePhone` accepts; the first element of the stored array is the code.
            Object[] c = (Object[]) ((Map<?, ?>) f.get(accounts)).get(Accounts.normalizePhone(phone));
            return c == null ? null : (String) c[0];
        }
    }

    /**
     * Polls for up to 5 s until the view exists and is shown, that is, until it and all its
     * ancestors are visible and attached; on timeout it fails with the screen's visible texts.
     */
    public static View await(android.app.Activity a, int id, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        View v;
        while ((v = a.findViewById(id)) == null || !v.isShown()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + ": " + AppHost.visibleTexts(a.getWindow().getDecorView()));
            }
            AppHost.idle(100);
            Thread.sleep(20);
        }
        return v;
    }
}
