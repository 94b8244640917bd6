// Server stand-in (not part of any SDK): the HTTP account calls.
//   Sign-in stand-in (com.xiaomi.accountsdk.account.XMPassport), POST form, reply {"code", ...}:
//     /passport/login, /passport/loginByPassToken, /passport/sendRegisterCode,
//     /passport/checkRegisterCode, /passport/regByPhone (codes as in XMPassport's header).
//   Phone-number login (RestApiCallUtils with Constants' URLs; query p=<JSON>&lang=..., reply
//   {"errorCode": 0 ok, ...}), chosen by the last path segment:
//     .../getVoipTicket   {reqId, phoneNum}               -> sends a code (2142 when today's quota is used)
//     .../activateVoip    {reqId, phoneNum, verifyCode}   -> vuid, icon, bgcolor, securityKey, serviceToken,
//                                                            passToken, phoneNumber (2106 bad code)
//     .../getServiceToken {reqId, passToken, vuid}        -> securityKey, serviceToken (1 unknown pass token)
//     .../getPassToken    {reqId, serviceToken, vuid}     -> passToken (1 unknown service token)
//   Sign-in user's VoIP account (HttpUtils.doV4Get, reply {"errorCode": 200 ok, ...}):
//     /ucenter/safe/v2/getLoginPn {xiaomiId}                     -> pnList
//     /ucenter/safe/v2/isVerifyCode {xiaomiId, phoneNum, isSim}   -> verifyToken (201: a code is needed)
//     /ucenter/safe/v2/sendVerifyCode {xiaomiId, phoneNum}        -> sends a code (2136 over quota)
//     /ucenter/safe/v2/registFromPassport {xiaomiId, phoneNum, pns} -> vuid, icon (the user's own phone)
//     /ucenter/safe/v2/registFromLogin {xiaomiId, phoneNum, pns, verifyCode|verifyToken} -> vuid, icon
//     /ucenter/safe/iconBind {xiaomiId, iconUrl, iconFileMd5, vuid} (no xiaomiId for a phone login's account)
//   /pass/sms/quota {address} -> "&&&START&&&{"info": codes left today}"
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountHttp implements HttpCalls {

    private final Server mServer;

    public AccountHttp(Server server) {
        mServer = server;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1).toLowerCase();
    }

    @Override
    public boolean accepts(String method, String path) {
        String last = last(path);
        return path.startsWith("/passport/") || path.startsWith("/ucenter/safe/") || path.equals("/pass/sms/quota")
                || last.equals("getvoipticket") || last.equals("activatevoip")
                || last.equals("getservicetoken") || last.equals("getpasstoken");
    }

    @Override
    public Reply handle(Request r) throws Exception {
        Accounts accounts = mServer.accounts();
        if (r.path.startsWith("/passport/")) {
            return Reply.json(passport(accounts, last(r.path), r));
        }
        if (r.path.startsWith("/ucenter/safe/")) {
            return Reply.json(ucenter(accounts, last(r.path), r));
        }
        if (r.path.equals("/pass/sms/quota")) {
            return Reply.text("text/plain", "&&&START&&&" + new JSONObject()
                    .put("info", accounts.smsQuota(r.param("address"))));
        }
        return Reply.json(phoneLogin(accounts, last(r.path), r));
    }

    private JSONObject passport(Accounts accounts, String call, Request r) throws Exception {
        JSONObject out = new JSONObject();
        Accounts.MiUser user;
        switch (call) {
            case "login":
                user = accounts.miUser(r.param("user"));
                if (user == null) {
                    return out.put("code", 2).put("desc", "no such user");
                }
                if (!user.password.equals(r.param("pwd"))) {
                    return out.put("code", 1).put("desc", "wrong password");
                }
                return signedIn(accounts, user, out);
            case "loginbypasstoken":
                user = accounts.miUser(r.param("userId"));
                if (user == null) {
                    return out.put("code", 2).put("desc", "no such user");
                }
                if (!user.passToken.equals(r.param("passToken"))) {
                    return out.put("code", 1).put("desc", "wrong pass token");
                }
                return signedIn(accounts, user, out);
            case "sendregistercode":
                if (accounts.miUser(r.param("phone")) != null) {
                    return out.put("code", 3).put("desc", "phone already registered");
                }
                return accounts.sendCode(r.param("phone")) != null ? out.put("code", 0)
                        : out.put("code", 8).put("desc", "too many codes today");
            case "checkregistercode":
                return accounts.checkCode(r.param("phone"), r.param("code"), false) ? out.put("code", 0)
                        : out.put("code", 4).put("desc", "wrong verify code");
            case "regbyphone":
                if (accounts.miUser(r.param("phone")) != null) {
                    return out.put("code", 3).put("desc", "phone already registered");
                }
                if (r.param("pwd") == null || r.param("pwd").isEmpty()) {
                    return out.put("code", 1).put("desc", "empty password");
                }
                if (!accounts.checkCode(r.param("phone"), r.param("code"))) {
                    return out.put("code", 4).put("desc", "wrong verify code");
                }
                user = accounts.createMiUser(r.param("phone"), r.param("pwd"));
                return out.put("code", 0).put("userId", user.userId);
            default:
                return out.put("code", -1).put("desc", "unknown call " + call);
        }
    }

    private static JSONObject signedIn(Accounts accounts, Accounts.MiUser user, JSONObject out) throws Exception {
        Accounts.Token token = accounts.issueToken(0, user.userId);
        return out.put("code", 0).put("userId", user.userId).put("passToken", user.passToken)
                .put("serviceToken", token.serviceToken).put("security", token.security);
    }

    private JSONObject ucenter(Accounts accounts, String call, Request r) throws Exception {
        JSONObject out = new JSONObject();
        Accounts.MiUser user = accounts.miUser(r.param("xiaomiId"));
        if (call.equals("iconbind")) {
            return iconBind(accounts, user, r, out);
        }
        if (user == null) {
            return out.put("errorCode", 404).put("msg", "unknown user");
        }
        String phone = r.param("phoneNum");
        switch (call) {
            case "getloginpn":
                JSONArray list = new JSONArray();
                if (user.phone != null) {
                    list.put(user.phone);
                }
                return out.put("errorCode", 200).put("pnList", list);
            case "isverifycode":
                // The user's own number or the device's SIM needs no code.
                if ("1".equals(r.param("isSim")) || Accounts.normalizePhone(phone).equals(user.phone)) {
                    return out.put("errorCode", 200).put("verifyToken", accounts.issueVerifyToken(phone));
                }
                return out.put("errorCode", 201).put("msg", "verify code needed");
            case "sendverifycode":
                return accounts.sendCode(phone) != null ? out.put("errorCode", 200)
                        : out.put("errorCode", AccountCommands.SEND_SMS_OVER_LIMIT).put("msg", "too many codes today");
            case "registfrompassport":
                if (!Accounts.normalizePhone(phone).equals(user.phone)) {
                    return out.put("errorCode", AccountCommands.VERIFY_CODE_ERROR).put("msg", "number not verified");
                }
                return bind(accounts, user, phone, out);
            case "registfromlogin":
                boolean ok = r.param("verifyCode") != null ? accounts.checkCode(phone, r.param("verifyCode"))
                        : accounts.checkVerifyToken(phone, r.param("verifyToken"));
                if (!ok) {
                    return out.put("errorCode", AccountCommands.VERIFY_CODE_ERROR).put("msg", "wrong verify code");
                }
                return bind(accounts, user, phone, out);
            default:
                return out.put("errorCode", 404).put("msg", "unknown call " + call);
        }
    }

    /** The sign-in user binds the icon of their account; an account from a phone login has no user. */
    private JSONObject iconBind(Accounts accounts, Accounts.MiUser user, Request r, JSONObject out) throws Exception {
        Accounts.Account a = accounts.byVuid(parseLong(r.param("vuid")));
        if (a == null || (a.miId == null ? user != null : user == null || !user.userId.equals(a.miId))
                || r.param("iconUrl") == null) {
            return out.put("errorCode", UserCommands.BIND_ICON_NOT_OWNER).put("msg", "not your account");
        }
        synchronized (accounts) {
            a.icon = r.param("iconUrl");
            a.avatarKey = 0;
            a.iconTime = System.currentTimeMillis();
        }
        RelationCommands relations = mServer.family(RelationCommands.class);
        if (relations != null) {
            relations.onIconChanged(a);
        }
        return out.put("errorCode", 200);
    }

    private static JSONObject bind(Accounts accounts, Accounts.MiUser user, String phone, JSONObject out)
            throws Exception {
        Accounts.Account a = accounts.getOrCreate(phone);
        synchronized (accounts) {
            a.miId = user.userId;
        }
        return out.put("errorCode", 200).put("vuid", a.vuid).put("icon", a.icon);
    }

    private JSONObject phoneLogin(Accounts accounts, String call, Request r) throws Exception {
        JSONObject out = new JSONObject();
        String phone = r.param("phoneNum");
        Accounts.Account a;
        switch (call) {
            case "getvoipticket":
                return accounts.sendCode(phone) != null ? out.put("errorCode", 0).put("msg", "sent")
                        : out.put("errorCode", 2142).put("msg", "too many codes today");
            case "activatevoip":
                if (!accounts.checkCode(phone, r.param("verifyCode"))) {
                    return out.put("errorCode", AccountCommands.VERIFY_CODE_ERROR).put("msg", "wrong verify code");
                }
                a = accounts.getOrCreate(phone);
                Accounts.Token token = accounts.issueToken(a.vuid, null);
                return out.put("errorCode", 0).put("vuid", a.vuid).put("icon", a.icon).put("bgcolor", a.bgcolor)
                        .put("securityKey", token.security).put("serviceToken", token.serviceToken)
                        .put("passToken", accounts.issuePassToken(a)).put("phoneNumber", a.phone);
            case "getservicetoken":
                a = accounts.accountOfPassToken(r.param("passToken"));
                if (a == null || a.vuid != parseLong(r.param("vuid"))) {
                    return out.put("errorCode", 1).put("msg", "unknown pass token");
                }
                Accounts.Token t = accounts.issueToken(a.vuid, null);
                return out.put("errorCode", 0).put("securityKey", t.security).put("serviceToken", t.serviceToken);
            case "getpasstoken":
                a = accounts.accountOfToken(r.param("serviceToken"));
                if (a == null || a.vuid != parseLong(r.param("vuid"))) {
                    return out.put("errorCode", 1).put("msg", "unknown service token");
                }
                String passToken;
                synchronized (accounts) {
                    passToken = a.passToken != null ? a.passToken : accounts.issuePassToken(a);
                }
                return out.put("errorCode", 0).put("passToken", passToken);
            default:
                return out.put("errorCode", 404).put("msg", "unknown call " + call);
        }
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
