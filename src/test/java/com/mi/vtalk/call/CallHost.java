/*
 * Holds the steps the call tests share. `signIn` readies the device and signs the app in.
 * `speaking` and `ringing` build a `Call` from the app's side or the peer's side. The `await`
 * helpers pump the main looper until the app reaches a call state or starts an activity.
 * `push`/`first` read what the server forwards to a peer, and `signal`/`send` let the peer answer.
 * `tap` respects the app's tap throttle. The call-log readers query the app's database directly.
 */
package com.mi.vtalk.call;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.Peer;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.activity.SingleCallActivity;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.CallLogDao;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.proto.SignalProto.AccountType;
import com.mi.vtalk.proto.SignalProto.SignalAction;
import com.mi.vtalk.proto.SignalProto.SignalPush;
import com.mi.vtalk.proto.SignalProto.SignalResponse;
import com.mi.vtalk.proto.SignalProto.SignalRequest;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import standin.Accounts;

import static org.robolectric.Shadows.shadowOf;

/** The call tests' shared steps: the device, the signed-in app, the call screen and the peer's signals. */
public final class CallHost {

    /**
     * Counter for the signal sequences built by `signal`; it is static and never reset, so every
     * sequence built in one JVM is unique.
     */
    private static int sSeq;

    private CallHost() {
    }

    /**
     * The device's part, then the app's own sign-in: the manifest's Bluetooth permission granted as
     * at install, and the phone on Wi-Fi (a mobile network makes the app ask before each call).
     */
    public static Accounts.Account signIn(String phone) throws Exception {
        // Prepares the device before signing in: the Bluetooth permission is granted, and a
        // connected Wi-Fi network is set as both the Wi-Fi entry and the active network.
        Context app = VTalkApplication.getInstance();
        shadowOf(VTalkApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        return SignIn.as(phone);
    }

    /** A one-to-one call of the signed-in app with a peer. */
    static final class Call {
        Accounts.Account me;
        Peer peer;
        long room;
        SingleCallActivity screen;
    }

    /**
     * Signs in, calls a new peer from the app (MakeCallController, as the call buttons do) and
     * returns once the peer has answered (audio, or video for a video call) and the call is speaking.
     */
    static Call speaking(String mine, String theirs) throws Exception {
        // Defaults to an audio call.
        return speaking(mine, theirs, false);
    }

    static Call speaking(String mine, String theirs, boolean video) throws Exception {
        Call call = new Call();
        call.me = signIn(mine);
        call.peer = new Peer(AppHost.server(), theirs);
        MakeCallController.callToUser(UserCache.getInstance().getUserByVoipIdAndNew(call.peer.vuid(),
                call.peer.account.phone), video, SignIn.sLogin);
        // The call screen is started by the app itself and must be launched by the test.
        call.screen = awaitStarted(SingleCallActivity.class);
        // The room id comes from the invite the server forwards to the peer; the accept sent below
        // must carry it.
        call.room = push(call.peer, "voip.signal.invite").getRoomId();
        awaitState(CallState.INVITING);
        // The accept's mode matches the call type: 2 for video, 1 for audio.
        send(call.peer, "voip.signal.accept", signal(call.peer, SignalAction.ACCEPT, call.me.vuid, call.room).setMode(video ? 2 : 1));
        awaitState(CallState.SPEAKING);
        return call;
    }

    /** Signs in and has a new peer call the app (audio, or video); returns once the call screen rings. */
    static Call ringing(String mine, String theirs, boolean video) throws Exception {
        return ringing(signIn(mine), theirs, video);
    }

    /**
     * Takes an account already signed in, so one session can receive several calls.
     */
    static Call ringing(Accounts.Account me, String theirs, boolean video) throws Exception {
        Call call = new Call();
        call.me = me;
        call.peer = new Peer(AppHost.server(), theirs);
        // The peer sends the invite with room 0; the server assigns the room and returns it in the
        // reply.
        call.room = SignalResponse.parseFrom(call.peer.request("voip.signal.invite",
                signal(call.peer, SignalAction.INVITE, call.me.vuid, 0).setMode(video ? 2 : 1).build())).getRoomId();
        call.screen = awaitStarted(SingleCallActivity.class);
        awaitState(CallState.RINGING);
        return call;
    }

    /** Runs the main looper until the condition holds; fails after the given time. */
    static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
        // Checks the condition before any pumping, so a condition that already holds returns at
        // once.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (call state "
                        + CallStateManager.getsInstance().getCallState() + ")");
            }
            // Each pass runs 50 of looper time, then sleeps 20 ms so the server and peer threads
            // can act.
            AppHost.idle(50);
            Thread.sleep(20);
        }
    }

    static void awaitState(final CallState state) throws Exception {
        // Call states get 6 s, and on failure the message reports the state the app actually
        // reached.
        await(state.toString(), 6000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CallStateManager.getsInstance().getCallState() == state;
            }
        });
    }

    /** The call screen the app started (from its application context), launched as Android would. */
    static <T extends Activity> T awaitStarted(final Class<T> cls) throws Exception {
        // A one-element array, so the anonymous Callable can store the intent it finds.
        final Intent[] found = new Intent[1];
        await(cls.getSimpleName() + " started", 6000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next;
                // Drains every activity the application has started; all of them are consumed, and
                // the last one of the wanted class is kept.
                while ((next = shadowOf(VTalkApplication.getInstance()).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                        found[0] = next;
                    }
                }
                return found[0] != null;
            }
        });
        // Robolectric only records the intent, so the activity is built and launched from it here.
        return AppHost.launch(cls, found[0]);
    }

    /** The next push of the command to the peer, parsed; fails when none comes in 6 s. */
    static SignalPush push(Peer peer, String cmd) throws Exception {
        return SignalPush.parseFrom(first(peer, cmd).data);
    }

    /** The next push of any of these commands to the peer; fails when none comes in 6 s. */
    static Peer.Frame first(Peer peer, String... cmds) throws Exception {
        Peer.Frame f;
        // Each pass asks the peer for a frame with 100 and the commands, then idles the main
        // looper so the app can send; it fails after 6 s.
        long end = System.currentTimeMillis() + 6000;
        while ((f = peer.awaitFirst(100, cmds)) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + String.join(" or ", cmds) + " push to the peer");
            }
            AppHost.idle(50);
        }
        return f;
    }

    /** A 1:1 signal of the peer to the app's account, as SignalSenderWorker builds them. */
    static SignalRequest.Builder signal(Peer peer, SignalAction action, long to, long roomId) {
        // Sequences follow the form "peer-<vuid>-<n>", for example "peer-42-3" for the third
        // signal built; the target is addressed by VUID, and the engine is fixed to "vidyo".
        return SignalRequest.newBuilder().setAction(action).setSignalSeq("peer-" + peer.vuid() + "-" + (++sSeq))
                .setFromVuid(peer.vuid()).setFromId(peer.account.phone).setFromAccountType(AccountType.PHONENUMBER)
                .setToId(String.valueOf(to)).setToAccountType(AccountType.VUID).setRoomId(roomId).setEngine("vidyo");
    }

    static void send(Peer peer, String cmd, SignalRequest.Builder req) throws Exception {
        // A null reply from the peer's request is a failure, since the app-side steps that follow
        // depend on the server having taken the signal.
        if (peer.request(cmd, req.build()) == null) {
            throw new AssertionError("no reply to " + cmd);
        }
    }

    /**
     * Taps the shown view carrying the tag (the call views dispatch their buttons by tag), a little
     * after any earlier tap, since the app drops taps closer than 500 ms.
     */
    static void tap(Activity screen, int tag) throws Exception {
        // Sleeping 550 ms before every tap keeps consecutive taps above the app's 500 ms throttle.
        Thread.sleep(550);
        // The tagged view is looked up from the decor view at tap time, so buttons shown by an
        // earlier tap are found.
        View v = AppHost.tagged(screen.getWindow().getDecorView(), tag);
        if (v == null) {
            throw new AssertionError("no button " + tag + " shown: " + AppHost.visibleTexts(screen.getWindow().getDecorView()));
        }
        v.performClick();
        // Lets the work the click posted to the main looper run before the caller checks its
        // effects.
        AppHost.idle(100);
    }

    /** The peer's next side-channel message (event_notify) carrying the key, as JSON. */
    static JSONObject passInfo(Peer peer, String key) throws Exception {
        // Reads up to 8 event_notify pushes, each with the 6 s limit of `push`; pushes without the
        // key are consumed and dropped.
        for (int i = 0; i < 8; i++) {
            String text = push(peer, "voip.signal.event_notify").getClientPassThrough();
            // Empty pass-through text is skipped before parsing, since it is not JSON.
            if (!text.isEmpty() && new JSONObject(text).has(key)) {
                return new JSONObject(text);
            }
        }
        throw new AssertionError("no event_notify with " + key);
    }

    static void passInfo(Call call, JSONObject info) throws Exception {
        // Sends the JSON as the pass-through of an event_notify from the peer in the call's room.
        send(call.peer, "voip.signal.event_notify", signal(call.peer, SignalAction.EVENT_NOTIFY, call.me.vuid, call.room)
                .setClientPassThrough(info.toString()));
    }

    /** The call log's extra data of the last call with the account, or "". */
    static String lastCallExtra(long vuid) {
        // Newest first by start_time, so only the last call with that VUID is read.
        Cursor c = CallLogDao.getInstance().getReadableDatabase().query(CallLogDao.getInstance().getTableName(),
                new String[] {"extra_data"}, "voip_id = ?", new String[] {String.valueOf(vuid)}, null, null, "start_time DESC");
        try {
            // Gives an empty string when there is no log row.
            return c.moveToFirst() ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    /** The call log's answered state (call_state) of the last call with the account, or -1. */
    static int lastCallState(long vuid) {
        Cursor c = CallLogDao.getInstance().getReadableDatabase().query(CallLogDao.getInstance().getTableName(),
                new String[] {"call_state"}, "voip_id = ?", new String[] {String.valueOf(vuid)}, null, null, "start_time DESC");
        try {
            // Gives -1 when there is no log row.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }
}
