/*
 * Sends a GET or a URL-encoded form POST over HttpURLConnection and returns the whole reply body
 * decoded as UTF-8. Both public calls build a body (or none) and pass it to request. request sets
 * the timeouts, writes any form and lets readReply check the status and read the body, and the
 * connection is disconnected afterwards whatever happens. Failures reach the caller as
 * IOException.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import standin.HttpRedirect;

/**
 * Plain HTTP GET and form POST returning the reply body as text.
 */
public class Network {

    /**
     * Used as both the connect timeout and the read timeout, 15 seconds each.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * A null context counts as no network.
     */
    public static boolean hasNetwork(Context context) {
        return context != null && NetAvailableUtils.netAvailable(context);
    }

    public static String doHttpGet(Context context, String url) throws IOException {
        // The context is not used; a null form makes request send a GET.
        return request(url, null);
    }

    public static String doHttpPost(Context context, String url, List<NameValuePair> params) throws IOException {
        // Pairs are joined as name=value with '&' between them, both parts URL-encoded in UTF-8.
        // Name "q" with value "a b" gives "q=a+b", and a null value gives "q=". Null or empty
        // params still POST, with an empty body.
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (NameValuePair pair : params) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
        }
        return request(url, form.toString());
    }

    /**
     * GET when form is null, else a form POST. A reply other than 2xx throws IOException.
     */
    private static String request(String url, String form) throws IOException {
        // The URL passes through HttpRedirect.apply before it is opened.
        HttpURLConnection conn = (HttpURLConnection) new URL(HttpRedirect.apply(url)).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            if (form != null) {
                byte[] data = form.getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The body length is known, so the body is streamed with a fixed Content-Length
                // instead of being buffered by the connection. The output is closed before the
                // reply is read.
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.close();
            }
            return readReply(conn);
        } finally {
            // Runs on success and on any exception, so the connection is always released.
            conn.disconnect();
        }
    }

    static String readReply(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // Any status outside 200..299 throws before the body is read, including a redirect the
        // connection did not follow.
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP " + code + " from " + conn.getURL());
        }
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            IOUtils.copy(in, bytes);
            // The body is gathered in full before decoding, so a multi-byte character split across
            // reads is still decoded whole.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
