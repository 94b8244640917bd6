/*
 * Test helpers shared by this package's Robolectric tests. Robolectric only records service
 * starts, so awaitStarted drains the recorded starts, running any other services it meets on the
 * way, and runNext runs the wanted one until it stops itself. until polls a condition while
 * AppHost.idle lets the main looper work. The tap helpers sleep first so each tap is spaced from
 * the last. The find helpers walk view trees depth first and return the first match.
 */
package com.mi.vtalk.contacts;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.business.MiVTalkMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for this package: running the services the app starts (Robolectric only records
 * startService), waiting for the app's background work, and touching its dialogs.
 */
public final class ContactsHost {

    private ContactsHost() {
    }

    /** Waits (running the main looper) until the condition holds; fails with the message after millis. */
    public static void until(String what, long millis, Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so a condition that already holds returns
        // at once without idling. A wait only fails after its last check has also failed.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Between checks, queued main-thread work gets a chance to run, and the short sleep
            // leaves time to threads outside the looper.
            AppHost.idle(100);
            Thread.sleep(20);
        }
    }

    /** Waits for the app to start the given service, running the other services it starts meanwhile. */
    static Intent awaitStarted(Class<? extends Service> cls, long millis) throws Exception {
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand the matching intent back.
        final Intent[] found = new Intent[1];
        until(cls.getSimpleName() + " start", millis, () -> {
            Intent i;
            // Drains the recorded starts: any other service found on the way is run on the spot
            // rather than dropped. A match ends the drain and leaves later starts queued.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (cls.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
                start(i);
            }
            return false;
        });
        return found[0];
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> start(Intent i) throws ClassNotFoundException {
        // The class comes from the intent's component name. An intent without an explicit
        // component would throw NullPointerException here.
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
        // The service is created and given one onStartCommand with no flags and start id 1.
        return Robolectric.buildService(cls, i).create().startCommand(0, 1);
    }

    /** Runs the next start of the given service as Android would, and destroys it once it stopped itself. */
    public static void runNext(Class<? extends Service> cls) throws Exception {
        ServiceController<? extends Service> c = start(awaitStarted(cls, 5000));
        // Waits for the service to stop itself. A service that never calls stopSelf fails here
        // after 10 s and is left undestroyed.
        until(cls.getSimpleName() + " to finish", 10000, () -> shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
    }

    /** The launcher screen of a signed-in app, on the contacts tab. */
    public static MiVTalkMainActivity mainOnContacts() {
        MiVTalkMainActivity main = AppHost.launch(MiVTalkMainActivity.class, null);
        // Index 1 selects the contacts tab.
        main.changeCurrentTab(1);
        AppHost.idle(500);
        return main;
    }

    public static String texts(MiVTalkMainActivity main) {
        return AppHost.visibleTexts(main.getWindow().getDecorView());
    }

    /** Taps the entry with this text in the list of the dialog shown last. */
    static void chooseInDialog(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Takes the first ListView found depth first in the dialog's window. A dialog without a
        // list fails on the next line.
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared through String.valueOf, so adapters holding plain strings match
            // their labels directly.
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // The row view passed to the click is built fresh from the adapter rather than
                // taken from the list, and the position doubles as the item id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppHost.idle(100);
                return;
            }
        }
        throw new AssertionError("no \"" + label + "\" in " + AppHost.visibleTexts(dialog.getWindow().getDecorView()));
    }

    /** Confirms the dialog shown last. */
    static void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
    }

    static <T extends View> T find(View v, Class<T> cls) {
        // Pre-order: a view is tested before its children, so the first match in layout order
        // wins. It returns null when nothing matches.
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The row of the list that shows this text. */
    static View rowOf(ListView list, String text) {
        // Only the rows currently laid out as children are searched, so a row scrolled out of view
        // is reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row \"" + text + "\" in " + AppHost.visibleTexts(list));
    }

    /** The activity the app started last with this action (others started before it are passed over). */
    static Intent started(android.app.Activity from, String action) {
        Intent i;
        // Consumes the started-activity queue. Intents passed over here cannot be seen again by a
        // later call.
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("nothing started with " + action);
    }

    /** Taps the row of the list that shows this text, as a finger would (after the app's double-tap guard). */
    public static void tapRow(ListView list, String text) throws InterruptedException {
        View row = rowOf(list, text);
        // The sleep keeps this tap 600 ms after any earlier one so the guard does not swallow it.
        Thread.sleep(600);
        // getPositionForView maps the child back to its adapter position, which differs from the
        // child index once the list has scrolled.
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        AppHost.idle(300);
    }

    /** Taps a view (after the app's double-tap guard). */
    public static void tap(View v) throws InterruptedException {
        Thread.sleep(600);
        v.performClick();
        AppHost.idle(300);
    }

    /** Taps the shown text where a finger would land: on it, or on the nearest ancestor that takes clicks. */
    static void tapText(View root, String text) throws InterruptedException {
        View v = withText(root, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" in " + AppHost.visibleTexts(root));
        }
        // Climbs until a view has a click listener or the root is reached. With no clickable
        // ancestor, the root itself is tapped.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        tap(v);
    }

    /** Installs an app on the device whose activity takes this action for the data scheme (messaging, contacts). */
    static void installHandler(String action, String scheme, String pkg) {
        android.content.ComponentName c = new android.content.ComponentName(pkg, pkg + ".Main");
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        // CATEGORY_DEFAULT is added because implicit startActivity intents only resolve to
        // activities whose filter declares it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    /** The first shown view whose text is exactly this. */
    static View withText(View v, String text) {
        // isShown needs every ancestor to be visible as well. contentEquals accepts any
        // CharSequence, including styled text. Hidden subtrees are still walked, but nothing in
        // them can match.
        if (v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = withText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
