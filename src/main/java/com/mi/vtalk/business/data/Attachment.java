/*
 * Carries one message body between the UI, upload and storage, and round-trips it through JSON.
 * toJSONObject writes every field under a snake_case key, and parseJSONString reads the same keys
 * back; toString and the JSON constructor build on these two. Each instance gets a process-unique
 * id from a shared counter when it is built.
 */
package com.mi.vtalk.business.data;

import android.text.TextUtils;

import com.mi.vtalk.log.VoipLog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One body of a chat message: text, a file (image, audio, video) or a magic emoticon. A file is
 * uploaded from localPath; url is where it can be fetched afterwards.
 */
public class Attachment implements Serializable {

    /**
     * The last id handed out. It is shared by all instances and guarded by newId's class lock.
     */
    private static long sLastId = 0;

    /** Local id, used as the upload id. */
    public long attId;
    public String mimeType = "";
    public String text;
    public String url;
    public String localPath = "";
    public String objectKey;
    public String filename;
    public String resourceId;
    public int duration;
    public int fileSize;
    public int width;
    public int height;
    public int magicId;
    public int magicCategory;

    public Attachment() {
        attId = newId();
    }

    public Attachment(String json) {
        this();
        parseJSONString(json);
    }

    private static synchronized long newId() {
        long id = System.currentTimeMillis();
        // Keeps ids strictly increasing even within one millisecond or when the clock steps back:
        // two calls at time 1000 give 1000 and 1001.
        if (id <= sLastId) {
            id = sLastId + 1;
        }
        sLastId = id;
        return id;
    }

    public boolean isImage() {
        return mimeType != null && mimeType.startsWith("image/");
    }

    public boolean isVideo() {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public boolean isLocalPathEmpty() {
        return TextUtils.isEmpty(localPath);
    }

    /** A file that has no url yet still has to be uploaded. */
    public boolean needUpload() {
        return TextUtils.isEmpty(url);
    }

    /** The extension of localPath without the dot, e.g. "jpg"; "" when there is none. */
    public String getSuffixFromLocalPath() {
        if (TextUtils.isEmpty(localPath)) {
            return "";
        }
        int dot = localPath.lastIndexOf('.');
        int slash = localPath.lastIndexOf('/');
        // The dot must come after the last slash and must not be the final character. "a/b.jpg"
        // gives "jpg", while "a.b/c" and "c." both give "".
        return dot > slash && dot < localPath.length() - 1 ? localPath.substring(dot + 1) : "";
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("att_id", attId);
            json.put("mimetype", mimeType);
            // org.json drops a key that is put with a null value, so a null text, url, object key,
            // filename or resource id is simply absent from the output.
            json.put("text", text);
            json.put("url", url);
            json.put("local_path", localPath);
            json.put("object_key", objectKey);
            json.put("filename", filename);
            json.put("resource_id", resourceId);
            json.put("duration", duration);
            json.put("size", fileSize);
            json.put("width", width);
            json.put("height", height);
            json.put("magic_id", magicId);
            json.put("magic_category", magicCategory);
        } catch (JSONException e) {
            VoipLog.e(e);
        }
        return json;
    }

    public boolean parseJSONString(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            // A missing att_id keeps the id this object already has from its constructor. Every
            // other missing field is reset to its default rather than kept.
            attId = json.optLong("att_id", attId);
            mimeType = json.optString("mimetype", "");
            // Null defaults leave absent keys null, matching the nulls that toJSONObject left out.
            text = json.optString("text", null);
            url = json.optString("url", null);
            localPath = json.optString("local_path", "");
            objectKey = json.optString("object_key", null);
            filename = json.optString("filename", null);
            resourceId = json.optString("resource_id", null);
            // optInt gives 0 for a missing or non-numeric value.
            duration = json.optInt("duration");
            fileSize = json.optInt("size");
            width = json.optInt("width");
            height = json.optInt("height");
            magicId = json.optInt("magic_id");
            magicCategory = json.optInt("magic_category");
            return true;
        } catch (JSONException e) {
            VoipLog.e(e);
        }
        return false;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
