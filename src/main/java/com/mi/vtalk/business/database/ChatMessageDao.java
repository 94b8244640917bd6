/*
 * Stores chat messages in one of two tables of message.db through two singletons, the offline
 * table and the in-call online table. Writes run under getLock and, for batches, inside one
 * transaction. After the lock is released, listeners are told: MessageChangeListener gets the
 * per-message callbacks and every listener gets the generic type 4 change. On the offline table,
 * new messages also update their ThreadDao thread (last message, unread count) and go to
 * ChatMessageWorker for notifications. Rows are matched by the app-made id, so a message's id must
 * be set before it is stored.
 */
package com.mi.vtalk.business.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.database.pojo.Thread;
import com.mi.vtalk.business.manager.ChatMessageWorker;
import com.mi.vtalk.log.VoipLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat messages. getInstance(false) is the stored (offline) message table, getInstance(true) the
 * table of messages sent during a call. Inserting offline messages also updates their threads and
 * raises the new-message and missed-call notifications.
 */
public abstract class ChatMessageDao extends AbstractDaoImpl {

    private static final String TAG = "ChatMessageDao";

    /** The order ChatMessage(Cursor, boolean) reads. */
    public static final String[] FULL_PROJECTION = {
            "_id", "msg_type", "seq", "target", "sender", "buddy_type", "sent_time",
            "received_time", "is_inbound", "msg_status", "outbound_status", "content"
    };

    /**
     * One static object for the whole class hierarchy, available to subclasses.
     */
    protected static final Object LOCK = new Object();

    /**
     * Last id handed out by getNewId. It only grows, and it is read and written under the class
     * monitor because getNewId is static synchronized.
     */
    private static long sLastId = 0;

    /**
     * Both singletons are built when the class loads, so getInstance never returns null.
     */
    private static final ChatMessageDao sOfflineInstance = new OfflineMessageDao();

    private static final ChatMessageDao sOnlineInstance = new OnlineMessageDao();

    public static ChatMessageDao getInstance(boolean isOnline) {
        return isOnline ? sOnlineInstance : sOfflineInstance;
    }

    /**
     * A new local id, taken from the clock and kept rising, e.g. two calls in one millisecond
     * give t and t + 1.
     */
    public static synchronized long getNewId() {
        long id = System.currentTimeMillis();
        if (id <= sLastId) {
            id = sLastId + 1;
        }
        sLastId = id;
        return id;
    }

    /** Counts of one thread's new unread items, handed to the notifications. */
    public static class MessageInfo {
        public long targetId;
        public int buddyTypeId;
        public long senderId;
        public int unReadMessageNum;
        public int unReadMissCallNum;
    }

    /**
     * A listener extending this gets both the generic onDatabaseDataChanged call and these
     * per-message callbacks; the DAO checks instanceof before calling them.
     */
    public abstract static class MessageChangeListener implements DatabaseDataChangeListener {

        public abstract void onNewMessageList(Collection<ChatMessage> msgList);

        public abstract void onUpdateMessageList(Collection<ChatMessage> msgList);

        public abstract void onDeleteAllMsg(long target, int buddyType);
    }

    /**
     * Every write in this class holds this lock around the database call, and notifications run
     * after it is released.
     */
    public abstract Object getLock();

    /**
     * Set on each message before it is stored and passed to ChatMessage(Cursor, boolean) when rows
     * are read back. When false, the thread bookkeeping runs as well.
     */
    protected abstract boolean isOnline();

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return ChatMessageDbOpenHelper.getInstance().getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return ChatMessageDbOpenHelper.getInstance().getReadableDatabase();
    }

    /**
     * Returns the message id when the row was stored, else 0.
     */
    public long insert(ChatMessage msg) {
        // Wraps the message in a one-item batch so it takes the same path as bulkInsert. 0 also
        // comes back when the message was skipped as a duplicate inbound seq or its write threw.
        if (msg == null) {
            return 0;
        }
        List<ChatMessage> list = new ArrayList<ChatMessage>();
        list.add(msg);
        return bulkInsert(list) > 0 ? msg.getMsgId() : 0;
    }

    /**
     * Stores the messages by id. A message whose id is stored already is written over (an
     * update, no new unread). An inbound message whose seq is already stored for its thread is
     * skipped, so a push and a later sync of the same message give one row.
     */
    @Override
    public int bulkInsert(List<? extends ContentValuesable> items, List<?> resultList) {
        // Each row is matched on msg.getMsgId(), so the id must be set, for example from getNewId,
        // before the message is stored.
        if (items == null || items.isEmpty()) {
            return 0;
        }
        ArrayList<ChatMessage> inserted = new ArrayList<ChatMessage>();
        ArrayList<ChatMessage> updated = new ArrayList<ChatMessage>();
        // The lock and the transaction cover the whole batch, so all rows are committed together
        // rather than one commit per message.
        synchronized (getLock()) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (ContentValuesable item : items) {
                    if (!(item instanceof ChatMessage)) {
                        continue;
                    }
                    ChatMessage msg = (ChatMessage) item;
                    // Set before toContentValues is called, so the row is built with the flag of
                    // the table it goes into.
                    msg.isOnline = isOnline();
                    try {
                        ContentValues cv = msg.toContentValues();
                        // The update comes first: a message already stored under its id is
                        // rewritten and counted as updated, never inserted a second time.
                        // Otherwise hasSeq is queried only for inbound messages with a positive
                        // seq, because of short-circuit evaluation. Outbound messages and seq 0 go
                        // straight to insert.
                        if (db.update(getTableName(), cv, "_id = ?",
                                new String[] { String.valueOf(msg.getMsgId()) }) > 0) {
                            updated.add(msg);
                        } else if (!(msg.isInbound() && msg.getSeq() > 0 && hasSeq(db, msg))
                                && db.insert(getTableName(), null, cv) > 0) {
                            inserted.add(msg);
                        }
                    } catch (SQLException e) {
                        VoipLog.e(e);
                    } catch (IllegalArgumentException e) {
                        VoipLog.e(e);
                    }
                }
                // Reached even when some rows failed, so the transaction commits whatever was
                // written.
                db.setTransactionSuccessful();
            } finally {
                // Guards endTransaction so the finally block only ends a transaction that is still
                // open.
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
        VoipLog.v(TAG, String.format("insert %s, update %s messages, online=%s", inserted.size(),
                updated.size(), isOnline()));
        // Runs after the lock is released. Only the offline table keeps threads, so online
        // messages go straight to the listeners.
        if (!inserted.isEmpty()) {
            if (!isOnline()) {
                updateThreads(inserted);
            }
            notifyNewMessages(inserted);
        }
        // Each updated message is reported on its own and may refresh its thread's last message.
        for (ChatMessage msg : updated) {
            onMessageUpdated(msg);
        }
        // Listeners still get a type 4 change when only updates happened, but with null keys,
        // since the key set is built only for inserts.
        if (inserted.isEmpty() && !updated.isEmpty()) {
            notifyDatabaseDataChangeListeners(4, null);
        }
        // Counts inserted and updated rows together; a batch made only of skipped duplicates
        // returns 0.
        return inserted.size() + updated.size();
    }

    /**
     * True when an inbound row with the same target, buddy type and seq is already stored. It runs
     * on the caller's db inside its transaction, so it also sees rows written earlier in the same
     * batch.
     */
    private boolean hasSeq(SQLiteDatabase db, ChatMessage msg) {
        Cursor c = null;
        try {
            c = db.query(getTableName(), new String[] { "_id" },
                    "target = ? and buddy_type = ? and seq = ? and is_inbound = 1",
                    new String[] { String.valueOf(msg.getTarget()), String.valueOf(msg.getBuddyType()),
                            String.valueOf(msg.getSeq()) }, null, null, null);
            return c != null && c.moveToFirst();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * One thread per target: its last message becomes the newest inserted one, its unread count
     * grows by the new unread inbound messages. Then the notifications are raised.
     */
    private void updateThreads(List<ChatMessage> msgs) {
        // Groups the batch by target and buddy type, for example key "42_1". LinkedHashMap keeps
        // the threads in the order their first message arrived.
        Map<String, List<ChatMessage>> byThread = new LinkedHashMap<String, List<ChatMessage>>();
        for (ChatMessage msg : msgs) {
            String key = msg.getTarget() + "_" + msg.getBuddyType();
            List<ChatMessage> list = byThread.get(key);
            if (list == null) {
                list = new ArrayList<ChatMessage>();
                byThread.put(key, list);
            }
            list.add(msg);
        }
        ArrayList<Thread> threads = new ArrayList<Thread>();
        ArrayList<MessageInfo> infos = new ArrayList<MessageInfo>();
        for (List<ChatMessage> list : byThread.values()) {
            ChatMessage last = null;
            MessageInfo info = new MessageInfo();
            int newUnread = 0;
            for (ChatMessage msg : list) {
                // The latest sent time wins, and on a tie the later item in the batch does. For
                // example, sent times 100, 120, 120 pick the third message.
                if (last == null || msg.getSentTime() >= last.getSentTime()) {
                    last = msg;
                }
                // Only unread inbound messages count. Call messages (type 6) add to the missed
                // call count and the others to the message count. senderId ends as the last such
                // sender in the group.
                if (msg.isInbound() && msg.isUnread()) {
                    newUnread++;
                    info.senderId = msg.getSender();
                    if (msg.getMsgType() == 6) {
                        info.unReadMissCallNum++;
                    } else {
                        info.unReadMessageNum++;
                    }
                }
            }
            // last is never null here, since every group holds at least one message.
            info.targetId = last.getTarget();
            info.buddyTypeId = last.getBuddyType();
            Thread old = ThreadDao.getInstance().getThreadByTarget(last.getTarget(), last.getBuddyType());
            // The new unread count adds to the stored one, for example 3 stored plus 2 new gives
            // 5. A thread not yet stored starts from 0.
            int unread = (old != null ? old.getUnreadCount() : 0) + newUnread;
            Thread t = ThreadDao.getInstance().updateThread(last.getTarget(), last.getBuddyType(),
                    unread, last, info);
            if (t != null) {
                threads.add(t);
            }
            infos.add(info);
        }
        // All changed threads are written in one call after the loop.
        if (!threads.isEmpty()) {
            ThreadDao.getInstance().bulkInsertOrUpdate(threads);
        }
        // Both notifiers get the full info list, including threads with no new unread items.
        ChatMessageWorker.getInstance().notificationMessage(infos);
        ChatMessageWorker.getInstance().notificationMissCall(infos);
    }

    /** Writes the whole message back by its id. */
    public int update(ChatMessage msg) {
        // Writes every column from toContentValues. When no row has the id, nothing is inserted
        // and no listener is told.
        if (msg == null) {
            return 0;
        }
        int rows;
        synchronized (getLock()) {
            rows = super.update(msg.toContentValues(), "_id = ?",
                    new String[] { String.valueOf(msg.getMsgId()) });
        }
        if (rows > 0) {
            onMessageUpdated(msg);
        }
        return rows;
    }

    /**
     * Opened from a notification: the thread's last message is read again from the table, so
     * the thread shows its stored state. A null thread does nothing.
     */
    public int update(Thread thread) {
        if (thread == null || thread.getLastMsg() == null || thread.getLastMsg().getMessage() == null) {
            return 0;
        }
        // Reads from this DAO's table, so the message is only found when this runs on the instance
        // that stored it.
        ChatMessage stored = getMessageByCid(thread.getLastMsg().getMessage().getMsgId());
        if (stored == null) {
            return 0;
        }
        thread.getLastMsg().setChatMessage(stored);
        ArrayList<Thread> threads = new ArrayList<Thread>();
        threads.add(thread);
        // Returns ThreadDao's count of written threads, not a message count.
        return ThreadDao.getInstance().bulkInsertOrUpdate(threads);
    }

    /**
     * Writes the message of a call (type 6) over the one stored for the same thread and start
     * time, or inserts it when there is none.
     */
    public boolean updateChatMsgByVoipIdAndSentTime(long voipId, int buddyType, long sentTime,
            ChatMessage msg) {
        // The call's voip id is matched against target, so call messages sit in the thread whose
        // target is that voip id.
        long storedId = 0;
        Cursor c = null;
        try {
            c = query(new String[] { "_id" },
                    "target = ? and buddy_type = ? and sent_time = ? and msg_type = ?",
                    new String[] { String.valueOf(voipId), String.valueOf(buddyType),
                            String.valueOf(sentTime), String.valueOf(6) }, null);
            if (c != null && c.moveToFirst()) {
                storedId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Reuses the stored id so that update(msg) rewrites that row; this also changes the id on
        // the caller's message object. The insert path goes through bulkInsert and so updates the
        // thread and raises notifications, while the update path only refreshes the thread's last
        // message.
        if (storedId > 0) {
            msg.setMsgId(storedId);
            return update(msg) > 0;
        }
        return insert(msg) > 0;
    }

    /** A message still sending (-1) when this runs is marked failed (-2). */
    public boolean invalidChatMessage(ChatMessage msg) {
        ContentValues cv = new ContentValues();
        cv.put("msg_status", -2);
        int rows;
        synchronized (getLock()) {
            // The status test in the where clause makes this a compare-and-set. A message that has
            // already left -1 is untouched, and false comes back.
            rows = super.update(cv, "_id = ? and msg_status = ?",
                    new String[] { String.valueOf(msg.getMsgId()), String.valueOf(-1) });
        }
        if (rows > 0) {
            msg.setMsgStatus(-2);
            onMessageUpdated(msg);
        }
        return rows > 0;
    }

    /** The server took the message: it gets the server's seq and sent time and the status. */
    public boolean updateMessageStatusByCid(long cid, long seq, long sentTime, int status) {
        ContentValues cv = new ContentValues();
        cv.put("seq", seq);
        cv.put("sent_time", sentTime);
        cv.put("msg_status", status);
        return updateByCid(cid, cv);
    }

    public boolean updateMessageStatusByCid(long cid, int status) {
        ContentValues cv = new ContentValues();
        cv.put("msg_status", status);
        return updateByCid(cid, cv);
    }

    /**
     * After a change, the full row is read back, so listeners and the thread get the stored
     * message rather than only the changed columns.
     */
    private boolean updateByCid(long cid, ContentValues cv) {
        int rows;
        synchronized (getLock()) {
            rows = super.update(cv, "_id = ?", new String[] { String.valueOf(cid) });
        }
        if (rows > 0) {
            ChatMessage msg = getMessageByCid(cid);
            if (msg != null) {
                onMessageUpdated(msg);
            }
        }
        return rows > 0;
    }

    /**
     * Returns null when no row has that id.
     */
    public ChatMessage getMessageByCid(long cid) {
        ChatMessage msg = null;
        Cursor c = null;
        try {
            c = query(FULL_PROJECTION, "_id = ?", new String[] { String.valueOf(cid) }, null);
            if (c != null && c.moveToFirst()) {
                msg = new ChatMessage(c, isOnline());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return msg;
    }

    /** The largest seq stored for the thread, 0 when it has none. */
    public long getMaxSeq(long target, int buddyType) {
        // The maximum covers inbound and outbound rows of the thread alike.
        long maxSeq = 0;
        Cursor c = null;
        try {
            c = query(new String[] { "MAX(seq)" }, "target = ? and buddy_type = ?",
                    new String[] { String.valueOf(target), String.valueOf(buddyType) }, null);
            if (c != null && c.moveToFirst()) {
                maxSeq = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return maxSeq;
    }

    /** Marks every unread (1) message of the thread read (0). */
    public int markUnreadMessageAsRead(long target, int buddyType) {
        return markAsRead("target = ? and buddy_type = ? and msg_status = ?",
                new String[] { String.valueOf(target), String.valueOf(buddyType), String.valueOf(1) });
    }

    /** During a call: marks read only the unread messages up to maxSeq; the thread is left alone. */
    public int markCallingUnreadMessageAsRead(long target, int buddyType, long maxSeq) {
        return markAsRead("target = ? and buddy_type = ? and msg_status = ? and seq <= ?",
                new String[] { String.valueOf(target), String.valueOf(buddyType), String.valueOf(1),
                        String.valueOf(maxSeq) });
    }

    /**
     * Only changes rows: no listener is told and no thread's unread count is touched here. Returns
     * the number of rows changed.
     */
    private int markAsRead(String where, String[] args) {
        ContentValues cv = new ContentValues();
        cv.put("msg_status", 0);
        int rows;
        synchronized (getLock()) {
            rows = super.update(cv, where, args);
        }
        return rows;
    }

    /** Text and image messages of the thread sent at or after time, oldest first. */
    public List<ChatMessage> getImgAndTextMsgListByTargetAndTypeAndTime(long target, int buddyType,
            long time) {
        List<ChatMessage> list = new ArrayList<ChatMessage>();
        Cursor c = null;
        try {
            c = query(FULL_PROJECTION,
                    "target = ? and buddy_type = ? and msg_type IN (?, ?) and sent_time >= ?",
                    new String[] { String.valueOf(target), String.valueOf(buddyType), String.valueOf(1),
                            String.valueOf(2), String.valueOf(time) }, "sent_time ASC");
            if (c != null && c.moveToFirst()) {
                do {
                    // Each row is read with this DAO's online flag.
                    list.add(new ChatMessage(c, isOnline()));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Listeners get onDeleteAllMsg even when no row matched, and the thread row itself is not
     * touched here.
     */
    public int deleteAllMessageByTarget(long target, int buddyType) {
        int rows;
        synchronized (getLock()) {
            rows = delete("target = ? and buddy_type = ?",
                    new String[] { String.valueOf(target), String.valueOf(buddyType) });
        }
        notifyDeleteAll(target, buddyType);
        return rows;
    }

    /**
     * Builds one placeholder per target after the buddy type. For example, targets [5, 9] with
     * buddy type 2 give "buddy_type = ? and target IN (?,?)" with args {"2", "5", "9"}.
     */
    public int bulkdelete(List<Long> targets, int buddyType) {
        if (targets == null || targets.isEmpty()) {
            return 0;
        }
        StringBuilder where = new StringBuilder("buddy_type = ? and target IN (");
        String[] args = new String[targets.size() + 1];
        args[0] = String.valueOf(buddyType);
        for (int i = 0; i < targets.size(); i++) {
            where.append(i == 0 ? "?" : ",?");
            args[i + 1] = String.valueOf(targets.get(i));
        }
        where.append(")");
        int rows;
        synchronized (getLock()) {
            rows = delete(where.toString(), args);
        }
        // One onDeleteAllMsg per target in the list, including targets that had no rows.
        for (long target : targets) {
            notifyDeleteAll(target, buddyType);
        }
        return rows;
    }

    /**
     * Tells the listeners, and refreshes the thread's last message when it is this message.
     */
    private void onMessageUpdated(ChatMessage msg) {
        // Listeners get a one-item list. Only the offline table keeps threads, so the thread check
        // is skipped for online messages. The thread is rewritten only when its last message has
        // this id.
        ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
        list.add(msg);
        for (DatabaseDataChangeListener listener : mDataChangeListenerList) {
            if (listener instanceof MessageChangeListener) {
                ((MessageChangeListener) listener).onUpdateMessageList(list);
            }
        }
        if (!isOnline()) {
            Thread t = ThreadDao.getInstance().getThreadByTarget(msg.getTarget(), msg.getBuddyType());
            if (t != null && t.getLastMsg() != null && t.getLastMsg().getMessage() != null
                    && t.getLastMsg().getMessage().getMsgId() == msg.getMsgId()) {
                t.getLastMsg().setChatMessage(msg);
                ArrayList<Thread> threads = new ArrayList<Thread>();
                threads.add(t);
                ThreadDao.getInstance().bulkInsertOrUpdate(threads);
            }
        }
    }

    /**
     * Listeners get the inserted list first, then a type 4 change with the set of message keys,
     * which drops duplicate keys.
     */
    private void notifyNewMessages(List<ChatMessage> msgs) {
        HashSet<String> keys = new HashSet<String>();
        for (ChatMessage msg : msgs) {
            keys.add(msg.getMsgKey());
        }
        for (DatabaseDataChangeListener listener : mDataChangeListenerList) {
            if (listener instanceof MessageChangeListener) {
                ((MessageChangeListener) listener).onNewMessageList(msgs);
            }
        }
        notifyDatabaseDataChangeListeners(4, keys);
    }

    /**
     * Only MessageChangeListener instances hear about deletions; plain listeners get no call.
     */
    private void notifyDeleteAll(long target, int buddyType) {
        for (DatabaseDataChangeListener listener : mDataChangeListenerList) {
            if (listener instanceof MessageChangeListener) {
                ((MessageChangeListener) listener).onDeleteAllMsg(target, buddyType);
            }
        }
    }
}
