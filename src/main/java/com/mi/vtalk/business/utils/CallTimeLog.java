/*
 * Collects the steps and values of one call into a single JSONObject held by a lazily created
 * singleton. A begin method resets the record and stores the monotonic start that recordTime
 * measures from, plus the wall-clock start_time. The record methods add entries through put, and
 * clear logs the record and resets both fields so the next call starts empty. start, recordTime,
 * clear and put lock the instance, so writes from different threads don't interleave inside one
 * entry.
 */
package com.mi.vtalk.business.utils;

import android.os.SystemClock;

import com.mi.vtalk.agora.AgoraStatistics;
import com.mi.vtalk.log.VoipLog;
import com.xiaomi.conferencemanager.ConferenceManager;
import com.xiaomi.conferencemanager.Model.MonitorData;

import org.json.JSONException;
import org.json.JSONObject;

import io.agora.rtc.xm.RtcEngineXM;

/**
 * Timeline of one call: each step is recorded with the milliseconds since the call began
 * (recordInitActive for an outgoing call, recordInitPassive for an incoming one), next to named
 * values. clear() writes the record to the log as one JSON line and starts over.
 */
public class CallTimeLog {

    private static final String TAG = "CallTimeLog";

    private static CallTimeLog sInstance;

    /**
     * 0 means no call has begun, which recordTime tests; elapsedRealtime is positive once the
     * device is up.
     */
    private long mStartTime = 0;
    private JSONObject mRecord = new JSONObject();

    public static synchronized CallTimeLog getInstance() {
        if (sInstance == null) {
            sInstance = new CallTimeLog();
        }
        return sInstance;
    }

    private CallTimeLog() {
    }

    private synchronized void start(String direction) {
        mRecord = new JSONObject();
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
        // step offsets stay consistent.
        mStartTime = SystemClock.elapsedRealtime();
        put("direction", direction);
        put("start_time", System.currentTimeMillis());
    }

    public void recordInitActive() {
        start("out");
    }

    public void recordInitPassive(String roomId) {
        start("in");
        put("roomId", roomId);
    }

    /**
     * Milliseconds since the call began; a step before any begin is not recorded.
     */
    public synchronized void recordTime(String step) {
        if (mStartTime > 0) {
            // A step recorded twice keeps only its latest offset, because JSONObject.put replaces
            // the key.
            put(step, SystemClock.elapsedRealtime() - mStartTime);
        }
    }

    public void recordStringValue(String key, String value) {
        put(key, value);
    }

    public void recordLongValue(String key, long value) {
        put(key, value);
    }

    public void recordEngineType(String engineType) {
        put("engine_type", engineType);
    }

    public void recordAgoraEngineInfo(RtcEngineXM engine) {
        if (engine == null) {
            return;
        }
        AgoraStatistics statistics = new AgoraStatistics(engine);
        put("agora_local_media", statistics.getLocalMediaStatisticsForTrace());
        put("agora_remote_media", statistics.getRemoteMediaStatisticsForTrace());
        put("agora_phone", statistics.getPhoneStatistics());
        put("agora_average_bitrate", statistics.getAverageBitRate());
    }

    public void recordGalileoEngineInfo(ConferenceManager manager) {
        if (manager == null) {
            return;
        }
        // Only the byte rate is taken; a null monitor result adds nothing.
        MonitorData data = manager.getMonitorData();
        if (data != null) {
            put("galileo_byte_rate", data.byteRate);
        }
    }

    /**
     * Logs the record of the call that just ended, if any, and forgets it.
     */
    public synchronized void clear() {
        // An empty record (no begin and no values since the last clear) writes nothing to the log.
        if (mRecord.length() > 0) {
            VoipLog.i(TAG, mRecord.toString());
        }
        mRecord = new JSONObject();
        mStartTime = 0;
    }

    private synchronized void put(String key, Object value) {
        try {
            mRecord.put(key, value);
        } catch (JSONException e) {
            // only a NaN or infinite number lands here; it is left out
        }
    }
}
