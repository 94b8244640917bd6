/*
 * Holds the catalogue of call "magic" effects as parallel arrays indexed from 0. Each position
 * maps to an effect id, display string and icon, wallpaper resources, in and out durations and
 * audio file names. Callers turn an effect id into an index with getIndexByMagicId and then read
 * the other tables by that index; out-of-range indexes yield -1, or MAX_DURATION for durations.
 * initMagicRes prepares the shared "magic" directory once per process by extracting magic.zip from
 * assets on a pool thread, and getMagicAudioPath later resolves audio files inside it.
 * startPlayMagic and the Handler track whether an effect is playing and notify a static callback
 * when its duration has elapsed.
 */
package com.mi.vtalk.business.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.utils.ZipUtils;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.preference.VoipPreferenceUtils;

import java.io.File;

public class MagicResManager {
    /**
     * Process-wide guard so that initMagicRes does its work only on its first call.
     */
    private static boolean hasInit = false;

    /**
     * Effect ids in table order; position i here is the index used by every other table, e.g. id
     * 12 sits at index 3.
     */
    protected int[] magicIds = {//
            9,//
            10,//
            11,//
            12,//
            14//
    };

    /**
     * Local playback durations in milliseconds, by index; index 2 lasts 6000 ms.
     */
    protected int[] magicInDurations = {//
            3500,//
            3000,//
            6000,//
            1500,//
            2100
    };

    protected int[] magicOutDurations = {//
            3000,//
            3500,//
            6000,//
            1500,//
            2100
    };

    /**
     * Fallback duration in milliseconds returned for an index outside the duration tables.
     */
    protected final int MAX_DURATION = 10000;

    /**
     * Absolute path of the app-private "magic" directory, set by initMagicRes and
     * getMagicAudioPath and read by unzipMagicFiles as its extraction target.
     */
    private static String sExternalMagicPath = null;

    // 特效的内置声音Asset文件名
    private String[] magicAudioInIds = new String[]{
            "KissIn.wav", "BasketballIn.wav", "MissUIn.wav", "Flash.wav", "Bomb.mp3"
    };

    // 特效的对方内置声音Asset文件名
    private String[] magicAudioOutIds = new String[]{
            "KissOut.wav", "BasketballOut.wav", "MissUOut.wav", "Flash.wav", "Bomb.mp3"
    };

    // 特效资源的字符串表达
    protected int[] magicResStrIds = new int[] { //
            2131296694, //
            2131296655, //
            2131296617, //
            2131296578, //
            2131296341 //
    };
    // 特效资源的图标
    protected int[] magicResIds = new int[] { //
            2130838076,//
            2130837832,//
            2130838236,//
            2130837995,//
            2130837837//
    };

    /**
     * 对方的特效wallpaper入场资源
     */
    protected int[] magicWPInResIds = new int[]{
            2131034120, 2131034112, 2131034124, 2131034118,
            2131034114
    };

    /**
     * 对方的特效wallpaper出场资源
     */
    protected int[] magicWPOutResIds = new int[]{
            2131034121, 2131034113, 2131034124, 2131034119,
            2131034115
    };

    public int getMagicWPInId(int index) {
        return index < magicWPInResIds.length && index >= 0 ? magicWPInResIds[index] : -1;
    }

    public int getMagicWPOutId(int index) {
        return index < magicWPOutResIds.length && index >= 0 ? magicWPOutResIds[index] : -1;
    }

    /**
     * 获取特效资源显示的图标
     *
     * @param index
     * @return 符合条件返回正常 res id  不符合条件返回 -1
     */

    public int getMagicThumbnailResId(int index) {
        return index < magicResIds.length && index >= 0 ? magicResIds[index] : -1;
    }

    /**
     * 获取特效名字的字符串资源
     *
     * @param index:
     * @return 正常返回 res id 否则为-1
     */
    public int getMagicNameResId(int index) {
        return index < magicResStrIds.length && index >= 0 ? magicResStrIds[index] : -1;
    }

    public int getMagicWPInDuration(int index) {
        // Example: index 3 gives 1500 ms, while index 7 or -1 gives MAX_DURATION, 10000.
        return index < magicInDurations.length && index >= 0 ? magicInDurations[index] : MAX_DURATION;
    }

    public int getMagicWPOutDuration(int index) {
        return index < magicOutDurations.length && index >= 0 ? magicOutDurations[index] : MAX_DURATION;
    }

    /**
     * 获取特效对应的key 下标索引编号 从0开始
     *
     * @param index
     * @return 返回key值 失败则为 -1
     */

    public int getMagicKey(int index) {
        return index < magicIds.length && index >= 0 ? magicIds[index] : -1;
    }


    /**
     * 根据特效id获取资源位置index
     *
     * @param id
     * @return -1表示没有该特效 否则为正常possi
     */
    public int getIndexByMagicId(int id) {
        // Linear search over magicIds; getIndexByMagicId(14) returns 4, and an id not in the
        // table, such as 13, returns -1.
        for (int i = 0; i < magicIds.length; i++) {
            if (id == magicIds[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Although named as an id, hasSelected treats this value as an index into the tables; it
     * starts at 0, so hasSelected is true before any selection is made.
     */
    private int selectedId = 0;

    public int getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(int id){
        selectedId = id;
    }

    public boolean hasSelected() {
        return selectedId >= 0 && selectedId < magicResIds.length;
    }

    public int getResLen() {
        return magicIds.length;
    }

    /**
     * 根据下标获取特效的对应声音资源
     *
     * @param index
     * @param isFromMyself true 表示是自生 false表示对方
     * @return 返回 String路径
     */
    public String getMagicAudioPath(int index, boolean isFromMyself) {
        String path = null;
        // Returns null for an out-of-range index, and also when the file does not exist yet, such
        // as before magic.zip has been extracted.
        if (index >= 0 && index < getResLen()) {
            File externalFile = GlobalData.app().getDir("magic", Context.MODE_WORLD_READABLE);

            sExternalMagicPath = externalFile.getAbsolutePath();
            VoipLog.i("MagicResManager", "magic directory: " + sExternalMagicPath);

            StringBuffer sb = new StringBuffer();
            sb.append(sExternalMagicPath).append(File.separator);


            // true appends the name from magicAudioOutIds and false the name from magicAudioInIds;
            // for index 0 and true, the result is the magic directory followed by KissOut.wav.
            if (isFromMyself == true)
                sb.append(magicAudioOutIds[index]);
            else
                sb.append(magicAudioInIds[index]);

            File mixAudio = new File(sb.toString());
            if (mixAudio.exists()) {
                path = sb.toString();
            }

        }

        return path;
    }

    public static void initMagicRes() {
        if (!hasInit) {
            final Context context = GlobalData.app();
            File externalFile = context.getDir("magic", Context.MODE_WORLD_READABLE);

            sExternalMagicPath = externalFile.getAbsolutePath();

            VoipLog.i("MagicResManager", "magic directory: " + sExternalMagicPath);

            int magicVersionCode = VoipPreferenceUtils.getSettingInt(GlobalData.app(),
                    "preference_media_magic_version_code", 0);

            // Any stored version below 13, including the default 0 on first run, triggers the
            // refresh below.
            int MAGIC_LATEST_VERSIONCODE = 13;

            if (magicVersionCode < MAGIC_LATEST_VERSIONCODE) {
                VoipLog.i("MagicResManager", "update magic files");
                // Old files are deleted and the unzip flag is cleared before the new version is
                // stored, so the pool task below re-extracts magic.zip instead of trusting an
                // earlier success flag.
                deleteOldMagicFiles(context);
                VoipPreferenceUtils.setSettingBoolean(context, "preference_unzip_magic_file", false);
                VoipPreferenceUtils.setSettingInt(context, "preference_media_magic_version_code", MAGIC_LATEST_VERSIONCODE);
            }

            // Extraction runs on the pool so this method returns at once; sExternalMagicPath is
            // already set above, and unzipMagicFiles needs it as its target.
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    unzipMagicFiles(context);
                }
            });

            hasInit = true;
        }
    }

    /**
     * Relies on sExternalMagicPath having been set by initMagicRes or getMagicAudioPath before it
     * runs.
     */
    public static void unzipMagicFiles(Context context) {

        VoipLog.i("MagicResManager", "unzipMagicFiles");
        boolean unzipSuccess = getUnzipSuccess(context);

        int tryTime = 2;
        // Skipped when a previous success is stored; otherwise it tries at most twice, with
        // tryTime going 2 then 1 before the test fails at 0.
        while (tryTime-- > 0 && !unzipSuccess) {
            unzipSuccess = ZipUtils.unzipAsset(context, "magic.zip", sExternalMagicPath);
        }

        // The stored flag records only the final outcome, so a failed run leaves it false and the
        // next call tries again.
        VoipPreferenceUtils.setSettingBoolean(context, "preference_unzip_magic_file", unzipSuccess);

        VoipLog.i("MagicResManager", "unzip magic files success? " + unzipSuccess);
    }

    public static boolean getUnzipSuccess(Context context) {
        return VoipPreferenceUtils.getSettingBoolean(context,
                "preference_unzip_magic_file", false);
    }

    private static void deleteOldMagicFiles(Context context) {
        File externalFile = context.getDir("magic", Context.MODE_WORLD_READABLE);

        File[] magicFiles = externalFile.listFiles();
        // Deletes only the direct entries of the directory; the result of each delete is ignored.
        for (File file : magicFiles) {
            file.delete();
        }
    }


    public interface MagicStatusUpdateCallback {
        void onMagicFinish();
    }

    public boolean isPlaying = false;

    private final int MSG_MAGIC_FINISH = 1001;

    /**
     * Created with no Looper argument, so it uses the Looper of the thread that constructs this
     * manager, and onMagicFinish runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MAGIC_FINISH:
                    VoipLog.d("MagicResManager", "Magic is finished");
                    isPlaying = false;
                    if(mMagicStatusUpdateCallback != null){
                        mMagicStatusUpdateCallback.onMagicFinish();
                    }
                    break;
            }
        }
    };

    /**
     * Sets isPlaying now and clears it duration milliseconds later via MSG_MAGIC_FINISH; each call
     * queues its own message, so the first one to arrive ends the playing state.
     */
    public void startPlayMagic(int duration) {
        isPlaying = true;
        mHandler.sendEmptyMessageDelayed(MSG_MAGIC_FINISH, duration);
    }

    public boolean isRunning(){
        return isPlaying;
    }

    /**
     * Static, so one callback is shared by all instances, and the latest
     * setMagicStatusUpdateCallback call replaces any earlier one.
     */
    private static MagicStatusUpdateCallback mMagicStatusUpdateCallback = null;

    public void setMagicStatusUpdateCallback(MagicStatusUpdateCallback magicStatusUpdateCallback){
        mMagicStatusUpdateCallback = magicStatusUpdateCallback;
    }
}
