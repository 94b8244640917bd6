/*
 * Models one chat conversation row, keyed by a target ID and a buddyType that picks a user (0) or
 * a group (1). The Cursor constructor reads columns 0 to 8 and resolves the target into a User
 * through UserCache or a Group through GroupDao. toContentValues writes the same fields back under
 * column names, with the last message stored as JSON through the nested LastMsg. compareTo gives
 * the list order: pinned conversations first, then by latest activity.
 */
package com.mi.vtalk.business.database.pojo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.ContentValuesable;
import com.mi.vtalk.business.database.GroupDao;
import com.mi.vtalk.log.VoipLog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天会话的数据bean，属性与数据表中的列对应。
 * 
 */
public class Thread implements ContentValuesable, Serializable, Comparable {
    private int threadId;
    /**
     * 用户的voip ID，或群组的ID
     */
    private long target;
    private int buddyType;
    private int unreadCount;
    // 最新的发送给这个用户的消息所在时间(发送时间)
    private long sentTime;
    // 最新的一条消息插入数据库的时间（接收,再发送时间）
    private long receivedTime;
    private boolean isSetTop;
    private long setTopTime;
    private LastMsg lastMsg;

    private User targetUser;
    private Group targeGroup;

    /**
     * @return the target
     */
    public long getTarget() {
        return target;
    }

    /**
     * @param target the target to set
     */
    public void setTarget(long target) {
        this.target = target;
    }

    /**
     * @return the BuddyType
     */
    public int getBuddyType() {
        return buddyType;
    }

    /**
     * @param buddyType the buddyType to set
     */
    public void setBuddyType(int buddyType) {
        this.buddyType = buddyType;
    }

    /**
     * @return the unreadCount
     */
    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * @param unreadCount the unreadCount to set
     */
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * @return the sentTime
     */
    public long getSentTime() {
        return sentTime;
    }

    /**
     * @param sentTime the sentTime to set
     */
    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    /**
     * @return the lastMsg
     */
    public LastMsg getLastMsg() {
        return lastMsg;
    }

    /**
     * @param lastMsg the lastMsg to set
     */
    public void setLastMsg(LastMsg lastMsg) {
        this.lastMsg = lastMsg;
    }

    /**
     * Defaults for a new conversation are not pinned and nothing unread. receivedTime is set to
     * the current clock so the thread sorts as recent, and an empty LastMsg is created so
     * toContentValues has something to serialize.
     */
    public Thread() {
        buddyType = 0;
        unreadCount = 0;
        receivedTime = System.currentTimeMillis();
        isSetTop = false;
        setTopTime = 0;
        lastMsg = new LastMsg();
    }

    /**
     * @return the targetUser
     */
    public User getTargetUser() {
        return targetUser;
    }

    /**
     * @return the targetGroup
     */
    public Group getTargeGroup() {
        return targeGroup;
    }

    public Thread(Cursor c) {
        threadId = c.getInt(0);
        target = c.getLong(1);
        buddyType = c.getInt(2);
        unreadCount = c.getInt(3);
        sentTime = c.getLong(4);
        receivedTime = c.getLong(5);
        // Column 6 holds the LastMsg JSON; an empty or unparsable string leaves the message null
        // instead of throwing.
        lastMsg = new LastMsg(c.getString(6));
        // Only the stored value 1 means pinned; any other integer reads as not pinned, matching
        // the 1/0 that toContentValues writes.
        isSetTop = c.getInt(7) == 1 ? true : false;
        setTopTime = c.getLong(8);

        // buddyType 0: 用户, 1: 群组
        if (buddyType == 0) {
            // A buddyType other than 0 or 1 resolves neither targetUser nor targeGroup. A lookup
            // miss only logs, so callers must expect either field to be null.
            targetUser = UserCache.getInstance().getUserByVoipId(target);
            if (targetUser == null) {
                VoipLog.w(" new Thread but targetUser is null!");
            }
        } else if (buddyType == 1) {
            targeGroup = GroupDao.getInstance().getGroupByGroupId(target);
            if (targeGroup == null) {
                VoipLog.w(" new Thread but targeGroup is null!");
            }
        }
    }

    @Override
    public ContentValues toContentValues() {
        // target must be positive; the threadId read from column 0 is not among the values
        // written.
        if (target <= 0) {
            throw new IllegalArgumentException("target必须是大于0的有效值");
        }

        ContentValues values = new ContentValues();
        values.put("target", target);
        values.put("buddy_type", buddyType);
        values.put("unread_count", unreadCount);
        values.put("sent_time", sentTime);
        values.put("received_time", receivedTime);
        // A null lastMsg is stored as an empty string, which LastMsg parsing treats as no message.
        values.put("last_msg", lastMsg != null ? lastMsg.toJSONString() : "");
        values.put("set_top_status", isSetTop ? 1 : 0);
        values.put("set_top_time", setTopTime);

        return values;
    }

    @Override
    public int compareTo(Object another) {
        if (another != null) {
            Thread an = (Thread) another;
            // Activity time is the later of receivedTime and sentTime. Received 500 and sent 300
            // gives 500, so against another unpinned thread at 400 this returns -1 and sorts
            // first.
            long time = receivedTime > sentTime ? receivedTime : sentTime;
            long anotherTime = an.receivedTime > an.sentTime ? an.receivedTime : an.sentTime;
            // Pinned threads always precede unpinned ones. Two pinned threads order by setTopTime,
            // most recently pinned first, and their activity time is ignored.
            if (isSetTop && an.isSetTop) {
                if (setTopTime > an.setTopTime) {
                    return -1;
                } else if (setTopTime == an.setTopTime) {
                    return 0;
                }
            } else if (isSetTop && !an.isSetTop) {
                return -1;
            } else if (!isSetTop && an.isSetTop) {
                return 1;
            } else {
                if (time > anotherTime) {
                    return -1;
                } else if (time == anotherTime) {
                    return 0;
                }
            }
            // Reached when this thread's deciding time is smaller than the other's; a null
            // argument also yields 1 below.
            return 1;
        }
        return 1;
    }

    /**
     * @return 消息所在会话的唯一的threadID
     */
    public String getThreadId() {
        // Built from target and buddyType rather than the threadId field. Target 12345 with
        // buddyType 1 gives "12345_1", so a user and a group sharing an ID stay distinct.
        return target + "_" + buddyType;
    }

    /**
     * Wraps the conversation's latest ChatMessage and converts it to and from the JSON text kept
     * in the last_msg column.
     */
    public static class LastMsg {
        private ChatMessage chatMessage;

        public LastMsg() {
        }

        public LastMsg(String jsonStr) {
            parseJSONString(jsonStr);
        }

        /**
         * @return the chatMessage
         */
        public ChatMessage getMessage() {
            return chatMessage;
        }

        /**
         * @param message the chatMessage to set
         */
        public void setChatMessage(ChatMessage message) {
            this.chatMessage = message;
        }

        public String toJSONString() {
            JSONObject obj = toJSONObject();
            return obj != null ? obj.toString() : "";
        }

        public JSONObject toJSONObject() {
            JSONObject obj = new JSONObject();
            try {
                // The message is nested as its own JSON string under chat_message; with no message
                // the key holds an empty string.
                obj.put("chat_message", chatMessage != null ? chatMessage.toJSONString() : "");
            } catch (JSONException e) {
                VoipLog.e(e);
            }
            return obj;
        }

        public boolean parseJSONString(String jsonStr) {
            boolean result = false;
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONObject obj = new JSONObject(jsonStr);

                    // An empty or missing chat_message leaves chatMessage unchanged but still
                    // counts as success. Only empty input or malformed JSON returns false.
                    if (!TextUtils.isEmpty(obj.optString("chat_message"))) {
                        chatMessage = new ChatMessage(obj.getString("chat_message"), false);
                    }
                    result = true;
                } catch (JSONException e) {
                    VoipLog.e(e);
                }
            }
            return result;
        }
    }
}
