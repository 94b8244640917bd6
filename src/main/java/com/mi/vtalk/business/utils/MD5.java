/*
 * Hashes text or bytes with MD5 and gives the 16-byte digest as 32 lower-case hex digits, using
 * StringUtils for the UTF-8 bytes and the hex form.
 */
package com.mi.vtalk.business.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * The 32-digit lower-case hex MD5 of the string's UTF-8 bytes; "" if MD5 is unavailable.
     */
    public static String MD5_32(String text) {
        // A null string hashes as zero bytes, because getBytes returns an empty array for it.
        return MD5_32(StringUtils.getBytes(text));
    }

    /** The 32-digit lower-case hex MD5 of the bytes; "" if MD5 is unavailable. */
    public static String MD5_32(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return StringUtils.getHexString(md.digest(data));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
