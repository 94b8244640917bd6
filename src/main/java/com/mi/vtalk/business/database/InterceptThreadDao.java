/*
 * Stores rows of the intercept_thread table, each holding a target and a time, through the shared
 * InterceptThreadDbOpenHelper. bulkInsert writes a batch in one transaction, reports each row's id
 * back to the caller and notifies listeners. deleteAllInterceptThread removes rows without any
 * filter.
 */
package com.mi.vtalk.business.database;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.vtalk.log.VoipLog;

import java.util.ArrayList;
import java.util.List;

public class InterceptThreadDao extends AbstractDaoImpl {

	// 查询返回的字段列
	public static final String FULL_PROJECTION[] = { "_id",
			"target", "time" };

	private static InterceptThreadDao sInstance = new InterceptThreadDao();

	public static InterceptThreadDao getInstance() {
		return sInstance;
	}

	private InterceptThreadDao() {

	}

	@Override
	public String getTableName() {
		return InterceptThreadDbOpenHelper.getInterceptThreadTableName();
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		return InterceptThreadDbOpenHelper.getInstance().getWritableDatabase();
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		return InterceptThreadDbOpenHelper.getInstance().getReadableDatabase();
	}

	@Override
	protected synchronized int bulkInsert(ContentValues[] aryValues,
			List<Object> resultList) {
		int count = 0;
		if (null == aryValues || aryValues.length <= 0) {
			return count;
		}
		SQLiteDatabase db = getWritableDatabase();
		// Gets one entry per input value, in input order, so its entries line up with aryValues by
		// index; an insert that threw leaves 0 in its slot.
		List<Long> rowIdList = new ArrayList<Long>();
		db.beginTransaction();
		try {
			for (ContentValues cv : aryValues) {
				long rowId = 0;
				try {
					rowId = db.insert(getTableName(), null, cv);
				} catch (SQLException e) {
					VoipLog.e(e);
				}
				// Only positive row ids are counted, and a failure does not stop the batch; the
				// transaction is still committed for the rows that did insert.
				if (rowId > 0) {
					++count;
				}
				rowIdList.add(rowId);
			}
			db.setTransactionSuccessful();
		} finally {
			if (db.inTransaction()) {
				db.endTransaction();
			}
		}
		VoipLog.v(String.format("insert %s threads", count));
		if (resultList != null) {
			resultList.add(rowIdList);
		}
		// 数据更新
		notifyDatabaseDataChangeListeners(4, null);
		return count;
	}

    public void deleteAllInterceptThread() {
        // Passes neither a where clause nor selection arguments, so no row is filtered out.
        this.delete(null, null);
	}
}
