// Stand-in helper (not part of any SDK): sends every HTTP URL the app or a stand-in names to the
// server stand-in. The setting is the system property "vtalk.http.host" ("host:port", default
// 127.0.0.1:18680, the stand-in's own default); the URL's scheme, host and port are replaced by
// http://<that value>, path and query kept.
package standin;

public class HttpRedirect {
    public static final String PROPERTY = "vtalk.http.host";
    public static final String DEFAULT_HOST = "127.0.0.1:18680";

    public static String apply(String url) {
        String host = System.getProperty(PROPERTY, DEFAULT_HOST);
        if (url == null || host.trim().length() == 0) {
            return url;
        }
        host = host.trim();
        if (!host.contains("://")) {
            host = "http://" + host;
        }
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        // the authority ends at the first '/', '?' or '#' after the scheme
        int end = url.length();
        for (int i = scheme + 3; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        return host + url.substring(end);
    }
}
