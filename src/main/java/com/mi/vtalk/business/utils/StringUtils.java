/*
 * Small text helpers: app string resources with optional formatting, progress texts with trailing
 * dots, joining, UTF-8 bytes and lower-case hex. getBytes and getHexString give MD5 its input and
 * its output form.
 */
package com.mi.vtalk.business.utils;

import com.mi.vtalk.business.base.GlobalData;

import java.nio.charset.Charset;

public class StringUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String getString(int resId, Object... formatArgs) {
        // Without arguments the plain getString is used, so a '%' in the resource is shown as it
        // is instead of being read as a format.
        return formatArgs.length == 0 ? GlobalData.app().getString(resId)
                : GlobalData.app().getString(resId, formatArgs);
    }

    /**
     * A progress text: the text followed by dotCount dots (0 to 3), e.g. "Checking..".
     */
    public static String getGettingString(String text, int dotCount) {
        StringBuilder sb = new StringBuilder(text == null ? "" : text);
        // A dotCount of 0 or less adds no dots, and a null text gives only the dots.
        for (int i = 0; i < dotCount; i++) {
            sb.append('.');
        }
        return sb.toString();
    }

    public static String getGettingString(int resId, int dotCount) {
        return getGettingString(getString(resId), dotCount);
    }

    /**
     * The items' string forms with the separator between them; "" for null or empty.
     */
    public static String join(Iterable<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                // The separator goes in only after some text has been written, so leading items
                // with empty text add none: "" and "a" joined with "," give "a". A null item is
                // written as "null".
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(item);
            }
        }
        return sb.toString();
    }

    public static byte[] getBytes(String s) {
        // Charset.forName avoids the checked exception of the name-based getBytes; null gives an
        // empty array.
        return s == null ? new byte[0] : s.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Lower-case hex, two digits a byte.
     */
    public static String getHexString(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask drops the sign bits the shift brings in: byte 0xAB (-85) gives the high
            // digit 'a' and the low digit 'b', so the output is "ab".
            out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[data[i] & 0x0f];
        }
        return new String(out);
    }
}
