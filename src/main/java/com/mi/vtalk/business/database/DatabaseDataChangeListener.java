/*
 * Callback a DAO runs after its table changes, with an operation code and, when known, the set of
 * changed keys.
 */
package com.mi.vtalk.business.database;

import java.util.HashSet;

/**
 * Told by a DAO after its table changed. type is the operation (4 insert or update), changedIdSet
 * holds the changed keys when the DAO knows them, else null.
 */
public interface DatabaseDataChangeListener {
    void onDatabaseDataChanged(int type, HashSet<String> changedIdSet);
}
