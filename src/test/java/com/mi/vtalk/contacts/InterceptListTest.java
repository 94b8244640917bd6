package com.mi.vtalk.contacts;

import android.view.View;
import android.widget.ListView;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.R;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.proto.SignalProto.AccountType;
import com.mi.vtalk.proto.SignalProto.SignalAction;
import com.mi.vtalk.proto.SignalProto.SignalRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

import static org.junit.Assert.assertEquals;

/** A blocked friend's call is listed under rejected calls, and can be unblocked from there. */
@RunWith(RobolectricTestRunner.class)
public class InterceptListTest extends WithServer {

    private static int type() {
        return type("+8613200000008");
    }

    private static int type(String phone) {
        return UserDao.getInstance().getUserByPhoneNumber(phone).getType();
    }

    @Test
    public void blockedCallerIsListedAndUnblocked() throws Exception {
        Accounts accounts = AppHost.server().accounts();
        Accounts.Account me = accounts.getOrCreate("13800000001");
        Accounts.Account mallory = accounts.getOrCreate("13200000008");
        synchronized (accounts) {
            me.blacklist.put(mallory.vuid, System.currentTimeMillis());
        }
        accounts.getOrCreate("13200000009");
        PhoneBook book = PhoneBook.install();
        // Mallory's second number is a friend that is not blocked
        book.addNumber(book.add("Mallory", "13200000008", null), "Mallory", "13200000009");
        SignIn.as("13800000001");
        MiVTalkMainActivity main = ContactsHost.mainOnContacts();
        ContactsHost.runNext(ContactsUploadService.class);
        ContactsHost.until("Mallory matched as blocked", 10000,
                () -> UserDao.getInstance().getUserByPhoneNumber("+8613200000008") != null && type() == 1026);
        ContactsHost.until("her second number matched as a friend", 10000,
                () -> UserDao.getInstance().getUserByPhoneNumber("+8613200000009") != null && type("+8613200000009") == 2);

        try (Peer caller = new Peer(AppHost.server(), "13200000008")) {
            caller.request("voip.signal.invite", SignalRequest.newBuilder().setAction(SignalAction.INVITE)
                    .setFromVuid(mallory.vuid).setFromId(mallory.phone).setFromAccountType(AccountType.VUID)
                    .setToId(String.valueOf(me.vuid)).setToAccountType(AccountType.VUID)
                    .setSignalSeq("s1").setMode(2).build());
        }

        // Me tab, settings, rejected calls
        main.changeCurrentTab(2);
        AppHost.idle(300);
        ContactsHost.tap(main.findViewById(R.id.settings));
        ContactsHost.tap(main.findViewById(R.id.view_privacy_settings_rejected_calls_btn));
        ListView list = (ListView) main.findViewById(R.id.contact_list_vt);
        ContactsHost.until("Mallory's call listed", 10000, () -> list != null && AppHost.visibleTexts(list).contains("Mallory"));

        View row = ContactsHost.rowOf(list, "Mallory");
        int pos = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
        ContactsHost.chooseInDialog(main.getString(R.string.str_remove_from_intercept_list));
        ContactsHost.until("Mallory unblocked", 10000, () -> type() == 2);
        assertEquals(2, type("+8613200000009"));
        synchronized (accounts) {
            assertEquals(0, me.blacklist.size());
        }
    }
}
