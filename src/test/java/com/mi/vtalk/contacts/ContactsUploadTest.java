/*
 * Checks the first upload and a later update of the address book. Numbers written in mixed formats
 * must reach the server normalized to +86 form. The number with an account becomes a friend with
 * its vuid and company, and the other number is stored but only counted in the phone-contacts row.
 * After a rename and a delete, a second run of the upload service must update the server's book
 * and the local table to match.
 */
package com.mi.vtalk.contacts;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.business.database.pojo.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The address book is uploaded (first by the sync after MiLink connects), matched and listed. */
@RunWith(RobolectricTestRunner.class)
public class ContactsUploadTest extends WithServer {

    /**
     * The copy is taken under the accounts lock, so the later comparison sees one consistent
     * snapshot.
     */
    private static Map<String, String> book(Accounts.Account a) {
        synchronized (AppHost.server().accounts()) {
            return new HashMap<>(a.contacts);
        }
    }

    @Test
    public void addressBookIsMatchedIntoFriendsAndFollowsItsChanges() throws Exception {
        Accounts.Account alice = AppHost.server().accounts().getOrCreate("13900000002");
        PhoneBook phone = PhoneBook.install();
        // Numbers written with spaces, and with a 0086 prefix and dashes. The expected map below
        // requires both to arrive as +86 followed by the eleven digits.
        long aliceId = phone.add("Alice", "139 0000 0002", "ACME");
        long bobId = phone.add("Bob", "0086 137-0000-0003", null);
        Accounts.Account me = SignIn.as("13800000001");
        MiVTalkMainActivity main = ContactsHost.mainOnContacts();

        // the sync after MiLink logged in starts the first upload
        ContactsHost.runNext(ContactsUploadService.class);
        ContactsHost.until("Alice in the friends list", 10000, () -> ContactsHost.texts(main).contains("Alice"));
        Map<String, String> expected = new HashMap<>();
        expected.put("+8613900000002", "Alice");
        expected.put("+8613700000003", "Bob");
        assertEquals(expected, book(me));
        User a = UserDao.getInstance().getUserByPhoneNumber("+8613900000002");
        assertEquals(alice.vuid, a.getVoipID());
        assertEquals(2, a.getType());
        assertEquals("ACME", a.getCompany());
        // The number without an account is stored with type 1 and only counted in the
        // phone-contacts row, never shown by name.
        assertEquals(1, UserDao.getInstance().getUserByPhoneNumber("+8613700000003").getType());
        String texts = ContactsHost.texts(main);
        assertFalse(texts, texts.contains("Bob"));
        assertTrue(texts, texts.contains(main.getString(R.string.tab_show_local_user_text, 1)));

        // a renamed and a deleted contact: the contacts observer starts an update
        phone.rename(aliceId, "Alice Liddell");
        phone.delete(bobId);
        ContactsHost.runNext(ContactsUploadService.class);
        ContactsHost.until("the deleted contact gone", 10000,
                () -> UserDao.getInstance().getUserByPhoneNumber("+8613700000003") == null);
        expected.remove("+8613700000003");
        expected.put("+8613900000002", "Alice Liddell");
        assertEquals(expected, book(me));
        ContactsHost.until("the new name listed", 10000, () -> ContactsHost.texts(main).contains("Alice Liddell"));
        // Renaming keeps the friend matched with type 2.
        assertEquals(2, UserDao.getInstance().getUserByPhoneNumber("+8613900000002").getType());
        assertNull(UserDao.getInstance().getUserByPhoneNumber("+8613700000003"));
    }
}
