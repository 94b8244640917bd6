/*
 * Checks that a book of 501 numbers is uploaded in requests of at most 500. recordUploads puts a
 * recording command family in front of the server's others; it notes each upload request's contact
 * count and then forwards the request to RelationCommands, so the app still gets real answers. The
 * test then compares the recorded sizes, the server's stored book and the local user table.
 */
package com.mi.vtalk.contacts;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.proto.UploadContactsProto.UploadContactsReq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Accounts;
import standin.Commands;
import standin.RelationCommands;
import standin.Server;
import standin.Session;

import static org.junit.Assert.assertEquals;

/** A book of more than 500 numbers goes up in requests of 500, each tracked to its answer. */
@RunWith(RobolectricTestRunner.class)
public class ContactsBatchTest extends WithServer {

    /** The number of contacts in each upload request the server answers, in order. */
    @SuppressWarnings("unchecked")
    private static List<Integer> recordUploads() throws Exception {
        // Copy-on-write because the handler may add from a thread other than the test's, which
        // reads the list at the end.
        List<Integer> sizes = new CopyOnWriteArrayList<>();
        Server server = AppHost.server();
        RelationCommands relation = server.family(RelationCommands.class);
        // Server's private mCommands list is read through reflection. It is then replaced by a
        // copy that has the recorder at index 0, ahead of the existing families.
        Field f = Server.class.getDeclaredField("mCommands");
        f.setAccessible(true);
        List<Commands> families = new CopyOnWriteArrayList<>((List<Commands>) f.get(server));
        families.add(0, new Commands() {
            @Override
            public boolean accepts(String cmd) {
                return cmd.equals("voip.relation.uploadcontacts");
            }

            @Override
            public byte[] handle(Session from, String cmd, byte[] data) throws Exception {
                sizes.add(UploadContactsReq.parseFrom(data).getContactsCount());
                // Only the count is kept. The request itself is handled by the relation family, so
                // the app receives the same answer it would without the recorder.
                return relation.handle(from, cmd, data);
            }
        });
        f.set(server, families);
        return sizes;
    }

    @Test
    public void largeBookIsUploadedInBatches() throws Exception {
        List<Integer> uploads = recordUploads();
        Accounts.Account friend = AppHost.server().accounts().getOrCreate("13900000002");
        PhoneBook phone = PhoneBook.install();
        // 500 numbers from 15000000000 to 15000000499 with no account, plus Alice, make 501. That
        // is one more than a batch, so a second request carrying 1 contact is needed.
        for (int i = 0; i < 500; i++) {
            phone.add("Contact " + i, String.valueOf(15000000000L + i), null);
        }
        phone.add("Alice", "13900000002", null);
        Accounts.Account me = SignIn.as("13800000001");
        ContactsHost.mainOnContacts();
        ContactsHost.runNext(ContactsUploadService.class);
        // getAllUsers is checked for null before its size is read, since the table can still be
        // unfilled when polling starts.
        ContactsHost.until("all 501 stored", 10000, () -> UserDao.getInstance().getAllUsers() != null
                && UserDao.getInstance().getAllUsers().size() == 501);
        synchronized (AppHost.server().accounts()) {
            assertEquals(501, me.contacts.size());
        }
        ContactsHost.until("Alice matched", 10000,
                () -> UserDao.getInstance().getUserByPhoneNumber("+8613900000002").getVoipID() == friend.vuid);
        // The first generated number has no account, so its stored type stays 1, the same as the
        // other unmatched contacts in this package.
        assertEquals(1, UserDao.getInstance().getUserByPhoneNumber("+8615000000000").getType());
        // the first upload clears the server's book, then the numbers go up 500, then 1
        assertEquals(Arrays.asList(0, 500, 1), uploads);
    }
}
