// Server stand-in (not part of any SDK): the MiLink account calls voipvuser.vuserapi.* (LoginClientAdapter).
package standin;

import com.mi.vtalk.proto.VoipAccountManagerProto.GetLoginPnReq;
import com.mi.vtalk.proto.VoipAccountManagerProto.GetLoginPnRsp;
import com.mi.vtalk.proto.VoipAccountManagerProto.IsVerifyCodeReq;
import com.mi.vtalk.proto.VoipAccountManagerProto.IsVerifyCodeRsp;
import com.mi.vtalk.proto.VoipAccountManagerProto.RegistFromLoginReq;
import com.mi.vtalk.proto.VoipAccountManagerProto.RegistFromLoginRsp;
import com.mi.vtalk.proto.VoipAccountManagerProto.RegistFromPassportReq;
import com.mi.vtalk.proto.VoipAccountManagerProto.RegistFromPassportRsp;
import com.mi.vtalk.proto.VoipAccountManagerProto.SendVerifyCodeReq;
import com.mi.vtalk.proto.VoipAccountManagerProto.SendVerifyCodeRsp;

public class AccountCommands implements Commands {

    static final int OK = 0;
    static final int NOT_FOUND = 1;
    static final int VERIFY_CODE_ERROR = 2106;
    static final int SEND_SMS_OVER_LIMIT = 2136;

    private final Server mServer;

    public AccountCommands(Server server) {
        mServer = server;
    }

    /**
     * The account of the number, bound to the session's sign-in user; a session without an account
     * becomes the account's session.
     */
    private Accounts.Account register(Session from, String phone) throws Exception {
        Accounts.Account a = mServer.accounts().getOrCreate(phone);
        if (from.getMiId() != null) {
            synchronized (mServer.accounts()) {
                a.miId = from.getMiId();
            }
        }
        if (from.getVuid() <= 0) {
            mServer.bind(from, a.vuid);
        }
        return a;
    }

    @Override
    public boolean accepts(String cmd) {
        return cmd.startsWith("voipvuser.vuserapi.");
    }

    @Override
    public byte[] handle(Session from, String cmd, byte[] data) throws Exception {
        Accounts accounts = mServer.accounts();
        Accounts.Account me = accounts.byVuid(from.getVuid());
        switch (cmd) {
            case "voipvuser.vuserapi.getloginpn": {
                // The caller's own number first, then the asked numbers that have an account.
                GetLoginPnReq req = GetLoginPnReq.parseFrom(data);
                GetLoginPnRsp.Builder rsp = GetLoginPnRsp.newBuilder();
                if (me != null) {
                    rsp.addPnList(GetLoginPnRsp.PhoneNum.newBuilder().setPhoneNumber(me.phone));
                }
                for (GetLoginPnReq.PhoneNum pn : req.getPnListList()) {
                    Accounts.Account a = accounts.byPhone(pn.getPhoneNumber());
                    if (a != null && a != me) {
                        rsp.addPnList(GetLoginPnRsp.PhoneNum.newBuilder().setPhoneNumber(a.phone));
                    }
                }
                return rsp.setErrorCode(rsp.getPnListCount() > 0 ? OK : NOT_FOUND).build().toByteArray();
            }
            case "voipvuser.vuserapi.isverifycode": {
                // The number of the device's own SIM needs no code: a verify token stands for it.
                IsVerifyCodeReq req = IsVerifyCodeReq.parseFrom(data);
                IsVerifyCodeRsp.Builder rsp = IsVerifyCodeRsp.newBuilder().setErrorCode(OK);
                if (req.getIsSim()) {
                    rsp.setVerifyToken(accounts.issueVerifyToken(req.getPhoneNumber()));
                }
                return rsp.build().toByteArray();
            }
            case "voipvuser.vuserapi.sendverifycode": {
                SendVerifyCodeReq req = SendVerifyCodeReq.parseFrom(data);
                String code = accounts.sendCode(req.getPhoneNumber());
                return SendVerifyCodeRsp.newBuilder()
                        .setErrorCode(code != null ? OK : SEND_SMS_OVER_LIMIT)
                        .setMsg(code != null ? "sent" : "too many codes today")
                        .build().toByteArray();
            }
            case "voipvuser.vuserapi.registfromlogin": {
                RegistFromLoginReq req = RegistFromLoginReq.parseFrom(data);
                boolean verified = req.hasVerifyCode() && !req.getVerifyCode().isEmpty()
                        ? accounts.checkCode(req.getPhoneNumber(), req.getVerifyCode())
                        : accounts.checkVerifyToken(req.getPhoneNumber(), req.getVerifyToken());
                RegistFromLoginRsp.Builder rsp = RegistFromLoginRsp.newBuilder();
                if (!verified) {
                    return rsp.setErrorCode(VERIFY_CODE_ERROR).build().toByteArray();
                }
                Accounts.Account a = register(from, req.getPhoneNumber());
                return rsp.setErrorCode(OK).setVuid(a.vuid).setIcon(a.icon).setPhoneNumber(a.phone)
                        .build().toByteArray();
            }
            case "voipvuser.vuserapi.registfrompassport": {
                // Only the number the session's sign-in user registered with counts as verified.
                RegistFromPassportReq req = RegistFromPassportReq.parseFrom(data);
                Accounts.MiUser user = accounts.miUser(from.getMiId());
                RegistFromPassportRsp.Builder rsp = RegistFromPassportRsp.newBuilder();
                if (user == null || !Accounts.normalizePhone(req.getPhoneNumber()).equals(user.phone)) {
                    return rsp.setErrorCode(VERIFY_CODE_ERROR).build().toByteArray();
                }
                Accounts.Account a = register(from, req.getPhoneNumber());
                return rsp.setErrorCode(OK).setVuid(a.vuid).setIcon(a.icon).setPhoneNumber(a.phone)
                        .build().toByteArray();
            }
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }
}
