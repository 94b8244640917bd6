/*
 * Checks that the app reacts to what the server sends, not to its own uploads. A phone-book number
 * without an account is stored first and becomes a friend once that number connects through a
 * Peer. A friend binding an avatar through her own Peer makes the new URL reach the local
 * database. Both peers are opened in try-with-resources, so they are closed when the test ends.
 */
package com.mi.vtalk.contacts;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.proto.Settings.BindIconReq;
import com.mi.vtalk.proto.Settings.BindIconRsp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The server's alerts make the app pull new friends and changed profiles. */
@RunWith(RobolectricTestRunner.class)
public class ContactPullTest extends WithServer {

    private static User user(String phone) {
        return UserDao.getInstance().getUserByPhoneNumber(phone);
    }

    @Test
    public void newLoginAndIconAlertsPullFriendsAndProfiles() throws Exception {
        AppHost.server().accounts().getOrCreate("13900000002");
        PhoneBook phone = PhoneBook.install();
        phone.add("Alice", "13900000002", null);
        phone.add("Carol", "13600000004", null);
        SignIn.as("13800000001");
        MiVTalkMainActivity main = ContactsHost.mainOnContacts();
        ContactsHost.runNext(ContactsUploadService.class);
        // This wait and the next line pin the starting values: the number with an account is
        // matched as 2, and the number without one stays at 1.
        ContactsHost.until("Alice matched", 10000, () -> user("+8613900000002").getType() == 2);
        assertEquals(1, user("+8613600000004").getType());

        // Carol signs up: the server alerts the app, which asks for its new friends
        try (Peer carol = new Peer(AppHost.server(), "13600000004");
             Peer alice = new Peer(AppHost.server(), "13900000002")) {
            // ContactsHost.until runs no recorded service starts. This change can only come from
            // the app handling what follows the new peer's connection.
            ContactsHost.until("Carol a friend", 10000, () -> user("+8613600000004").getType() == 2);
            assertEquals(carol.vuid(), user("+8613600000004").getVoipID());
            ContactsHost.until("Carol listed", 10000, () -> ContactsHost.texts(main).contains("Carol"));

            // Alice binds an avatar: the app pulls the changed profile
            BindIconRsp rsp = BindIconRsp.parseFrom(alice.request("voip.user.bindicon", BindIconReq.newBuilder()
                    .setReqId(1).setVuid(alice.vuid()).setIcon("http://cdn.example/alice.jpg").build()));
            // The error code is checked before waiting, so a rejected bind fails here rather than
            // as a later timeout.
            assertEquals(0, rsp.getErrorCode());
            ContactsHost.until("Alice's new avatar", 10000,
                    () -> "http://cdn.example/alice.jpg".equals(user("+8613900000002").getAvatarUrl()));
        }
    }
}
