/*
 * Stores the avatar URL of each voip id in the avatar table of the user database and keeps
 * AvatarDataCache in step. Users and group members become AvatarData rows, which are written
 * through the base bulkInsert; the cache then gets the same list. getAllAvatarData reads the whole
 * table back.
 */
package com.mi.vtalk.business.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mi.vtalk.business.cache.AvatarDataCache;
import com.mi.vtalk.business.database.pojo.AvatarData;
import com.mi.vtalk.business.database.pojo.GroupMember;
import com.mi.vtalk.business.database.pojo.User;

import java.util.ArrayList;
import java.util.List;

/**
 * One avatar URL per voip id, gathered from users and group members, mirrored into
 * AvatarDataCache. A row is replaced by voip_id.
 */
public class AvatarDataDao extends AbstractDaoImpl {

    public static final String[] FULL_PROJECTION = { "_id", "voip_id", "avatar_url" };

    private static AvatarDataDao sInstance = new AvatarDataDao();

    public static AvatarDataDao getInstance() {
        return sInstance;
    }

    private AvatarDataDao() {
    }

    @Override
    public String getTableName() {
        return UserDbOpenHelper.getAvatarDataTableName();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return UserDbOpenHelper.getInstance().getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return UserDbOpenHelper.getInstance().getReadableDatabase();
    }

    /** Users without a voip id are skipped. */
    public int bulkInsertByUserList(List<User> users) {
        ArrayList<AvatarData> list = new ArrayList<AvatarData>();
        if (users != null) {
            for (User u : users) {
                if (u != null && u.getVoipID() > 0) {
                    list.add(new AvatarData(u.getVoipID(), u.getAvatarUrl()));
                }
            }
        }
        return bulkInsertAvatarData(list);
    }

    public int bulkInsertByGroupMemberList(List<GroupMember> members) {
        ArrayList<User> users = new ArrayList<User>();
        if (members != null) {
            // Group members are users, so they go through the same voip id filter.
            users.addAll(members);
        }
        return bulkInsertByUserList(users);
    }

    private int bulkInsertAvatarData(ArrayList<AvatarData> list) {
        // An empty list touches neither the table nor the cache.
        if (list.isEmpty()) {
            return 0;
        }
        int count = bulkInsert(list);
        // The cache gets the whole list after the insert, whatever count came back, so rows that
        // failed to store still reach it.
        AvatarDataCache.getInstance().onAvatarDataUpdated(list);
        return count;
    }

    public ArrayList<AvatarData> getAllAvatarData() {
        ArrayList<AvatarData> list = new ArrayList<AvatarData>();
        Cursor c = null;
        try {
            // No selection and no order, so every row comes back in the table's own order.
            c = query(FULL_PROJECTION, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    list.add(new AvatarData(c));
                } while (c.moveToNext());
            }
        } finally {
            // Closed in finally, so an exception while reading rows does not leak the cursor.
            if (c != null) {
                c.close();
            }
        }
        return list;
    }
}
