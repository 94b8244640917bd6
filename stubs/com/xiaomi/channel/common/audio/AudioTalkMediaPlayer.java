// Stand-in for the chat library's AudioTalkMediaPlayer (com.xiaomi.channel.common.audio): plays
// voice-message files one after another over Android's MediaPlayer and tells the callback
// registered for a file when its playback starts and stops. stop() halts playback until resume().
package com.xiaomi.channel.common.audio;

import android.media.MediaPlayer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class AudioTalkMediaPlayer {
    /** Hears about the playback of one file. */
    public static abstract class MediaPlayCallBack {
        private final String mFilePath;

        public MediaPlayCallBack(String filePath) {
            mFilePath = filePath;
        }

        public String getFilePath() {
            return mFilePath;
        }

        public abstract void onStarted();

        /** finishPlay is true when the file played to its end. */
        public abstract void onStoped(boolean finishPlay);
    }

    private static AudioTalkMediaPlayer sInstance;

    private final LinkedList<String> mPlayList = new LinkedList<String>();
    private final Map<String, MediaPlayCallBack> mCallBacks = new HashMap<String, MediaPlayCallBack>();
    private MediaPlayer mPlayer;
    private String mPlayingPath;
    private boolean mStopped;

    public static synchronized AudioTalkMediaPlayer getInstance() {
        if (sInstance == null) {
            sInstance = new AudioTalkMediaPlayer();
        }
        return sInstance;
    }

    /** Queues a file; only its path matters for playback. */
    public synchronized void addToPlayList(long msgId, long target, int msgType, String filePath, String url,
            Object extra, boolean autoPlay) {
        mPlayList.add(filePath);
    }

    public synchronized void clearPlayList() {
        mPlayList.clear();
    }

    public synchronized void addCallBack(String filePath, MediaPlayCallBack callBack) {
        mCallBacks.put(filePath, callBack);
    }

    public synchronized void removeCallBack(String filePath) {
        mCallBacks.remove(filePath);
    }

    public synchronized boolean isPlaying() {
        return mPlayingPath != null;
    }

    public synchronized boolean isPlaying(String filePath) {
        return filePath != null && filePath.equals(mPlayingPath);
    }

    public synchronized void resume() {
        mStopped = false;
    }

    public synchronized void stop() {
        mStopped = true;
        finishCurrent(false);
    }

    /** Plays the next queued file, ending the current one first. */
    public synchronized void playNext() {
        finishCurrent(false);
        if (mStopped) {
            return;
        }
        final String path = mPlayList.poll();
        if (path == null) {
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    synchronized (AudioTalkMediaPlayer.this) {
                        if (mPlayer == player) {
                            finishCurrent(true);
                            playNext();
                        }
                    }
                }
            });
            player.start();
        } catch (Exception e) {
            // unreadable file: report it stopped and go on with the list
            player.release();
            notifyStopped(path, false);
            playNext();
            return;
        }
        mPlayer = player;
        mPlayingPath = path;
        MediaPlayCallBack callBack = mCallBacks.get(path);
        if (callBack != null) {
            callBack.onStarted();
        }
    }

    private void finishCurrent(boolean finishPlay) {
        if (mPlayer == null) {
            return;
        }
        MediaPlayer player = mPlayer;
        String path = mPlayingPath;
        mPlayer = null;
        mPlayingPath = null;
        try {
            player.stop();
        } catch (IllegalStateException e) {
            // already stopped
        }
        player.release();
        notifyStopped(path, finishPlay);
    }

    private void notifyStopped(String path, boolean finishPlay) {
        MediaPlayCallBack callBack = mCallBacks.get(path);
        if (callBack != null) {
            callBack.onStoped(finishPlay);
        }
    }
}
