/*
 * Builds and runs schema SQL for the helpers: create table, create FTS3 table and drop table. Each
 * ends in safeExecuteSQL, which logs an SQLException and returns false instead of throwing. Table
 * and column names go into the SQL text as given, since SQLite cannot bind identifiers.
 */
package com.mi.vtalk.business.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.vtalk.log.VoipLog;

public class DBUtils {

    /**
     * Creates the table with an auto-increment _id and the given columns. columns alternates name
     * and type, e.g. {"target", " LONG DEFAULT 0 "}.
     */
    public static void safeCreateTable(SQLiteDatabase db, String tableName, String[] columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(tableName)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        // Stops before a trailing unpaired entry, for example {"a", " INTEGER ", "b"} yields only
        // column a.
        for (int i = 0; i + 1 < columns.length; i += 2) {
            sb.append(", ").append(columns[i]).append(" ").append(columns[i + 1]);
        }
        sb.append(")");
        safeExecuteSQL(db, sb.toString());
    }

    /**
     * Creates an FTS3 table holding the given column names.
     */
    public static void safeCreateFtsTable(SQLiteDatabase db, String tableName, String[] columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE VIRTUAL TABLE IF NOT EXISTS ").append(tableName).append(" USING fts3(");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(columns[i]);
        }
        sb.append(")");
        safeExecuteSQL(db, sb.toString());
    }

    public static void safeDropTable(SQLiteDatabase db, String tableName) {
        safeExecuteSQL(db, "DROP TABLE IF EXISTS " + tableName);
    }

    /**
     * Only SQLException is caught; any other exception still reaches the caller.
     */
    public static boolean safeExecuteSQL(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
            return true;
        } catch (SQLException e) {
            VoipLog.e(e);
        }
        return false;
    }
}
