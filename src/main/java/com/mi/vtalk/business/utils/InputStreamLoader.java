/*
 * Hands out a fresh InputStream over one source each time get() is called, so a reader that must
 * go through the data more than once can start again from the beginning. A constructor fixes the
 * source: a file path, a raw resource of the app context, or a content URI. get() closes the
 * stream it last returned before opening the next, and close() ends the last one. Only one stream
 * is open at a time, so a stream from an earlier get() is closed by the next call.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.net.Uri;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.log.VoipLog;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens an image source (file, raw resource or content URI) as often as a decoder needs it:
 * each get() closes the stream before and opens a fresh one.
 */
public class InputStreamLoader {

    private String mPath;
    /**
     * 0 means no resource; get() tries it only when neither a path nor a URI is set.
     */
    private int mResId;
    private Context mContext;
    private Uri mUri;
    private InputStream mInputStream;

    public InputStreamLoader(String path) {
        mPath = path;
    }

    public InputStreamLoader(int resId) {
        mResId = resId;
        mContext = GlobalData.app();
    }

    public InputStreamLoader(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
        // A file URI is read through FileInputStream by its path rather than through the content
        // resolver, because get() tries mPath first.
        if ("file".equals(uri.getScheme())) {
            mPath = uri.getPath();
        }
    }

    /** @return a new stream from the start of the source, or null if it can't be opened */
    public InputStream get() {
        // Without this each call would leave the previous stream open.
        close();
        try {
            // Sources are tried in this order; with none set (resource id 0), nothing is opened
            // and null is returned.
            if (mPath != null) {
                mInputStream = new FileInputStream(mPath);
            } else if (mUri != null) {
                mInputStream = mContext.getContentResolver().openInputStream(mUri);
            } else if (mResId != 0) {
                mInputStream = mContext.getResources().openRawResource(mResId);
            }
        } catch (Exception e) {
            // Any failure, such as a missing file, an unknown resource or a refused URI, is logged
            // and gives null instead of an exception.
            VoipLog.e("InputStreamLoader open failed", e);
            mInputStream = null;
        }
        // A stream without mark/reset is wrapped in a BufferedInputStream with a 16384-byte
        // buffer, which supports them, so a reader can mark and rewind.
        if (mInputStream != null && !mInputStream.markSupported()) {
            mInputStream = new BufferedInputStream(mInputStream, 16384);
        }
        return mInputStream;
    }

    public void close() {
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                // nothing to do
            }
            mInputStream = null;
        }
    }
}
