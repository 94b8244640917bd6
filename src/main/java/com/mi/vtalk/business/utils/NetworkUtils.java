/*
 * Gives the feedback code one class for Network's availability check and form POST and for
 * HttpUtils' file upload; each method forwards to one of those classes.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;

import org.apache.http.NameValuePair;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The network calls of the feedback service; the work is Network's and HttpUtils'.
 */
public class NetworkUtils {

    public static boolean hasNetwork(Context context) {
        return Network.hasNetwork(context);
    }

    public static String doHttpPost(Context context, String url, List<NameValuePair> params) throws IOException {
        return Network.doHttpPost(context, url, params);
    }

    /**
     * Uploads the log file as the multipart field "file"; returns the reply body.
     */
    public static String uploadLogfile(Context context, String url, File file) throws IOException {
        // The context is not passed on; "file" is the multipart field name of the upload.
        return HttpUtils.uploadFile(url, file, "file");
    }
}
