/*
 * Opens thread.db and creates its single thread table, with an index on target and buddy type. One
 * instance, built from GlobalData.app() at class load, backs every ThreadDao read and write.
 */
package com.mi.vtalk.business.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.log.VoipLog;

import java.util.ArrayList;

public class ThreadDbOpenHelper extends BaseSQLiteOpenHelper {
    
    private static int DATABASE_VERSION = 1;
    
    /**
     * Flattened pairs of column name and SQL type definition, handed to DBUtils.safeCreateTable.
     */
    private static final String[] COLUMNS_THREAD = {
            "target", " LONG DEFAULT 0 ",
            "buddy_type",
            " INTEGER DEFAULT 0",
            "unread_count", " INTEGER DEFAULT 0 ",
            "sent_time", " LONG DEFAULT 0 ",
            "received_time", " LONG DEFAULT 0 ",
            "last_msg", " TEXT ",
            "set_top_status", " INTEGER DEFAULT 0",
            "set_top_time", " LONG DEFAULT 0 "
    };
    
    /** thread */
    public static String getThreadTableName() {

        return "thread";
    }
    
    private static ThreadDbOpenHelper sInstance = new ThreadDbOpenHelper(
            GlobalData.app());
    
    public static ThreadDbOpenHelper getInstance() {
        
        return sInstance;
    }
    
    private ThreadDbOpenHelper(Context context) {

        super(context, "thread.db", null, DATABASE_VERSION);
    }
    
    @Override
    public String getDatabaseName() {

        return "thread.db";
    }
    
    @Override
    public ArrayList<String> getAllTablesName() {

        ArrayList<String> tableNameList = new ArrayList<String>();
        tableNameList.add(getThreadTableName());
        return tableNameList;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Holds the helper's database lock, so table creation does not interleave with other code
        // that uses the same lock.
        synchronized (getDatabaseLockObject()) {
            try {
                db.beginTransaction();
                DBUtils.safeCreateTable(db, getThreadTableName(), COLUMNS_THREAD);
                // The composite index serves the target and buddy_type equality lookups that
                // ThreadDao runs on nearly every read, update and delete.
                DBUtils.safeExecuteSQL(
                        db,
                        "CREATE INDEX IF NOT EXISTS MULTI_INDEX_TARGET_BUDDY_TYPE ON "
                                + getThreadTableName() + "(" + "target" + ", "
                                + "buddy_type" + ")");

                db.setTransactionSuccessful();
            } catch (SQLException e) {
                VoipLog.e(e);
            } finally {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
        synchronized (getDatabaseLockObject()) {
        }

    }
}
