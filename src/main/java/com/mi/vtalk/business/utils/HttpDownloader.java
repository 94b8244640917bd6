/*
 * Fetches a URL into a file on the calling thread and reports start, progress, completion, failure
 * or cancellation through OnDownloadProgress. The body goes to a temporary sibling file, which is
 * renamed over the target only after the whole body has arrived. A static NetworkUtilsCallback,
 * set through setCallback and shared by every caller, is asked at the start whether to watch a
 * URL. For watched URLs it is asked again before each buffer is written, and a false answer stops
 * the download. The callback must therefore be set before a download begins for that download to
 * be watched.
 */
package com.mi.vtalk.business.utils;

import android.app.Activity;
import android.content.Context;

import com.mi.vtalk.business.cache.DiskLruCache;
import com.mi.vtalk.log.VoipLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.HttpRedirect;

/**
 * Downloads a URL to a file over HTTP, reporting progress. A download whose URL the callback
 * set by setCallback reports as downloading is stopped (onCanceled) once it no longer does.
 */
public class HttpDownloader {

    private static final String TAG = "HttpDownloader";
    /**
     * Used for both the connect and each read, so a stalled server fails the download after 20 s.
     */
    private static final int TIMEOUT_MS = 20000;

    /**
     * The callbacks run on the thread that calls downloadFile. onDownloaded gets the running byte
     * count and a total that falls back to that count when the server sends no length.
     */
    public interface OnDownloadProgress {
        void onDownloaded(long downloaded, long totalLength);

        void onCompleted(String localPath);

        void onFailed();

        void onCanceled();
    }

    /**
     * Progress of a download into the disk cache; the result is a snapshot of the cache entry.
     */
    public interface OnDownloadDiskCacheProgress {
        void onDownloaded(long downloaded, long totalLength);

        void onCompleted(DiskLruCache.Snapshot snapshot);

        void onFailed();
    }

    /**
     * One callback serves every download in the process, so replacing it also changes what
     * running, watched downloads consult.
     */
    private static NetworkUtilsCallback sCallback;

    public static void setCallback(NetworkUtilsCallback callback) {
        sCallback = callback;
    }

    /**
     * Downloads url to dest on the calling thread. Without overwrite an existing non-empty dest
     * counts as downloaded. The bytes go to a temporary file first, so dest never holds half a
     * download. Returns true when dest holds the file.
     */
    public static boolean downloadFile(Context context, String url, File dest, OnDownloadProgress progress,
                                       boolean overwrite) {
        // Every return path sends exactly one final callback: onFailed here, or onCompleted,
        // onCanceled or onFailed further down.
        if (url == null || dest == null) {
            if (progress != null) {
                progress.onFailed();
            }
            return false;
        }
        // An empty file counts as missing, so a zero-length leftover is fetched again.
        if (!overwrite && dest.exists() && dest.length() > 0) {
            if (progress != null) {
                progress.onCompleted(dest.getAbsolutePath());
            }
            return true;
        }
        // Decided once per call: a URL the callback does not claim at the start is never checked
        // again during this download.
        boolean tracked = sCallback != null && sCallback.continueDownloading(url);
        File parent = dest.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Writing to dest.tmp leaves dest untouched until the rename, and a leftover tmp from an
        // earlier run is overwritten by the FileOutputStream.
        File tmp = new File(dest.getAbsolutePath() + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(HttpRedirect.apply(url)).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            int code = conn.getResponseCode();
            // Non-2xx replies go to the catch block, so they end in tmp cleanup and onFailed just
            // like network errors.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            // This is -1 when there is no Content-Length, and progress then reports the running
            // count as the total, e.g. 4096 of 4096.
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            long downloaded = 0;
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked before each buffer is written. On cancel the partial tmp is deleted
                    // and onCanceled is sent instead of onFailed. The finally block closes out
                    // again, which a FileOutputStream ignores.
                    if (tracked && !sCallback.continueDownloading(url)) {
                        out.close();
                        tmp.delete();
                        if (progress != null) {
                            progress.onCanceled();
                        }
                        return false;
                    }
                    out.write(buffer, 0, n);
                    downloaded += n;
                    if (progress != null) {
                        progress.onDownloaded(downloaded, total > 0 ? total : downloaded);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Dest is removed first so renameTo never has to replace an existing file.
            if (dest.exists()) {
                dest.delete();
            }
            if (!tmp.renameTo(dest)) {
                throw new IOException("cannot move " + tmp + " to " + dest);
            }
            if (progress != null) {
                progress.onCompleted(dest.getAbsolutePath());
            }
            return true;
        } catch (IOException e) {
            VoipLog.w(TAG, "download " + url + " failed: " + e);
            tmp.delete();
            if (progress != null) {
                progress.onFailed();
            }
            return false;
        } finally {
            // Runs on every path, including the early return on cancel.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        KeyboardUtils.hideSoftInput(activity);
    }
}
