/*
 * Helpers for the chat tests. await polls a condition while running the main looper. text builds a
 * peer's text request. Other helpers read the server's unread seqs and Robolectric's posted
 * notifications. Activities go through launch or follow and are recorded in sOpen, and closeAll
 * destroys them after each test so none outlives it. fragment finds a shown fragment by class.
 */
package com.mi.vtalk.chat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.proto.MessageProto;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.MessageCommands;

import static org.robolectric.Shadows.shadowOf;

/** The chat tests' part of the host: waiting for the app, what a peer sends, what the server holds. */
final class ChatHost {

    /**
     * Every activity started through launch, kept so closeAll can tear it down; it is static, so
     * closeAll must run after each test.
     */
    private static final List<ActivityController<?>> sOpen = new ArrayList<>();

    private ChatHost() {
    }

    /** Runs the main looper until the condition holds (background threads run meanwhile); false after ms. */
    static boolean await(long ms, Callable<Boolean> condition) throws Exception {
        // The condition is always checked at least once, so a limit of 0 still returns true if it
        // already holds.
        long end = System.currentTimeMillis() + ms;
        // Boolean.TRUE.equals treats a null result as false; an exception from the condition
        // escapes to the caller.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Idling the looper lets posted UI work run, and the short sleep gives background
            // threads time before the next check.
            AppHost.idle(50);
            Thread.sleep(20);
        }
        return true;
    }

    /** A text message as another client sends it (voip.usermsg.sendmsg or voip.groupmsg.sendmsg). */
    static MessageProto.SendMsgRequest text(long target, String text) {
        // System.nanoTime serves as both the request id and the client message id; type 1 with a
        // text/plain body is a text message.
        long cid = System.nanoTime();
        return MessageProto.SendMsgRequest.newBuilder().setTargetId(target).setRid(cid)
                .setMsg(MessageProto.Message.newBuilder().setCid(cid).setType(1)
                        .addBody(MessageProto.Body.newBuilder().setMimetype("text/plain").setText(text)))
                .build();
    }

    /** The seqs of the account's messages of that kind the server has no read ack for. */
    static List<Long> unreadOnServer(long vuid, String kind) {
        // Reads the server's state directly rather than through a client; an empty list means
        // every message of that kind was acknowledged.
        return AppHost.server().family(MessageCommands.class).unreadSeqs(vuid, kind);
    }

    static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** The posted notification with that title, or null. */
    static Notification notification(String title) {
        // Returns the first match by EXTRA_TITLE; a null title throws, since equals is called on
        // it.
        for (Notification n : notifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    /** Launches the activity as Android would; it is destroyed by closeAll (its statics must not outlive the test). */
    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start, resume and visible, as a real launch
        // would.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        sOpen.add(c);
        return c.get();
    }

    /** The activity the given one started last, launched as Android would. */
    @SuppressWarnings("unchecked")
    static Activity follow(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent it returns, so calling follow twice does not
        // start the same activity again.
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class is loaded from the intent's component name; a name that does not load raises
        // ClassNotFoundException.
        return next == null ? null
                : launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
    }

    static void closeAll() {
        for (ActivityController<?> c : sOpen) {
            try {
                // Each controller goes through pause, stop and destroy; an activity the app
                // already finished throws, and that is skipped.
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        // Clearing the list keeps the next test from destroying this test's controllers a second
        // time.
        sOpen.clear();
    }

    /** The shown fragment of that class, or null. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Activity a, Class<T> cls) {
        // Returns the first added fragment of the class; a fragment that is known but no longer
        // added is passed over. The activity must be a FragmentActivity.
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isAdded()) {
                return (T) f;
            }
        }
        return null;
    }
}
