/*
 * Fetches user profiles from the server, either by vuid or by phone number, and uploads a card
 * color, all as blocking MiLink requests. The two fetch methods turn each ApiUserProfile into a
 * new User, taking the avatar from the avatar key when present or else from the icon, and marking
 * blacklisted users through the 0x400 type bit. The post methods run those fetches on ThreadPool
 * and push the results into UserDao; the vuid lookup also feeds EventBus subscribers and
 * AvatarDataCache. mLastPullTime is the only state kept between calls and throttles the
 * phone-number pull.
 */
package com.mi.vtalk.user;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.cache.AvatarDataCache;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.business.database.pojo.AvatarData;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.utils.AvatarUtils;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;
import com.mi.vtalk.proto.UserProfile;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class UserProfileManager {

    private static final UserProfileManager instance = new UserProfileManager();
    /**
     * Time in milliseconds of the last finished phone-number pull; 0 means none has finished yet.
     * It is written on a pool thread and read on the calling thread.
     */
    private long mLastPullTime;

    private UserProfileManager() {
    }

    public static UserProfileManager getInstance() {
        return instance;
    }

    /**
     * Returns null for null or empty input but an empty list for a null reply, a parse failure or
     * a nonzero error code, so callers must handle both. Unlike the blacklist requests, this one
     * sends no account vuid.
     */
    public List<User> getUsersProfileSync(List<Long> vuids) {
        VoipLog.d("UserProfileManager", "getUsersProfileSync");
        if (vuids == null || vuids.size() < 1) {
            return null;
        }

        UserProfile.BatchGetProfileReq.Builder builder = UserProfile.BatchGetProfileReq.newBuilder();
        builder.setReqId(GlobalData.getPBRid());
        builder.addAllVuids(vuids);
        UserProfile.BatchGetProfileReq batchGetProfileReq = builder.build();

        PacketData request = new PacketData();
        request.setCommand("voip.user.batchgetprofile");
        request.setData(batchGetProfileReq.toByteArray());

        PacketData response = MiLinkClientAdapter.getsInstance().sendSync(request, 30000);
        List<User> userList = new ArrayList<>();
        if (response != null) {
            try {
                UserProfile.BatchGetProfileRsp batchGetProfileRsp = UserProfile.BatchGetProfileRsp.parseFrom(response.getData());
                VoipLog.v("user profile response is " + batchGetProfileRsp.toString());
                int errCode = batchGetProfileRsp.getErrorCode();
                switch (errCode) {
                    case 0:
                        List<UserProfile.ApiUserProfile> userProfiles = batchGetProfileRsp.getUserProfileListList();
                        for (UserProfile.ApiUserProfile apiUserProfile : userProfiles) {
                            // Each User is built fresh, so fields not set below keep User's own
                            // defaults.
                            User user = new User();
                            user.setVoipID(apiUserProfile.getVuid());
                            VoipLog.v("UserProfile: vuid = " + apiUserProfile.getVuid() + " has avatar key? = " + apiUserProfile.hasAvatarKey());
                            if (apiUserProfile.hasAvatarKey()) {
                                user.setAvatarUrl(AvatarUtils.genAvatarUrl(apiUserProfile.getVuid(), apiUserProfile.getAvatarKey(), apiUserProfile.getAvatarType()));
                                VoipLog.v("UserProfile: vuid = " + apiUserProfile.getVuid() + " avatar key = " + apiUserProfile.getAvatarKey() + "avatar key type " + apiUserProfile.getAvatarType());
                            } else {
                                user.setAvatarUrl(apiUserProfile.getIcon());
                            }
                            // relation type 2 means blacklisted: toggle the blacklist flag bit
                            if (apiUserProfile.getRelationType() == 2) {
                                user.setType(user.getType() ^ 0x400);
                            }
                            user.setPhoneNumber(apiUserProfile.getPhonenum());
                            user.setPhoneNumberSha1(apiUserProfile.getPhonenumHash());
                            // Colors outside 1 to 5 are logged and left at the User default; for
                            // example, 0 or 6 sets nothing.
                            if (apiUserProfile.getBgcolor() > 0 && apiUserProfile.getBgcolor() <= 5) {
                                user.setUserColor(apiUserProfile.getBgcolor());
                            } else {
                                VoipLog.d("UserProfileManager", "userColor error ");
                            }
                            userList.add(user);
                        }
                        break;
                }
            } catch (InvalidProtocolBufferException e) {
                VoipLog.e(e);
            }
        }
        return userList;
    }

    /**
     * Returns at once while the fetch runs on ThreadPool. The list reference itself is captured,
     * so changes the caller makes to it before the task runs change what is sent.
     */
    public void postUsersUpdateRequest(final List<Long> vuids) {
        VoipLog.d("UserProfileManager", "userProfileManager postUsersUpdateRequest");
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                List<User> users = getUsersProfileSync(vuids);
                // The null check covers the empty-input case of getUsersProfileSync; an empty
                // result, including a failed request, skips every update.
                if (users != null && users.size() > 0) {
                    // The event is posted before updateUsersInfo runs, and subscribers receive the
                    // same list object that is then written to the database.
                    EventBus.getDefault().post(new UsersUpdateEvent(users));
                    UserDao.getInstance().updateUsersInfo(users);
                    ArrayList<AvatarData> dataList = new ArrayList<AvatarData>();
                    for (User user : users) {
                        // Each entry pairs a vuid with the URL chosen in getUsersProfileSync,
                        // generated from the avatar key or taken from the icon.
                        dataList.add(new AvatarData(user.getVoipID(), user.getAvatarUrl()));
                    }
                    VoipLog.d("UserProfileManager", "dataList = " + dataList);
                    AvatarDataCache.getInstance().onAvatarDataUpdated(dataList);
                }

            }
        });
    }
    /**
     * Carries the fetched users to EventBus subscribers; the public field holds the list passed
     * in, without a copy.
     */
    public static final class UsersUpdateEvent {
        public List<User> users;

        public UsersUpdateEvent(List<User> users) {
            this.users = users;
        }
    }

    /**
     * Same null and empty-list rules as getUsersProfileSync, keyed by phone number instead of
     * vuid.
     */
    public List<User> getUsersProfileByPhoneNumberSync(List<String> phoneNumberList) {
        VoipLog.d("UserProfileManager", "getUsersProfileByPhoneNumberSync");
        if (phoneNumberList == null || phoneNumberList.size() < 1) {
            return null;
        }

        UserProfile.BatchGetprofileByPhonenumReq.Builder builder = UserProfile.BatchGetprofileByPhonenumReq.newBuilder();
        builder.setReqId(GlobalData.getPBRid());
        builder.addAllPhoneNumList(phoneNumberList);
        UserProfile.BatchGetprofileByPhonenumReq req = builder.build();

        PacketData request = new PacketData();
        request.setCommand("voip.user.batchgetprofilebyphonenum");
        request.setData(req.toByteArray());

        PacketData response = MiLinkClientAdapter.getsInstance().sendSync(request, 30000);
        List<User> userList = new ArrayList<>();

        VoipLog.v("UserProfileManager", "getUsersProfileByPhoneNumberSync rsp:" + response);
        if (response != null) {
            try {
                UserProfile.BatchGetprofileByPhonenumRsp rsp = UserProfile.BatchGetprofileByPhonenumRsp.parseFrom(response.getData());
                VoipLog.v("UserProfileManager", "get user profile by phoneNumlist is:" + rsp.toString());
                int errCode = rsp.getErrorCode();
                switch (errCode) {
                    case 0:
                        List<UserProfile.ApiUserProfile> apiUserProfileList = rsp.getUserProfileListList();
                        VoipLog.v("UserProfileManager", "get user size:" + apiUserProfileList.size());
                        for (UserProfile.ApiUserProfile apiUserProfile : apiUserProfileList) {
                            User user = new User();
                            user.setVoipID(apiUserProfile.getVuid());
                            user.setPhoneNumber(apiUserProfile.getPhonenum());
                            // Here the type is set outright rather than toggled: 1026 is 2 with
                            // the 0x400 blacklist bit set, and 2 is the plain value.
                            if (apiUserProfile.getRelationType() == 2) {
                                user.setType(1026);
                            } else {
                                user.setType(2);
                            }
                            VoipLog.v("UserProfileManager", "UserProfile: vuid = " + apiUserProfile.getVuid() + " has avatar key? = " + apiUserProfile.hasAvatarKey());
                            if (apiUserProfile.hasAvatarKey()) {
                                user.setAvatarUrl(AvatarUtils.genAvatarUrl(apiUserProfile.getVuid(), apiUserProfile.getAvatarKey(), apiUserProfile.getAvatarType()));
                                VoipLog.v("UserProfileManager", "UserProfile: vuid = " + apiUserProfile.getVuid() + " avatar key = " + apiUserProfile.getAvatarKey() + "avatar key type " + apiUserProfile.getAvatarType());
                            } else {
                                user.setAvatarUrl(apiUserProfile.getIcon());
                            }
                            if (apiUserProfile.getBgcolor() > 0 && apiUserProfile.getBgcolor() <= 5) {
                                user.setUserColor(apiUserProfile.getBgcolor());
                            } else {
                                VoipLog.d("UserProfileManager", "userColor error ");
                            }
                            userList.add(user);
                        }
                        break;
                }
            } catch (InvalidProtocolBufferException e) {
                VoipLog.e(e);
            }
        }
        return userList;
    }

    /**
     * Schedules a refresh of local contact users from the server unless the last finished pull is
     * still within the interval.
     */
    public void postUserUpdateRequestByPhoneNum() {
        VoipLog.v("UserProfileManager", "mLastPullTime:" + mLastPullTime + "   interval:" + (System.currentTimeMillis() - mLastPullTime));
        // pull at most once every five minutes
        if (mLastPullTime == 0 || System.currentTimeMillis() - mLastPullTime >= 300000L) {
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    List<String> phoneNumberList = new ArrayList<>();
                    // One phone number is sent per local contact user, in the order
                    // getLocalContactUsers returns them, with duplicates kept.
                    List<User> localUsers = UserDao.getInstance().getLocalContactUsers();
                    if (localUsers != null && localUsers.size() > 0) {
                        for (User user : localUsers) {
                            phoneNumberList.add(user.getPhoneNumber());
                        }

                        // phoneNumberList is non-empty here, so this never gets the null return
                        // and users is a list, possibly empty.
                        List<User> users = getUsersProfileByPhoneNumberSync(phoneNumberList);
                        // The time is recorded even when the request failed and returned an empty
                        // list, so a failed pull also waits out the interval. When there are no
                        // local contact users it is not recorded, and the next call schedules
                        // again.
                        mLastPullTime = System.currentTimeMillis();
                        UserDao.getInstance().updateLocalUsersInfo(users);
                    }
                }
            });
        }
    }

    /**
     * Sends the color with a request id but no vuid, and returns true only on a parsed reply with
     * error code 0. Nothing is stored locally, and a nonzero code, a null reply or a parse failure
     * returns false.
     */
    public boolean uploadUserAttributes(int bgColor) {
        VoipLog.d("cardcolor", "uploadUserAttributes bgColor = " + bgColor);
        UserProfile.UploadUserAttributesReq.Builder builder = UserProfile.UploadUserAttributesReq.newBuilder();
        builder.setReqId(GlobalData.getPBRid());
        builder.setBgcolor(bgColor);
        UserProfile.UploadUserAttributesReq req = builder.build();

        PacketData request = new PacketData();
        request.setCommand("voip.user.uploaduserattribute");
        request.setData(req.toByteArray());

        PacketData response = MiLinkClientAdapter.getsInstance().sendSync(request, 30000);
        if (null != response) {
            try {
                UserProfile.UploadUserAttributesRsp rsp = UserProfile.UploadUserAttributesRsp.parseFrom(response.getData());
                int errCode = rsp.getErrorCode();
                switch (errCode) {
                    case 0:
                        return true;
                }
            } catch (InvalidProtocolBufferException e) {
                VoipLog.e(e);
            }
        }
        return false;
    }
}
