/*
 * Lets DAO batch writes turn any item into the column values of one row.
 */
package com.mi.vtalk.business.database;

import android.content.ContentValues;

/**
 * A pojo that can be written as one table row.
 */
public interface ContentValuesable {
    ContentValues toContentValues();
}
