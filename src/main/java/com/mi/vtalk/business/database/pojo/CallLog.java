/*
 * CallLog holds one call's record: its times, the remote voip id, codes for buddy type, call type,
 * channel and answered state, the sender, and an ExtraData of device and version strings kept as
 * JSON in the "extra_data" column. Records are read from a cursor, patched from ContentValues and
 * written back through toContentValues, which rejects a voip id of zero or less.
 * generateChatMessage turns a record into a chat message for the conversation screen, and
 * getNLatestCallLogInfo turns the newest rows into JSON report entries.
 * updateRemoteBasicsThroughPassInfo copies peer details into the ExtraData of the call log that
 * CallStateManager holds. ExtraData converts its fields to and from JSON and builds "local:...
 * remote:..." summaries, filling empty local values from the running device.
 */
package com.mi.vtalk.business.database.pojo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.database.CallLogDao;
import com.mi.vtalk.business.database.ContentValuesable;
import com.mi.vtalk.business.manager.AudioDeviceManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.manager.VersionCheckManager;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.DateTimeUtils;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.engine.EngineTypeUtils;
import com.mi.vtalk.log.VoipLog;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ExtraData also implements Serializable, so a whole CallLog, nested data included, can be
 * serialized.
 */
public class CallLog implements ContentValuesable, Serializable {

    private static final String TAG = "CallLog";

    @Deprecated
    private boolean mIsCalling;
    /**
     * New records start at 100; generateChatMessage maps only 1 to message status 1, and
     * getNLatestCallLogInfo reports the value plus one.
     */
    private int mAnsweredState;
    /**
     * Row key written as "_id"; comes from CallLogDao.getNewId() for new records or from column 0
     * of a cursor.
     */
    private long mCallLogId;
    /**
     * A value of 0 becomes an inbound chat message and any other value an outbound one.
     */
    private int mCallType;
    private int mChannel;
    private ExtraData mExtraData;
    private long mStartTime;
    private long mEndTime;
    private long mVoipId;
    private int mBuddyType;
    private long mSender;
    // 该flag保证将callLog转换成chatMsg时能得到相同的msgId
    private long mExtraChatMsgId = 0;
    /**
     * Not stored in the table; it only reaches the chat attachment text as "true" or "false", and
     * it is false again after loading from a cursor.
     */
    private boolean mIsRejoin;

    public CallLog() {
        // The id is fixed at construction, so every toContentValues call on this object writes the
        // same "_id".
        mCallLogId = CallLogDao.getNewId();
        // Start defaults to now, while the end time stays 0 until setEndTime is called.
        mStartTime = System.currentTimeMillis();
        mVoipId = 0;
        mBuddyType = 0;
        mChannel = 0;
        mAnsweredState = 100;
        mCallType = 0;
        mExtraData = new ExtraData();
        mIsCalling = false;
        mIsRejoin = false;
    }

    /**
     * Reads by fixed position: 0 id, 1 start, 2 end, 3 voip id, 4 buddy type, 5 call type, 6
     * answered state, 7 channel, 9 sender, 10 extra JSON; column 8 is skipped. These are the
     * positions getNLatestCallLogInfo reads from a FULL_PROJECTION query, and the cursor must
     * already sit on a row.
     */
    public CallLog(Cursor cursor) {
        mCallLogId = cursor.getLong(0);
        mStartTime = cursor.getLong(1);
        mEndTime = cursor.getLong(2);
        mVoipId = cursor.getLong(3);
        mBuddyType = cursor.getInt(4);
        mAnsweredState = cursor.getInt(6);
        mChannel = cursor.getInt(7);
        mCallType = cursor.getInt(5);
        mSender = cursor.getLong(9);
        // A null, empty or malformed string leaves every ExtraData field null; malformed input is
        // also logged.
        mExtraData = new ExtraData(cursor.getString(10));
        mIsCalling = false;
        mIsRejoin = false;
    }

    /**
     * Partial refresh: only keys that are present change a field, and "_id" is ignored. The keys,
     * including the spelling "call_chanel", match the ones toContentValues writes.
     */
    public void updateByContentValues(ContentValues contentValues) {
        if (contentValues != null) {
            if (contentValues.containsKey("start_time")) {
                mStartTime = contentValues.getAsLong("start_time");
            }
            if (contentValues.containsKey("end_time")) {
                mEndTime = contentValues.getAsLong("end_time");
            }
            if (contentValues.containsKey("voip_id")) {
                mVoipId = contentValues.getAsLong("voip_id");
            }
            if (contentValues.containsKey("call_chanel")) {
                mChannel = contentValues.getAsInteger("call_chanel");
            }
            if (contentValues.containsKey("call_state")) {
                mAnsweredState = contentValues.getAsInteger("call_state");
            }
            if (contentValues.containsKey("call_type")) {
                mCallType = contentValues.getAsInteger("call_type");
            }
            if (contentValues.containsKey("sender")) {
                mSender = contentValues.getAsLong("sender");
            }
            if (contentValues.containsKey("buddy_type")) {
                mBuddyType = contentValues.getAsInteger("buddy_type");
            }
            if (contentValues.containsKey("extra_data")) {
                // Replaces the whole ExtraData rather than merging, so values set only in memory
                // are lost if the stored string lacks them.
                mExtraData = new ExtraData(contentValues.getAsString("extra_data"));
            }
        }
    }

    @Override
    public ContentValues toContentValues() {
        // A CallLog fresh from the no-argument constructor has voip id 0, so setVoipId must run
        // before this is called.
        if (mVoipId <= 0) {
            throw new IllegalArgumentException("voipId必须是大于0的有效值");
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", mCallLogId);
        contentValues.put("start_time", mStartTime);
        contentValues.put("end_time", mEndTime);
        contentValues.put("voip_id", mVoipId);
        contentValues.put("buddy_type", mBuddyType);
        contentValues.put("call_chanel", mChannel);
        contentValues.put("call_state", mAnsweredState);
        contentValues.put("call_type", mCallType);
        contentValues.put("sender", mSender);
        // JSONObject.put drops a key whose value is null, so unset ExtraData fields are left out
        // of the stored string.
        contentValues.put("extra_data", mExtraData.toJSONString());

        return contentValues;
    }

    /**
     * Both constructors and updateByContentValues assign an instance, so this normally returns the
     * existing object, which callers then change in place.
     */
    public ExtraData getExtraData() {
        if (null == mExtraData) {
            mExtraData = new ExtraData();
        }
        return mExtraData;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.mEndTime = endTime;
    }

    public long getVoipId() {
        return mVoipId;
    }

    public void setVoipId(long voipId) {
        this.mVoipId = voipId;
    }

    public int getBuddyType() {
        return mBuddyType;
    }

    public void setBuddyType(int buddyType) {
        this.mBuddyType = buddyType;
    }

    public void setAnsweredState(int answeredState) {
        VoipLog.d(TAG, "setAnsweredState answeredState=" + answeredState);
        this.mAnsweredState = answeredState;
    }

    public void setIsRejoin(boolean isRejoin) {
        mIsRejoin = isRejoin;
    }

    public void setChannel(int channel) {
        this.mChannel = channel;
    }

    public void setCallType(int mode) {
        this.mCallType = mode;
    }

    public void setSender(long from) {
        this.mSender = from;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{ ").append("callLogId=").append(mCallLogId).append(",")
                .append("startTime=").append(mStartTime).append(",").append("endTime=")
                .append(mEndTime).append(",").append("voipId=").append(mVoipId).append(",")
                .append("buddyType=").append(mBuddyType).append(",").append("callType=")
                .append(mCallType).append(",").append("channel=").append(mChannel).append(",")
                .append("answeredState=").append(mAnsweredState).append(",")
                .append("sender=").append(mSender).append(",")
                .append("extraData=").append(mExtraData.toJSONString()).append(" }");

        return builder.toString();
    }

    /**
     * 将callLog转换成可在对话界面中正常显示的chatMessage
     *
     * @return ChatMessage
     */
    public ChatMessage generateChatMessage() {
        ChatMessage msg = new ChatMessage(false);
        msg.setBuddyType(mBuddyType);
        if (mSender == 0) {
            VoipLog.e(TAG, "generateChatMessage mSender == 0");
        }
        msg.setSender(mSender);
        msg.setMsgType(6);
        msg.setSentTime(mStartTime);
        msg.setTarget(mVoipId);
        // Only answered state 1 gives status 1; for example, the default 100 gives status 0.
        if (mAnsweredState == 1) {
            msg.setMsgStatus(1);
        } else {
            msg.setMsgStatus(0);
        }
        msg.setInbound(mCallType != 0 ? false : true);
        Attachment att = new Attachment();
        // 发送语音通话的通话时长，callLog数据中为毫秒
        att.duration = (int)(mEndTime - mStartTime);
        // The channel travels in the attachment's width field, beside the answered state in
        // height.
        att.width = mChannel;
        // 通话失败类型int size发送字段height
        att.height = mAnsweredState;
        // 回复语音通话类型boolean isRejoin发送字段text
        att.text = String.valueOf(mIsRejoin);
        // 设定content
        msg.setContent(att);
        // 称为flag的作用仅仅是为了写入数据库时可以获取相同的ID
        if (mExtraChatMsgId == 0) {
            // The first call keeps the id the new ChatMessage generated, and later calls stamp
            // that id onto each new message, so converting one CallLog repeatedly yields one
            // msgId. The id lives only in this object and is not written to the table, so a
            // CallLog rebuilt from a cursor starts over with 0.
            mExtraChatMsgId = msg.getMsgId();
        } else {
            msg.setMsgId(mExtraChatMsgId);
        }

        VoipLog.v(TAG + " generateChatMessage msg=" + msg.toString() + "  :" + att.text);
        return msg;
    }

    /**
     * 获取N条最新的callLog信息
     *
     * @return N个最新callLog信息组成的JSONArray
     */
    public static JSONArray getNLatestCallLogInfo(int count) {
        VoipLog.d(TAG, "getNLatestCallLogInfo n=" + count);
        JSONArray callLogArray = new JSONArray();
        // A count of zero or less returns an empty array without querying.
        if (count > 0) {
            StringBuilder sortOrder = new StringBuilder();
            // The row limit is appended to the sort order string; for example, count 5 gives
            // "start_time DESC limit 5".
            sortOrder.append("start_time").append(" DESC limit ").append(count);
            Cursor cursor = null;
            try {
                cursor = CallLogDao.getInstance().query(CallLogDao.FULL_PROJECTION, null, null,
                        sortOrder.toString());
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        JSONObject callLog = new JSONObject();
                        try {
                            callLog.put("start_time", cursor.getLong(1));
                            callLog.put("end_time", cursor.getLong(2));
                            // local_id is the current account's voip id on every entry, not a
                            // stored column.
                            callLog.put("local_id", VTAccountManager.getInstance().getVoipId());
                            callLog.put("remote_id", cursor.getLong(3));
                            // Each code is reported one above the stored value, so a stored call
                            // type 0 is sent as 1.
                            callLog.put("buddy_type", cursor.getInt(4) + 1);
                            callLog.put("call_type", cursor.getInt(5) + 1);
                            callLog.put("answered_state", cursor.getInt(6) + 1);
                            callLog.put("call_channel", cursor.getInt(7) + 1);
                            // Uses the summarized getExtraDataInfo form, not the raw stored JSON.
                            callLog.put("extra_data", new ExtraData(cursor.getString(10))
                                    .getExtraDataInfo());
                        } catch (JSONException exception) {
                            // The entry is still appended after a failed put, holding whatever
                            // keys were set before the failure.
                            VoipLog.e(TAG, "parse callLog failed, exception=" + exception);
                        }
                        callLogArray.put(callLog);
                    } while (cursor.moveToNext());
                }
            } catch (Exception exception) {
                // Any other exception ends the loop, and the rows gathered so far are still
                // returned; the cursor is closed either way.
                VoipLog.e(TAG, "getNLatestCallLogInfo failed, exception=" + exception);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return callLogArray;
    }

    /**
     * Must run while CallStateManager holds a call log, because getCallLog() is dereferenced
     * before any null check. Absent keys leave the matching fields unchanged.
     */
    public static void updateRemoteBasicsThroughPassInfo(JSONObject passInfo) {
        ExtraData extraData = CallStateManager.getsInstance().getCallLog().getExtraData();
        if (passInfo != null && extraData != null) {
            try {
                if (passInfo.has("os_version")) {
                    extraData.setRemoteOsVersion(passInfo.getString("os_version"));
                }
                if (passInfo.has("handset_type")) {
                    extraData.setRemoteHandsetType(passInfo.getString("handset_type"));
                }
                if (passInfo.has("engine_type")) {
                    extraData.setRemoteEngineType(passInfo.getString("engine_type"));
                }
                if (passInfo.has("app_version")) {
                    extraData.setRemoteAppVersion(passInfo.getString("app_version"));
                }
            } catch (JSONException exception) {
                // A JSONException stops at the failing key, and keys applied before it stay set.
                VoipLog.e(TAG, "updateRemoteBasicsThroughPassInfo failed, exception=" + exception);
            }
        }
    }

    /**
     * Synthetical attributes of callLog
     */
    public static class ExtraData implements Serializable {

        /**
         * The local OS version, handset type and app version have no setters here and are filled
         * only by parseJSONString; when they are empty, the summary methods use values from the
         * current device instead.
         */
        private String mOsVersion;
        private String mRemoteOsVersion;
        private String mHandsetType;
        private String mRemoteHandsetType;
        /**
         * Grows as one "time,device;" entry per setAudioDeviceMode call.
         */
        private String mAudioDeviceMode;
        private String mEngineType;
        private String mRemoteEngineType;
        private String mAppVersion;
        private String mRemoteAppVersion;
        private String mRoomId;

        public ExtraData() {

        }

        public ExtraData(String jsonString) {
            parseJSONString(jsonString);
        }

        public void setRoomId(String roomId) {
            mRoomId = roomId;
        }

        public void setRemoteOsVersion(String remoteOsVersion) {
            mRemoteOsVersion = remoteOsVersion;
        }

        public void setRemoteHandsetType(String remoteHandsetType) {
            mRemoteHandsetType = remoteHandsetType;
        }

        /**
         * The first entry formats its time with the flag true and later entries with false. After
         * a store-and-load round trip the field is "" rather than null, so the next entry takes
         * the appending branch and uses the false format.
         */
        public void setAudioDeviceMode(long time, int mode) {
            if (null == mAudioDeviceMode) {
                mAudioDeviceMode = DateTimeUtils.formatTimeString(time, true) + ","
                        + AudioDeviceManager.getAudioDeviceName(mode) + ";";
            } else {
                mAudioDeviceMode = mAudioDeviceMode + DateTimeUtils.formatTimeString(time, false)
                        + "," + AudioDeviceManager.getAudioDeviceName(mode) + ";";
            }
        }

        public void setEngineType(EngineTypeUtils.EngineType type) {
            // Stores the info string that EngineTypeUtils derives from the type, not the enum
            // itself.
            mEngineType = EngineTypeUtils.getEngineInfo(type);
        }

        public void setRemoteEngineType(String remoteEngineType) {
            mRemoteEngineType = remoteEngineType;
        }

        public void setRemoteAppVersion(String remoteAppVersion) {
            mRemoteAppVersion = remoteAppVersion;
        }

        public String toJSONString() {
            return toJSONObject().toString();
        }

        /**
         * Null fields are left out of the object, because put removes the key for a null value.
         */
        public JSONObject toJSONObject() {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("room_id", mRoomId);
                jsonObject.put("os_version", mOsVersion);
                jsonObject.put("remote_os_version", mRemoteOsVersion);
                jsonObject.put("handset_type", mHandsetType);
                jsonObject.put("remote_handset_type", mRemoteHandsetType);
                jsonObject.put("audio_device_mode", mAudioDeviceMode);
                jsonObject.put("engine_type", mEngineType);
                jsonObject.put("remote_engine_type", mRemoteEngineType);
                jsonObject.put("app_version", mAppVersion);
                jsonObject.put("remote_app_version", mRemoteAppVersion);
            } catch (JSONException exception) {
                VoipLog.e(TAG, "toJSONObject from ExtraData failed, exception=" + exception);
            }
            return jsonObject;
        }

        /**
         * Returns false and leaves every field as it was for empty or malformed input. Missing
         * keys become "" rather than null, which the summary methods' emptiness checks treat the
         * same way.
         */
        public boolean parseJSONString(String jsonStr) {
            boolean isParseSuccess = false;
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    mRoomId = jsonObject.optString("room_id", "");
                    mOsVersion = jsonObject.optString("os_version", "");
                    mRemoteOsVersion = jsonObject.optString("remote_os_version", "");
                    mHandsetType = jsonObject.optString("handset_type", "");
                    mRemoteHandsetType = jsonObject.optString("remote_handset_type",
                            "");
                    // Without a default, optString still yields "" for a missing key, so this
                    // field is never null after a successful parse.
                    mAudioDeviceMode = jsonObject.optString("audio_device_mode");
                    mEngineType = jsonObject.optString("engine_type", "");
                    mRemoteEngineType = jsonObject.optString("remote_engine_type",
                            "");
                    mAppVersion = jsonObject.optString("app_version", "");
                    mRemoteAppVersion = jsonObject.optString("remote_app_version",
                            "");
                    isParseSuccess = true;
                } catch (JSONException exception) {
                    VoipLog.e(TAG, "parseJSONString to ExtraData failed, exception=" + exception);
                }
            }
            return isParseSuccess;
        }

        /**
         * With mOsVersion "" and a remote value "R", this gives "local:" plus the current device's
         * version, then " remote:R". A null remote value is appended as "null".
         */
        private String getTotalOsVersionInfo() {
            StringBuilder builder = new StringBuilder("local:");
            if (TextUtils.isEmpty(mOsVersion)) {
                builder.append(CommonUtils.getLocalOsVersionInfo());
            } else {
                builder.append(mOsVersion);
            }
            builder.append(" remote:").append(mRemoteOsVersion);

            return builder.toString();
        }

        private String getTotalHandsetTypeInfo() {
            StringBuilder builder = new StringBuilder("local:");
            if (TextUtils.isEmpty(mHandsetType)) {
                builder.append(CommonUtils.getLocalHandsetTypeInfo());
            } else {
                builder.append(mHandsetType);
            }
            builder.append(" remote:").append(mRemoteHandsetType);

            return builder.toString();
        }

        /**
         * Unlike the other summaries there is no device fallback, so an empty local value gives
         * "local: remote:" followed by the remote value.
         */
        private String getTotalEngineTypeInfo() {
            StringBuilder builder = new StringBuilder("local:");
            if (TextUtils.isEmpty(mEngineType)) {
                builder.append("");
            } else {
                builder.append(mEngineType);
            }
            builder.append(" remote:").append(mRemoteEngineType);

            return builder.toString();
        }

        private String getTotalAppVersionInfo() {
            StringBuilder builder = new StringBuilder("local:");
            if (TextUtils.isEmpty(mAppVersion)) {
                builder.append(VersionCheckManager.getLocalAppVersionInfo());
            } else {
                builder.append(mAppVersion);
            }
            builder.append(" remote:").append(mRemoteAppVersion);

            return builder.toString();
        }

        /**
         * Report form used by getNLatestCallLogInfo: each of the four version and type keys pairs
         * the local and remote values, and no remote_* keys appear. A null room id or audio mode
         * is left out.
         */
        public JSONObject getExtraDataInfo() {
            JSONObject extraDataObject = new JSONObject();
            try {
                extraDataObject.put("room_id", mRoomId);
                extraDataObject.put("os_version", getTotalOsVersionInfo());
                extraDataObject.put("handset_type", getTotalHandsetTypeInfo());
                extraDataObject.put("audio_device_mode", mAudioDeviceMode);
                extraDataObject.put("engine_type", getTotalEngineTypeInfo());
                extraDataObject.put("app_version", getTotalAppVersionInfo());
            } catch (JSONException exception) {
                VoipLog.e(TAG, "getExtraDataInfo failed, exception=" + exception);
            }
            return extraDataObject;
        }
    }
}
