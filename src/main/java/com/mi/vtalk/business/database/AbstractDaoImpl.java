/*
 * Shared plumbing for table DAOs: a subclass names its table and database and inherits query,
 * insert, bulk insert, update and delete on them. Single inserts funnel into
 * bulkInsert(ContentValues[], List), so a subclass that overrides it changes every insert path.
 * Each write ends by calling the registered listeners with change type 4 and no id set. bulkInsert
 * calls them even when nothing was inserted, while update and delete call them only when rows
 * changed.
 */
package com.mi.vtalk.business.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.vtalk.log.VoipLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the table DAOs: plain query, insert, update and delete on getTableName(), and the
 * listeners told after a change.
 */
public abstract class AbstractDaoImpl {

    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified without
     * disturbing the loop.
     */
    protected final List<DatabaseDataChangeListener> mDataChangeListenerList =
            new CopyOnWriteArrayList<DatabaseDataChangeListener>();

    public abstract String getTableName();

    public abstract SQLiteDatabase getWritableDatabase();

    public abstract SQLiteDatabase getReadableDatabase();

    public void addDatabaseDataChangeListener(DatabaseDataChangeListener listener) {
        // A listener already present is not added twice, so it is called only once per change.
        if (listener != null && !mDataChangeListenerList.contains(listener)) {
            mDataChangeListenerList.add(listener);
        }
    }

    public void removeDatabaseDataChangeListener(DatabaseDataChangeListener listener) {
        mDataChangeListenerList.remove(listener);
    }

    protected void notifyDatabaseDataChangeListeners(int type, HashSet<String> changedIdSet) {
        for (DatabaseDataChangeListener listener : mDataChangeListenerList) {
            listener.onDatabaseDataChanged(type, changedIdSet);
        }
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        return query(projection, selection, selectionArgs, orderBy, null);
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs,
            String orderBy, String limit) {
        return getReadableDatabase().query(getTableName(), projection, selection, selectionArgs,
                null, null, orderBy, limit);
    }

    /**
     * Goes through bulkInsert, so a DAO's own upsert and cache updates apply. Returns the count
     * bulkInsert gives (above 0 on success).
     */
    public long insert(ContentValues values) {
        if (values == null) {
            return 0;
        }
        // The row id is not passed back. Unless a subclass overrides bulkInsert, callers get 1 for
        // a stored row and 0 otherwise.
        return bulkInsert(new ContentValues[] { values }, null);
    }

    public long insert(ContentValuesable item) {
        if (item == null) {
            return 0;
        }
        return insert(item.toContentValues());
    }

    public int bulkInsert(List<? extends ContentValuesable> items) {
        return bulkInsert(items, null);
    }

    @SuppressWarnings("unchecked")
    public int bulkInsert(List<? extends ContentValuesable> items, List<?> resultList) {
        if (items == null || items.isEmpty()) {
            return 0;
        }
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        for (ContentValuesable item : items) {
            if (item != null) {
                ContentValues cv = item.toContentValues();
                if (cv != null) {
                    values.add(cv);
                }
            }
        }
        // Null items, and items whose toContentValues gives null, are dropped before the insert,
        // so the count can be lower than items.size().
        return bulkInsert(values.toArray(new ContentValues[values.size()]),
                (List<Object>) resultList);
    }

    /**
     * Inserts every row in one transaction. A failing row is logged and skipped. resultList, when
     * given, receives the list of row ids.
     */
    protected int bulkInsert(ContentValues[] aryValues, List<Object> resultList) {
        int count = 0;
        if (aryValues == null || aryValues.length == 0) {
            return count;
        }
        SQLiteDatabase db = getWritableDatabase();
        List<Long> rowIdList = new ArrayList<Long>();
        db.beginTransaction();
        try {
            for (ContentValues cv : aryValues) {
                long rowId = 0;
                try {
                    // CONFLICT_REPLACE deletes any row that clashes on a unique column and then
                    // inserts the new one, so the replacement gets a new _id.
                    rowId = db.insertWithOnConflict(getTableName(), null, cv,
                            SQLiteDatabase.CONFLICT_REPLACE);
                } catch (SQLException e) {
                    VoipLog.e(e);
                }
                // A failure comes back as -1, or stays 0 after a caught exception. It is not
                // counted but is still listed, which keeps rowIdList aligned with aryValues.
                if (rowId > 0) {
                    count++;
                }
                rowIdList.add(rowId);
            }
            db.setTransactionSuccessful();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        if (resultList != null) {
            // resultList gets a single element, the whole id list: two rows where the second fails
            // give [[7, -1]].
            resultList.add(rowIdList);
        }
        notifyDatabaseDataChangeListeners(4, null);
        return count;
    }

    protected int update(ContentValues values, String where, String[] selectionArgs) {
        int count = 0;
        try {
            // A failed update is logged and counts as 0 rows, so listeners are not called.
            count = getWritableDatabase().update(getTableName(), values, where, selectionArgs);
        } catch (SQLException e) {
            VoipLog.e(e);
        }
        if (count > 0) {
            notifyDatabaseDataChangeListeners(4, null);
        }
        return count;
    }

    protected int delete(String where, String[] selectionArgs) {
        int count = 0;
        try {
            count = getWritableDatabase().delete(getTableName(), where, selectionArgs);
        } catch (SQLException e) {
            VoipLog.e(e);
        }
        if (count > 0) {
            notifyDatabaseDataChangeListeners(4, null);
        }
        return count;
    }
}
