/*
 * Static helpers shared by the group tests, all run on the test thread against Robolectric's main
 * looper. Signing in first prepares the device with Bluetooth permission and Wi-Fi as the active
 * network, then launches the main screen. Peers speak to the server for group creation and
 * received pushes, and view helpers click, search and pick list rows. Activity starts and the
 * media server's join are played by hand. Every wait goes through await, which alternates looper
 * time with short sleeps and fails naming what it waited for.
 */
package com.mi.vtalk.group;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.Peer;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.engine.MiEngineAdapter;
import com.mi.vtalk.proto.GroupProto.CreateGroupRequest;
import com.mi.vtalk.proto.GroupProto.CreateGroupResponse;
import com.xiaomi.conferencemanager.callback.ConferenceCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The group tests' shared part: the device and sign-in, friends, the media server's part, finding and tapping views, bounded waits. */
final class GroupHost {

    /**
     * Not instantiable; every helper is static.
     */
    private GroupHost() {
    }

    /** Signs the app in through its login screens and opens its main screen. */
    static MiVTalkMainActivity signIn(String phone) throws Exception {
        signInOnly(phone);
        return main();
    }

    /** The main screen, opened as from the launcher. */
    static MiVTalkMainActivity main() {
        MiVTalkMainActivity main = AppHost.launch(MiVTalkMainActivity.class, null);
        // A second of looper time lets the launched activity finish its startup work before
        // callers touch its views.
        AppHost.idle(1000);
        return main;
    }

    /** Signs the app in through its login screens. */
    static void signInOnly(String phone) throws Exception {
        // The device's part: the manifest's Bluetooth permission granted as at install, and Wi-Fi
        // (on a mobile network the app asks before each call).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Both the per-type entry and the active network are set, so a lookup by type and a query
        // for the active network agree on Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        SignIn.as(phone);
    }

    /** Launches, as Android would, the activity of this class that the app starts (others started before it are passed over). */
    static <T extends Activity> T started(Class<T> cls) throws Exception {
        // A one-element array lets the lambda record the match, since lambdas may only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        await(cls.getSimpleName() + " started", () -> {
            Intent next;
            // Each poll drains every started intent. The last one naming the class wins, and
            // intents for other classes are discarded for good.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        // The recorded intent, extras included, is handed to AppHost.launch so the activity
        // receives what the app sent.
        return AppHost.launch(cls, found[0]);
    }

    /** A peer as a friend (user type 2) for the app's user table, as the contacts match leaves it. */
    static User friend(Peer p, String name) {
        User u = new User();
        u.setVoipID(p.vuid());
        u.setName(name);
        u.setPhoneNumber(p.account.phone);
        u.setType(2);
        return u;
    }

    /** Taps the view a little after any earlier tap, since the app drops taps closer than 500 ms. */
    static void tap(View v) throws InterruptedException {
        // 550 ms leaves a 50 ms margin over the app's 500 ms tap interval.
        Thread.sleep(550);
        // performClick returns false when no click listener is set, which is turned into a failure
        // instead of a silent no-op.
        if (!v.performClick()) {
            throw new AssertionError("nothing listens to " + v);
        }
        // Runs the looper so the click's effects happen before the caller's next step.
        AppHost.idle(300);
    }

    /** Taps the row of the list that shows the user of this name. */
    static void tapUser(ListView list, String name) throws Exception {
        await(name + " in the list", () -> {
            // A 4000 px tall layout makes the list create child rows for many more entries than a
            // screen would hold, so a name further down is still among the children.
            list.layout(0, 0, 480, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                Object tag = list.getChildAt(i).getTag();
                if (tag instanceof User && name.equals(((User) tag).getName())) {
                    // The position passed is the adapter position, the first visible position plus
                    // the child index; the row id is given as 0.
                    list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                    return true;
                }
            }
            return false;
        });
        AppHost.idle(300);
    }

    /**
     * The media server's part: a member's stream reaches the group room the app's engine joined (the
     * engine stand-in's group rooms connect to nothing), told to the (Galileo) engine's callback as
     * that engine tells it.
     */
    static void mediaJoined(long vuid) throws Exception {
        // Reflection reaches the adapter's private engine field, then the private conference
        // callback inside that engine. Renaming either field makes this throw NoSuchFieldException
        // at run time.
        Field engine = MiEngineAdapter.class.getDeclaredField("mVideoEngine");
        engine.setAccessible(true);
        Object galileo = engine.get(CallStateManager.getsInstance().getEngineAdapter());
        Field callback = galileo.getClass().getDeclaredField("mConferenceCallback");
        callback.setAccessible(true);
        ((ConferenceCallback) callback.get(galileo)).onJoin(String.valueOf(vuid));
    }

    /** The view of the fragment shown on top of the activity. */
    static View top(FragmentActivity a) {
        List<Fragment> list = a.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the top one; an empty list makes get
        // throw IndexOutOfBoundsException.
        return list.get(list.size() - 1).getView();
    }

    /** The first view of the class in the tree, or null. */
    static <T extends View> T find(View v, Class<T> cls) {
        // Depth-first and pre-order: a view is checked before its children, so the first match in
        // layout order is returned.
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A group the peer creates on the server with itself and the given members; its id. */
    static long peerGroup(Peer owner, String name, int color, long... members) throws Exception {
        CreateGroupRequest.Builder req = CreateGroupRequest.newBuilder().setGroupName(name).setFromVuid(owner.vuid())
                .setBgcolor(color);
        // Each member id becomes one to_vuid entry; with no members none are added.
        for (long m : members) {
            req.addToVuid(m);
        }
        // The peer's reply bytes are parsed as a create response to read the new group's id.
        return CreateGroupResponse.parseFrom(owner.request("voip.group.create", req.build())).getGroupId();
    }

    /** The data of the next push of the command to the peer; fails when none comes in 5 s. */
    static byte[] push(Peer peer, String command) throws InterruptedException {
        // A null frame means the 5000 ms wait ran out.
        Peer.Frame f = peer.awaitPush(command, 5000);
        if (f == null) {
            throw new AssertionError("no " + command + " push to " + peer.account.phone);
        }
        return f.data;
    }

    /** Runs the main looper until the condition holds; fails after 8 s. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is fixed once, so time spent inside condition calls also counts toward the
        // 8 s.
        long end = System.currentTimeMillis() + 8000;
        // Boolean.TRUE.equals treats a null result as false instead of failing on unboxing.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each round gives the looper 100 ms and then sleeps 20 ms so other threads can
            // progress. A condition already true on the first call returns with no idling at all.
            AppHost.idle(100);
            Thread.sleep(20);
        }
    }
}
