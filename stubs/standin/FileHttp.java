// Server stand-in (not part of any SDK): the file store in place of the cloud storage.
//   Upload auth over HTTP: GET /mfas/auth?token=<service token>&data=<Base64(Cryptor.encrypt(JSON
//     {canonicalizedHeaders, contentMd5, contentType, httpVerb, suffix, vuid[, authType:"HEAD"]},
//     security key))> -> {"errorCode": 0, "data": Base64(Cryptor.encrypt(JSON {authorization, date,
//     fileInfo: {url, objectKey, bucket, acl}}))}; errorCode 1 for an unknown token or bad data.
//   The same over MiLink: command "voip.upload.auth", AuthUploadFileProto.AuthRequest -> AuthResponse.
//   Object keys are "<vuid>_<key>.<suffix>", so an avatar bound by key (voip.user.bindicon avatarKey) is at
//     the url AvatarUtils.genAvatarUrl makes.
//   Upload: PUT (or POST) of the bytes to any path ending in the issued objectKey, with the issued
//     Authorization header (and Content-MD5, Base64, if sent). Download: GET (or HEAD) /files/<objectKey>
//     (the url) or the upload path.
//   Avatar upload: POST /ucenter/uploadIcon (multipart, field "file") -> {"errorCode": 200, "iconUrl"}.
//   Log upload of FeedbackService: POST /upfile (multipart, any file field) -> {"url"}.
package standin;

import com.mi.milink.sdk.util.crypt.Cryptor;
import com.mi.vtalk.proto.AuthUploadFileProto.AuthRequest;
import com.mi.vtalk.proto.AuthUploadFileProto.AuthResponse;
import com.mi.vtalk.proto.AuthUploadFileProto.FileInfo;

import org.json.JSONObject;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FileHttp implements HttpCalls, Commands {

    private static final String BUCKET = "vtalk";

    private final Server mServer;
    // objectKey -> issued Authorization; objectKey -> stored bytes
    private final Map<String, String> mGrants = new HashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final Map<String, String> mTypes = new HashMap<>();
    // Signs the grants.
    private final String mSecret = UUID.randomUUID().toString();
    private long mLastKey;

    public FileHttp(Server server) {
        mServer = server;
    }

    @Override
    public boolean accepts(String method, String path) {
        return path.equals("/mfas/auth") || path.startsWith("/files/") || path.equals("/ucenter/uploadIcon")
                || path.equals("/upfile") || isGranted(path);
    }

    private synchronized boolean isGranted(String path) {
        return mGrants.containsKey(path.substring(path.lastIndexOf('/') + 1));
    }

    @Override
    public Reply handle(Request r) throws Exception {
        if (r.path.equals("/mfas/auth")) {
            return Reply.json(auth(r));
        }
        if (r.method.equals("GET") || r.method.equals("HEAD")) {
            String key = r.path.substring(r.path.lastIndexOf('/') + 1);
            synchronized (this) {
                byte[] data = mFiles.get(key);
                return data == null ? Reply.status(404) : Reply.bytes(mTypes.get(key), data);
            }
        }
        if (r.path.equals("/ucenter/uploadIcon") || r.path.equals("/upfile")) {
            byte[] file = r.files.get("file");
            if (file == null && !r.files.isEmpty()) {
                file = r.files.values().iterator().next();
            }
            if (file == null) {
                return Reply.json(new JSONObject().put("errorCode", 400).put("msg", "no file"));
            }
            String key = store(file, "application/octet-stream");
            String url = filesUrl() + key;
            return Reply.json(r.path.equals("/upfile") ? new JSONObject().put("url", url)
                    : new JSONObject().put("errorCode", 200).put("iconUrl", url));
        }
        // An upload to a granted object key.
        String key = r.path.substring(r.path.lastIndexOf('/') + 1);
        synchronized (this) {
            String auth = r.header("authorization");
            String md5 = r.header("content-md5");
            if (auth == null || !auth.equals(mGrants.get(key))) {
                return Reply.status(403);
            }
            if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(r.body)))) {
                return Reply.status(400);
            }
            mFiles.put(key, r.body);
            String type = r.header("content-type");
            mTypes.put(key, type != null ? type : "application/octet-stream");
        }
        Server.log("stored " + key + " (" + r.body.length + " bytes)");
        return Reply.status(200);
    }

    /** The download address of stored files: this server's own HTTP port on loopback, so a link works as it is. */
    private String filesUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getHttpPort() + "/files/";
    }

    /** Stores a file (e.g. a package to offer as an update); its download url. */
    public String put(byte[] data, String type) {
        return filesUrl() + store(data, type);
    }

    /** The size in bytes of the stored file a download url names, or -1. */
    public synchronized int size(String url) {
        byte[] data = mFiles.get(url.substring(url.lastIndexOf('/') + 1));
        return data == null ? -1 : data.length;
    }

    private synchronized String store(byte[] data, String type) {
        String key = UUID.randomUUID().toString().replace("-", "");
        mFiles.put(key, data);
        mTypes.put(key, type);
        return key;
    }

    /** A grant for one upload: a new object key and the Authorization the upload must carry. */
    private synchronized Grant grant(long vuid, String verb, String md5, String type, String date,
            String suffix) throws Exception {
        Grant g = new Grant();
        // "<vuid>_<key>.<suffix>", the name AvatarUtils.genAvatarUrl gives an avatar bound with that key.
        mLastKey = Math.max(System.currentTimeMillis(), mLastKey + 1);
        g.objectKey = vuid + "_" + mLastKey + (suffix == null || suffix.isEmpty() ? ""
                : suffix.startsWith(".") ? suffix : "." + suffix);
        byte[] sig = MessageDigest.getInstance("SHA-1").digest((mSecret + "\n" + verb + "\n" + md5 + "\n"
                + type + "\n" + date + "\n/" + BUCKET + "/" + g.objectKey).getBytes(StandardCharsets.UTF_8));
        g.authorization = "KSS standin:" + Base64.getEncoder().encodeToString(sig);
        g.date = date;
        mGrants.put(g.objectKey, g.authorization);
        return g;
    }

    private static class Grant {
        String objectKey;
        String authorization;
        String date;
    }

    private JSONObject auth(Request r) throws Exception {
        Accounts.Token token = mServer.accounts().token(r.param("token"));
        byte[] plain = null;
        if (token != null && r.param("data") != null) {
            plain = Cryptor.decrypt(Base64.getMimeDecoder().decode(r.param("data")),
                    token.security.getBytes(StandardCharsets.UTF_8));
        }
        if (plain == null) {
            return new JSONObject().put("errorCode", 1).put("msg", "bad token or data");
        }
        JSONObject req = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        String verb = "HEAD".equals(req.optString("authType")) ? "HEAD" : req.optString("httpVerb", "PUT");
        String date = r.header("date") != null ? r.header("date") : new java.util.Date().toString();
        Accounts.Account account = mServer.accounts().accountOfToken(r.param("token"));
        Grant g = grant(account != null ? account.vuid : 0, verb, req.optString("contentMd5"), req.optString("contentType"), date,
                req.optString("suffix"));
        JSONObject data = new JSONObject().put("authorization", g.authorization).put("date", g.date)
                .put("fileInfo", new JSONObject().put("url", filesUrl() + g.objectKey)
                        .put("objectKey", g.objectKey).put("bucket", BUCKET).put("acl", "public-read"));
        byte[] sealed = Cryptor.encrypt(data.toString().getBytes(StandardCharsets.UTF_8),
                token.security.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("errorCode", 0).put("data", Base64.getEncoder().encodeToString(sealed));
    }

    @Override
    public boolean accepts(String cmd) {
        return cmd.equals("voip.upload.auth");
    }

    @Override
    public byte[] handle(Session from, String cmd, byte[] data) throws Exception {
        AuthRequest req = AuthRequest.parseFrom(data);
        String verb = req.getAuthType() == 1 ? "HEAD" : req.getHttpVerb();
        Grant g = grant(from.getVuid(), verb, req.getContentMd5(), req.getContentType(), req.getDate(), req.getSuffix());
        return AuthResponse.newBuilder().setErrorCode(0).setAuthorization(g.authorization).setDate(g.date)
                .setFileInfo(FileInfo.newBuilder().setUrl(filesUrl() + g.objectKey)
                        .setObjectKey(g.objectKey).setBucket(BUCKET).setAcl("public-read"))
                .build().toByteArray();
    }
}
