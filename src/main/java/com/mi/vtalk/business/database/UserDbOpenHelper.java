/*
 * Creates the schema of user.db and hands out the one helper instance the DAOs use to open it.
 * onCreate builds the four tables and the user table's two indexes in a single transaction,
 * holding the base helper's lock object while it does so. The static name getters are the single
 * source of the table names: VoipAccountDao and getAllTablesName both read them. Each column array
 * stores alternating name and type-clause entries.
 */
package com.mi.vtalk.business.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.log.VoipLog;

import java.util.ArrayList;

/**
 * user.db: the user table, its FTS3 search index, the avatar data table and the own account.
 */
public class UserDbOpenHelper extends BaseSQLiteOpenHelper {

    /**
     * Passed to the base helper by the constructor as the schema version.
     */
    private static int DATABASE_VERSION = 1;

    /**
     * Read in pairs, so the array must keep an even length: the column name first, then its type
     * and default clause.
     */
    private static final String[] USER_COLUMNS = {
            "voip_id", " LONG DEFAULT 0 ",
            "type", " INTEGER DEFAULT 0 ",
            "avatar_url", " TEXT ",
            "name", " TEXT ",
            "sex", " TEXT ",
            "local_contact_version", " INTEGER DEFAULT 0 ",
            "phone_number_sha1", " TEXT ",
            "local_contact_id", " LONG DEFAULT 0 ",
            "extra_data", " TEXT ",
            "phone_number", " TEXT ",
            "recent_contact_time", " LONG DEFAULT 0 ",
            "company", " TEXT ",
            "phone_number_type", " INTEGER DEFAULT 7 "
    };

    /** FTS3 columns of the search index, see UserSearchIndexItem. */
    private static final String[] SEARCH_COLUMNS = {
            "phone_number", "voip_id", "search_key"
    };

    /**
     * UNIQUE on voip_id allows at most one avatar row per voip id.
     */
    private static final String[] AVATAR_DATA_COLUMNS = {
            "voip_id", " LONG UNIQUE ",
            "avatar_url", " TEXT "
    };

    /**
     * Holds the own account; VoipAccountDao keeps this table at a single row.
     */
    private static final String[] ACCOUNT_COLUMNS = {
            "mi_id", " TEXT ",
            "voip_id", " TEXT ",
            "phone_number", " TEXT ",
            "service_token", " TEXT ",
            "s_security", " TEXT ",
            "has_activated", " INTEGER DEFAULT 0 ",
            "has_signed_on", " INTEGER DEFAULT 0 ",
            "pass_token", " TEXT ",
            "user_avatar_url", " TEXT ",
            "extra_data", " TEXT ",
            "country_code", " TEXT "
    };

    public static String getUserTableName() {
        return "voip_user";
    }

    public static String getSearchTableName() {
        return "voip_user_search";
    }

    public static String getAvatarDataTableName() {
        return "avatar_data";
    }

    public static String getAccountTableName() {
        return "voip_account";
    }

    /**
     * Built eagerly when the class loads, so GlobalData.app() must already return the application
     * context by the first use of this class.
     */
    private static UserDbOpenHelper sInstance = new UserDbOpenHelper(GlobalData.app());

    public static UserDbOpenHelper getInstance() {
        return sInstance;
    }

    private UserDbOpenHelper(Context context) {
        super(context, "user.db", null, DATABASE_VERSION);
    }

    @Override
    public String getDatabaseName() {
        return "user.db";
    }

    @Override
    public ArrayList<String> getAllTablesName() {
        // Lists the same four tables that onCreate creates, in the same order.
        ArrayList<String> tables = new ArrayList<String>();
        tables.add(getUserTableName());
        tables.add(getSearchTableName());
        tables.add(getAvatarDataTableName());
        tables.add(getAccountTableName());
        return tables;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Holds the base helper's lock, so schema creation cannot interleave with other code that
        // synchronizes on the same object.
        synchronized (getDatabaseLockObject()) {
            try {
                // All creations share one transaction. An SQLException from any step skips
                // setTransactionSuccessful, so endTransaction rolls every step back; the exception
                // is only logged.
                db.beginTransaction();
                DBUtils.safeCreateTable(db, getUserTableName(), USER_COLUMNS);
                // Indexes phone_number and voip_id, the two columns users are looked up by.
                DBUtils.safeExecuteSQL(db, "CREATE INDEX IF NOT EXISTS INDEX_USER_PHONE_NUMBER ON "
                        + getUserTableName() + "(phone_number)");
                DBUtils.safeExecuteSQL(db, "CREATE INDEX IF NOT EXISTS INDEX_USER_VOIP_ID ON "
                        + getUserTableName() + "(voip_id)");
                DBUtils.safeCreateFtsTable(db, getSearchTableName(), SEARCH_COLUMNS);
                DBUtils.safeCreateTable(db, getAvatarDataTableName(), AVATAR_DATA_COLUMNS);
                DBUtils.safeCreateTable(db, getAccountTableName(), ACCOUNT_COLUMNS);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                VoipLog.e(e);
            } finally {
                // When beginTransaction itself throws, no transaction is open, and calling
                // endTransaction would throw again.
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
