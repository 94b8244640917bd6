/*
 * Keeps contact users in an SQLite table and keeps the in-memory UserCache, the SearchUserDao
 * index and AvatarDataDao in step with every change made through it. The overridden delete, update
 * and bulkInsert each read the affected rows first, write, and then pass the resulting User
 * objects to those three stores. The two server-match methods merge response contacts into
 * existing rows keyed by phone_number_sha1, inside one transaction, and then notify listeners and
 * the same stores. The read helpers build User objects from cursors that use FULL_PROJECTION, and
 * everything goes through the single instance returned by getInstance.
 */
package com.mi.vtalk.business.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.utils.AvatarUtils;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.proto.UploadContactsProto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class UserDao extends AbstractDaoImpl {
    /**
     * Column list that every full-row query here requests before building a User from the cursor,
     * so a column the User needs must be listed here too.
     */
    public static final String[] FULL_PROJECTION = new String[]{
            "_id",
            "voip_id",
            "type",
            "avatar_url",
            "name",
            "sex",
            "local_contact_version",
            "phone_number_sha1",
            "local_contact_id",
            "extra_data",
            "phone_number",
            "recent_contact_time",
            "company",
            "phone_number_type"

    };

    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance always
     * returns this one object.
     */
    private static UserDao sInstance = new UserDao();

    private UserDao() {

    }

    public static UserDao getInstance() {
        return sInstance;
    }

    @Override
    public String getTableName() {
        return UserDbOpenHelper.getUserTableName();
    }

    /**
     * Both database handles come from the shared UserDbOpenHelper. The batch methods below write
     * through the handle directly, which bypasses the overridden update and delete, so they notify
     * the caches and listeners themselves.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        return UserDbOpenHelper.getInstance().getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return UserDbOpenHelper.getInstance().getReadableDatabase();
    }

    // Doubles single quotes so the values can be embedded in quoted SQL literals.
    private static ArrayList<String> escapeQuotes(Collection<String> values) {
        ArrayList<String> escaped = new ArrayList<String>();
        for (String value : values) {
            // Nulls pass through unchanged. For example, O'Neil becomes O''Neil, so inside '...'
            // the quote is read as a literal and does not end the string.
            escaped.add(value == null ? null : value.replace("'", "''"));
        }
        return escaped;
    }

    /**
     * Deletes the matching rows and then removes them from UserCache and from the search index.
     * The cache and index are only touched when at least one row was really deleted.
     */
    @Override
    protected int delete(String selection, String[] selectionArgs) {
        int rows = 0;
        ArrayList<Pair<String, Long>> deleteItems = new ArrayList<Pair<String, Long>>();
        ArrayList<String> deletePns = new ArrayList<String>();
        Cursor c = null;
        try {
            // The rows are read before the delete because afterwards their voip id and phone
            // number could no longer be queried for the cache and search-index cleanup.
            c = super.query(new String[]{
                    "voip_id",
                    "phone_number"
            }, selection, selectionArgs, null);
            if (c != null && c.moveToFirst()) {
                do {
                    // Column 1 is phone_number and column 0 is voip_id, so each pair holds the
                    // phone number first and the voip id second.
                    deleteItems.add(new Pair(c.getString(1), c.getLong(0)));
                    deletePns.add(c.getString(1));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        rows = super.delete(selection, selectionArgs);

        if (rows > 0) {
            UserCache.getInstance().onUserDeleted(deleteItems);
            SearchUserDao.getInstance().delete(deletePns);
        }
        return rows;
    }

    /**
     * Updates the matching rows and then pushes the new state to UserCache, the search index and
     * the avatar store. It does this without reading the rows a second time.
     */
    @Override
    protected int update(ContentValues values, String selection, String[] selectionArgs) {
        ArrayList<User> beUpdatedUsers = new ArrayList<User>();
        Cursor c = null;
        try {
            // The snapshot is taken with the same selection before the write. It still finds the
            // rows even when values change a column that the selection filters on.
            c = query(FULL_PROJECTION, selection, selectionArgs, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    beUpdatedUsers.add(new User(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        int ret = super.update(values, selection, selectionArgs);

        if (ret > 0) {
            for (User r : beUpdatedUsers) {
                // Applies the same ContentValues to each in-memory copy, so the objects match what
                // was written without another query.
                r.updateByContentValues(values);
            }
            UserCache.getInstance().onUserUpdated(beUpdatedUsers);
            SearchUserDao.getInstance().bulkInsertByUserList(beUpdatedUsers);
            AvatarDataDao.getInstance().bulkInsertByUserList(beUpdatedUsers);
        }
        return ret;
    }

    /**
     * Upserts rows keyed by phone_number: rows whose number already exists are merged and updated,
     * and the others are inserted. The return value counts both. For example, with numbers A and B
     * where only A exists, A is updated and B is inserted, and 2 is returned. Null or empty input
     * returns 0 and has no side effects.
     */
    @Override
    protected int bulkInsert(ContentValues[] cvsArray, List<Object> refList) {
        int ret = 0;

        if (cvsArray != null && cvsArray.length > 0) {
            SQLiteDatabase db = getWritableDatabase();

            HashMap<String, Long> uriMap = new HashMap<String, Long>();
            ArrayList<User> beUpdatedUsers = new ArrayList<User>();
            ArrayList<User> beInsertedUsers = new ArrayList<User>();

            HashMap<String, ContentValues> cvsMap = new HashMap<String, ContentValues>();
            ArrayList<ContentValues> beUpdatedCvss = new ArrayList<ContentValues>();

            // If two entries share a phone number, the later one replaces the earlier one in the
            // map, so only one of them is written.
            for (ContentValues values : cvsArray) {
                cvsMap.put(values.getAsString("phone_number"), values);
            }

            // Builds phone_number IN ('a','b',...) from the escaped keys, so all existing rows are
            // found with a single query.
            StringBuilder selection = new StringBuilder();
            selection.append("phone_number");
            selection.append(" IN ('");
            selection.append(StringUtils.join(escapeQuotes(cvsMap.keySet()), "','"));
            selection.append("')");

            Cursor c = null;
            try {
                c = db.query(getTableName(), FULL_PROJECTION, selection.toString(), null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        User r = new User(c);
                        // Removing the matched entry from cvsMap leaves only numbers that have no
                        // row yet; those become the inserts below.
                        ContentValues cvs = cvsMap.remove(r.getPhoneNumber());
                        if (null == cvs) {
                            VoipLog.d("user bulkInsert", "map.remove发现空指针异常！！！");
                        } else {
                            // The new values are laid over the stored row, so columns missing from
                            // the incoming ContentValues keep their stored values instead of being
                            // cleared.
                            r.updateByContentValues(cvs);
                            beUpdatedUsers.add(r);
                            beUpdatedCvss.add(r.toContentValues());
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            Collection<ContentValues> beInsertedCvss = cvsMap.values();

            // The updates and inserts share one transaction. Each row's SQLException is caught and
            // logged, so one bad row is skipped while the rest still commit.
            db.beginTransaction();
            try {
                for (ContentValues cvs : beUpdatedCvss) {
                    if (cvs != null) {
                        final String phNum = cvs.getAsString("phone_number");
                        try {
                            // db.update returns the number of affected rows, so ret only grows
                            // when the number was really found.
                            long id = db.update(getTableName(), cvs, "phone_number = ?", new String[]{phNum});
                            if (id > 0) {
                                ret++;
                            }
                        } catch (SQLException e) {
                            VoipLog.e(e);
                        }
                    }
                }

                for (ContentValues cvs : beInsertedCvss) {
                    if (cvs != null) {
                        final String phNum = cvs.getAsString("phone_number");
                        try {
                            // SQLiteDatabase.insert returns -1 on failure. That id is still
                            // recorded in uriMap, but the user is counted and cached only when the
                            // id is positive.
                            long id = db.insert(getTableName(), null, cvs);
                            if (id > 0) {
                                User r = new User();
                                r.updateByContentValues(cvs);
                                beInsertedUsers.add(r);
                                ret++;
                            }
                            uriMap.put(phNum, id);
                        } catch (SQLException e) {
                            VoipLog.e(e);
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }

            VoipLog.v(String.format("bulkInsert() update %s users", beUpdatedCvss.size()));
            VoipLog.v(String.format("bulkInsert() insert %s users", ret));

            // The caller gets back a map from each inserted phone number to its new row id, or to
            // -1 if that insert failed.
            if (refList != null) {
                refList.add(uriMap);

            }

            // The caches are notified only after the transaction has ended, so they never see rows
            // that a rollback could remove.
            notifyDatabaseDataChangeListeners(4, null);
            UserCache.getInstance().onUserAdded(beInsertedUsers);
            UserCache.getInstance().onUserUpdated(beUpdatedUsers);
            // The search index and avatar store take inserted and updated users as one list.
            ArrayList<User> mergerUserList = new ArrayList<User>();
            mergerUserList.addAll(beInsertedUsers);
            mergerUserList.addAll(beUpdatedUsers);
            SearchUserDao.getInstance().bulkInsertByUserList(mergerUserList);
            AvatarDataDao.getInstance().bulkInsertByUserList(mergerUserList);
        }

        return ret;
    }

    /**
     * Merges profile data from a server response into existing rows whose phone_number_sha1 equals
     * a contact's getPns() value. Response contacts with no matching row are ignored. It returns
     * the number of rows the update touched.
     */
    public int updateUserProfileAfterServerMatch(List<UploadContactsProto.UpdateUserProfileRsp.Contact> rspContactList) {
        VoipLog.d("cardcolor", "UserDao updateUserProfileAfterServerMatch");
        int ret = 0;
        if (rspContactList != null && rspContactList.size() > 0) {
            HashMap<String, UploadContactsProto.UpdateUserProfileRsp.Contact> protoMap = new HashMap<String, UploadContactsProto.UpdateUserProfileRsp.Contact>();
            ArrayList<ContentValues> beUpdatedCvss = new ArrayList<ContentValues>();
            ArrayList<User> updateUsers = new ArrayList<User>();

            for (UploadContactsProto.UpdateUserProfileRsp.Contact contact : rspContactList) {
                // Null contacts and contacts with an empty getPns() are dropped here and never
                // reach the query. If two contacts share a key, the later one wins.
                if (contact != null && !TextUtils.isEmpty(contact.getPns())) {
                    protoMap.put(contact.getPns(), contact);
                }
            }

            SQLiteDatabase db = getWritableDatabase();

            {
                // The same escaped IN-list pattern as bulkInsert, but it matches the sha1 column.
                StringBuilder selection = new StringBuilder();
                selection.append("phone_number_sha1");
                selection.append(" IN ('");
                selection.append(StringUtils.join(escapeQuotes(protoMap.keySet()), "','"));
                selection.append("')");

                Cursor c = null;
                try {
                    c = db.query(getTableName(), FULL_PROJECTION, selection.toString(), null, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        do {
                            //获取对应的数据库记录
                            final User user = new User(c);
                            // Every row that comes back is rewritten below, even when no contact
                            // is found for it, in which case it keeps its stored values.
                            final UploadContactsProto.UpdateUserProfileRsp.Contact contact = protoMap.get(user.getPhoneNumberSha1());
                            if (contact != null) {
                                // A vuid of zero or less leaves the stored voip id unchanged.
                                // updateUserAfterServerMatch, by contrast, always copies it.
                                if (contact.getVuid() > 0) {
                                    user.setVoipID(contact.getVuid());
                                }
                                VoipLog.v("UserProfile: vuid = " + contact.getVuid() + " has avatar key? = " + contact.hasAvatarKey());
                                // A generated URL from the avatar key is preferred. Without a key,
                                // the icon is used only if it is non-empty, so an empty icon keeps
                                // the old avatar.
                                if (contact.hasAvatarKey()) {
                                    VoipLog.v("UserProfile: vuid = " + contact.getVuid()
                                            + " avatar key = " + contact.getAvatarKey() + "avatar key type " + contact.getAvatarType());
                                    user.setAvatarUrl(AvatarUtils.genAvatarUrl(contact.getVuid(), contact.getAvatarKey(), contact.getAvatarType()));
                                } else {
                                    if (!TextUtils.isEmpty(contact.getIcon())) {
                                        user.setAvatarUrl(contact.getIcon());
                                    }
                                }

                                // Relation type 2 maps to type 1026 and any other relation type
                                // maps to 2. The previous type is replaced in both cases.
                                if (contact.getRelationType() == 2) {
                                    user.setType(1026);
                                } else {
                                    user.setType(2);
                                }
                                // Only colours 1 to 5 are stored. Any other value is logged and
                                // the stored colour is kept.
                                if (contact.getBgcolor() > 0 && contact.getBgcolor() <= 5) {
                                    user.setUserColor(contact.getBgcolor());
                                } else {
                                    VoipLog.d("UserDao", "push user card error");
                                }
                            }
                            // The whole row is turned back into ContentValues, so the update
                            // writes every column, not only the changed ones.
                            beUpdatedCvss.add(user.toContentValues());
                            updateUsers.add(user);
                        } while (c.moveToNext());
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            // One transaction for all rows. A failing row is logged and skipped, as in bulkInsert.
            db.beginTransaction();
            try {
                for (ContentValues cvs : beUpdatedCvss) {
                    if (cvs != null) {
                        final String phNumSha1 = cvs.getAsString("phone_number_sha1");
                        try {
                            // Rows are matched by sha1 again. If several rows share one sha1, each
                            // of their writes covers all of them.
                            long id = db.update(getTableName(), cvs, "phone_number_sha1 = ?", new String[]{phNumSha1});
                            if (id > 0) {
                                ret++;
                            }
                        } catch (SQLException e) {
                            VoipLog.e(e);
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }


            VoipLog.v(String.format("updateUserProfileAfterServerMatch() update %s users", beUpdatedCvss.size()));

            // Listeners and the three stores are told only after the transaction closes.
            notifyDatabaseDataChangeListeners(4, null);
            UserCache.getInstance().onUserUpdated(updateUsers);
            SearchUserDao.getInstance().bulkInsertByUserList(updateUsers);
            AvatarDataDao.getInstance().bulkInsertByUserList(updateUsers);
        }
        return ret;
    }

    /**
     * Same flow as updateUserProfileAfterServerMatch, but for MatchContact responses, and it
     * applies the contact fields with fewer guards.
     */
    public int updateUserAfterServerMatch(List<UploadContactsProto.MatchContact> rspContactList) {
        int ret = 0;
        if (rspContactList != null && rspContactList.size() > 0) {
            HashMap<String, UploadContactsProto.MatchContact> protoMap = new HashMap<String, UploadContactsProto.MatchContact>();
            ArrayList<ContentValues> beUpdatedCvss = new ArrayList<ContentValues>();
            ArrayList<User> updateUsers = new ArrayList<User>();

            for (UploadContactsProto.MatchContact contact : rspContactList) {
                if (contact != null && !TextUtils.isEmpty(contact.getPns())) {
                    protoMap.put(contact.getPns(), contact);
                }
            }

            SQLiteDatabase db = getWritableDatabase();

            {
                StringBuilder selection = new StringBuilder();
                selection.append("phone_number_sha1");
                selection.append(" IN ('");
                selection.append(StringUtils.join(escapeQuotes(protoMap.keySet()), "','"));
                selection.append("')");

                Cursor c = null;
                try {
                    c = db.query(getTableName(), FULL_PROJECTION, selection.toString(), null, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        do {
                            //获取对应的数据库记录
                            final User user = new User(c);
                            final UploadContactsProto.MatchContact contact = protoMap.get(user.getPhoneNumberSha1());
                            if (contact != null) {
                                // The vuid is copied without checking it, so a zero value replaces
                                // the stored voip id.
                                user.setVoipID(contact.getVuid());
                                if (contact.hasAvatarKey()) {
                                    user.setAvatarUrl(AvatarUtils.genAvatarUrl(contact.getVuid(),
                                            contact.getAvatarKey(), contact.getAvatarType()));
                                } else {
                                    // Without an avatar key the icon is always assigned, even if
                                    // it is empty, which overwrites the previous avatar URL.
                                    user.setAvatarUrl(contact.getIcon());
                                }

                                if (contact.getBgcolor() > 0 && contact.getBgcolor() <= 5) {
                                    user.setUserColor(contact.getBgcolor());
                                }
                                if (contact.getRelationType() == 2) {
                                    user.setType(1026);
                                } else {
                                    user.setType(2);
                                }

                            }
                            // As in the other match method, matched rows without a contact are
                            // written back with their stored values.
                            beUpdatedCvss.add(user.toContentValues());
                            updateUsers.add(user);
                        } while (c.moveToNext());
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            db.beginTransaction();
            try {
                for (ContentValues cvs : beUpdatedCvss) {
                    if (cvs != null) {
                        final String phNumSha1 = cvs.getAsString("phone_number_sha1");
                        try {
                            long id = db.update(getTableName(), cvs, "phone_number_sha1 = ?", new String[]{phNumSha1});
                            if (id > 0) {
                                ret++;
                            }
                        } catch (SQLException e) {
                            VoipLog.e(e);
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }

            VoipLog.v(String.format("updateUserAfterServerMatch() update %s users", beUpdatedCvss.size()));
            notifyDatabaseDataChangeListeners(4, null);
            UserCache.getInstance().onUserUpdated(updateUsers);
            SearchUserDao.getInstance().bulkInsertByUserList(updateUsers);
            AvatarDataDao.getInstance().bulkInsertByUserList(updateUsers);
        }
        return ret;
    }

    /**
     * Returns the first row with this voip id, or null when none exists.
     */
    public User getUserByVoipID(long vid) {
        User result = null;
        Cursor c = null;
        try {
            c = query(FULL_PROJECTION,
                    "voip_id = ?",
                    new String[]{String.valueOf(vid)},
                    null);
            if (c != null && c.moveToFirst()) {
                result = new User(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Empty or null numbers return null without a query. Otherwise it returns the first row with
     * exactly this phone_number.
     */
    public User getUserByPhoneNumber(String number) {
        User result = null;
        if (!TextUtils.isEmpty(number)) {
            Cursor c = null;
            try {
                c = query(FULL_PROJECTION, "phone_number = ?",
                        new String[]{number}, null);
                if (c != null && c.moveToFirst()) {
                    result = new User(c);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Fills the caller's maps from every row of type 1, 2 or 1024. Any map may be null and is then
     * skipped, and the maps are added to, not cleared.
     */
    public void getExistedContactUsersInfo(HashMap<String, Long> numberToRawIdMap, HashMap<Long,
            ArrayList<User>> rawIdToUsersMap, HashMap<Long, Integer> rawIdToVersionMap) {
        Cursor c = null;
        try {
            StringBuilder selection = new StringBuilder();
            // The type values are numeric literals appended straight into the SQL, so no selection
            // arguments are needed.
            selection.append("type").append("=").append(1);
            selection.append(" or ").append("type").append("=").append(2);
            selection.append(" or ").append("type").append("=").append(1024);
            c = query(FULL_PROJECTION, selection.toString(), null, null);

            if (c != null && c.moveToFirst()) {
                do {
                    User user = new User(c);
                    if (numberToRawIdMap != null) {
                        // A phone number seen twice keeps the local contact id of the last row
                        // read. rawIdToVersionMap likewise keeps the last version per id.
                        numberToRawIdMap.put(user.getPhoneNumber(), user.getLocalContactId());
                    }
                    if (rawIdToVersionMap != null) {
                        rawIdToVersionMap.put(user.getLocalContactId(), user.getLocalContactVersion());
                    }
                    if (rawIdToUsersMap != null) {
                        ArrayList<User> usersList = rawIdToUsersMap.get(user.getLocalContactId());
                        if (usersList == null) {
                            usersList = new ArrayList<User>();
                            rawIdToUsersMap.put(user.getLocalContactId(), usersList);
                        }
                        usersList.add(user);
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Counts users per type. Rows with a positive local_contact_id count once per distinct id, and
     * rows without one count one each. All types with bit 0x400 set are summed under the key 1024.
     * An empty table yields an empty map.
     */
    public ConcurrentHashMap<Integer, Integer> getUserCountMergeByLocalContactId() {
        ConcurrentHashMap<Integer, Integer> ret = new ConcurrentHashMap<Integer, Integer>();

        HashMap<Integer, HashSet<Long>> map = new HashMap<Integer, HashSet<Long>>();
        HashMap<Integer, Integer> countMap = new HashMap<Integer, Integer>();
        Cursor c = null;
        try {
            c = query(new String[]{"type", "local_contact_id"},
                    null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    final int type = c.getInt(0);
                    final long id = c.getLong(1);

                    // Each type seen gets a set and a zero counter, so the summing loop below can
                    // read both without null checks.
                    if (map.get(type) == null) {
                        map.put(type, new HashSet<Long>());
                    }
                    if (countMap.get(type) == null) {
                        countMap.put(type, 0);
                    }
                    // Positive ids are kept in a set, so several rows of one local contact count
                    // once. Rows with id 0 or less have no contact to merge on and are each
                    // counted.
                    if (id > 0) {
                        map.get(type).add(id);
                    } else {
                        int count = countMap.get(type);
                        count++;
                        countMap.put(type, count);
                    }
                } while (c.moveToNext());

                //对联系人记录进行去重
                final HashSet<Long> contactIdSet = map.get(2);
                // Local ids that also appear under type 2 are removed from the type 1 set, so a
                // contact present in both is counted only under type 2. For example, type 1 {5,7}
                // and type 2 {7} leave type 1 with {5}.
                final HashSet<Long> localIdSet = map.get(1);
                ArrayList<Long> needToBeDeletedByLocalSet = new ArrayList<Long>();
                if (contactIdSet != null && localIdSet != null) {
                    //筛选出联系人列表里面存在手机本地通讯录的，进行去重
                    for (long localUserId : localIdSet) {
                        if (localUserId > 0 && contactIdSet.contains(localUserId)) {
                            needToBeDeletedByLocalSet.add(localUserId);
                        }
                    }
                    for (long key : needToBeDeletedByLocalSet) {
                        localIdSet.remove(key);
                    }
                }

                //需要求和的
                int inWhiteBlackListCount = 0;
                // For types with bit 0x400 set, only the distinct ids are summed. Their
                // unlinked-row counts are left out. Every other type gets distinct ids plus
                // unlinked rows.
                for (int type : map.keySet()) {
                    if ((type & 0x400) == 1024) {
                        inWhiteBlackListCount += map.get(type).size();
                    } else {
                        int value = map.get(type).size() + countMap.get(type);
                        ret.put(type, value);
                    }
                }
                // Written last, this overrides whatever was stored under 1024. It is put even when
                // no such type exists, with 0.
                ret.put(1024, inWhiteBlackListCount);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Returns null, not an empty list, when the table has no rows.
     */
    public ArrayList<User> getAllUsers() {
        ArrayList<User> result = null;
        Cursor c = null;
        try {
            c = query(FULL_PROJECTION, null, null, null);
            if (c != null && c.moveToFirst()) {
                result = new ArrayList<User>();
                do {
                    result.add(new User(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Returns every row of the given type, or null when there is none.
     */
    public ArrayList<User> getAllUsersByType(int userType) {
        ArrayList<User> result = null;
        Cursor c = null;
        try {
            StringBuilder selection = new StringBuilder();
            // userType is an int appended straight into the SQL, so it needs no quoting.
            selection.append("type").append("=").append(userType);
            c = query(FULL_PROJECTION, selection.toString(), null, null);
            if (c != null && c.moveToFirst()) {
                result = new ArrayList<User>();
                do {
                    result.add(new User(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Shortcut for rows of type 1.
     */
    public ArrayList<User> getLocalContactUsers() {
        return getAllUsersByType(1);
    }

    /**
     * Wraps the single id in a list and reuses the IN-list query.
     */
    public ArrayList<User> getUsersByLocalContactId(long localId) {
        ArrayList<Long> localIds = new ArrayList<Long>();
        localIds.add(localId);

        return getUsersByLocalContactIds(localIds);
    }

    /**
     * Returns the rows whose local_contact_id is in the list, or null when none match.
     */
    public ArrayList<User> getUsersByLocalContactIds(ArrayList<Long> localIdList) {
        ArrayList<User> result = null;
        Cursor c = null;

        StringBuilder selection = new StringBuilder();
        selection.append("local_contact_id");
        selection.append(" IN (");
        // The ids are numbers, so they are joined without quotes or escaping.
        selection.append(StringUtils.join(localIdList, ","));
        selection.append(")");

        try {
            c = query(FULL_PROJECTION, selection.toString(), null, null);
            if (c != null && c.moveToFirst()) {
                result = new ArrayList<User>();
                do {
                    result.add(new User(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }


    /**
     * Handles numbers removed from the local address book. Rows of type 1 or 1025 with these
     * numbers are deleted. Rows of type 2 or 1026 are kept but detached from the local contact.
     */
    public void deleteContactsByPhoneNumber(ArrayList<String> numberList) {
        VoipLog.v("delete contacts:size:" + numberList.size() + "  numbers:" + numberList.toString());

        StringBuilder selection = new StringBuilder();
        selection.append("phone_number");
        selection.append(" IN ('");
        selection.append(StringUtils.join(escapeQuotes(numberList), "','"));
        selection.append("')");
        // Local contact rows with these numbers are removed outright
        {
            // Types are written as quoted strings in this IN list, and the phone-number IN clause
            // built above is appended to it.
            ArrayList<String> typeList = new ArrayList<String>();
            typeList.add(String.valueOf(1));
            typeList.add(String.valueOf(1025));

            StringBuilder sel = new StringBuilder();
            sel.append("type").append(" IN ('");
            sel.append(StringUtils.join(typeList, "','")).append("')");
            sel.append(" and ");
            sel.append(selection.toString());
            // Goes through the overridden delete, so UserCache and the search index are also
            // cleaned up.
            delete(sel.toString(), null);
        }

        // Contact rows with these numbers are kept but detached from the local contact
        Cursor c = null;
        try {
            // The second pass selects only type 2 and 1026 rows with the same numbers, since the
            // first pass has already removed the other types.
            ArrayList<String> typeList = new ArrayList<String>();
            typeList.add(String.valueOf(2));
            typeList.add(String.valueOf(1026));

            StringBuilder sel = new StringBuilder();
            sel.append("type").append(" IN ('");
            sel.append(StringUtils.join(typeList, "','")).append("')");
            sel.append(" and ");
            sel.append(selection.toString());
            c = query(FULL_PROJECTION, sel.toString(), null, null);
            if (c != null && c.moveToFirst()) {
                // Each row keeps only bit 0x400 of its type: 1026 has it and becomes 1024, while 2
                // becomes 0. The name falls back to the phone number, the local contact fields are
                // reset, and the rows are written back through bulkInsert.
                ArrayList<User> beUpdated = new ArrayList<User>();
                do {
                    User r = new User(c);

                    if ((r.getType() & 0x400) == 1024) {
                        r.setType(1024);
                    } else {
                        r.setType(0);
                    }
                    r.setName(r.getPhoneNumber());
                    r.setLocalContactVersion(0);
                    r.setLocalContactId(0L);
                    r.setCompany("");

                    beUpdated.add(r);
                } while (c.moveToNext());
                //user update
                bulkInsert(beUpdated);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Sets the recent contact time of the given users to now.
     *
     * @param recentIds voip ids of the users
     */
    public void updateRecentContactTimeByVoipId(ArrayList<Long> recentIds) {
        // The ids are numbers, so they are joined unquoted into an IN list.
        String user_code_id = StringUtils.join(recentIds, ",");
        ContentValues cvs = new ContentValues();
        cvs.put("recent_contact_time", System.currentTimeMillis());
        // Goes through the overridden update, so UserCache and the other stores get the new time.
        // An empty list gives an IN () clause.
        update(cvs, "voip_id IN (" + user_code_id + ")", null);
    }


    /**
     * Issues one update per user, matched by voip id. Each call reads the rows first and notifies
     * the caches, so a long list costs one round of this per user.
     */
    public void updateUsersInfo(List<User> users) {
        if (users != null) {
            for (User user : users) {
                ContentValues cv = new ContentValues();
                cv.put("avatar_url", user.getAvatarUrl());
                cv.put("phone_number", user.getPhoneNumber());
                cv.put("extra_data", user.getUserExtraData().toJSONString());
                // The phone number is also overwritten here, so the search index is rebuilt from
                // the new number.
                update(cv, "voip_id=?", new String[]{user.getVoipIDAsString()});
            }
        }
    }


    /**
     * Matches rows by phone number instead of voip id. The voip id, avatar, type and extra data
     * are taken from the given User.
     */
    public void updateLocalUsersInfo(List<User> users) {
        if (users != null) {
            for (User user : users) {
                VoipLog.v("UserDao", "update local user info");
                ContentValues cv = new ContentValues();
                // Setting voip_id in the values ties a row that had no server id to the user's id.
                cv.put("voip_id", user.getVoipID());
                cv.put("avatar_url", user.getAvatarUrl());
                cv.put("type", user.getType());
                cv.put("extra_data", user.getUserExtraData().toJSONString());
                // Only logs success. The affected-row count is not returned to the caller.
                if ((update(cv, "phone_number=?", new String[]{user.getPhoneNumber()}) > 0)) {
                    VoipLog.v("UserDao", "UserDao update success");
                }
            }
        }
    }


    /**
     * Writes only the extra_data column of the row with this user's voip id. A null user is
     * ignored.
     */
    public void updateUserExtraData(User user) {
        if (user != null) {
            ContentValues cv = new ContentValues();
            cv.put("extra_data", user.getUserExtraData().toJSONString());
            update(cv, "voip_id=?", new String[]{user.getVoipIDAsString()});
        }
    }
}
