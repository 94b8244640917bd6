/*
 * Builds protobuf requests for phone-number login and account activation, sends each one
 * synchronously over the MiLink client, and turns the reply into a
 * RestApiCallUtils.ServerResponse. Each gen...Builder method fills the request fields and returns
 * an unbuilt builder. The caller builds it and passes it to the matching send method. Each send
 * method blocks until sendSync returns and reports success in mSucceed and a text result in
 * mMessage. The two activation calls also write the new account into the shared VTAccountManager
 * singleton when they succeed.
 */
package com.mi.vtalk.login;

import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.DecriptHandlerUtils;
import com.mi.vtalk.business.utils.RestApiCallUtils;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;
import com.mi.vtalk.proto.VoipAccountManagerProto;

import java.util.List;

public class LoginClientAdapter {

    /**
     * Created eagerly when the class loads and exposed both directly and through getInstance().
     * The private constructor keeps it the only instance.
     */
    public final static LoginClientAdapter instance = new LoginClientAdapter();
    /**
     * Compared against SendVerifyCodeRsp error codes in getActivateTicket, together with
     * SEND_SMS_OVER_LIMIT. VERIFY_CODE_ERROR is checked only by the two activation methods.
     */
    private final int SEND_VERIFY_CODE_ERROR = 3103;;
    private final int SEND_SMS_OVER_LIMIT = 2136;
    private final int VERIFY_CODE_ERROR = 2106;

    private LoginClientAdapter() {};

    public static LoginClientAdapter getInstance() {
        return instance;
    }

    /**
     * Every input number is normalized to global form and added with type set to true. An empty
     * list still yields a builder carrying a request id but no numbers.
     */
    public VoipAccountManagerProto.GetLoginPnReq.Builder genGetLoginPNReqBuilder(List<String> pns) {
        VoipAccountManagerProto.GetLoginPnReq.Builder builder = VoipAccountManagerProto.GetLoginPnReq.newBuilder();
        for(String pn : pns) {
            VoipAccountManagerProto.GetLoginPnReq.PhoneNum.Builder pnb = VoipAccountManagerProto.GetLoginPnReq.PhoneNum.newBuilder();
            pnb.setPhoneNumber(VTPhoneNumUtils.normalizeAsGloPhoneNumber(pn));
            pnb.setType(true);
            builder.addPnList(pnb);
        }
        builder.setReqId(GlobalData.getPBRid());
        return builder;
    }

    /**
     * Success requires an error code of 0 and at least one returned number. Only the first number
     * is kept, in mMessage, and any others are ignored. The call blocks inside sendSync for up to
     * the 30 * 1000 timeout.
     */
    public RestApiCallUtils.ServerResponse getRecommendPN(VoipAccountManagerProto.GetLoginPnReq req) {
        PacketData data = new PacketData();
        data.setCommand("voipvuser.vuserapi.getloginpn");
        data.setData(req.toByteArray());
        RestApiCallUtils.ServerResponse result = new RestApiCallUtils.ServerResponse();
        result.mSucceed = false;
        PacketData rsp = MiLinkClientAdapter.getsInstance().sendSync(data, 30 * 1000);

        if (rsp != null) {
            try {
                VoipAccountManagerProto.GetLoginPnRsp rsqData = VoipAccountManagerProto.GetLoginPnRsp.parseFrom(rsp.getData());
                List<VoipAccountManagerProto.GetLoginPnRsp.PhoneNum> pns  = rsqData.getPnListList();
                if (rsqData.getErrorCode() == 0 && pns != null && pns.size() > 0) {
                    result.mSucceed = true;
                    result.mMessage = pns.get(0).getPhoneNumber();
                    return result;
                }

            } catch (InvalidProtocolBufferException e) {
                VoipLog.e(null, e);
            }
        }

        // Reached on every failure path: a null reply, an unparsable payload, a nonzero error
        // code, or an empty number list. A success returns earlier and shows no toast.
        ToastUtils.showToast(VTalkApplication.getInstance(), "send get recommend phone number request");
        VoipLog.v("MIVTALK", "get_recommend_phone_number_request" + " request=" + req.toString());
        return result;
    }

    /**
     * isSim is true only when the input, run through normalizePhoneNumber, equals the number read
     * from the device. The request itself carries the different normalizeAsGloPhoneNumber form.
     * Calling equals on the normalized input means a missing local number gives false here rather
     * than throwing.
     */
    public VoipAccountManagerProto.IsVerifyCodeReq.Builder  genGetVerifyTokenSeqBuilder(String mPhoneNumber) {

        VoipAccountManagerProto.IsVerifyCodeReq.Builder builder = VoipAccountManagerProto.IsVerifyCodeReq.newBuilder();
        String voipPhoneNumber = VTPhoneNumUtils.fetchLocalPhoneNumber(VTalkApplication.getInstance().getApplicationContext());
        if (VTPhoneNumUtils.normalizePhoneNumber(mPhoneNumber).equals(voipPhoneNumber)) {
            builder.setIsSim(true);
        } else {
            builder.setIsSim(false);
        }
        builder.setReqId(GlobalData.getPBRid());
        builder.setPhoneNumber(VTPhoneNumUtils.normalizeAsGloPhoneNumber(mPhoneNumber));
        return builder;
    }

    /**
     * The token counts only when the error code is 0 and the token is non-empty. It is returned in
     * mMessage, which genActivateSeqBuilder can then take as its verify token.
     */
    public RestApiCallUtils.ServerResponse getVerifyToken(VoipAccountManagerProto.IsVerifyCodeReq req) {
        PacketData data = new PacketData();
        data.setCommand("voipvuser.vuserapi.isverifycode");
        data.setData(req.toByteArray());
        PacketData rsp = MiLinkClientAdapter.getsInstance().sendSync(data, 30 * 1000);
        RestApiCallUtils.ServerResponse result = new RestApiCallUtils.ServerResponse();
        result.mSucceed = false;
        if (rsp != null) {
            try {
                VoipAccountManagerProto.IsVerifyCodeRsp rspData  = VoipAccountManagerProto.IsVerifyCodeRsp.parseFrom(rsp.getData());
                if (rspData.getErrorCode() == 0 && !TextUtils.isEmpty(rspData.getVerifyToken())) {
                    result.mSucceed = true;
                    result.mMessage = rspData.getVerifyToken();
                    return result;
                }

            } catch (InvalidProtocolBufferException e) {
                VoipLog.e(null, e);
            }
        }
        // Any failure, including a null reply or a parse exception, ends here with mSucceed false
        // and mMessage left unset.
        ToastUtils.showToast(VTalkApplication.getInstance(), "send is verify code request");
        VoipLog.v("MIVTALK", "get_login_phone_number_request" + " request=" + req.toString());
        return result;
    }
    
    /**
     * Only the global-form number and a fresh request id are set.
     */
    public VoipAccountManagerProto.SendVerifyCodeReq.Builder genGetActivateTicketSeqBuilder(String mPhoneNumber) {
        VoipAccountManagerProto.SendVerifyCodeReq.Builder builder = VoipAccountManagerProto.SendVerifyCodeReq.newBuilder();
        builder.setPhoneNumber(VTPhoneNumUtils.normalizeAsGloPhoneNumber(mPhoneNumber));
        builder.setReqId(GlobalData.getPBRid());
        return builder;
    }

    /**
     * Unlike the other send methods, this one shows no toast on any path. A null or unparsable
     * reply leaves mSucceed false and mMessage unset.
     */
    public RestApiCallUtils.ServerResponse getActivateTicket(VoipAccountManagerProto.SendVerifyCodeReq req) {
        PacketData data = new PacketData();
        data.setCommand("voipvuser.vuserapi.sendverifycode");
        data.setData(req.toByteArray());
        RestApiCallUtils.ServerResponse result = new RestApiCallUtils.ServerResponse();
        result.mSucceed = false;
        PacketData rsp = MiLinkClientAdapter.getsInstance().sendSync(data, 30 * 1000);
        if (rsp != null) {
            try {
                VoipAccountManagerProto.SendVerifyCodeRsp response = VoipAccountManagerProto.SendVerifyCodeRsp.parseFrom(rsp.getData());
                // Code 0 sets success and leaves mMessage untouched. The two named codes map to
                // local strings through StringUtils. Every other code passes the server's own msg
                // through. For example, 2136 yields the string for 2131296926, while 4000 yields
                // response.getMsg().
                switch (response.getErrorCode()) {
                    case 0:
                        result.mSucceed = true;
                        break;
                    case SEND_SMS_OVER_LIMIT:
                        result.mMessage = StringUtils.getString(2131296926);
                        break;
                    case SEND_VERIFY_CODE_ERROR:
                        result.mMessage = StringUtils.getString(2131296591);
                        break;
                    default:
                        result.mMessage = response.getMsg();
                }

            } catch (InvalidProtocolBufferException e) {
                VoipLog.e(null, e);
            }
        }
        VoipLog.v("MIVTALK", "get_verify_code_request" + " request=" + req.toString());

        return result;
    }

    /**
     * The pns field is the SHA-1 digest of the same global-form number that goes in phoneNumber,
     * so both always describe one number. The verify code and token are copied unchanged.
     */
    public VoipAccountManagerProto.RegistFromLoginReq.Builder genActivateSeqBuilder(String mPhoneNumber, String mVerifyToken, String mVerifyCode) {
        VoipAccountManagerProto.RegistFromLoginReq.Builder builder = VoipAccountManagerProto.RegistFromLoginReq.newBuilder();
        builder.setReqId(GlobalData.getPBRid());
        builder.setPhoneNumber(VTPhoneNumUtils.normalizeAsGloPhoneNumber(mPhoneNumber));
        builder.setPns(DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(mPhoneNumber)));
        builder.setVerifyCode(mVerifyCode);
        builder.setVerifyToken(mVerifyToken);
        return builder;
    }

    public RestApiCallUtils.ServerResponse activateFromLogin(VoipAccountManagerProto.RegistFromLoginReq request) {
        PacketData data = new PacketData();
        data.setCommand("voipvuser.vuserapi.registfromlogin");
        data.setData(request.toByteArray());
        RestApiCallUtils.ServerResponse result = new RestApiCallUtils.ServerResponse();
        result.mSucceed = false;
        PacketData response = MiLinkClientAdapter.getsInstance().sendSync(data, 30 * 1000);
        if (response != null) {
            try {
                VoipAccountManagerProto.RegistFromLoginRsp rsp = VoipAccountManagerProto.RegistFromLoginRsp.parseFrom(response.getData());
                VoipLog.v("MIVTALK", "activate_from_login_response" + " response=" +
                                       rsp.toString());
                // Codes other than 0 and VERIFY_CODE_ERROR have no case, so they fall out of the
                // switch with mSucceed false and mMessage unset.
                switch (rsp.getErrorCode()) {
                    case 0:
                        // Error code 0 alone is not enough: a vuid of 0 or less is treated as a
                        // failure with a local message. recordMyAccount runs last, after every
                        // account field and flag has been set.
                        if (rsp.getVuid() > 0) {
                            VTAccountManager.getInstance().setVoipId(rsp.getVuid());
                            VTAccountManager.getInstance().setAvatarUrl(rsp.getIcon());
                            VTAccountManager.getInstance().setPhoneNumber(
                                    VTPhoneNumUtils.normalizePhoneNumber(rsp.getPhoneNumber()));
                            VTAccountManager.getInstance().setActivated(true);
                            VTAccountManager.getInstance().setNeedSetAvatar(true);
                            VTAccountManager.getInstance().recordMyAccount();
                            result.mSucceed = true;
                        } else {
                            result.mMessage = StringUtils.getString(2131296278);
                        }
                        break;
                    case VERIFY_CODE_ERROR:
                        result.mMessage = StringUtils.getString(2131297106);
                        break;
                }
            } catch (InvalidProtocolBufferException e) {
                VoipLog.e(null, e);
            }
        }
        // the request carries the verify code and token, so only its id is logged
        VoipLog.v("MIVTALK", "activate_from_login_request" + " reqId=" + request.getReqId());
        return result;
    }

    /**
     * Same number handling as genActivateSeqBuilder: the global-form number plus its SHA-1 digest
     * in pns. It has no verify code or token.
     */
    public VoipAccountManagerProto.RegistFromPassportReq.Builder genActivateFromPassportSeqBuilder(String mPhoneNumber) {
        VoipAccountManagerProto.RegistFromPassportReq.Builder builder = VoipAccountManagerProto.RegistFromPassportReq.newBuilder();
        builder.setPhoneNumber(VTPhoneNumUtils.normalizeAsGloPhoneNumber(mPhoneNumber));
        builder.setPns(DecriptHandlerUtils.getSHA1Digest(VTPhoneNumUtils.normalizeAsGloPhoneNumber(mPhoneNumber)));
        builder.setReqId(GlobalData.getPBRid());
        return builder;
    }

    /**
     * Parses and applies the reply exactly as activateFromLogin does. The account is written to
     * VTAccountManager only when the error code is 0 and the vuid is positive.
     */
    public RestApiCallUtils.ServerResponse activateFromPassport(VoipAccountManagerProto.RegistFromPassportReq request) {
        PacketData data = new PacketData();
        data.setCommand("voipvuser.vuserapi.registfrompassport");
        data.setData(request.toByteArray());
        PacketData rsp = MiLinkClientAdapter.getsInstance().sendSync(data, 30 * 1000);
        RestApiCallUtils.ServerResponse result = new RestApiCallUtils.ServerResponse();
        result.mSucceed = false;

        if(rsp != null){
            try {
                VoipAccountManagerProto.RegistFromPassportRsp rspData = VoipAccountManagerProto.RegistFromPassportRsp.parseFrom(rsp.getData());
                switch (rspData.getErrorCode()) {
                    case 0:
                        if (rspData.getVuid() > 0) {
                            VTAccountManager.getInstance().setVoipId(rspData.getVuid());
                            VTAccountManager.getInstance().setAvatarUrl(rspData.getIcon());
                            VTAccountManager.getInstance().setPhoneNumber(
                                    VTPhoneNumUtils.normalizePhoneNumber(rspData.getPhoneNumber()));
                            VTAccountManager.getInstance().setActivated(true);
                            VTAccountManager.getInstance().setNeedSetAvatar(true);
                            VTAccountManager.getInstance().recordMyAccount();
                            result.mSucceed = true;
                        } else {
                            result.mMessage = StringUtils.getString(2131296278);
                        }
                        break;
                    case VERIFY_CODE_ERROR:
                        result.mMessage = StringUtils.getString(2131297106);
                        break;
                }
            } catch (InvalidProtocolBufferException e) {
                VoipLog.e(null, e);
            }
        }

        // Shown after every outcome, including a successful activation, because no branch returns
        // before this point.
        ToastUtils.showToast(VTalkApplication.getInstance(), "send regist from passport request");
        // Unlike activateFromLogin, the whole request is logged here, including the number and its
        // digest.
        VoipLog.v("MIVTALK", "activate_from_passport_request" + " request=" + request.toString());

        return result;
    }
}
