/*
 * Drives a call through the Agora RTC SDK for the app's engine layer. It creates and configures an
 * RtcEngineXM, turns app requests (join, mute, camera, render binding, bitrate, screen sharing)
 * into SDK calls, and turns SDK callbacks into EventBus events and CallStateManager updates.
 * Nearly every request is wrapped in a Runnable and posted to one static EngineWorker shared by
 * all instances, and each task re-checks mAgoraEngine because destroy nulls it inside a posted
 * task, which turns later tasks into no-ops. Flags inherited from BaseEngine (mHasJoined,
 * mHasStarted, mHasStartCamera, the mute flags) carry state between these tasks, the callbacks and
 * the getters. The expected order is construct, joinRoom, the onJoinChannelSuccess callback (which
 * sets mHasStarted and then runs onSpeaking to unmute), render binding, and finally destroy.
 */
package com.mi.vtalk.engine;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mi.vtalk.R;
import com.mi.vtalk.agora.AgoraStatistics;
import com.mi.vtalk.agora.AgoraVideoBitrateUtils;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.ScreenRecordManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.CallTimeLog;
import com.mi.vtalk.business.utils.Constants;
import com.mi.vtalk.business.utils.NetAvailableUtils;
import com.mi.vtalk.business.utils.PermissionManager;
import com.mi.vtalk.business.utils.SDCardUtils;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.utils.VoipMediaUtils;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.VtalkEventController;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.preference.SettingsPreferenceUtils;
import com.mi.vtalk.signal.SignalSenderWorker;
import com.xiaomi.conferencemanager.videoRender.VideoStreamsView;

import de.greenrobot.event.EventBus;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.xm.IRtcEngineEventHandlerXM;
import io.agora.rtc.xm.RtcEngineXM;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class AgoraEngine extends BaseEngine {
    private final static String TAG = "AgoraEngine";
    /**
     * Used twice: passed to the RtcEngineXM constructor and as the first argument of joinChannel
     * in joinRoom.
     */
    private final static String AGORA_APP_ID = "YOUR_AGORA_APP_ID";
    private RtcEngineXM mAgoraEngine;
    /**
     * Remote uids, as decimal strings, whose video is decoded or unmuted and so is ready to be
     * shown. onFirstRemoteVideoDecoded and the unmute branch of onUserMuteVideo add to it without
     * duplicates, and the mute branch removes from it. getPendingRemoteUid and
     * getGroupPendingRemoteUid read it.
     */
    private List<String> mPendingUid = new ArrayList<String>();
    /**
     * Maps each renderer SurfaceView currently attached to a layout to the uid it shows. For the
     * local preview the value is the user's own VoIP ID rather than an empty string.
     * showVideoOfUid uses it to skip rebinding, and unBindAllRender uses it to find every view to
     * detach.
     */
    private ConcurrentHashMap<SurfaceView, String> mRenderMap = new ConcurrentHashMap<SurfaceView, String>();
    /**
     * Last limit read from AgoraVideoBitrateUtils by setVideoBitrateLimitation.
     * getVideoBitrateLimit returns it, and it stays 0 until the first such task has run.
     */
    private int mAgoraVideoBitrateLimit = 0;
    /**
     * Set only by enableMonitorTraffic. onUpdateSessionStats reports cellular traffic only while
     * it is true.
     */
    private boolean mMonitorTraffic = false;
    /**
     * Static, so every AgoraEngine instance posts its SDK work to the same worker, including tasks
     * from an instance whose destroy is still pending.
     */
    private static EngineWorker sEngineWorker;

    /**
     * Builds the SDK engine with every local and remote audio and video stream muted. They stay
     * muted until onSpeaking, startVideo or the unmute methods open them, so nothing is sent or
     * played before the call is actually speaking.
     */
    public AgoraEngine(Activity activity) {
        VoipLog.w(TAG, "AgoraEngine()");

        // Created only once per process. Later instances reuse the existing worker.
        if (sEngineWorker == null) {
            sEngineWorker = new EngineWorker();
        }

        // Runs on the caller's thread, not on the worker, so the engine exists before any posted
        // task checks it.
        mAgoraEngine = new RtcEngineXM(GlobalData.app(), AGORA_APP_ID, agoraCallBack);
        mAgoraEngine.muteLocalAudioStream(true);
        mAgoraEngine.muteLocalVideoStream(true);
        mAgoraEngine.muteAllRemoteAudioStreams(true);
        mAgoraEngine.muteAllRemoteVideoStreams(true);
        // The profile JSON turns on custom rotation in the audio engine section. It is applied
        // before the channel settings below.
        String profile = "{\"audioEngine\":{\"customRotation\":true}}";
        mAgoraEngine.setProfile(profile, true);
        // Both timeouts are set to 10000 through the SDK's JSON parameter interface before any
        // channel is joined.
        mAgoraEngine.setParameters("{\"rtc.connection_lost_period\":10000}");
        mAgoraEngine.setParameters("{\"rtc.peer.offline_period\":10000}");

        // Called after mAgoraEngine is assigned, because LogConfig does nothing while the engine
        // is null.
        LogConfig();

        // plugin init
        EnginePluginManager.getInstance().registerVideoPacketPlugin(EngineTypeUtils.getInstance().getEngine().getEngineType());
        EnginePluginManager.getInstance().setVideoPacketPluginOn(SettingsPreferenceUtils.getStateFaceBeauty());
    }

    /**
     * Walks the joined users in CallStateManager order and returns the first one whose ID is also
     * pending. For example, with joined users [A, B] and pending [B, C], it returns B. It returns
     * an empty string when either collection is empty or when nothing matches.
     */
    @Override
    public String getPendingRemoteUid() {
        Vector<User> users = CallStateManager.getsInstance().getJoinedUsers(); // 当前已经加入未被track的uid
        if (users.isEmpty() || mPendingUid.isEmpty()) {
            return "";
        }
        for (User user : users) {
            if (mPendingUid.contains(user.getVoipIDAsString())) {
                return user.getVoipIDAsString();
            }
        }
        return "";
    }

    /**
     * Returns the field itself, not a copy, so a caller that changes the list changes what this
     * engine treats as pending.
     */
    @Override
    public List<String> getGroupPendingRemoteUid() {
        return mPendingUid;
    }

    @Override
    public boolean hasStarted() {
        return mHasStarted;
    }

    @Override
    public boolean hasMeJoined() {
        return mHasJoined;
    }

    /**
     * Converts a device orientation index into rotation values for camera capture and for
     * rendering, and sends each as a JSON parameter. For example, orientation 2 gives camera 270
     * and render 90, producing {"che.video.capture.rotate":270} and
     * {"che.video.render.rotate":90}. Indices -1 and 0 both give 0. Any index outside -1..3
     * returns before logging or setting anything.
     */
    @Override
    public void setOrientation(final int orientation) {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        int cameraRotate = 0;
                        int renderRotate = 0;
                        switch (orientation) {
                            case -1:
                            case 0:
                                cameraRotate = 0;
                                renderRotate = 0;
                                break;
                            case 1:
                                cameraRotate = 180;
                                renderRotate = 180;
                                break;
                            case 2:
                                cameraRotate = 270;
                                renderRotate = 90;
                                break;
                            case 3:
                                cameraRotate = 90;
                                renderRotate = 270;
                                break;
                            default:
                                return;
                        }
                        VoipLog.w(TAG, "setOrientation, orientation=" + orientation);
                        mAgoraEngine.setParameters(String.format("{\"che.video.capture.rotate\":%d}", cameraRotate));
                        mAgoraEngine.setParameters(String.format("{\"che.video.render.rotate\":%d}", renderRotate));
                    }
                }
            });
        }
    }

    /**
     * Sets mIsMuteSpeaker immediately on the caller's thread, so isMuteSpeaker reports the
     * requested state even if the posted task later finds the engine null. The muteAudio and
     * muteVideo flags, by contrast, change only inside their tasks.
     */
    @Override
    public void muteSpeaker() {
        mIsMuteSpeaker = true;
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "muteSpeaker");
                        mAgoraEngine.setParameters("{\"che.audio.mute_output\":true}");
                    }
                }
            });
        }
    }

    @Override
    public void unMuteSpeaker() {
        mIsMuteSpeaker = false;
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "unMuteSpeaker");
                        mAgoraEngine.setParameters("{\"che.audio.mute_output\":false}");
                    }
                }
            });
        }
    }

    /**
     * mIsMuteAudio changes only after the SDK call inside the task, so isMuteAudio stays false
     * until the worker has run it, and stays false for good if the engine was already destroyed.
     */
    @Override
    public void muteAudio() {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "muteAudio");
                        mAgoraEngine.muteLocalAudioStream(true);
                        mIsMuteAudio = true;
                    }
                }
            });
        }
    }

    @Override
    public void muteVideo() {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "muteVideo");
                        mAgoraEngine.muteLocalVideoStream(true);
                        mIsMuteVideo = true;
                    }
                }
            });
        }
    }

    @Override
    public boolean isMuteAudio() {
        return mIsMuteAudio;
    }

    @Override
    public boolean isMuteVideo() {
        return mIsMuteVideo;
    }

    @Override
    public boolean isMuteSpeaker() {
        return mIsMuteSpeaker;
    }

    /**
     * Also unmutes every remote audio stream, undoing the muteAllRemoteAudioStreams(true) from the
     * constructor. onSpeaking relies on this to make remote audio audible.
     */
    @Override
    public void unMuteAudio() {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "unMuteAudio");
                        mAgoraEngine.muteLocalAudioStream(false);
                        mAgoraEngine.muteAllRemoteAudioStreams(false);
                        mIsMuteAudio = false;
                    }
                }
            });
        }
    }

    @Override
    public boolean isLocalCreated() {
        return mIsLocalCreated;
    }

    @Override
    public void unMuteVideo() {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "unMuteVideo");
                        mAgoraEngine.muteLocalVideoStream(false);
                        mIsMuteVideo = false;
                    }
                }
            });
        }
    }

    /**
     * Enables the video module, then opens both remote and local video. The constructor and
     * startCamera leave local video muted, so this is what starts sending.
     */
    @Override
    public void startVideo() {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "startVideo");
                        mAgoraEngine.enableVideo();
                        mAgoraEngine.muteAllRemoteVideoStreams(false);
                        mAgoraEngine.muteLocalVideoStream(false);
                    }
                }
            });
        }
    }

    /**
     * Mutes both directions before disabling video. It clears mIsLocalCreated so isLocalCreated
     * reports no local stream, and notifies listeners with callback event 13.
     */
    @Override
    public void stopVideo() {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "stopVideo");
                        mAgoraEngine.muteAllRemoteVideoStreams(true);
                        mAgoraEngine.muteLocalVideoStream(true);
                        mAgoraEngine.disableVideo();
                        mIsLocalCreated = false;

                        EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(13, null));
                    }
                }
            });
        }
    }

    @Override
    public void switchCamera() {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "switchCamera");
                        mAgoraEngine.switchCamera();
                    }
                }
            });
        }
    }

    /**
     * Records the timing mark on the caller's thread. It requests audio focus and joins the
     * channel on the worker, using the room ID as a decimal channel name, an empty string as the
     * third argument, and the account's integer VoIP ID as uid.
     */
    @Override
    public void joinRoom(boolean isReset) {
        CallTimeLog.getInstance().recordTime("engine_join_room");
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "joinRoom");
                        requestAudioFocus();
                        // A room ID of 0 or less is logged as an error, and the call neither joins
                        // nor sets mHasJoined.
                        if(CallStateManager.getsInstance().getRoomId() > 0) {
                            String channelId = String.valueOf(CallStateManager.getsInstance().getRoomId());
                            mAgoraEngine.joinChannel(AGORA_APP_ID, channelId, "", 
                                VTAccountManager.getInstance().getVoipIdAsInt());
                            // Set as soon as joinChannel returns, not when onJoinChannelSuccess
                            // arrives, so leaveRoom and destroy will leave a channel whose join is
                            // still in progress.
                            mHasJoined = true;
                            // Posts another worker task that applies the current bitrate limit
                            // after the join request.
                            setVideoBitrateLimitation();
                        } else {
                            VoipLog.e(TAG, "joinRoom but RoomId is 0");
                        }
                    }
                }
            });
        }
    }

    /**
     * Acts only when mHasJoined is already true. It abandons audio focus and records the SDK's
     * info on the caller's thread, then posts leaveChannel and clears mHasJoined on the worker.
     */
    @Override
    public void leaveRoom() {
        if (mHasJoined) {
            VoipLog.w(TAG, "leaveRoom");
            abandonAudioFocus();
            CallTimeLog.getInstance().recordTime("engine_leave_room");
            CallTimeLog.getInstance().recordAgoraEngineInfo(mAgoraEngine);
            if (sEngineWorker != null) {
                sEngineWorker.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mAgoraEngine != null) {
                            mAgoraEngine.leaveChannel();
                            mHasJoined = false;
                        }
                    }
                });
            }
        }
    }

    /**
     * Binds the local preview (empty vid) or a remote uid's video into the first child of layout,
     * sized width by height. The layout's size tags and mRenderMap record what is bound, so a
     * repeat call with the same uid and size returns without recreating the renderer. isForce
     * skips that check. Remote uids must be decimal integer strings, because Integer.valueOf
     * throws for anything else.
     */
    @Override
    public void showVideoOfUid(RelativeLayout layout, String vid, int width, int height, boolean isTop, boolean isForce) {
        if (mAgoraEngine == null || layout == null) {
            return;
        } else {
            ViewGroup.LayoutParams lp = layout.getLayoutParams();
            if (lp != null) {
                lp.width = width;
                lp.height = height;
            }

            // An empty vid means the local user, so the map key compared and stored is the user's
            // own VoIP ID.
            String uid = TextUtils.isEmpty(vid) ? VTAccountManager.getInstance().getVoipId() : vid;
            if (!isForce) {
                boolean needDoBind = true;
                // Rebinding is skipped only when all of these hold: the first child is a
                // SurfaceView, mRenderMap maps it to this uid, both size tags exist, and they
                // equal the requested size. For example, a layout already showing uid 123 at
                // 720x1280 returns early for another 720x1280 request for 123, but rebinds for
                // 360x640.
                if (layout.getChildCount() > 0 && layout.getChildAt(0) instanceof SurfaceView) {
                    SurfaceView vsv = (SurfaceView) layout.getChildAt(0);
                    if (mRenderMap.containsKey(vsv) && uid.equals(mRenderMap.get(vsv))
                            && layout.getTag(R.id.tag_layout_width) != null
                            && layout.getTag(R.id.tag_layout_height) != null) {
                        // The tags were stored as Integers by this method, and the String.valueOf
                        // step lets them be parsed back whatever their boxed type.
                        int w = Integer.valueOf(String.valueOf(layout.getTag(R.id.tag_layout_width)));
                        int h = Integer.valueOf(String.valueOf(layout.getTag(R.id.tag_layout_height)));
                        VoipLog.w(TAG, "showVideoOfUid: uid=" + uid + ", w=" + w + ", h=" + h);

                        if (w == width && h == height) {
                            needDoBind = false;
                        }
                    }
                }

                VoipLog.w(TAG, "showVideoOfUid: uid=" + uid + ", width=" + width + ", height=" + height
                        + ", needDoBind=" + needDoBind + ", layout=" + layout.hashCode());
                if (!needDoBind) {
                    return;
                }
            } else {
                VoipLog.w(TAG, "showVideoOfUid: uid=" + uid + ", width=" + width + ", height=" + height+ ",  force bind , layout = " + layout.hashCode());
            }

            // Before the old view is removed, a canvas with a null view is set up for the uid
            // being bound now, so the SDK stops drawing into the old surface. The old view is then
            // dropped from mRenderMap.
            if (layout.getChildCount() > 0) {
                View v = layout.getChildAt(0);
                if (v instanceof SurfaceView) {
                    if (TextUtils.isEmpty(vid)) {
                        VideoCanvas videoCanvas = new VideoCanvas(null, 3, 0);
                        mAgoraEngine.setupLocalVideo(videoCanvas);
                    } else {
                        VideoCanvas videoCanvas = new VideoCanvas(null, 3, Integer.valueOf(uid));
                        mAgoraEngine.setupRemoteVideo(videoCanvas);
                    }

                    SurfaceView sv = (SurfaceView) v;
                    mRenderMap.remove(sv);
                }
                layout.removeAllViews();
            }

            layout.setVisibility(View.VISIBLE);
            // A fresh renderer view is created on every bind. The old SurfaceView is never reused.
            SurfaceView view = RtcEngineXM.CreateRendererView(GlobalData.app());
            if (TextUtils.isEmpty(vid)) {
                VideoCanvas videoCanvas = new VideoCanvas(view, 3, 0);
                VoipLog.w(TAG, "videoCanvas setupLocalVideo");
                CallTimeLog.getInstance().recordTime("app_ui_bind_render");
                mAgoraEngine.setupLocalVideo(videoCanvas);
            } else {
                VideoCanvas videoCanvas = new VideoCanvas(view, 3, Integer.valueOf(uid));
                CallTimeLog.getInstance().recordTime("app_ui_bind_render");
                mAgoraEngine.setupRemoteVideo(videoCanvas);
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layout.addView(view, layoutParams);
            // These tags and the map entry below are exactly what the early-return check above
            // compares on the next call.
            layout.setTag(R.id.tag_layout_width, width);
            layout.setTag(R.id.tag_layout_height, height);
            mRenderMap.put(view, uid);
            // setZOrderMediaOverlay(true) places this surface above other surfaces in the window,
            // which lets a small view drawn over another video stay visible.
            if (isTop) {
                view.setZOrderMediaOverlay(true);
            }
        }
    }

    /**
     * Reverses showVideoOfUid: it detaches the SDK by setting a null-view canvas for uid (local
     * when empty), drops the view from mRenderMap, and empties the layout. The layout is set
     * INVISIBLE even when it had no children.
     */
    @Override
    public void removeViewOfUid(RelativeLayout layout, String uid) {
        if (layout == null)
            return;
        if (layout.getChildCount() > 0) {
            View v = layout.getChildAt(0);
            if (v instanceof SurfaceView) {
                // Reads the field once into a local variable, so the null check and the SDK call
                // use the same reference even if a destroy task clears the field in between.
                RtcEngineXM engine = mAgoraEngine;
                if (engine != null) {
                    if (TextUtils.isEmpty(uid)) {
                        VideoCanvas videoCanvas = new VideoCanvas(null, 3, 0);
                        engine.setupLocalVideo(videoCanvas);
                    } else {
                        VideoCanvas videoCanvas = new VideoCanvas(null, 3, Integer.valueOf(uid));
                        engine.setupRemoteVideo(videoCanvas);
                    }
                }

                VoipLog.w(TAG, "removeViewOfUid: uid=" + uid);
                SurfaceView sv = (SurfaceView) v;
                mRenderMap.remove(sv);
            }
            layout.removeAllViews();
        }
        layout.setVisibility(View.INVISIBLE);
    }

    /**
     * An empty uid becomes 0, the same value used when building the local canvas. For example,
     * switchRenderWithUid("", "123") calls switchView(0, 123). When both resolve to the same
     * number, the SDK is not called.
     */
    @Override
    public void switchRenderWithUid(String uid1, String uid2) {
        VoipLog.d(TAG, "switchRenderWithUid");
        if (mAgoraEngine == null) {
            return;
        } else {
            int first = 0;
            int second = 0;
            if (!TextUtils.isEmpty(uid1)) {
                first = Integer.valueOf(uid1);
            }
            if (!TextUtils.isEmpty(uid2)) {
                second = Integer.valueOf(uid2);
            }
            if (first != second) {
                mAgoraEngine.switchView(first, second);
            }
        }
    }

    /**
     * On the worker, each mapped renderer's parent is captured and its removal is posted to the UI
     * thread. The map is cleared right after posting, so views can still be attached briefly after
     * mRenderMap is already empty. The SDK canvases are not reset here.
     */
    @Override
    public void unBindAllRender() {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mRenderMap.size() > 0) {
                        for (final SurfaceView render : mRenderMap.keySet()) {
                            final ViewGroup parent = (ViewGroup) render.getParent();
                            ThreadPool.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    if (parent != null) {
                                        parent.removeView(render);
                                    }
                                }
                            });
                        }
                        mRenderMap.clear();
                    }
                }
            });
        }
    }

    @Override
    public void destroy(boolean destroyEngine) {
        VoipLog.d(TAG, "destroy()");

        if (mHasStartCamera && mAgoraEngine != null) {
            VoipLog.d(TAG, "stopCamera");
            mAgoraEngine.stopPreview();
            mHasStartCamera = false;
        }

        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {

                    EnginePluginManager.getInstance().clearScreenBuffer();
                    mHasStarted = false;
                    if (mAgoraEngine == null) {
                        VoipLog.d(TAG, "destroy, but mAgoraEngine is null");
                        mHasJoined = false;
                        mHasStartCamera = false;
                    } else {
                        if (mHasJoined) {
                            VoipLog.d(TAG, "leaveRoom");
                            mAgoraEngine.leaveChannel();
                            mHasJoined = false;
                        }

                        // Covers a camera started by a startCamera task that ran after the
                        // synchronous check above.
                        if (mHasStartCamera) {
                            VoipLog.d(TAG, "stopCamera");
                            mAgoraEngine.stopPreview();
                            mHasStartCamera = false;
                        }

                        mAgoraEngine = null;
                    }
                }
            });
        }
    }

    @Override
    public boolean getHasLoad() {
        return true;
    }

    /**
     * Plays only after onJoinChannelSuccess has set mCanPlayTone, and at most once until reset
     * clears mHasPlayWaitingTone. CallStateManager must also allow it. The audio device is updated
     * before the tone starts.
     */
    @Override
    public void playWaitingTone() {
        if (mCanPlayTone && !mHasPlayWaitingTone && CallStateManager.getsInstance().canPlayWaitingTone()) {
            CallStateManager.getsInstance().updateAudioDevice(true);
            VoipMediaUtils.getInstance().playWaitingTone();
            mHasPlayWaitingTone = true;
        }
    }

    /**
     * Runs on the caller's thread, not the worker. The engine check only means the ring tone is
     * skipped after destroy has nulled the engine.
     */
    @Override
    public void playRingTone() {
        VoipLog.w(TAG, "playRingTone()");
        if (mAgoraEngine != null) {
            CallStateManager.getsInstance().updateAudioDevice(true);
            VoipMediaUtils.getInstance().playRingTone();
        }
    }

    @Override
    public boolean isError() {
        return mIsError;
    }

    /**
     * Posts callback event 10 before enabling video, then starts the preview with local video
     * still muted. The camera therefore shows locally but nothing is sent until startVideo or
     * unMuteVideo. Both mIsLocalCreated and mHasStartCamera become true, and destroy uses the
     * latter to decide whether to stop the preview.
     */
    @Override
    public void startCamera() {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "startCamera");
                        CallTimeLog.getInstance().recordTime("engine_start_camera");
                        EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(10, null));
                        mAgoraEngine.enableVideo();
                        mAgoraEngine.muteLocalVideoStream(true);
                        mAgoraEngine.startPreview();
                        mIsLocalCreated = true;
                        mHasStartCamera = true; //startCamera
                    }
                }
            });
        }
    }

    @Override
    public void stopCamera() {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "stopCamera");
                        mAgoraEngine.stopPreview();
                        mHasStartCamera = false;
                    }
                }
            });
        }
    }

    /**
     * Stores the local network type in AgoraVideoBitrateUtils, which combines it with the remote
     * type, and then reapplies the limit through another posted task. networkId is only logged.
     */
    @Override
    public void setLocalNetWork(final String network, final String networkId) {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        AgoraVideoBitrateUtils.getInstance().setLocalNetworkType(network);
                        setVideoBitrateLimitation();
                        VoipLog.w(TAG, "setLocalNetWork network=" + network + ", networkId=" + networkId);
                    }
                }
            });
        }
    }

    /**
     * Remote counterpart of setLocalNetWork: it updates the remote network type and reapplies the
     * bitrate limit in the same way.
     */
    @Override
    public void setRemoteNetWork(final String network, final String networkId) {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        AgoraVideoBitrateUtils.getInstance().setRemoteNetworkType(network);
                        setVideoBitrateLimitation();
                        VoipLog.w(TAG, "setRemoteNetWork network=" + network + ", networkId=" + networkId);
                    }
                }
            });
        }
    }

    @Override
    public void setPowerStatus(int power, boolean isCharge) {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "setPowerStatus");
                    }
                }
            });
        }
    }

    @Override
    public int getNetworkQuality() {
        return mNetworkQuality;
    }

    /**
     * Opens the media path once per call. It needs all of these: mHasSpeaking still false,
     * mHasStarted true (set by onJoinChannelSuccess), and a one-to-one or group speaking state. On
     * a non-Wi-Fi connection with mobile calling enabled, traffic monitoring is turned on. Video
     * calls also start video. Speaker and microphone are then unmuted, and mHasSpeaking blocks any
     * repeat.
     */
    @Override
    public void onSpeaking() {
        VoipLog.w(TAG, "onSpeaking()");
        synchronized (mHasSpeaking) {
            if (!mHasSpeaking && mHasStarted && (CallStateManager.getsInstance().isSpeaking() || CallStateManager.getsInstance().isGroupSpeaking())) {
                CallStateManager.getsInstance().updateAudioDevice(true);
                if (!NetAvailableUtils.isNetWifiConnected(GlobalData.app()) && SettingsPreferenceUtils.getStateMobileCall()) {
                    enableMonitorTraffic(true);
                }
                if (CallStateManager.getsInstance().isVideo()) {
                    startVideo();
                } 
                unMuteSpeaker();
                unMuteAudio();
                mHasSpeaking = true;
            }
        }
    }

    /**
     * Clears only the waiting-tone flag, so playWaitingTone can play again in the next call. Join,
     * mute and camera state are untouched.
     */
    @Override
    public void reset() {
        mHasPlayWaitingTone = false;
    }

    /**
     * AgoraStatistics reports -1 when no average is available. That case, like a null engine,
     * returns an empty string instead of a number.
     */
    @Override
    public String getBitRate() {
        if (mAgoraEngine != null) {
            AgoraStatistics agoraStatistics = new AgoraStatistics(mAgoraEngine);
            if (agoraStatistics.getAverageBitRate() != -1) {
                VoipLog.d(TAG, "agora average bitrate : " + agoraStatistics.getAverageBitRate());
                return String.valueOf(agoraStatistics.getAverageBitRate());
            }
        }
        return "";
    }

    /**
     * Reads the limit from AgoraVideoBitrateUtils on the worker even when the engine is null, so
     * getVideoBitrateLimit still tracks the latest value. When an engine exists, the limit is
     * applied as a JSON parameter; a limit of 500, for example, becomes
     * {"che.video.local.max_bitrate":500}.
     */
    public void setVideoBitrateLimitation() {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    mAgoraVideoBitrateLimit = AgoraVideoBitrateUtils.getInstance().getVideoBitrateLimit();
                    if (mAgoraEngine != null) {
                        mAgoraEngine.setParameters(String.format("{\"che.video.local.max_bitrate\":%d}", mAgoraVideoBitrateLimit));
                        VoipLog.w(TAG, "setVideoBitrateLimitation: mAgoraVideoBitrateLimit=" + mAgoraVideoBitrateLimit);
                    }
                }
            });
        }
    }

    @Override
    public int getVideoBitrateLimit() {
        return mAgoraVideoBitrateLimit;
    }

    @Override
    public void enableRotation(boolean rotation) {

    }

    @Override
    public void enableCameraRotation(boolean cameraRotation) {

    }

    /**
     * Turns the outgoing video into a screen capture. A voice call first gets video enabled and
     * local video unmuted. Remote video is muted, the capture source is set with
     * setVideoCamera(1024), and the resolution comes from ScreenRecordManager as a [width, height]
     * pair. The recording process starts last, after the SDK is configured.
     */
    @Override
    public void switchToScreenRecord() {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "switchToScreenRecord");
                        if (!CallStateManager.getsInstance().isVideo()) { // 之前是语音通话
                            mAgoraEngine.enableVideo();
                            mAgoraEngine.muteLocalVideoStream(false);
                        }
                        mAgoraEngine.muteAllRemoteVideoStreams(true);
                        mAgoraEngine.setVideoCamera(1024);
                        int[] resolution = ScreenRecordManager.getsInstance().getScreenRecordResolution();
                        mAgoraEngine.setVideoResolution(resolution[0], resolution[1]);
                        ScreenRecordManager.getsInstance().runRecordProcess();
                    }
                }
            });
        }
    }

    /**
     * Undoes switchToScreenRecord. It sets the capture source back with setVideoCamera(1). A voice
     * call gets video muted and disabled again, while a video call gets remote video back. The
     * resolution is reset to 640x360 whatever it was before sharing, and the recording process is
     * stopped.
     */
    @Override
    public void switchToConference() {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "switchToConference");
                        mAgoraEngine.setVideoCamera(1);
                        if (!CallStateManager.getsInstance().isVideo()) { // 之前是语音通话
                            mAgoraEngine.muteAllRemoteVideoStreams(true);
                            mAgoraEngine.muteLocalVideoStream(true);
                            mAgoraEngine.disableVideo();
                        } else {
                            mAgoraEngine.muteAllRemoteVideoStreams(false);
                        }
                        mAgoraEngine.setVideoResolution(640, 360); // recover
                        ScreenRecordManager.getsInstance().stopRecordProcess();
                    }
                }
            });
        }
    }

    @Override
    public void setScreenRecordResolution(final int width, final int height) {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "setScreenRecordResolution width is " + width + ", height is " + height);
                        mAgoraEngine.setVideoResolution(width, height);
                    }
                }
            });
        }
    }

    /**
     * Both AUTO and FIT map to SDK mode 3, and CUT maps to 1. Any other enum value returns without
     * a call. An empty uid sets the local render mode; otherwise uid is parsed with
     * Integer.parseInt and the remote mode is set.
     */
    @Override
    public void setRenderMode(final String uid, final VideoStreamsView.RenderModel mode) {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        int agoraMode;
                        switch (mode) {
                            case RENDER_MODEL_AUTO:
                                agoraMode = 3;
                                break;
                            case RENDER_MODEL_FIT:
                                agoraMode = 3;
                                break;
                            case RENDER_MODEL_CUT:
                                agoraMode = 1;
                                break;
                            default:
                                return;
                        }
                        VoipLog.w(TAG, "setRenderMode uid=" + uid + ", mode=" + mode);
                        if (TextUtils.isEmpty(uid)) {
                            mAgoraEngine.setLocalRenderMode(agoraMode);
                        } else {
                            mAgoraEngine.setRemoteRenderMode(Integer.parseInt(uid), agoraMode);
                        }
                    }
                }
            });
        }
    }

    /**
     * The uid is parsed with Integer.valueOf and written into the JSON parameter, so a non-numeric
     * uid throws inside the worker task.
     */
    @Override
    public void stopRemoteVideo(final String uid) {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "stopRemoteVideo");
                        mAgoraEngine.setParameters(String.format("{\"che.video.peer.stop_render\":%d}", Integer.valueOf(uid)));
                    }
                }
            });
        }
    }

    /**
     * SDK callbacks. Each one updates the shared flags, records timing and statistics, and posts
     * MiEngineAdapter.ConferenceCallBackEvent codes that other components handle.
     */
    private IRtcEngineEventHandlerXM agoraCallBack = new IRtcEngineEventHandlerXM() {
        @Override
        public void onLoadEngineSuccess() {
            VoipLog.w(TAG, "mAgoraCallback onLoad: isOnLoad=true");
            CallTimeLog.getInstance().recordTime("engine_init_onLoad");
            mHasLoad = true;
            SignalSenderWorker.getInstance().onEnginLoaded();
            StatisticUtils.addToMiLinkMonitor("engine_init_" + EngineTypeUtils.EngineType.AGORA.getEngineType(), 0);
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(0, Boolean.valueOf(true)));
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            VoipLog.w(TAG, "mAgoraCallback onJoinSuccess");
            mCanPlayTone = true;
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(15, null));
            CallTimeLog.getInstance().recordTime("engine_join_room_onJoin_myself");
            SignalSenderWorker.getInstance().onJoined();
            if (CallStateManager.getsInstance().getIsCallOut()) {
                StatisticUtils.addToMiLinkMonitor("engine_establish_call_out_" + EngineTypeUtils.EngineType.AGORA.getEngineType(), 0,
                        CallStateManager.getsInstance().getEngineAdapter().getJoinRoomTime(), System.currentTimeMillis());
            } else {
                StatisticUtils.addToMiLinkMonitor("engine_establish_call_in_" + EngineTypeUtils.EngineType.AGORA.getEngineType(), 0,
                        CallStateManager.getsInstance().getEngineAdapter().getJoinRoomTime(), System.currentTimeMillis());
            }
            mIsLocalCreated = true;
            mHasStarted = true;

            onSpeaking();
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            VoipLog.w(TAG, "mAgoraCallback onUserJoined: uid=" + uid);
            CallTimeLog.getInstance().recordTime((CallStateManager.getsInstance().getIsCallOut()) ? "engine_caller_get_first_audio" : "engine_callee_get_first_audio");
            CallTimeLog.getInstance().recordTime("engine_join_room_onJoin_remote");
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(1, String.valueOf(uid)));
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(19, Integer.valueOf(uid)));
            CallStateManager.getsInstance().stopRemoveUserTask(String.valueOf(uid));
        }

        @Override
        public void onWarning(int warningCode) {
            VoipLog.w(TAG, "mAgoraCallback onWarning: warningCode=" + warningCode);
            switch (warningCode) {
                case 1051:
                    handleWhistle(true);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onErrorXM(int errorCode) {
            mIsError = true;
            VoipLog.w(TAG, "mAgoraCallback onError: errorCode=" + errorCode);
            if (Constants.isDebugBuild && errorCode != 1051) {
                ToastUtils.showToast(GlobalData.app(), "Agora Engine onError:" + errorCode);
            }
            StatisticUtils.recordCountEvent(null, "call_cancel_for_engine_error");
            switch (errorCode) {
                case 1003:
                    VtalkEventController.onActionPermissionState(PermissionManager.PermissionType.CAMERA);
                    break;
                case 1018:
                    VtalkEventController.onActionPermissionState(PermissionManager.PermissionType.RECORD_AUDIO);
                    break;
                default:
                    break;
            }

            if (CallStateManager.getsInstance().getCallState() != CallState.SPEAKING
                    && CallStateManager.getsInstance().getCallState() != CallState.LEAVING_POSITIVE
                    && CallStateManager.getsInstance().getCallState() != CallState.LEAVING_ACTIVE) {
                long time = 0l;
                MiEngineAdapter engineAdapter = CallStateManager.getsInstance().getEngineAdapter();
                if (CallStateManager.getsInstance().getIsCallOut()) {
                    StatisticUtils.addToMiLinkMonitor("engine_error_call_out_" + EngineTypeUtils.EngineType.AGORA.getEngineType(), errorCode,
                            (engineAdapter != null) ? engineAdapter.getJoinRoomTime() : time, System.currentTimeMillis());
                } else {
                    StatisticUtils.addToMiLinkMonitor("engine_error_call_in_" + EngineTypeUtils.EngineType.AGORA.getEngineType(), errorCode,
                            (engineAdapter != null) ? engineAdapter.getJoinRoomTime() : time, System.currentTimeMillis());
                }
            }
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            CallTimeLog.getInstance().recordTime((CallStateManager.getsInstance().getIsCallOut()) ? "engine_caller_get_first_video" : "engine_callee_get_first_video");
            VoipLog.w(TAG, "mAgoraCallback onFirstRemoteVideoDecoded: uid=" + uid);
            String remoteUid = String.valueOf(uid);
            CallTimeLog.getInstance().recordTime("engine_onRemote_stream_created");
            if (!mPendingUid.contains(remoteUid)) {
                mPendingUid.add(remoteUid);
            }
            if (!mVideoFirstStart) {
                mVideoFirstStart = true;
                long time = CallStateManager.getsInstance().getAcceptTime();
                if (time != 0l && !CallStateManager.getsInstance().getIsCallOut()) {
                    StatisticUtils.getInstance().addTime("video_start_positive_delay", "delay_factor", System.currentTimeMillis() - time);
                }
            }
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(14, remoteUid));
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(6, Integer.valueOf(uid)));
        }

        @Override
        public void onCameraReady() {
            VoipLog.w(TAG, "mAgoraCallback onCameraReady");
            CallTimeLog.getInstance().recordTime("engine_on_camera_start");
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(8, null));
        }

        @Override
        public void onNetworkQuality(int quality) {
            VoipLog.w(TAG, "mNetworkQuality is " + quality);
            if (quality > 0) {
                if (mNetworkQuality != quality) {
                    mNetworkQuality = quality;
                }
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            switch (reason) {
                case 0:
                    CallTimeLog.getInstance().recordTime("engine_onLeave");
                    VoipLog.w(TAG, "mConferenceCallback onLeave: uid=" + uid);
                    EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(2, Integer.valueOf(uid), null));
                    break;
                case 1:
                    VoipLog.w(TAG, "onUserOffline " + uid);
                    EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(18, Integer.valueOf(uid)));
                    CallStateManager.getsInstance().startRemoveUserTask(String.valueOf(uid));
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onUserMuteVideo(int uid, boolean isMute) {
            VoipLog.w(TAG, "mAgoraCallback onRemoteMute: uid=" + uid + ", isMute=" + isMute);
            String remoteUid = String.valueOf(uid);
            if (CallStateManager.getsInstance().getCallState() == CallState.GROUP_INVITING || CallStateManager.getsInstance().getCallState() == CallState.GROUP_RING) { // 摄像头开启较早, 电话接通后才可以处理
                VoipLog.d(TAG, "telephone not yet ready, so don't set remote mute");
                return;
            }

            if (isMute) {
                if (CallStateManager.getsInstance().isGroupSpeaking() || CallStateManager.getsInstance().isSpeaking()) {
                    mPendingUid.remove(remoteUid);
                    EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(7, remoteUid));
                }
            } else {
                VoipLog.w(TAG, "mAgoraCallback onRemoteMute process add");
                if (!mPendingUid.contains(remoteUid)) {
                    mPendingUid.add(remoteUid);
                }
                EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(5, remoteUid));
            }
        }

        @Override
        public void onUpdateSessionStats(RtcStats stats) {
            if (mMonitorTraffic) {
                int traffic = 0;
                if (stats != null) {
                    traffic = stats.totalCellBytes / 1000;
                }
                VoipLog.w(TAG, "onReportTraffic traffic=" + traffic + "kb");
                EventBus.getDefault().post(new VtalkEvent.UpdateTrafficEvent(1, traffic));
            }
        }

        @Override
        public void onConnectionLost() {
            CallTimeLog.getInstance().recordTime("engine_connection_lost");
            VoipLog.w(TAG, "mAgoraCallback onConnectionLost");
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(16, null));
            CallStateManager.getsInstance().startConnectionLostTask();
        }

        @Override
        public void onRejoinChannelSuccess(String channelName, int uid, int elapsed) {
            VoipLog.w(TAG, "onRejoinChannelSuccess " + uid);
            EventBus.getDefault().post(new MiEngineAdapter.ConferenceCallBackEvent(17, mNetworkQuality));
            CallStateManager.getsInstance().stopConnectionLostTask();
        }
    };

    /**
     * Only when an SD card is usable: it creates voip-data/agora under external storage if needed
     * and points the SDK log file at mivtalk_agorasdk.log inside it. It does nothing while the
     * engine is null.
     */
    public void LogConfig() {
        if (mAgoraEngine != null) {
            boolean isSdCardUseful = SDCardUtils.isSDCardUseful();
            if (isSdCardUseful) {
                File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "voip-data"
                        + File.separator + "agora");
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                File file = new File(directory.getAbsolutePath(), "mivtalk_agorasdk.log");
                mAgoraEngine.setParameters(String.format("{\"rtc.log_file\":\"%s\"}", file.getAbsolutePath()));
            }
        }
    }

    /**
     * Maps the app's audio device mode to an SDK output routing value: 0 to 0, 1 to 3, 2 to 1, and
     * 3 to 5. Any other mode leaves routing unchanged.
     */
    @Override
    public void notifyAudioDeviceUpdate(final int audioDeviceMode) {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "notifyAudioDeviceUpdate, audioDeviceMode=" + audioDeviceMode);
                        switch (audioDeviceMode) {
                            case 0:
                                mAgoraEngine.setParameters("{\"che.audio.output.routing\":0}");
                                break;
                            case 1:
                                mAgoraEngine.setParameters("{\"che.audio.output.routing\":3}");
                                break;
                            case 2:
                                mAgoraEngine.setParameters("{\"che.audio.output.routing\":1}");
                                break;
                            case 3:
                                mAgoraEngine.setParameters("{\"che.audio.output.routing\":5}");
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Turns SDK traffic monitoring on or off and mirrors the state in mMonitorTraffic, which gates
     * onUpdateSessionStats. Listeners get UpdateTrafficEvent type 0 on enable and type 2 on
     * disable, while type 1 carries readings in between.
     */
    @Override
    public void enableMonitorTraffic(final boolean state) {
        if (sEngineWorker != null) {
            sEngineWorker.post(new Runnable() {
                @Override
                public void run() {
                    if (mAgoraEngine != null) {
                        VoipLog.w(TAG, "enableMonitorTraffic enable=" + state);
                        mAgoraEngine.enableMonitorTraffic(state);
                        mMonitorTraffic = state;
                        if (state) {
                            EventBus.getDefault().post(new VtalkEvent.UpdateTrafficEvent(0));
                        } else {
                            EventBus.getDefault().post(new VtalkEvent.UpdateTrafficEvent(2));
                        }
                    }
                }
            });
        }
    }

    /**
     * True only for the AGORA type; every other engine type is rejected.
     */
    @Override
    public boolean checkEngineType(EngineTypeUtils.EngineType engineType) {
        return engineType == EngineTypeUtils.EngineType.AGORA;
    }
}
