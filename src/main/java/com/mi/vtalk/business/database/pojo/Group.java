/*
 * Represents a group contact built on Buddy and stored as a row holding the group id, member id
 * list, name and a JSON extra-data column. Member ids are kept as a List<Long> in memory and as a
 * comma-separated string in the avatar_url_list column, converted by generateVuidList and
 * generateVuidListStr. Extra attributes such as color, default name, capacity, member count and
 * admin id live as keys in GroupExtraData's JSONObject. The setters write into the object returned
 * by toJSONObject, which is the jsonObj field itself, so the values stay there until toJSONString
 * writes them out.
 */
package com.mi.vtalk.business.database.pojo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.mi.vtalk.business.data.Buddy;
import com.mi.vtalk.business.database.ContentValuesable;
import com.mi.vtalk.log.VoipLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Group extends Buddy implements ContentValuesable, Serializable {
    private GroupExtraData groupExtraData;

    public GroupExtraData getGroupExtraData() {
        return groupExtraData;
    }

    /**
     * voipID 0 fails isValidVoipID, so a default group cannot be written with toContentValues
     * until its id is set.
     */
    public Group() {
        voipID = 0;
        this.groupMemberVuidList = new ArrayList<Long>();
        this.name = "";
        groupExtraData = new GroupExtraData();
    }

    /**
     * Reads columns 1 to 4 by position; column 0 is not read.
     */
    public Group(Cursor c) {
        voipID = c.getLong(1);
        String vuidListStr = c.getString(2);
        this.groupMemberVuidList = generateVuidList(vuidListStr);
        this.name = c.getString(3);
        groupExtraData = new GroupExtraData(c.getString(4));
    }

    @Override
    public ContentValues toContentValues() {
        // Checks the id before building any values, so an invalid id never produces a partial row.
        if (!isValidVoipID())
            throw new IllegalArgumentException(
                    "VoipGroup voipID 不是有效ID");

        ContentValues cv = new ContentValues();
        cv.put("voip_id", getVoipID());
        // The avatar_url_list column holds the member id list, not URLs.
        cv.put("avatar_url_list", generateVuidListStr(getGroupMemberVuidList()));
        cv.put("name", getName());
        cv.put("extra_data", getGroupExtraData().toJSONString());
        return cv;
    }

    /**
     * Applies only the keys present, so a partial update leaves the other fields as they were; a
     * present extra_data key replaces the whole extra-data object.
     */
    public void updateByContentValues(ContentValues cv) {
        if (cv != null) {
            if (cv.containsKey("voip_id")) {
                voipID = cv.getAsLong("voip_id");
            }
            if (cv.containsKey("avatar_url_list")) {
                groupMemberVuidList = generateVuidList(cv.getAsString("avatar_url_list"));
            }
            if (cv.containsKey("name")) {
                name = cv.getAsString("name");
            }
            if (cv.containsKey("extra_data")) {
                groupExtraData = new GroupExtraData(cv.getAsString("extra_data"));
            }
        }
    }

    public void setGroupExtraData(GroupExtraData groupExtraData) {
        this.groupExtraData = groupExtraData;
    }

    private List<Long> groupMemberVuidList;

    public List<Long> getGroupMemberVuidList() {
        return groupMemberVuidList;
    }

    public void setGroupMemberVuidList(List<Long> groupMemberVuidList) {
        this.groupMemberVuidList = groupMemberVuidList;
    }

    /**
     * 群颜色
     */
    public void setGroupColor(int groupColor) {
        try {
            // toJSONObject returns the live jsonObj, so this put is kept in groupExtraData rather
            // than lost in a copy.
            groupExtraData.toJSONObject().put("group_color", groupColor);
        } catch (JSONException e) {
            VoipLog.v(e.toString());
        }
    }

    public int getGroupColor() {
        // Returns 0 when no color has been stored.
        return groupExtraData.toJSONObject().optInt("group_color", 0);
    }

    /**
     * Splits on commas and keeps each entry that parses as a long, logging the rest; "1,x,3" gives
     * [1, 3], and null or empty text gives an empty list.
     */
    private List<Long> generateVuidList(String avatarUrlListStr) {
        List<Long> avatarUrlList = new ArrayList<Long>();
        if (!TextUtils.isEmpty(avatarUrlListStr)) {
            String[] avatarUrlArr = avatarUrlListStr.split(",");
            for (int i = 0; i < avatarUrlArr.length; i++) {
                // skip entries that are not valid numbers
                try {
                    avatarUrlList.add(Long.valueOf(avatarUrlArr[i]));
                } catch (Exception e) {
                    VoipLog.v(e.toString());
                }
            }
        }
        return avatarUrlList;
    }

    /**
     * Joins ids with commas, e.g. [5, 7] becomes "5,7"; an empty list gives "".
     */
    private String generateVuidListStr(List<Long> avatarUrlList) {
        String avatarUrlListStr = "";
        if (!avatarUrlList.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            sb.append(avatarUrlList.get(0));
            for (int i = 1; i < avatarUrlList.size(); i++) {
                sb.append(",").append(avatarUrlList.get(i));
            }
            avatarUrlListStr = sb.toString();
        }
        return avatarUrlListStr;
    }

    /**
     * 默认群名
     */
    public void setDefaultGroupName(String name) {
        try {
            groupExtraData.toJSONObject().put("default_group_name", name);
        } catch (JSONException e) {
            VoipLog.v(e.toString());
        }
    }

    public String getDefaultGroupName() {
        // optString already returns "" for a missing key, so the result is never null.
        String defaultGroupName = groupExtraData.toJSONObject().optString("default_group_name");
        if (TextUtils.isEmpty(defaultGroupName)) {
            defaultGroupName = "";
        }

        return defaultGroupName;

    }

    /**
     * 群容量上限
     */
    public void setGroupCapacity(int capacity) {
        try {
            groupExtraData.toJSONObject().put("group_capacity", capacity);
        } catch (JSONException e) {
            VoipLog.v(e.toString());
        }
    }

    public void setGroupMemberCount(int count) {
        try {
            groupExtraData.toJSONObject().put("group_member_count", count);
        } catch (JSONException e) {
            VoipLog.v(e.toString());
        }
    }

    /**
     * 群成员总数
     */
    public int getGroupMemberCount() {
        // Returns -1 when no count has been stored, which keeps "unknown" apart from a real count
        // of 0.
        return groupExtraData.toJSONObject().optInt("group_member_count", -1);
    }

    /**
     * 群主（群创建者）vuid
     */
    public void setAdminVuid(long vuid) {
        try {
            groupExtraData.toJSONObject().put("admin_vuid", vuid);
        } catch (JSONException e) {
            VoipLog.v(e.toString());
        }
    }

    public void setGroupName(String name) {
        this.name = name;
    }

    /**
     * readSeq and maxSeq are mirrored as ints alongside jsonObj; they are read from it on parse
     * and written back into it on every toJSONObject call.
     */
    public static class GroupExtraData implements Serializable {
        public int readSeq;
        public int maxSeq;
        public JSONObject jsonObj;

        public GroupExtraData() {
            jsonObj = new JSONObject();
            readSeq = 0;
            maxSeq = 0;
        }

        /**
         * Defaults are set before parsing, so null, empty or malformed text leaves an empty object
         * with both sequences at 0.
         */
        public GroupExtraData(String jsonStr) {
            jsonObj = new JSONObject();
            readSeq = 0;
            maxSeq = 0;
            parseJSONString(jsonStr);
        }

        public String toJSONString() {
            JSONObject json = toJSONObject();
            return json.toString();
        }

        /**
         * Overwrites read_seq and max_seq from the fields each time, so the int fields win over
         * any values already in jsonObj.
         */
        public JSONObject toJSONObject() {
            try {
                jsonObj.put("read_seq", readSeq);
                jsonObj.put("max_seq", maxSeq);
            } catch (JSONException e) {
                VoipLog.e(null, e);
            }
            return jsonObj;
        }

        public boolean parseJSONString(String jsonStr) {
            boolean ret = false;
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    // Replaces jsonObj entirely, dropping any keys set earlier through the
                    // setters.
                    jsonObj = new JSONObject(jsonStr);
                    readSeq = jsonObj.optInt("read_seq", 0);
                    maxSeq = jsonObj.optInt("max_seq", 0);
                    ret = true;
                } catch (JSONException e) {
                    VoipLog.e(e);
                }
            }
            return ret;
        }
    }

}
