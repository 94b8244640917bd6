// Server stand-in (not part of any SDK): address books and contact matching, voip.relation.*
// (ContactsManager, ContactPullManager).
//   uploadcontacts: init clears the uploaded book; otherwise contacts "a" are added and "d" removed, and
//     the added numbers that have an account come back as MatchContact (pns = SHA-1 of the number as
//     uploaded). contactWl is the time of the answer.
//   getnewfriends: the book's numbers whose account was made after contactWl.
//   updateuserprofile: the book's accounts whose icon changed after profileWl.
//   Pushes: voip.user.newloginalert to the online accounts whose book holds a number that logs in for
//   the first time; voip.user.changeiconalert to those whose book holds an account whose icon changed.
package standin;

import com.mi.vtalk.proto.UploadContactsProto.ChangeIconPushAlert;
import com.mi.vtalk.proto.UploadContactsProto.GetNewFriendsReq;
import com.mi.vtalk.proto.UploadContactsProto.GetNewFriendsRsp;
import com.mi.vtalk.proto.UploadContactsProto.MatchContact;
import com.mi.vtalk.proto.UploadContactsProto.NewLoginPushAlert;
import com.mi.vtalk.proto.UploadContactsProto.UpdateUserProfileReq;
import com.mi.vtalk.proto.UploadContactsProto.UpdateUserProfileRsp;
import com.mi.vtalk.proto.UploadContactsProto.UploadContactsReq;
import com.mi.vtalk.proto.UploadContactsProto.UploadContactsRsp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelationCommands implements Commands {

    private final Server mServer;
    private final Set<Long> mLoggedInOnce = new HashSet<>();

    public RelationCommands(Server server) {
        mServer = server;
    }

    @Override
    public boolean accepts(String cmd) {
        return cmd.startsWith("voip.relation.");
    }

    private static MatchContact match(String phone, Accounts.Account a, Accounts.Account viewer) {
        MatchContact.Builder m = MatchContact.newBuilder().setPns(Accounts.sha1(phone)).setVuid(a.vuid)
                .setAvatarType(a.avatarType).setIcon(a.icon).setBgcolor(a.bgcolor)
                .setRelationType(viewer.blacklist.containsKey(a.vuid) ? 2 : 0);
        if (a.avatarKey > 0) {
            m.setAvatarKey(a.avatarKey);
        }
        return m.build();
    }

    @Override
    public byte[] handle(Session from, String cmd, byte[] data) throws Exception {
        Accounts accounts = mServer.accounts();
        long now = System.currentTimeMillis();
        synchronized (accounts) {
            Accounts.Account me = accounts.byVuid(from.getVuid());
            switch (cmd) {
                case "voip.relation.uploadcontacts": {
                    UploadContactsReq req = UploadContactsReq.parseFrom(data);
                    UploadContactsRsp.Builder rsp = UploadContactsRsp.newBuilder().setErrorCode(0)
                            .setReqId(req.getReqId()).setContactWl(now);
                    if (req.getInit()) {
                        me.contacts.clear();
                    }
                    for (UploadContactsReq.Contact c : req.getContactsList()) {
                        if ("d".equals(c.getO())) {
                            me.contacts.remove(c.getPhoneNum());
                            continue;
                        }
                        me.contacts.put(c.getPhoneNum(), c.getName());
                        Accounts.Account a = accounts.byPhone(c.getPhoneNum());
                        if (a != null && a != me) {
                            rsp.addResults(match(c.getPhoneNum(), a, me));
                        }
                    }
                    return rsp.build().toByteArray();
                }
                case "voip.relation.getnewfriends": {
                    GetNewFriendsReq req = GetNewFriendsReq.parseFrom(data);
                    GetNewFriendsRsp.Builder rsp = GetNewFriendsRsp.newBuilder().setErrorCode(0).setContactWl(now);
                    for (String phone : me.contacts.keySet()) {
                        Accounts.Account a = accounts.byPhone(phone);
                        if (a != null && a != me && a.createTime > req.getContactWl()) {
                            rsp.addNewFriendList(match(phone, a, me));
                        }
                    }
                    return rsp.build().toByteArray();
                }
                case "voip.relation.updateuserprofile": {
                    UpdateUserProfileReq req = UpdateUserProfileReq.parseFrom(data);
                    UpdateUserProfileRsp.Builder rsp = UpdateUserProfileRsp.newBuilder().setErrorCode(0)
                            .setIcon(me.icon).setProfileWl(now);
                    for (String phone : me.contacts.keySet()) {
                        Accounts.Account a = accounts.byPhone(phone);
                        if (a != null && a != me && a.iconTime > req.getProfileWl()) {
                            UpdateUserProfileRsp.Contact.Builder c = UpdateUserProfileRsp.Contact.newBuilder()
                                    .setPns(Accounts.sha1(phone)).setVuid(a.vuid).setIcon(a.icon)
                                    .setAvatarType(a.avatarType).setBgcolor(a.bgcolor)
                                    .setRelationType(me.blacklist.containsKey(a.vuid) ? 2 : 0);
                            if (a.avatarKey > 0) {
                                c.setAvatarKey(a.avatarKey);
                            }
                            rsp.addUpdatedIconList(c);
                        }
                    }
                    return rsp.build().toByteArray();
                }
                default:
                    throw new IllegalArgumentException("unknown command " + cmd);
            }
        }
    }

    /** The online accounts whose address book holds a's number. */
    private List<Long> holders(Accounts.Account a) {
        List<Long> list = new ArrayList<>();
        Accounts accounts = mServer.accounts();
        synchronized (accounts) {
            for (long vuid : accounts.allVuids()) {
                Accounts.Account h = accounts.byVuid(vuid);
                if (h != a && mServer.isOnline(vuid)) {
                    for (Map.Entry<String, String> c : h.contacts.entrySet()) {
                        if (Accounts.normalizePhone(c.getKey()).equals(a.phone)) {
                            list.add(vuid);
                            break;
                        }
                    }
                }
            }
        }
        return list;
    }

    @Override
    public void onLogin(Session session) {
        Accounts.Account me = mServer.accounts().byVuid(session.getVuid());
        synchronized (this) {
            if (me == null || !mLoggedInOnce.add(me.vuid)) {
                return;
            }
        }
        byte[] alert = NewLoginPushAlert.newBuilder().setTimestamp(System.currentTimeMillis()).build().toByteArray();
        for (long vuid : holders(me)) {
            mServer.push(vuid, "voip.user.newloginalert", alert);
        }
    }

    /** Tells the online holders of a's number that its icon changed (UserCommands, AccountHttp). */
    public void onIconChanged(Accounts.Account a) {
        byte[] alert = ChangeIconPushAlert.newBuilder().setTimestamp(a.iconTime).build().toByteArray();
        for (long vuid : holders(a)) {
            mServer.push(vuid, "voip.user.changeiconalert", alert);
        }
    }
}
