/*
 * Opens message.db through one app-wide helper and creates its three tables on first open. Two
 * message tables share the same columns, each indexed on target and buddy type; the third holds
 * the call log. The message and call log DAOs get their databases from getInstance and their table
 * names from the static getters. dropAllTables reaches all three through getAllTablesName.
 */
package com.mi.vtalk.business.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.log.VoipLog;

import java.util.ArrayList;

/**
 * message.db: offline (stored) messages, in-call online messages and the call log. _id is the
 * message or call log id the app generates.
 */
public class ChatMessageDbOpenHelper extends BaseSQLiteOpenHelper {

    private static int DATABASE_VERSION = 1;

    /**
     * Pairs of column name and type used for both message tables; the _id column is added by
     * DBUtils.safeCreateTable.
     */
    private static final String[] MESSAGE_COLUMNS = {
            "msg_type", " INTEGER DEFAULT 0 ",
            "seq", " LONG DEFAULT 0 ",
            "target", " LONG DEFAULT 0 ",
            "sender", " LONG DEFAULT 0 ",
            "buddy_type", " INTEGER DEFAULT 0 ",
            "sent_time", " LONG DEFAULT 0 ",
            "received_time", " LONG DEFAULT 0 ",
            "is_inbound", " INTEGER DEFAULT 0 ",
            "msg_status", " INTEGER DEFAULT 0 ",
            "outbound_status", " INTEGER DEFAULT 0 ",
            "content", " TEXT "
    };

    /** The columns CallLog.toContentValues writes. */
    private static final String[] CALL_LOG_COLUMNS = {
            "start_time", " LONG DEFAULT 0 ",
            "end_time", " LONG DEFAULT 0 ",
            "voip_id", " LONG DEFAULT 0 ",
            "buddy_type", " INTEGER DEFAULT 0 ",
            "call_type", " INTEGER DEFAULT 0 ",
            "call_state", " INTEGER DEFAULT 0 ",
            "call_chanel", " INTEGER DEFAULT 0 ",
            "sender", " LONG DEFAULT 0 ",
            "extra_data", " TEXT "
    };

    public static String getMessageTableName() {
        return "message";
    }

    public static String getOnlineMessageTableName() {
        return "online_message";
    }

    public static String getCallLogTableName() {
        return "call_log";
    }

    /**
     * Built in the static initializer, so GlobalData.app() must already return a context the first
     * time this class is used.
     */
    private static ChatMessageDbOpenHelper sInstance = new ChatMessageDbOpenHelper(GlobalData.app());

    public static ChatMessageDbOpenHelper getInstance() {
        return sInstance;
    }

    private ChatMessageDbOpenHelper(Context context) {
        super(context, "message.db", null, DATABASE_VERSION);
    }

    /**
     * Must return the same name the constructor passes.
     */
    @Override
    public String getDatabaseName() {
        return "message.db";
    }

    /**
     * Lists every table onCreate makes, so dropAllTables removes all three.
     */
    @Override
    public ArrayList<String> getAllTablesName() {
        ArrayList<String> tables = new ArrayList<String>();
        tables.add(getMessageTableName());
        tables.add(getOnlineMessageTableName());
        tables.add(getCallLogTableName());
        return tables;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Takes the helper's lock, the same one dropAllTables holds, so creating and dropping
        // tables never interleave.
        synchronized (getDatabaseLockObject()) {
            try {
                db.beginTransaction();
                // Both message tables get the same columns and an index on (target, buddy_type),
                // the pair that ChatMessageDao's queries filter on.
                for (String table : new String[] { getMessageTableName(), getOnlineMessageTableName() }) {
                    DBUtils.safeCreateTable(db, table, MESSAGE_COLUMNS);
                    DBUtils.safeExecuteSQL(db, "CREATE INDEX IF NOT EXISTS INDEX_" + table
                            + "_TARGET_BUDDY_TYPE ON " + table + "(target, buddy_type)");
                }
                // The call log table is made without an extra index.
                DBUtils.safeCreateTable(db, getCallLogTableName(), CALL_LOG_COLUMNS);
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
    }
}
