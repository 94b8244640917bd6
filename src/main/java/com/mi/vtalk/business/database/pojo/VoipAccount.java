/*
 * Holds one VoIP account's identity, tokens and flags, and moves them to and from database rows.
 * The Cursor constructor and updateByContentValues read columns through
 * DecriptHandlerUtils.decode, while toContentValues writes them back through
 * DecriptHandlerUtils.encode. Most string setters compare the new value with the old one via
 * difference, and post a VoipAccountChangeEvent with a per-field code on the default EventBus only
 * when it changed. Extra settings such as the last update time and card colour live as keys in a
 * nested JSON object, ExtraData, which is stored as one encoded string column. Activation is
 * judged together with VTAccountManager's phone number and voip id.
 */
package com.mi.vtalk.business.database.pojo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.mi.vtalk.business.database.ContentValuesable;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.DecriptHandlerUtils;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;

import de.greenrobot.event.EventBus;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VoipAccount is a pojo, it contains the fields of the voip account.
 */
public class VoipAccount implements ContentValuesable, Serializable {

    private String mPhoneNumber;
    private String mCountryCode;
    private String mMiId;
    /**
     * Holds the lastUpdatedTime and UserCardColorId keys and is saved as a single JSON string in
     * the extra_data column.
     */
    private ExtraData extraData;

    private String mUserIcon;
    private String mServiceToken;
    private String mSecurity;
    private boolean mHasActivated;
    private boolean mHasSignedOn;
    private String mPassToken;
    /**
     * -1 marks an account without an id, and toContentValues builds no values while this is zero
     * or below.
     */
    private long mVoipId;

    /**
     * The defaults give an empty account whose voip id of -1 keeps it from being written by
     * toContentValues.
     */
    public VoipAccount() {
        mPhoneNumber = "";
        mCountryCode = "+86";
        mMiId = "";
        mUserIcon = "";
        mServiceToken = "";
        mSecurity = "";
        mHasActivated = false;
        mHasSignedOn = false;
        mPassToken = "";
        mVoipId = -1;
        extraData = new ExtraData();
    }

    /**
     * Reads a row whose columns are named as in toContentValues, with each text column passed
     * through DecriptHandlerUtils.decode. A null cursor falls back to empty values.
     */
    public VoipAccount(Cursor togetherCursor) {
        if (togetherCursor != null) {
            mPhoneNumber = DecriptHandlerUtils.decode(togetherCursor.getString(togetherCursor.getColumnIndex("phone_number")));
            mMiId = DecriptHandlerUtils.decode(togetherCursor.getString(togetherCursor.getColumnIndex("mi_id")));
            mUserIcon = DecriptHandlerUtils.decode(togetherCursor.getString(togetherCursor.getColumnIndex("user_avatar_url")));
            mServiceToken = DecriptHandlerUtils.decode(togetherCursor.getString(togetherCursor.getColumnIndex("service_token")));
            mSecurity = DecriptHandlerUtils.decode(togetherCursor.getString(togetherCursor.getColumnIndex("s_security")));
            // Flags are stored as plain integers, not encoded, and only 1 counts as true, so 0 or
            // any other number reads as false.
            mHasActivated = togetherCursor.getInt(togetherCursor.getColumnIndex("has_activated")) == 1 ? true : false;
            mHasSignedOn = togetherCursor.getInt(togetherCursor.getColumnIndex("has_signed_on")) == 1 ? true : false;
            mPassToken = DecriptHandlerUtils.decode(togetherCursor.getString(togetherCursor.getColumnIndex("pass_token")));
            // The id is stored as encoded text. If it cannot be parsed as a long, the error is
            // logged and mVoipId keeps its field default of 0, which toContentValues treats as
            // invalid.
            try {
                mVoipId = Long.valueOf(DecriptHandlerUtils.decode(togetherCursor.getString(togetherCursor.getColumnIndex("voip_id"))));
            } catch (Exception e) {
                VoipLog.e("VoipAccount ", e);
            }
            // An empty or unparsable extra_data string leaves ExtraData holding an empty JSON
            // object.
            extraData = new ExtraData(DecriptHandlerUtils.decode(togetherCursor.getString(togetherCursor.getColumnIndex("extra_data"))));
            mCountryCode = DecriptHandlerUtils.decode(togetherCursor.getString(togetherCursor.getColumnIndex("country_code")));
        } else {
            mPhoneNumber = "";
            mMiId = "";
            mUserIcon = "";
            mServiceToken = "";
            mSecurity = "";
            mHasActivated = false;
            mHasSignedOn = false;
            mPassToken = "";
            mVoipId = -1;
            extraData = new ExtraData();
        }
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    /**
     * Posts change code 1 only when difference reports a change, so setting the same value twice
     * posts one event.
     */
    public void setPhoneNumber(String phoneNumber) {
        if (difference(phoneNumber, mPhoneNumber)) {
            mPhoneNumber = phoneNumber;

            EventBus.getDefault().post(new VtalkEvent.VoipAccountChangeEvent(1));
        }
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * Unlike the other string setters, this one neither compares values nor posts an event.
     */
    public void setCountryCode(String mCountryCode) {
        this.mCountryCode = mCountryCode;
    }

    public String getMiId() {
        return mMiId;
    }

    public void setMiId(String miId) {
        if (difference(miId, mMiId)) {
            mMiId = miId;
            EventBus.getDefault().post(new VtalkEvent.VoipAccountChangeEvent(2));
        }
    }

    public String getUserIcon() {
        return mUserIcon;
    }

    public void setUserIcon(String userIcon) {
        if (difference(userIcon, mUserIcon)) {
            mUserIcon = userIcon;
            EventBus.getDefault().post(new VtalkEvent.VoipAccountChangeEvent(3));
        }
    }

    /**
     * Stores the colour through VTAccountManager, not in this object's ExtraData, then calls
     * recordMyAccount before posting code 9. An unchanged id does nothing.
     */
    public void setBackroundColor(int ColorResId) {
        if(ColorResId != VTAccountManager.getInstance().getUserCardColorResId()) {
            VTAccountManager.getInstance().setUserCardColorResId(ColorResId);
            VTAccountManager.getInstance().recordMyAccount();

            EventBus.getDefault().post(new VtalkEvent.VoipAccountChangeEvent(9));
        }
    }

    public String getServiceToken() {
        return mServiceToken;
    }

    public void setServiceToken(String serviceToken) {
        if (difference(serviceToken, mServiceToken)) {
            mServiceToken = serviceToken;
            EventBus.getDefault().post(new VtalkEvent.VoipAccountChangeEvent(4));
        }
    }

    public String getSecurity() {
        return mSecurity;
    }

    public void setSecurity(String security) {
        if (difference(security, mSecurity)) {
            mSecurity = security;
            EventBus.getDefault().post(new VtalkEvent.VoipAccountChangeEvent(5));
        }
    }

    /**
     * Sets four fields at once without comparing them and always posts a single code 8 event. The
     * one-field setters would instead post the separate codes 7, 5, 4 and 6.
     */
    public void setVoipAndSecurityAndServiceToken(long voipId, String security, String serviceToken, String passToken) {
        mVoipId = voipId;
        mSecurity = security;
        mServiceToken = serviceToken;
        mPassToken = passToken;

        EventBus.getDefault().post(new VtalkEvent.VoipAccountChangeEvent(8));
    }

    public boolean isHasActivated() {
        // True only if the stored flag is set and VTAccountManager also holds a non-empty phone
        // number and a voip id above 0, so the flag alone is not enough.
        return mHasActivated && !TextUtils.isEmpty(VTAccountManager.getInstance().getPhoneNumber()) && VTAccountManager.getInstance().getVoipIdAsLong() > 0;
    }

    /**
     * This setter and setHasSignedOn post no event.
     */
    public void setHasActivated(boolean hasActivated) {
        this.mHasActivated = hasActivated;
    }

    public void setHasSignedOn(boolean hasSignedOn) {
        this.mHasSignedOn = hasSignedOn;
    }

    public String getPassToken() {
        return mPassToken;
    }

    public void setPassToken(String passToken) {
        if (difference(passToken, mPassToken)) {
            mPassToken = passToken;
            EventBus.getDefault().post(new VtalkEvent.VoipAccountChangeEvent(6));
        }
    }

    public long getVoipId() {
        return mVoipId;
    }

    /**
     * Compares the numbers directly and posts code 7 only on a change.
     */
    public void setVoipId(long voipId) {
        if(voipId != mVoipId) {
            this.mVoipId = voipId;
            EventBus.getDefault().post(new VtalkEvent.VoipAccountChangeEvent(7));
        }
    }

    public long getLastUpdateTime() {
        // Reads the key from the live JSON object and gives -1 when ExtraData is null or the key
        // is absent.
        return extraData != null ? extraData.toJSONObject().optLong("lastUpdatedTime", -1) : -1;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        try {
            // toJSONObject returns the held object itself, so put changes ExtraData in place and
            // the value is saved with the next toContentValues.
            extraData.toJSONObject().put("lastUpdatedTime", lastUpdateTime);
        } catch (JSONException e) {
            VoipLog.v(e.toString());
        }
    }

    public int getUserCardColorResId() {
        // Gives 0 when ExtraData is null or has no UserCardColorId key.
        return extraData != null ? extraData.toJSONObject().optInt("UserCardColorId", 0) : 0;
    }

    public void setUserCardColorResId(int ColorId) {
        try {
            extraData.toJSONObject().put("UserCardColorId", ColorId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the contents of this VoipAccount into ContentValues.
     * Only done when the voip id is valid.
     * @return ContentValues, or null if the voip id is invalid.
     */
    @Override
    public ContentValues toContentValues() {
        // A voip id of 0 or below returns null, so callers must check the result. For example, a
        // fresh account with id -1 yields null.
        ContentValues cv = null;
        if (mVoipId <= 0) {
            // voip id is invalid, no need to update database
            VoipLog.v("VoipAccount VoipId 小于0的数");
        } else {
            cv = new ContentValues();
            cv.put("mi_id", DecriptHandlerUtils.encode(mMiId));
            cv.put("voip_id", DecriptHandlerUtils.encode(Long.toString(mVoipId)));
            cv.put("phone_number", DecriptHandlerUtils.encode(mPhoneNumber));
            cv.put("service_token", DecriptHandlerUtils.encode(mServiceToken));
            cv.put("s_security", DecriptHandlerUtils.encode(mSecurity));
            // Flags are written as raw 1 or 0, matching the == 1 test in the Cursor constructor.
            cv.put("has_activated", mHasActivated ? 1 : 0);
            cv.put("has_signed_on", mHasSignedOn ? 1 : 0);
            cv.put("pass_token", DecriptHandlerUtils.encode(mPassToken));
            cv.put("user_avatar_url", DecriptHandlerUtils.encode(mUserIcon));
            // ExtraData is serialized with JSONObject.toString before it is encoded.
            cv.put("extra_data", DecriptHandlerUtils.encode(extraData != null ? extraData.toJSONString() : ""));
            cv.put("country_code", DecriptHandlerUtils.encode(mCountryCode));
        }
        return cv;
    }

    /**
     * Applies only the columns present in the given values, decoding each like the Cursor
     * constructor does. Absent keys leave their fields unchanged, no change events are posted, and
     * a null argument does nothing.
     */
    public void updateByContentValues(ContentValues updateField) {
        if (updateField != null) {
            // VoipId
            if (updateField.containsKey("voip_id")) {

                // If the id cannot be parsed, the error is logged and the previous mVoipId is
                // kept.
                try {
                    mVoipId = Long.valueOf(DecriptHandlerUtils.decode(updateField.getAsString("voip_id")));
                } catch (Exception e) {
                    VoipLog.v("VoipAccount Illegality voip id from SQL execute:" + updateField.getAsString("voip_id"));
                }
            }

            // Phone Number
            if (updateField.containsKey("phone_number")) {
                mPhoneNumber = DecriptHandlerUtils.decode(updateField.getAsString("phone_number"));
            }

            // Service token and security
            if (updateField.containsKey("service_token")) {
                mServiceToken = DecriptHandlerUtils.decode(updateField.getAsString("service_token"));
            }

            if (updateField.containsKey("s_security")) {
                mSecurity = DecriptHandlerUtils.decode(updateField.getAsString("s_security"));
            }

            if (updateField.containsKey("has_activated")) {
                // Only the value 1 sets the flag.
                mHasActivated = updateField.getAsInteger("has_activated") == 1 ? true : false;
            }

            if (updateField.containsKey("has_signed_on")) {
                mHasSignedOn = updateField.getAsInteger("has_signed_on") == 1 ? true : false;
            }

            // pass token
            if (updateField.containsKey("pass_token")) {
                mPassToken = DecriptHandlerUtils.decode(updateField.getAsString("pass_token"));
            }

            // user avatar column
            if (updateField.containsKey("user_avatar_url")) {
                mUserIcon = DecriptHandlerUtils.decode(updateField.getAsString("user_avatar_url"));
            }

            if (updateField.containsKey("extra_data")) {
                // Replaces the whole ExtraData, so keys set earlier through setLastUpdateTime or
                // setUserCardColorResId are lost unless the new string contains them.
                extraData = new ExtraData(DecriptHandlerUtils.decode(updateField.getAsString("extra_data")));
            }

            // country code
            if (updateField.containsKey("country_code")) {
                mCountryCode = DecriptHandlerUtils.decode(updateField.getAsString("country_code"));
            }
        }
    }

    /**
     * Empties all identity and token fields and ExtraData but leaves mVoipId as it was, and posts
     * no event.
     */
    public void clearAccount() {
        mPhoneNumber = "";
        mMiId = "";
        mUserIcon = "";
        mServiceToken = "";
        mSecurity = "";
        mHasActivated = false;
        mHasSignedOn = false;
        mPassToken = "";
        mCountryCode = "";
        extraData = new ExtraData();
        VoipLog.v("VoipAccount clear account is called");
    }

    /**
     * Drops only the service token, the security value and the activation flag, keeping the ids,
     * phone number and pass token.
     */
    public void clearAccountServiceToken() {
        mServiceToken = "";
        mSecurity = "";
        mHasActivated = false;
    }

    /**
     * Treats two nulls as equal and null against any string, even an empty one, as different;
     * otherwise it uses equals. For example, ("", "") gives false and (null, "") gives true.
     */
    private boolean difference(String newValue, String oldValue) {
        boolean difference = true;
        // values may be tokens, so they are not written to the log
        VoipLog.v("VoipAccount Voip account set value");
        if (newValue != null) {
            if (newValue.equals(oldValue)) {
                difference = false;
            } else {
                difference = true;
            }
        } else {
            if (oldValue == null) {
                difference = false;
            } else {
                difference = true;
            }
        }
        return difference;

    }

    /**
     * Wraps a JSONObject, and jsonObj starts empty so a no-argument instance always has an object
     * to read and write.
     */
    public static class ExtraData implements Serializable {
        public JSONObject jsonObj = new JSONObject();

        public ExtraData() {
        }

        public ExtraData(String jsonString) {
            parseJSONString(jsonString);
        }

        public String toJSONString() {
            // Returns an empty string only if the public jsonObj was set to null from outside.
            return jsonObj != null ? jsonObj.toString() : "";
        }

        public JSONObject toJSONObject() {
            return jsonObj;
        }

        /**
         * Returns true only when a non-empty string parsed. On empty or invalid input the previous
         * jsonObj is kept, which is the empty initial object when called from the constructor, and
         * false is returned.
         */
        public boolean parseJSONString(String jsonString) {
            boolean result = false;

            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    jsonObj = new JSONObject(jsonString);
                    result = true;
                } catch (JSONException e) {
                    VoipLog.e(e);
                }
            }

            return result;
        }


    }

}
