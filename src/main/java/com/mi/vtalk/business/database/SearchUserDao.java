/*
 * Keeps a full-text search table of users keyed by phone number, and answers keyword searches
 * against it. The single shared instance works through the UserDbOpenHelper connections. Writes
 * arrive as User or SearchIndexItem lists and are turned into ContentValues, and these replace any
 * rows with the same phone numbers. A search first gathers phone-number-to-voip-id pairs: per-word
 * MATCH prefix queries for non-numeric keywords, a phone LIKE for numeric ones, and also a
 * search_key LIKE when the keyword is not only letters. It then resolves those pairs to User
 * objects, from UserCache where possible and otherwise from UserDao.
 */
package com.mi.vtalk.business.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.common.SearchIndexItem;
import com.mi.vtalk.common.UserSearchIndexItem;
import com.mi.vtalk.log.VoipLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 搜索相关的数据访问接口
 *
 */
public class SearchUserDao {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static SearchUserDao sInstance = new SearchUserDao();

    /**
     * 获取一个实例
     */
    public static SearchUserDao getInstance() {
        return sInstance;
    }

    /**
     * 不可通过构造函数实例化对象
     */
    private SearchUserDao() {
    }

    public String getTableName() {
        return UserDbOpenHelper.getSearchTableName();
    }

    public SQLiteDatabase getWritableDatabase() {
        return UserDbOpenHelper.getInstance().getWritableDatabase();
    }

    public SQLiteDatabase getReadableDatabase() {
        return UserDbOpenHelper.getInstance().getReadableDatabase();
    }

    /**
     * Replaces rows by phone number and returns how many inserts produced a row id above zero;
     * null or empty input returns 0 without opening the database.
     */
    protected int bulkInsert(ContentValues[] aryValues) {
        int count = 0;
        if (aryValues != null && aryValues.length > 0) {
            SQLiteDatabase db = getWritableDatabase();

            // 防止一次批量插入有重复的PhoneNumber
            HashMap<String, ContentValues> map = new HashMap<String, ContentValues>();
            // Later entries overwrite earlier ones with the same phone_number, so three values
            // where two share a number lead to at most two inserts, using the last of the pair.
            for (ContentValues cv : aryValues) {
                map.put(cv.getAsString("phone_number"), cv);
            }

            // 删除原来的
            delete("phone_number" + " IN " + buildInList(map.keySet()), null);

            Collection<ContentValues> values = map.values();
            db.beginTransaction();
            try {
                for (ContentValues cv : values) {
                    if (cv != null) {
                        try {
                            long id = db.insert(getTableName(), null, cv);
                            if (id > 0) {
                                count++;
                            }
                        } catch (SQLException e) {
                            // A failing row is logged and skipped, and it does not abort the
                            // remaining inserts.
                            VoipLog.e(e);
                        }
                    }
                }
                // Reached even when some inserts failed, because those exceptions are caught
                // above, so the successful rows are committed.
                db.setTransactionSuccessful();
            } finally {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
            VoipLog.v(String.format("bulkInsert() insert %s search_users", count));
        }
        return count;
    }

    protected int delete(String where, String[] selectionArgs) {
        int count = getWritableDatabase().delete(getTableName(), where, selectionArgs);
        VoipLog.v(String.format("delete() delete %s search_users", count));
        return count;
    }

    protected Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return getReadableDatabase().query(getTableName(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * A null or empty list deletes nothing and returns 0.
     */
    public int delete(List<String> phoneNumberList) {
        int count = 0;
        if (phoneNumberList != null && !phoneNumberList.isEmpty()) {
            String where = "phone_number" + " IN " + buildInList(phoneNumberList);
            count = delete(where, null);
        }
        return count;
    }

    /**
     * Builds an SQL IN list with each value single-quoted and inner quotes doubled, for example a
     * and b'c become ('a','b''c'). An empty collection yields ('') so the clause stays valid SQL
     * and matches only empty phone numbers.
     */
    private static String buildInList(Collection<?> values) {
        StringBuilder sb = new StringBuilder("(");
        if (values.isEmpty()) {
            sb.append("''");
        } else {
            boolean first = true;
            for (Object v : values) {
                if (!first) {
                    sb.append(',');
                }
                DatabaseUtils.appendEscapedSQLString(sb, String.valueOf(v));
                first = false;
            }
        }
        return sb.append(')').toString();
    }

    /**
     * Each user is converted to its search index item and the count of inserted rows is returned;
     * null or empty input returns 0.
     */
    public int bulkInsertByUserList(List<User> userList) {
        int count = 0;
        if (userList != null && !userList.isEmpty()) {
            List<SearchIndexItem> list = new ArrayList<SearchIndexItem>();
            for (User u : userList) {
                list.add(u.toSearchIndexItem());
            }
            count = bulkInsertBySearchIndexItemList(list);
        }
        return count;
    }

    /**
     * Items that are not UserSearchIndexItem are silently dropped; if none remain the database is
     * not touched and 0 is returned.
     */
    public int bulkInsertBySearchIndexItemList(List<SearchIndexItem> itemList) {
        int count = 0;
        List<UserSearchIndexItem> userItemList = new ArrayList<UserSearchIndexItem>();
        if (itemList != null && !itemList.isEmpty()) {
            for (SearchIndexItem item : itemList) {
                if (item instanceof UserSearchIndexItem) {
                    userItemList.add((UserSearchIndexItem) item);
                }
            }
        }
        if (!userItemList.isEmpty()) {
            ContentValues[] valuesArray = new ContentValues[userItemList.size()];
            for (int i = 0; i < userItemList.size(); i++) {
                valuesArray[i] = userItemList.get(i).toContentValues();
            }

            count = bulkInsert(valuesArray);
        }
        return count;
    }

    /**
     * Searches with the type set {1, 2}; see the two-argument query for how results are gathered.
     */
    public ArrayList<User> query(String keyword) {
        Set<Integer> userTypes = new HashSet<Integer>();
        userTypes.add(1);
        userTypes.add(2);
        return query(keyword, userTypes);
    }

    /**
     * Makes LIKE wildcards literal under ESCAPE '\'. Backslashes are doubled first so the
     * backslashes added afterwards are not doubled again; for example a_b% becomes a\_b\%.
     */
    private String sqliteEscape(String keyWord) {
        keyWord = keyWord.replace("\\", "\\\\");
        keyWord = keyWord.replace("%", "\\%");
        keyWord = keyWord.replace("\"", "\\\"");
        keyWord = keyWord.replace("_", "\\_");
        return keyWord;
    }

    public ArrayList<User> query(String keyword, Set<Integer> userTypes) {
        // The whole keyword is escaped here, and the numeric check, the word split and both LIKE
        // patterns all use this escaped form.
        keyword = sqliteEscape(keyword);
        int code = VoipLog.ps("SearchUserDao query");
        ArrayList<User> result = new ArrayList<User>();
        HashMap<String, Long> ph2VoipId = new HashMap<String, Long>();

        if (!CommonUtils.isNumeric(keyword)) {
            String trimed = CommonUtils.preProcess(keyword).trim();
            // Splits on runs of whitespace; only an empty trimmed keyword yields an empty word,
            // which is skipped below.
            String[] keys = trimed.split("\\s+");
            // Maps each word's index to the phone-to-voip-id pairs that word matched.
            HashMap<Integer, HashMap<String, Long>> keysSearchResultMap = new HashMap<Integer, HashMap<String, Long>>();//<下标，[手机号-voipID]>
            for (int i = 0; i < keys.length; i++) {
                int code1 = VoipLog.ps("key match query");
                // If the first word matched nothing, the intersection below must be empty, so the
                // remaining words are not queried.
                if (i == 1 && keysSearchResultMap.get(0).isEmpty()) {
                    break;
                }

                // The map for index i is created before the empty-word check, so index 0 always
                // exists when the check above runs at i == 1.
                if (keysSearchResultMap.get(i) == null) {
                    keysSearchResultMap.put(i, new HashMap<String, Long>());
                }

                if (TextUtils.isEmpty(keys[i])) {
                    continue;
                }
                StringBuffer selection = new StringBuffer();
                selection.append(getTableName()).append(" MATCH ").append(" ? ");

                // Each word goes through sqliteEscape once more, on top of the escaping already
                // applied to the whole keyword.
                String key = sqliteEscape(keys[i]);

                Cursor cursor = null;
                try {
                    // The trailing * makes this an FTS prefix match, so a word like li matches any
                    // indexed token starting with li in any column.
                    cursor = query(
                            new String[]{"phone_number", "voip_id"},
                            selection.toString(),
                            new String[]{
                                    key + "*"
                            },
                            null
                    );
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            if (!TextUtils.isEmpty(cursor.getString(0))) {
                                keysSearchResultMap.get(i).put(cursor.getString(0), cursor.getLong(1));
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                VoipLog.pe(code1);
            }

            // Keeps a phone number from word 0 only if every word's map contains it; for example
            // word 0 gives {A, B} and word 1 gives {B}, so only B is kept, with the voip id from
            // word 0.
            if (keysSearchResultMap.get(0) != null) {
                boolean isIntersection = false;
                for (Map.Entry<String, Long> entry : keysSearchResultMap.get(0).entrySet()) {
                    for (HashMap<String, Long> list : keysSearchResultMap.values()) {
                        if (!list.containsKey(entry.getKey())) {
                            isIntersection = false;
                            break;
                        }
                        isIntersection = true;
                    }
                    if (isIntersection) {
                        ph2VoipId.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            keysSearchResultMap.clear();
        } else {

            //fts3不支持前置模糊匹配，这里不能使用MATCH
            int code1 = VoipLog.ps("numeric like query");
            StringBuffer selection = new StringBuffer();
            // The pattern becomes +86%keyword%, so 138 matches numbers that start with +86 and
            // contain 138 anywhere after that.
            selection.append("phone_number").append(" LIKE ").append(" ? ");

            Cursor cursor = null;
            try {
                cursor = query(
                        new String[]{"phone_number", "voip_id"},
                        selection.toString(),
                        new String[]{
                                "+86%" + keyword + "%"
                        },
                        null
                );
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (!TextUtils.isEmpty(cursor.getString(0))) {
                            ph2VoipId.put(cursor.getString(0), cursor.getLong(1));
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            VoipLog.pe(code1);
        }

        /**
         * 如果不只是英文字母
         */
        if (!CommonUtils.isLetterStr(keyword)) {
            int code1 = VoipLog.ps("key like query");

            StringBuffer selection = new StringBuffer();
            selection.append("search_key").append(" LIKE ")
                    .append(" ? ")
                    .append("ESCAPE")
                    .append("'\\'");

            Cursor cursor = null;
            // Wrapped as %keyword% below, so the keyword may appear anywhere in search_key, and
            // the escaped % and _ match only themselves.
            String key = keyword + "%";
            VoipLog.v("like query:" + selection.toString());
            try {
                cursor = query(
                        new String[]{"phone_number", "voip_id"},
                        selection.toString(),
                        new String[]{
                                "%" + key
                        },
                        null
                );
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (!TextUtils.isEmpty(cursor.getString(0))) {
                            ph2VoipId.put(cursor.getString(0), cursor.getLong(1));
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            VoipLog.pe(code1);
        }
        int code1 = VoipLog.ps("user query");
        StringBuffer selection = new StringBuffer();
        // With null userTypes there is no type filter and the selection starts directly with the
        // phone number clause.
        if (userTypes != null) {
            selection.append("type");
            selection.append(" IN (");
            selection.append(StringUtils.join(userTypes, ","));
            selection.append(")");
            selection.append(" AND ");
        }
        HashSet<String> phSet = new HashSet<String>();
        for (Map.Entry<String, Long> entry : ph2VoipId.entrySet()) {
            // Only positive voip ids are looked up in the cache, and a cached user counts only if
            // userTypes is non-null and contains its type. Every other entry, including all of
            // them when userTypes is null, is looked up in UserDao by phone number.
            if (entry.getValue() > 0) {
                User u = UserCache.getInstance().getUserByVoipIdOnlyInCache(entry.getValue());
                if (u != null && userTypes != null && userTypes.contains(u.getType())) {
                    result.add(u);
                    continue;
                }
            }
            phSet.add(entry.getKey());
        }
        selection.append("phone_number");
        selection.append(" IN ");
        // If everything was found in the cache, phSet is empty and the clause becomes IN (''), so
        // the query returns only rows with an empty phone number.
        selection.append(buildInList(phSet));
        Cursor cursor = null;
        try {
            // Users read from the database are appended after the cached ones, and both groups
            // come from a HashMap, so result order is not defined.
            cursor = UserDao.getInstance().query(
                    UserDao.FULL_PROJECTION,
                    selection.toString(),
                    null,
                    null
            );
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result.add(new User(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        VoipLog.pe(code1);
        VoipLog.pe(code);
        return result;
    }
}
