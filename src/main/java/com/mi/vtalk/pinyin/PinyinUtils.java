/*
 * Maps a name to the letter it sorts under, looking only at its first non-blank character. ASCII
 * letters give their upper case. A character pinyin4j has a reading for gives the upper-cased
 * first letter of its first reading. Everything else gives '#'.
 */
package com.mi.vtalk.pinyin;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Index letters of names for sorting and the A-Z bar: a Latin letter stands for itself, a Chinese
 * character for the first letter of its pinyin (pinyin4j), anything else for '#'.
 */
public class PinyinUtils {

    /**
     * The upper-case index letter of the name's first character, or '#'.
     */
    public static char getFirstLetterByName(String name) {
        if (TextUtils.isEmpty(name)) {
            return '#';
        }
        name = name.trim();
        if (name.length() == 0) {
            return '#';
        }
        char c = name.charAt(0);
        // Only ASCII letters are taken as they are; any other character goes to the pinyin lookup.
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return Character.toUpperCase(c);
        }
        // Null for characters with no reading; for a character with several readings only the
        // first counts, e.g. '张' gives "zhang1" and so 'Z'.
        String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
        if (pinyins != null && pinyins.length > 0 && !TextUtils.isEmpty(pinyins[0])) {
            char p = Character.toUpperCase(pinyins[0].charAt(0));
            // A reading whose first character is not A to Z after upper-casing still ends as '#'.
            if (p >= 'A' && p <= 'Z') {
                return p;
            }
        }
        return '#';
    }
}
