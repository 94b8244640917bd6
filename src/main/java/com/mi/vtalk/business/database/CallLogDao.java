/*
 * Reads and writes call log rows in message.db through the same helper as the chat messages, so
 * both live in one database. Ids come from the message id generator, so call logs and messages
 * draw from one rising sequence. A batch insert stores the rows first. It then writes each log's
 * call message into the offline message table, where it replaces the message already stored for
 * that call.
 */
package com.mi.vtalk.business.database;

import android.database.sqlite.SQLiteDatabase;

import com.mi.vtalk.business.database.pojo.CallLog;

import java.util.List;

/**
 * The call log table (in message.db). Logs stored as a list, which the missed-call sync does,
 * also become call messages in their threads.
 */
public class CallLogDao extends AbstractDaoImpl {

    /** The order CallLog(Cursor) reads; index 8, the call length, is not read there. */
    public static final String[] FULL_PROJECTION = {
            "_id", "start_time", "end_time", "voip_id", "buddy_type", "call_type", "call_state",
            "call_chanel", "(end_time - start_time)", "sender", "extra_data"
    };

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static CallLogDao sInstance = new CallLogDao();

    public static CallLogDao getInstance() {
        return sInstance;
    }

    private CallLogDao() {
    }

    public static long getNewId() {
        return ChatMessageDao.getNewId();
    }

    @Override
    public String getTableName() {
        return ChatMessageDbOpenHelper.getCallLogTableName();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return ChatMessageDbOpenHelper.getInstance().getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return ChatMessageDbOpenHelper.getInstance().getReadableDatabase();
    }

    /**
     * Every CallLog item gets its message written, matched by voip id, buddy type and start time,
     * so syncing the same log twice rewrites one message instead of adding a second. The loop runs
     * whatever count the base returned. The returned number is only that of the call log rows, and
     * items that are not CallLog get no message.
     */
    @Override
    public int bulkInsert(List<? extends ContentValuesable> items, List<?> resultList) {
        int count = super.bulkInsert(items, resultList);
        if (items != null) {
            for (ContentValuesable item : items) {
                if (item instanceof CallLog) {
                    CallLog log = (CallLog) item;
                    ChatMessageDao.getInstance(false).updateChatMsgByVoipIdAndSentTime(log.getVoipId(),
                            log.getBuddyType(), log.getStartTime(), log.generateChatMessage());
                }
            }
        }
        return count;
    }

    /**
     * Removes call log rows only; the messages made from them stay in the message table.
     */
    public int deleteAllCallLogByVoipId(long voipId, int buddyType) {
        return delete("voip_id = ? and buddy_type = ?",
                new String[] { String.valueOf(voipId), String.valueOf(buddyType) });
    }

    /**
     * Builds one placeholder per id after the buddy type. For example, ids [7, 9] with buddy type
     * 1 give "buddy_type = ? and voip_id IN (?,?)" with args {"1", "7", "9"}. An empty or null
     * list returns 0 without touching the table.
     */
    public int bulkdelete(List<Long> voipIds, int buddyType) {
        if (voipIds == null || voipIds.isEmpty()) {
            return 0;
        }
        StringBuilder where = new StringBuilder("buddy_type = ? and voip_id IN (");
        String[] args = new String[voipIds.size() + 1];
        args[0] = String.valueOf(buddyType);
        for (int i = 0; i < voipIds.size(); i++) {
            where.append(i == 0 ? "?" : ",?");
            args[i + 1] = String.valueOf(voipIds.get(i));
        }
        where.append(")");
        return delete(where.toString(), args);
    }
}
