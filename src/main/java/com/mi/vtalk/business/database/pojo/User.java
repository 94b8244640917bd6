/*
 * Represents a contact or voip user as stored in the user table; voipID and name are inherited
 * from Buddy. The same thirteen fields travel three ways: the Cursor constructor reads columns 1
 * to 13, toContentValues and updateByContentValues map them to named columns, and writeToParcel
 * with the private Parcel constructor copy them across processes. Loosely typed extras live in the
 * nested UserExtraData JSON, stored as one string column: read and max sequence numbers, the
 * recommended engine and a user color. Several getters substitute defaults for empty values.
 */
package com.mi.vtalk.business.database.pojo;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mi.vtalk.business.data.Buddy;
import com.mi.vtalk.business.database.ContentValuesable;
import com.mi.vtalk.business.utils.DecriptHandlerUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.common.SearchIndexItem;
import com.mi.vtalk.common.UserSearchIndexItem;
import com.mi.vtalk.engine.EngineTypeUtils;
import com.mi.vtalk.log.VoipLog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends Buddy implements Parcelable, ContentValuesable {
	/** 
	 * 用户类型
	 */
	protected int type;

	protected String avatarUrl;
	protected String sex;
	protected int localContactVersion;
	protected String phoneNumberSha1;
	/**
	 * 该字段用于存储用户本地联系人的电话号码
	 */
	protected String phoneNumber;
	/**
	 * 用于联系人搜索索引的属性，先放在这里
	 */
	protected String company;

	protected long recentContactTime; // 最近联系时间

	/**
	 * 上传联系人时，中的，手机号类型，如下：
	 * public static final String TYPE_MOBILE         = "0";
     * public static final String TYPE_WORK           = "1";
     * public static final String TYPE_FAX            = "2";
     * public static final String TYPE_HOME           = "3";
     * public static final String TYPE_WORK_FAX       = "4";
     * public static final String TYPE_HOME_FAX       = "5";
     * public static final String TYPE_MAIN           = "6";
     * public static final String TYPE_OTHER          = "7";
	 */
    protected int phoneNumberType;

	/**
	 * 手机本地联系人Id
	 */
	protected long localContactId;

	/**
	 * 保存用户的其它信息
	 */
	protected UserExtraData userExtraData;

    public int getPhoneNumberType() {
        return phoneNumberType;
    }

    public void setPhoneNumberType(int phType) {
        this.phoneNumberType = phType;
    }

	public int getType() {
		return type;
	}

	public void setType(int userType) {
		this.type = userType;
	}

	public String getAvatarUrl() {
        // Empty and default avatars both come back as "". The emptiness test runs first, so
        // isValidUrl never receives null, where endsWith would throw.
        return !TextUtils.isEmpty(avatarUrl) && isValidUrl() ? avatarUrl : "";
	}

    public void setAvatarUrl(String url) {
		// Null is normalized to "", so values set through this setter are never null.
		this.avatarUrl = TextUtils.isEmpty(url) ? "" : url;
	}

	public String getSex() {
		// An unset sex reads as "M", the same default the no-arg constructor assigns.
		return TextUtils.isEmpty(sex) ? "M" : sex;
	}

	/**
	 * @return the company
	 */
	public String getCompany() {
		return company;
	}

	/**
	 * @param company
	 *            the company to set
	 */
	public void setCompany(String company) {
		this.company = company;
	}

	/**
	 * @return the recentContactTime
	 */
	public long getRecentContactTime() {
		return recentContactTime;
	}

    public int getLocalContactVersion() {
		return localContactVersion;
	}

    public void setLocalContactVersion(int localContactVersion) {
        this.localContactVersion = localContactVersion;
    }

	public void setPhoneNumberSha1(String phoneNumberSha1) {
		this.phoneNumberSha1 = phoneNumberSha1;
	}

	public String getPhoneNumberSha1() {
		return phoneNumberSha1;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setPhoneNumberAndPhoneNumberSha1(String phoneNumber) {
		this.phoneNumber = phoneNumber;
		// Keeps the hash in step with the number: each call replaces phoneNumberSha1 with the
		// result of DecriptHandlerUtils.getSHA1Digest.
		setPhoneNumberSha1(DecriptHandlerUtils.getSHA1Digest(phoneNumber));
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public long getLocalContactId() {
		return localContactId;
	}

	public void setLocalContactId(long localContactId) {
		this.localContactId = localContactId;
	}

	public UserExtraData getUserExtraData() {
		return userExtraData;
	}

	public void setRecommendEngine(String engine_type, long timeSt) {
		try {
			// toJSONObject returns the shared jsonObj itself, so these puts persist. They are
			// written out by the next toJSONString, both to the database and to a Parcel.
			userExtraData.toJSONObject().put("recommend_engine", engine_type);
			userExtraData.toJSONObject().put(
					"recommend_engine_timestamp",
					timeSt);
		} catch (JSONException e) {
			VoipLog.v(e.toString());
		}
	}

	/**
	 * 获取对方推荐给我们的引擎，如果24H内推荐了，那么返回该引擎，否则返回null
	 */
	public EngineTypeUtils.EngineType getRecommendEngine() {
		EngineTypeUtils.EngineType recommendEngineType = null;
		// optLong yields 0 when the key is absent, so a user with no recommendation returns null
		// at the next check.
		long recommendEngineTimestamp = userExtraData.toJSONObject()
				.optLong("recommend_engine_timestamp");
		if (recommendEngineTimestamp == 0) {
			return recommendEngineType;
		}
		// 如果时间超过24小时，不采用推荐的引擎
		if (System.currentTimeMillis() - recommendEngineTimestamp >= 24 * 60 * 60 * 1000) {
			return recommendEngineType;
		}
		String recommendEngineType2 = userExtraData.toJSONObject()
				.optString("recommend_engine");
		// Any string other than the VIDYO or AGORA engine type names leaves the result null.
		if (recommendEngineType2.equals(EngineTypeUtils.EngineType.VIDYO.getEngineType())) {
			recommendEngineType = EngineTypeUtils.EngineType.VIDYO;
		} else if (recommendEngineType2.equals(EngineTypeUtils.EngineType.AGORA
				.getEngineType())) {
			recommendEngineType = EngineTypeUtils.EngineType.AGORA;
		}

		return recommendEngineType;
	}

	/**
	 * Holds per-user extras as a JSON object. readSeq and maxSeq are mirrored as fields and copied
	 * back into jsonObj on every toJSONObject call, while all other keys live only in jsonObj.
	 */
	public static class UserExtraData implements Serializable {
		public long readSeq; // 标记已读消息的序列号
		public long maxSeq; // 标记最大消息的序列号

		/**
		 * Starts empty, so a failed or skipped parse still leaves a usable object.
		 */
		public JSONObject jsonObj = new JSONObject();

		public UserExtraData() {
		}

		public UserExtraData(String jsonStr) {
			parseJSONString(jsonStr);
		}

		public String toJSONString() {
			return toJSONObject().toString();
		}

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
			boolean result = false;
			if (!TextUtils.isEmpty(jsonStr)) {
				try {
					// jsonObj is replaced only after the text parses. On a JSONException the
					// previous object and sequence values stay and false is returned; missing keys
					// default to 0.
					jsonObj = new JSONObject(jsonStr);
					readSeq = jsonObj.optLong("read_seq", 0);
					maxSeq = jsonObj.optLong("max_seq", 0);
					result = true;
				} catch (JSONException e) {
					VoipLog.e(e);
				}
			}
			return result;
		}
	}

	/**
	 * Defaults leave every string non-null; phoneNumberType 7 is the TYPE_OTHER code from the list
	 * above.
	 */
	public User() {
		voipID = 0;
		type = 0;
		avatarUrl = "";
		sex = "M";
		name = "";
		localContactVersion = 0;
		phoneNumberSha1 = "";
        phoneNumber = "";
		company = "";
		recentContactTime = 0;
        phoneNumberType = 7;
		userExtraData = new UserExtraData();
	}

	/**
	 * Column 0 is not read. Columns 1 to 13 map to fields in the same order writeToParcel uses,
	 * and an empty or malformed extra_data still yields a UserExtraData with an empty JSON object.
	 */
	public User(Cursor c) {
		voipID = c.getLong(1);
		type = c.getInt(2);
		avatarUrl = c.getString(3);
		name = c.getString(4);
		sex = c.getString(5);
		localContactVersion = c.getInt(6);
		phoneNumberSha1 = c.getString(7);
		localContactId = c.getLong(8);
		userExtraData = new UserExtraData(c.getString(9));
		phoneNumber = c.getString(10);
		recentContactTime = c.getLong(11);
		company = c.getString(12);
        phoneNumberType = c.getInt(13);
	}

	@Override
	public ContentValues toContentValues() {
		// Needs a positive voipID or a non-empty phoneNumber. voipID 0 with phoneNumber "" throws;
		// voipID 0 with a number set passes.
		if (TextUtils.isEmpty(phoneNumber) && voipID <= 0) {
			throw new IllegalArgumentException("User voipID <=0, phoneNumber 不能为空");
		}

		ContentValues values = new ContentValues();
		values.put("voip_id", voipID);
		values.put("type", type);
		values.put("avatar_url", avatarUrl != null ? avatarUrl
				: "");
		values.put("sex", sex);
		values.put("name", name);
		values.put("local_contact_version", getLocalContactVersion());
		values.put("phone_number_sha1", phoneNumberSha1);
		values.put("local_contact_id", localContactId);
		// Serializing the extras runs toJSONObject, so read_seq and max_seq are refreshed from the
		// fields before storage.
		values.put("extra_data",
				userExtraData != null ? userExtraData.toJSONString()
						: "");
		values.put("phone_number", phoneNumber != null ? phoneNumber : "");
		values.put("recent_contact_time", recentContactTime);
		values.put("company", company != null ? company : "");
        values.put("phone_number_type", phoneNumberType);

		return values;
	}

	public SearchIndexItem toSearchIndexItem() {
		// The item carries voipID, phone number and company; name-based search keys are added only
		// for a non-empty name.
		UserSearchIndexItem searchIndexItem = new UserSearchIndexItem(voipID,
				phoneNumber, company);

		if (!TextUtils.isEmpty(name)) {
			SearchIndexItem.generateSearchKeys(name,
					searchIndexItem);
		}

		return searchIndexItem;
	}

	/**
	 * 设置用户颜色，保存在extradata中
	 * 
	 * @param color
	 */
	public void setUserColor(int color) {
		try {
			// Stored straight into the shared jsonObj, as setRecommendEngine does, so the color
			// persists with the extras.
			userExtraData.toJSONObject().put("user_color", color);
		} catch (JSONException e) {
			VoipLog.v(e.toString());
		}
	}

	/**
	 * Applies a partial update: only keys present in cv overwrite fields, and absent columns keep
	 * their current values. A null cv changes nothing.
	 */
	public void updateByContentValues(ContentValues cv) {
		if (cv != null) {
			if (cv.containsKey("voip_id")) {
				voipID = cv.getAsLong("voip_id");
			}
			if (cv.containsKey("type")) {
				type = cv.getAsInteger("type");
			}
			if (cv.containsKey("avatar_url")) {
				avatarUrl = cv.getAsString("avatar_url");
			}
			if (cv.containsKey("sex")) {
				sex = cv.getAsString("sex");
			}
			if (cv.containsKey("name")) {
				name = cv.getAsString("name");
			}
			if (cv.containsKey("local_contact_version")) {
				localContactVersion = cv
						.getAsInteger("local_contact_version");
			}
			if (cv.containsKey("phone_number_sha1")) {
				phoneNumberSha1 = cv
						.getAsString("phone_number_sha1");
			}
			if (cv.containsKey("local_contact_id")) {
				localContactId = cv.getAsLong("local_contact_id");
			}
			if (cv.containsKey("extra_data")) {
				// extra_data replaces the whole UserExtraData. Keys set earlier through
				// setUserColor or setRecommendEngine survive only if the new string contains them.
				userExtraData = new UserExtraData(
						cv.getAsString("extra_data"));
			}
			if (cv.containsKey("phone_number")) {
				phoneNumber = cv.getAsString("phone_number");
			}
			if (cv.containsKey("company")) {
				company = cv.getAsString("company");
			}
			if (cv.containsKey("recent_contact_time")) {
				recentContactTime = cv
						.getAsLong("recent_contact_time");
			}
            if (cv.containsKey("phone_number_type")) {
                phoneNumberType = cv
                        .getAsInteger("phone_number_type");
            }
		}
	}

    /**
     * name不为空，且与电话号码不同时，才可以用name显示
     */
    public boolean canUseName() {
        // Both values pass through VTPhoneNumUtils.formatPhoneNum before comparison, so a name
        // whose formatted form equals the formatted number is rejected.
        return !TextUtils.isEmpty(name)
                && !VTPhoneNumUtils.formatPhoneNum(name).equals(VTPhoneNumUtils.formatPhoneNum(phoneNumber));
    }

	/**
	 * @return 联系人自身的名字
	 */
	public String getDisplayName() {
        // Prefers name and falls back to phoneNumber, returning "" when both are empty; whichever
        // is chosen is passed through formatPhoneNum.
        if (!TextUtils.isEmpty(name)) {
            return VTPhoneNumUtils.formatPhoneNum(name);
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            return VTPhoneNumUtils.formatPhoneNum(phoneNumber);
        }
		return "";
	}

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // Two Users are equal exactly when their voipIDs match, whatever their other fields; any
        // other argument is left to the superclass.
        if (o != null && o instanceof User) {
            User u = (User) o;
            result = u.getVoipID() == this.voipID;
        } else {
            result = super.equals(o);
        }
        return result;
    }

    @Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{ ").append("name=").append(name).append(", voipID=")
				.append(voipID).append(", phoneNumber=").append(phoneNumber)
				.append(", phoneNumberSha1=" + phoneNumberSha1)
				.append(", phoneNumberType=")
				.append(phoneNumberType).append(", localContactID=")
				.append(localContactId).append(", localContactVersion=")
				.append(localContactVersion).append(", company=")
				.append(company).append(", recentContactTime=")
				.append(recentContactTime).append(", avatarUrl=")
				.append(avatarUrl).append(", type=").append(type).append(" }");
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the private Parcel constructor field for field, so a new field
		// goes at the same position in both. userExtraData must be non-null here.
		dest.writeLong(voipID);
		dest.writeInt(type);
		dest.writeString(avatarUrl);
		dest.writeString(name);
		dest.writeString(sex);
		dest.writeInt(localContactVersion);
		dest.writeString(phoneNumberSha1);
		dest.writeLong(localContactId);
		dest.writeString(userExtraData.toJSONString());
		dest.writeString(phoneNumber);
		dest.writeLong(recentContactTime);
		dest.writeString(company);
        dest.writeInt(phoneNumberType);
	}

	public static final Creator<User> CREATOR = new Creator<User>() {
		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	/**
	 * Reads back in writeToParcel's order; the extras are rebuilt from their JSON string.
	 */
	private User(Parcel in) {
		voipID = in.readLong();
		type = in.readInt();
		avatarUrl = in.readString();
		name = in.readString();
		sex = in.readString();
		localContactVersion = in.readInt();
		phoneNumberSha1 = in.readString();
		localContactId = in.readLong();
		userExtraData = new UserExtraData(in.readString());
		phoneNumber = in.readString();
		recentContactTime = in.readLong();
		company = in.readString();
        phoneNumberType = in.readInt();
	}

    // 默认头像的地址视为无效头像
    private boolean isValidUrl() {
        // The check runs as defaultAddress.endsWith(avatarUrl), so it is false when avatarUrl
        // equals the fixed default address or matches its tail.
        return !"http://kssws.ks-cdn.com/0mi/144_1443084605.jpg".endsWith(avatarUrl);
    }
}
