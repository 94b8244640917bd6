package com.mi.vtalk.upload;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.mi.vtalk.business.utils.AttachmentManagerUtils;

import java.util.Map;

/**
 * Read-only view of the attachment downloads in progress: one row per resource id with the
 * bytes loaded so far. Observers of CONTENT_URI (and below) are told of every change.
 */
public class AttachmentDownloadProvider extends ContentProvider {

    public static final String AUTHORITY = "com.mi.vtalk.attachmentdownload";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final String[] COLUMNS = { "resource_id", "downloaded" };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String only = uri.getPathSegments().isEmpty() ? null : uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Map.Entry<String, Long> entry : AttachmentManagerUtils.getDownloading().entrySet()) {
            if (only == null || only.equals(entry.getKey())) {
                cursor.addRow(new Object[] { entry.getKey(), entry.getValue() });
            }
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.com.mi.vtalk.attachmentdownload";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
