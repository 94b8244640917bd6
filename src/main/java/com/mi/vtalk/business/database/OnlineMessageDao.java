/*
 * A message DAO bound to the table named by ChatMessageDbOpenHelper.getOnlineMessageTableName. It
 * reports itself as online and hands out the inherited LOCK as its lock.
 */
package com.mi.vtalk.business.database;

public class OnlineMessageDao extends ChatMessageDao {
    @Override
    public Object getLock() {
        return LOCK;
    }

    protected OnlineMessageDao(){

    }


    @Override
    public String getTableName() {
        return ChatMessageDbOpenHelper.getOnlineMessageTableName();
    }

    @Override
    protected boolean isOnline() {
        return true;
    }

}
