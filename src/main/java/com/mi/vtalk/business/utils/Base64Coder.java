package com.mi.vtalk.business.utils;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding).
 */
public class Base64Coder {

    public static char[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
    }

    /**
     * Line breaks and spaces in the text are ignored. Throws IllegalArgumentException on bad input.
     */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
