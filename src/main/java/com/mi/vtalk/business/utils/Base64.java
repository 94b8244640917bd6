/*
 * Decodes Base64 text to bytes by calling Base64Coder.decode.
 */
package com.mi.vtalk.business.utils;

/**
 * Decoding of Base64 push payloads; the work is Base64Coder's.
 */
public class Base64 {

    public static byte[] base64Decode(String text) {
        return Base64Coder.decode(text);
    }
}
