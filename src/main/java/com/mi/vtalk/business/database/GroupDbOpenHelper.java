/*
 * Defines and owns the SQLite database that holds groups and their members, exposed as one
 * process-wide instance. Each table's columns are kept as flat name/type pairs and passed to
 * DBUtils.safeCreateTable, one table at a time, inside a transaction held under the base class's
 * database lock. onCreate builds both tables. onUpgrade from version 1 drops the tables and
 * rebuilds them empty, so stored groups and members are lost on that path. getAllTablesName
 * reports the same two tables the create methods build.
 */
package com.mi.vtalk.business.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.log.VoipLog;

import java.util.ArrayList;

public class GroupDbOpenHelper extends BaseSQLiteOpenHelper {

    private static int DATABASE_VERSION = 2;

    // 群表
    public static String getGroupTableName() {
        return "voip_group";
    }

    // 群成员表
    public static String getGroupMemberTableName() {
        return "voip_group_member";
    }

    /**
     * Entries alternate between a column name and its SQL type clause, so the array length must
     * stay even and both halves of a pair must be added or removed together.
     */
    private static final String GROUP_COLUMNS[] = {//
            // 表中将会有一个自增主键id
            "voip_id", " LONG DEFAULT 0 ", //
            "avatar_url_list", " TEXT ", //
            "name", " TEXT ", //
            "extra_data", " TEXT " //
    };

    private static final String GROUP_MEMBER_COLUMNS[] = {//
            // 表中将会有一个自增主键id
            "group_id", " LONG DEFAULT 0 ", //
            "group_member_id", " TEXT ", //
            "voip_id", " LONG DEFAULT 0 ", //
            "type", " INTEGER DEFAULT 0 ", //
            "avatar_url", " TEXT ", //
            "name", " TEXT ", //
            "sex", " TEXT ", //
            "local_contact_version", " INTEGER DEFAULT 0 ", //
            "phone_number_sha1", " TEXT ", //
            "extra_data", " TEXT ", //
            "phone_number", " TEXT ", //
            "phone_number_type", " TEXT ", //
            "local_contact_id", " TEXT ", //
    };

    /**
     * Built eagerly when the class loads, so GlobalData.app() must already return a usable context
     * the first time this class is touched.
     */
    private static GroupDbOpenHelper sInstance = new GroupDbOpenHelper(GlobalData.app());

    public static GroupDbOpenHelper getInstance() {
        return sInstance;
    }

    private GroupDbOpenHelper(Context context) {
        // The file name passed here must stay the same as the one getDatabaseName returns.
        super(context, "voip_group.db", null, DATABASE_VERSION);
    }

    @Override
    public String getDatabaseName() {
        return "voip_group.db";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createGroupTable(db);
        createGroupMemberTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        synchronized (getDatabaseLockObject()) {
            // Case 1 has no break and falls into case 2. An upgrade from 1 to 2 therefore drops
            // and rebuilds both tables and then stops, while a database already at version 2 is
            // left untouched.
            switch (oldVersion) {
                case 1:
                    dropAllTables(db);
                    createGroupTable(db);
                    createGroupMemberTable(db);
                case 2:
                    break;
                default:
                    break;
            }
        }
    }

    private void createGroupTable(SQLiteDatabase db) {
        synchronized (getDatabaseLockObject()) {
            try {
                db.beginTransaction();
                DBUtils.safeCreateTable(db, getGroupTableName(), GROUP_COLUMNS);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                // A failed creation is only logged, and the transaction then ends without being
                // marked successful. onCreate still goes on to create the member table afterwards.
                VoipLog.e(null, e);
            } finally {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
    }

    private void createGroupMemberTable(SQLiteDatabase db) {
        synchronized (getDatabaseLockObject()) {
            try {
                db.beginTransaction();
                DBUtils.safeCreateTable(db, getGroupMemberTableName(), GROUP_MEMBER_COLUMNS);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                VoipLog.e(null, e);
            } finally {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
    }

    @Override
    public ArrayList<String> getAllTablesName() {
        ArrayList<String> tables = new ArrayList<String>();
        // Keep this list in step with the tables that onCreate builds whenever a table is added or
        // removed.
        tables.add(getGroupTableName());
        tables.add(getGroupMemberTableName());
        return tables;
    }

}
