/*
 * Wraps the sign-in SDK's SimpleRequest for GET and POST calls. It turns NameValuePair lists into
 * parameter maps and reads typed fields out of MapContent replies, falling back to caller
 * defaults. It also uploads a file as a one-part multipart POST over HttpURLConnection and passes
 * downloads on to HttpDownloader. Every method blocks the calling thread, and
 * ONLINE_FILE_TASK_EXECUTOR is the two-thread pool for running file transfers off it.
 */
package com.mi.vtalk.business.utils;

import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.request.SimpleRequest;

import org.apache.http.NameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import standin.HttpRedirect;

/**
 * Requests to the app's HTTP services (through the sign-in SDK's SimpleRequest, JSON replies
 * read as MapContent), file upload and download, and readers of reply fields.
 */
public class HttpUtils {

    /**
     * Connect and read timeout for uploadFile.
     */
    private static final int TIMEOUT_MS = 30000;

    // Downloads and uploads of files run here, apart from the other tasks.
    public static final Executor ONLINE_FILE_TASK_EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * Carries the same callbacks as HttpDownloader.OnDownloadProgress, so an instance can be
     * passed straight to HttpDownloader.downloadFile.
     */
    public interface OnDownloadProgress extends HttpDownloader.OnDownloadProgress {
    }

    /**
     * LinkedHashMap keeps the list's order, and a null list gives an empty map. Pairs with null
     * values are dropped, and a repeated name keeps its last value, e.g. [a=1, b=null, a=2] gives
     * {a=2}.
     */
    private static Map<String, String> toMap(List<NameValuePair> params) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (params != null) {
            for (NameValuePair pair : params) {
                if (pair.getValue() != null) {
                    map.put(pair.getName(), pair.getValue());
                }
            }
        }
        return map;
    }

    /**
     * The V2 GET returns the reply as a plain string, while doV2Post returns it parsed as a map;
     * the null and true arguments are passed through as they stand.
     */
    public static SimpleRequest.StringContent doV2Get(String url, List<NameValuePair> params)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        return SimpleRequest.getAsString(url, toMap(params), null, true);
    }

    public static SimpleRequest.MapContent doV2Post(String url, List<NameValuePair> params)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        return SimpleRequest.postAsMap(url, toMap(params), null, true);
    }

    /**
     * Parses the reply as a map, so besides network and auth errors it can also throw
     * SimpleRequest's CipherException or InvalidResponseException.
     */
    public static SimpleRequest.MapContent doV4Get(String url, List<NameValuePair> params)
            throws IOException, CipherException, AccessDeniedException, InvalidResponseException,
            AuthenticationFailureException {
        return SimpleRequest.getAsMap(url, toMap(params), null, true);
    }

    /**
     * The parameters as one JSON object, sent as p=<json>.
     */
    public static SimpleRequest.MapContent doV4Get(String url, String jsonParams)
            throws IOException, CipherException, AccessDeniedException, InvalidResponseException,
            AuthenticationFailureException {
        // The whole JSON string travels as one parameter named p, and any encoding of it is left
        // to SimpleRequest.
        Map<String, String> map = new HashMap<String, String>();
        map.put("p", jsonParams);
        return SimpleRequest.getAsMap(url, map, null, true);
    }

    /**
     * Null content reads like a missing key, so every getter then returns its default.
     */
    private static Object get(SimpleRequest.MapContent content, String key) {
        return content == null ? null : content.getFromBody(key);
    }

    /**
     * Numbers are cut to int with intValue (3.9 gives 3). Strings are trimmed and parsed (" 42 "
     * gives 42). Unparsable strings, other types or a missing key give defValue.
     */
    public static Integer getInteger(SimpleRequest.MapContent content, String key, Integer defValue) {
        Object value = get(content, key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
        return defValue;
    }

    /**
     * Follows the same rules as getInteger but with long range, so "12345678901" parses here,
     * while getInteger would return its default.
     */
    public static Long getLong(SimpleRequest.MapContent content, String key, Long defValue) {
        Object value = get(content, key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
        return defValue;
    }

    /**
     * Any non-null value becomes text through String.valueOf, so the number 5 becomes "5". Only a
     * missing or null value gives defValue.
     */
    public static String getString(SimpleRequest.MapContent content, String key, String defValue) {
        Object value = get(content, key);
        return value == null ? defValue : String.valueOf(value);
    }

    /**
     * Returns the reply's own List object only when the value is a List; a single object or a
     * string under the key yields defValue.
     */
    public static List<?> getArrayList(SimpleRequest.MapContent content, String key, List<?> defValue) {
        Object value = get(content, key);
        return value instanceof List ? (List<?>) value : defValue;
    }

    /**
     * POSTs the file as a multipart form field; returns the reply body.
     */
    public static String uploadFile(String url, File file, String fieldName) throws IOException {
        // The same boundary string must appear in the Content-Type header and in both delimiter
        // lines written below.
        String boundary = "----vtalk" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(HttpRedirect.apply(url)).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Chunked mode streams the file without holding the whole body in memory and without
            // sending a Content-Length.
            conn.setChunkedStreamingMode(8192);
            OutputStream out = conn.getOutputStream();
            // The part header puts the field name and file name in quotes as given, and ends with
            // the blank line that precedes the raw bytes.
            String head = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n";
            out.write(head.getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            try {
                IOUtils.copy(in, out);
            } finally {
                in.close();
            }
            // The delimiter with a trailing -- ends the multipart body, and closing out finishes
            // the chunked request before the reply is read.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            return Network.readReply(conn);
        } finally {
            // Disconnect runs even when writing or reading throws; the IOException still reaches
            // the caller.
            conn.disconnect();
        }
    }

    /**
     * Downloads url to dest (replacing it) on the calling thread; true on success.
     */
    public static boolean downloadFile(String url, File dest, OnDownloadProgress progress) {
        // Always overwrites, so an existing dest is downloaded again; the context is passed as
        // null.
        return HttpDownloader.downloadFile(null, url, dest, progress, true);
    }
}
