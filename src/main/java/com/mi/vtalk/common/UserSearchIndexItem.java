/*
 * Holds a user's voip id, phone number and company beside the inherited search keys, and turns
 * them into one ContentValues row with phone_number, voip_id and search_key columns. The keys must
 * be generated before toContentValues, which reads the set as it is at call time.
 */
package com.mi.vtalk.common;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.Locale;

/**
 * A user's row of the FTS search table: phone number, voip id and the search keys, company
 * included, joined by spaces.
 */
public class UserSearchIndexItem extends SearchIndexItem {
    private final long mVoipId;
    private final String mPhoneNumber;
    private final String mCompany;

    public UserSearchIndexItem(long voipId, String phoneNumber, String company) {
        mVoipId = voipId;
        mPhoneNumber = phoneNumber;
        mCompany = company;
    }

    public ContentValues toContentValues() {
        StringBuilder keys = new StringBuilder();
        for (String key : mSearchKeys) {
            // E.g. keys "li lei", "li", "lei", "ll" and company "Acme" give "li lei li lei ll
            // acme"; trim removes the trailing space when there is no company.
            keys.append(key).append(' ');
        }
        if (!TextUtils.isEmpty(mCompany)) {
            keys.append(mCompany.toLowerCase(Locale.ROOT));
        }
        ContentValues cv = new ContentValues();
        // A null phone number is stored as an empty string.
        cv.put("phone_number", mPhoneNumber != null ? mPhoneNumber : "");
        cv.put("voip_id", mVoipId);
        cv.put("search_key", keys.toString().trim());
        return cv;
    }
}
