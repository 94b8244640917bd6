/*
 * Exercises the callee side of ad-hoc group calls. Peers connected to the in-process server send
 * invites and read the pushes the app sends back, while the test signs in, taps views on the call
 * screen and polls CallStateManager for each change. The steps run in a fixed order: ring, answer,
 * a second invite refused as busy during the call, then hang-up back to idle. Each step waits for
 * the state the previous one produced.
 */
package com.mi.vtalk.group;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.business.activity.SingleCallActivity;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.proto.SignalProto.AccountType;
import com.mi.vtalk.proto.SignalProto.SignalAction;
import com.mi.vtalk.proto.SignalProto.SignalPush;
import com.mi.vtalk.proto.SignalProto.SignalRequest;
import com.mi.vtalk.proto.SignalProto.SignalResponse;
import com.mi.vtalk.proto.SignalProto.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A group call from the callee's side: an ad-hoc group call rings, is answered, and a second one meanwhile gets busy. */
@RunWith(RobolectricTestRunner.class)
public class IncomingGroupCallTest extends WithServer {

    @Test
    public void groupCallIsAnsweredAndAnotherGetsBusy() throws Exception {
        Peer alice = new Peer(AppHost.server(), "13800000002");
        Peer bob = new Peer(AppHost.server(), "13800000003");
        Peer dave = new Peer(AppHost.server(), "13800000005");
        GroupHost.signIn("13800000001");
        long me = AppHost.server().accounts().byPhone("13800000001").vuid;
        // The caller is stored as a friend before the invite arrives, so the ringing screen can
        // show the caller's name, which the text assertion below looks for.
        UserDao.getInstance().bulkInsert(Collections.singletonList(GroupHost.friend(alice, "Alice")));

        // Invites this account and the third peer together; the room id returned by the server is
        // the one the ringing state must carry.
        long roomId = invite(alice, me, bob.vuid());
        SingleCallActivity call = GroupHost.started(SingleCallActivity.class);
        GroupHost.await("ringing", () -> CallStateManager.getsInstance().getCallState() == CallState.GROUP_RING);
        assertEquals(roomId, CallStateManager.getsInstance().getRoomId());
        assertTrue(AppHost.visibleTexts(call.getWindow().getDecorView()).contains("Alice"));

        // Tapping the view tagged 108 must move the state to group speaking. It must also make the
        // server push an accept to the caller, with this account as sender and the same room.
        GroupHost.tap(AppHost.tagged(call.getWindow().getDecorView(), 108));
        GroupHost.await("speaking", () -> CallStateManager.getsInstance().isGroupSpeaking());
        SignalPush accepted = SignalPush.parseFrom(GroupHost.push(alice, "voip.signal.group_accept"));
        assertEquals(me, accepted.getFromVuid());
        assertEquals(roomId, accepted.getRoomId());

        // Busy in this call: another group call is turned down, and this one goes on.
        long other = invite(dave, me, bob.vuid());
        SignalPush busy = SignalPush.parseFrom(GroupHost.push(dave, "voip.signal.group_busy"));
        assertEquals(me, busy.getFromVuid());
        assertEquals(other, busy.getRoomId());
        // The busy reply must not disturb the running call: the room id and the speaking state
        // stay those of the first invite.
        assertEquals(roomId, CallStateManager.getsInstance().getRoomId());
        assertTrue(CallStateManager.getsInstance().isGroupSpeaking());

        // The view tagged 106 ends the call on this side. The caller then receives a cancel push,
        // and the state must settle back to idle before the peers are closed.
        GroupHost.tap(AppHost.tagged(call.getWindow().getDecorView(), 106));
        GroupHost.push(alice, "voip.signal.group_cancel");
        GroupHost.await("idle", () -> CallStateManager.getsInstance().isIdle());
        alice.close();
        bob.close();
        dave.close();
    }

    /** An ad-hoc audio group call (invite type 1) from the peer; the room's id. */
    private static long invite(Peer from, long... to) throws Exception {
        // The sequence is "invite-" plus the sender's vuid, so invites from different peers never
        // share one; two peers give two distinct sequences.
        SignalRequest.Builder req = SignalRequest.newBuilder().setAction(SignalAction.INVITE)
                .setSignalSeq("invite-" + from.vuid()).setFromVuid(from.vuid()).setFromId(from.account.phone)
                .setFromAccountType(AccountType.PHONENUMBER).setMode(1).setGroupInviteType(1).setEngine("vidyo");
        // Each callee is addressed by vuid, and that same vuid, as a string, is its account id.
        for (long vuid : to) {
            req.addToUsers(User.newBuilder().setAccountId(String.valueOf(vuid)).setAccountType(AccountType.VUID).setVuid(vuid));
        }
        SignalResponse rsp = SignalResponse.parseFrom(from.request("voip.signal.group_invite", req.build()));
        // A nonzero error code means the server refused the invite; the room id is used only after
        // this check passes.
        assertEquals(0, rsp.getErrorCode());
        return rsp.getRoomId();
    }
}
