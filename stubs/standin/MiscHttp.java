// Server stand-in (not part of any SDK): the update check, feedback and statistics uploads.
//   GET  /v2/user/<id>/grayupgarde {currentVersion, ...} -> {"result": "ok", "data": {"newUpdate": ...}};
//        an update is offered only when a newer build was published here (publishVersion, optionally forced:
//        data.custom.forced), so by default none; fullSize is the stored package's size in bytes.
//   POST /vuf.do {vuid, feedbackmessage (Base64), logurl, ...} and /api/feedbackdata {data (JSON)}: kept and
//        printed; -> {"result": "ok"} / {"result": "1"}.
//   POST /p.do {data: Base64 JSON}: kept; -> {"result": "ok", "received": n} or "error" when unreadable.
package standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class MiscHttp implements HttpCalls {

    private final Server mServer;
    private final List<String> mFeedback = new ArrayList<>();
    private final List<String> mStatistics = new ArrayList<>();
    private int mLatestVersion;
    private String mLatestUrl;
    private String mLatestRemark;
    private boolean mLatestForced;

    public MiscHttp(Server server) {
        mServer = server;
    }

    /** Offers this build to clients whose currentVersion is lower. */
    public synchronized void publishVersion(int versionCode, String downloadUrl, String remark) {
        publishVersion(versionCode, downloadUrl, remark, false);
    }

    /** The same; a forced update must be taken (the client offers no "later"). */
    public synchronized void publishVersion(int versionCode, String downloadUrl, String remark, boolean forced) {
        mLatestVersion = versionCode;
        mLatestUrl = downloadUrl;
        mLatestRemark = remark;
        mLatestForced = forced;
    }

    /** The feedback received so far, one line each. */
    public synchronized List<String> feedback() {
        return new ArrayList<>(mFeedback);
    }

    /** The statistics reports received so far, as the JSON texts they carried. */
    public synchronized List<String> statistics() {
        return new ArrayList<>(mStatistics);
    }

    @Override
    public boolean accepts(String method, String path) {
        return path.endsWith("/grayupgarde") || path.equals("/vuf.do") || path.equals("/api/feedbackdata")
                || path.equals("/p.do");
    }

    @Override
    public synchronized Reply handle(Request r) throws Exception {
        if (r.path.endsWith("/grayupgarde")) {
            long current = AccountHttp.parseLong(r.param("currentVersion"));
            JSONObject data = new JSONObject().put("newUpdate", mLatestVersion > current);
            if (mLatestVersion > current) {
                data.put("toVersion", mLatestVersion).put("downloadUrl", mLatestUrl).put("remark", mLatestRemark)
                        .put("fullSize", mServer.family(FileHttp.class).size(mLatestUrl))
                        .put("custom", new JSONObject().put("forced", mLatestForced));
            }
            return Reply.json(new JSONObject().put("result", "ok").put("data", data));
        }
        if (r.path.equals("/p.do")) {
            try {
                String text = new String(Base64.getMimeDecoder().decode(r.param("data")), StandardCharsets.UTF_8);
                new JSONObject(text);
                mStatistics.add(text);
                return Reply.json(new JSONObject().put("result", "ok").put("received", mStatistics.size()));
            } catch (Exception e) {
                return Reply.json(new JSONObject().put("result", "error"));
            }
        }
        String text = r.path.equals("/vuf.do") ? "from " + r.param("vuid") + ": " + decode(r.param("feedbackmessage"))
                + " images " + decode(r.param("imagesurls")) + " log " + r.param("logurl") : String.valueOf(r.param("data"));
        mFeedback.add(text);
        Server.log("feedback " + text);
        return Reply.json(new JSONObject().put("result", r.path.equals("/vuf.do") ? "ok" : "1"));
    }

    private static String decode(String base64) {
        try {
            return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return String.valueOf(base64);
        }
    }
}
