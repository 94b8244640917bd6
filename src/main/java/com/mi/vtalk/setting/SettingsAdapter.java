/*
 * Builds and sends the request that binds an avatar icon to the current user over MiLink, and
 * turns the protobuf reply into a ServerResponse. Callers build the request with
 * genBindIconReqSeqBuilder and pass it to bindUserIcon on the single shared instance; the send is
 * synchronous. A parsed reply's error code, or -1 when no reply arrived, is also reported to
 * MiLinkMonitor together with the send's start and end times.
 */
package com.mi.vtalk.setting;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.debug.MiLinkMonitor;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.RestApiCallUtils;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;
import com.mi.vtalk.proto.Settings;

public class SettingsAdapter {

    /**
     * Created eagerly; the private constructor makes this the only instance.
     */
    private static final SettingsAdapter instance = new SettingsAdapter();

    private SettingsAdapter() {

    }

    public static SettingsAdapter getInstance() {
        return instance;
    }


    /**
     * Fills the request with a fresh request id from GlobalData and the current account's id as a
     * long. urlTail becomes the icon field and bucketName the avatar type.
     */
    public Settings.BindIconReq genBindIconReqSeqBuilder(String urlTail,long avatarKey,String bucketName) {
        Settings.BindIconReq.Builder builder = Settings.BindIconReq.newBuilder();
        builder.setReqId(GlobalData.getPBRid());
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        builder.setIcon(urlTail);
        builder.setAvatarKey(avatarKey);
        builder.setAvatarType(bucketName);
        return builder.build();
    }

    public RestApiCallUtils.ServerResponse bindUserIcon(Settings.BindIconReq jobj) {

        PacketData req = new PacketData();
        req.setCommand("voip.user.bindicon");
        req.setData(jobj.toByteArray());

        // The start and end times bracket only the blocking send, and both go into the monitor
        // trace.
        long sTime = System.currentTimeMillis();

        // 阻塞方法，超时时间为30秒
        PacketData response = MiLinkClientAdapter.getsInstance().sendSync(req, 30 * 1000);
        long eTime = System.currentTimeMillis();

        RestApiCallUtils.ServerResponse result = new RestApiCallUtils.ServerResponse();
        // Starts as failure, so a null or unparsable reply returns mSucceed false, and in those
        // cases mMessage is left unset.
        result.mSucceed = false;

        if(response != null) {
            try {
                Settings.BindIconRsp rsp = Settings.BindIconRsp.parseFrom(response.getData());
                int ret = rsp.getErrorCode();
                // Error 0 means success with no message. Codes 2108 and 2109 each get their own
                // message string, and any other code gets a general one.
                switch (ret) {
                    case 0:
                        result.mSucceed = true;
                        break;
                    case 2108:
                        result.mMessage = StringUtils.getString(2131296326);
                        break;
                    case 2109:
                        result.mMessage = StringUtils.getString(2131296328);
                        break;
                    default:
                        result.mMessage = StringUtils.getString(2131296327);
                        break;
                }

                //发送打点信息
                MiLinkMonitor.getInstance().trace("ac_account", "", -1, "app_voip.user.bindicon",
                        rsp.getErrorCode(), sTime, eTime, 0, 0, 0, VTAccountManager.getInstance().getVoipId());

            }catch (InvalidProtocolBufferException e) {
                // A parse failure skips the trace call, so that reply is not reported to the
                // monitor, and the result keeps its failure defaults.
                VoipLog.e(null, e);
            }

            // Logged whether or not the reply parsed.
            VoipLog.v("MIVTALK", "set avatar response: response=" + response.toString());
        } else {
            //发送打点信息
            MiLinkMonitor.getInstance().trace("ac_account", "", -1, "app_voip.user.bindicon",
                    -1, sTime, eTime, 0, 0, 0, VTAccountManager.getInstance().getVoipId());
         }

         // The request is logged after the outcome is known, on every path.
         VoipLog.v("MIVTALK", "set avatar request: request=" + jobj.toString());

         return result;
    }


}
