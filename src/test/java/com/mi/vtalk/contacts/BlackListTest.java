/*
 * Drives the friends screens from a matched contact through a block and back. The phone-book
 * number is uploaded and matched, the friend is blocked from her card, and she is reached again
 * through the blocked row of the friends list. She is then unblocked from the blocked list's card.
 * Each wait checks two things together: the server account's blacklist and the type UserDao stores
 * locally, so the screens and both data stores have to agree before the test moves on.
 */
package com.mi.vtalk.contacts;

import android.view.View;
import android.widget.ListView;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.database.UserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The contact card, the friends list's blocked row and the blocked list: block a friend, list, unblock. */
@RunWith(RobolectricTestRunner.class)
public class BlackListTest extends WithServer {

    /**
     * Reads the map while holding the accounts object's monitor, the same lock the other tests
     * take when they read or change account fields.
     */
    private static boolean blocked(Accounts.Account me, Accounts.Account other) {
        synchronized (AppHost.server().accounts()) {
            return me.blacklist.containsKey(other.vuid);
        }
    }

    /**
     * Looks the contact up by the +86 form of the eleven digits put in the phone book. It
     * dereferences the result, so it is only called once a row for that number exists.
     */
    private static int type() {
        return UserDao.getInstance().getUserByPhoneNumber("+8613900000002").getType();
    }

    @Test
    public void blockFromCardThenUnblockFromBlockedList() throws Exception {
        Accounts.Account alice = AppHost.server().accounts().getOrCreate("13900000002");
        PhoneBook.install().add("Alice", "13900000002", null);
        Accounts.Account me = SignIn.as("13800000001");
        MiVTalkMainActivity main = ContactsHost.mainOnContacts();
        // The app's start of the upload service is only recorded, so it is run here. Without this
        // step nothing reaches the server and the name never appears.
        ContactsHost.runNext(ContactsUploadService.class);
        ContactsHost.until("Alice listed", 10000, () -> ContactsHost.texts(main).contains("Alice"));

        // the card: menu, Block, confirm
        ContactsHost.tapRow((ListView) main.findViewById(R.id.contact_list), "Alice");
        View card = main.findViewById(R.id.contact_detail);
        ContactsHost.until("the card", 3000, () -> card.isShown() && ContactsHost.texts(main).contains("Alice"));
        ContactsHost.tap(card);
        ContactsHost.chooseInDialog(main.getString(R.string.contact_detail_add_to_black));
        ContactsHost.confirmDialog();
        // The block only counts once both sides show it: the server blacklist holds her vuid and
        // the local type reads 1026.
        ContactsHost.until("Alice blocked", 10000, () -> blocked(me, alice) && type() == 1026);
        ContactsHost.until("the blocked tip", 3000, () -> main.findViewById(R.id.contact_detail_blacklist_tip).isShown());

        // back on the friends list Alice has gone and the blocked row leads to her
        ContactsHost.tap(main.findViewById(R.id.back_image));
        // The row text is formatted with a count of 1, the single blocked contact. It has to
        // change if more blocked contacts are set up.
        String blockedRow = main.getString(R.string.tab_page_frame_show_black_list, 1);
        ContactsHost.until("the blocked row", 10000, () -> ContactsHost.texts(main).contains(blockedRow));
        assertFalse(ContactsHost.texts(main).contains("Alice"));
        // tapText climbs from the matching text to the nearest clickable ancestor, so the label
        // itself need not take clicks.
        ContactsHost.tapText(main.getWindow().getDecorView(), blockedRow);
        ContactsHost.until("Alice in the blocked list", 10000, () -> ContactsHost.texts(main).contains("Alice"));

        // her card from there: Unblock returns to the blocked list
        ContactsHost.tapRow((ListView) main.findViewById(R.id.contact_list_vt), "Alice");
        ContactsHost.until("the card", 3000, () -> main.findViewById(R.id.contact_detail).isShown());
        ContactsHost.tap(main.findViewById(R.id.contact_detail));
        ContactsHost.chooseInDialog(main.getString(R.string.contact_detail_remove_from_black));
        // Unblocking must both empty the server entry and bring the stored type back to 2, the
        // value matched friends carry in the other tests of this package.
        ContactsHost.until("Alice unblocked", 10000, () -> !blocked(me, alice) && type() == 2);
        ContactsHost.until("back on the blocked list", 3000, () -> main.findViewById(R.id.contact_list_vt).isShown());
        assertEquals(2, type());
        assertTrue(me.blacklist.isEmpty());
    }
}
