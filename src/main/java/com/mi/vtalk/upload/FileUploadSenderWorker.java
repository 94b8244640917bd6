/*
 * Builds an AuthRequest from the current account's voip id and the caller's fields, sends it as
 * one synchronous MiLink packet and parses the AuthResponse from the reply. The call blocks the
 * calling thread, so it belongs off the main thread. Null means no usable authorization: no reply,
 * a reply that fails to parse, or a non-zero error code.
 */
package com.mi.vtalk.upload;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;
import com.mi.vtalk.proto.AuthUploadFileProto;

/**
 * Asks the server over MiLink (voip.upload.auth) for the authorization of one upload.
 */
public class FileUploadSenderWorker {

    private static final String TAG = "FileUploadSenderWorker";

    /**
     * Blocks up to 30 s. Returns null when there is no answer or the server refused, so the
     * caller can fall back to HTTP.
     */
    public static AuthUploadFileProto.AuthResponse getKs3AuthToken(long attId, String httpVerb,
            String contentMd5, String contentType, String date, String canonicalizedHeaders,
            String suffix, int authType) {
        // Null strings become "" because protobuf builder setters throw NullPointerException on
        // null.
        AuthUploadFileProto.AuthRequest.Builder req = AuthUploadFileProto.AuthRequest.newBuilder()
                .setVuid(VTAccountManager.getInstance().getVoipIdAsLong())
                .setAttId(attId)
                .setHttpVerb(httpVerb != null ? httpVerb : "")
                .setContentMd5(contentMd5 != null ? contentMd5 : "")
                .setContentType(contentType != null ? contentType : "")
                .setDate(date != null ? date : "")
                .setCanonicalizedHeaders(canonicalizedHeaders != null ? canonicalizedHeaders : "")
                .setSuffix(suffix != null ? suffix : "")
                .setAuthType(authType);
        PacketData data = new PacketData();
        data.setCommand("voip.upload.auth");
        data.setData(req.build().toByteArray());
        // Waits at most 30000 ms; a null packet means nothing came in time.
        PacketData rsp = MiLinkClientAdapter.getsInstance().sendSync(data, 30000);
        if (rsp == null || rsp.getData() == null) {
            VoipLog.v(TAG, "no answer to the upload auth request");
            return null;
        }
        try {
            AuthUploadFileProto.AuthResponse response = AuthUploadFileProto.AuthResponse.parseFrom(rsp.getData());
            // Any non-zero code counts as a refusal; only 0 passes the response on.
            if (response.getErrorCode() != 0) {
                VoipLog.v(TAG, "upload auth refused, errorCode=" + response.getErrorCode());
                return null;
            }
            return response;
        } catch (InvalidProtocolBufferException e) {
            // Unparsable bytes are logged and end as null, the same as no answer.
            VoipLog.e(e);
        }
        return null;
    }
}
