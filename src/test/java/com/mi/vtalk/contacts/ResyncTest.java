/*
 * Uploads one phone contact, then creates his server account without any alert to the app and
 * forces a reconnect. The test passes only if the resync that follows marks him a friend (type 2)
 * with the server's voip id.
 */
package com.mi.vtalk.contacts;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

import static org.junit.Assert.assertEquals;

/** A MiLink reconnect resyncs, here pulling a friend who joined while the app was away. */
@RunWith(RobolectricTestRunner.class)
public class ResyncTest extends WithServer {

    @Test
    public void reconnectPullsNewFriends() throws Exception {
        PhoneBook.install().add("Dave", "13500000005", null);
        SignIn.as("13800000001");
        ContactsHost.mainOnContacts();
        ContactsHost.runNext(ContactsUploadService.class);
        ContactsHost.until("Dave uploaded", 10000,
                () -> UserDao.getInstance().getUserByPhoneNumber("+8613500000005") != null);

        // Dave's account appears without him logging in, so no alert reaches the app
        Accounts.Account dave = AppHost.server().accounts().getOrCreate("13500000005");
        // The reconnect is the only trigger for the resync here. The wait below gives it 8 s to
        // run and store the match.
        MiLinkClientAdapter.getsInstance().forceReconnet();
        ContactsHost.until("Dave a friend", 8000,
                () -> UserDao.getInstance().getUserByPhoneNumber("+8613500000005").getType() == 2);
        assertEquals(dave.vuid, UserDao.getInstance().getUserByPhoneNumber("+8613500000005").getVoipID());
    }
}
