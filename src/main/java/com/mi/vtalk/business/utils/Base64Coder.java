/*
 * Base64 encoding and decoding through android.util.Base64.
 */
package com.mi.vtalk.business.utils;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding).
 */
public class Base64Coder {

    public static char[] encode(byte[] data) {
        // NO_WRAP keeps the output on one line with no line breaks.
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP).toCharArray();
    }

    /**
     * Line breaks and spaces in the text are ignored. Throws IllegalArgumentException on bad input.
     */
    public static byte[] decode(String text) {
        // DEFAULT mode, which accepts padded input.
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
