/*
 * Plays the video attachment of a chat message passed in "extra_message". It shows the thumbnail
 * first. If the local file exists and its length equals the attachment's fileSize, playback starts
 * after 300 ms. Otherwise a single AsyncTask downloads the file, reports progress through
 * onDownloaded, stores the local path, updates the message through ChatMessageDao and then plays.
 * onVideoReady fits the player to the screen, keeping its aspect ratio, and onVideoStop closes the
 * activity. onResume forces normal audio mode, the music stream and the speakerphone; onPause
 * restores the saved mode and stream and turns the speakerphone off.
 */
package com.mi.vtalk.business.activity;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.database.ChatMessageDao;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.manager.ImageCacheManager;
import com.mi.vtalk.business.utils.AttachmentUtils;
import com.mi.vtalk.business.utils.HttpDownloader;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.utils.VoipMediaUtils;
import com.mi.vtalk.business.view.ComposeHttpImage;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.ProgressView;
import com.mi.vtalk.business.view.VideoPlayView;
import com.mi.vtalk.log.VoipLog;

import java.io.File;
import java.util.List;

public class VideoPlayActivity extends BaseActivity implements View.OnClickListener, HttpDownloader.OnDownloadProgress, VideoPlayView.OnVideoReadyListener, VideoPlayView.onStartPauseListener {
    private VideoPlayView videoView;
    private ProgressView progress;
    private ImageView imageView;
    /**
     * The loop in onCreate assigns the message's video attachment here; if there are several, the
     * last one wins.
     */
    Attachment attachment = null;
    /**
     * Likewise, the last image attachment, which is used as the preview.
     */
    Attachment attThumbnail = null;
    private ChatMessage mChatMsg;
    private ImageWorker mImageWorker;
    /**
     * Volume stream saved in onResume and restored in onPause.
     */
    private int volumeControlStream;
    /**
     * Audio mode saved in onResume and restored in onPause if it was changed.
     */
    private int mAudioMode = AudioManager.MODE_NORMAL;
    private AudioManager mAudioManager = (AudioManager) VTalkApplication.getInstance().getSystemService(Service.AUDIO_SERVICE);

    /**
     * A single task instance per activity; an AsyncTask can only be executed once, and download is
     * only reached once, from onCreate.
     */
    private AsyncTask<Void, Void, String> dowloadVideoTask = new AsyncTask<Void, Void, String>() {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // Runs on the UI thread after the download. On success it swaps the progress view and
        // thumbnail for the player.
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result means downloadFile reported failure: the user gets a toast and the
            // screen closes.
            if (result == null) {
                ToastUtils.showToast(GlobalData.app(), R.string.download_video_faild);
                finish();
                return;
            }
            progress.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            VoipLog.v("VideoPlayLog local path: " + attachment.localPath);
            videoView.initVideo(attachment.localPath, true, VideoPlayActivity.this, VideoPlayActivity.this);
        }

        @Override
        protected String doInBackground(Void... params) {
            File file = null;
            // Reuses the existing local path if there is one, otherwise allocates a new video file
            // path.
            if (!TextUtils.isEmpty(attachment.localPath)) {
                file = new File(attachment.localPath);
            } else {
                file = new File(AttachmentUtils.newVideoFilePath());
            }
            if (!HttpDownloader.downloadFile(GlobalData.app(), attachment.url, file, VideoPlayActivity.this, true)) {
                return null;
            }
            // Records the path on the attachment, then writes the message through the DAO chosen
            // by mChatMsg.isOnline.
            attachment.localPath = file != null ? file.getPath() : "";
            ChatMessageDao.getInstance(mChatMsg.isOnline).update(mChatMsg);
            return attachment.localPath;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_play_activity);
        mChatMsg = (ChatMessage) getIntent().getSerializableExtra("extra_message");
        this.videoView = (VideoPlayView) findViewById(R.id.video_view);
        imageView = (ImageView) findViewById(R.id.video_thumbnail);
        progress = (ProgressView) findViewById(R.id.progress);
        // Max 100 matches the percentages computed in onCreate and onDownloaded.
        progress.setfMax(100);
        progress.setStep(3);
        mImageWorker = new ImageWorker(this);
        mImageWorker.setImageCache(ImageCacheManager.get(this, "common_image_cache_2"));
        List<Attachment> contants = mChatMsg.getContents();
        VoipLog.v("VideoPlayLog message info id=" + mChatMsg.getMsgId());
        for (Attachment att : contants) {
            if (att.isVideo()) {
                // 视频附件
                attachment = att;
            } else if (att.isImage()) {
                // 视频预览图
                attThumbnail = att;
            }
            VoipLog.v("VideoPlayLog message info: att=" + att.attId + " url=" + att.url + " local_path=" + att.localPath + " type=" + att.mimeType);
        }
        imageView.setVisibility(View.VISIBLE);
        ComposeHttpImage hi = new ComposeHttpImage(attThumbnail, mChatMsg.getMsgId(), true);
        hi.getFromHttp = true;
        mImageWorker.loadImage(hi, imageView);
        // With no video attachment there is nothing to play, so the user gets a toast and the
        // screen closes.
        if (attachment == null) {
            VoipLog.v("VideoPlayLog video attachment is not found");
            ToastUtils.showToast(GlobalData.app(), R.string.download_video_faild);
            finish();
            return;
        }
        final File videoFile = new File(attachment.localPath);
        // Example: with fileSize 5000000, a 5000000-byte file plays at once, while a 3000000-byte
        // file takes the download branch.
        if (!TextUtils.isEmpty(attachment.localPath) && videoFile.exists() && (int) videoFile.length() == attachment.fileSize) {
            // Delayed 300 ms on the UI handler before swapping the thumbnail for the player.
            GlobalData.globalUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(View.GONE);
                    videoView.setVisibility(View.VISIBLE);
                    VoipLog.v("VideoPlayLog start to play video, the message has local attachment file message id = " + mChatMsg.getMsgId());
                    VoipLog.v("VideoPlayLog start to play video, file local path=" + attachment.localPath);
                    videoView.initVideo(attachment.localPath, true, VideoPlayActivity.this, VideoPlayActivity.this);
                }
            },300);
        } else {
            progress.setVisibility(View.VISIBLE);
            // 刷新进度条
            if (videoFile.exists()) {
                // Shows the existing partial size as a percentage; for example, 3000000 of 5000000
                // bytes gives 60.
                float p = ((float) videoFile.length() / attachment.fileSize) * 100;
                progress.setProgress((int) p);
            }
            VoipLog.v("VideoPlayLog start to download video attachment message id = " + mChatMsg.getMsgId());
            download(attachment);
        }
    }



    @Override
    protected boolean isDoSetStausBar() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (attachment != null) {
            AttachmentUtils.removeDownloadingResource(attachment.url);
            // Removes the URL's entry from AttachmentUtils' downloading list and cancels the task
            // with interruption.
            this.dowloadVideoTask.cancel(true);
            VoipLog.v("VideoPlayLog cancel");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Restores only if the mode differs from the one saved in onResume.
        if (mAudioMode != mAudioManager.getMode()) {
            mAudioManager.setMode(mAudioMode);
        }
        setVolumeControlStream(volumeControlStream);
        VoipMediaUtils.getInstance().setSpeakerphoneOn(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Saves the current mode before forcing MODE_NORMAL; onPause restores it.
        mAudioMode = mAudioManager.getMode();
        if (mAudioMode != AudioManager.MODE_NORMAL) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        volumeControlStream = getVolumeControlStream();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        VoipMediaUtils.getInstance().setSpeakerphoneOn(true);
        // The player is paused on every resume, so returning to the screen does not continue
        // playback automatically.
        videoView.pause();
    }

    @Override
    public void onVideoReady(int w, int h, int duration, long fileSize) {
        float screenWidth = GlobalData.screenWidth;
        float screenHeight = GlobalData.screenHeight;
        // Compares screen and video aspect ratios. Example: on a 1080x1920 screen (1.78), a
        // 640x480 video (0.75) is narrower-than-screen, so it takes width 1080 and height
        // 480*1080/640 = 810, with a top margin of (1920-810)/2 = 555. Otherwise it takes the full
        // height and is centred horizontally.
        if (screenHeight / screenWidth > (float) h / w) {
            int width = (int) screenWidth;
            int height = (int) (h * screenWidth / w);
            android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(width, height);
            params.setMargins(0, (int) (screenHeight - height) / 2, 0, 0);
            videoView.setLayoutParams(params);
        } else {
            int height = (int) (screenHeight);
            int width = (int) (w * screenHeight / h);
            android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(width, height);
            params.setMargins((int) (screenWidth - width) / 2, 0, 0, 0);
            videoView.setLayoutParams(params);
        }
    }

    @Override
    public void onVideoStart() {
    }

    @Override
    public void onVideoPause() {
    }

    @Override
    public void onVideoStop() {
        // Playback ending closes the screen.
        VideoPlayActivity.this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * The parameter is not used; the method runs the field's single task.
     */
    private void download(Attachment attachment) {
        dowloadVideoTask.execute();
    }

    @Override
    protected String getTag() {
        return getClass().getName();
    }

    @Override
    public void onDownloaded(final long downloaded, final long totalLength) {
        // Skips reports with unknown or zero sizes, which also avoids dividing by zero. The
        // callback is posted to the UI thread, and the isFinishing check drops updates after the
        // screen has closed.
        if (downloaded > 0 && totalLength > 0) {
            ThreadPool.runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        float p = ((float) downloaded / totalLength) * 100;
                        progress.setProgress((int) p);
                        VoipLog.v("Download_progress : " + p);
                    }
                }
            });
        }
    }

    /**
     * Left empty: completion and failure are handled by the task's onPostExecute.
     */
    @Override
    public void onCompleted(String localPath) {
    }

    @Override
    public void onFailed() {
    }

    @Override
    public void onCanceled() {
    }
}
