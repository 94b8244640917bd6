/*
 * Gives each of the app's SQLite helpers its own lock object and a way to drop every table it
 * reports. Subclasses list their tables in getAllTablesName. dropAllTables and schema work such as
 * onCreate hold the same lock, so they never overlap on one helper.
 */
package com.mi.vtalk.business.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Common base of the app's database helpers: one lock per database and a way to drop its tables.
 */
public abstract class BaseSQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * One lock per helper instance; helpers of different databases do not share it.
     */
    private final Object mLock = new Object();

    public BaseSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, name, factory, version);
    }

    /** The names of every table this database holds. */
    public abstract ArrayList<String> getAllTablesName();

    public Object getDatabaseLockObject() {
        return mLock;
    }

    /**
     * Drops each listed table while holding the lock. A failed drop is logged by DBUtils and the
     * loop goes on with the next table.
     */
    public void dropAllTables(SQLiteDatabase db) {
        synchronized (getDatabaseLockObject()) {
            for (String table : getAllTablesName()) {
                DBUtils.safeDropTable(db, table);
            }
        }
    }
}
