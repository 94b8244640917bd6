package com.mi.vtalk.contacts;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.preference.BlackListPreference;
import com.mi.vtalk.user.BlackListManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The blocked list is fetched page by page after a watermark; a refused block changes nothing. */
@RunWith(RobolectricTestRunner.class)
public class BlackListPagingTest extends WithServer {

    private static int blockedUsers() {
        int n = 0;
        if (UserDao.getInstance().getAllUsers() != null) {
            for (User u : UserDao.getInstance().getAllUsers()) {
                n += (u.getType() & 0x400) != 0 ? 1 : 0;
            }
        }
        return n;
    }

    /** 21 accounts that I blocked before, one at a time from t on; returns t. */
    private static long blockedBefore() {
        Accounts accounts = AppHost.server().accounts();
        Accounts.Account me = accounts.getOrCreate("13800000001");
        long t = System.currentTimeMillis() - 100000;
        for (int i = 0; i < 21; i++) {
            Accounts.Account other = accounts.getOrCreate("131000000" + (10 + i));
            synchronized (accounts) {
                me.blacklist.put(other.vuid, t + i);
            }
        }
        return t;
    }

    @Test
    public void blockedListPagesThroughAndRefusedBlockKeepsState() throws Exception {
        long t = blockedBefore();
        SignIn.as("13800000001");
        MiVTalkMainActivity main = ContactsHost.mainOnContacts();
        String blockedRow = main.getString(R.string.tab_page_frame_show_black_list, 21);
        ContactsHost.until("the blocked row", 10000, () -> ContactsHost.texts(main).contains(blockedRow));

        // the server pages 20 at a time: the list asks again while it has more
        ContactsHost.tapText(main.getWindow().getDecorView(), blockedRow);
        ContactsHost.until("all blocked users fetched", 10000, () -> blockedUsers() == 21);
        assertEquals(t + 20, BlackListPreference.getUnreadThreadWL());

        // blocking an unknown account is refused: size and watermark stay
        assertFalse(BlackListManager.getInstance().addBlackListSync(Collections.singletonList(424242L)));
        assertEquals(21, BlackListPreference.getBlackListSize());
        assertEquals(t + 20, BlackListPreference.getUnreadThreadWL());
        assertFalse(BlackListManager.getInstance().getBlackListSync());
    }

    @Test
    public void blockingBeforeTheListIsFetchedLosesNoPage() throws Exception {
        blockedBefore();
        Accounts.Account newer = AppHost.server().accounts().getOrCreate("13100000099");
        SignIn.as("13800000001");
        assertTrue(BlackListManager.getInstance().addBlackListSync(Collections.singletonList(newer.vuid)));
        MiVTalkMainActivity main = ContactsHost.mainOnContacts();
        String blockedRow = main.getString(R.string.tab_page_frame_show_black_list, 22);
        ContactsHost.until("the blocked row", 10000, () -> ContactsHost.texts(main).contains(blockedRow));

        ContactsHost.tapText(main.getWindow().getDecorView(), blockedRow);
        ContactsHost.until("the older pages and the new block fetched", 10000, () -> blockedUsers() == 22);
    }
}
