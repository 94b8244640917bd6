/*
 * Holds one voip id with its avatar URL and converts it to and from a row of the avatar data
 * table.
 */
package com.mi.vtalk.business.database.pojo;

import android.content.ContentValues;
import android.database.Cursor;

import com.mi.vtalk.business.database.ContentValuesable;

/**
 * The avatar URL of one voip id, as users and group members carry it.
 */
public class AvatarData implements ContentValuesable {
    /**
     * The voip id, written to the voip_id column.
     */
    private long mVuid;
    private String mUrl;

    public AvatarData(long vuid, String url) {
        mVuid = vuid;
        mUrl = url;
    }

    /** Columns 1 and 2 are voip_id and avatar_url. */
    public AvatarData(Cursor c) {
        mVuid = c.getLong(1);
        mUrl = c.getString(2);
    }

    public long getVuid() {
        return mVuid;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("voip_id", mVuid);
        // A null URL is stored as an empty string, so rows written from here never hold a null
        // avatar_url.
        cv.put("avatar_url", mUrl != null ? mUrl : "");
        return cv;
    }

    @Override
    public String toString() {
        return "{ vuid=" + mVuid + ", url=" + mUrl + " }";
    }
}
