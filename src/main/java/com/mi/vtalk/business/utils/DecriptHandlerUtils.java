/*
 * Turns account strings into a stored form and back: encode XORs the UTF-8 bytes with a repeating
 * key and Base64-encodes them, and decode undoes both steps with the same mix. The digest helpers
 * hash the UTF-8 text with SHA-1 and differ only in how the result is written out.
 */
package com.mi.vtalk.business.utils;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The reversible encoding of the account columns (so they are not stored as plain text), and
 * SHA-1 digests of phone numbers and ids.
 */
public class DecriptHandlerUtils {

    private static final byte[] KEY = StringUtils.getBytes("com.mi.vtalk.account");

    /**
     * UTF-8 bytes mixed with the key, in Base64. null and "" stay as they are.
     */
    public static String encode(String plain) {
        if (TextUtils.isEmpty(plain)) {
            return plain;
        }
        return new String(Base64Coder.encode(mix(StringUtils.getBytes(plain))));
    }

    /**
     * The inverse of encode. Text that is not Base64 is returned unchanged.
     */
    public static String decode(String encoded) {
        if (TextUtils.isEmpty(encoded)) {
            return encoded;
        }
        try {
            return new String(mix(Base64Coder.decode(encoded)), "UTF-8");
        } catch (Exception e) {
            return encoded;
        }
    }

    private static byte[] mix(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // XOR with the key byte at i % KEY.length; running mix twice gives the input back,
            // which is why encode and decode share it.
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }

    private static byte[] sha1(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(StringUtils.getBytes(text));
        } catch (NoSuchAlgorithmException e) {
            // Both callers turn a null here into "".
            return null;
        }
    }

    /**
     * Lower-case hex SHA-1 of the UTF-8 text; "" for null.
     */
    public static String getSHA1Digest(String text) {
        if (text == null) {
            return "";
        }
        byte[] digest = sha1(text);
        return digest == null ? "" : StringUtils.getHexString(digest);
    }

    /**
     * SHA-1 of the text as URL-safe Base64 without padding, the form device ids are reported in.
     */
    public static String miuiSHA1(String text) {
        if (text == null) {
            return "";
        }
        byte[] digest = sha1(text);
        // The 20-byte digest encodes to 27 characters, with '-' and '_' in place of '+' and '/'.
        return digest == null ? "" : android.util.Base64.encodeToString(digest,
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
    }
}
