/*
 * Starts the upload of one attachment's local file to KS3 storage after getting an upload
 * authorization. startUploadFile checks the attachment, the network and the file, computes the
 * file's MD5 in Base64, and asks FileUploadSenderWorker for a token. When that returns a response,
 * the upload starts from its file info. When it returns null, an encrypted parameter string is
 * sent by HTTP GET to an auth endpoint, and useAuthTokenUploadFile decrypts the reply and starts
 * the upload. The boolean result only tells whether an upload started; the outcome arrives through
 * the UploadCallBack.
 */
package com.mi.vtalk.upload;

import android.text.TextUtils;
import android.util.Log;

import com.ksyun.ks3.util.DateUtil;
import com.ksyun.ks3.util.Md5Utils;
import com.mi.milink.sdk.util.crypt.Cryptor;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.Base64Coder;
import com.mi.vtalk.business.utils.Network;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.proto.AuthUploadFileProto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传至金山云图片
 */
public class UploadFileLoader {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final UploadFileLoader instance = new UploadFileLoader();

    public static UploadFileLoader getInstance() {
        return instance;
    }

    /**
     * Returns true only when Ks3FileUploader.startUpload reports a start. Every check or auth
     * failure returns false without ever touching uploadCallBack.
     */
    public boolean startUploadFile(Attachment att, UploadCallBack uploadCallBack, int authType) {
        // Rejects a null attachment, an empty local path or an attachment id of zero or below.
        if (att == null ||
                TextUtils.isEmpty(att.localPath) ||
                att.attId <= 0) {
            return false;
        }

        if (!Network.hasNetwork(GlobalData.app())) {
            ToastUtils.showToast(GlobalData.app(), 2131297187);
            VoipLog.v("UploadFileLog", "Upload failed, there is no available network. Type=" + authType);
            return false;
        }

        // Refuses attachments that report no need to upload or that have no local path.
        if (!(att.needUpload() && !att.isLocalPathEmpty())) {
            VoipLog.v("UploadFileLog", "Upload failed, the attachment has been uploaded to the ks3 cloud. Type=" + authType);
            return false;
        }

        // Calculate the md5 of file
        String fileMd5 = null;
        try {
            File file = new File(att.localPath);
            // A missing path, a directory or a zero-length file is rejected before hashing.
            if (!file.exists() || !file.isFile() || file.length() == 0) {
                VoipLog.d("UploadFileLog", "File has been deleted or not exist");
                return false;
            }

            // The file size is recorded on the attachment as an int.
            att.fileSize = (int) file.length();
            // The Base64 MD5 is the value sent as contentMd5 in both the token request and the
            // HTTP fallback.
            fileMd5 = Md5Utils.md5AsBase64(file);
            VoipLog.d("UploadFileLog", "Start upload file, fileMd5=" + fileMd5);
        } catch (FileNotFoundException e) {
            VoipLog.e(e);
            VoipLog.v("UploadFileLog", "Catch exception = " + e.toString());
            return false;
        } catch (IOException e) {
            VoipLog.e(e);
            VoipLog.v("UploadFileLog", "Catch exception = " + e.toString());
            return false;
        }

        // Get auth token from Mlink
        AuthUploadFileProto.AuthResponse response = FileUploadSenderWorker.getKs3AuthToken(
                att.attId,
                "PUT",
                fileMd5,
                att.mimeType,
                DateUtil.GetUTCTime(),
                "",
                att.getSuffixFromLocalPath(),
                authType);
        // Fall back to http when Mlink gives no token
        if (response != null) {
            String mKs3AuthToken = response.getAuthorization();
            AuthUploadFileProto.FileInfo fileInfo = response.getFileInfo();
            // A response without file info ends in false. The HTTP fallback is used only when the
            // response itself is null.
            if (fileInfo != null) {
                VoipLog.d("UploadFileLog", "Start to upload file, fileInfo=" + fileInfo.toString());
                // url and objectKey are set on the attachment before the upload starts, so they
                // stay there even if the upload later fails.
                att.url = fileInfo.getUrl();
                att.objectKey = fileInfo.getObjectKey();
                Ks3FileUploader uploader = new Ks3FileUploader(
                        att,
                        fileInfo.getBucket(),
                        fileInfo.getObjectKey(),
                        fileInfo.getAcl(),
                        att.attId,
                        mKs3AuthToken,
                        uploadCallBack,
                        response.getDate(),
                        authType);
                return uploader.startUpload();
            } else {
                VoipLog.e("UploadFileLog", "Failed to upload the att because fileInfo is null!");
            }
        } else {
            // These pairs are turned into the encrypted data query parameter by genAuthHost and
            // fromParamListToString.
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("canonicalizedHeaders", ""));
            params.add(new BasicNameValuePair("contentMd5", fileMd5));
            params.add(new BasicNameValuePair("contentType", att.mimeType));
            params.add(new BasicNameValuePair("httpVerb", "PUT"));
            params.add(new BasicNameValuePair("suffix", att.getSuffixFromLocalPath()));
            params.add(new BasicNameValuePair("vuid", VTAccountManager.getInstance().getVoipId()));
            // Any other authType value sends no authType parameter.
            if (authType == 1) { /// 1--Head
                params.add(new BasicNameValuePair("authType", "HEAD"));
            }
            VoipLog.v("UploadFileLog", "get auth token from http params = " + params.toString());

            try {
                // The first try uses the host name. On UnknownHostException it retries once by
                // address. This catch must come before the broader IOException catch. Any other
                // I/O error, or a failed retry, returns false.
                String strResult = Network.doHttpGet(GlobalData.app(), genAuthHost(params, true));
                VoipLog.v("UploadFileLog", "get auth token from http, result = " + strResult);
                return useAuthTokenUploadFile(att, strResult, uploadCallBack, authType);
            } catch (UnknownHostException e) {
                VoipLog.e(e);
                try {
                    String strResult = Network.doHttpGet(GlobalData.app(), genAuthHost(params, false));
                    VoipLog.v("UploadFileLog", "get auth token from http, result = " + strResult);
                    return useAuthTokenUploadFile(att, strResult, uploadCallBack, authType);
                } catch (IOException e1) {
                    VoipLog.e(e1);
                }
            } catch (IOException e) {
                VoipLog.e(e);
            }
        }
        return false;
    }

    private boolean useAuthTokenUploadFile(Attachment att, String strResult, UploadCallBack uploadCallBack, int authType) {
        try {
            JSONObject jsonObject = new JSONObject(strResult);
            // A missing errorCode defaults to -1, so only an explicit 0 goes on.
            final int errorCode = jsonObject.optInt("errorCode", -1);
            if (errorCode != 0) {
                return false;
            }

            // The data field is Base64-decoded and then decrypted with the account's security
            // bytes. A null result falls through to false.
            byte[] cry = Cryptor.decrypt(Base64Coder.decode(jsonObject.optString("data")), VTAccountManager
                    .getInstance().getSecurity().getBytes());
            if (cry != null) {
                String dataJsonStr = new String(cry, "UTF-8");
                JSONObject dataJson = new JSONObject(dataJsonStr);
                if (dataJson != null) {
                    // The authorization token is kept out of the log
                    VoipLog.v("UploadFileLog", "get auth token from http, result fileInfo = " + dataJson.optJSONObject("fileInfo"));
                    // Without a fileInfo object there is no bucket or key to upload to, so the
                    // method returns false.
                    if (dataJson.has("fileInfo")) {
                        JSONObject fileInfo = dataJson.optJSONObject("fileInfo");
                        if (fileInfo != null) {
                            att.url = fileInfo.optString("url");
                            att.objectKey = fileInfo.optString("objectKey");
                            // The bucket, object key, ACL, authorization and date all come from
                            // the decrypted reply. optString yields an empty string for any
                            // missing field.
                            Ks3FileUploader uploader = new Ks3FileUploader(
                                    att,
                                    fileInfo.optString("bucket"),
                                    fileInfo.optString("objectKey"),
                                    fileInfo.optString("acl"),
                                    att.attId,
                                    dataJson.optString("authorization"),
                                    uploadCallBack,
                                    dataJson.optString("date"),
                                    authType);
                            return uploader.startUpload();
                        }
                    }
                    return false;
                }
            }
        } catch (JSONException e) {
            VoipLog.e(e);
        } catch (UnsupportedEncodingException e) {
            VoipLog.e(e);
        }
        return false;
    }

    /**
     * Builds a JSON object from the pairs and skips null values; for a repeated name the later
     * value wins. The JSON text is encrypted with the account security bytes, Base64-encoded and
     * URL-encoded. It returns null on a JSON error, and an empty string when encryption yields
     * null or URL encoding fails.
     */
    public static String fromParamListToString(List<NameValuePair> nameValuePairs) {
        JSONObject paramJSON = new JSONObject();
        try {
            for (NameValuePair pair : nameValuePairs) {
                if (pair.getValue() != null) {
                    paramJSON.put(pair.getName(), pair.getValue());
                }
            }
        } catch (JSONException e) {
            VoipLog.d("", "Failed to convert from param list to string: " + e.toString());
            return null;
        }

        byte[] encryptStr = Cryptor.encrypt(paramJSON.toString().getBytes(), VTAccountManager.getInstance()
                .getSecurity().getBytes());

        String encodedStr = "";
        if (encryptStr != null) {
            char[] data = Base64Coder.encode(encryptStr);
            try {
                encodedStr = URLEncoder.encode(String.valueOf(data), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                VoipLog.e(e);
            }
        }
        return encodedStr;
    }

    /**
     * 生成http请求的host
     */
    public static String genAuthHost(List<NameValuePair> nameValuePairs, boolean is_domain) {
        StringBuffer sb = new StringBuffer();

        try {
            // is_domain picks between the named host and the numeric address, and startUploadFile
            // uses the address only after host resolution fails.
            if (is_domain) {
                sb.append("http://voip.example/mfas/auth");
            } else {
                sb.append("http://203.0.113.10/mfas/auth");
                Log.w("UploadFileLog", "can not resolve host, so use ip");
            }
            // The service token is URL-encoded here, while the data value arrives already encoded
            // from fromParamListToString. If encoding throws, the partly built URL is still
            // returned.
            sb.append("?").append("token=");
            sb.append(URLEncoder.encode(VTAccountManager.getInstance().getServiceToken(), "UTF-8"));
            sb.append("&");
            sb.append("data=");
            sb.append(fromParamListToString(nameValuePairs));
        } catch (UnsupportedEncodingException e) {
            VoipLog.e(e);
        }
        // Only the part before the query is logged, so the token stays out of the log
        int queryStart = sb.indexOf("?");
        VoipLog.v("UploadFileLog", "get auth token from http, host = " + sb.substring(0, queryStart < 0 ? sb.length() : queryStart));
        return sb.toString();
    }

}
