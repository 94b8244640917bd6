/*
 * Stores groups in the group database, one row per voip_id. Every update or insert path ends by
 * reading the written rows back and handing them to GroupCache, so the cache mirrors the stored
 * rows rather than what the caller passed. A deletion tells the cache directly. Member changes are
 * pulled from GroupMemberDao and written into the group's avatar_url_list and extra_data columns.
 */
package com.mi.vtalk.business.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.vtalk.business.cache.GroupCache;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.database.pojo.GroupMember;
import com.mi.vtalk.log.VoipLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The group table. Rows are keyed by voip_id (the group id); every write is mirrored into
 * GroupCache.
 */
public class GroupDao extends AbstractDaoImpl {

    /**
     * Passed to every query here, so each Group(Cursor) gets the same columns in the same order.
     */
    public static final String[] FULL_PROJECTION = {
            "_id", "voip_id", "avatar_url_list", "name", "extra_data"
    };

    private static GroupDao sInstance = new GroupDao();

    public static GroupDao getInstance() {
        return sInstance;
    }

    private GroupDao() {
    }

    @Override
    public String getTableName() {
        return GroupDbOpenHelper.getGroupTableName();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return GroupDbOpenHelper.getInstance().getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return GroupDbOpenHelper.getInstance().getReadableDatabase();
    }

    /**
     * Updates the row of each group id that exists and inserts the others, in one transaction.
     * resultList, when given, receives the list of new row ids.
     */
    @Override
    protected synchronized int bulkInsert(ContentValues[] aryValues, List<Object> resultList) {
        // Synchronized on the DAO instance, so two group batches never run at once. The other
        // writes in this class are not under this monitor.
        int count = 0;
        if (aryValues == null || aryValues.length == 0) {
            return count;
        }
        SQLiteDatabase db = getWritableDatabase();
        List<Long> rowIdList = new ArrayList<Long>();
        List<Long> groupIds = new ArrayList<Long>();
        db.beginTransaction();
        try {
            for (ContentValues cv : aryValues) {
                // The group id is read as a string to bind it in the where clause, and later as a
                // long for the cache refresh.
                String groupId = cv.getAsString("voip_id");
                try {
                    // Updating first lets an existing group keep its row and _id; only groups with
                    // no row are inserted. For example, a batch of ids 5 and 8 with 5 already
                    // stored gives one update and one insert, count 2.
                    int rows = db.update(getTableName(), cv, "voip_id = ?", new String[] { groupId });
                    if (rows > 0) {
                        count++;
                    } else {
                        long rowId = db.insert(getTableName(), null, cv);
                        if (rowId > 0) {
                            count++;
                        }
                        // Only insert attempts add to rowIdList; updated groups get no entry.
                        rowIdList.add(rowId);
                    }
                    groupIds.add(cv.getAsLong("voip_id"));
                } catch (SQLException e) {
                    // A group that throws is logged and skipped, and the others still commit.
                    VoipLog.e(e);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        VoipLog.v(String.format("insert or update %s groups", count));
        if (resultList != null) {
            // The whole id list goes in as one element of resultList.
            resultList.add(rowIdList);
        }
        // Cache refresh and the listener call run after the transaction has ended, so they read
        // committed rows.
        refreshCache(groupIds);
        notifyDatabaseDataChangeListeners(4, null);
        return count;
    }

    public Group getGroupByGroupId(long groupId) {
        Group group = null;
        Cursor c = null;
        try {
            c = query(FULL_PROJECTION, "voip_id = ?", new String[] { String.valueOf(groupId) }, null);
            if (c != null && c.moveToFirst()) {
                group = new Group(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return group;
    }

    public List<Group> getAllGroups() {
        List<Group> groups = new ArrayList<Group>();
        Cursor c = null;
        try {
            // A null selection reads every row.
            c = query(FULL_PROJECTION, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    groups.add(new Group(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return groups;
    }

    public boolean deleteGroupByGroupId(long groupId) {
        int rows = delete("voip_id = ?", new String[] { String.valueOf(groupId) });
        // The cache is told of the deletion even when no row matched.
        GroupCache.getInstance().onGroupDeleted(groupId);
        return rows > 0;
    }

    public boolean updateExtraDataByGroupId(long groupId, Group.GroupExtraData extraData) {
        ContentValues cv = new ContentValues();
        // A null extraData stores an empty string rather than null.
        cv.put("extra_data", extraData != null ? extraData.toJSONString() : "");
        return updateByGroupId(groupId, cv);
    }

    public boolean updateGroupNameByGroupId(long groupId, String name) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        return updateByGroupId(groupId, cv);
    }

    /**
     * Rewrites the member vuid list and the member count of each group from its stored members.
     */
    public void updateGroupMembersByGroupId(List<Long> groupIds) {
        if (groupIds == null) {
            return;
        }
        // Each group is written on its own, not in one transaction, and ids with no stored group
        // are skipped.
        for (long groupId : groupIds) {
            Group group = getGroupByGroupId(groupId);
            if (group == null) {
                continue;
            }
            List<Long> vuids = new ArrayList<Long>();
            for (GroupMember member : GroupMemberDao.getInstance().getGroupMembersFromGroup(groupId)) {
                vuids.add(member.getVoipID());
            }
            // The new list and count are set on the loaded group first, so the two columns written
            // below come from its updated state. No other column is written.
            group.setGroupMemberVuidList(vuids);
            group.setGroupMemberCount(vuids.size());
            ContentValues cv = new ContentValues();
            cv.put("avatar_url_list", group.toContentValues().getAsString("avatar_url_list"));
            cv.put("extra_data", group.getGroupExtraData().toJSONString());
            updateByGroupId(groupId, cv);
        }
    }

    /**
     * The cache is refreshed only when a row actually changed.
     */
    private boolean updateByGroupId(long groupId, ContentValues cv) {
        int rows = update(cv, "voip_id = ?", new String[] { String.valueOf(groupId) });
        if (rows > 0) {
            List<Long> ids = new ArrayList<Long>();
            ids.add(groupId);
            refreshCache(ids);
        }
        return rows > 0;
    }

    /**
     * Reads each group back from the table, so the cache gets the stored row; ids with no row are
     * skipped.
     */
    private void refreshCache(List<Long> groupIds) {
        for (long groupId : groupIds) {
            Group group = getGroupByGroupId(groupId);
            if (group != null) {
                GroupCache.getInstance().onGroupUpdated(group);
            }
        }
    }
}
