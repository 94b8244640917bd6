/*
 * Holds one chat message and converts it between three forms: a database row read through a Cursor
 * and written as ContentValues, a JSON object, and display summary text. The Cursor constructor
 * and toContentValues share one column layout, and toJSONObject and parseJSONString share the same
 * key names; in both, the attachment list travels as a JSON array string. Status and type codes
 * are plain ints that the is* methods test against fixed values. The summary methods read the
 * message type, direction, buddy type and the first attachment's height and text, and build text
 * from app string resources, the user cache and the two timestamps.
 */
package com.mi.vtalk.business.database.pojo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.database.ChatMessageDao;
import com.mi.vtalk.business.database.ContentValuesable;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.DateTimeUtils;
import com.mi.vtalk.log.VoipLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage implements ContentValuesable, Serializable {
    /**
     * Together with target and buddyType this forms getMsgKey, which is what equals() compares.
     */
    private long msgId;

    private int msgType;

    private long seq;

    private long target;

    private long sender;

    private int buddyType;

    private long sentTime;

    /**
     * Has no getter or setter; only the constructors and parseJSONString set it, and the summary
     * methods subtract sentTime from it to get a call duration.
     */
    private long receivedTime;

    private boolean isInbound;

    private int msgStatus;

    /**
     * isSent() treats the value 2 as sent; the no-arg-style constructor starts it at 0.
     */
    private int outboundStatus;

    /**
     * Stays null when no attachments were parsed; it is written as a JSON array string and as an
     * empty string when null, and an empty string reads back as null.
     */
    private List<Attachment> content;

    public boolean isShowTimeStamp = false; //是否在这条消息上显示时间戳

    /**
     * Set only from constructor arguments; neither toContentValues nor toJSONObject carries it, so
     * it is lost on a round trip.
     */
    public boolean isOnline = false; //是否是在线消息

    /**
     * Reads columns by position 0 to 11, so the query's projection must list them in exactly this
     * order, matching the keys written by toContentValues.
     */
    public ChatMessage(Cursor c, boolean isOnline) {
        this.msgId = c.getLong(0);
        this.msgType = c.getInt(1);
        this.seq = c.getLong(2);
        this.target = c.getLong(3);
        this.sender = c.getLong(4);
        this.buddyType = c.getInt(5);
        this.sentTime = c.getLong(6);
        this.receivedTime = c.getLong(7);
        // toContentValues writes 1 or 0 for this column, so any other stored value reads as
        // outbound.
        this.isInbound = c.getInt(8) == 1;
        this.msgStatus = c.getInt(9);
        this.outboundStatus = c.getInt(10);

        this.isOnline = isOnline;

        String strContent = c.getString(11);
        // A null or empty column leaves content null; if the array itself fails to parse, the
        // exception is swallowed and content also stays null.
        if (!TextUtils.isEmpty(strContent)) {
            try {
                JSONArray jsonContents = new JSONArray(strContent);
                if (jsonContents != null) {
                    int length = jsonContents.length();
                    content = new ArrayList<Attachment>();
                    for (int i = 0; i < length; i++) {
                        content.add(new Attachment(jsonContents.get(i).toString()));
                    }
                }
            } catch (JSONException e) {
            }
        }

    }

    /**
     * If parseJSONString fails, fields assigned before the failing key keep their parsed values
     * and the rest stay at Java defaults.
     */
    public ChatMessage(String json, boolean isOnline) {
        parseJSONString(json);
        this.isOnline = isOnline;
    }

    /**
     * Builds a new outbound message with a fresh id; target stays 0, so setTarget must be given a
     * positive value before toContentValues or it throws.
     */
    public ChatMessage(boolean isOnline) {
        msgId = ChatMessageDao.getNewId();
        isInbound = false;
        seq = 0;
        msgType = 1;
        buddyType = 0;
        msgStatus = 0;
        outboundStatus = 0;
        // sentTime and receivedTime come from two separate clock reads, so they may differ by a
        // millisecond or so.
        sentTime = System.currentTimeMillis();
        receivedTime = System.currentTimeMillis();
        this.isOnline = isOnline;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setMsgStatus(int status) {
        this.msgStatus = status;
    }

    /**
     * isUnread, isAudioRead, isSendFailed and isVideoRead each compare msgStatus with one value
     * (1, 8, -2, 16), so at most one of them is true at a time.
     */
    public boolean isUnread() {
        return this.msgStatus == 1;
    }

    public boolean isAudioRead() {
        return this.msgStatus == 8;
    }

    public boolean isSendFailed() {
        return this.msgStatus == -2;
    }

    public boolean isVideoRead() {
        return this.msgStatus == 16;
    }

    public boolean isSent() {
        return this.outboundStatus == 2;
    }

    public void setOutboundStatus(int outboundStatus) {
        this.outboundStatus = outboundStatus;
    }

    /**
     * Returns null both when content is null and when it is an empty list.
     */
    public Attachment getFirstContent() {
        if (content != null && content.size() > 0) {
            return content.get(0);
        }
        return null;
    }

    public List<Attachment> getContents() {
        return content;
    }

    public void setContent(List<Attachment> content) {
        this.content = content;
    }

    /**
     * A null argument is ignored and leaves the existing list in place; otherwise the list is
     * replaced by a new one-element list.
     */
    public void setContent(Attachment content) {
        if (content != null) {
            List<Attachment> tmpAttas = new ArrayList<Attachment>();
            tmpAttas.add(content);
            this.content = tmpAttas;
        }
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public long getTarget() {
        return target;
    }

    public void setTarget(long target) {
        this.target = target;
    }

    public long getSender() {
        return sender;
    }

    public void setSender(long from) {
        this.sender = from;
    }

    public int getBuddyType() {
        return buddyType;
    }

    public void setBuddyType(int buddyType) {
        this.buddyType = buddyType;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public boolean isInbound() {
        return isInbound;
    }

    public void setInbound(boolean isInbound) {
        this.isInbound = isInbound;
    }

    /**
     * Serializes each attachment through toJSONObject into one array string; a null list gives an
     * empty string, and an empty list gives "[]".
     */
    private String contentToJsonArrayString() {
        String strContents = "";
        if (content != null) {
            JSONArray jsonContents = new JSONArray();
            for (Attachment atta : content) {
                jsonContents.put(atta.toJSONObject());
            }
            strContents = jsonContents.toString();
        }
        return strContents;
    }

    @Override
    public ContentValues toContentValues() {
        // A new message keeps target 0 until set, so writing it without a target fails here rather
        // than storing an unusable row.
        if (target <= 0) {
            throw new IllegalArgumentException("target必须是大于0的有效值");
        }
        ContentValues cv = new ContentValues();
        cv.put("_id", msgId);
        cv.put("msg_type", msgType);
        cv.put("seq", seq);
        cv.put("target", target);
        cv.put("sender", sender);
        cv.put("buddy_type", buddyType);
        cv.put("sent_time", sentTime);
        cv.put("received_time", receivedTime);
        // Stored as 1/0 rather than a boolean so the Cursor constructor's c.getInt(8) == 1 check
        // reads it back.
        cv.put("is_inbound", isInbound() ? 1 : 0);
        cv.put("msg_status", msgStatus);
        cv.put("outbound_status", outboundStatus);
        cv.put("content", content != null ? contentToJsonArrayString() : "");
        return cv;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{ ").append("msgId=").append(msgId).append(",") //
                .append("msgType=").append(msgType).append(",") //
                .append("seq=").append(seq).append(",") //
                .append("target=").append(target).append(",") //
                .append("sender=").append(sender).append(",") //
                .append("buddyType=").append(buddyType).append(",") //
                .append("sentTime=").append(sentTime).append(",") //
                .append("receivedTime=").append(receivedTime).append(",") //
                .append("isInbound=").append(isInbound()).append(",") //
                .append("msgStatus=").append(msgStatus).append(",") //
                .append("outboundStatus=").append(outboundStatus).append(",") //
                .append("content=").append(content).append(",") //
                .append(" }");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Messages match when target, buddyType and msgId all match, regardless of content or
        // status; other types fall back to identity via Object.equals.
        if (o == null) {
            return false;
        }
        if (o instanceof ChatMessage) {
            ChatMessage m = (ChatMessage) o;
            return m.getMsgKey().equals(getMsgKey());
        } else {
            return super.equals(o);
        }
    }

    public boolean isVideoMessage() {
        return msgType == 4;
    }

    public boolean isAudioMessage() {
        return msgType == 3;
    }

    /**
     * 对时间戳进行格式化，支持MAX_VALUE的时间戳显示
     *
     * @param isDetailTime 是否显示详细时间
     * @return
     */
    public String getFormattedTime(boolean isDetailTime) {
        String formattedTime = null;
        // Long.MAX_VALUE as sentTime is shown as one fixed resource string instead of being
        // formatted as a date.
        if (sentTime == Long.MAX_VALUE) {
            formattedTime = GlobalData.app().getString(2131297245);
        } else {
            formattedTime = DateTimeUtils.formatTimeString(GlobalData.app(), sentTime, false, isDetailTime);
        }
        return formattedTime;
    }

    /**
     * Variant that prefixes a direction string for inbound or outbound followed by a space, then
     * appends the result text; for a type-6 message with buddyType other than 0 or 1 the output is
     * just that prefix and space.
     */
    public String generateMessageSummary1() {
        final StringBuilder ret = new StringBuilder();
        if (this.msgType == 6) {
            // 通话结果保存在第一个附件的height中
            int result = getFirstContent().height;
            // A result of 100 yields an empty summary with no prefix.
            if (result == 100) {
                return ret.toString();
            }

            if (this.isInbound()) {
                ret.append(GlobalData.app().getString(2131296359));
            } else {
                ret.append(GlobalData.app().getString(2131296371));
            }
            ret.append(" ");
            if (this.buddyType == 0) {
                if (result == 1) {
                    // Result 1 clears the direction prefix, so the summary is that single string
                    // alone.
                    ret.delete(0, ret.length());
                    ret.append(GlobalData.app().getString(2131296363));
                } else if (result == 0) {
                    ret.append(GlobalData.app().getString(2131297150));
                } else if (result == 3) {
                    if (this.isInbound()) {
                        ret.append(GlobalData.app().getString(2131296356));
                    } else {
                        ret.append(GlobalData.app().getString(2131296364));
                    }

                } else if (result == 4) {
                    ret.append(GlobalData.app().getString(2131297230));

                } else if (result == 5) {
                    ret.append(GlobalData.app().getString(2131297197));

                } else if (result == 6) {
                    ret.append(GlobalData.app().getString(2131297232));

                } else { // call duration
                    ret.append(GlobalData.app().getString(2131296376));
                    // When the end time is not after the start time no interval is computed; a
                    // fixed string is appended instead, so the output never shows a negative or
                    // zero duration.
                    if (sentTime >= receivedTime) {// 特殊条件
                        ret.append(GlobalData.app().getString(2131297001));
                    } else {
                        ret.append(getIntervalStr(sentTime, receivedTime));
                    }
                }
            } else if (buddyType == 1) {

                if (result == 1) {
                    ret.delete(0, ret.length());
                    ret.append(GlobalData.app().getString(2131296747));
                } else if (result == 0) {
                    ret.append(GlobalData.app().getString(2131297150));
                } else if (result == 4) {
                    ret.append(GlobalData.app().getString(2131297230));
                } else if (result == 5) {
                    ret.append(GlobalData.app().getString(2131297197));
                } else if (result == 6) {
                    ret.append(GlobalData.app().getString(2131297232));
                } else if (result == 3) {
                    ret.append(GlobalData.app().getString(2131296356));
                } else {
                    ret.append(GlobalData.app().getString(2131296376));
                    if (sentTime >= receivedTime) { // 特殊情况
                        ret.append(GlobalData.app().getString(2131297001));
                    } else {
                        ret.append(getIntervalStr(sentTime, receivedTime));
                    }
                }
            }
        } else {
            // Every message type other than 6 gets the same single fixed string.
            ret.append(GlobalData.app().getString(2131296692));
        }
        return ret.toString();
    }

    /**
     * Builds the summary without a direction prefix; for buddyType 1 it starts with the sender's
     * name and a fixed word, and only result 3 in buddyType 0 depends on direction.
     */
    public String generateMessageSummary() {
        final StringBuilder ret = new StringBuilder();

        if (this.msgType == 6) {
            // 通话结果保存在第一个附件的height中
            int result = getFirstContent().height;
            if (result == 100) {
                return ret.toString();
            }

            if (this.buddyType == 0) {
                if (result == 1) {
                    ret.append(GlobalData.app().getString(2131296363));
                } else if (result == 0) {
                    ret.append(GlobalData.app().getString(2131297150));
                } else if (result == 3) {
                    if (this.isInbound()) {
                        ret.append(GlobalData.app().getString(2131296356));
                    } else {
                        ret.append(GlobalData.app().getString(2131296364));
                    }
                } else if (result == 4) {
                    ret.append(GlobalData.app().getString(2131297230));
                } else if (result == 5) {
                    ret.append(GlobalData.app().getString(2131297197));
                } else if (result == 6) {
                    ret.append(GlobalData.app().getString(2131297232));
                } else { // call duration
                    ret.append(GlobalData.app().getString(2131296376));
                    if (sentTime >= receivedTime) {// 特殊条件
                        ret.append(GlobalData.app().getString(2131297001));
                    } else {
                        ret.append(getIntervalStr(sentTime, receivedTime));
                    }
                }
            } else if (buddyType == 1) {
                // A first attachment whose text is exactly "true" short-circuits the group case to
                // the duration text only, skipping the sender name and result mapping.
                boolean isRejoin = "true".equals(getFirstContent().text);
                if (isRejoin ) {
                    //group call duration
                    ret.append(GlobalData.app().getString(2131296376));
                    if (sentTime >= receivedTime) { // 特殊情况
                        ret.append(GlobalData.app().getString(2131297001));
                    } else {
                        ret.append(getIntervalStr(sentTime, receivedTime));
                    }
                    return ret.toString();
                }

                // A positive sender whose name resolves to empty (the current account) adds
                // nothing, while a sender of 0 or below gets a fixed string instead of a name.
                if (sender > 0) {
                    if (!TextUtils.isEmpty(getSenderName(sender))) {
                        // The name is passed through CommonUtils.getFittedText with a limit of 13
                        // before the trailing space.
                        ret.append(CommonUtils.getFittedText(getSenderName(sender),
                            13, null)).append(" ");
                    }
                } else {
                    ret.append(GlobalData.app().getString(2131296677) + " ");
                }

                ret.append(GlobalData.app().getString(2131297004)).append(" ");

                if (result == 1) {
                    ret.append(GlobalData.app().getString(2131296747));
                } else if (result == 0) {
                    ret.append(GlobalData.app().getString(2131297150));
                } else if (result == 4) {
                    ret.append(GlobalData.app().getString(2131297230));
                } else if (result == 5) {
                    ret.append(GlobalData.app().getString(2131297197));
                } else if (result == 6) {
                    ret.append(GlobalData.app().getString(2131297232));
                } else if (result == 3) {
                    ret.append(GlobalData.app().getString(2131296356));
                } else {
                    ret.append(GlobalData.app().getString(2131296376));
                    if (sentTime >= receivedTime) { // 特殊情况
                        ret.append(GlobalData.app().getString(2131297001));
                    } else {
                        ret.append(getIntervalStr(sentTime, receivedTime));
                    }
                }
            }
        } else {
            // For buddyType 1 the sender name is prepended even when it is empty, which leaves
            // just a leading space for the current account.
            if (buddyType == 1) {
                ret.append(getSenderName(sender)).append(" ");
            }
            ret.append(GlobalData.app().getString(2131296692));
        }
        return ret.toString();
    }

    private String getSenderName(long account) {
        String senderName;
        // The account id is compared as a decimal string with the stored voip id, so the current
        // user's own messages get an empty name.
        if (String.valueOf(account).equals(VTAccountManager.getInstance().getVoipId())) {
            // 群聊如果发送方是自己，则不显示名字
            senderName = "";
        } else {
            // Looks only in the in-memory cache; an uncached user gets a fixed fallback string
            // rather than a lookup.
            User sender = UserCache.getInstance().getUserByVoipIdOnlyInCache(account);
            if (sender == null) {
                senderName = GlobalData.app().getString(2131297012);
            } else {
                senderName = sender.getDisplayName();
            }
        }
        return senderName;
    }

    /**
     * Splits et - st milliseconds into hours, minutes and seconds; for example 3,725,000 ms gives
     * 1 h, 2 min, 5 s and produces the hour text plus "2" with the plural minute string, dropping
     * the 5 seconds.
     */
    private static String getIntervalStr(long st, long et) {
        long interval = et - st;
        // The long division already truncates, so Math.floor only converts the result; minutes and
        // seconds come from the remainders of one hour and one minute.
        long hour = (long) Math.floor(interval / 3600000L);
        long minu = (long) Math.floor(interval % 3600000L / 60000.0);
        long secn = (long) Math.floor(interval % 60000L / 1000.0);
        StringBuffer ret = new StringBuffer();
        if (hour > 0) {
            ret.append(String.valueOf(hour)).append(GlobalData.app().getString(2131296615));
        }
        if (minu > 0) {
            // The minute count also selects the plural form of the quantity string.
            ret.append(String.valueOf(minu)).append(
                    GlobalData.app().getResources().getQuantityString(2131230721, (int) minu));
        } else { // 分钟为0，才考虑秒
            // Seconds only matter when minutes are 0, and then only as a fixed string: 45,000 ms
            // gives that string alone, 3,600,500 ms gives only the hour text, and under 1,000 ms
            // gives an empty string.
            if (secn > 0) {
                ret.append(GlobalData.app().getString(2131297001));
            }
        }
        return ret.toString();
    }

    /**
     * For target 123, buddyType 0 and msgId 9 the key is "123_0_9".
     */
    public String getMsgKey() {
        return getTarget() + "_" + getBuddyType() + "_" + getMsgId();
    }

    public String toJSONString() {
        JSONObject json = toJSONObject();
        // toJSONObject always returns an object, so the empty-string branch is not reached.
        return json!= null ? json.toString() : "";
    }

    /**
     * Uses the same key names as the database columns; a put failure is logged and the object is
     * returned with the keys written so far.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_id", msgId);
            jsonObject.put("msg_type", msgType);
            jsonObject.put("seq", seq);
            jsonObject.put("target", target);
            jsonObject.put("sender", sender);
            jsonObject.put("buddy_type", buddyType);
            jsonObject.put("sent_time", sentTime);
            jsonObject.put("received_time", receivedTime);
            // Written as a JSON boolean here, unlike the 1/0 used in ContentValues;
            // parseJSONString reads it with optBoolean.
            jsonObject.put("is_inbound", isInbound);
            jsonObject.put("msg_status", msgStatus);
            jsonObject.put("outbound_status", outboundStatus);
            // Content is nested as a string holding the array text, not as a JSON array, so
            // readers must parse it a second time.
            jsonObject.put("content",
                    content != null ? contentToJsonArrayString() : "");
        } catch (JSONException e) {
            VoipLog.e(e);
        }
        return jsonObject;
    }

    public boolean parseJSONString(String jsonStr) {
        boolean ret = false;
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);

                // The first eight keys are required via get*; a missing one throws, the method
                // logs it and returns false, and later keys are not read.
                this.msgId = jsonObject.getLong("_id");
                this.msgType = jsonObject.getInt("msg_type");
                this.seq = jsonObject.getLong("seq");
                this.target = jsonObject.getLong("target");
                this.sender = jsonObject.getLong("sender");
                this.buddyType = jsonObject.getInt("buddy_type");
                this.sentTime = jsonObject.getLong("sent_time");
                this.receivedTime = jsonObject.getLong("received_time");
                // The last three keys are optional and default to false, 0 and 0 when absent.
                this.isInbound = jsonObject.optBoolean("is_inbound");
                this.msgStatus = jsonObject.optInt("msg_status");
                this.outboundStatus = jsonObject.optInt("outbound_status");
                String strContent = jsonObject.optString("content");
                // A failure while parsing the nested array is swallowed without affecting the
                // return value.
                if (!TextUtils.isEmpty(strContent)) {
                    try {
                        JSONArray jsonContents = new JSONArray(strContent);
                        if (jsonContents != null) {
                            int length = jsonContents.length();
                            content = new ArrayList<Attachment>();
                            for (int i = 0; i < length; i++) {
                                content.add(new Attachment(jsonContents.get(i).toString()));
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
                // Reached once every required key was read, even if the attachments could not be
                // parsed.
                ret = true;
            } catch (JSONException e) {
                VoipLog.e(e);
            }
        }
        return ret;
    }

}
