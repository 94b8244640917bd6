// Server stand-in (not part of any SDK): profiles, voip.user.* (UserProfileManager, SettingsAdapter).
package standin;

import com.mi.vtalk.proto.Settings.BindIconReq;
import com.mi.vtalk.proto.Settings.BindIconRsp;
import com.mi.vtalk.proto.UserProfile.ApiUserProfile;
import com.mi.vtalk.proto.UserProfile.BatchGetProfileReq;
import com.mi.vtalk.proto.UserProfile.BatchGetProfileRsp;
import com.mi.vtalk.proto.UserProfile.BatchGetprofileByPhonenumReq;
import com.mi.vtalk.proto.UserProfile.BatchGetprofileByPhonenumRsp;
import com.mi.vtalk.proto.UserProfile.UploadUserAttributesReq;
import com.mi.vtalk.proto.UserProfile.UploadUserAttributesRsp;

public class UserCommands implements Commands {

    static final int BIND_ICON_EMPTY = 2108;
    static final int BIND_ICON_NOT_OWNER = 2109;
    static final int BAD_VALUE = 1;

    private final Server mServer;

    public UserCommands(Server server) {
        mServer = server;
    }

    /** The profile of a as viewer sees it (relationType 2 when viewer blocks a). */
    public static ApiUserProfile profile(Accounts.Account a, Accounts.Account viewer, String phoneAsAsked) {
        ApiUserProfile.Builder p = ApiUserProfile.newBuilder()
                .setVuid(a.vuid)
                .setIcon(a.icon)
                .setAvatarType(a.avatarType)
                .setPhonenum(phoneAsAsked != null ? phoneAsAsked : a.phone)
                .setPhonenumHash(Accounts.sha1(phoneAsAsked != null ? phoneAsAsked : a.phone))
                .setBgcolor(a.bgcolor)
                .setRelationType(viewer != null && viewer.blacklist.containsKey(a.vuid) ? 2 : 0);
        if (a.avatarKey > 0) {
            p.setAvatarKey(a.avatarKey);
        }
        return p.build();
    }

    @Override
    public boolean accepts(String cmd) {
        return cmd.equals("voip.user.batchgetprofile") || cmd.equals("voip.user.batchgetprofilebyphonenum")
                || cmd.equals("voip.user.uploaduserattribute") || cmd.equals("voip.user.bindicon");
    }

    @Override
    public byte[] handle(Session from, String cmd, byte[] data) throws Exception {
        Accounts accounts = mServer.accounts();
        Accounts.Account me = accounts.byVuid(from.getVuid());
        switch (cmd) {
            case "voip.user.batchgetprofile": {
                BatchGetProfileReq req = BatchGetProfileReq.parseFrom(data);
                BatchGetProfileRsp.Builder rsp = BatchGetProfileRsp.newBuilder().setErrorCode(0);
                synchronized (accounts) {
                    for (long vuid : req.getVuidsList()) {
                        Accounts.Account a = accounts.byVuid(vuid);
                        if (a != null) {
                            rsp.addUserProfileList(profile(a, me, null));
                        }
                    }
                }
                return rsp.build().toByteArray();
            }
            case "voip.user.batchgetprofilebyphonenum": {
                BatchGetprofileByPhonenumReq req = BatchGetprofileByPhonenumReq.parseFrom(data);
                BatchGetprofileByPhonenumRsp.Builder rsp = BatchGetprofileByPhonenumRsp.newBuilder().setErrorCode(0);
                synchronized (accounts) {
                    for (String phone : req.getPhoneNumListList()) {
                        Accounts.Account a = accounts.byPhone(phone);
                        if (a != null) {
                            rsp.addUserProfileList(profile(a, me, phone));
                        }
                    }
                }
                return rsp.build().toByteArray();
            }
            case "voip.user.uploaduserattribute": {
                UploadUserAttributesReq req = UploadUserAttributesReq.parseFrom(data);
                int code = BAD_VALUE;
                if (req.getBgcolor() >= 1 && req.getBgcolor() <= 5) {
                    synchronized (accounts) {
                        me.bgcolor = req.getBgcolor();
                    }
                    code = 0;
                }
                return UploadUserAttributesRsp.newBuilder().setErrorCode(code).build().toByteArray();
            }
            case "voip.user.bindicon": {
                BindIconReq req = BindIconReq.parseFrom(data);
                int code;
                if (req.getVuid() != me.vuid) {
                    code = BIND_ICON_NOT_OWNER;
                } else if (req.getIcon().isEmpty() && req.getAvatarKey() <= 0) {
                    code = BIND_ICON_EMPTY;
                } else {
                    synchronized (accounts) {
                        me.icon = req.getIcon();
                        me.avatarKey = req.getAvatarKey();
                        me.avatarType = req.getAvatarType();
                        me.iconTime = System.currentTimeMillis();
                    }
                    RelationCommands relations = mServer.family(RelationCommands.class);
                    if (relations != null) {
                        relations.onIconChanged(me);
                    }
                    code = 0;
                }
                return BindIconRsp.newBuilder().setErrorCode(code).build().toByteArray();
            }
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }
}
