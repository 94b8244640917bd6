/*
 * Creates the single-table intercept_thread database at version 1 and exposes it as one
 * process-wide instance, built from GlobalData.app() when the class loads. onCreate builds the
 * table in a transaction under the base class lock and logs SQL errors rather than throwing them.
 * onUpgrade does nothing.
 */
package com.mi.vtalk.business.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.log.VoipLog;

import java.util.ArrayList;

public class InterceptThreadDbOpenHelper extends BaseSQLiteOpenHelper {

	private static int DATABASE_VERSION = 1;

	// 拦截会话表
	public static String getInterceptThreadTableName() {
		return "intercept_thread";
	}

	/**
	 * Column names and type clauses alternate, so entries must be added or removed in pairs.
	 */
	private static final String INTERCEPT_THREAD_COLUMNS[] = { //
	"target", " LONG DEFAULT 0 ", //
			"time", " LONG DEFAULT 0 ", //
	};

	private static InterceptThreadDbOpenHelper sInstance = new InterceptThreadDbOpenHelper(
			GlobalData.app());

	public static InterceptThreadDbOpenHelper getInstance() {
		return sInstance;
	}

	private InterceptThreadDbOpenHelper(Context context) {
		super(context, "intercept_thread.db", null,
				DATABASE_VERSION);
	}

	@Override
	public String getDatabaseName() {
		return "intercept_thread.db";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		synchronized (getDatabaseLockObject()) {
			try {
				db.beginTransaction();
				DBUtils.safeCreateTable(db,
						getInterceptThreadTableName(),
						INTERCEPT_THREAD_COLUMNS);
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
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public ArrayList<String> getAllTablesName() {
		ArrayList<String> tables = new ArrayList<String>();
		// Lists the one table that onCreate builds; change both together.
		tables.add(getInterceptThreadTableName());
		return tables;
	}
}
