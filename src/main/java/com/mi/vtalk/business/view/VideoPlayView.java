/*
 * Wraps a VideoView with a play-button overlay and reports playback events to two optional
 * callbacks. One of the initVideo overloads must run first: it sets the source, stores the
 * callbacks and registers this view for the player's prepared, touch and completion events. When
 * the player is prepared, onPrepared reports the video's size, its length in seconds and the file
 * size. It then either starts playback or holds the video paused with the button shown. start,
 * pause and play keep the isPlaying flag and the button in step, and hidePlayButton keeps the
 * button hidden in every state. Two static helpers convert and format durations.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.mi.vtalk.R;

import java.io.File;

public class VideoPlayView extends RelativeLayout implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnClickListener, View.OnTouchListener {

    private View rootView;
    private VideoView videoView;
    private ImageView playBtn;
    private OnVideoReadyListener listener;
    private onStartPauseListener startPauseListener;
    private boolean autoStart;
    private boolean isPlaying = false;
    /**
     * Set only by the path overload of initVideo. The Uri overload leaves it unchanged, so it
     * stays 0 unless a file path was loaded before.
     */
    private long fileSize = 0;
    /**
     * When true, the button stays GONE after prepare, pause and completion, and tapping it does
     * nothing. It only affects visibility changes made after it is set.
     */
    private boolean hidePlayButton = false;

    public VideoPlayView(Context context) {
        super(context);
        rootView = inflate(context, R.layout.view_video_play, this);
        videoView = (VideoView) rootView.findViewById(R.id.videoView);
        playBtn = (ImageView) rootView.findViewById(R.id.play_btn);
        playBtn.setOnClickListener(this);
    }

    public VideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rootView = inflate(context, R.layout.view_video_play, this);
        videoView = (VideoView) rootView.findViewById(R.id.videoView);
        playBtn = (ImageView) rootView.findViewById(R.id.play_btn);
        playBtn.setOnClickListener(this);
    }

    public void initVideo(String filePath, boolean autoStart, OnVideoReadyListener listener) {
        initVideo(filePath, autoStart, listener, null);
    }

    /**
     * If the path is empty or the file does not exist, only autoStart is stored. No listener is
     * registered, so onPrepared and the ready callback never fire.
     */
    public void initVideo(String filePath, boolean autoStart, OnVideoReadyListener listener, onStartPauseListener startPauseListener) {
        this.autoStart = autoStart;
        if (!TextUtils.isEmpty(filePath)) {
            File f = new File(filePath);
            if (f.exists()) {
                videoView.setVideoPath(f.getAbsolutePath());
                videoView.requestFocus();
                videoView.setOnPreparedListener(this);
                videoView.setOnTouchListener(this);
                videoView.setOnCompletionListener(this);
                fileSize = f.length();
                this.listener = listener;
                this.startPauseListener = startPauseListener;
            }
        }
    }

    /**
     * Same wiring as the path overload, but without the existence check or a fileSize update.
     */
    public void initVideo(Uri videoUri, boolean autoStart, OnVideoReadyListener listener, onStartPauseListener startPauseListener) {
        this.autoStart = autoStart;
        if (videoUri != null) {
            videoView.setVideoURI(videoUri);
            videoView.requestFocus();
            videoView.setOnPreparedListener(this);
            videoView.setOnTouchListener(this);
            videoView.setOnCompletionListener(this);
            this.listener = listener;
            this.startPauseListener = startPauseListener;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (listener != null) {
            // The duration is passed in whole seconds through getDuration, and fileSize is 0 for
            // Uri sources.
            listener.onVideoReady(mp.getVideoWidth(), mp.getVideoHeight(), getDuration(mp.getDuration()), fileSize);
        }
        if (!autoStart) {
            // Moves the position 30 ms in without starting playback.
            mp.seekTo(30);
            if (hidePlayButton) {
                playBtn.setVisibility(View.GONE);
            } else {
                playBtn.setVisibility(View.VISIBLE);
            }
        } else {
            start();
        }
    }

    /**
     * Converts milliseconds to whole seconds, rounding down, with a minimum of 1. For example,
     * 2500 gives 2, and 400 gives 0, which is raised to 1.
     */
    public static int getDuration(long duration) {
        int ret = (int) duration / 1000;
        if (ret <= 0) ret = 1;
        return ret;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_btn:
                if (!hidePlayButton) {
                    start();
                }
                break;
        }
    }

    /**
     * Runs on every call, even while already playing, and notifies onVideoStart each time.
     */
    public void start() {
        videoView.start();
        playBtn.setVisibility(View.GONE);
        isPlaying = true;
        if (startPauseListener != null) startPauseListener.onVideoStart();
    }

    /**
     * Does nothing unless isPlaying is set, so onVideoPause fires only on a real play-to-pause
     * change.
     */
    public void pause() {
        if (isPlaying) {
            isPlaying = false;
            videoView.pause();
            if (hidePlayButton) {
                playBtn.setVisibility(View.GONE);
            } else {
                playBtn.setVisibility(View.VISIBLE);
            }
            if (startPauseListener != null) startPauseListener.onVideoPause();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the video reports onVideoStop. Returning false leaves the event unconsumed,
        // so the VideoView still handles it.
        if (startPauseListener != null) startPauseListener.onVideoStop();
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Clearing the flag makes the next play() call start again instead of pausing.
        isPlaying = false;
        if (hidePlayButton) {
            playBtn.setVisibility(View.GONE);
        } else {
            playBtn.setVisibility(View.VISIBLE);
        }
        if (startPauseListener != null) startPauseListener.onVideoPause();
    }

    public void onDestroy() {
    }

    public interface OnVideoReadyListener {
        void onVideoReady(int width, int height, int duration, long fileSize);
    }

    public interface onStartPauseListener {
        void onVideoStart();

        void onVideoPause();

        void onVideoStop();
    }

    /**
     * Toggles between playing and paused based on isPlaying.
     */
    public void play() {
        if (!isPlaying)
            start();
        else
            pause();
    }

    /**
     * Formats seconds as [h:]mm:ss, where hours appear only when nonzero and are not padded. For
     * example, 3725 gives hour 1, min 2, sec 5, so "1:02:05", and 65 gives "01:05".
     */
    public static String getdisplayTime(long time) {
        long hour = time / 3600;
        long min = (time - hour * 3600) / 60;
        long sec = time - hour * 3600 - min * 60;
        StringBuilder displayText = new StringBuilder("");
        if (hour > 0) {
            displayText.append(hour).append(":");
        }
        if (min < 10) {
            displayText.append("0").append(min);
        } else {
            displayText.append(min);
        }

        if (sec < 10) {
            displayText.append(":0").append(sec);
        } else {
            displayText.append(":").append(sec);
        }
        return displayText.toString();
    }

    public void setHidePlayButton(boolean hide) {
        hidePlayButton = hide;
    }

    /**
     * Requests a fixed surface size and sets the surface type, then calls setSizeFromLayout, which
     * makes the surface follow the view's layout size again.
     */
    public void fixWH(int width, int height) {
        videoView.getHolder().setFixedSize(width, height);
        videoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        videoView.getHolder().setSizeFromLayout();
    }
}
