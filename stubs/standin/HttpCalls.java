// Server stand-in (not part of any SDK): one family of HTTP endpoints, chosen by path (the host of the
// app's URL is lost on the way through standin.HttpRedirect). See Server.java.
package standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public interface HttpCalls {

    boolean accepts(String method, String path);

    Reply handle(Request request) throws Exception;

    class Request {
        public String method;
        public String path;
        /** Query and form parameters; the fields of a JSON object value (e.g. p={...}) too. */
        public Map<String, String> params;
        public Map<String, byte[]> files;
        public byte[] body;
        public Map<String, String> headers;

        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    class Reply {
        public int status = 200;
        public String contentType;
        public byte[] body;

        public static Reply json(JSONObject json) {
            return text("application/json", json.toString());
        }

        public static Reply text(String type, String text) {
            return bytes(type, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(String type, byte[] body) {
            Reply r = new Reply();
            r.contentType = type;
            r.body = body;
            return r;
        }

        public static Reply status(int status) {
            Reply r = text("text/plain", "status " + status);
            r.status = status;
            return r;
        }
    }
}
