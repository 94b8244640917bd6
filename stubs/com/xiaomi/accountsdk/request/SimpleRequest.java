// Stand-in for the sign-in SDK's SimpleRequest (com.xiaomi.accountsdk): plain HTTP GET/POST over
// HttpURLConnection. Every URL goes through standin.HttpRedirect, so the system property
// "vtalk.http.host" points all calls at the server stand-in. HTTP 401 -> AuthenticationFailureException,
// 403 -> AccessDeniedException, any other non-2xx -> IOException. A JSON body (optionally after the
// "&&&START&&&" marker) is read into a MapContent by the *AsMap calls.
package com.xiaomi.accountsdk.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import standin.HttpRedirect;

public class SimpleRequest {
    private static final int TIMEOUT_MS = 15000;
    private static final String BODY_MARKER = "&&&START&&&";

    public static class StringContent {
        private final String mBody;

        public StringContent(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }

        @Override
        public String toString() {
            return "StringContent{body=" + mBody + "}";
        }
    }

    public static class MapContent {
        private final Map<String, Object> mBody;

        public MapContent(Map<String, Object> body) {
            mBody = body != null ? body : new HashMap<String, Object>();
        }

        /** JSON objects come back as Map, arrays as List, numbers as Integer/Long/Double. */
        public Object getFromBody(String key) {
            return mBody.get(key);
        }

        @Override
        public String toString() {
            return "MapContent{body=" + mBody + "}";
        }
    }

    public static StringContent getAsString(String url, Map<String, String> params,
            Map<String, String> cookies, boolean readBody)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        String query = encode(params);
        if (query.length() > 0) {
            url = url + (url.contains("?") ? "&" : "?") + query;
        }
        return new StringContent(request("GET", url, null, cookies, readBody));
    }

    public static StringContent postAsString(String url, Map<String, String> params,
            Map<String, String> cookies, boolean readBody)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        return new StringContent(request("POST", url, encode(params), cookies, readBody));
    }

    public static MapContent getAsMap(String url, Map<String, String> params,
            Map<String, String> cookies, boolean readBody)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        return toMapContent(getAsString(url, params, cookies, readBody).getBody());
    }

    public static MapContent postAsMap(String url, Map<String, String> params,
            Map<String, String> cookies, boolean readBody)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        return toMapContent(postAsString(url, params, cookies, readBody).getBody());
    }

    private static String request(String method, String url, String form, Map<String, String> cookies,
            boolean readBody) throws IOException, AccessDeniedException, AuthenticationFailureException {
        HttpURLConnection conn = (HttpURLConnection) new URL(HttpRedirect.apply(url)).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            if (cookies != null && !cookies.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : cookies.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append(e.getKey()).append('=').append(e.getValue());
                }
                conn.setRequestProperty("Cookie", sb.toString());
            }
            if (form != null) {
                byte[] data = form.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.close();
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new AuthenticationFailureException("HTTP 401 from " + url);
            } else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AccessDeniedException("HTTP 403 from " + url);
            } else if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            if (!readBody) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private static MapContent toMapContent(String body) throws IOException {
        if (body == null) {
            return null;
        }
        if (body.startsWith(BODY_MARKER)) {
            body = body.substring(BODY_MARKER.length());
        }
        try {
            return new MapContent(toMap(new JSONObject(body)));
        } catch (JSONException e) {
            throw new IOException("reply is not a JSON object: " + body);
        }
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
