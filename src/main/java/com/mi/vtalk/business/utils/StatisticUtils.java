/*
 * Collects per-key counters and timings, persists them, and uploads them as JSON; it also wraps
 * the MiLinkMonitor and MiStatInterface reporting calls. addData, addSuccessData and addTime bump
 * a StatisticData in the in-memory map mDatas. saveToSharePreference then moves every buffered
 * entry into a private SharedPreferences file as "key#field" values, adding to what is already
 * stored. Once 30 minutes have passed since the last upload, uploadToServer regroups those entries
 * by key, clears the file and posts the JSON built by toJson. The singleton holds the map and the
 * last-upload time shared by these steps.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.mi.milink.sdk.debug.MiLinkMonitor;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.manager.VersionCheckManager;
import com.mi.vtalk.log.VoipLog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticUtils {
    /**
     * Minimum gap, in milliseconds, between uploads triggered from saveToSharePreference.
     */
    public static final long HOST_STAT_DELAY = 1800000; //三十分钟 30*60*1000
    private static final String PREF_STATISTIC_NAME = "mivtalk_statistic_pref";
    private static StatisticUtils instance = new StatisticUtils();
    /**
     * Counters not yet written to prefs, keyed by statistic key; emptied on each
     * saveToSharePreference.
     */
    private Map<String, StatisticData> mDatas = new ConcurrentHashMap<>();
    private boolean isRun = false;
    /**
     * Starts at construction time, so the first upload triggered by saving comes 30 minutes after
     * the class loads.
     */
    private long mLastUploadToServerTime = System.currentTimeMillis();

    private StatisticUtils() {
    }

    /**
     * Does nothing without network. Otherwise it rebuilds one StatisticData per key from the
     * prefs, where each pref key has the form statKey#field.
     */
    public void uploadToServer() {
        if (Network.hasNetwork(GlobalData.app())) {
            VoipLog.d("uploadToServer");
            //将sp中的map整合新map，并且push到远端，并清空sharedPreference中的map
            SharedPreferences sp = GlobalData.app().getSharedPreferences(PREF_STATISTIC_NAME, Context.MODE_PRIVATE);
            Map<String, ?> map = sp.getAll();
            VoipLog.d("uploadToServer sp map.size=" + map.size());
            Map<String, StatisticData> datas = new ConcurrentHashMap<>();
            // Only keys that split into exactly two parts are used, so a statistic key that itself
            // contains '#' is skipped. Example: ring_active_delay#sendTimes=3 and
            // ring_active_delay#ac=ac_call become one entry with sendTimes 3 and ac ac_call.
            for (String key : map.keySet()) {
                if (key.contains("#")) {
                    VoipLog.d("uploadToServer sp key=" + key + ",value=" + map.get(key));
                    String[] keys = key.split("#");
                    if (keys.length == 2) {
                        try {
                            StatisticData sd = datas.get(keys[0]);
                            if (sd == null) {
                                sd = new StatisticData();
                                datas.put(keys[0], sd);
                            }
                            if (keys[1].equals("sendTimes")) {
                                // Values pass through String.valueOf, so a stored Integer or Long
                                // parses the same way; a non-numeric value is logged and that
                                // field is skipped.
                                sd.sendTimes += Integer.valueOf(String.valueOf(map.get(key))).intValue();
                            }
                            if (keys[1].equals("successTimes")) {
                                sd.successTimes += Integer.valueOf(String.valueOf(map.get(key))).intValue();
                            }
                            if (keys[1].equals("delayCount")) {
                                sd.delayCount += Integer.valueOf(String.valueOf(map.get(key))).intValue();
                            }
                            if (keys[1].equals("delayTime")) {
                                sd.delayTime += Long.valueOf(String.valueOf(map.get(key))).longValue();
                            }
                            if (keys[1].equals("ac")) {
                                sd.ac = String.valueOf(map.get(key));
                            }
                        } catch (NumberFormatException e) {
                            VoipLog.e(e);
                        }
                    }
                }
            }
            // Network is checked again before clearing. The prefs are cleared before the post, so
            // the sent counts are gone from prefs whatever the post's result. The upload time is
            // reset only here.
            if (Network.hasNetwork(GlobalData.app()) && datas.size() > 0) {
                sp.edit().clear().commit();
                pushDataPost(toJson(datas));
                mLastUploadToServerTime = System.currentTimeMillis();
            }
        }
    }

    //调用addData时，将值存储到sharedPreference中，然后检测最后一次上传时是否超过了30分钟，如果超过了则上传
    private void saveToSharePreference() {
        VoipLog.d("saveToSharePreference");
        SharedPreferences sp = GlobalData.app().getSharedPreferences(PREF_STATISTIC_NAME, Context.MODE_PRIVATE);
        // Works on a copy and empties mDatas first, so buffered counters are written once. Each
        // field adds to the stored total; for example, stored sendTimes 2 plus buffered 1 writes
        // 3.
        Map<String, StatisticData> datas = new ConcurrentHashMap<>(mDatas);
        mDatas.clear();
        for (String key : datas.keySet()) {
            StatisticData sd = datas.get(key);
            // Zero fields are skipped, so no pref key is created for them; ac overwrites the
            // stored value instead of adding to it.
            if (sd.sendTimes > 0) {
                int sendTimes = sp.getInt(getSendTimesKey(key), 0);
                sendTimes += sd.sendTimes;
                VoipLog.d("saveToSharePreference key=" + key + ",sendTimes=" + sendTimes);
                sp.edit().putInt(getSendTimesKey(key), sendTimes).commit();
            }
            if (sd.successTimes > 0) {
                int successTime = sp.getInt(getSuccessTimesKey(key), 0);
                successTime += sd.successTimes;
                VoipLog.d("saveToSharePreference key=" + key + ",successTime=" + successTime);
                sp.edit().putInt(getSuccessTimesKey(key), successTime).commit();
            }
            if (sd.delayCount > 0) {
                int delayCount = sp.getInt(getDelayCountKey(key), 0);
                delayCount += sd.delayCount;
                VoipLog.d("saveToSharePreference key=" + key + ",delayCount=" + delayCount);
                sp.edit().putInt(getDelayCountKey(key), delayCount).commit();
            }
            if (sd.delayTime > 0) {
                long delayTime = sp.getLong(getDelayTimeKey(key), 0);
                delayTime += sd.delayTime;
                VoipLog.d("saveToSharePreference key=" + key + ",delayTime=" + delayTime);
                sp.edit().putLong(getDelayTimeKey(key), delayTime).commit();
            }
            if (!TextUtils.isEmpty(sd.ac)) {
                sp.edit().putString(getAcKey(key), sd.ac).commit();
            }
        }

        // Checked after every save, so an upload happens on the first add call after 30 minutes
        // have passed.
        if (System.currentTimeMillis() - mLastUploadToServerTime >= HOST_STAT_DELAY) {
            uploadToServer();
        }
    }

    private String getDelayCountKey(String key) {
        return key + "#delayCount";
    }

    private String getSendTimesKey(String key) {
        return key + "#sendTimes";
    }

    private String getSuccessTimesKey(String key) {
        return key + "#successTimes";
    }

    private String getDelayTimeKey(String key) {
        return key + "#delayTime";
    }

    private String getAcKey(String key) {
        return key + "#ac";
    }

    public static StatisticUtils getInstance() {
        return instance;
    }

    /**
     * synchronized covers only the scheduling; the counter update and save run later on a
     * ThreadPool worker thread.
     */
    public synchronized void addData(final String key, final String ac) {
        ThreadPool.runOnWorker(new Runnable() {
            @Override
            public void run() {
                StatisticData newData = getDataByKeyAndAc(key, ac);
                newData.sendTimes++;

                saveToSharePreference();
            }
        });
    }

    /**
     * Drops counters not yet saved to prefs, then uploads what the prefs hold.
     */
    public synchronized void clearData() {
        mDatas.clear();
        uploadToServer();
    }

    /**
     * 获取key对应的统计数据，不存在时新建
     *
     * @param key pref保存时的key需要统一
     * @param ac  动作类型
     */
    private StatisticData getDataByKeyAndAc(String key, String ac) {
        StatisticData data;
        // ac is set only when the entry is created; later calls with a different ac for the same
        // key keep the first one.
        if (mDatas.containsKey(key)) {
            data = mDatas.get(key);
        } else {
            data = new StatisticData();
            data.ac = ac;
            mDatas.put(key, data);
        }
        return data;
    }

    /**
     * 某次统计成功，执行此方法，成功次数successTimes会在本地增1
     *
     * @param key pref保存时的key需要统一
     * @param ac  动作类型
     */
    public synchronized void addSuccessData(final String key, final String ac) {
        ThreadPool.runOnWorker(new Runnable() {
            @Override
            public void run() {
                StatisticData newData = getDataByKeyAndAc(key, ac);
                newData.successTimes++;

                saveToSharePreference();
            }
        });
    }

    /**
     * 本次为一次统计之后，某次操作消耗的时间,delayCount会+1
     */
    public synchronized void addTime(String key, String ac, long time) {
        // Runs on the calling thread, unlike addData and addSuccessData. Each call adds the time
        // to delayTime and one to delayCount; for example, calls with 300 and 500 give delayTime
        // 800 and delayCount 2.
        StatisticData data = getDataByKeyAndAc(key, ac);
        data.delayTime += time;
        data.delayCount++;

        saveToSharePreference();
    }

    /**
     * Empty input sends nothing. The JSON is Base64-encoded and posted as the form field data; an
     * IOException is logged and not rethrown.
     */
    private void pushDataPost(String data) {
        if (!TextUtils.isEmpty(data)) {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            String uploadUrl = "https://data.stats.example/p.do?data=";
            try {
                String base64Data = new String(Base64Coder.encode(data.getBytes()));
                // Decodes the Base64 again only for the verbose log.
                VoipLog.v("StatisticUtils data", "decodeData=" + new String(Base64Coder.decode(base64Data)));
                pairs.add(new BasicNameValuePair("data", base64Data));
                String ret = Network.doHttpPost(GlobalData.app(), uploadUrl, pairs);
                VoipLog.v("StatisticUtils pushDataPost ret=" + ret);
            } catch (IOException e) {
                VoipLog.e(e);
            }
        }
    }

    /**
     * Inner, non-static class holding one key's totals. toJson renames fields, for example
     * sendTimes to summary_times, and leaves out any that are zero or empty.
     */
    class StatisticData {
        public int sendTimes;
        public int successTimes;
        public long delayTime;
        public int delayCount;
        public String ac;

        public JSONObject toJson() {
            JSONObject dataObj = new JSONObject();
            try {
                if (sendTimes > 0) {
                    dataObj.put("summary_times", sendTimes);
                }
                if (successTimes > 0) {
                    dataObj.put("success_times", successTimes);
                }
                if (delayTime > 0) {
                    dataObj.put("delay_time", delayTime);
                }
                if (delayCount > 0) {
                    dataObj.put("delay_count", delayCount);
                }
                if (!TextUtils.isEmpty(ac)) {
                    dataObj.put("ac", ac);
                }
            } catch (JSONException e) {
                VoipLog.e(e);
            }
            return dataObj;
        }
    }

    public String getVoipId() {
        return VTAccountManager.getInstance().getVoipId();
    }

    public String getAndroidVersion() {
        // For example, release 9 gives and-9.
        return "and-" + Build.VERSION.RELEASE;
    }

    public String getAppVersion() {
        return VersionCheckManager.getCurrentVersionName(VTalkApplication.getInstance().getApplicationContext());
    }

    /**
     * Builds an object with vuid, os, app_version and content, where content holds one object per
     * entry of datas with the entry's key added under key. With org.json, putting a null value
     * removes the name, so a null voip id leaves vuid out.
     */
    public String toJson(Map<String, StatisticData> datas) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("vuid", getVoipId() == null ? null : getVoipId());
            obj.put("os", getAndroidVersion() == null ? null : getAndroidVersion());
            obj.put("app_version", getAppVersion() == null ? null : getAppVersion());

            if (mDatas != null) {
                JSONArray sa = new JSONArray();
                for (Map.Entry<String, StatisticData> entry : datas.entrySet()) {
                    JSONObject data = entry.getValue().toJson();
                    data.put("key", entry.getKey());
                    sa.put(data);
                }
                obj.put("content", sa);
            }
        } catch (JSONException e) {
            // On a JSON error, the partly built object is still returned.
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * to support MiLinkMonitor class
     *
     * @param actionId                业务的sid/= cmd+ctype. E.g. "ring_active_delay"
     * @param resultCode              自定义的结果值.负值是error,非负值是ok. E.g. 0 or -1
     * @param sendTimestampMilis      发起请求的时间戳（毫秒）,一般是 System.currentTimeMillis();
     * @param responseTimestampMilis  收到结果的时间戳（毫秒）
     */
    public static void addToMiLinkMonitor(String actionId, int resultCode,
                                          long sendTimestampMilis, long responseTimestampMilis) {
        // Nothing is traced without network. Each trace goes under AC_CALL_FACTOR with the
        // actionId and the current voip id.
        if (Network.hasNetwork(GlobalData.app())) {
            MiLinkMonitor.getInstance().trace(StatisticKey.AC_CALL_FACTOR, "", 0, actionId,
                    resultCode, sendTimestampMilis, responseTimestampMilis, 0, 0, 0, VTAccountManager.getInstance().getVoipId());
        }
    }

    /**
     * to support MiLinkMonitor class
     *
     * @param actionId                业务的sid/= cmd+ctype. E.g. "ring_active_delay"
     */
    public static void addToMiLinkMonitor(String actionId, int resultCode) {
        if (Network.hasNetwork(GlobalData.app())) {
            // Same as the four-argument form, but both timestamps are 0.
            MiLinkMonitor.getInstance().trace(StatisticKey.AC_CALL_FACTOR, "", 0, actionId,
                    resultCode, 0L, 0L, 0, 0, 0, VTAccountManager.getInstance().getVoipId());
        }
    }

    public static void recordCallTime(int callTime, String engineType) {
        // The event key is call_time_ followed by the engine type, with a null category.
        recordCalculateEvent(null, "call_time_" + engineType, callTime);
    }

    public static void recordCalculateEvent(String cal, String key, int times) {
        // An IllegalStateException is caught and logged as the SDK not being initialized, so it
        // never reaches the caller.
        try {
            MiStatInterface.recordCalculateEvent(cal, key, times);
        } catch (IllegalStateException e) {
            VoipLog.v("MiStatInterface is not initialized.");
        }
    }

    public static void recordCountEvent(String cal, String key) {
        try {
            MiStatInterface.recordCountEvent(cal, key);
        } catch (IllegalStateException e) {
            VoipLog.v("MiStatInterface is not initialized.");
        }
    }

    public static void recordPageStart(Context context, String pageName) {
        // Skips the call for a null context or an empty page name.
        if (context == null || TextUtils.isEmpty(pageName)) {
            return;
        }
        try {
            MiStatInterface.recordPageStart(context, pageName);
        } catch (IllegalStateException e) {
            VoipLog.v("MiStatInterface is not initialized.");
        }
    }

    public static void recordPageEnd() {
        try {
            MiStatInterface.recordPageEnd();
        } catch (IllegalStateException e) {
            VoipLog.v("MiStatInterface is not initialized.");
        }
    }
}
