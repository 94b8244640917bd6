package com.mi.vtalk.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/**
 * The host's part: the phone's address book (ContactsContract), which Robolectric lacks. Raw contacts
 * with a version, and data rows (phone numbers, companies) with the columns ContactsManager reads.
 */
public class PhoneBook extends ContentProvider {

    private SQLiteDatabase mDb;

    /** Registers an empty address book under the contacts authority of the running app. */
    public static PhoneBook install() {
        return Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, version INTEGER, contact_id INTEGER)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 INTEGER, display_name TEXT)");
        return true;
    }

    /** Adds a contact with one mobile number (and a company when given); returns its raw contact id. */
    public long add(String name, String number, String company) {
        ContentValues raw = new ContentValues();
        raw.put("version", 1);
        long id = mDb.insert("raw_contacts", null, raw);
        raw.put("contact_id", id);
        mDb.update("raw_contacts", raw, "_id=" + id, null);
        insertNumber(id, name, number);
        if (company != null) {
            ContentValues org = new ContentValues();
            org.put("raw_contact_id", id);
            org.put("mimetype", Organization.CONTENT_ITEM_TYPE);
            org.put("data1", company);
            org.put("display_name", name);
            mDb.insert("data", null, org);
        }
        changed();
        return id;
    }

    /** Gives a contact one more mobile number. */
    public void addNumber(long rawId, String name, String number) {
        insertNumber(rawId, name, number);
        changed();
    }

    private void insertNumber(long rawId, String name, String number) {
        ContentValues phone = new ContentValues();
        phone.put("raw_contact_id", rawId);
        phone.put("mimetype", Phone.CONTENT_ITEM_TYPE);
        phone.put("data1", number);
        phone.put("data2", Phone.TYPE_MOBILE);
        phone.put("display_name", name);
        mDb.insert("data", null, phone);
    }

    /** Renames a contact, raising its version as the contacts provider does. */
    public void rename(long rawId, String name) {
        mDb.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id = " + rawId);
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        mDb.update("data", v, "raw_contact_id=" + rawId, null);
        changed();
    }

    /** Deletes a contact: its raw contact stays, detached from any contact, as Android leaves it. */
    public void delete(long rawId) {
        mDb.execSQL("UPDATE raw_contacts SET contact_id = NULL, version = version + 1 WHERE _id = " + rawId);
        mDb.delete("data", "raw_contact_id=" + rawId, null);
        changed();
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        if (path.startsWith("/raw_contacts")) {
            return mDb.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (path.startsWith("/data/phones")) {
            String where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'" + (selection != null ? " AND (" + selection + ")" : "");
            return mDb.query("data", projection, where, selectionArgs, null, null, sortOrder);
        }
        if (path.startsWith("/data")) {
            return mDb.query("data", projection, selection, selectionArgs, null, null, sortOrder);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
