/*
 * Places a video call through the real UI. A phone-book contact is uploaded, the contact appears
 * in the friends list, its card is opened and the audio button starts the call. The peer's side
 * then checks the invite, sends ring and accept, and waits for the hang-up. The app's call state
 * is awaited after each signal, so every step depends on the one before.
 */
package com.mi.vtalk.call;

import android.widget.ListView;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.Peer;
import com.mi.vtalk.R;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.activity.SingleCallActivity;
import com.mi.vtalk.contacts.ContactsHost;
import com.mi.vtalk.contacts.ContactsUploadService;
import com.mi.vtalk.contacts.PhoneBook;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.proto.SignalProto.SignalAction;
import com.mi.vtalk.proto.SignalProto.SignalPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A one-to-one call placed from a friend's contact card to a peer. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest extends WithServer {

    @Test
    public void callFromContactCardRingsIsAnsweredAndHungUp() throws Exception {
        // The peer connects before sign-in so it is online when the contact upload matches its
        // number.
        Peer peer = new Peer(AppHost.server(), "13800000002");
        PhoneBook.install().add("Dora", "13800000002", null);
        Accounts.Account me = CallHost.signIn("13800000001");
        MiVTalkMainActivity main = ContactsHost.mainOnContacts();
        // Runs the contacts upload once so the server can match the phone-book number and return
        // it as a friend.
        ContactsHost.runNext(ContactsUploadService.class);
        ContactsHost.until("Dora in the friends list", 10000, () -> ContactsHost.texts(main).contains("Dora"));
        ContactsHost.tapRow((ListView) main.findViewById(R.id.contact_list), "Dora");
        ContactsHost.until("Dora's card", 10000, () -> main.findViewById(R.id.contact_audio) != null);
        ContactsHost.tap(main.findViewById(R.id.contact_audio));
        SingleCallActivity call = CallHost.awaitStarted(SingleCallActivity.class);

        // The invite must come from the signed-in vuid with mode 2, the same mode the accept below
        // sends back.
        SignalPush invite = CallHost.push(peer, "voip.signal.invite");
        assertEquals(me.vuid, invite.getFromVuid());
        assertEquals(2, invite.getMode());
        CallHost.awaitState(CallState.INVITING);
        // The room the app holds must be the one the server put in the invite, or the later
        // signals would not match the call.
        assertEquals(invite.getRoomId(), CallStateManager.getsInstance().getRoomId());
        // The call screen shows the phone-book name, not the number.
        assertTrue(AppHost.visibleTexts(call.getWindow().getDecorView()).contains("Dora"));

        CallHost.send(peer, "voip.signal.ring", CallHost.signal(peer, SignalAction.RING, me.vuid, invite.getRoomId()));
        CallHost.awaitState(CallState.INVITING_RING);
        CallHost.send(peer, "voip.signal.accept", CallHost.signal(peer, SignalAction.ACCEPT, me.vuid, invite.getRoomId()).setMode(2));
        CallHost.awaitState(CallState.SPEAKING);

        // the video fills the screen; a tap on it brings up the buttons
        CallHost.tap(call, 111);
        CallHost.tap(call, 106);
        // After the second tap the peer must receive a cancel for the invite's room.
        SignalPush cancel = CallHost.push(peer, "voip.signal.cancel");
        assertEquals(invite.getRoomId(), cancel.getRoomId());
        CallHost.awaitState(CallState.IDLE);
        CallHost.await("the call screen to close", 3000, call::isFinishing);
        // A call that was answered and then hung up is logged with state 2.
        assertEquals(2, CallHost.lastCallState(peer.vuid()));
        peer.close();
    }
}
