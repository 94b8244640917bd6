/*
 * Builds a set of lower-case search keys for one contact through two static generators. They can
 * be called in any order and more than once on the same item: the LinkedHashSet drops duplicate
 * keys and keeps insertion order. isMatch then tests the keyword as a substring of every key, so
 * part of a word, the initials or part of a number all match.
 */
package com.mi.vtalk.common;

import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The lower-case keys a name or number is found by: the whole name, each word of it, the
 * initials of its words, and phone numbers.
 */
public class SearchIndexItem {

    /**
     * Protected so subclasses such as UserSearchIndexItem can read the keys.
     */
    protected final Set<String> mSearchKeys = new LinkedHashSet<String>();

    public SearchIndexItem() {
    }

    /** E.g. "Li Lei" gives "li lei", "li", "lei" and "ll". */
    public static void generateSearchKeys(String name, SearchIndexItem item) {
        if (TextUtils.isEmpty(name) || item == null) {
            return;
        }
        // Locale.ROOT keeps lower-casing the same whatever the device's language is.
        String lower = name.trim().toLowerCase(Locale.ROOT);
        if (lower.isEmpty()) {
            return;
        }
        item.mSearchKeys.add(lower);
        String[] words = lower.split("\\s+");
        // A one-word name adds no word or initials keys: its whole name is the only key, and it
        // already contains its first letter.
        if (words.length > 1) {
            StringBuilder initials = new StringBuilder();
            for (String word : words) {
                if (!word.isEmpty()) {
                    item.mSearchKeys.add(word);
                    initials.append(word.charAt(0));
                }
            }
            item.mSearchKeys.add(initials.toString());
        }
    }

    public static void generateSearchKeyByPhoneNum(String phoneNum, SearchIndexItem item) {
        if (!TextUtils.isEmpty(phoneNum) && item != null) {
            // Keeps only digits and '+', e.g. "+86 138-0000" becomes "+861380000".
            item.mSearchKeys.add(phoneNum.replaceAll("[^0-9+]", ""));
        }
    }

    /** True when some key contains the keyword, case ignored. */
    public boolean isMatch(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return false;
        }
        // Trimmed and lower-cased like the keys. A keyword of only spaces becomes empty, which
        // every key contains, so it matches any item that has at least one key.
        String lower = keyword.trim().toLowerCase(Locale.ROOT);
        for (String key : mSearchKeys) {
            if (key.contains(lower)) {
                return true;
            }
        }
        return false;
    }
}
