/*
 * Drives an outgoing call against a test server and a scripted peer, then checks that the call
 * notification reopens the call screen. The test dials the peer, opens the call activity from its
 * captured start intent, answers the invite from the peer side in the same room, and waits until
 * the shared call state reads SPEAKING. After the screen is stopped, it fires the notification's
 * saved intent through the jump activity and expects a new start of the call screen with the state
 * unchanged.
 */
package com.mi.vtalk.chat;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.activity.NotificationJumpActivity;
import com.mi.vtalk.business.activity.SingleCallActivity;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.call.CallHost;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.proto.SignalProto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification of a call left in the background brings its screen back. Own class: the call state is static. */
@RunWith(RobolectricTestRunner.class)
public class NotificationBackToCallTest extends WithServer {

    /** The activity of that class the app started last (from any context), or null. */
    private static Intent started(Class<?> cls) {
        // Draining the whole queue keeps the last match and leaves the queue empty, so a later
        // call sees only starts made after this one.
        Intent found = null;
        Intent next;
        while ((next = shadowOf(VTalkApplication.getInstance()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                found = next;
            }
        }
        return found;
    }

    @Test
    public void callNotificationReturnsToTheCall() throws Exception {
        Accounts.Account me = CallHost.signIn("13800000191");
        try (Peer peer = new Peer(AppHost.server(), "13800000192")) {
            MakeCallController.callToUser(UserCache.getInstance().getUserByVoipIdAndNew(peer.vuid(),
                    peer.account.phone), false, SignIn.sLogin);
            Intent[] screen = new Intent[1];
            // The one-element array carries the found intent out of the lambda, which can only
            // read effectively final locals.
            assertTrue(ChatHost.await(6000, () -> (screen[0] = started(SingleCallActivity.class)) != null));
            ActivityController<SingleCallActivity> call = Robolectric.buildActivity(SingleCallActivity.class, screen[0]).setup();
            Peer.Frame[] invite = new Peer.Frame[1];
            assertTrue(ChatHost.await(6000, () -> (invite[0] = peer.awaitPush("voip.signal.invite", 20)) != null));
            // The room id comes from the invite the peer received, so the accept below answers
            // that same room.
            long room = SignalProto.SignalPush.parseFrom(invite[0].data).getRoomId();
            // This wait makes sure the accept is sent only after the caller has reached INVITING.
            assertTrue(ChatHost.await(6000, () -> CallStateManager.getsInstance().getCallState() == CallState.INVITING));
            peer.request("voip.signal.accept", SignalProto.SignalRequest.newBuilder()
                    .setAction(SignalProto.SignalAction.ACCEPT).setSignalSeq("peer-accept").setFromVuid(peer.vuid())
                    .setFromId(peer.account.phone).setFromAccountType(SignalProto.AccountType.PHONENUMBER)
                    .setToId(String.valueOf(me.vuid)).setToAccountType(SignalProto.AccountType.VUID)
                    .setRoomId(room).setEngine("vidyo").setMode(1).build());
            assertTrue(ChatHost.await(6000, () -> CallStateManager.getsInstance().getCallState() == CallState.SPEAKING));

            // the user leaves the call screen: the call goes on with a notification
            call.pause().stop();
            assertTrue(ChatHost.await(3000, () -> ChatHost.notification("138 0000 0192") != null));
            Notification n = ChatHost.notification("138 0000 0192");

            // Clears the started-activity queue so that the lookup after the jump finds only the
            // start it caused.
            started(SingleCallActivity.class);
            // The content intent is a pending intent; its saved intent is launched directly as the
            // jump screen.
            Activity jump = ChatHost.launch(NotificationJumpActivity.class, shadowOf(n.contentIntent).getSavedIntent());
            // The jump screen is expected to finish itself right after it starts.
            assertTrue(jump.isFinishing());
            Intent back = started(SingleCallActivity.class);
            assertNotNull("call screen brought back", back);
            assertEquals(CallState.SPEAKING, CallStateManager.getsInstance().getCallState());
            // Closes the screens opened through the helper before the peer is closed.
            ChatHost.closeAll();
        }
    }
}
