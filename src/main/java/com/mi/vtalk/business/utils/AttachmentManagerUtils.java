/*
 * Keeps a process-wide record of running attachment downloads, from resource id to bytes loaded.
 * The download code writes to it and the UI reads it, and every write or removal fires a
 * content-change notification on a per-resource URI so that observers can refresh.
 */
package com.mi.vtalk.business.utils;

import android.net.Uri;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.upload.AttachmentDownloadProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The attachment downloads in progress, by resource id (the attachment's resourceId or url),
 * with the bytes loaded so far. A change is announced on AttachmentDownloadProvider.CONTENT_URI.
 */
public class AttachmentManagerUtils {

    /**
     * ConcurrentHashMap because progress is written from download threads while the UI reads it;
     * it rejects null keys, hence the null checks below.
     */
    private static final Map<String, Long> sDownloading = new ConcurrentHashMap<String, Long>();

    public static boolean isResourceDownloading(String resId) {
        return resId != null && sDownloading.containsKey(resId);
    }

    /** Bytes loaded so far, 0 when the resource is not downloading. */
    public static long getResourceDownloadingProgress(String resId) {
        Long loaded = resId != null ? sDownloading.get(resId) : null;
        // A missing entry and a null id both read as 0, so 0 can't tell "not downloading" from
        // "just started".
        return loaded != null ? loaded : 0;
    }

    static void setResourceDownloading(String resId, long loaded) {
        if (resId != null) {
            sDownloading.put(resId, loaded);
            // Every progress update notifies observers, so they are told once per reported chunk.
            notifyChange(resId);
        }
    }

    /** Ends the download's entry; a running download sees it and stops. */
    static void removeDownloadingResource(String resId) {
        // Notifies only when an entry was actually removed, so a second removal of the same id is
        // silent.
        if (resId != null && sDownloading.remove(resId) != null) {
            notifyChange(resId);
        }
    }

    private static void notifyChange(String resId) {
        // Uri.encode turns an id that is a url, slashes and all, into a single path segment under
        // CONTENT_URI.
        GlobalData.app().getContentResolver().notifyChange(
                Uri.withAppendedPath(AttachmentDownloadProvider.CONTENT_URI, Uri.encode(resId)), null);
    }
}
