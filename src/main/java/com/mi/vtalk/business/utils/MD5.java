package com.mi.vtalk.business.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * The 32-digit lower-case hex MD5 of the string's UTF-8 bytes; "" if MD5 is unavailable.
     */
    public static String MD5_32(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return StringUtils.getHexString(md.digest(StringUtils.getBytes(text)));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
