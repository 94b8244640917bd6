/*
 * Stores the own account in user.db's account table and reads it back. insert clears the table and
 * writes the new row inside one transaction, so at most one account stays stored. Reads and writes
 * both go through UserDbOpenHelper's singleton. The query and delete calls are inherited from the
 * base DAO.
 */
package com.mi.vtalk.business.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.vtalk.business.database.pojo.VoipAccount;
import com.mi.vtalk.log.VoipLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The own account. The table holds one row: storing an account replaces the stored one.
 */
public class VoipAccountDao extends AbstractDaoImpl {

    /**
     * Created eagerly. It only wraps the shared UserDbOpenHelper, so holding it keeps no extra
     * state.
     */
    private static VoipAccountDao sInstance = new VoipAccountDao();

    public static VoipAccountDao getInstance() {
        return sInstance;
    }

    private VoipAccountDao() {
    }

    @Override
    public String getTableName() {
        return UserDbOpenHelper.getAccountTableName();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return UserDbOpenHelper.getInstance().getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return UserDbOpenHelper.getInstance().getReadableDatabase();
    }

    public List<VoipAccount> getAllVoipAccounts() {
        List<VoipAccount> accounts = new ArrayList<VoipAccount>();
        Cursor c = null;
        try {
            // Sorts by _id ascending, giving oldest first. An empty table, or a null cursor,
            // yields an empty list, never null.
            c = query(null, null, null, "_id ASC");
            if (c != null && c.moveToFirst()) {
                do {
                    accounts.add(new VoipAccount(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return accounts;
    }

    /**
     * An account without a valid voip id (toContentValues gives null) is not stored.
     */
    public boolean insert(VoipAccount account) {
        // A null account and an account whose toContentValues returns null both give false, and
        // neither touches the database.
        ContentValues cv = account != null ? account.toContentValues() : null;
        if (cv == null) {
            return false;
        }
        boolean result = false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and the insert commit together, so readers never see two accounts or a
            // half-replaced one.
            db.delete(getTableName(), null, null);
            // SQLiteDatabase.insert returns the new row id, or -1 on error, so only a real new row
            // gives true.
            result = db.insert(getTableName(), null, cv) > 0;
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            VoipLog.e(e);
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        return result;
    }

    public boolean deleteAccount(VoipAccount account) {
        // The argument is not used: every row is deleted. The result is true when at least one row
        // was removed.
        return delete(null, null) > 0;
    }
}
