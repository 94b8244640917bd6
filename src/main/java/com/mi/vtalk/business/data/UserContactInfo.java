/*
 * Turns one phone number of a local contact into a row of the user table and into an item of the
 * matching upload. The four-argument constructor marks it for adding, and toContentValues gives
 * the columns to store. equals and hashCode let sets of these drop repeats.
 */
package com.mi.vtalk.business.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.mi.vtalk.business.database.ContentValuesable;
import com.mi.vtalk.business.utils.DecriptHandlerUtils;

/**
 * One phone number of a local contact, as uploaded for matching. operator is "a" (add) or "d"
 * (delete). Stored, it is a user of type 1 (local contact).
 */
public class UserContactInfo implements ContentValuesable {
    private String mPhoneNumber;
    private String mName;
    private long mLocalContactId;
    private int mLocalContactVersion;
    private String mOperator;
    private String mCompany;
    private int mPhoneNumberType;

    public UserContactInfo(String phoneNumber, String name, long localContactId, int version) {
        this(phoneNumber, name, localContactId, version, "a");
    }

    public UserContactInfo(String phoneNumber, String name, long localContactId, int version,
            String operator) {
        mPhoneNumber = phoneNumber;
        mName = name;
        mLocalContactId = localContactId;
        mLocalContactVersion = version;
        mOperator = operator;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getName() {
        return mName;
    }

    public long getLocalContactId() {
        return mLocalContactId;
    }

    public int getLocalContactVersion() {
        return mLocalContactVersion;
    }

    public String getOperator() {
        return mOperator;
    }

    public String getCompany() {
        return mCompany;
    }

    public void setCompany(String company) {
        mCompany = company;
    }

    public int getPhoneNumberType() {
        return mPhoneNumberType;
    }

    public void setPhoneNumberType(int phoneNumberType) {
        mPhoneNumberType = phoneNumberType;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(mPhoneNumber);
    }

    /**
     * Only the contact's own columns, so a stored user keeps its voip id and avatar.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // Always writes type 1 (local contact).
        cv.put("type", 1);
        cv.put("phone_number", mPhoneNumber);
        // Stores the number's SHA-1 digest next to it, computed here on each call.
        cv.put("phone_number_sha1", DecriptHandlerUtils.getSHA1Digest(mPhoneNumber));
        cv.put("name", mName);
        cv.put("local_contact_id", mLocalContactId);
        cv.put("local_contact_version", mLocalContactVersion);
        // A null company is stored as "" rather than NULL.
        cv.put("company", mCompany != null ? mCompany : "");
        cv.put("phone_number_type", mPhoneNumberType);
        return cv;
    }

    /** Same number of the same contact with the same operation. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserContactInfo)) {
            return false;
        }
        UserContactInfo other = (UserContactInfo) o;
        // Name and version are ignored. The same number of the same contact, read again with a new
        // name or version, is equal, so a set keeps the first one.
        return TextUtils.equals(mPhoneNumber, other.mPhoneNumber)
                && mLocalContactId == other.mLocalContactId
                && TextUtils.equals(mOperator, other.mOperator);
    }

    @Override
    public int hashCode() {
        // Leaves out the operator, which equals does check, so an add and a delete of one number
        // share a bucket but stay unequal. The long contact id is cut to its low 32 bits.
        return (mPhoneNumber != null ? mPhoneNumber.hashCode() : 0) * 31 + (int) mLocalContactId;
    }

    @Override
    public String toString() {
        // Omits the company and the phone number type.
        return "{ phoneNumber=" + mPhoneNumber + ", name=" + mName + ", localContactId="
                + mLocalContactId + ", version=" + mLocalContactVersion + ", o=" + mOperator + " }";
    }
}
