/*
 * Manages blocking blacklist requests for the current account over MiLink: adding and removing
 * blocked vuids, reading their count, and fetching them page by page into the local user store.
 * Each method builds a protobuf request with a request id and the account's vuid, sends it under
 * its own command string and parses the matching response. A nonzero error code, a null response
 * or a parse failure counts as failure. Shared state lives in BlackListPreference: a stored list
 * size that add and delete adjust, and a timestamp watermark that getBlackListSync sends and
 * raises and that addBlackListSync compares against. Every call blocks the caller until sendSync
 * returns.
 */
package com.mi.vtalk.user;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.AvatarUtils;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;
import com.mi.vtalk.preference.BlackListPreference;
import com.mi.vtalk.proto.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class BlackListManager {

    /**
     * Created eagerly at class load; the private constructor makes getInstance the only way to
     * reach it.
     */
    private static final BlackListManager instance = new BlackListManager();

    private BlackListManager() {
    }

    public static BlackListManager getInstance() {
        return instance;
    }

    /**
     * Asks the server to block the given vuids for the current account. Returns true only when a
     * reply arrives, parses, carries error code 0 and passes the timestamp check below. Null or
     * empty input returns false without sending anything.
     */
    public boolean addBlackListSync(List<Long> vuids) {
        if (vuids == null || vuids.size() < 1) {
            return false;
        }
        boolean result = true;
        UserProfile.AddBlacklistReq.Builder builder = UserProfile.AddBlacklistReq.newBuilder();
        builder.setReqId(GlobalData.getPBRid());
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        builder.addAllBlocktVuids(vuids);
        UserProfile.AddBlacklistReq req = builder.build();
        VoipLog.v("add blacklist request is " + req.toString());

        PacketData request = new PacketData();
        request.setCommand("voip.blacklist.addblacklist");
        request.setData(req.toByteArray());
        // A null response is treated as failure, and the stored size is then left unchanged.
        PacketData response = MiLinkClientAdapter.getsInstance().sendSync(request, 30000);
        if (response != null) {
            try {
                UserProfile.AddBlacklistRsp profilersp = UserProfile.AddBlacklistRsp.parseFrom(response.getData());
                VoipLog.v("add blacklist response is " + profilersp.toString());
                int errcode = profilersp.getErrorCode();
                switch (errcode) {
                    case 0:
                        // Error code 0 alone is not success. The response timestamp must also be
                        // newer than the stored watermark; otherwise nothing local changes and
                        // false is returned. The watermark is the cursor getBlackListSync sends,
                        // so it is left for the page fetch to raise.
                        if (profilersp.getTimestamp() > BlackListPreference.getUnreadThreadWL()) {
                            // The stored size grows by the number of IDs requested, so a duplicate
                            // or an ID already blocked still adds one; for example, a stored 3
                            // plus two requested IDs gives 5.
                            BlackListPreference.setBlackListSize(BlackListPreference.getBlackListSize() + vuids.size());
                        } else {
                            result = false;
                        }
                        break;
                    default:
                        result = false;
                }
            } catch (InvalidProtocolBufferException e) {
                result = false;
                // A reply that cannot be parsed counts as failure and leaves the stored size
                // untouched.
                VoipLog.e(e);
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Same failure rules as addBlackListSync, but there is no timestamp check.
     */
    public boolean deleteBlackListSync(List<Long> vuids) {
        if (vuids == null || vuids.size() < 1) {
            return false;
        }

        boolean result = true;
        UserProfile.DeleteBlacklistReq.Builder builder = UserProfile.DeleteBlacklistReq.newBuilder();
        builder.setReqId(GlobalData.getPBRid());
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        builder.addAllBlocktVuids(vuids);
        UserProfile.DeleteBlacklistReq req = builder.build();
        VoipLog.v("delete blacklist request is " + req.toString());

        PacketData request = new PacketData();
        request.setCommand("voip.blacklist.deleteblacklist");
        request.setData(req.toByteArray());
        PacketData response = MiLinkClientAdapter.getsInstance().sendSync(request, 30000);
        if (response != null) {
            try {
                UserProfile.DeleteBlacklistRsp profileRsp = UserProfile.DeleteBlacklistRsp.parseFrom(response.getData());
                VoipLog.v("delete blacklist response is " + profileRsp.toString());
                int errCode = profileRsp.getErrorCode();
                switch (errCode) {
                    case 0:
                        // The stored size drops by the number of requested IDs, not by a count
                        // from the server; for example, 5 minus two IDs gives 3.
                        BlackListPreference.setBlackListSize(BlackListPreference.getBlackListSize() - vuids.size());
                        break;
                    default:
                        result = false;
                }
            } catch (InvalidProtocolBufferException e) {
                result = false;
                VoipLog.e(e);
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns the server's count for the current account, or 0 on a null reply, a parse failure or
     * a nonzero error code, so a 0 alone cannot tell an empty list from a failed call. The result
     * is not written to BlackListPreference.
     */
    public int getBlackListSizeSync() {
        int blacklistSize = 0;
        UserProfile.GetBlacklistSizeReq.Builder builder = UserProfile.GetBlacklistSizeReq.newBuilder();
        builder.setReqId(GlobalData.getPBRid());
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        UserProfile.GetBlacklistSizeReq req = builder.build();
        VoipLog.v("get blacklist size request is " + req.toString());

        PacketData request = new PacketData();
        request.setCommand("voip.blacklist.getblacklistsize");
        request.setData(req.toByteArray());
        PacketData response = MiLinkClientAdapter.getsInstance().sendSync(request, 30000);
        try {
            if (response != null) {
                UserProfile.GetBlacklistSizeRsp profileRsp = UserProfile.GetBlacklistSizeRsp.parseFrom(response.getData());
                VoipLog.v("get blacklist size response is " + profileRsp.toString());
                int errCode = profileRsp.getErrorCode();
                switch (errCode) {
                    case 0:
                        blacklistSize = profileRsp.getBlacklistSize();
                        break;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e);
        }
        return blacklistSize;
    }

    /**
     * Fetches one page of blocked users, requesting up to 20, starting from the stored watermark;
     * saves them locally and returns the server's hasMore flag. Every other outcome returns false,
     * so a caller looping while this returns true stops on both the last page and a failure.
     */
    public boolean getBlackListSync() {
        boolean result = false;
        UserProfile.GetBlacklistReq.Builder builder = UserProfile.GetBlacklistReq.newBuilder();
        builder.setReqId(GlobalData.getPBRid());
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        builder.setPageSize(20);
        builder.setTimestamp(BlackListPreference.getUnreadThreadWL());
        UserProfile.GetBlacklistReq req = builder.build();
        VoipLog.v("get blacklist request is " + req.toString());

        PacketData request = new PacketData();
        request.setCommand("voip.blacklist.getblacklist");
        request.setData(req.toByteArray());
        PacketData response = MiLinkClientAdapter.getsInstance().sendSync(request, 30000);
        List<User> blackUsers = new ArrayList<>();
        try {
            if (response != null) {
                UserProfile.GetBlacklistRsp profileRsp = UserProfile.GetBlacklistRsp.parseFrom(response.getData());
                VoipLog.v("get blacklist response is " + profileRsp.toString());
                int errCode = profileRsp.getErrorCode();
                switch (errCode) {
                    case 0:
                        // The watermark is raised before the users are processed. With a stored
                        // 100 and a reply timestamp of 150, 150 is stored and the page is saved; a
                        // later reply again stamped 150 fails the strict check, is discarded and
                        // yields false.
                        if (profileRsp.getTimestamp() > BlackListPreference.getUnreadThreadWL()) {
                            BlackListPreference.setUnreadThreadWL(profileRsp.getTimestamp());
                            List<UserProfile.ApiUserProfile> profileList = profileRsp.getUserProfileListList();
                            for (UserProfile.ApiUserProfile apiUserProfile : profileList) {
                                // The returned user is changed in place here and then written by
                                // bulkInsert along with the rest of the page.
                                User user = UserCache.getInstance().getUserByVoipIdAndNew(apiUserProfile.getVuid(), apiUserProfile.getPhonenum());
                                // set the blacklist flag bit on the user type
                                if (user.getType() < 1024) {
                                    // For a type from 0 to 1023 the XOR adds 1024, for example 2
                                    // becomes 1026; a type of 1024 or more is left unchanged.
                                    user.setType(user.getType() ^ 0x400);
                                }
                                VoipLog.v("UserProfile: vuid = " + apiUserProfile.getVuid() + " has avatar key? = " + apiUserProfile.hasAvatarKey());
                                if (apiUserProfile.hasAvatarKey()) {
                                    VoipLog.v("UserProfile: vuid = " + apiUserProfile.getVuid() + " avatar key = " + apiUserProfile.getAvatarKey() + "avatar key type " + apiUserProfile.getAvatarType());
                                    String avatarUrl = AvatarUtils.genAvatarUrl(apiUserProfile.getVuid(), apiUserProfile.getAvatarKey(), apiUserProfile.getAvatarType());
                                    user.setAvatarUrl(avatarUrl);
                                } else {
                                    user.setAvatarUrl(apiUserProfile.getIcon());
                                }
                                // Only colors 1 to 5 are taken; any other value keeps the color
                                // the user already has.
                                if (apiUserProfile.getBgcolor() > 0 && apiUserProfile.getBgcolor() <= 5) {
                                    user.setUserColor(apiUserProfile.getBgcolor());
                                }

                                user.setPhoneNumber(apiUserProfile.getPhonenum());
                                user.setPhoneNumberSha1(apiUserProfile.getPhonenumHash());

                                blackUsers.add(user);
                            }
                            // An empty page skips the database write but still returns hasMore
                            // below.
                            if (blackUsers.size() > 0) {
                                UserDao.getInstance().bulkInsert(blackUsers);
                            }
                            result = profileRsp.getHasMore();
                        }
                        break;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e);
        }
        return result;
    }
}
