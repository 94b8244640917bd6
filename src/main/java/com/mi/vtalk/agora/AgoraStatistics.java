package com.mi.vtalk.agora;

import android.text.TextUtils;

import com.mi.vtalk.business.manager.VTAccountManager;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.xm.IRtcEngineEventHandlerXM;
import io.agora.rtc.xm.RtcEngineXM;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AgoraStatistics {

    private final String TAG = "AgoraStatistics";

    private IRtcEngineEventHandlerXM.RtcStats AgoraSessionStatus;
    private IRtcEngineEventHandler.RtcStats AgoraSessionBaseStatus;
    private int mAverageBitRate = 0;
    /**
     * Stats are read only here; with a null engine both fields stay null and every getter below
     * takes its fallback.
     */
    public AgoraStatistics(RtcEngineXM rtcEngineXM) {
        if (AgoraSessionStatus == null && rtcEngineXM != null){
            AgoraSessionStatus = rtcEngineXM.getVoipStatsXM();
            AgoraSessionBaseStatus = rtcEngineXM.getVoipStatsXM();
        }
    }

    public String getLocalMediaStatisticsForTrace(){
        String currentMediaStattus;

        List<String> currentMediaStattusList = new ArrayList<>();
        List<String> localVideoFrameRate = new ArrayList<>();
        List<String> localVideoKBitRate = new ArrayList<>();
        List<String> localVideoWidth = new ArrayList<>();
        List<String> localVideoHeight = new ArrayList<>();

        Map<String, String> localMediaMap = new LinkedHashMap<>();

        // Returns "-1" when there are no stats. Entries without video are skipped as a whole, so
        // the four lists stay index-aligned.
        if (AgoraSessionStatus != null && AgoraSessionStatus.localMediaStats != null){
            for (IRtcEngineEventHandlerXM.LocalMediaStats mediaStats : AgoraSessionStatus.localMediaStats) {
                if (mediaStats != null && mediaStats.video != null) {
                    localVideoFrameRate.add(String.valueOf(mediaStats.video.frameRate));
                    localVideoKBitRate.add(String.valueOf(mediaStats.video.KBitRate));
                    localVideoWidth.add(String.valueOf(mediaStats.video.width));
                    localVideoHeight.add(String.valueOf(mediaStats.video.height));
                }
            }
            localMediaMap.put("vid", VTAccountManager.getInstance().getVoipId());
            localMediaMap.put("key", "engine_agora_local_statistics");
            localMediaMap.put("local_video_framerate", TextUtils.join(",",localVideoFrameRate));
            localMediaMap.put("local_video_frameBitRate", TextUtils.join(",",localVideoKBitRate));
            localMediaMap.put("local_video_width", TextUtils.join(",",localVideoWidth));
            localMediaMap.put("local_video_height", TextUtils.join(",",localVideoHeight));

            // The list only ever holds this one JSON object, so the result is a single object
            // string.
            currentMediaStattusList.add(new JSONObject(localMediaMap).toString());
            currentMediaStattus = TextUtils.join(",", currentMediaStattusList);
        } else {
            currentMediaStattus = "-1";
        }

        return currentMediaStattus;
    }

    public String getRemoteMediaStatisticsForTrace(){
        String remoteMediaStattus;
        List<String> remoteMediaStattusList = new ArrayList<>();

        // Returns "-1" without stats, but an empty remote map yields an empty string.
        if (AgoraSessionStatus != null && AgoraSessionStatus.remoteMediaStats != null){
            for (Map.Entry<Integer, ArrayList<IRtcEngineEventHandlerXM.RemoteMediaStats>> entry : AgoraSessionStatus.remoteMediaStats.entrySet()) {
                String uid = String.valueOf(entry.getKey());
                Map<String, String> remoteMediaMap = new LinkedHashMap<>();
                List<String> remoteAudioDelay = new ArrayList<>();
                List<String> remoteAudioJitter = new ArrayList<>();
                List<String> remoteAudioLost = new ArrayList<>();
                List<String> remoteVideoDelay = new ArrayList<>();
                List<String> remoteVideoJitter = new ArrayList<>();
                List<String> remoteVideoLost = new ArrayList<>();
                List<String> remoteVideoFrameRate = new ArrayList<>();
                List<String> remoteVideoKBitRate = new ArrayList<>();
                List<String> remoteVideoWidth = new ArrayList<>();
                List<String> remoteVideoHeight = new ArrayList<>();

                // A sample is kept only when both audio and video are present, so every filled
                // list shares the same indices.
                for (IRtcEngineEventHandlerXM.RemoteMediaStats mediaStats : entry.getValue()) {
                    if (mediaStats != null && mediaStats.audio != null && mediaStats.video != null) {
                        remoteAudioDelay.add(String.valueOf(mediaStats.audio.delay));
                        remoteAudioLost.add(String.valueOf(mediaStats.audio.lost));
                        remoteVideoDelay.add(String.valueOf(mediaStats.video.delay));
                        remoteVideoLost.add(String.valueOf(mediaStats.video.lost));
                        remoteVideoFrameRate.add(String.valueOf(mediaStats.video.frameRate));
                        remoteVideoKBitRate.add(String.valueOf(mediaStats.video.KBitRate));
                        remoteVideoWidth.add(String.valueOf(mediaStats.video.width));
                        remoteVideoHeight.add(String.valueOf(mediaStats.video.height));
                    }
                }
                remoteMediaMap.put("vid", uid);
                remoteMediaMap.put("key", "engine_agora_remote_statistics");
                remoteMediaMap.put("remote_audio_delay", TextUtils.join(",",remoteAudioDelay));
                remoteMediaMap.put("remote_audio_jitter", TextUtils.join(",",remoteAudioJitter));
                remoteMediaMap.put("remote_audio_lost", TextUtils.join(",",remoteAudioLost));
                remoteMediaMap.put("remote_video_delay", TextUtils.join(",",remoteVideoDelay));
                remoteMediaMap.put("remote_video_jitter", TextUtils.join(",",remoteVideoJitter));
                remoteMediaMap.put("remote_video_lost", TextUtils.join(",",remoteVideoLost));
                remoteMediaMap.put("remote_video_framerate", TextUtils.join(",",remoteVideoFrameRate));
                remoteMediaMap.put("remote_video_kbitrate", TextUtils.join(",",remoteVideoKBitRate));
                remoteMediaMap.put("remote_video_width", TextUtils.join(",",remoteVideoWidth));
                remoteMediaMap.put("remote_video_height", TextUtils.join(",",remoteVideoHeight));

                // The objects for each uid are joined with commas and not wrapped in array
                // brackets.
                remoteMediaStattusList.add(new JSONObject(remoteMediaMap).toString());
            }
            remoteMediaStattus = TextUtils.join(",", remoteMediaStattusList);
        } else {
            remoteMediaStattus = "-1";
        }

        return remoteMediaStattus;
    }

    public String getPhoneStatistics(){
        Map<String, String> phoneStatisticsMap = new LinkedHashMap<>();
        List<String> folwList = new ArrayList<>();

        phoneStatisticsMap.put("key", "engine_agora_phone_statistics");
        // "key" is always present and flow or cpu appear only when their data is non-null, so this
        // never returns "-1".
        if (AgoraSessionStatus != null && AgoraSessionStatus.bytes != null){
            phoneStatisticsMap.put("flow_list", TextUtils.join(",", AgoraSessionStatus.bytes));
        }
        if (AgoraSessionStatus != null && AgoraSessionStatus.cpuUsage != null){
            phoneStatisticsMap.put("cpu_list", TextUtils.join(",", AgoraSessionStatus.cpuUsage));
        }

        folwList.add(new JSONObject(phoneStatisticsMap).toString());

        return TextUtils.join(",", folwList);
    }

    /**
     * Returns -1 until totalDuration is positive; mAverageBitRate is updated only on that path.
     */
    public int getAverageBitRate(){
        int averageBitRate = -1;
        // no duration yet means no bitrate can be computed
        if (AgoraSessionBaseStatus != null && AgoraSessionBaseStatus.totalDuration > 0){
            // Truncating integer math: bytes times 8 over 1024 gives kbit, then divided by
            // duration. For example, 1,280,000 bytes over 100 gives 10,000 / 100 = 100.
            averageBitRate = (AgoraSessionBaseStatus.rxBytes + AgoraSessionBaseStatus.txBytes)*8/1024 / AgoraSessionBaseStatus.totalDuration;
            mAverageBitRate = averageBitRate;
        }
        return averageBitRate;
    }

}
