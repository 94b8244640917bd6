/*
 * Counts usage events, keyed by an ac/action pair (plus caller and callee for calls), in memory on
 * a dedicated handler thread. Each accepted command is also appended as one JSON line to a journal
 * file, and the periodic report uploads the aggregated counters. Construction reads the last
 * report time from shared preferences, posts a task that replays the journal back into memory, and
 * schedules a report check. Public commands are recorded only after enableUploadData, and they can
 * trigger a heartbeat that schedules a report. A successful upload empties both the in-memory list
 * and the journal, while sendRealTimeCommand uploads a one-item snapshot at once before recording
 * it normally.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.manager.VersionCheckManager;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.preference.PreferenceUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose item counting, journal writes and report checks run as runnables posted to
 * mHandler, so they execute one at a time in the order they were posted.
 */
public class StatisticsWorker {
    private static final String TAG = "StatisticsWorker";

    // 上传网址
    private final String UPLOAD_URL = "https://stats.example/p.do";

    /**
     * Gates only the public send methods; the startup journal replay calls the private sendCommand
     * directly, so journaled counts are loaded even while this is false.
     */
    private boolean enable = false;

    /**
     * Keys of each journal line; renaming any of them makes older lines replay with defaults, and
     * a line without a command is then dropped by the empty-command check.
     */
    private static final String JSON_KEY_COMMAND = "JsonKeyCommand";
    private static final String JSON_KEY_AC = "JsonKeyAc";
    private static final String JSON_KEY_ACTION = "JsonKeyAction";
    private static final String JSON_KEY_VALUE = "JsonKeyValue";
    private static final String JSON_KEY_EXTRA_VALUE_ONE = "JsonKeyExtraValueOne";
    private static final String JSON_KEY_EXTRA_VALUE_TWO = "JsonKeyExtraValueTwo";
    /**
     * Changing the name or directory starts a new journal, and lines in the old file are no longer
     * replayed.
     */
    private static final String DIARY_FILE_NAME = "statisticsWorkerDiary3";
    private static final String DIARY_FILE_DIR = "/sdcard/Xiaomi/MiVtalk" + File.separator + "statisticsWorker";
    private static final String DIARY_FILE_PATH = DIARY_FILE_DIR + File.separator + DIARY_FILE_NAME;

    /**
     * An upload counts as successful when this substring appears anywhere in the server response.
     */
    private static final String OK = "ok";
    private static final String SP_STATISTICS_FILE_NAME = "statistics_worker_sp_3";
    /**
     * Stores when the last report ran, so the report interval is measured across process restarts.
     */
    private static final String SP_KEY_LAST_REPORT = "lastReportTimestamp";
    /**
     * Stores when a heartbeat last scheduled a report, throttling heartbeats across restarts.
     */
    private static final String SP_KEY_HEART_BEAT = "heartBeat";
    // 更新数据的间隔
    private static final long REPORT_INTERVAL = 10 * 60 * 1000L; // 10mins
    private static final long HEART_BEAT_INTERVAL = 10 * 60 * 1000L; // 10mins

    /**
     * Created lazily by getsInstance; close resets it, so a later getsInstance builds a new worker
     * with a new thread.
     */
    private static StatisticsWorker sInstance = null;

    private HandlerThread mHandlerThread;
    private Handler mHandler;

    // 上次上报的时间戳
    private long mLastReportTimestamp;
    // 心跳包的时间戳
    private long mLastHeartBeatTimestamp;

    // 所有数据
    private ArrayList<StatisticsItem> mAllItems;
    // 日志文件的写入器
    private BufferedWriter mFileWriter;

    public final static String FIELD_VALUE_NULL = "nullValue";

    /**
     * Each command selects which counter of an item execCommand adds the value to.
     */
    public static final String COMMAND_ADD_TIMES = "commandAddTimes";
    public static final String COMMAND_ADD_GOOD = "commandAddGood";
    public static final String COMMAND_ADD_BAD = "commandAddBad";

    public static final String AC_BUTTON_TIMES = "ac_button_times";
    public static final String ACTION_BUTTON_VERSION_TIMES = "action_button_version_times";
    public static final String ACTION_BUTTON_FEEDBACK_TIMES = "action_button_feedback_times";

    public static final String AC_CALL = "ac_call";
    public static final String ACTION_CALL_CAMERA_OPEN_FAIL = "action_call_camera_open_fail";
    public static final String ACTION_CALL_OUT_CAMERA_OPEN_DELAY = "action_call_out_camera_open_delay";
    public static final String ACTION_CALL_IN_CAMERA_OPEN_DELAY = "action_call_in_camera_open_delay";
    public static final String ACTION_CALL_WRONG_DAIL = "action_call_wrong_dail";
    public static final String ACTION_CALL_MAKE = "action_call_make";
    public static final String ACTION_CALL_SPEAKING_TIME = "action_call_speaking_time";

    public static final String AC_APP = "ac_app";
    public static final String ACTION_APP_CRASH = "action_app_crash";

    public static final String AC_USER = "ac_user";
    public static final String ACTION_USER_LAUNCH_CONFIRM_PHONE_NUMBER = "action_user_launch_confirm_phone_number";    // 第一次启动，输入手机界面次序
    public static final String ACTION_USER_TRY_TO_SIGN_IN_WITH_PHONE_NUMBER = "action_user_try_to_sign_in_with_phone_number"; // 使用手机号登陆流程尝试
    public static final String ACTION_USER_SIGN_IN_WITH_PHONE_NUMBER_SUCCESS = "action_user_sign_in_with_phone_number_success"; // 使用手机号成功登录
    public static final String ACTION_USER_SIGN_IN_WITH_PHONE_NUMBER_FAILED = "action_user_sign_in_with_phone_number_failed"; // 使用手机号登录失败
    public static final String ACTION_USER_VERIFY_PHONE_NUMBER = "action_user_verify_phone_number";  // 请求验证码
    public static final String ACTION_USER_RESEND_VERIFY_PHONE_NUMBER = "action_user_resend_verify_phone_number"; // 更换验证码
    public static final String ACTION_USER_VERIFY_PHONE_NUMBER_SUCCESS = "action_user_verify_phone_number_success"; //  使用验证码成功
    public static final String ACTION_USER_CHECK_PHONE_NUMBER_SECURITY = "action_user_check_phone_number_security"; // 检查手机安全


    /**
     * The thread must be started before the Handler is built, because getLooper needs a running
     * thread; the replay runnable is posted before the report check, so memory is filled before
     * the first upload.
     */
    private StatisticsWorker() {

        mHandlerThread = new HandlerThread(TAG);
        mAllItems = new ArrayList<StatisticsItem>();
        mFileWriter = null;

        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        // 读取记录的上次报告上传日志的时间
        SharedPreferences preferences = GlobalData.app().getSharedPreferences(SP_STATISTICS_FILE_NAME, Context.MODE_PRIVATE);
        // When no value is stored, the default is now, so on a first run the check 500 ms later
        // sees a delta of about 500 ms, which is under 600000, and uploads nothing.
        mLastReportTimestamp = PreferenceUtils.getSettingLong(preferences, SP_KEY_LAST_REPORT, System.currentTimeMillis());

        // 初始化所有数据，从日志文件中读取
        addInitAllStaticItemsRunnable();

        // 加一个定时器报告更新的Runnable
        addReportRunnable(500);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance and a single handler
     * thread.
     */
    public static synchronized StatisticsWorker getsInstance() {
        if (null == sInstance) {
            sInstance = new StatisticsWorker();
        }
        return sInstance;
    }

    public void enableUploadData() {
        enable = true;
    }

    public boolean isEnable() {
        return enable;
    }

    // 第一次读取所有数据
    private void addInitAllStaticItemsRunnable() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BufferedReader fileReader = null;
                try {
                    // Opening the writer first creates the directory and file, so the FileReader
                    // below does not fail on a first run; an IOException from rebuildDiary skips
                    // the whole replay.
                    if (null == mFileWriter) {
                        rebuildDiary();
                    }

                    fileReader = new BufferedReader(new FileReader(DIARY_FILE_PATH));
                    String line = "";
                    while ((line = fileReader.readLine()) != null) {
                        try {
                            JSONObject object = new JSONObject(line);

                            String command = null;
                            if (object.has(JSON_KEY_COMMAND)) {
                                command = object.getString(JSON_KEY_COMMAND);
                            }

                            String ac = null;
                            if (object.has(JSON_KEY_AC)) {
                                ac = object.getString(JSON_KEY_AC);
                            }

                            String action = null;
                            if (object.has(JSON_KEY_ACTION)) {
                                action = object.getString(JSON_KEY_ACTION);
                            }

                            long value = 0;
                            if (object.has(JSON_KEY_VALUE)) {
                                value = object.getLong(JSON_KEY_VALUE);
                            }

                            String valueOne = FIELD_VALUE_NULL;
                            if (object.has(JSON_KEY_EXTRA_VALUE_ONE)) {
                                valueOne = object.getString(JSON_KEY_EXTRA_VALUE_ONE);
                            }

                            String valueTwo = FIELD_VALUE_NULL;
                            if (object.has(JSON_KEY_EXTRA_VALUE_TWO)) {
                                valueTwo = object.getString(JSON_KEY_EXTRA_VALUE_TWO);
                            }

                            // needSaveCommand is false so replayed lines are not appended again to
                            // the journal they came from, which would double them on every start.
                            sendCommand(false, command, ac, action, value, valueOne, valueTwo);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (null != fileReader) fileReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    // 发送指令给 StatisticsWorker 记录
    public StatisticsWorker sendCommand(final String command, final String ac, final String action, final long value) {
        // Passes null extras, so call items recorded this way match on FIELD_VALUE_NULL for both
        // caller and callee.
        if (!enable)
            return this;
        return sendCommand(true, command, ac, action, value, null);
    }

    // 发送指令给 StatisticsWorker 记录
    public StatisticsWorker sendCommand(final String command, final String ac, final String action, final long value,
                                        final String[] extravalue) {
        if (!enable)
            return this;
        return sendCommand(true, command, ac, action, value, extravalue);
    }

    /**
     * Shared by the public overloads (needSaveCommand true) and the journal replay (false);
     * validation runs on the caller thread and the counting runs on the handler thread.
     */
    private StatisticsWorker sendCommand(final boolean needSaveCommand, final String command, final String ac,
                                         final String action, final long value, final String... extraValue) {
        // 添加个心跳包
        addHeartBeatRunnable();
        // Runs after the heartbeat, so even a rejected command can schedule a report; a zero or
        // negative value is never counted or journaled.
        if (value <= 0 || TextUtils.isEmpty(command) || TextUtils.isEmpty(ac) || TextUtils.isEmpty(action))
            return this;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String callFrom = FIELD_VALUE_NULL;
                String callTo = FIELD_VALUE_NULL;
                // Extras are used for matching only when there are at least two; with one extra,
                // both caller and callee stay FIELD_VALUE_NULL.
                if (null != extraValue && extraValue.length >= 2) {
                    callFrom = (TextUtils.isEmpty(extraValue[0]) ? FIELD_VALUE_NULL : extraValue[0]);
                    callTo = (TextUtils.isEmpty(extraValue[1]) ? FIELD_VALUE_NULL : extraValue[1]);
                }

                // Finds the matching item or creates one and appends it to mAllItems, so the item
                // exists even if the command turns out to be unknown.
                StatisticsItem item = findStatisticsItemInMemory(ac, action, callFrom, callTo);
                if (null == item) {
                    VoipLog.d("sendCommand findOneStatisticsItem null");
                    return;
                }

                // 马上执行命令
                execCommand(command, item, value);

                // 记录到本地日志中
                if (needSaveCommand) {
                    try {
                        // The raw extras are journaled, and empty ones are omitted, so a replay
                        // rebuilds them as FIELD_VALUE_NULL just as the normalization above does.
                        writeCommandToDiary(command, ac, action, value, extraValue);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return this;
    }

    /**
     * Example: COMMAND_ADD_GOOD with value 300 raises mGoodValue by 300. An unknown command is
     * logged and changes nothing, and the item created for it stays in the list with zero
     * counters.
     */
    private void execCommand(String command, StatisticsItem item, long value) {
        if (command.equals(COMMAND_ADD_TIMES)) {
            item.mTimes += value;
        } else if (command.equals(COMMAND_ADD_GOOD)) {
            item.mGoodValue += value;
        } else if (command.equals(COMMAND_ADD_BAD)) {
            item.mBadValue += value;
        } else {
            VoipLog.d("execCommand unknown command : " + command);
        }
    }

    // 写入到本地文件中
    private void writeCommandToDiary(String command, String ac, String action, long value, String... extraValue) throws IOException {
        // Same checks as sendCommand, so only lines the replay can count are written.
        if (TextUtils.isEmpty(command) ||
                TextUtils.isEmpty(ac) ||
                TextUtils.isEmpty(action) ||
                value <= 0)
            return;

        // Reopens lazily after clearDiary or close; if the file cannot be created, the writer
        // stays null and the command is counted but not journaled.
        if (null == mFileWriter) {
            rebuildDiary();
        }

        if (null == mFileWriter) {
            VoipLog.d("writeCommandToDiary fileWriter null");
            return;
        }

        try {
            JSONObject object = new JSONObject();

            object.put(JSON_KEY_COMMAND, command);
            object.put(JSON_KEY_AC, ac);
            object.put(JSON_KEY_ACTION, action);
            object.put(JSON_KEY_VALUE, value);

            //额外的两个值域，非必填
            if (null != extraValue && extraValue.length > 0) {
                if (extraValue.length >= 1 && !TextUtils.isEmpty(extraValue[0]))
                    object.put(JSON_KEY_EXTRA_VALUE_ONE, extraValue[0]);
                if (extraValue.length >= 2 && !TextUtils.isEmpty(extraValue[1]))
                    object.put(JSON_KEY_EXTRA_VALUE_TWO, extraValue[1]);
            }

            String key = object.toString();
            // One JSON object per line, flushed at once so lines written before a process kill can
            // be replayed; the replay reads the file line by line.
            mFileWriter.write(key.toString() + "\n");
            mFileWriter.flush();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For AC_CALL, only CallStatisticsItem entries are compared, and caller and callee must match
     * too. For example, ac_call/action_call_make from A to B and from A to C give two items. Other
     * ac values match on ac and action alone. Without a match, a new item is built and appended.
     */
    private StatisticsItem findStatisticsItemInMemory(String acIn, String actionIn, String callFromIn, String callToIn) {
        if (TextUtils.isEmpty(acIn) || TextUtils.isEmpty(actionIn))
            return null;

        StatisticsItem item = null;

        for (int i = 0; i < mAllItems.size(); ++i) {
            StatisticsItem tmpItem = mAllItems.get(i);
            if (acIn.equals(AC_CALL)) {
                if (tmpItem instanceof CallStatisticsItem) {
                    CallStatisticsItem callItem = (CallStatisticsItem)tmpItem;

                    if (TextUtils.isEmpty(callItem.ac) || TextUtils.isEmpty(callItem.actionTag))
                        return null;

                    if (callItem.ac.equals(acIn) &&
                            callItem.actionTag.equals(actionIn) &&
                            callItem.mCallFrom.equals(callFromIn) &&
                            callItem.mCallTo.equals(callToIn)) {
                        item = callItem;
                        break;
                    }
                }
            } else {
                if (TextUtils.isEmpty(tmpItem.ac) || TextUtils.isEmpty(tmpItem.actionTag))
                    return null;

                if (tmpItem.ac.equals(acIn) && tmpItem.actionTag.equals(actionIn)) {
                    item = tmpItem;
                    break;
                }
            }
        }

        if (null == item) {
            item = factoryOneItem(acIn, actionIn, callFromIn, callToIn);
            if (null != item) {
                mAllItems.add(item);
                return item;
            }
        }

        return item;
    }

    // 创建一个 StatisticsItem
    private StatisticsItem factoryOneItem(String ac, String action, String... values) {
        StatisticsItem item = null;
        if (TextUtils.isEmpty(ac) || TextUtils.isEmpty(action)) {
            return item;
        }

        if (ac.equals(AC_CALL)) {
            item = new CallStatisticsItem(ac, action);
        } else {
            item = new BasicStatisticsItem(ac, action);
        }
        if (null != item){
            item.setValues(values);
        }
        return item;
    }

    // 清空日志文件
    private void clearDiary() {
        File file = new File(DIARY_FILE_PATH);
        if (file.exists()) {
            file.delete();
        }

        if (null != mFileWriter) {
            try {
                mFileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mFileWriter = null;
            }
        }
    }

    // 建立日志文件
    private void rebuildDiary() throws IOException {
        // getDiaryFile returns null when the file cannot be created; mFileWriter then stays null
        // and writers check for that.
        File file = getDiaryFile();
        if (null == file) {
            VoipLog.d("getDiaryFile return null");
            return;
        }
        // Append mode keeps existing journal lines, so counts written before a restart are
        // replayed after it.
        mFileWriter = new BufferedWriter(new FileWriter(file, true));
    }

    /**
     * The result of mkdirs is not checked; if the directory is still missing, createNewFile throws
     * and null is returned.
     */
    private File getDiaryFile() {
        File parentPath = new File(DIARY_FILE_DIR);
        if (!parentPath.exists())
            parentPath.mkdirs();

        File file = new File(DIARY_FILE_PATH);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                file = null;
            }
        }
        return file;
    }

    /**
     * After close, mHandler is null, so sendCommand and the report and heartbeat paths, which post
     * to it, must not be called on this instance; getsInstance returns a new one instead.
     */
    public void close() {
        if (null != mFileWriter) {
            try {
                mFileWriter.flush();
                mFileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mFileWriter = null;
            }
        }

        if (null != mHandler) {
            // quitSafely, available from API 18, still runs messages that are already due; quit
            // drops every pending message, including queued commands.
            if (Build.VERSION.SDK_INT >= 18) {
                mHandler.getLooper().quitSafely();
            } else {
                mHandler.getLooper().quit();
            }
            mHandler = null;
        }


        sInstance = null;
    }

    /**
     * Example: last report at 1000000 ms and now 1700000 gives a delta of 700000, which is over
     * 600000, so the check reports and schedules the next check 600000 ms later. With a delta at
     * or under the interval, it does nothing and schedules nothing, and a later check then comes
     * only from addHeartBeatRunnable.
     */
    private void addReportRunnable(final long delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long currentTimestamp = System.currentTimeMillis();

                long delta = currentTimestamp - mLastReportTimestamp;

                if (delta > REPORT_INTERVAL) {
                    VoipLog.d(TAG, "statistics start report to server");

                    // With no items or no network, nothing is pushed, but the timestamp still
                    // advances, so pending counts wait a full interval.
                    if (!mAllItems.isEmpty() && NetAvailableUtils.netAvailable(GlobalData.app().getApplicationContext())) {
                        try {
                            boolean result = pushDatas(UPLOAD_URL, mAllItems);
                            VoipLog.d(TAG, "report success : " + result);

                            // Items and diary are cleared only after a successful push.
                            if (result) {
                                mAllItems.clear();
                                clearDiary();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        VoipLog.d(TAG, "statistics report Nothing to server");
                    }

                    // Persisted so that a restart does not report early.
                    mLastReportTimestamp = currentTimestamp;
                    PreferenceUtils.setSettingLong(GlobalData.app().getSharedPreferences(SP_STATISTICS_FILE_NAME, Context.MODE_PRIVATE), SP_KEY_LAST_REPORT, currentTimestamp);
                    addReportRunnable(REPORT_INTERVAL);
                }
            }
        }, delay);
    }

    // 发送一个心跳包
    private void addHeartBeatRunnable() {
        // Runs on the caller thread and is throttled through shared preferences. For example, with
        // nothing stored the last time is 0, so the first command ever schedules a check in 1 s;
        // later commands do so at most once per 600000 ms.
        long curTime = System.currentTimeMillis();

        long lastRecordTime = PreferenceUtils.getSettingLong(GlobalData.app().getSharedPreferences(SP_STATISTICS_FILE_NAME, Context.MODE_PRIVATE), SP_KEY_HEART_BEAT, 0);
        if (curTime - lastRecordTime < HEART_BEAT_INTERVAL)
            return;

        addReportRunnable(1 * 1000);
        PreferenceUtils.setSettingLong(GlobalData.app().getSharedPreferences(SP_STATISTICS_FILE_NAME, Context.MODE_PRIVATE), SP_KEY_HEART_BEAT, curTime);
    }

    /**
     * The JSON payload is Base64-encoded and posted as the form field "data"; the result is true
     * only if the response contains "ok", and an IOException is logged and gives false.
     */
    private boolean pushDatas(String url, List<StatisticsItem> datas) {
        boolean ret = false;
        String strExtra = getDataJSONString(datas);
        if(null != strExtra){
            VoipLog.d(TAG + " data == " + strExtra);
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            try {
                String strExtraEncodedBase64 = new String(Base64Coder.encode(strExtra.getBytes()));
                params.add(new BasicNameValuePair("data", strExtraEncodedBase64));
                String strReturnData = Network.doHttpPost(GlobalData.app(), url, params);
                VoipLog.v(TAG + " pushDataPost ret=" + strReturnData);
                ret = (strReturnData.contains(OK));

            } catch (IOException e) {
                VoipLog.e(e);
            }
        }
        return ret;
    }

    /**
     * Returns null for a null or empty list or on a JSONException, and pushDatas then returns
     * false without making a request.
     */
    private String getDataJSONString(List<StatisticsItem> datas) {
        if (datas == null || datas.isEmpty())
            return null;
        JSONObject obj = new JSONObject();
        try {
            // 加入公共信息
            obj.put("vuid", VTAccountManager.getInstance().getVoipId());
            obj.put("os", "android_" + android.os.Build.VERSION.RELEASE);
            obj.put("app_version", VersionCheckManager.getCurrentVersionName(VTalkApplication.getInstance().getApplicationContext()));
            obj.put("local_os_version", CommonUtils.getLocalOsVersionInfo());
            obj.put("imei", DecriptHandlerUtils.miuiSHA1(DeviceUtils.getDeviceId()));
            // 渠道号
            obj.put("chan_id", ReleaseChannelUtils.getReleaseChannel());

            JSONArray array = new JSONArray();
            for (StatisticsItem logEntry : datas) {
                JSONObject innerObj = logEntry.toJSON();
                if(null != innerObj){
                    // Every item gets the same end time, the moment of serialization, paired with
                    // its own sessionBeginTime.
                    innerObj.put("sessionEndTime", System.currentTimeMillis());
                    array.put(innerObj);
                }
            }
            obj.put("content", array);
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An inner class, so the constructor can read the outer mLastReportTimestamp; its counters add
     * up until a successful report clears the list.
     */
    public abstract class StatisticsItem {
        public String ac;
        public String actionTag;

        // 总数
        public long mTimes;
        // 正值
        public long mGoodValue;
        // 负值
        public long mBadValue;

        public long sessionStartTime;

        public StatisticsItem() {
            this.ac = FIELD_VALUE_NULL;
            this.actionTag = FIELD_VALUE_NULL;

            this.mGoodValue = 0;
            this.mBadValue = 0;
            this.mTimes = 0L;

            // The session start is the time of the last report at the moment the item was created.
            this.sessionStartTime = mLastReportTimestamp;
        }

        public StatisticsItem(String ac, String actionTag) {
            this();
            this.ac = ac;
            this.actionTag = actionTag;
        }

        public abstract void setValues(String[] values);

        public abstract void onToJSON(JSONObject father) throws JSONException;

        /**
         * Example: good 30, bad 10 and times 4 give value 40, badPercent 10/40 = 0.25, badAverage
         * 2.5 and goodAverage 7.5. The subclass fields are added last by onToJSON.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject object = new JSONObject();

            object.put("ac", ac);
            object.put("key", actionTag);
            object.put("value", mGoodValue + mBadValue);
            object.put("goodValue", mGoodValue);
            object.put("badValue", mBadValue);
            object.put("times", mTimes);
            // A zero denominator or zero numerator yields 0 instead of dividing; the division is
            // done in float so fractions are kept.
            object.put("badPercent", (mBadValue == 0 || mBadValue + mGoodValue == 0) ? 0 : (mBadValue / (float)(mGoodValue + mBadValue)));
            object.put("badAverage", (mTimes == 0 || mBadValue == 0) ? 0 : (mBadValue / (float)mTimes));
            object.put("goodAverage", (mTimes == 0 || mGoodValue== 0) ? 0 : (mGoodValue / (float)mTimes));
            object.put("sessionBeginTime", sessionStartTime);

            onToJSON(object);

            return object;
        }
    }

    // 通话
    public class CallStatisticsItem extends StatisticsItem {
        // 谁发出
        public String mCallFrom;
        // 拨向何人
        public String mCallTo;

        /**
         * Empty until setValues; items built through factoryOneItem always get setValues, which
         * sets a non-empty value or FIELD_VALUE_NULL.
         */
        public CallStatisticsItem() {
            super();
            mCallFrom = "";
            mCallTo = "";
        }

        public CallStatisticsItem(String ac, String actionTag) {
            super(ac, actionTag);
            mCallFrom = "";
            mCallTo = "";
        }

        // StatisticsItem 重载方法
        @Override
        public void setValues(String[] values) {
            // Fewer than two values leave both fields as FIELD_VALUE_NULL, matching the
            // normalization in sendCommand so that later lookups find this item.
            if (null == values || values.length < 2) {
                this.mCallFrom = FIELD_VALUE_NULL;
                this.mCallTo = FIELD_VALUE_NULL;
                return;
            }

            this.mCallFrom = TextUtils.isEmpty(values[0]) ? FIELD_VALUE_NULL : values[0];
            this.mCallTo = TextUtils.isEmpty(values[1]) ? FIELD_VALUE_NULL : values[1];
        }

        @Override
        public void onToJSON(JSONObject father) throws JSONException {
            if (null != father) {
                father.put("callFrom", mCallFrom);
                father.put("callTo", mCallTo);
            }
        }
    }

    /**
     * Non-call items carry no extra fields; setValues ignores its input and onToJSON adds nothing.
     */
    public class BasicStatisticsItem extends StatisticsItem {
        public BasicStatisticsItem() {
            super();
        }

        public BasicStatisticsItem(String ac, String actionTag) {
            super(ac, actionTag);
        }

        @Override
        public void setValues(String[] values) {

        }

        @Override
        public void onToJSON(JSONObject father) throws JSONException {

        }
    }

    public StatisticsWorker sendRealTimeCommand(final String command, final String ac, final String action, final long value) {
        if (!enable)
            return this;
        // Passes null extras to the full overload, so call items created this way hold
        // FIELD_VALUE_NULL for caller and callee.
        return sendRealTimeCommand(command, ac, action, value, null);
    }

    public StatisticsWorker sendRealTimeCommand(final String command, final String ac, final String action, final long value, final String[] extravalue) {
        if (!enable)
            return this;
        // Validated on the caller thread; nothing is posted for invalid input.
        if (value <= 0 || TextUtils.isEmpty(command) || TextUtils.isEmpty(ac) || TextUtils.isEmpty(action))
            return this;

        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                // A new item outside mAllItems, so this upload holds only this command's value;
                // that value is also added to the aggregate below and appears again in the next
                // periodic report.
                StatisticsItem tempItem = factoryOneItem(ac, action, extravalue);
                execCommand(command, tempItem, value);
                List<StatisticsItem> tempList = new ArrayList<>();
                tempList.add(tempItem);
                // The push result is ignored; the command is recorded whether or not the upload
                // succeeded.
                pushDatas(UPLOAD_URL, tempList);

                // 记录到本地日志中和所有数据集合中
                sendCommand(command, ac, action, value, extravalue);
            }
        });
        return this;
    }
}
