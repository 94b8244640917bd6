/*
 * A message DAO bound to the table named by ChatMessageDbOpenHelper.getMessageTableName. It
 * reports itself as not online and hands out the inherited LOCK as its lock.
 */
package com.mi.vtalk.business.database;

public class OfflineMessageDao extends ChatMessageDao {
    @Override
    public Object getLock() {
        return LOCK;
    }

    protected OfflineMessageDao(){

    }


    @Override
    public String getTableName() {
        return ChatMessageDbOpenHelper.getMessageTableName();
    }

    @Override
    protected boolean isOnline() {
        return false;
    }

}
