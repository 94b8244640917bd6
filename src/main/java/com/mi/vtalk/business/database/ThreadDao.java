/*
 * Stores chat threads (conversations) in the thread table, keyed by the pair of target and buddy
 * type. It also tells registered ThreadChangeListener instances about new, updated and deleted
 * threads. Writes go through bulkInsertOrUpdate, which sorts incoming threads into updates and
 * inserts. Deletes first read the affected rows, so listeners get full Thread objects before the
 * rows vanish; deleting a thread also removes its messages and call logs through ChatMessageDao
 * and CallLogDao. Threads whose sender counts as a stranger are summarised in one pseudo-thread
 * with target 101 and buddy type 101, which updateRobot keeps current and deleteLogs clears.
 */
package com.mi.vtalk.business.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.vtalk.business.cache.GroupCache;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.database.pojo.GroupMember;
import com.mi.vtalk.business.database.pojo.Thread;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.group.GroupSettingClientAdapter;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.user.UserProfileManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 会话的相关表操作
 * 
 */
public class ThreadDao extends AbstractDaoImpl {
    
    /**
     * Every column of the thread table, _id included. It is used wherever a whole Thread is built
     * from a cursor row, so a new column must be added here as well as in ThreadDbOpenHelper.
     */
    public static final String[] FULL_PROJECTION = {
            "_id", "target", "buddy_type",
            "unread_count", "sent_time",
            "received_time", "last_msg",
            "set_top_status", "set_top_time"};
    
    /**
     * Created eagerly at class load, and the private constructor makes it the only instance, so
     * the synchronized methods serialise writes across all callers.
     */
    private static ThreadDao sInstance = new ThreadDao();
    
    public static ThreadDao getInstance() {
        return sInstance;
    }
    
    private ThreadDao() {
        super();
    }
    
    @Override
    public String getTableName() {

        return ThreadDbOpenHelper.getThreadTableName();
    }
    
    /**
     * 获得数据库对象
     *
     * @return
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {

        // Both readable and writable handles come from the shared ThreadDbOpenHelper singleton, so
        // every thread lives in thread.db.
        return ThreadDbOpenHelper.getInstance().getWritableDatabase();
    }
    
    /** 用于只读操作的数据库，没有写操作 */
    @Override
    public SQLiteDatabase getReadableDatabase() {

        return ThreadDbOpenHelper.getInstance().getReadableDatabase();
    }
    
    /***
     * 插入或更新一条会话
     * 
     * @param thread
     * @return 会话的threadId
     */
    public String insert(Thread thread) {

        // Stays empty when thread is null; otherwise the id is read after the write, from the same
        // object that was passed in.
        String threaID = "";
        if (thread != null) {
            List<Thread> threadList = new ArrayList<Thread>();
            threadList.add(thread);
            // A single thread goes through the bulk path, so the insert-or-update choice uses the
            // same target and buddy type match as batches do.
            bulkInsertOrUpdate(threadList);
            threaID = thread.getThreadId();
        }
        return threaID;
    }

    /**
     * Returns only the number of newly inserted rows; updated rows are not counted. For example,
     * threads for target 5 (buddy type 0) and target 7 (buddy type 1), with a stored row for 5/0,
     * update 5, insert 7 and return 1. Listeners get the whole input list through onNewThreadList
     * before any database work, including threads that end up as updates; a null list notifies
     * nothing. A failed single update or insert is logged and skipped, and the rest still commit.
     */
    public synchronized int bulkInsertOrUpdate(List<Thread> threadList) {
        /*
         * 批量插入会话 1.首先将会话数组中的target提取，并查询数据库中是否存在，存在则放在需要update的数组中
         * 2.将原来的需要insert的数组中的剔除哪些需要update的会话
         * 3.分别对该数据库进行更新和插入操作
         */

        notifyThreadChanged(threadList, null);

        int result = 0;
        if (threadList != null && threadList.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            ArrayList<Long> rowIdList = new ArrayList<Long>();
            HashMap<Long, Thread> mapThread = new HashMap<Long, Thread>();
            ArrayList<Thread> listThreadsToBeUpdated = new ArrayList<Thread>();
            StringBuilder inString = new StringBuilder();
            // Only the first thread per target is kept. A later thread with the same target is
            // dropped, even if its buddy type differs.
            for (Thread thread : threadList) {
                long target = thread.getTarget();
                if (!mapThread.containsKey(target)) {
                    mapThread.put(target, thread);
                    if (inString.length() > 0) {
                        inString.append(",");
                    }
                    inString.append(target);
                }
            }
            Cursor c = null;
            StringBuilder where = new StringBuilder();
            where.append("target").append(" IN (").append(inString.toString()).append(")");
            try {
                // Loads the stored rows whose target is in the batch; the IN list is built from
                // numeric longs only.
                c = db.query(getTableName(), new String[] {
                        "target", "buddy_type"
                }, where.toString(), null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        Thread u = mapThread.get(c.getLong(0));
                        // A stored row counts as a match only when its buddy type also agrees. A
                        // row with the same target but another buddy type leaves the thread in the
                        // insert set. Once a thread is removed from the map, further rows with
                        // that target find null and are ignored.
                        if (u != null && u.getTarget() == c.getLong(0)
                                && u.getBuddyType() == c.getInt(1)) {
                            listThreadsToBeUpdated.add(mapThread.remove(c.getLong(0)));
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // Whatever is left in the map after matching is new. The order of these values follows
            // the HashMap, not the input list.
            Collection<Thread> listThreadsToBeInserted = mapThread.values();
            // All updates and inserts run in one transaction. It commits even when single
            // statements fail, because those exceptions are caught inside the loops.
            db.beginTransaction();
            try {
                for (Thread threadToUpdate : listThreadsToBeUpdated) {
                    try {
                        ContentValues cv = threadToUpdate.toContentValues();
                        // Matches on target and buddy type rather than _id, so the stored row id
                        // is kept.
                        db.update(getTableName(), cv, "target =? and buddy_type =? ", new String[] {
                                cv.getAsString("target"),
                                cv.getAsString("buddy_type")
                        });// 这里不要给rowID赋值
                    } catch (SQLException e) {
                        VoipLog.e(e);
                    }
                }
                for (Thread threadToInsert : listThreadsToBeInserted) {
                    long rowId = 0L;
                    try {
                        rowId = db.insert(getTableName(), null, threadToInsert.toContentValues());
                    } catch (SQLException e) {
                        VoipLog.e(e);
                    }
                    // db.insert reports failure as -1, and a caught exception leaves 0, so neither
                    // is counted.
                    if (rowId > 0) {
                        result += 1;
                    }
                    rowIdList.add(rowId);
                }
                db.setTransactionSuccessful();
            } finally {
                // Ending the transaction without setTransactionSuccessful, as after an uncaught
                // exception, rolls back the whole batch.
                if (db.inTransaction()) {
                    db.endTransaction();
                }

            }

            VoipLog.v(String.format("update %s threads", listThreadsToBeUpdated.size()));
            VoipLog.v(String.format("insert %s threads", result));
            notifyDatabaseDataChangeListeners(4, null);
        }
        return result;
    }
    
    /**
     * Only listeners in mDataChangeListenerList that extend this class receive the thread-specific
     * callbacks; other DatabaseDataChangeListener entries are skipped.
     */
    public abstract static class ThreadChangeListener implements DatabaseDataChangeListener {
        
        public abstract void onNewThreadList(Collection<Thread> newThreadList);
        public abstract void onUpdateThreadList(Collection<Thread> updateThreadList);  
        public abstract void onDeleteThread(Collection<Thread> threadList);    
    }
    
    private void notifyThreadChanged(long voipId, int buddyType) {
        
        // Reads the row back after a write so listeners see the stored state. If the row is gone,
        // no callback is made.
        Thread t = getThreadByTarget(voipId, buddyType);
        if (t != null) {
            ArrayList<Thread> updateThread = new ArrayList<Thread>();
            updateThread.add(t);
            notifyThreadChanged(null, updateThread);
        }
    }
    
    private void notifyThreadChanged(Collection<Thread> newThreadList,Collection<Thread> updateThreadList) {
        
        // Either list may be null, and only the non-null ones are delivered; one listener can
        // receive both calls in a single pass.
        for (DatabaseDataChangeListener listener : mDataChangeListenerList) {
            if(listener instanceof ThreadChangeListener){
                if(newThreadList!=null){
                    ((ThreadChangeListener)listener).onNewThreadList(newThreadList);
                }
                if(updateThreadList!=null){
                    ((ThreadChangeListener)listener).onUpdateThreadList(updateThreadList);
                }
            }
        }
    }
    
    private void notifyDeleteThread(Collection<Thread> dataList) {
        
        for (DatabaseDataChangeListener listener : mDataChangeListenerList) {
            if(listener instanceof ThreadChangeListener){
              ((ThreadChangeListener)listener).onDeleteThread(dataList);
            }
       }
    }
   
    /**
     * Must run before the row is deleted, since it reads the row to give listeners a full Thread.
     * A missing row means no callback.
     */
    private void notifyDeleteThread(long target, int buddyType) {
        
        VoipLog.v("ThreadDao:delete thread:" + target);
        Thread t = getThreadByTarget(target, buddyType);
        if (t != null) {
            List<Thread> threadList = new ArrayList<Thread>();
            threadList.add(t);
            notifyDeleteThread(threadList);
        }
    }
    
    private void notifyDeleteThread(List<Long> targets, int buddyType) {
        
        List<Thread> threadList = new ArrayList<Thread>();
        // Reads every matching row of the given buddy type before bulkdelete removes them.
        // Listeners are called once with all of them, and not at all when none match.
        Cursor c = query(FULL_PROJECTION,
                String.format("target in (%s) and buddy_type =? ", StringUtils.join(targets, ",")),
                new String[] {
                    String.valueOf(buddyType)
                }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        VoipLog.v("ThreadDao:delete threads");
                        threadList.add(new Thread(c));
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        if (!threadList.isEmpty()) {
            notifyDeleteThread(threadList);
        }
    }
   
    /**
     * Older ContentValues form of bulkInsertOrUpdate, with the same matching rules but without the
     * early listener call. It also appends its list of insert row ids to returnObjArray when that
     * list is given.
     */
    @Override
    @Deprecated
    protected synchronized int bulkInsert(ContentValues[] value,
            List<Object> returnObjArray) {
        
        int result = 0;
        if (value != null && value.length > 0) {
            SQLiteDatabase db = getWritableDatabase();
            ArrayList<Long> rowIdList = new ArrayList<Long>();
            HashMap<Long, ContentValues> mapUsers = new HashMap<Long, ContentValues>();
            ArrayList<ContentValues> listUsersToBeUpdated = new ArrayList<ContentValues>();
            StringBuilder inString = new StringBuilder();
            for (ContentValues cv : value) {
                // Each ContentValues must carry target and buddy_type, since both are read for
                // matching and for the update arguments.
                long target = cv.getAsLong("target");
                if (!mapUsers.containsKey(target)) {
                    mapUsers.put(target, cv);
                    if (inString.length() > 0) {
                        inString.append(",");
                    }
                    inString.append(target);
                }
            }
            Cursor c = null;
            StringBuilder where = new StringBuilder();
            where.append("target").append(" IN (").append(inString.toString()).append(")");
            try {
                c = db.query(getTableName(),
                        new String[] {
                                "target", "buddy_type"
                        }, where.toString(), null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        ContentValues u = mapUsers.get(c.getLong(0));
                        if (u != null && u.getAsLong("target") == c.getLong(0)
                                && u.getAsInteger("buddy_type") == c.getInt(1)) {
                            listUsersToBeUpdated.add(mapUsers.remove(c.getLong(0)));
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            Collection<ContentValues> listUsersToBeInserted = mapUsers.values();
            db.beginTransaction();
            try {
                for (ContentValues cvToUpdate : listUsersToBeUpdated) {
                    try {
                        db.update(getTableName(), cvToUpdate, "target =? and buddy_type =? ",
                                new String[] {
                                        cvToUpdate.getAsString("target"),
                                        cvToUpdate.getAsString("buddy_type") });// 这里不要给rowID赋值
                    } catch (SQLException e) {
                        VoipLog.e(e);
                    }
                }
                for (ContentValues cvToInsert : listUsersToBeInserted) {
                    long rowId = 0L;
                    try {
                        rowId = db.insert(getTableName(), null, cvToInsert);
                    } catch (SQLException e) {
                        VoipLog.e(e);
                    }
                    if (rowId > 0) {
                        result += 1;
                    }
                    // A failed insert keeps its -1 or 0 here, so the list size equals the number
                    // of values to insert, not the count returned.
                    rowIdList.add(rowId);
                }
                db.setTransactionSuccessful();
            } finally {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
            VoipLog.v(String.format("update %s threads", listUsersToBeUpdated.size()));
            VoipLog.v(String.format("insert %s threads", result));
            if (returnObjArray != null) {
                returnObjArray.add(rowIdList);
            }
            notifyDatabaseDataChangeListeners(4,
                    null);
            
        }
        return result;
    }
    
    /**
     * Makes sure a User row exists for a message sender. It checks the user cache first, then the
     * group member table, from which avatar and phone number are copied into a new User. As a last
     * step it sends a synchronous profile request to UserProfileManager, and nothing is stored if
     * that request returns no users.
     */
    private void pullSenderInfo(long senderId) {
        User senderUser = UserCache.getInstance().getUserByVoipIdOnlyInCache(senderId);
        if (senderUser == null) {
            GroupMember groupMember = GroupMemberDao.getInstance()
                    .getGroupMemberByVoipId(senderId);
            if (groupMember == null) {
                List<Long> voipIds = new ArrayList<Long>();
                voipIds.add(senderId);
                List<User> users = UserProfileManager.getInstance()
                        .getUsersProfileSync(voipIds);
                if (users != null && !users.isEmpty()) {
                    UserDao.getInstance().insert(users.get(0).toContentValues());
                    VoipLog.v("ThreadDao:senderUser from server");
                }
            } else {
                User user = new User();
                user.setVoipID(senderId);
                user.setAvatarUrl(groupMember.getAvatarUrl());
                user.setPhoneNumber(groupMember.getPhoneNumber());
                UserDao.getInstance().insert(user.toContentValues());
                VoipLog.v("ThreadDao:senderUser in groupMember table");
            }
            
        }
        VoipLog.v("ThreadDao:senderUser in user table");
    }
    
    /**
     * Asks GroupSettingClientAdapter for the group only when GroupCache lacks it.
     */
    private void pullGroupInfo(long groupId) {
        Group group = GroupCache.getInstance().getGroupByVoipId(groupId);
        if (group == null) {
            GroupSettingClientAdapter.getInstance().queryGroupSync(groupId);
        }
    }
    
    /**
     * Builds the Thread for a conversation's latest message but never writes it; the caller stores
     * it. Returns null when lastMessage is null.
     */
    public Thread updateThread(long target, int buddyType,
            int unreadCount, ChatMessage lastMessage, ChatMessageDao.MessageInfo info) {
        
        Thread threadNode = null;
        if (lastMessage != null) {
            threadNode = getThreadByTarget(target, buddyType);
            if (threadNode == null) {
                VoipLog.v("ThreadDao:new thread");
                threadNode = new Thread();
                threadNode.setTarget(target);
                threadNode.setBuddyType(buddyType);
                // For a new thread, the caller's unreadCount is replaced by 1 when the message is
                // inbound and unread. In that case info counts it as either a missed call or a
                // message, so info must be non-null.
                if(lastMessage.isInbound() && lastMessage.isUnread()){
                    unreadCount = 1;
                    // 6: missed call
                    if(lastMessage.getMsgType() == 6) {
                        info.unReadMissCallNum = 1;
                    } else {
                        info.unReadMessageNum = 1;
                    }
                }  
                // Buddy type 1 is the group type, as deleteThreadList treats it, so a new group
                // thread triggers a fetch of the group's details.
                if (buddyType == 1) {
                    pullGroupInfo(target);
                }
            }
            threadNode.setUnreadCount(unreadCount);
            threadNode.setSentTime(lastMessage.getSentTime());
            
            threadNode.getLastMsg().setChatMessage(lastMessage);
            // Sender ids of zero or below are skipped.
            if (lastMessage.getSender() > 0) {
                pullSenderInfo(lastMessage.getSender());
            }
            VoipLog.v("ThreadDao:lastMessage:"+threadNode.getLastMsg().toJSONString());
        }
        
        return threadNode;
    }
    
    public synchronized boolean updateUnreadCountByTarget(long target,
            int buddyType, int unreadCount) {
        
        boolean bSuccess = true;
        ContentValues cv = new ContentValues();
        cv.put("unread_count", unreadCount);
        // Success means at least one row matched; when none did, no listener is told.
        if (update(cv, "target =? and buddy_type =? ", new String[] {
                String.valueOf(target), String.valueOf(buddyType)
        }) <= 0) {
            bSuccess = false;
        }
        if (bSuccess) {
            notifyThreadChanged(target, buddyType);
        }
        return bSuccess;
    }
    
    public void clearMessages(long target, int buddyType) {
        
        VoipLog.v("ThreadDao", "clear message ");
        Thread t = getThreadByTarget(target, buddyType);
        if (t != null) {
            // A blank Thread with only target and buddy type goes through insert, which matches
            // the stored row and overwrites it. The conversation therefore stays listed while its
            // messages and call logs are removed.
            Thread threadNode = new Thread();
            threadNode.setTarget(target);
            threadNode.setBuddyType(buddyType);
            insert(threadNode);
            deleteLogs(target, buddyType);
            VoipLog.v("ThreadDao", "clear message success");
        }
        
    }
    
    public void deleteThreadByTarget(long target, int buddyType) {
        
        // Called before delete because it needs to read the row.
        notifyDeleteThread(target, buddyType);
        delete("target =? and buddy_type =? ",
                new String[] {
                        String.valueOf(target), String.valueOf(buddyType)});
        deleteLogs(target, buddyType);
    }
    
    /**
     * Listeners get the passed objects as they are. Threads are grouped by buddy type: types 1 and
     * 0 are deleted in bulk together with their messages and call logs. Type 101 removes the
     * stranger pseudo-thread and all stranger logs, and other types are ignored.
     */
    public void deleteThreadList(ArrayList<Thread> threads) {
        
        VoipLog.d("ThreadDao", "delete thread list size = " + threads.size());
        notifyDeleteThread(threads);
        List<Long> toBeDeleted_Group = new ArrayList<Long>();
        List<Long> toBeDeleted_User = new ArrayList<Long>();
        boolean isDeleteStrangerGroup = false; 
        
        for (Thread t : threads) {
            if (t.getBuddyType() == 1) {
                toBeDeleted_Group.add(t.getTarget());
            } else if (t.getBuddyType() == 0) {
                toBeDeleted_User.add(t.getTarget());
            } else if(t.getBuddyType() == 101) {
                isDeleteStrangerGroup = true;
            }
        }
        
        bulkdelete(toBeDeleted_Group, 1);
        ChatMessageDao.getInstance(false).bulkdelete(toBeDeleted_Group,
                1);
        CallLogDao.getInstance().bulkdelete(toBeDeleted_Group,
                1);
        
        bulkdelete(toBeDeleted_User, 0);
        ChatMessageDao.getInstance(false).bulkdelete(toBeDeleted_User,
                0);
        CallLogDao.getInstance().bulkdelete(toBeDeleted_User,
                0);
        
        if(isDeleteStrangerGroup) {
            deleteThreadByTarget(101L, 101);
            deleteLogs(101L, 101);
        }      
    }
    
    private void deleteLogs(long target, int buddyType) {
        
        // For the stranger pseudo-thread, this deletes the one-to-one threads, messages and call
        // logs of every user that UserCache lists as a stranger, using buddy type 0.
        if (buddyType == 101) {
            // delete all the stranger logs
            List<User> users = UserCache.getInstance()
                    .getAllStrangerUser();
            if (users != null && users.size() > 0) {
                List<Long> ids = new ArrayList<Long>();
                for (User u : users) {
                    ids.add(u.getVoipID());
                }
                ThreadDao.getInstance().bulkdelete(ids,
                        0);
                ChatMessageDao.getInstance(false).bulkdelete(ids,
                        0);
                CallLogDao.getInstance().bulkdelete(ids,
                        0);
            }
        } else {
            // delete mesages at local database
            ChatMessageDao.getInstance(false).deleteAllMessageByTarget(
                    target, buddyType);
            CallLogDao.getInstance().deleteAllCallLogByVoipId(target, buddyType);
        }
    }
    
    public void bulkdelete(List<Long> targets, int buddyType) {
        
        // Listeners are told before the rows are removed, since notifyDeleteThread reads them from
        // the table.
        notifyDeleteThread(targets, buddyType);
        int result = delete(String.format("target in (%s) and buddy_type =? ", StringUtils.join(targets, ",")),
                new String[] {
                    String.valueOf(buddyType)});
        VoipLog.d("ThreadDao", "bulkdelete result : " + result);
    }
    
    /****
     * 根据target 和 buddyType 获取会话
     *
     * @param target
     * @param buddyType
     * @return
     */
    public Thread getThreadByTarget(long target, int buddyType) {
        
        Thread t = null;
        Cursor c = null;
        try {
            // Only the first matching row is used; returns null when none matches.
            c = query(FULL_PROJECTION, "target =? and buddy_type =? ", new String[] {
                    String.valueOf(target), String.valueOf(buddyType)
            }, null);
            if (c != null && c.moveToFirst()) {
                t = new Thread(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return t;
    }
    
    public void setThreadSetTopStatusByTarget(boolean isSetTop, long target,
            int buddyType) {
        
        ContentValues values = new ContentValues();
        // The time is written both when setting and when clearing, so set_top_time records the
        // last change either way.
        values.put("set_top_status", isSetTop ? 1 : 0);
        values.put("set_top_time", System.currentTimeMillis());
        int rows = update(values, "target =? and buddy_type =? ", new String[] {
                String.valueOf(target), String.valueOf(buddyType)
        });
        boolean bSuccess = rows > 0;
        if (bSuccess) {
            notifyThreadChanged(target, buddyType);
        }
    }
    
    /******
     * 获取会话置顶状态
     *
     * @param target
     * @param buddyType
     * @return
     */
    public boolean isThreadSetTopByTarget(long target, int buddyType) {
        
        Cursor c = null;
        try {
            c = query(new String[] {
                    "set_top_status"
            }, "target =? and buddy_type =? ", new String[] {
                    String.valueOf(target), String.valueOf(buddyType)
            }, null);
            // When no row exists for the pair, the thread reads as not set on top.
            if (c != null && c.moveToFirst()) {
                if (c.getInt(0) == 1) {
                     return true;
                } else {
                    return false;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }
    
    /**
     * 刷新陌生人会话Robot
     *
     * @param threadList
     * @param isReplace
     * @return
     */
    public Thread updateRobot(List<Thread> threadList, boolean isReplace) {
        Thread t = null;
        if (threadList == null || threadList.size() == 0) {
            return null;
        }
        Thread latest = null;
        boolean modify = false;
        for(Thread th: threadList) {
            if (isSenderStranger(th)) {
                if(latest == null || latest.getSentTime() < th.getSentTime()) {
                    latest = th;
                }
            }
        }
        if (latest == null) {
            return null;
        }
        t = getThreadByTarget(101L, 101);
        if (t == null) {
            t = new Thread();
            t.setTarget(101L);
            t.setBuddyType(101);
            modify = true;
        }
        // isReplace forces the copy even when the picked thread is older than the stored one.
        if (isReplace || t.getSentTime() < latest.getSentTime()) {
            t.setSentTime(latest.getSentTime());
            t.setLastMsg(latest.getLastMsg());
            modify = true;
        }
        if(modify) {
            insert(t);
        }
        return t;
    }
    
    /**
     * The sender of a one-to-one thread (buddy type 0) is its target; for a group thread (type 1)
     * it is the last message's sender. Other types, or a sender of zero or below, never count as a
     * stranger. Otherwise, a sender missing from the cache or with type 0 or 1024 does.
     */
    private boolean isSenderStranger(Thread t) {
        long sender = 0;
        if (t.getBuddyType() == 0) {
            sender = t.getTarget();
        } else if (t.getBuddyType() == 1 && t.getLastMsg() != null
                && t.getLastMsg().getMessage() != null) {
            sender = t.getLastMsg().getMessage().getSender();
        }
        if(sender > 0) {
            User u = UserCache.getInstance().getUserByVoipIdOnlyInCache(sender);
            if (u == null || u.getType() == 0 || u.getType() == 1024) {
                return true;
            }
        }
        return false;
    }
    
}
