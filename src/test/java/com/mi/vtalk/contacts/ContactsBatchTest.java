package com.mi.vtalk.contacts;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.database.UserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

import static org.junit.Assert.assertEquals;

/** J18's batching: a book of more than 500 numbers goes up in requests of 500, each tracked to its answer. */
@RunWith(RobolectricTestRunner.class)
public class ContactsBatchTest extends WithServer {

    @Test
    public void largeBookIsUploadedInBatches() throws Exception {
        Accounts.Account friend = AppHost.server().accounts().getOrCreate("13900000002");
        PhoneBook phone = PhoneBook.install();
        for (int i = 0; i < 500; i++) {
            phone.add("Contact " + i, String.valueOf(15000000000L + i), null);
        }
        phone.add("Alice", "13900000002", null);
        Accounts.Account me = SignIn.as("13800000001");
        ContactsHost.mainOnContacts();
        ContactsHost.runNext(ContactsUploadService.class);
        ContactsHost.until("all 501 stored", 10000, () -> UserDao.getInstance().getAllUsers() != null
                && UserDao.getInstance().getAllUsers().size() == 501);
        synchronized (AppHost.server().accounts()) {
            assertEquals(501, me.contacts.size());
        }
        ContactsHost.until("Alice matched", 10000,
                () -> UserDao.getInstance().getUserByPhoneNumber("+8613900000002").getVoipID() == friend.vuid);
        assertEquals(1, UserDao.getInstance().getUserByPhoneNumber("+8615000000000").getType());
    }
}
