/*
 * Adds per-session statistics collection and video helpers on top of the base voice engine,
 * reporting through an IAudioEventHandlerXM. joinChannel creates a fresh SessionStats and a
 * per-uid map of raw samples. onEvent decodes native events, forwards them to the handler, and
 * feeds resolution, frame-count and transport-quality samples into that map, using uid 0 for the
 * local side. After the first join or rejoin event, a timer averages and clears the buffered
 * samples every 5 seconds into lists on the SessionStats. leaveChannel stops the timer and drops
 * the sample map, while the SessionStats survives until releaseResource or clearStatsObjects.
 */
package io.galtalio.voiceengine.xm;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Debug;
import android.view.SurfaceView;

import io.galtalio.media.video.AgoraCameraAccessException;
import io.galtalio.media.video.ViEAndroidGLES20;
import io.galtalio.voiceengine.AgoraAudio;
import io.galtalio.voiceengine.IAudioEventHandler;
import io.galtalio.voiceengine.MediaNativeReq;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public final class AgoraAudioXM extends AgoraAudio {
    /**
     * Holds the same handler passed to the base class, typed as the XM subclass so the extended
     * callbacks can be called; when it is null, onEvent drops every event, including those the
     * base class would handle.
     */
    private IAudioEventHandlerXM mHandler = null;
    /**
     * Non-null only while sampling runs; onJoinSuccess checks it so a rejoin does not start a
     * second timer.
     */
    private Timer mStatsTimer = null;
    /**
     * Null until joinChannel, and set back to null only by clearStatsObjects; the timer thread and
     * the event thread both write into this object.
     */
    private IAudioEventHandlerXM.SessionStats mVoipStats = null;

    /**
     * Stores the dimensions narrowed to short, so values above 32767 wrap to negative numbers.
     */
    private class VideoResolution {
        public short width;
        public short height;

        public VideoResolution(int w, int h) {
            width = (short)w;
            height = (short)h;
        }
    }

    private class VideoFrameRate {
        public int frames;
        public int bytes;

        public VideoFrameRate(int frames, int bytes) {
            this.frames = frames;
            this.bytes = bytes;
        }
    }

    /**
     * One transport sample; delay already includes jitter because onMediaQuality adds it before
     * storing.
     */
    private class MediaQuality {
        public short delay;
        public short lost;

        public MediaQuality(short delay, short lost) {
            this.delay = delay;
            this.lost = lost;
        }
    }

    /**
     * Raw samples for one uid between timer ticks; each tick clears the three lists but keeps
     * videoResolution, so the last known size is reported on every tick.
     */
    private class TempMediaStats {
        public VideoResolution videoResolution;
        public List<MediaQuality> audioQualityList = new ArrayList<>();
        public List<MediaQuality> videoQualityList = new ArrayList<>();
        public List<VideoFrameRate> videoFrameRateList = new ArrayList<>();
    }

    /**
     * Keyed by uid, with 0 for the local stream; while it is null (before join, after leave) the
     * add methods silently discard samples.
     */
    private AbstractMap<Integer, TempMediaStats> mMediaStatsMap = null;
    /**
     * Once-per-channel guards for the two errors handled below; event 13006 resets both.
     */
    private boolean mhasCameraError = false;
    private boolean mhasRecordError = false;

    public AgoraAudioXM(Context context, IAudioEventHandlerXM handler, boolean initVideoEngine) {
        super(context, handler, initVideoEngine);

        mHandler = handler;
        setPreferHeadset(false);
        // Also sets maxBitRateSupported to 1200000, the same key that setVideoBitrateLimitation
        // later rewrites.
        setProfile("{\"mediaSdk\":{\"reportAudioQuality\":false, \"reportTransportQuality\":true},\"audioEngine\":{\"miapp\":true, \"maxBitRateSupported\":1200000}}", true);
        enableSpeakersReport(400, 3);
        monitorHeadsetEvent(false);
        monitorBluetoothHeadsetEvent(false);
    }

    /**
     * Creates the uid's entry on first use, so every uid that ever reports a sample stays in the
     * map and gets an entry on each later tick; returns null when no channel is active, which
     * every caller checks.
     */
    private TempMediaStats getTempMediaStats(int uid) {
        if (mMediaStatsMap == null) return null;

        TempMediaStats mediaStats = mMediaStatsMap.get(uid);
        if (mediaStats != null) return mediaStats;
        mediaStats = new TempMediaStats();
        mMediaStatsMap.put(uid, mediaStats);

        return mediaStats;
    }

    private ArrayList<IAudioEventHandlerXM.LocalMediaStats> getLocalMediaStats() {
        if (mVoipStats == null) return null;

        if (mVoipStats.localMediaStats == null) {
            mVoipStats.localMediaStats = new ArrayList<>();
        }
        return mVoipStats.localMediaStats;
    }

    /**
     * Relies on remoteMediaStats being non-null, which the SessionStats field initializer
     * provides.
     */
    private ArrayList<IAudioEventHandlerXM.RemoteMediaStats> getRemoteMediaStats(int uid) {
        if (mVoipStats == null) return null;

        ArrayList<IAudioEventHandlerXM.RemoteMediaStats> arr = mVoipStats.remoteMediaStats.get(uid);
        if (arr != null) return arr;
        arr = new ArrayList<>();
        mVoipStats.remoteMediaStats.put(uid, arr);

        return arr;
    }

    /**
     * When true, onBasicStat adds each tick's byte delta to totalCellBytes.
     */
    private boolean monitorCellData = false;
    public void enableMonitorTraffic(boolean enabled) {
        monitorCellData = enabled;
    }

    /**
     * After this, getVoipStats returns null, so timer ticks and the session-stats event only
     * return early.
     */
    public synchronized void clearStatsObjects() {
        mVoipStats = null;
        mMediaStatsMap = null;
    }

    /**
     * Replaces any previous objects, so each join starts with empty lists and counters.
     */
    private void createStatsObjects() {
        mVoipStats = new IAudioEventHandlerXM.SessionStats();
        mMediaStatsMap = new HashMap<>();
    }

    private int getAudioRouting() {
        return getAudioRouting(getAudioManager());
    }

    private int getAudioRouting(AudioManager am) {
        int routing;

        if (am == null) am = getAudioManager();

        // 5: bluetooth, 0: wired headset, 3: speaker, 1: earpiece
        if (am.isBluetoothScoOn()) routing = 5;
        else if (am.isWiredHeadsetOn()) routing = 0;
        else if (am.isSpeakerphoneOn()) routing = 3;
        else routing = 1;

        return routing;
    }

    /**
     * Stores volume as a percentage of the stream maximum, e.g. volume 3 of max 5 gives 60;
     * requires mVoipStats to be non-null, which udpateSessionStats checks.
     */
    private void updateAudioDeviceState() {
        AudioManager am = getAudioManager();
        int volume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        if (maxVolume > 0) mVoipStats.audioVolume = (volume* 100) / maxVolume;
        else mVoipStats.audioVolume = volume;
        mVoipStats.audioRouting = getAudioRouting(am);
    }

    /**
     * Returns total PSS plus private dirty memory in kilobytes for this process, e.g. 40000 +
     * 25000 = 65000; stays 0 when no info array is returned.
     */
    private int getAppMemoryUsage() {
        ActivityManager am = getActivityManager();
        int[] pids = { android.os.Process.myPid() };
        Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(pids);
        int totalPss = 0;
        int totalPrivateDirty = 0;
        if (memoryInfo != null) {
            totalPss = memoryInfo[0].getTotalPss();
            totalPrivateDirty = memoryInfo[0].getTotalPrivateDirty();
        }
        int totalMem = totalPrivateDirty + totalPss;

        return totalMem;
    }

    /**
     * Runs on event 13010 after the base handling and before the handler sees the stats.
     */
    private synchronized void udpateSessionStats() {
        if (mVoipStats == null) return;

        updateAudioDeviceState();
        mVoipStats.memAppUsage = getAppMemoryUsage();
    }

    private synchronized void udpateCallParameters(MediaNativeReq.MediaCallParameters callParams) {
        if (mVoipStats == null) return;

        mVoipStats.codec = callParams.codec;
    }

    /**
     * The capture call's return value is ignored; the result comes from the render call.
     */
    @Override
    public int startCamera() throws AgoraCameraAccessException {
        enableLocalVideoCapture(true);
        return enableLocalVideoRender(true);
    }

    @Override
    public int stopCamera() throws AgoraCameraAccessException {
        enableLocalVideoCapture(false);
        return enableLocalVideoRender(false);
    }

    @Override
    public int startVideo() throws AgoraCameraAccessException {
        startCamera();
        return enableLocalVideoSend(true);
    }

    /**
     * Also stops all remote video and returns that call's result; the results of the earlier steps
     * are ignored.
     */
    @Override
    public int stopVideo() throws AgoraCameraAccessException {
        stopCamera();
        enableLocalVideoSend(false);
        return stopAllRemoteVideo();
    }

    /**
     * Returns the live object, not a snapshot; the timer thread keeps appending to its lists.
     */
    public IAudioEventHandlerXM.SessionStats getVoipStatsXM() {
        return mVoipStats;
    }

    @Override
    public final io.galtalio.voiceengine.IAudioEventHandler.SessionStats getVoipStats() {
        return getVoipStatsXM();
    }

    /**
     * Events in the listed cases other than 1002, 13010, 13006 and the default are handled only
     * here and never reach the base class; the others go to both.
     */
    @Override
    protected final void onEvent(int evType, byte[] data, String label) {
        if (mHandler == null) return;

        switch(evType) {
            case 1001:
            case 1003: {
                mHandler.onErrorXM(evType);
            }
            break;
            case 1002: {
                // The codec is recorded before the base class processes the same event.
                MediaNativeReq.MediaCallParameters mcp = new MediaNativeReq.MediaCallParameters();
                mcp.unmarshall(data);
                udpateCallParameters(mcp);
                super.onEvent(evType, data, label);
            }
            break;
            case 1101: {
                onMediaQuality(data);
            }
            break;
            case 14005:
            {
                onFirstLocalVideoFrame(data);
            }
            break;
            case 14002:
            {
                onFirstRemoteVideoFrame(data);
            }
            break;
            case 14003:
            {
                onLocalVideoStat(data);
            }
            break;
            case 14004:
            {
                onRemoteVideoStat(data);
            }
            break;
            case 13001: {
                onJoinSuccess(data);
            }
            break;
            case 13010: {
                // The base handling runs first; then device and memory fields are filled in before
                // the handler receives the object.
                super.onEvent(evType, data, label);
                udpateSessionStats();
                mHandler.onUpdateSessionStats(mVoipStats);
            }
            break;
            case 13006: {
                // Clearing the guards lets the next channel report each of those errors once
                // again.
                mhasCameraError = false;
                mhasRecordError = false;

                super.onEvent(evType, data, label);
                mHandler.onLeaveChannel(mVoipStats);
            }
            break;
            case 1051: {
                mHandler.onErrorXM(evType);
            }
            break;
            case 1004: {
                // camera errors are reported once until the channel is left
                if (!mhasCameraError) {
                    mhasCameraError = true;
                    mHandler.onErrorXM(evType);
                }
            }
            break;
            case 1018: {
                // record errors are reported once until the channel is left
                if (!mhasRecordError) {
                    mhasRecordError = true;
                    mHandler.onErrorXM(evType);
                }
            }
            break;
            default: super.onEvent(evType, data, label);
        }
    }

    /**
     * totalBytes seen on the previous tick, the baseline for the cell-data delta; reset on every
     * join.
     */
    private int lastTotalBytes = 0;
    @Override
    public int joinChannel(String vendorKey, String channelName, String optionalInfo, int optionalUid) {
        // Stats objects exist before the base join starts, so events that arrive during the join
        // find somewhere to record.
        createStatsObjects();
        lastTotalBytes = 0;
        return super.joinChannel(vendorKey, channelName, optionalInfo, optionalUid);
    }

    @Override
    public int leaveChannel() {
        // The timer is stopped and the map nulled under the lock, so a tick or adder that runs
        // afterward sees null and does nothing; mVoipStats is kept for the leave callback.
        int r = super.leaveChannel();

        if (mStatsTimer != null) {
            mStatsTimer.cancel();
            mStatsTimer.purge();
            mStatsTimer = null;
        }

        synchronized (this) {
            mMediaStatsMap = null;
        }
        return r;
    }

    /**
     * firstSuccess selects between the join and rejoin callbacks; the timer starts only if none is
     * running and first fires after 5 seconds, then every 5 seconds on its own thread.
     */
    private void onJoinSuccess(byte[] data) {
        MediaNativeReq.PMediaResJoinMedia pmjm = new MediaNativeReq.PMediaResJoinMedia();
        pmjm.unmarshall(data);

        if (pmjm.firstSuccess) {
            mHandler.onJoinSuccess(pmjm.channel, pmjm.uid, pmjm.elapsed);
        }
        else {
            mHandler.onRejoinSuccess(pmjm.channel, pmjm.uid, pmjm.elapsed);
        }

        if (mStatsTimer != null) return;
        mStatsTimer = new Timer();
        mStatsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onTimer();
            }
        }, 5000, 5000);
    }

    /**
     * Appends one byte and one CPU sample per tick; with monitoring on, a previous total of 10000
     * and a current total of 14000 add 4000 to totalCellBytes.
     */
    private void onBasicStat() {
        IAudioEventHandler.SessionStats ss = getVoipStats();
        if (ss == null || mVoipStats == null) return;

        mVoipStats.bytes.add(ss.totalBytes);
        mVoipStats.cpuUsage.add(ss.cpuAppUsage);

        if (monitorCellData) {
            mVoipStats.totalCellBytes += ss.totalBytes - lastTotalBytes;
        }
        lastTotalBytes = ss.totalBytes;
    }

    /**
     * Synchronized with the add methods so the sample lists are not modified while they are being
     * averaged and cleared.
     */
    private synchronized void onTimer() {
        onBasicStat();

        if (mMediaStatsMap == null) return;

        for (AbstractMap.Entry<Integer, TempMediaStats> entry: mMediaStatsMap.entrySet()) {
            int uid = entry.getKey();

            // Each uid in the map yields one stats entry per tick, with local entries going to the
            // flat list and remote ones to that uid's list.
            if (uid == 0) {
                IAudioEventHandlerXM.LocalMediaStats stat = onLocalMediaStats(entry.getValue());
                if (stat == null) continue;
                ArrayList<IAudioEventHandlerXM.LocalMediaStats> localMediaStats = getLocalMediaStats();
                if (localMediaStats != null) localMediaStats.add(stat);
            } else {
                IAudioEventHandlerXM.RemoteMediaStats stat = onRemoteMediaStats(entry.getValue());
                if (stat == null) continue;
                ArrayList<IAudioEventHandlerXM.RemoteMediaStats> remoteMediaStats = getRemoteMediaStats(uid);
                if (remoteMediaStats != null) remoteMediaStats.add(stat);
            }
        }
    }

    /**
     * Halves the summed frame count, then divides by the number of samples; 62 summed frames over
     * 2 samples gives 15.
     */
    private short calcFrameRate(int frames, int count) {
        return (short)((frames / 2) / count);
    }

    /**
     * Converts bytes to bits, halves the result, scales it to kilobits and averages it; two
     * samples of 250000 bytes give 500000*8/2/1000/2 = 1000; the sum must stay below
     * Integer.MAX_VALUE / 8 for the product to be exact.
     */
    private short calcKBitRate(int bytes, int count) {
        return (short)((bytes * 8 / 2) / 1000 / count);
    }

    /**
     * Frame-rate fields are left at 0 when no frame samples arrived this tick; width and height
     * come from the retained resolution.
     */
    private IAudioEventHandlerXM.LocalMediaStats onLocalMediaStats(TempMediaStats mediaStats) {
        IAudioEventHandlerXM.LocalMediaStats stats = new IAudioEventHandlerXM.LocalMediaStats();

        if (mediaStats.videoResolution != null) {
            stats.video.width = mediaStats.videoResolution.width;
            stats.video.height = mediaStats.videoResolution.height;
        }

        if (!mediaStats.videoFrameRateList.isEmpty()) {
            int sumFrameRate = 0;
            int sumBitRate = 0;
            int count = 0;

            for (VideoFrameRate quality: mediaStats.videoFrameRateList) {
                // Each frame count is increased by one before summing, so samples 29 and 31 sum to
                // 62.
                sumFrameRate += quality.frames + 1;
                sumBitRate += quality.bytes;
                count ++;
            }

            stats.video.frameRate = calcFrameRate(sumFrameRate, count);
            stats.video.KBitRate = calcKBitRate(sumBitRate, count);
            mediaStats.videoFrameRateList.clear();
        }

        return stats;
    }

    /**
     * Averages use integer division, e.g. delays 100 and 151 give 125; averages above 32767 wrap
     * when narrowed to short.
     */
    private IAudioEventHandlerXM.RemoteMediaStats onRemoteMediaStats(TempMediaStats mediaStats) {
        IAudioEventHandlerXM.RemoteMediaStats stats = new IAudioEventHandlerXM.RemoteMediaStats();

        if (!mediaStats.audioQualityList.isEmpty()) {
            int sumDelay = 0;
            int sumLost = 0;
            int count = 0;

            for (MediaQuality quality: mediaStats.audioQualityList) {
                sumDelay += quality.delay;
                sumLost += quality.lost;
                count ++;
            }

            stats.audio.delay = (short)(sumDelay / count);
            stats.audio.lost = (short)(sumLost / count);
            mediaStats.audioQualityList.clear();
        }

        if (!mediaStats.videoQualityList.isEmpty()) {
            int sumDelay = 0;
            int sumLost = 0;
            int count = 0;

            for (MediaQuality quality: mediaStats.videoQualityList) {
                sumDelay += quality.delay;
                sumLost += quality.lost;
                count ++;
            }

            stats.video.delay = (short)(sumDelay / count);
            stats.video.lost = (short)(sumLost / count);
            mediaStats.videoQualityList.clear();
        }

        if (mediaStats.videoResolution != null) {
            stats.video.width = mediaStats.videoResolution.width;
            stats.video.height = mediaStats.videoResolution.height;
        }

        if (!mediaStats.videoFrameRateList.isEmpty()) {
            int sumFrameRate = 0;
            int sumBitRate = 0;
            int count = 0;

            for (VideoFrameRate quality: mediaStats.videoFrameRateList) {
                sumFrameRate += quality.frames + 1;
                sumBitRate += quality.bytes;
                count ++;
            }

            stats.video.frameRate = calcFrameRate(sumFrameRate, count);
            stats.video.KBitRate = calcKBitRate(sumBitRate, count);
            mediaStats.videoFrameRateList.clear();
        }

        return stats;
    }

    /**
     * The add methods below take the same lock as onTimer and discard data while no channel is
     * active.
     */
    private synchronized void setVideoResolution(int uid, int w, int h) {
        TempMediaStats stats = getTempMediaStats(uid);
        if (stats != null) stats.videoResolution = new VideoResolution(w, h);
    }

    private synchronized void addVideoFrameRate(int uid, int frames, int bitrate) {
        TempMediaStats stats = getTempMediaStats(uid);
        if (stats != null) stats.videoFrameRateList.add(new VideoFrameRate(frames, bitrate));
    }

    private synchronized void addMediaQuality(boolean isAudio, int uid, short delay, short lost) {
        TempMediaStats stats = getTempMediaStats(uid);
        if (stats != null) {
            if (isAudio) stats.audioQualityList.add(new MediaQuality(delay, lost));
            else stats.videoQualityList.add(new MediaQuality(delay, lost));
        }
    }

    /**
     * Assumes the view created with the second argument true is a ViEAndroidGLES20, and pins it to
     * the given size.
     */
    public static SurfaceView CreateRendererViewXM(Context context, int width, int height) {
        SurfaceView v = AgoraAudioXM.CreateRendererView(context, true);
        ((ViEAndroidGLES20)v).setFixedSize(true, width, height);
        return v;
    }

    private void onFirstLocalVideoFrame(byte[] data) {
        MediaNativeReq.PFirstLocalVideoFrame pflvf = new MediaNativeReq.PFirstLocalVideoFrame();
        pflvf.unmarshall(data);
        // The local stream is recorded under uid 0, the key onTimer treats as local.
        setVideoResolution(0, pflvf.width, pflvf.height);
        mHandler.onFirstLocalVideoFrame(pflvf.width, pflvf.height, pflvf.elapsed);
    }

    private void onFirstRemoteVideoFrame(byte[] data) {
        MediaNativeReq.PFirstRemoteVideoFrame pfrvf = new MediaNativeReq.PFirstRemoteVideoFrame();
        pfrvf.unmarshall(data);
        setVideoResolution(pfrvf.uid, pfrvf.width, pfrvf.height);
        mHandler.onFirstRemoteVideoFrame(pfrvf.view, pfrvf.uid, pfrvf.width, pfrvf.height, pfrvf.elapsed);
    }

    private void onRemoteVideoStat(byte[] data) {
        MediaNativeReq.PRemoteVideoStat prvs = new MediaNativeReq.PRemoteVideoStat();
        prvs.unmarshall(data);
        // Drops remote stats carrying uid 0, since that key holds the local samples.
        if (prvs.uid == 0) return;

        addVideoFrameRate(prvs.uid, prvs.frameCount, prvs.receivedBytes);
        mHandler.onRemoteVideoStat(prvs.uid, prvs.frameCount, prvs.delay, prvs.receivedBytes, prvs.width, prvs.height);
    }

    private void onLocalVideoStat(byte[] data) {
        MediaNativeReq.PLocalVideoStat plvs = new MediaNativeReq.PLocalVideoStat();
        plvs.unmarshall(data);
        addVideoFrameRate(0, plvs.sentFrames, plvs.sentBytes);
        mHandler.onLocalVideoStat(plvs.sentBytes, plvs.sentFrames, plvs.sentQP, plvs.sentRtt, plvs.sentLoss);
    }

    private void onMediaQuality(byte[] data) {
        MediaNativeReq.PMediaResTransportQuality pmrtq = new MediaNativeReq.PMediaResTransportQuality();
        pmrtq.unmarshall(data);
        // Jitter is added to delay before storing and reporting, so the handler's delay already
        // includes the jitter it also receives separately.
        pmrtq.delay += pmrtq.jitter;

        addMediaQuality(pmrtq.isAudio, pmrtq.peer_uid, pmrtq.delay, pmrtq.lost);
        if (pmrtq.isAudio) mHandler.onAudioTransportQuality(pmrtq.peer_uid, pmrtq.delay, pmrtq.jitter, pmrtq.lost);
        else mHandler.onVideoTransportQuality(pmrtq.peer_uid, pmrtq.delay, pmrtq.jitter, pmrtq.lost);
    }


    /**
     * The comparison ignores case, so "wifi" maps to 2; any unlisted type, including an empty
     * string, maps to -1.
     */
    private int convertNetworkType(String networkType) {
        if (networkType.equalsIgnoreCase("2G"))
            return 3;
        if (networkType.equalsIgnoreCase("3G"))
            return 4;
        if (networkType.equalsIgnoreCase("4G"))
            return 5;
        if (networkType.equalsIgnoreCase("WIFI"))
            return 2;

        return -1;
    }

    /**
     * Stats objects are cleared before the base class releases its resources.
     */
    @Override
    public synchronized void releaseResource()
    {
        clearStatsObjects();
        super.releaseResource();
    }

    /**
     * Locale.US keeps numbers in ASCII digits whatever the device locale, so the JSON stays
     * parseable.
     */
    private static String formatString(String fmt, Object... args) {
        return String.format(Locale.US, fmt, args);
    }

    /**
     * Keeps the last local network code; setRemoteNetwork uses a local variable and leaves this
     * field unchanged.
     */
    private int connectionState = -1;
    public int setLocalNetwork(String type) {
        connectionState = convertNetworkType(type);
        return setParameters(formatString("{\"mediaSdk\":{\"videoStream\":{\"localNetwork\":%d}}}", connectionState));
    }

    public int setRemoteNetwork(String type) {
        int connectionState = convertNetworkType(type);
        return setParameters(formatString("{\"mediaSdk\":{\"videoStream\":{\"remoteNetwork\":%d}}}", connectionState));
    }

    public int setPowerStatus(int powerPercent, boolean isCharging) {
        return setParameters(formatString("{\"mediaSdk\":{\"videoStream\":{\"power\":%d, \"charging\":%b}}}", powerPercent, isCharging));
    }

    /**
     * Converts kbps to bps, e.g. 1200 becomes 1200000, the constructor's initial value.
     */
    public int setVideoBitrateLimitation(int maxBitrateKbps) {
        return setProfile(formatString("{\"audioEngine\":{\"maxBitRateSupported\":%d}}", maxBitrateKbps * 1000), true);
    }
}
