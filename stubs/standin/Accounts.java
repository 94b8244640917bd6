// Server stand-in (not part of any SDK): the accounts it keeps in memory. A VoIP account is one phone
// number with a vuid; a sign-in (passport) user has a user id, a password and maybe a phone. Verify
// codes it makes are printed to stdout in place of an SMS. Service tokens (with their security key)
// and pass tokens are issued here and checked on MiLink login and on the token calls.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class Accounts {

    private static final long CODE_VALID_MS = 10 * 60 * 1000L;
    private static final int SMS_PER_DAY = 10;

    public static class Account {
        public long vuid;
        public String phone;
        /** Sign-in user id bound to this account, or null. */
        public String miId;
        public String icon = "";
        public long avatarKey;
        public String avatarType = "";
        public int bgcolor;
        public String passToken;
        /** When the icon last changed (ms). */
        public long iconTime;
        /** When the account was made (ms). */
        public long createTime;
        /** Accounts this one blocks, with the time each was added, in the order added. */
        public final Map<Long, Long> blacklist = new java.util.LinkedHashMap<>();
        /** The address book last uploaded: phone number as uploaded -> name. */
        public final Map<String, String> contacts = new HashMap<>();
    }

    public static class Token {
        public String serviceToken;
        public String security;
        /** The VoIP account, or 0 for a sign-in user's token. */
        public long vuid;
        public String miId;
    }

    public static class MiUser {
        public String userId;
        public String phone;
        public String password;
        public String passToken;
    }

    private final SecureRandom mRandom = new SecureRandom();
    private long mNextVuid = 100001;
    private long mNextMiId = 20000001;
    private final Map<Long, Account> mByVuid = new HashMap<>();
    private final Map<String, Account> mByPhone = new HashMap<>();
    private final Map<String, Token> mTokens = new HashMap<>();
    private final Map<String, Long> mPassTokens = new HashMap<>();
    private final Map<String, MiUser> mMiUsers = new HashMap<>();
    // phone -> {code, expiry}
    private final Map<String, Object[]> mCodes = new HashMap<>();
    private final Map<String, String> mVerifyTokens = new HashMap<>();
    // phone -> {day, count}
    private final Map<String, long[]> mSmsSent = new HashMap<>();

    /** "+8613800000000" for "138 0000 0000", "008613800000000" or "+86 138-0000-0000". */
    public static String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }
        StringBuilder digits = new StringBuilder();
        for (char c : phone.toCharArray()) {
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }
        String d = digits.toString();
        if (phone.trim().startsWith("+")) {
            return "+" + d;
        }
        if (d.startsWith("00")) {
            return "+" + d.substring(2);
        }
        if (d.length() == 11 && d.startsWith("1")) {
            return "+86" + d;
        }
        return "+" + d;
    }

    /** Lower-case hex SHA-1 of the UTF-8 text. */
    public static String sha1(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String random(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** Makes a 6-digit code for the number and "sends" it (stdout); null when today's quota is used. */
    public synchronized String sendCode(String phone) {
        phone = normalizePhone(phone);
        if (smsQuota(phone) <= 0) {
            return null;
        }
        long day = System.currentTimeMillis() / 86400000L;
        long[] sent = mSmsSent.get(phone);
        if (sent == null || sent[0] != day) {
            sent = new long[] {day, 0};
            mSmsSent.put(phone, sent);
        }
        sent[1]++;
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mCodes.put(phone, new Object[] {code, System.currentTimeMillis() + CODE_VALID_MS});
        Server.log("SMS to " + phone + ": your verify code is " + code);
        return code;
    }

    /** How many more codes the number may get today. */
    public synchronized int smsQuota(String phone) {
        long[] sent = mSmsSent.get(normalizePhone(phone));
        long day = System.currentTimeMillis() / 86400000L;
        return sent == null || sent[0] != day ? SMS_PER_DAY : (int) (SMS_PER_DAY - sent[1]);
    }

    /** True when the code is the last one sent to the number and still valid; it is used up. */
    public synchronized boolean checkCode(String phone, String code) {
        return checkCode(phone, code, true);
    }

    public synchronized boolean checkCode(String phone, String code, boolean useUp) {
        phone = normalizePhone(phone);
        Object[] c = mCodes.get(phone);
        if (c == null || code == null || !c[0].equals(code.trim()) || (Long) c[1] < System.currentTimeMillis()) {
            return false;
        }
        if (useUp) {
            mCodes.remove(phone);
        }
        return true;
    }

    /** A token proving the number was verified, for a later registration call. */
    public synchronized String issueVerifyToken(String phone) {
        String token = random(16);
        mVerifyTokens.put(token, normalizePhone(phone));
        return token;
    }

    public synchronized boolean checkVerifyToken(String phone, String token) {
        return token != null && normalizePhone(phone).equals(mVerifyTokens.remove(token));
    }

    /** The account of the number, made with a new vuid on first use. */
    public synchronized Account getOrCreate(String phone) {
        phone = normalizePhone(phone);
        Account a = mByPhone.get(phone);
        if (a == null) {
            a = new Account();
            a.vuid = mNextVuid++;
            a.phone = phone;
            a.bgcolor = 1 + (int) (a.vuid % 5);
            a.createTime = System.currentTimeMillis();
            mByVuid.put(a.vuid, a);
            mByPhone.put(phone, a);
            Server.log("new account " + a.vuid + " for " + phone);
        }
        return a;
    }

    public synchronized java.util.List<Long> allVuids() {
        return new java.util.ArrayList<>(mByVuid.keySet());
    }

    public synchronized Account byVuid(long vuid) {
        return mByVuid.get(vuid);
    }

    public synchronized Account byPhone(String phone) {
        return mByPhone.get(normalizePhone(phone));
    }

    /** The account whose phone number has this SHA-1 (see sha1). */
    public synchronized Account byPns(String pns) {
        for (Account a : mByVuid.values()) {
            if (sha1(a.phone).equalsIgnoreCase(pns)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account byMiId(String miId) {
        for (Account a : mByVuid.values()) {
            if (miId != null && miId.equals(a.miId)) {
                return a;
            }
        }
        return null;
    }

    /** A new service token with its security key, for a VoIP account (vuid) or a sign-in user. */
    public synchronized Token issueToken(long vuid, String miId) {
        Token t = new Token();
        t.serviceToken = random(24);
        t.security = random(16);
        t.vuid = vuid;
        t.miId = miId;
        mTokens.put(t.serviceToken, t);
        return t;
    }

    public synchronized Token token(String serviceToken) {
        return serviceToken == null ? null : mTokens.get(serviceToken);
    }

    /** The account a service token stands for: its own vuid, or the account bound to its user. */
    public synchronized Account accountOfToken(String serviceToken) {
        Token t = token(serviceToken);
        if (t == null) {
            return null;
        }
        return t.vuid > 0 ? mByVuid.get(t.vuid) : byMiId(t.miId);
    }

    /** A new pass token for the account (the old one stops working). */
    public synchronized String issuePassToken(Account a) {
        if (a.passToken != null) {
            mPassTokens.remove(a.passToken);
        }
        a.passToken = random(24);
        mPassTokens.put(a.passToken, a.vuid);
        return a.passToken;
    }

    public synchronized Account accountOfPassToken(String passToken) {
        Long vuid = passToken == null ? null : mPassTokens.get(passToken);
        return vuid == null ? null : mByVuid.get(vuid);
    }

    // Sign-in (passport) users.

    public synchronized MiUser miUser(String userIdOrPhone) {
        if (userIdOrPhone == null) {
            return null;
        }
        MiUser u = mMiUsers.get(userIdOrPhone);
        if (u == null) {
            String phone = normalizePhone(userIdOrPhone);
            for (MiUser m : mMiUsers.values()) {
                if (phone.equals(m.phone)) {
                    return m;
                }
            }
        }
        return u;
    }

    public synchronized MiUser createMiUser(String phone, String password) {
        MiUser u = new MiUser();
        u.userId = String.valueOf(mNextMiId++);
        u.phone = normalizePhone(phone);
        u.password = password;
        u.passToken = random(24);
        mMiUsers.put(u.userId, u);
        Server.log("new sign-in user " + u.userId + " for " + u.phone);
        return u;
    }
}
