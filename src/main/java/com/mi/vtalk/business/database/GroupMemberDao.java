/*
 * Reads and writes group member rows, where each row is identified by a group_member_id string in
 * the form groupId_voipId. Writes go through update and bulkInsert. Both turn the affected rows
 * into GroupMember objects, apply the new values to them and pass them to AvatarDataDao, and
 * bulkInsert also asks GroupDao to refresh every group it touched. Reads build GroupMember objects
 * directly from cursors over FULL_PROJECTION and close every cursor in a finally block. One shared
 * instance is used, and bulkInsert is synchronized on it.
 */
package com.mi.vtalk.business.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mi.vtalk.business.database.pojo.GroupMember;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.log.VoipLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class GroupMemberDao extends AbstractDaoImpl {

    private static GroupMemberDao instance = new GroupMemberDao();

    /**
     * Every cursor handed to GroupMember(Cursor) in this class is queried with this column list.
     */
    public static final String FULL_PROJECTION[] = { //
    "_id", //
            "voip_id", //
            "type", //
            "avatar_url", //
            "name", //
            "sex", //
            "local_contact_version", //
            "phone_number_sha1", //
            "local_contact_id", //
            "extra_data", //
            "phone_number", //
            "phone_number_type", //
            "group_member_id", //
            "group_id" //
    };

    public static GroupMemberDao getInstance() {
        return instance;
    }

    private GroupMemberDao() {
    }

    @Override
    public String getTableName() {
        return GroupDbOpenHelper.getInstance().getGroupMemberTableName();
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
     * 删除群成员关系
     * 
     * @param groupMember
     */
    public boolean deleteGroupMember(GroupMember groupMember) {
        // Matches on group_member_id alone and reports success only when exactly one row was
        // removed, so both no match and duplicate rows give false.
        return delete("group_member_id = ?", new String[] { groupMember.getGroupMemeberId() }) == 1;
    }

    @Override
    protected int update(ContentValues values, String where, String[] selectionArgs) {
        // Rows are read before the update because the new values may change the columns named in
        // where, and after that the same query would no longer find them.
        ArrayList<GroupMember> updatedMembers = new ArrayList<GroupMember>();
        Cursor c = null;
        try {
            c = this.query(FULL_PROJECTION, where, selectionArgs, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    updatedMembers.add(new GroupMember(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Only when at least one row changed are the cached copies patched with the same values
        // and sent to AvatarDataDao; a zero count skips that step.
        int count = super.update(values, where, selectionArgs);
        if (count > 0) {
            for (GroupMember u : updatedMembers) {
                u.updateByContentValues(values);
            }
            AvatarDataDao.getInstance().bulkInsertByGroupMemberList(updatedMembers);
        }
        return count;
    }

    /**
     * 批量插入群成员的ContentValues数组,结果保存在列表中，使用update+insert，并且保证线程同步
     * 
     * @param aryValues
     * @param resultList
     */
    @Override
    public synchronized int bulkInsert(ContentValues[] aryValues, List<Object> resultList) {
        int count = 0;
        if (null == aryValues || aryValues.length <= 0) {
            return count;
        }
        SQLiteDatabase db = getWritableDatabase();
        HashMap<String, Long> rowIdMap = new HashMap<String, Long>();
        ArrayList<GroupMember> updatedGroupMembers = new ArrayList<GroupMember>();
        ArrayList<GroupMember> insertedGroupMembers = new ArrayList<GroupMember>();
        // Update Stage
        // 转化为map
        HashMap<String, ContentValues> map = new HashMap<String, ContentValues>();
        ArrayList<ContentValues> toBeUpdateded = new ArrayList<ContentValues>();
        // The map is keyed by group_member_id, so when two entries share an id the later one
        // replaces the earlier and only the later one is written.
        for (ContentValues cv : aryValues) {
            map.put(cv.getAsString("group_member_id"), cv);
        }
        // Builds a quoted IN list such as ('12_34','12_56'), with each id escaped by
        // appendEscapedSQLString so that a quote inside an id cannot break the SQL.
        StringBuilder sb = new StringBuilder();
        // 构造where
        sb.append("(");
        boolean first = true;
        for (String key : map.keySet()) {
            if (!first) {
                sb.append(",");
            }
            DatabaseUtils.appendEscapedSQLString(sb, String.valueOf(key));
            first = false;
        }
        sb.append(")");
        // 执行query方法
        Cursor c = null;
        try {
            c = db.query(getTableName(), FULL_PROJECTION, "group_member_id IN "
                    + sb.toString(), null, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    GroupMember gm = new GroupMember(c);
                    // Removing each hit from the map leaves only ids that have no stored row, and
                    // those become the inserts below. A null result means an earlier row already
                    // took this id, as happens when two stored rows share one group_member_id.
                    ContentValues cvs = map.remove(gm.getGroupMemeberId());
                    if (cvs == null) {
                        VoipLog.d("bulkInsert", "map.remove发现空指针异常！！！");
                    } else {
                        toBeUpdateded.add(cvs);
                        gm.updateByContentValues(cvs);
                        updatedGroupMembers.add(gm);
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // map.values() is a live view of the map, so the map must not change again before the
        // insert loop reads it.
        Collection<ContentValues> toBeInserted = map.values();
        db.beginTransaction();
        try {
            // 更新已存在的group members
            for (ContentValues cvs : toBeUpdateded) {
                if (null != cvs) {
                    String _id = cvs.getAsString("group_member_id");
                    try {
                        // Each failed update or insert is logged and skipped, while the
                        // transaction is still marked successful, so the other rows in the batch
                        // are kept.
                        db.update(getTableName(), cvs, "group_member_id = ?",
                                new String[] { _id });
                    } catch (SQLException e) {
                        VoipLog.e(e);
                    }
                }
            }
            // 插入新的group members
            for (ContentValues cv : toBeInserted) {
                if (null == cv) {
                    continue;
                }
                // The result key is group_id_voip_id; for example, group 12 and voip 34 give
                // 12_34. A failed insert is still recorded, with 0 when an exception was thrown,
                // or otherwise whatever insert returned.
                String key = cv.getAsString("group_id") + "_"
                        + cv.getAsString("voip_id");
                long rowId = 0L;
                try {
                    rowId = db.insert(getTableName(), null, cv);
                    if (rowId > 0) {
                        GroupMember gm = new GroupMember();
                        gm.updateByContentValues(cv);
                        insertedGroupMembers.add(gm);
                        // count covers only newly inserted rows; rows that were updated are not
                        // counted.
                        ++count;
                    }
                } catch (SQLException e) {
                    VoipLog.e(e);
                }
                rowIdMap.put(key, rowId);
            }
            db.setTransactionSuccessful();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        VoipLog.v(String.format("update %s groupMembers", toBeUpdateded.size()));
        VoipLog.v(String.format("insert %s groupMembers", count));
        if (resultList != null) {
            // The caller receives the whole key-to-rowId map as a single element appended to
            // resultList.
            resultList.add(rowIdMap);
        }
        // 数据更新后的回调
        notifyDatabaseDataChangeListeners(4, null);

        ArrayList<GroupMember> allMembers = new ArrayList<GroupMember>();
        allMembers.addAll(updatedGroupMembers);
        allMembers.addAll(insertedGroupMembers);
        // Group ids are collected in a set so that each touched group is refreshed once, after the
        // transaction has already ended.
        Set<Long> groups = new HashSet<Long>();
        for (GroupMember groupMember : allMembers) {
            groups.add(groupMember.getGroupId());
        }
        AvatarDataDao.getInstance().bulkInsertByGroupMemberList(allMembers);
        GroupDao.getInstance().updateGroupMembersByGroupId(new ArrayList<Long>(groups));

        return count;
    }

    /**
     * 获取指定群的成员的Map
     * 
     * @param groupId
     * @return
     */
    public HashMap<Long, GroupMember> getGroupMembersHashMap(long groupId) {
        // LinkedHashMap keeps the cursor's row order. Because the key is the voip id, two rows in
        // one group with the same voip id leave only the later one.
        HashMap<Long, GroupMember> groupMembersMap = new LinkedHashMap<Long, GroupMember>();
        Cursor c = query(FULL_PROJECTION, "group_id = ?",
                new String[] { String.valueOf(groupId) }, /* orderBy */null);
        try {
            if (null != c) {
                if (c.moveToFirst()) {
                    do {
                        GroupMember m = new GroupMember(c);
                        groupMembersMap.put(m.getVoipID(), m);
                    } while (c.moveToNext());
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return groupMembersMap;
    }

    /**
     * 获取某个群组的所有群成员
     * 
     * @param groupId
     * @return
     */
    public List<GroupMember> getGroupMembersFromGroup(long groupId) {
        List<GroupMember> groupMembers = new ArrayList<GroupMember>();
        Cursor c = query(FULL_PROJECTION, "group_id = ?",
                new String[] { String.valueOf(groupId) }, /* orderBy */null);
        try {
            if (null != c) {
                if (c.moveToFirst()) {
                    do {
                        groupMembers.add(new GroupMember(c));
                    } while (c.moveToNext());
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return groupMembers;
    }

    /**
     * 通过通话组号和用户id获取群成员信息
     * 
     * @param groupId
     * @param groupMemberVuid
     * @return
     */
    public GroupMember getGroupMember(long groupId, long groupMemberVuid) {
        GroupMember groupMember = null;
        // The id is rebuilt in the same groupId_voipId form that bulkInsert writes; for example,
        // group 12 and member 34 give 12_34. Null is returned when no row matches.
        Cursor c = query(FULL_PROJECTION, "group_member_id = ?",
                new String[] { String.valueOf(groupId) + "_" + String.valueOf(groupMemberVuid) }, /* orderBy */null);
        try {
            if (null != c && c.moveToFirst()) {
                groupMember = new GroupMember(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return groupMember;
    }

    /**
     * 根据VoipId获取GroupMember
     * 
     * @param voipId
     * @return
     */
    public GroupMember getGroupMemberByVoipId(long voipId) {
        GroupMember groupMember = null;
        Cursor c = query(FULL_PROJECTION, "voip_id = ?", new String[] { String.valueOf(voipId) },
                null);
        try {
            if (null != c && c.moveToFirst()) {
                // Returns the first row that has both an avatar URL and a phone number. If rows
                // exist but none has both, the result is still null.
                do {
                    GroupMember m = new GroupMember(c);
                    // voipId有可能相同，相同的情况下，选取一个具有头像和号码的项
                    if (!TextUtils.isEmpty(m.getAvatarUrl()) && !TextUtils.isEmpty(m.getPhoneNumber())) {
                        groupMember = m;
                        break;
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return groupMember;
    }

}
