/*
 * Holds only the base Uri of download progress changes. A ContentObserver registered on it with
 * notifyForDescendants sees every resource's changes.
 */
package com.mi.vtalk.upload;

import android.net.Uri;

/**
 * Where the attachment downloads in progress are announced: AttachmentManagerUtils notifies
 * CONTENT_URI/<resource id> on every change.
 */
public class AttachmentDownloadProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.mi.vtalk.attachmentdownload");
}
