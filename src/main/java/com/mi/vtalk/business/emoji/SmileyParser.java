package com.mi.vtalk.business.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text smileys: a tag such as 【name】 shows as its picture (an ImageSpan) while typed, and
 * goes out as its tag.
 */
public class SmileyParser {

    /** convertString: pictures back to their tags, the form that is sent and stored. */
    public static final int CONVERT_TO_TEXT = 1;

    private static final Pattern TAG_PATTERN = Pattern.compile("【[^【】]{1,8}】");

    private static SmileyParser sInstance;

    private Context mContext;
    /** Tag to picture; filled by register. */
    private final Map<String, Integer> mSmileys = new HashMap<String, Integer>();

    public static synchronized SmileyParser getInstance() {
        if (sInstance == null) {
            sInstance = new SmileyParser();
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Adds a smiley: its tag and its picture. */
    public synchronized void register(String tag, int drawableResId) {
        mSmileys.put(tag, drawableResId);
    }

    /**
     * text with each known tag shown as its picture, textSize high.
     * @param scaleToText false keeps the pictures at their own size
     */
    public synchronized CharSequence addSmileySpans(Context context, CharSequence text, float textSize,
            boolean scaleToText) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        Matcher m = TAG_PATTERN.matcher(text);
        while (m.find()) {
            Integer resId = mSmileys.get(m.group());
            if (resId == null) {
                continue;
            }
            Drawable d = context.getResources().getDrawable(resId);
            int size = scaleToText ? (int) textSize : d.getIntrinsicHeight();
            d.setBounds(0, 0, size, size);
            sb.setSpan(new ImageSpan(d, m.group()), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /** Turns text for the given use; CONVERT_TO_TEXT drops the pictures and keeps the tags. */
    public CharSequence convertString(CharSequence text, int type) {
        if (text == null) {
            return "";
        }
        if (type == CONVERT_TO_TEXT && text instanceof Spanned) {
            SpannableStringBuilder sb = new SpannableStringBuilder(text);
            for (ImageSpan span : sb.getSpans(0, sb.length(), ImageSpan.class)) {
                sb.removeSpan(span);
            }
            return sb.toString();
        }
        return text;
    }
}
