/*
 * Static helpers for Robolectric tests. startServer runs the test server at most once per JVM and
 * publishes its addresses in system properties, so it has to run before anything reads them;
 * stopServer logs the MiLink client off and shuts the server down. launch, idle and follow drive
 * activities on the main looper as a device would. tagged and visibleTexts search the view tree
 * for what a test clicks or checks.
 */
package com.mi.vtalk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mi.milink.sdk.client.ipc.MiLinkClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;

import standin.Server;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, shared by the start and the tests: the server stand-in on loopback with the app's
 * settings (system properties) pointed at it, launching activities and reading what the screen shows.
 */
public final class AppHost {

    /**
     * Null before startServer, after stopServer, and when an external server is used.
     */
    private static Server sServer;

    private AppHost() {
    }

    /** Starts the server stand-in on free loopback ports, unless vtalk.milink.address names one already running. */
    public static void startServer() throws IOException {
        // Boolean.getBoolean is true only when the property is "true", case ignored; a second call
        // does nothing while a server runs.
        if (sServer != null || Boolean.getBoolean("vtalk.external.server")) {
            return;
        }
        // Ports 0 and 0 ask for free ports, which are read back for the properties below.
        sServer = Server.start(0, 0);
        System.setProperty("vtalk.milink.address", "127.0.0.1:" + sServer.getMilinkPort());
        System.setProperty("vtalk.http.host", "127.0.0.1:" + sServer.getHttpPort());
    }

    public static Server server() {
        return sServer;
    }

    public static void stopServer() {
        // Logs off even when no server was started here.
        MiLinkClient.logoff();
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    /** Runs the main looper for the given time, as the device would let it run. */
    public static void idle(long millis) {
        // Advances the looper's clock by millis and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        // setup takes the activity through create, start, postCreate, resume and visible.
        return c.setup().get();
    }

    /**
     * Fresco's animated-image decoders are native libraries that these machines lack, so an animated
     * image never reaches its controller listener. The host plays that part for a SimpleDraweeView: the
     * listener the app set on its controller gets the final image as an Animatable that plays once.
     */
    public static void decodeAnimation(View view) throws Exception {
        DraweeController controller = ((SimpleDraweeView) view).getController();
        // The getter is protected, so it is reached by reflection; the call fails if the view's
        // controller is not an AbstractDraweeController.
        Method getter = AbstractDraweeController.class.getDeclaredMethod("getControllerListener");
        getter.setAccessible(true);
        @SuppressWarnings("unchecked")
        ControllerListener<Object> listener = (ControllerListener<Object>) getter.invoke(controller);
        // The Animatable starts stopped: start and stop only flip the flag isRunning reports.
        listener.onFinalImageSet("host", null, new Animatable() {
            private boolean mRunning;

            @Override
            public void start() {
                mRunning = true;
            }

            @Override
            public void stop() {
                mRunning = false;
            }

            @Override
            public boolean isRunning() {
                return mRunning;
            }
        });
    }

    /** The activity that the given one started last, launched as Android would, or null. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        // Robolectric consumes the intent it returns, so a second call does not return the same
        // one.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return launch(cls, next);
    }

    /** The shown view carrying the tag (the call views dispatch their buttons by tag), or null. */
    public static View tagged(View v, int tag) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!v.isShown()) {
            return null;
        }
        // Compares by value with an Integer; a tag of another type never matches.
        if (Integer.valueOf(tag).equals(v.getTag())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Depth-first in child order; the first match wins.
                View found = tagged(((ViewGroup) v).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible texts of a view tree, one a line. */
    public static String visibleTexts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // INVISIBLE and GONE both drop the whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence h = ((TextView) v).getHint();
            if (t != null && t.length() > 0) {
                sb.append(t).append('\n');
            } else if (h != null && h.length() > 0) {
                sb.append('[').append(h).append("]\n");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }
}
