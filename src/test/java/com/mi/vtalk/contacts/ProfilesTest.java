/*
 * Drives the contacts screens of a signed-in app against the in-process server. A phone contact is
 * uploaded and only then given a server account. Opening her row from the invite list must turn
 * her stored user into a friend carrying the server's voip id. A second card, opened by voip id
 * for an account the app has never stored, must pull avatar, number and colour from the server
 * into the user table.
 */
package com.mi.vtalk.contacts;

import android.widget.ListView;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.fragment.ContactDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

import static org.junit.Assert.assertEquals;

/** Contact cards fetch profiles, by voip id for a stranger and by number for the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest extends WithServer {

    @Test
    public void cardsFetchProfilesOfStrangersAndOfPhoneContacts() throws Exception {
        Accounts accounts = AppHost.server().accounts();
        Accounts.Account frank = accounts.getOrCreate("13300000007");
        // Both profile fields are changed under the accounts object's monitor, so code
        // synchronising on it sees them together.
        synchronized (accounts) {
            frank.icon = "http://cdn.example/frank.jpg";
            frank.bgcolor = 4;
        }
        PhoneBook.install().add("Erin", "13400000006", null);
        SignIn.as("13800000001");
        MiVTalkMainActivity main = ContactsHost.mainOnContacts();
        // Runs the upload service queued by the contacts screen. The wait below polls until the
        // uploaded number shows up in the user table in its +86 form.
        ContactsHost.runNext(ContactsUploadService.class);
        ContactsHost.until("Erin uploaded", 10000, () -> UserDao.getInstance().getUserByPhoneNumber("+8613400000006") != null);

        // Erin joined without the app hearing of it: her card, opened from the phone contacts (no
        // friends yet: the invite prompt leads there), finds her
        Accounts.Account erin = accounts.getOrCreate("13400000006");
        ContactsHost.tapText(main.getWindow().getDecorView(), main.getString(R.string.tab_page_frame_invite_btn_text));
        ListView local = (ListView) main.findViewById(R.id.listview);
        ContactsHost.until("Erin offered", 10000, () -> local != null && AppHost.visibleTexts(local).contains("Erin"));
        ContactsHost.tapRow(local, "Erin");
        ContactsHost.until("Erin a friend", 10000,
                () -> UserDao.getInstance().getUserByPhoneNumber("+8613400000006").getVoipID() == erin.vuid);
        // Type 2 is the friend type, the same value GroupHost.friend gives its users.
        assertEquals(2, UserDao.getInstance().getUserByPhoneNumber("+8613400000006").getType());
        ContactsHost.tap(main.findViewById(R.id.back_image));

        // a stranger's card (as a call log or a thread opens it) asks the server for his profile
        ContactDetailFragment.openContactDetailFragment(main, frank.vuid, 0, 0, null, 0, false);
        // The card shows the number in grouped national form. Its appearance is how the wait knows
        // the server's profile has arrived and been stored.
        ContactsHost.until("Frank's card", 10000, () -> ContactsHost.texts(main).contains("133 0000 0007"));
        User f = UserDao.getInstance().getUserByVoipID(frank.vuid);
        assertEquals("http://cdn.example/frank.jpg", f.getAvatarUrl());
        assertEquals("+8613300000007", f.getPhoneNumber());
        // The server's bgcolor of 4 ends up in the user's extra data under user_color.
        assertEquals(4, f.getUserExtraData().toJSONObject().optInt("user_color"));
    }
}
