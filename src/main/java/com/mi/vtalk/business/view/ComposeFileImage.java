/*
 * Extends FileImage with a fallback URL. When the local file is missing, the worker is told to go
 * to HTTP, and the fetch is handed to an HttpImage that carries over this image's filter and size.
 */
package com.mi.vtalk.business.view;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.mi.vtalk.business.cache.ImageCache;

import java.io.File;

/**
 * A local image file that also knows its URL: when the file is gone, the image is fetched from
 * the URL at the same size and with the same filter.
 */
public class ComposeFileImage extends FileImage {

    private final String mUrl;

    public ComposeFileImage(String file, int w, int h, String url) {
        super(file, w, h);
        mUrl = url;
    }

    @Override
    public boolean needGetFromHttp() {
        // Needs a URL, plus either an empty path or a file that no longer exists. For example, a
        // deleted file with a URL gives true, and an existing file gives false.
        return !TextUtils.isEmpty(mUrl) && (TextUtils.isEmpty(filePath) || !new File(filePath).exists());
    }

    @Override
    public Bitmap getHttpBitmap(ImageCache cache) {
        if (TextUtils.isEmpty(mUrl)) {
            return null;
        }
        HttpImage hi = new HttpImage(mUrl);
        hi.filter = filter;
        hi.width = width;
        hi.height = height;
        // Without this flag, the HttpImage's getBitmap would not download.
        hi.getFromHttp = true;
        return hi.getBitmap(cache);
    }
}
