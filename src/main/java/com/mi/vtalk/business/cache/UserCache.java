/*
 * Holds every stored user with a voip id in memory, keyed by voip id, next to per-type counts that
 * UserDao computes. loadAll fills the map from the table, and the onUser* callbacks patch it. Each
 * of these paths ends in onChanged, which re-reads the counts and posts a UserCacheChangeEvent
 * with code 0. Lookups read through to UserDao on a miss, getUserByVoipIdAndNew also creates
 * strangers for unknown ids, and compareUser gives the contact-list order.
 */
package com.mi.vtalk.business.cache;

import android.text.TextUtils;
import android.util.Pair;

import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.pinyin.PinyinUtils;

import de.greenrobot.event.EventBus;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Users by voip id. UserDao tells it every change; users without a voip id are not kept.
 * User types: 0 stranger, 1 local contact, 2 friend (matched contact); the 0x400 bit marks a
 * blacklisted one (1024, 1025, 1026).
 */
public class UserCache {

    private static UserCache sInstance = new UserCache();

    private final ConcurrentHashMap<Long, User> mUsers = new ConcurrentHashMap<Long, User>();

    /**
     * Replaced as a whole by onChanged rather than edited in place. It is volatile so readers see
     * the new map at once.
     */
    private volatile Map<Integer, Integer> mCountByType = new ConcurrentHashMap<Integer, Integer>();

    public static UserCache getInstance() {
        return sInstance;
    }

    private UserCache() {
    }

    void loadAll() {
        ArrayList<User> users = UserDao.getInstance().getAllUsers();
        if (users != null) {
            for (User u : users) {
                put(u);
            }
        }
        onChanged();
    }

    private void put(User u) {
        // This is the only way into the map. Null users and voip ids of 0 or less are dropped,
        // which also keeps a null result of a table read out of it.
        if (u != null && u.getVoipID() > 0) {
            mUsers.put(u.getVoipID(), u);
        }
    }

    private void onChanged() {
        // The counts are re-queried from the table on every change rather than derived from
        // mUsers.
        mCountByType = UserDao.getInstance().getUserCountMergeByLocalContactId();
        EventBus.getDefault().post(new VtalkEvent.UserCacheChangeEvent(0));
    }

    public User getUserByVoipIdOnlyInCache(long vuid) {
        return mUsers.get(vuid);
    }

    /** Reads the table when the user is not cached; null when it is not stored either. */
    public User getUserByVoipId(long vuid) {
        User u = mUsers.get(vuid);
        // Ids of 0 or less never reach the table.
        if (u == null && vuid > 0) {
            u = UserDao.getInstance().getUserByVoipID(vuid);
            put(u);
        }
        return u;
    }

    /**
     * Never null: an unknown voip id gives a new stranger, stored when its phone number is known.
     */
    public User getUserByVoipIdAndNew(long vuid, String phoneNumber) {
        return getUserByVoipIdAndNew(vuid, phoneNumber, "");
    }

    /** As above; a new stranger gets avatarUrl. */
    public User getUserByVoipIdAndNew(long vuid, String phoneNumber, String avatarUrl) {
        User u = getUserByVoipId(vuid);
        if (u == null) {
            u = new User();
            u.setVoipID(vuid);
            u.setType(0);
            u.setAvatarUrl(avatarUrl);
            // Without a phone number the stranger is never written to the table and is kept only
            // in memory, provided its id is positive.
            if (!TextUtils.isEmpty(phoneNumber)) {
                u.setPhoneNumberAndPhoneNumberSha1(phoneNumber);
                u.setName(phoneNumber);
                UserDao.getInstance().insert(u);
            }
            put(u);
        }
        return u;
    }

    public ArrayList<User> getAllUserOfType(Collection<Integer> types) {
        ArrayList<User> result = new ArrayList<User>();
        for (User u : mUsers.values()) {
            // Matches the full type value, so a blacklisted stranger (1024) does not count as a
            // plain stranger (0).
            if (types.contains(u.getType())) {
                result.add(u);
            }
        }
        return result;
    }

    /** Friends: users matched from the contacts (type 2). */
    public ArrayList<User> getAllFirendUser() {
        ArrayList<Integer> types = new ArrayList<Integer>();
        types.add(2);
        return getAllUserOfType(types);
    }

    public ArrayList<User> getAllStrangerUser() {
        ArrayList<Integer> types = new ArrayList<Integer>();
        types.add(0);
        // Strangers include blacklisted ones, which are type 0 with the 0x400 bit set.
        types.add(1024);
        return getAllUserOfType(types);
    }

    /** Users of the type, local contacts merged by contact id (see UserDao). */
    public int getCountByType(int type) {
        Integer count = mCountByType.get(type);
        return count != null ? count : 0;
    }

    public void onUserAdded(List<User> users) {
        if (users != null && !users.isEmpty()) {
            for (User u : users) {
                put(u);
            }
            onChanged();
        }
    }

    public void onUserUpdated(List<User> users) {
        if (users != null && !users.isEmpty()) {
            for (User u : users) {
                put(u);
            }
            onChanged();
        }
    }

    /** Each pair is (phone number, voip id). */
    public void onUserDeleted(List<Pair<String, Long>> items) {
        if (items != null && !items.isEmpty()) {
            for (Pair<String, Long> item : items) {
                if (item.second != null) {
                    // Removes by voip id only; the phone number half of the pair is not used here.
                    mUsers.remove(item.second);
                }
            }
            onChanged();
        }
    }

    /**
     * Contact list order: by the first letter of the display name ('#' and other non-letters
     * last), then by the name itself.
     */
    public static int compareUser(User lhs, User rhs) {
        String n1 = lhs.getDisplayName();
        String n2 = rhs.getDisplayName();
        char c1 = Character.toUpperCase(PinyinUtils.getFirstLetterByName(n1));
        char c2 = Character.toUpperCase(PinyinUtils.getFirstLetterByName(n2));
        boolean l1 = c1 >= 'A' && c1 <= 'Z';
        boolean l2 = c2 >= 'A' && c2 <= 'Z';
        // Names whose first letter is A to Z come before all others, so "Bob" against "#12" gives
        // -1.
        if (l1 != l2) {
            return l1 ? -1 : 1;
        }
        if (c1 != c2) {
            return c1 < c2 ? -1 : 1;
        }
        // When both names share a first letter, a Collator for Locale.CHINA orders the full names.
        return Collator.getInstance(Locale.CHINA).compare(n1, n2);
    }
}
