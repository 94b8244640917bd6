// Server stand-in (not part of any SDK): the blacklist, voip.blacklist.* (BlackListManager). Blocked
// accounts cannot call (SignalCommands), message (MessageCommands) or add (GroupCommands) the blocker.
//   addblacklist / deleteblacklist: blocktVuids; add answers the time of the change.
//   getblacklistsize; getblacklist: the entries added after timestamp, oldest first, pageSize at a time,
//   with the time of the last entry given and hasMore.
package standin;

import com.mi.vtalk.proto.UserProfile.AddBlacklistReq;
import com.mi.vtalk.proto.UserProfile.AddBlacklistRsp;
import com.mi.vtalk.proto.UserProfile.DeleteBlacklistReq;
import com.mi.vtalk.proto.UserProfile.DeleteBlacklistRsp;
import com.mi.vtalk.proto.UserProfile.GetBlacklistReq;
import com.mi.vtalk.proto.UserProfile.GetBlacklistRsp;
import com.mi.vtalk.proto.UserProfile.GetBlacklistSizeRsp;

import java.util.Map;

public class BlacklistCommands implements Commands {

    static final int NO_SUCH_USER = 1;

    private final Server mServer;
    private long mLastTime;

    public BlacklistCommands(Server server) {
        mServer = server;
    }

    @Override
    public boolean accepts(String cmd) {
        return cmd.startsWith("voip.blacklist.");
    }

    @Override
    public byte[] handle(Session from, String cmd, byte[] data) throws Exception {
        Accounts accounts = mServer.accounts();
        synchronized (accounts) {
            Accounts.Account me = accounts.byVuid(from.getVuid());
            switch (cmd) {
                case "voip.blacklist.addblacklist": {
                    // Times are kept distinct so that paging by time never skips an entry.
                    long time = mLastTime = Math.max(System.currentTimeMillis(), mLastTime + 1);
                    for (long vuid : AddBlacklistReq.parseFrom(data).getBlocktVuidsList()) {
                        if (accounts.byVuid(vuid) == null || vuid == me.vuid) {
                            return AddBlacklistRsp.newBuilder().setErrorCode(NO_SUCH_USER).build().toByteArray();
                        }
                        me.blacklist.remove(vuid);
                        me.blacklist.put(vuid, time);
                    }
                    return AddBlacklistRsp.newBuilder().setErrorCode(0).setTimestamp(time).build().toByteArray();
                }
                case "voip.blacklist.deleteblacklist":
                    for (long vuid : DeleteBlacklistReq.parseFrom(data).getBlocktVuidsList()) {
                        me.blacklist.remove(vuid);
                    }
                    return DeleteBlacklistRsp.newBuilder().setErrorCode(0).build().toByteArray();
                case "voip.blacklist.getblacklistsize":
                    return GetBlacklistSizeRsp.newBuilder().setErrorCode(0).setBlacklistSize(me.blacklist.size())
                            .build().toByteArray();
                case "voip.blacklist.getblacklist": {
                    GetBlacklistReq req = GetBlacklistReq.parseFrom(data);
                    int pageSize = req.getPageSize() > 0 ? req.getPageSize() : 20;
                    GetBlacklistRsp.Builder rsp = GetBlacklistRsp.newBuilder().setErrorCode(0)
                            .setTimestamp(req.getTimestamp()).setHasMore(false);
                    for (Map.Entry<Long, Long> e : me.blacklist.entrySet()) {
                        if (e.getValue() <= req.getTimestamp()) {
                            continue;
                        }
                        if (rsp.getUserProfileListCount() == pageSize) {
                            rsp.setHasMore(true);
                            break;
                        }
                        rsp.addUserProfileList(UserCommands.profile(accounts.byVuid(e.getKey()), me, null));
                        rsp.setTimestamp(e.getValue());
                    }
                    return rsp.build().toByteArray();
                }
                default:
                    throw new IllegalArgumentException("unknown command " + cmd);
            }
        }
    }
}
