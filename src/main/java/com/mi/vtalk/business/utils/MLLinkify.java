/*
 * Finds web addresses, e-mail addresses and phone numbers with the android.util.Patterns
 * expressions and marks each with an MLURLSpan that carries a full URL. The mask picks the kinds.
 * gather collects the matches of one kind into a shared list and skips any that overlap a match
 * already kept. The spans are set only when the list is non-empty, and the TextView variant puts
 * the text back only if something was linked.
 */
package com.mi.vtalk.business.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Patterns;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns web addresses, e-mail addresses and phone numbers in a text into MLURLSpan links, as
 * android.text.util.Linkify does with its own spans.
 */
public class MLLinkify {

    /**
     * Bit flags to combine with |; for example, WEB_URLS | PHONE_NUMBERS is 0x05.
     */
    public static final int WEB_URLS = 0x01;
    public static final int EMAIL_ADDRESSES = 0x02;
    public static final int PHONE_NUMBERS = 0x04;

    /**
     * Links the kinds of text the mask names; returns true when a link was added.
     */
    public static boolean addLinks(TextView text, int mask) {
        CharSequence t = text.getText();
        // Text that is not Spannable is copied into a SpannableString, and that copy is set on the
        // view only when a link was added.
        Spannable s = t instanceof Spannable ? (Spannable) t : new SpannableString(t);
        if (!addLinks(s, mask)) {
            return false;
        }
        text.setText(s);
        return true;
    }

    public static boolean addLinks(Spannable text, int mask) {
        ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();
        // Kinds are gathered in this order, so where matches overlap, a web address wins over an
        // e-mail address and both win over a phone number.
        if ((mask & WEB_URLS) != 0) {
            gather(links, text, Patterns.WEB_URL, "http://");
        }
        if ((mask & EMAIL_ADDRESSES) != 0) {
            gather(links, text, Patterns.EMAIL_ADDRESS, "mailto:");
        }
        if ((mask & PHONE_NUMBERS) != 0) {
            gather(links, text, Patterns.PHONE, "tel:");
        }
        if (links.isEmpty()) {
            return false;
        }
        for (LinkSpec link : links) {
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed right at either edge of a link out of the
            // link.
            text.setSpan(new MLURLSpan(link.url), link.start, link.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return true;
    }

    // Adds the matches that overlap no link found before.
    private static void gather(ArrayList<LinkSpec> links, CharSequence text, Pattern pattern, String scheme) {
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            boolean overlaps = false;
            for (LinkSpec other : links) {
                // Ranges are half-open: [0,5) and [5,9) touch but do not overlap, so both are
                // kept.
                if (start < other.end && end > other.start) {
                    overlaps = true;
                    break;
                }
            }
            if (overlaps) {
                continue;
            }
            String url = m.group();
            if (!url.toLowerCase(Locale.US).matches("^[a-z][a-z0-9+.-]*:.*")) {
                url = scheme + url;
            }
            LinkSpec spec = new LinkSpec();
            spec.url = url;
            spec.start = start;
            spec.end = end;
            links.add(spec);
        }
    }
}
