// Stand-in for the chat library's MLAudioRecord (com.xiaomi.channel.common.audio): press-to-talk
// voice recording over Android's MediaRecorder (AMR narrow band, the file the subclass names).
// A press (ACTION_DOWN) starts a take, the release ends it; a take cancelled while running is
// dropped. Subclasses hear about each step through the on* hooks.
package com.xiaomi.channel.common.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

public abstract class MLAudioRecord {
    private MediaRecorder mRecorder;
    private String mAudioPath;
    private long mStartTime;
    private long mAudioLen;
    private boolean mCancelled;

    public MLAudioRecord(Context context, Handler handler) {
    }

    /** The file a new take is written to. */
    public abstract String creatAudioPath();

    public abstract void onRecordStart();

    public void onRecordInitializationSucceed() {
    }

    public abstract void onRecordInitializationFailed();

    public abstract void onRecordInitializationCancelled();

    public abstract void onEndingRecord();

    public abstract void onRecordFinished();

    public abstract void onRecordFailed();

    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startRecord();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endRecord(!mCancelled);
                break;
            default:
                break;
        }
        return true;
    }

    private synchronized void startRecord() {
        if (mRecorder != null) {
            return;
        }
        mCancelled = false;
        mAudioLen = 0;
        mAudioPath = creatAudioPath();
        onRecordStart();
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(mAudioPath);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            onRecordInitializationFailed();
            return;
        }
        mRecorder = recorder;
        mStartTime = SystemClock.elapsedRealtime();
        onRecordInitializationSucceed();
    }

    /** Ends a running take; keeps the file when save is true, else deletes it. */
    public synchronized void endRecord(boolean save) {
        if (mRecorder == null) {
            return;
        }
        onEndingRecord();
        MediaRecorder recorder = mRecorder;
        mRecorder = null;
        boolean stopped = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when nothing was recorded
            stopped = false;
        }
        recorder.release();
        if (save && stopped) {
            mAudioLen = SystemClock.elapsedRealtime() - mStartTime;
            onRecordFinished();
        } else {
            mAudioLen = 0;
            new File(mAudioPath).delete();
            if (save) {
                onRecordFailed();
            } else {
                onRecordInitializationCancelled();
            }
        }
    }

    /** A take cancelled while it runs is stopped and dropped; a finished take is kept. */
    public void setCancelled(boolean cancelled) {
        mCancelled = cancelled;
        if (cancelled) {
            endRecord(false);
        }
    }

    /** Length of the last finished take in milliseconds. */
    public long getAudioLen() {
        return mAudioLen;
    }

    public String getAudioPath() {
        return mAudioPath;
    }

    /** The loudest sample since the last call, 0..32767; 0 when not recording. */
    public synchronized int getPCMAmplitude() {
        if (mRecorder == null) {
            return 0;
        }
        try {
            return mRecorder.getMaxAmplitude();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
