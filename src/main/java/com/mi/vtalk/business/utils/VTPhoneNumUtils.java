/*
 * Keeps phone numbers in a global form: a '+', the calling code and the national digits.
 * normalizePhoneNumber strips a number down to its digits and is the first step of every other
 * method. normalizeAsGloPhoneNumber adds a code when the number has none, taken from the account
 * or "+86" when there is no account code. formatPhoneNum goes the other way: it finds the code
 * through the country table and groups Chinese mobile numbers 3-4-4. The country table is parsed
 * once, on first request, into a sorted and cached list that also gives the national lengths used
 * by the chosen-country isValidNumber.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.pinyin.PinyinUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Phone numbers: the global form "+<country code><national number>" that the server and the
 * database use, the grouped form shown to the user, checks, and the country code list.
 */
public class VTPhoneNumUtils {

    /**
     * Used whenever the account has no country code or the code cannot be read.
     */
    private static final String DEFAULT_COUNTRY_CODE = "+86";

    // Index letters of the country list; '!' gathers names without a letter.
    private static final String INDEX_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!";

    /**
     * One row of the country code list.
     */
    public static class CountryPhoneNumData {
        public char index;
        public String countryName;
        public String countryCode;
        // The digit counts a national number may have.
        public ArrayList<Integer> lengths = new ArrayList<Integer>();
    }

    // Region, calling code, national number lengths.
    private static final String[] COUNTRIES = {
            "CN,86,11", "HK,852,8", "MO,853,8", "TW,886,9", "US,1,10", "CA,1,10", "GB,44,10",
            "DE,49,10 11", "FR,33,9", "IT,39,9 10", "ES,34,9", "PT,351,9", "NL,31,9", "BE,32,9",
            "CH,41,9", "AT,43,10 11", "IE,353,9", "SE,46,9", "NO,47,8", "DK,45,8", "FI,358,9 10",
            "PL,48,9", "CZ,420,9", "HU,36,9", "GR,30,10", "UA,380,9", "RU,7,10", "TR,90,10",
            "IL,972,9", "AE,971,9", "SA,966,9", "EG,20,10", "ZA,27,9", "NG,234,10", "KE,254,9",
            "IN,91,10", "PK,92,10", "BD,880,10", "LK,94,9", "NP,977,10", "JP,81,10", "KR,82,9 10",
            "MN,976,8", "SG,65,8", "MY,60,9 10", "TH,66,9", "VN,84,9 10", "PH,63,10",
            "ID,62,9 10 11 12", "MM,95,8 9 10", "KH,855,8 9", "LA,856,10", "AU,61,9", "NZ,64,8 9 10",
            "BR,55,10 11", "MX,52,10", "AR,54,10", "CL,56,9", "CO,57,10", "PE,51,9",
    };

    /**
     * Built once by getCountryPhoneNumDataList and then shared; every caller gets the same list
     * object.
     */
    private static List<CountryPhoneNumData> sCountryList;

    /**
     * The countries in index order (by the index letter, then by name), named in the current
     * language; an index letter of a Chinese name is its pinyin initial.
     */
    public static synchronized List<CountryPhoneNumData> getCountryPhoneNumDataList() {
        // The class lock makes the first build happen once. Later calls return the cache, so the
        // display names stay in the language that was current at the first call.
        if (sCountryList == null) {
            ArrayList<CountryPhoneNumData> list = new ArrayList<CountryPhoneNumData>();
            for (String row : COUNTRIES) {
                // Each row splits into region, calling code and space-separated lengths: "ID,62,9
                // 10 11 12" gives code "62" and lengths 9, 10, 11 and 12.
                String[] parts = row.split(",");
                CountryPhoneNumData data = new CountryPhoneNumData();
                // The region code becomes a country name in the default locale's language; the
                // calling code is stored without a '+'.
                data.countryName = new Locale("", parts[0]).getDisplayCountry();
                data.countryCode = parts[1];
                for (String len : parts[2].split(" ")) {
                    data.lengths.add(Integer.valueOf(len));
                }
                char letter = PinyinUtils.getFirstLetterByName(data.countryName);
                // The '#' from PinyinUtils is swapped for '!', which is last in INDEX_STRING, so
                // those names sort after Z.
                data.index = letter == '#' ? '!' : letter;
                list.add(data);
            }
            final Collator collator = Collator.getInstance();
            Collections.sort(list, new Comparator<CountryPhoneNumData>() {
                @Override
                public int compare(CountryPhoneNumData lhs, CountryPhoneNumData rhs) {
                    // Sorts by the position of the letter in INDEX_STRING, then by the
                    // default-locale Collator order of names within one letter. A letter absent
                    // from INDEX_STRING gives -1 and sorts before A.
                    int diff = INDEX_STRING.indexOf(lhs.index) - INDEX_STRING.indexOf(rhs.index);
                    return diff != 0 ? diff : collator.compare(lhs.countryName, rhs.countryName);
                }
            });
            sCountryList = list;
        }
        return sCountryList;
    }

    /**
     * The account's country code ("+86" form), "+86" before there is one.
     */
    private static String getOwnCountryCode() {
        String cc = null;
        try {
            // A failure of any kind is treated like a missing code.
            cc = VTAccountManager.getInstance().getCountryCode();
        } catch (Exception e) {
            // no account yet
        }
        if (TextUtils.isEmpty(cc)) {
            return DEFAULT_COUNTRY_CODE;
        }
        // A stored "86" comes back as "+86", so callers can compare and concatenate without
        // checking for the '+'.
        return cc.startsWith("+") ? cc : "+" + cc;
    }

    /**
     * Only the digits, with a leading '+' kept: "+86 138-0013-8000" gives "+8613800138000".
     */
    public static String normalizePhoneNumber(String phone) {
        if (phone == null) {
            return "";
        }
        phone = phone.trim();
        StringBuilder sb = new StringBuilder();
        // A '+' is kept only while nothing has been written yet, so "1+2" gives "12". Spaces,
        // hyphens, brackets and letters are all dropped.
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            } else if (c == '+' && sb.length() == 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The global form. "00" in front stands for '+'; a number without a country code gets the
     * account's.
     */
    public static String normalizeAsGloPhoneNumber(String phone) {
        String n = normalizePhoneNumber(phone);
        // An empty number or one that is already global is returned unchanged.
        if (n.length() == 0 || n.startsWith("+")) {
            return n;
        }
        // The international prefix 00 is replaced: "0085291234567" gives "+85291234567". Other
        // numbers get the account's code, so "13800138000" becomes "+8613800138000" under "+86".
        if (n.startsWith("00")) {
            return "+" + n.substring(2);
        }
        return getOwnCountryCode() + n;
    }

    /**
     * The global form of a number typed beside a chosen country code ("+86" or "86").
     */
    public static String normalizeAsGloPhoneNumber(String countryCode, String phone) {
        String n = normalizePhoneNumber(phone);
        // A typed '+' number carries its own code, which overrides the chosen one; with no chosen
        // code, the account's code is used.
        if (n.startsWith("+") || TextUtils.isEmpty(countryCode)) {
            return normalizeAsGloPhoneNumber(n);
        }
        String cc = normalizePhoneNumber(countryCode);
        // The chosen code is normalized too, so "86" and "+86" both give "+86" followed by the
        // digits. An empty number yields only the code.
        return (cc.startsWith("+") ? cc : "+" + cc) + n;
    }

    /**
     * The first phone number in the text, normalized; "" when there is none.
     */
    public static String extractPhoneNumber(String text) {
        if (text == null) {
            return "";
        }
        // A match is an optional '+' and then at least six characters of digits, spaces and
        // hyphens that start and end with a digit: "call 138-0013-8000 now" gives "13800138000".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\+?[0-9][0-9 \\-]{4,}[0-9]").matcher(text);
        return m.find() ? normalizePhoneNumber(m.group()) : "";
    }

    /**
     * The number of the SIM card, or null when the system does not tell it.
     */
    public static String fetchLocalPhoneNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number can return null or empty, and it throws a SecurityException without
            // the phone permission; both cases end as null.
            String number = tm == null ? null : tm.getLine1Number();
            return TextUtils.isEmpty(number) ? null : number;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isPhoneLike(String s) {
        // After trimming, the text must start with a digit (or a '+' and a digit) and hold only
        // digits, spaces, hyphens and brackets, so "John" and "(010) 1234" both fail.
        return s != null && s.trim().matches("\\+?[0-9][0-9 \\-()]*");
    }

    // The calling code in front of a global number, found in the country list, else null.
    private static String findCountryCode(String global) {
        String own = getOwnCountryCode();
        // The account's own code is tried first and wins even if a longer listed code would also
        // match.
        if (global.startsWith(own)) {
            return own;
        }
        String found = null;
        for (String row : COUNTRIES) {
            String cc = "+" + row.split(",")[1];
            // Among the listed codes the longest matching prefix is kept, so a short code cannot
            // shadow a longer one that starts with the same digits. A code shared by several
            // regions, such as 1, gives the same result for each.
            if (global.startsWith(cc) && (found == null || cc.length() > found.length())) {
                found = cc;
            }
        }
        return found;
    }

    // "138 0013 8000" for an 11-digit Chinese number, else the digits as they are.
    private static String groupNational(String countryCode, String national) {
        // Only +86 numbers of exactly 11 digits are split 3-4-4; other lengths and other countries
        // pass through ungrouped.
        if ("+86".equals(countryCode) && national.length() == 11) {
            return national.substring(0, 3) + " " + national.substring(3, 7) + " " + national.substring(7);
        }
        return national;
    }

    /**
     * A number as shown: a number of the account's country without its code ("138 0013 8000"),
     * another with its code in front ("+852 91234567"). Text that is no number, such as a name,
     * is returned as it is.
     */
    public static String formatPhoneNum(String phone) {
        // Names and other text that is not a number come back unchanged, and null comes back as
        // "".
        if (!isPhoneLike(phone)) {
            return phone == null ? "" : phone;
        }
        String global = normalizeAsGloPhoneNumber(phone);
        String cc = findCountryCode(global);
        // A code that is not in the table leaves the global form unsplit, such as "+99912345".
        if (cc == null) {
            return global;
        }
        String national = global.substring(cc.length());
        // Traced with the account on "+86": "13800138000" becomes "+8613800138000", with code
        // "+86" and national part "13800138000", and is shown as "138 0013 8000". "+85291234567"
        // has code "+852" and is shown as "+852 91234567".
        if (cc.equals(getOwnCountryCode())) {
            return groupNational(cc, national);
        }
        return cc + " " + groupNational(cc, national);
    }

    /**
     * A number typed beside the chosen country code, grouped for the input field.
     */
    public static String formatPhoneNum(String countryCode, String phone) {
        String cc = normalizePhoneNumber(countryCode);
        // The code only decides the grouping and is not part of the result: "86" with
        // "13800138000" gives "138 0013 8000".
        return groupNational(cc.startsWith("+") ? cc : "+" + cc, normalizePhoneNumber(phone));
    }

    /**
     * Like formatPhoneNum, without spaces in a number.
     */
    public static String formatPhoneNumToSimple(String phone) {
        String formatted = formatPhoneNum(phone);
        // Spaces are removed only for number-like input, so a name keeps its spaces.
        return isPhoneLike(phone) ? formatted.replace(" ", "") : formatted;
    }

    /**
     * True for text in the form formatPhoneNum gives for a valid number.
     */
    public static boolean isValidFormattedNumber(String text) {
        // isPhoneLike accepts the spaces of the formatted form, so "+852 91234567" and "138 0013
        // 8000" both pass.
        return isPhoneLike(text) && isValidNumber(text);
    }

    /**
     * A plausible number: a Chinese mobile number (11 digits starting with 1) without a code,
     * or a global number of 7 to 15 digits.
     */
    public static boolean isValidNumber(String phone) {
        String n = normalizePhoneNumber(phone);
        if (n.startsWith("+")) {
            // Counting the '+', 8 to 16 characters means 7 to 15 digits; with "00" in front, the
            // bounds move up by one.
            return n.length() >= 8 && n.length() <= 16;
        }
        if (n.startsWith("00")) {
            return n.length() >= 9 && n.length() <= 17;
        }
        // Without either prefix only the Chinese mobile form is accepted, so a national number of
        // another country fails here.
        return n.length() == 11 && n.charAt(0) == '1';
    }

    /**
     * A national number that fits the chosen country: one of its lengths (when known) and, for
     * China, starting with 1.
     */
    public static boolean isValidNumber(String countryCode, String phone, List<Integer> lengths) {
        String n = normalizePhoneNumber(phone);
        // A '+' number is rejected because the code is chosen separately.
        if (n.length() == 0 || n.startsWith("+")) {
            return false;
        }
        // Known lengths come from the chosen country's CountryPhoneNumData; without them, 4 to 15
        // digits pass. For example, "HK" lists 8, so "9123 4567" passes and "912345" fails.
        if (lengths != null && !lengths.isEmpty()) {
            if (!lengths.contains(n.length())) {
                return false;
            }
        } else if (n.length() < 4 || n.length() > 15) {
            return false;
        }
        // The '+' is stripped so that "+86" and "86" both select the Chinese rule, which also
        // requires the leading 1.
        if ("86".equals(normalizePhoneNumber(countryCode).replace("+", ""))) {
            return n.length() == 11 && n.charAt(0) == '1';
        }
        return true;
    }
}
