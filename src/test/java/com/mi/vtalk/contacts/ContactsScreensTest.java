/*
 * Walks three contacts-tab flows after a first upload. A partial search opens a found friend's
 * card. The phone-contacts row lists the number without an account, and its invite button starts
 * an SMS. The floating button opens the system's new-contact screen. A second test opens the card
 * of a bare number and checks that its edit entry goes straight to the add screen. Handlers for
 * SENDTO on smsto and INSERT on content are registered first so the app's implicit intents
 * resolve.
 */
package com.mi.vtalk.contacts;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.fragment.ContactDetailFragment;
import com.mi.vtalk.business.view.VoipTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Searching friends, inviting a phone contact by SMS and adding a phone contact, from the contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreensTest extends WithServer {

    @Test
    public void searchInviteAndAddFromTheContactsTab() throws Exception {
        // Registers activities that accept these intents, so the invite and add actions have
        // something to start and ContactsHost.started can find them.
        ContactsHost.installHandler(Intent.ACTION_SENDTO, "smsto", "host.sms");
        ContactsHost.installHandler(Intent.ACTION_INSERT, "content", "host.contacts");
        AppHost.server().accounts().getOrCreate("13900000002");
        PhoneBook phone = PhoneBook.install();
        phone.add("Alice", "13900000002", null);
        phone.add("Bob", "13700000003", null);
        SignIn.as("13800000001");
        MiVTalkMainActivity main = ContactsHost.mainOnContacts();
        ContactsHost.runNext(ContactsUploadService.class);
        ContactsHost.until("Alice listed", 10000, () -> ContactsHost.texts(main).contains("Alice"));

        // search, then the found friend's card
        ContactsHost.tap(main.findViewById(R.id.search_layout));
        ((EditText) main.findViewById(R.id.search_input)).setText("ali");
        ListView results = (ListView) main.findViewById(R.id.search_result_list);
        ContactsHost.until("Alice found", 10000, () -> AppHost.visibleTexts(results).contains("Alice"));
        ContactsHost.tapRow(results, "Alice");
        // contact_detail can be absent until the card is attached, hence the null check before
        // isShown.
        ContactsHost.until("Alice's card", 3000, () -> main.findViewById(R.id.contact_detail) != null
                && main.findViewById(R.id.contact_detail).isShown());
        // Back closes the card and cancel_search leaves search, returning to the friends list for
        // the next step.
        ContactsHost.tap(main.findViewById(R.id.back_image));
        ContactsHost.tap(main.findViewById(R.id.cancel_search));

        // the phone contacts row, then Bob's invite button texts him
        ContactsHost.tapText(main.getWindow().getDecorView(), main.getString(R.string.tab_show_local_user_text, 1));
        ListView local = (ListView) main.findViewById(R.id.listview);
        ContactsHost.until("Bob offered", 10000, () -> local != null && AppHost.visibleTexts(local).contains("Bob"));
        // Taps the invite button inside Bob's row, not the row itself.
        ContactsHost.tap(ContactsHost.rowOf(local, "Bob").findViewById(R.id.invite_btn));
        Intent sms = ContactsHost.started(main, Intent.ACTION_SENDTO);
        // The SMS goes to the +86 form of the number, with the app's default invite text as its
        // body.
        assertEquals("smsto:+8613700000003", sms.getDataString());
        assertEquals(main.getString(R.string.invite_phone_default), sms.getStringExtra("sms_body"));

        // the floating button of the contacts tab opens the system's new-contact screen
        main.onBackPressed();
        AppHost.idle(300);
        ContactsHost.tap(((VoipTabHost) main.findViewById(R.id.tab_host)).getFloatingActionBtn());
        Intent add = ContactsHost.started(main, Intent.ACTION_INSERT);
        assertEquals(ContactsContract.Contacts.CONTENT_URI, add.getData());
    }

    @Test
    public void editEntryOfANumberWithoutVoipAddsTheContact() throws Exception {
        ContactsHost.installHandler(Intent.ACTION_INSERT, "content", "host.contacts");
        PhoneBook.install();
        SignIn.as("13800000001");
        MiVTalkMainActivity main = ContactsHost.mainOnContacts();

        // the card of a number nobody uses VoIP with (as a call log opens it): its menu's one entry edits
        ContactDetailFragment.openContactDetailFragment(main, 0, 0, 0, "+8613700000003", 0, false);
        // The card shows the number grouped as 137 0000 0003, without the country code.
        ContactsHost.until("the card", 10000, () -> ContactsHost.texts(main).contains("137 0000 0003"));
        ContactsHost.tap(main.findViewById(R.id.contact_detail));
        ContactsHost.chooseInDialog(main.getString(R.string.contact_detail_edit));
        // The latest dialog must be closed: the edit entry has to start the add screen directly
        // rather than open a further confirmation.
        assertFalse("a blacklist confirmation", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Intent add = ContactsHost.started(main, Intent.ACTION_INSERT);
        assertEquals("+8613700000003", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }
}
