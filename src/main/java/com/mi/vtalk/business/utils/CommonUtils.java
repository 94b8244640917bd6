/*
 * Static helpers shared by many screens. Click and press debouncing keep their last timestamps in
 * static fields, so every caller in the process shares one clock. Text fitting and length limits
 * measure width in units where a character above 0xff counts 2, and the search helpers split and
 * normalise keys and colour matches in a TextView. The rest wrap platform calls that fail quietly
 * (some through reflection), along with device and locale checks and clearData, which empties the
 * local tables and the contact preferences.
 */
package com.mi.vtalk.business.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.mi.vtalk.business.database.BaseSQLiteOpenHelper;
import com.mi.vtalk.business.database.ChatMessageDbOpenHelper;
import com.mi.vtalk.business.database.GroupDbOpenHelper;
import com.mi.vtalk.business.database.InterceptThreadDbOpenHelper;
import com.mi.vtalk.business.database.ThreadDbOpenHelper;
import com.mi.vtalk.business.database.UserDbOpenHelper;
import com.mi.vtalk.contacts.ContactsManager;
import com.mi.vtalk.log.VoipLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

public class CommonUtils {

    private static final String TAG = "CommonUtils";

    private static final long FAST_CLICK_GAP = 500;
    private static final long CONTINUOUS_PRESS_GAP = 2000;
    private static long sLastClickTime = 0;
    private static long sLastPressTime = 0;

    /**
     * True for a second click within 500 ms of the last one, so the caller can ignore it.
     */
    public static synchronized boolean isFastDoubleClick() {
        // Example: clicks at 0, 300 and 900 ms give false, true, false. The time is stored even
        // for a fast click, so clicks 400 ms apart keep returning true; the first call compares
        // against 0 and returns false.
        long now = System.currentTimeMillis();
        boolean fast = now - sLastClickTime < FAST_CLICK_GAP;
        sLastClickTime = now;
        return fast;
    }

    /**
     * True when pressed again within 2 s of the last press, so its toast is not shown again.
     */
    public static synchronized boolean isContinuousPress() {
        long now = System.currentTimeMillis();
        // Same scheme with a 2000 ms gap: presses at 0, 1500 and 4000 ms give false, true, false.
        boolean continuous = now - sLastPressTime < CONTINUOUS_PRESS_GAP;
        sLastPressTime = now;
        return continuous;
    }

    // Text width in units: a character beyond Latin-1 (e.g. Chinese) counts 2, others 1.
    private static int unitsOf(char c) {
        return c > 0xff ? 2 : 1;
    }

    /**
     * Example: "ab" followed by one Chinese character counts 1 + 1 + 2 = 4.
     */
    private static int unitsOf(CharSequence s) {
        int units = 0;
        for (int i = 0; i < s.length(); i++) {
            units += unitsOf(s.charAt(i));
        }
        return units;
    }

    /**
     * The text cut to at most maxUnits units with the ellipsis ("…" when null) at its end; a text
     * that fits is returned whole.
     */
    public static String getFittedText(String text, int maxUnits, String ellipsis) {
        if (text == null) {
            return "";
        }
        if (unitsOf(text) <= maxUnits) {
            return text;
        }
        if (ellipsis == null) {
            ellipsis = "\u2026";
        }
        // room is what the kept characters may use. Example: "abcdefg" with maxUnits 5 and the
        // default ellipsis (2 units) gives room 3 and the result "abc…", 5 units. When maxUnits is
        // below the ellipsis width, room is negative and only the ellipsis is returned.
        int room = maxUnits - unitsOf(ellipsis);
        StringBuilder sb = new StringBuilder();
        int units = 0;
        for (int i = 0; i < text.length(); i++) {
            int u = unitsOf(text.charAt(i));
            // Stops at the first character that would overflow, so a 2-unit character is never
            // swapped for a narrower one after it.
            if (units + u > room) {
                break;
            }
            units += u;
            sb.append(text.charAt(i));
        }
        return sb.append(ellipsis).toString();
    }

    /**
     * -1 when source added to dest stays within limit units; else the number of source characters
     * that would still fit.
     */
    public static int getLengthLimitIndex(String source, String dest, int limit) {
        // Example: dest "abc" (3 units), source "de" plus a 2-unit character, limit 5. d reaches
        // 4, e reaches 5 and the next reaches 7, so 2 is returned. A dest already over the limit
        // gives 0 for any non-empty source.
        int units = unitsOf(dest);
        for (int i = 0; i < source.length(); i++) {
            units += unitsOf(source.charAt(i));
            if (units > limit) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The whitespace-separated terms of a search key; an empty array for an empty key.
     */
    public static CharSequence[] getCharSequenceArray(String key) {
        if (key == null || key.trim().length() == 0) {
            return new CharSequence[0];
        }
        // Trimming first keeps split from yielding an empty leading term: " a  b " gives ["a",
        // "b"].
        return key.trim().split("\\s+");
    }

    /**
     * Shows text in the view with each occurrence of each key in the colour (only the first when
     * not highlightAll).
     */
    public static void highlightKeyword(TextView view, CharSequence text, CharSequence[] keys, int color,
                                        boolean ignoreCase, boolean highlightAll) {
        if (view == null) {
            return;
        }
        if (text == null) {
            view.setText("");
            return;
        }
        SpannableString span = new SpannableString(text);
        // Matching runs on a lower-cased copy, while spans go on the original text, so the indexes
        // found in source are applied to span unchanged.
        String source = ignoreCase ? text.toString().toLowerCase(Locale.getDefault()) : text.toString();
        if (keys != null) {
            for (CharSequence key : keys) {
                // Empty keys are skipped because indexOf("") matches at from itself, and with from
                // advancing by 0 the loop would never end.
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                String k = ignoreCase ? key.toString().toLowerCase(Locale.getDefault()) : key.toString();
                int from = 0;
                int index;
                while ((index = source.indexOf(k, from)) >= 0) {
                    span.setSpan(new ForegroundColorSpan(color), index, index + k.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (!highlightAll) {
                        break;
                    }
                    // Searching on from the end of a match keeps matches of one key from
                    // overlapping: "aa" in "aaa" is coloured once, at 0. Different keys may still
                    // colour overlapping ranges.
                    from = index + k.length();
                }
            }
        }
        view.setText(span);
    }

    /**
     * Case-sensitive and first occurrence only, the same as highlightSubStr.
     */
    public static void highlightKeyword(TextView view, CharSequence text, CharSequence keyword, int color) {
        highlightKeyword(view, text, new CharSequence[]{keyword}, color, false, false);
    }

    public static void highlightSubStr(TextView view, String text, String subStr, int color) {
        highlightKeyword(view, text, new CharSequence[]{subStr}, color, false, false);
    }

    /**
     * Search keys are matched in lower case with runs of spaces as one.
     */
    public static String preProcess(String keyword) {
        if (keyword == null) {
            return "";
        }
        // Leading and trailing spaces are kept: "  Ab  C" becomes " ab c".
        return keyword.toLowerCase(Locale.getDefault()).replaceAll("\\s+", " ");
    }

    public static boolean isNumeric(String s) {
        return !TextUtils.isEmpty(s) && s.matches("[0-9]+");
    }

    public static boolean isLetterStr(String s) {
        return !TextUtils.isEmpty(s) && s.matches("[a-zA-Z]+");
    }

    /**
     * The last character of a name, as avatars show it; "" for an empty name.
     */
    public static String getLastCharOfName(String name) {
        if (name == null) {
            return "";
        }
        name = name.trim();
        if (name.length() == 0) {
            return "";
        }
        // Steps back one code point rather than one char, so a character stored as a surrogate
        // pair is kept whole; "alice " gives "E".
        int start = name.offsetByCodePoints(name.length(), -1);
        return name.substring(start).toUpperCase(Locale.getDefault());
    }

    /**
     * A path for name in dir that no file uses yet: "a.jpg", else "a_1.jpg", "a_2.jpg", ...
     */
    public static String getUniqueFileName(String dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        // The extension starts at the last dot, and only when that dot isn't first: "a.tar.gz"
        // tries "a.tar_1.gz", ".nomedia" tries ".nomedia_1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "_" + i + ext);
        }
        return file.getAbsolutePath();
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        // A null context gives false; MATCH_DEFAULT_ONLY counts only activities that accept
        // implicit intents with the default category.
        return context != null && !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Opens the system's new-contact screen with the number filled in.
     */
    public static void startSystemAddContact(Context context, String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        if (!TextUtils.isEmpty(phoneNumber)) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        }
        // Checking first avoids ActivityNotFoundException; a null context also ends in the warning
        // branch.
        if (isIntentAvailable(context, intent)) {
            context.startActivity(intent);
        } else {
            VoipLog.w(TAG, "no activity to add a contact");
        }
    }

    /**
     * Closes the notification shade.
     */
    public static void collapseStatusBar(Activity activity) {
        try {
            // The status bar service and its collapsePanels method are reached by reflection; any
            // failure, a null service included, is only logged.
            Object service = activity.getSystemService("statusbar");
            Method collapse = service.getClass().getMethod("collapsePanels");
            collapse.invoke(service);
        } catch (Exception e) {
            VoipLog.w(TAG, "collapseStatusBar failed: " + e);
        }
    }

    private static String getSystemProperty(String key) {
        try {
            // SystemProperties is not in the public SDK, so it is loaded by name; any reflection
            // failure yields null.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The system says it is MIUI (its version property is set).
     */
    public static boolean isMIUI(Context context) {
        // A null from getSystemProperty counts as not set, so a failed lookup gives false.
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    /**
     * MIUI's own security centre, where its permission screens are, is installed.
     */
    public static boolean isMIUIRom(Context context) {
        try {
            // Only the package's presence matters; NameNotFoundException means it is not
            // installed.
            context.getPackageManager().getPackageInfo("com.miui.securitycenter", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isM4Device() {
        // Upper-casing with Locale.US keeps the match independent of the default locale; any model
        // starting with that text matches.
        return Build.MODEL != null && Build.MODEL.toUpperCase(Locale.US).startsWith("MI 4");
    }

    public static boolean isMiNoteDevice() {
        return Build.MODEL != null && Build.MODEL.toUpperCase(Locale.US).startsWith("MI NOTE");
    }

    /**
     * Statistics keys of the monitored models carry the model in front.
     */
    public static String getDeviceModePrefix() {
        if (isM4Device()) {
            return "m4_";
        } else if (isMiNoteDevice()) {
            return "minote_";
        }
        return "";
    }

    public static String getLocalHandsetTypeInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getLocalOsVersionInfo() {
        return "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.INCREMENTAL + ")";
    }

    /**
     * The language of the settings, e.g. "zh_CN".
     */
    public static String getLang() {
        Locale locale = Locale.getDefault();
        // Without a country only the language is returned, e.g. "en".
        return TextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage()
                : locale.getLanguage() + "_" + locale.getCountry();
    }

    public static boolean isZhSetting() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /**
     * Wipes the local data of the previous account when another one signs in on this device:
     * every row of the app's tables except the account table, and the contact upload state.
     */
    public static void clearData() {
        BaseSQLiteOpenHelper[] helpers = new BaseSQLiteOpenHelper[]{
                ThreadDbOpenHelper.getInstance(), GroupDbOpenHelper.getInstance(),
                InterceptThreadDbOpenHelper.getInstance(), ChatMessageDbOpenHelper.getInstance(),
                UserDbOpenHelper.getInstance()};
        for (BaseSQLiteOpenHelper helper : helpers) {
            // Each helper's lock object is held over all of its deletes, so other code
            // synchronising on it doesn't run between them.
            synchronized (helper.getDatabaseLockObject()) {
                for (String table : helper.getAllTablesName()) {
                    // The account table is skipped in every helper, so its rows survive; delete
                    // with a null where clause removes all rows of the others.
                    if (!table.equals(UserDbOpenHelper.getAccountTableName())) {
                        helper.getWritableDatabase().delete(table, null, null);
                    }
                }
            }
        }
        ContactsManager.getInstance().clearAllPreference();
    }
}
