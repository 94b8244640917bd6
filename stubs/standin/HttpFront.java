// Server stand-in (not part of any SDK): reads each HTTP request (query, url-encoded or multipart form,
// JSON object values) and hands it to the first HttpCalls family that accepts its path.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class HttpFront {

    static void install(final Server server, HttpServer http) {
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                HttpCalls.Reply reply;
                HttpCalls.Request request = null;
                try {
                    request = read(exchange);
                    reply = dispatch(server, request);
                } catch (Exception e) {
                    Server.log("http " + exchange.getRequestURI() + " failed: " + e);
                    reply = HttpCalls.Reply.status(500);
                }
                Server.log("http " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                        + " -> " + reply.status);
                exchange.getResponseHeaders().set("Content-Type", reply.contentType);
                boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");
                exchange.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (!head) {
                        out.write(reply.body);
                    }
                }
            }
        });
    }

    private static HttpCalls.Reply dispatch(Server server, HttpCalls.Request request) throws Exception {
        for (HttpCalls calls : server.httpCalls()) {
            if (calls.accepts(request.method, request.path)) {
                return calls.handle(request);
            }
        }
        return HttpCalls.Reply.status(404);
    }

    private static HttpCalls.Request read(HttpExchange exchange) throws IOException {
        HttpCalls.Request r = new HttpCalls.Request();
        r.method = exchange.getRequestMethod().toUpperCase();
        r.path = exchange.getRequestURI().getPath();
        r.params = new HashMap<>();
        r.files = new HashMap<>();
        r.headers = new HashMap<>();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) {
                r.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
        }
        parseForm(exchange.getRequestURI().getRawQuery(), r.params);
        r.body = readAll(exchange.getRequestBody());
        String type = r.header("content-type");
        type = type == null ? "" : type.toLowerCase();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(r.body, type, r.params, r.files);
        } else if (type.startsWith("application/json") || (r.body.length > 0 && r.body[0] == '{')) {
            mergeJson(new String(r.body, StandardCharsets.UTF_8), r.params);
        }
        for (String value : r.params.values().toArray(new String[0])) {
            if (value.trim().startsWith("{")) {
                mergeJson(value, r.params);
            }
        }
        return r;
    }

    private static void mergeJson(String text, Map<String, String> params) {
        try {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!params.containsKey(key)) {
                    params.put(key, String.valueOf(json.get(key)));
                }
            }
        } catch (Exception e) {
            // not a JSON object
        }
    }

    private static void parseForm(String text, Map<String, String> params) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(name, value);
            } catch (IllegalArgumentException e) {
                // not form text
            }
        }
    }

    private static void parseMultipart(byte[] body, String type, Map<String, String> params,
            Map<String, byte[]> files) {
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundaryText = type.substring(b + 9).split(";")[0].trim();
        if (boundaryText.startsWith("\"")) {
            boundaryText = boundaryText.substring(1, boundaryText.length() - 1);
        }
        byte[] boundary = ("--" + boundaryText).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length + 2; // boundary line ends with CRLF
            int next = indexOf(body, boundary, start);
            if (next < 0 || start >= body.length) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = attribute(headers, "name");
            if (name != null) {
                if (attribute(headers, "filename") != null) {
                    files.put(name, content);
                } else {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int i = headers.indexOf(key);
        if (i < 0) {
            key = ";" + name + "=\"";
            i = headers.indexOf(key);
        }
        if (i < 0) {
            return null;
        }
        int start = i + key.length();
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
