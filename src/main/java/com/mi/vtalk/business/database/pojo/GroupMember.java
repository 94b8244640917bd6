/*
 * Represents a user as a member of one group, adding the group id to the User fields and columns.
 * It reads a row by fixed column positions and writes ContentValues that also carry a
 * group_member_id key built from the group id and the member's voip id.
 */
package com.mi.vtalk.business.database.pojo;

import android.content.ContentValues;
import android.database.Cursor;

import com.mi.vtalk.business.database.ContentValuesable;

import java.io.Serializable;

public class GroupMember extends User implements ContentValuesable, Serializable {
    private long groupId;

    /**
     * Reads columns 1 to 11 and 13 by position; columns 0 and 12 are not read, so the query's
     * column order must match exactly.
     */
    public GroupMember(Cursor c) {
        this.voipID = c.getLong(1);
        this.type = c.getInt(2);
        this.avatarUrl = c.getString(3);
        this.name = c.getString(4);
        this.sex = c.getString(5);
        this.localContactVersion = c.getInt(6);
        this.phoneNumberSha1 = c.getString(7);
        this.localContactId = c.getLong(8);
        this.userExtraData = new UserExtraData(
                c.getString(9));
        this.phoneNumber = c.getString(10);
        this.phoneNumberType = c.getInt(11);

        // group member 属性
        this.groupId = c.getLong(13);
    }

    public GroupMember() {

    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    /**
     * Joins group id and member voip id with an underscore, e.g. group 42 and voip id 1001 give
     * "42_1001".
     */
    public String getGroupMemeberId() {
        return String.valueOf(groupId) + "_" + String.valueOf(voipID);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("voip_id", voipID);
        cv.put("type", type);
        cv.put("avatar_url", this.getAvatarUrl());
        cv.put("sex", this.getSex());
        cv.put("name", name);
        cv.put("local_contact_version", this.getLocalContactVersion());
        cv.put("phone_number_sha1", this.getPhoneNumberSha1());
        cv.put("local_contact_id", this.getLocalContactId());
        // A null extra-data object is stored as an empty string.
        cv.put("extra_data", userExtraData != null ? userExtraData.toJSONString() : "");
        cv.put("phone_number", this.getPhoneNumber());
        cv.put("phone_number_type", phoneNumberType);

        // group member属性
        cv.put("group_id", this.getGroupId());
        // Derived from groupId and voipID at write time, so it changes when either is changed
        // before the next write.
        cv.put("group_member_id", this.getGroupMemeberId());
        return cv;
    }

    @Override
    public void updateByContentValues(ContentValues cv) {
        if (cv != null) {
            // The User fields are updated first; group_id is applied only when the key is present.
            super.updateByContentValues(cv);

            if (cv.containsKey("group_id")) {
                this.groupId = cv.getAsLong("group_id");
            }
        }
    }
}
