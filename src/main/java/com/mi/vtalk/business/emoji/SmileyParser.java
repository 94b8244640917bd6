/*
 * Converts text between its shown form and its stored form. convertString with CONVERT_TO_TEXT
 * copies styled text, removes the image spans and returns the characters, which carry the tags.
 * Any other type, and plain text, is returned unchanged. addSmileySpans returns its input.
 * getInstance creates the shared instance lazily, and init stores the application context.
 */
package com.mi.vtalk.business.emoji;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

/**
 * Text smileys: convertString turns pictures (ImageSpans) back into their tags, the form that is
 * sent and stored; no tag is registered, so addSmileySpans leaves text as it is.
 */
public class SmileyParser {

    /** convertString: pictures back to their tags, the form that is sent and stored. */
    public static final int CONVERT_TO_TEXT = 1;

    /**
     * Created on first use inside the synchronized getInstance.
     */
    private static SmileyParser sInstance;

    private Context mContext;

    public static synchronized SmileyParser getInstance() {
        if (sInstance == null) {
            sInstance = new SmileyParser();
        }
        return sInstance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the one passed in, so the singleton does not
        // hold on to an activity.
        mContext = context.getApplicationContext();
    }

    /** text with each known tag shown as its picture; no tag is known, so text as it is. */
    public CharSequence addSmileySpans(Context context, CharSequence text, float textSize,
            boolean scaleToText) {
        return text;
    }

    /** Turns text for the given use; CONVERT_TO_TEXT drops the pictures and keeps the tags. */
    public CharSequence convertString(CharSequence text, int type) {
        // Null gives an empty string, so callers never receive null.
        if (text == null) {
            return "";
        }
        if (type == CONVERT_TO_TEXT && text instanceof Spanned) {
            // Works on a copy, so the caller's Spanned keeps its pictures. The String returned
            // carries only the characters under the spans, which are the tags.
            SpannableStringBuilder sb = new SpannableStringBuilder(text);
            for (ImageSpan span : sb.getSpans(0, sb.length(), ImageSpan.class)) {
                sb.removeSpan(span);
            }
            return sb.toString();
        }
        // Plain text, or any type other than CONVERT_TO_TEXT, comes back as the same object.
        return text;
    }
}
