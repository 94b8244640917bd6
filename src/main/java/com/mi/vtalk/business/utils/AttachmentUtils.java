/*
 * Gathers the file, download and playback helpers for message attachments. Files live under the
 * app's external files folder, falling back to internal storage, with one subfolder per message
 * type. Downloads are recorded in AttachmentManagerUtils under the attachment's resourceId, or its
 * url when that is missing. Audio playback works in steps: setAudioPlayUIAdapter picks the list
 * item, playAudioAttachment makes sure the file exists on a pool thread and hands it to that item
 * through DownloadCallback, and watchPlaying polls the player and posts PlayNextItemEvent so that
 * the next message can play. canPlayAudioWhenReady is checked before playing and before posting.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.cache.DiskLruCache;
import com.mi.vtalk.business.common.MessageType;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.database.ChatMessageDao;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.task.AttachmentDownloadTask;
import com.mi.vtalk.log.VoipLog;
import com.xiaomi.channel.common.audio.AudioTalkMediaPlayer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Attachment files: where they are kept, their MIME types, downloads, saving to the gallery,
 * and playing audio messages one after another.
 */
public class AttachmentUtils {

    private static final String TAG = "AttachmentUtils";

    /** Drives the speaker animation of the audio message being played. */
    public interface AudioPlayUIAdapter {
        void onStart();

        void onStop();
    }

    /** Told when the audio file of a message is ready to play. */
    public interface DownloadCallback {
        void onPreEx(String filePath);

        void onDownloadSuccess(String filePath);

        void onDownloadFailed(String reason);
    }

    /** Posted when an audio message has played to its end. */
    public static class PlayNextItemEvent {
        public final ChatMessage currentMsg;

        public PlayNextItemEvent(ChatMessage currentMsg) {
            this.currentMsg = currentMsg;
        }
    }

    /** Which list item shows which message, kept by the message list adapter. */
    public static final Map<ChatMessage, AudioPlayUIAdapter> message2Item =
            new ConcurrentHashMap<ChatMessage, AudioPlayUIAdapter>();

    /**
     * Inverse of message2Item, from a list item to the message it shows.
     */
    public static final Map<AudioPlayUIAdapter, ChatMessage> item2Message =
            new ConcurrentHashMap<AudioPlayUIAdapter, ChatMessage>();

    /** Set while the message screen may play audio; cleared when it goes away. */
    public static volatile boolean canPlayAudioWhenReady = false;

    /**
     * The item that plays next; it is read and written only under the AttachmentUtils class
     * monitor.
     */
    private static AudioPlayUIAdapter sAudioPlayUIAdapter;

    // ---- files ----

    /** The folder of attachments of the message type (2 image, 3 audio, 4 video), made if missing. */
    public static String makeDirsIfNeeded(int msgType) {
        String sub;
        switch (msgType) {
            case 2:
                sub = "image";
                break;
            case 3:
                sub = "audio";
                break;
            case 4:
                sub = "video";
                break;
            default:
                sub = "file";
                break;
        }
        Context context = GlobalData.app();
        // getExternalFilesDir gives null when external storage is unavailable; the internal files
        // folder is then used.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, "attachments/" + sub);
        // A failure to create the folder is only logged; its path is still returned.
        if (!dir.exists() && !dir.mkdirs()) {
            VoipLog.w(TAG, "cannot make " + dir);
        }
        return dir.getAbsolutePath();
    }

    /** A new file path in the image folder with the suffix, e.g. ".jpeg". */
    public static String newFilePath(String suffix) {
        return newPath(2, suffix);
    }

    public static String newGifFilePath() {
        return newPath(2, ".gif");
    }

    public static String newVideoFilePath() {
        return newPath(4, ".mp4");
    }

    private static String newPath(int msgType, String suffix) {
        File dir = new File(makeDirsIfNeeded(msgType));
        File file;
        // Names are millisecond stamps, counted up until free; e.g. if 1000.jpeg exists, 1001.jpeg
        // is tried next.
        long stamp = System.currentTimeMillis();
        do {
            file = new File(dir, (stamp++) + suffix);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /** Where the GIF of a resource id is kept. */
    public static String getGifFilePath(String resId, String mimeType) {
        // The name is DiskLruCache's key for resId plus ".gif", in the image folder.
        return new File(makeDirsIfNeeded(2), DiskLruCache.getCommonUrlDiskKey(resId) + ".gif")
                .getAbsolutePath();
    }

    /** The MIME type by the file's extension, else the usual one of the message type. */
    public static String getMimeType(int msgType, String path) {
        // getFileExtensionFromUrl can give an empty string for some paths; the text after the last
        // dot is then used instead.
        String ext = MimeTypeMap.getFileExtensionFromUrl(path != null ? path : "");
        if (TextUtils.isEmpty(ext) && path != null && path.lastIndexOf('.') >= 0) {
            ext = path.substring(path.lastIndexOf('.') + 1);
        }
        String mime = TextUtils.isEmpty(ext) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        if (!TextUtils.isEmpty(mime)) {
            return mime;
        }
        switch (msgType) {
            case 2:
                return "image/jpeg";
            case 3:
                // With no extension the audio default is amr, e.g. a null path with type 3 gives
                // "audio/amr"; with an unknown extension such as "spx" it gives "audio/spx".
                return "audio/" + (TextUtils.isEmpty(ext) ? "amr" : ext.toLowerCase());
            case 4:
                return "video/mp4";
            default:
                return "application/octet-stream";
        }
    }

    public static int getMessageTypeFromMimeType(String mimeType) {
        return MessageType.getMessageType(mimeType);
    }

    /** Sets an image attachment's width and height from its local file. */
    public static void updateAttWidthAndHeight(Attachment att) {
        if (att == null || TextUtils.isEmpty(att.localPath)) {
            return;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Bounds-only decode reads just the header, so no pixel memory is used.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(att.localPath, opts);
        // On a file that can't be decoded the out sizes are not positive, so the attachment keeps
        // its old width and height.
        if (opts.outWidth > 0 && opts.outHeight > 0) {
            att.width = opts.outWidth;
            att.height = opts.outHeight;
        }
    }

    /** Copies the file into the public pictures (or movies) folder and has it scanned. */
    public static boolean saveMultimedia(String localPath, String filename, String mimeType) {
        File src = new File(localPath);
        if (!src.exists()) {
            return false;
        }
        // Only a "video/" MIME type goes to the movies folder; everything else, null included,
        // goes to pictures.
        boolean isVideo = mimeType != null && mimeType.startsWith("video/");
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES), "VTalk");
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        // The copy is named filename or else the source's name; FileOutputStream overwrites a file
        // already there.
        File dst = new File(dir, TextUtils.isEmpty(filename) ? src.getName() : filename);
        try {
            copy(src, dst);
        } catch (IOException e) {
            VoipLog.e(e);
            return false;
        }
        // Scanning makes the copy appear in the gallery; the method returns true without waiting
        // for the scan.
        MediaScannerConnection.scanFile(GlobalData.app(), new String[] { dst.getAbsolutePath() },
                new String[] { mimeType }, null);
        return true;
    }

    private static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buf = new byte[16 * 1024];
            int n;
            // read returns -1 at the end of the file, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    // ---- downloads ----

    public static boolean isResourceDownloading(String resId) {
        return AttachmentManagerUtils.isResourceDownloading(resId);
    }

    public static long getResourceDownloadingProgress(String resId) {
        return AttachmentManagerUtils.getResourceDownloadingProgress(resId);
    }

    /** Ends the download of the resource; HttpDownloader stops a running one. */
    public static void removeDownloadingResource(String resId) {
        AttachmentManagerUtils.removeDownloadingResource(resId);
    }

    /**
     * Downloads the attachment in the background (to its localPath, else a new file); its
     * progress can be read while it runs. callback gets the end.
     */
    public static void downloadResource(Context context, final Attachment att, long msgId, int msgType,
            View view, final HttpUtils.OnDownloadProgress callback) {
        // With no attachment or url the callback fails at once and nothing is recorded as
        // downloading.
        if (att == null || TextUtils.isEmpty(att.url)) {
            if (callback != null) {
                callback.onFailed();
            }
            return;
        }
        // The same key, resourceId or else url, must be used by anyone reading progress or
        // removing the download.
        final String resId = TextUtils.isEmpty(att.resourceId) ? att.url : att.resourceId;
        // Recorded at 0 before the task starts, so isResourceDownloading is already true while it
        // is queued.
        AttachmentManagerUtils.setResourceDownloading(resId, 0);
        new AttachmentDownloadTask(context, msgId, msgType, att, new HttpUtils.OnDownloadProgress() {
            @Override
            public void onDownloaded(long downloaded, long totalLength) {
                AttachmentManagerUtils.setResourceDownloading(resId, downloaded);
                if (callback != null) {
                    callback.onDownloaded(downloaded, totalLength);
                }
            }

            @Override
            public void onCompleted(String localPath) {
                // Success means a non-empty path to a file of more than 0 bytes; an empty result
                // is reported as onFailed.
                boolean ok = !TextUtils.isEmpty(localPath) && new File(localPath).length() > 0;
                if (ok) {
                    // The final size is stored and then the entry is removed, so observers are
                    // notified twice and see the end last.
                    AttachmentManagerUtils.setResourceDownloading(resId, new File(localPath).length());
                }
                AttachmentManagerUtils.removeDownloadingResource(resId);
                if (callback != null) {
                    if (ok) {
                        callback.onCompleted(localPath);
                    } else {
                        callback.onFailed();
                    }
                }
            }

            @Override
            public void onCanceled() {
                AttachmentManagerUtils.removeDownloadingResource(resId);
                if (callback != null) {
                    callback.onCanceled();
                }
            }

            @Override
            public void onFailed() {
                AttachmentManagerUtils.removeDownloadingResource(resId);
                if (callback != null) {
                    callback.onFailed();
                }
            }
        }).executeOnExecutor(HttpUtils.ONLINE_FILE_TASK_EXECUTOR);
    }

    /**
     * Fetches the audio of a received audio message in the background, so it plays at once; the
     * stored message gets the local path.
     */
    public static void autoDownloadAttachment(final ChatMessage msg) {
        if (msg == null || !msg.isAudioMessage()) {
            return;
        }
        final Attachment att = msg.getFirstContent();
        // Nothing is done when the audio already has a local path or has no url to fetch.
        if (att == null || TextUtils.isEmpty(att.url) || !att.isLocalPathEmpty()) {
            return;
        }
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                if (fetchAudio(att)) {
                    // Only the stored message is updated here; the in-memory msg's attachment got
                    // the path in fetchAudio.
                    saveLocalPath(msg, att.localPath);
                }
            }
        });
    }

    /** Downloads the audio file of att to a new path; true when it is there. */
    private static boolean fetchAudio(Attachment att) {
        // The suffix comes from the url's last segment, e.g. ".../voice.amr" gives ".amr", while a
        // segment with no dot gives ".spx".
        String name = att.url.substring(att.url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String suffix = dot >= 0 ? name.substring(dot) : ".spx";
        File file = new File(newPath(3, suffix));
        HttpDownloader.downloadFile(GlobalData.app(), att.url, file, null, true);
        // Success is judged only by the file existing with some bytes after the download call.
        if (file.exists() && file.length() > 0) {
            att.localPath = file.getAbsolutePath();
            return true;
        }
        VoipLog.w(TAG, "audio download failed " + att.url);
        return false;
    }

    private static void saveLocalPath(ChatMessage msg, String localPath) {
        // The DAO is picked by msg.isOnline, and the message is reloaded by its id; if it isn't
        // stored or has no content, nothing is saved.
        ChatMessageDao dao = ChatMessageDao.getInstance(msg.isOnline);
        ChatMessage stored = dao.getMessageByCid(msg.getMsgId());
        if (stored != null && stored.getFirstContent() != null) {
            stored.getFirstContent().localPath = localPath;
            dao.update(stored);
        }
    }

    // ---- audio playing ----

    /** The item whose message plays next; the one before it is told to stop. */
    public static synchronized void setAudioPlayUIAdapter(AudioPlayUIAdapter adapter) {
        // Setting the same item again does not stop it; only a different item makes the old one
        // stop.
        if (sAudioPlayUIAdapter != null && sAudioPlayUIAdapter != adapter) {
            sAudioPlayUIAdapter.onStop();
        }
        sAudioPlayUIAdapter = adapter;
    }

    /**
     * Hands the message's audio file to the current item to play (fetching it first when only
     * the url is known). When it has played to its end, PlayNextItemEvent is posted.
     */
    public static void playAudioAttachment(final ChatMessage msg) {
        final Attachment att = msg != null ? msg.getFirstContent() : null;
        final AudioPlayUIAdapter adapter;
        synchronized (AttachmentUtils.class) {
            adapter = sAudioPlayUIAdapter;
        }
        // Only an item that also implements DownloadCallback can be given the file; otherwise the
        // call does nothing.
        if (att == null || !(adapter instanceof DownloadCallback)) {
            return;
        }
        final DownloadCallback callback = (DownloadCallback) adapter;
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                // An existing local file is used as it is; otherwise the url, if any, is
                // downloaded first.
                boolean ready = !att.isLocalPathEmpty() && new File(att.localPath).exists();
                if (!ready && !TextUtils.isEmpty(att.url)) {
                    ready = fetchAudio(att);
                    if (ready) {
                        saveLocalPath(msg, att.localPath);
                    }
                }
                if (!ready) {
                    // Callbacks come on the pool thread, not the main thread.
                    callback.onDownloadFailed("no audio file");
                    return;
                }
                // Checked after a possibly long download, so leaving the screen meanwhile drops
                // the playback without any callback.
                if (!canPlayAudioWhenReady) {
                    return;
                }
                callback.onPreEx(att.localPath);
                callback.onDownloadSuccess(att.localPath);
                // att.duration is multiplied by 1000 into milliseconds for the watch.
                watchPlaying(msg, att.localPath, att.duration * 1000L);
            }
        });
    }

    /**
     * Polls the player: once the file has played and stopped after about its duration (not
     * stopped early by a tap), the next audio may follow.
     */
    private static void watchPlaying(final ChatMessage msg, final String path, final long durationMs) {
        // The start time is taken before the watcher is queued, so time spent waiting for a pool
        // thread counts toward the duration.
        final long start = System.currentTimeMillis();
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                boolean started = false;
                // The watch gives up after the duration plus 10 seconds; e.g. a 5 s clip is
                // watched for at most 15 s.
                while (System.currentTimeMillis() - start < durationMs + 10000) {
                    boolean playing = AudioTalkMediaPlayer.getInstance().isPlaying(path);
                    if (playing) {
                        started = true;
                    } else if (started) {
                        // A stop within a second of the duration counts as the end; e.g. for a 5 s
                        // clip a stop at 4.2 s posts the event, but a stop at 2 s does not.
                        if (System.currentTimeMillis() - start >= durationMs - 1000
                                && canPlayAudioWhenReady) {
                            EventBus.getDefault().post(new PlayNextItemEvent(msg));
                        }
                        return;
                    }
                    try {
                        // Polls every 300 ms.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        // An interrupt ends the watch without posting.
                        return;
                    }
                }
            }
        });
    }
}
