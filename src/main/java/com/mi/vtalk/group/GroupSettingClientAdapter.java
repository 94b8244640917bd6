/*
 * Runs group operations as blocking MiLink requests and copies the server's answers into the local
 * group, member and thread tables. Each public method builds a GroupProto request through a
 * private helper that stamps the current account's vuid. It sends the request with a 30000 ms
 * timeout, parses the reply and acts only when the error code is 0. Query methods merge reply
 * fields into existing Group and GroupMember rows and write them back, and
 * syncGroupMemberWithServer drops stored members that the reply leaves out. The delta query stores
 * a last update time that later delta and ACK requests read back. Failures are logged and show up
 * as mSucceed false or as unchanged local data.
 */
package com.mi.vtalk.group;

import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.cache.GroupCache;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.GroupDao;
import com.mi.vtalk.business.database.GroupMemberDao;
import com.mi.vtalk.business.database.ThreadDao;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.database.pojo.GroupMember;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.Constants;
import com.mi.vtalk.business.utils.RestApiCallUtils;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;
import com.mi.vtalk.proto.GroupProto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class GroupSettingClientAdapter {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking. The class holds no
     * other fields, so every caller shares this one stateless instance, and the private
     * constructor below prevents others.
     */
    private static GroupSettingClientAdapter instance = new GroupSettingClientAdapter();


    private GroupSettingClientAdapter() {

    }

    public static GroupSettingClientAdapter getInstance(){
        return instance;
    }

    /**
     * 查询群详细信息
     * @param groupId
     */
    public void queryGroupSync(final long groupId){
        PacketData data = new PacketData();

        // The request is built before the try so it can still be logged at the end, whichever path
        // the method takes.
        GroupProto.QueryGroupRequest req = genQueryGroupBuilder(groupId).build();
        data.setCommand("voip.group.query");
        data.setData(req.toByteArray());

        try {
            // Blocks the calling thread for up to 30000 ms. A null reply is handled like a failure
            // and leaves local data unchanged.
            PacketData rsp = MiLinkClientAdapter.getsInstance().sendSync(data, 30000);
            if(rsp != null){
                GroupProto.QueryGroupUserResponse rsqData = GroupProto.QueryGroupUserResponse.parseFrom(rsp.getData());
                VoipLog.v("MIVTALK", "query group info response="+rsqData.toString());
                // A nonzero error code skips every local write, and this method gives its caller
                // no other sign of it.
                if(rsqData.getErrorCode()== 0){
                    // An existing row is reused so that columns the reply does not carry keep
                    // their stored values. A new Group gets only its id before the fields below
                    // are copied in.
                    Group group = GroupDao.getInstance().getGroupByGroupId(groupId);
                    if(group == null){
                        group = new Group();
                        group.setVoipID(groupId);
                    }

                    group.setName(rsqData.getGroupName());
                    group.setGroupCapacity(rsqData.getGroupCapacity());
                    group.setGroupMemberCount(rsqData.getUserCount());
                    group.setAdminVuid(rsqData.getAdminVuid());
                    int bgColor = rsqData.getBgcolor();
                    // Only colors from 1 to MAX_BG_COLOR_NUM are stored. A value of 0, a negative
                    // or anything larger keeps the previous color and is only logged.
                    if (bgColor > 0 && bgColor <= Constants.MAX_BG_COLOR_NUM) {
                        group.setGroupColor(bgColor);
                    } else {
                        VoipLog.d("GroupSettingClientAdapter", "error bgColor = " + bgColor);
                    }
                    ArrayList<GroupMember> groupMembers = new ArrayList<>();
                    // The map is keyed by member vuid, so each user in the reply finds its stored
                    // row with one lookup instead of one query per user.
                    HashMap<Long,GroupMember> groupMembersMap = GroupMemberDao.getInstance().getGroupMembersHashMap(groupId);
                    for(GroupProto.User user : rsqData.getUserList()){
                        GroupMember groupMember = groupMembersMap.get(user.getVuid());
                        if(groupMember == null){
                            groupMember = new GroupMember();
                            groupMember.setVoipID(user.getVuid());
                            groupMember.setGroupId(group.getVoipID());
                        }
                        groupMember.setAvatarUrl(user.getIcon());
                        groupMember.setPhoneNumber(user.getPhonenum());
                        groupMembers.add(groupMember);
                    }
                    // Stored members that the reply no longer lists are not removed here, unlike
                    // in the delta and multi-group queries.
                    GroupDao.getInstance().insert(group);
                    GroupMemberDao.getInstance().bulkInsert(groupMembers);
                }
            }
        }catch (InvalidProtocolBufferException e){
            VoipLog.e( null,e);
        } catch (Exception e) {
            VoipLog.e( null,e);
        }
        // Runs after both success and failure, because no path in this method returns early.
        VoipLog.v("MIVTALK", "query group info request="+req.toString());
    }

    /**
     * 构造查询群信息的请求
     * @param groupId
     * @return
     */
    private GroupProto.QueryGroupRequest.Builder genQueryGroupBuilder(long groupId){
        // Shared by the full and the basic query. Both send this same request and differ only in
        // the command name and the reply type they parse.
        GroupProto.QueryGroupRequest.Builder builder = GroupProto.QueryGroupRequest.newBuilder();

        builder.setGroupId(groupId);
        builder.setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong());

        return builder;
    }


    /**
     * 查询群基本信息
     * @param groupId
     */
    public void queryGroupBasicInfoSync(final long groupId){
        PacketData data = new PacketData();

        GroupProto.QueryGroupRequest req = genQueryGroupBuilder(groupId).build();
        // The querybasic reply carries no member list, so only the Group row is refreshed and the
        // admin vuid is left as stored.
        data.setCommand("voip.group.querybasic");
        data.setData(req.toByteArray());


        try {
            PacketData rsp = MiLinkClientAdapter.getsInstance().sendSync(data, 30000);
            if(rsp != null){
                VoipLog.v("MIVTALK", "query group basic info response="+rsp.toString());
                GroupProto.QueryGroupBasicResponse rsqData = GroupProto.QueryGroupBasicResponse.parseFrom(rsp.getData());
                if(rsqData.getErrorCode()== 0){
                    Group group = GroupDao.getInstance().getGroupByGroupId(groupId);
                    if(group == null){
                        group = new Group();
                        group.setVoipID(groupId);
                    }
                    group.setName(rsqData.getGroupName());
                    group.setVoipID(groupId);
                    group.setGroupCapacity(rsqData.getGroupCapacity());
                    // The member count comes from the group size in the reply, not from counting
                    // local member rows.
                    group.setGroupMemberCount(rsqData.getGroupSize());
                    int bgColor = rsqData.getBgcolor();
                    if (bgColor > 0 && bgColor <= Constants.MAX_BG_COLOR_NUM) {
                        group.setGroupColor(bgColor);
                    } else {
                        VoipLog.d("GroupSettingClientAdapter", "error bgColor = " + bgColor);
                    }
                    GroupDao.getInstance().insert(group);
                }
            }
        }catch (InvalidProtocolBufferException e){
            VoipLog.e( null,e);
        } catch (Exception e) {
            VoipLog.e( null,e);
        }
        VoipLog.v("MIVTALK", "query group basic info request="+req.toString());
    }

    /**
     * 更新群的名称等信息
     * @param groupName 群名称
     * @return
     */
    public RestApiCallUtils.ServerResponse updateGroupSync(long groupId,String groupName) {
        RestApiCallUtils.ServerResponse result = new RestApiCallUtils.ServerResponse();
        // Starts as a failure, so every path that misses the success branch returns mSucceed
        // false. That includes null replies, error codes and exceptions.
        result.mSucceed = false;

        GroupProto.UpdateGroupRequest req = genUpdateGroupRequest(groupId,groupName).build();
        PacketData data = new PacketData();
        data.setCommand("voip.group.update");
        data.setData(req.toByteArray());

        try {
            PacketData rsp = MiLinkClientAdapter.getsInstance().sendSync(data, 30000);
            if (rsp != null) {
                GroupProto.UpdateGroupResponse rsqData = GroupProto.UpdateGroupResponse.parseFrom(rsp.getData());
                VoipLog.v("MIVTALK", "update group info response="+rsqData.toString());

                if(rsqData.getErrorCode() == 0){
                    result.mSucceed = true;
                    // mMessage hands back the name that was sent. The local Group row is not
                    // updated by this method.
                    result.mMessage = groupName;
                    return result;
                }

            }
        }catch (InvalidProtocolBufferException e){
            VoipLog.e(e);
        } catch (Exception e) {
            VoipLog.e(e);
        }
        // Reached only on failure, because the success branch returns above.
        VoipLog.v("MIVTALK", "update group info request="+req.toString());
        return result;
    }

    /**
     * 构造更新请求
     * @param groupId 群ID
     * @param groupName 群名称
     * @return
     */
    private GroupProto.UpdateGroupRequest.Builder genUpdateGroupRequest(long groupId,String groupName){
        GroupProto.UpdateGroupRequest.Builder builder = GroupProto.UpdateGroupRequest.newBuilder();

        // fromVuid is read from the account manager when the request is built, so the request acts
        // as whoever is signed in at the time of the call.
        builder.setGroupId(groupId)
                .setGroupName(groupName)
                .setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong());

        return builder;
    }
    /**
     * 更新群名片信息
     * @param groupId 群ID
     * @param cardName 名片名称
     * @param cardColor 名片颜色
     * @return
     */
    public RestApiCallUtils.ServerResponse updateGroupCardSync(long groupId,String cardName,int cardColor) {
        RestApiCallUtils.ServerResponse result = new RestApiCallUtils.ServerResponse();
        result.mSucceed = false;

        // Uses the same update command and request type as updateGroupSync, but puts the card name
        // in the group name field and adds a background color.
        GroupProto.UpdateGroupRequest req = genUpdateGroupCardRequest(groupId, cardName, cardColor).build();
        PacketData data = new PacketData();
        data.setCommand("voip.group.update");
        data.setData(req.toByteArray());

        try {
            PacketData rsp = MiLinkClientAdapter.getsInstance().sendSync(data, 30000);
            if (rsp != null) {
                GroupProto.UpdateGroupResponse rsqData = GroupProto.UpdateGroupResponse.parseFrom(rsp.getData());
                VoipLog.v("MIVTALK", "update group card info response="+rsqData.toString());

                if(rsqData.getErrorCode() == 0) {
                    result.mSucceed = true;
                    // Unlike updateGroupSync, success leaves mMessage unset.
                    return result;
                }
            }
        }catch (InvalidProtocolBufferException e){
            VoipLog.e(e);
        } catch (Exception e) {
            VoipLog.e(e);
        }
        VoipLog.v("MIVTALK", "update group card info request="+req.toString());
        return result;
    }

    /**
     * 构造更新名片的请求
     * @param groupId 群ID
     * @param cardName 名片名称
     * @param cardColor 名片颜色
     * @return
     */
    private GroupProto.UpdateGroupRequest.Builder genUpdateGroupCardRequest(long groupId,String cardName,int cardColor){
        GroupProto.UpdateGroupRequest.Builder builder = GroupProto.UpdateGroupRequest.newBuilder();

        builder.setGroupId(groupId)
                .setGroupName(cardName)
                .setBgcolor(cardColor)
                .setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong());

        return builder;
    }

    /**
     * 用户主动离开群
     * @param groupId
     * @return
     */
    public RestApiCallUtils.ServerResponse leaveGroupMembersSync(long groupId) {
        ArrayList<Long> toVuids = new ArrayList<>();
        // Leaving is sent as a member change whose only target is the current account's vuid. The
        // leave command then makes changeGroupMembersAync clear the local copy.
        toVuids.add(VTAccountManager.getInstance().getVoipIdAsLong());
        return changeGroupMembersAync(groupId, toVuids, "voip.group.leave");
    }

    /**
     * 构造群成员修改请求
     *
     * @param groupId 群ID
     * @param toVuids 操作的目标成员的Vuid
     * @return 请求对象
     */
    private GroupProto.ChangeMemberRequest.Builder genChangeMemberRequest(long groupId, ArrayList<Long> toVuids) {
        GroupProto.ChangeMemberRequest.Builder builder = GroupProto.ChangeMemberRequest.newBuilder();

        builder.setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong())
                .setGroupId(groupId);
        // Targets are added in list order, and duplicates are sent as given.
        for (Long toVuid : toVuids) {
            builder.addToVuid(toVuid);
        }

        return builder;
    }

    /**
     * 群成员更新（离群时同时删除本地的群及群成员）
     *
     * @param groupId 群ID
     * @param toVuids 操作成员的Vuid，离开时为自己的Vuid
     * @param cmd     命令标识
     * @return 请求结果，成功时mSucceed为true
     */
    private RestApiCallUtils.ServerResponse changeGroupMembersAync(final long groupId,final ArrayList<Long> toVuids, final String cmd) {
        RestApiCallUtils.ServerResponse result = new RestApiCallUtils.ServerResponse();
        result.mSucceed = false;

        // Only a null list is rejected locally. An empty list is still sent to the server.
        if(toVuids == null){
            result.mMessage = "empty vuid list";
        }else{
            GroupProto.ChangeMemberRequest req = genChangeMemberRequest(groupId, toVuids).build();
            PacketData data = new PacketData();
            data.setCommand(cmd);
            data.setData(req.toByteArray());

            try {
                PacketData rsp = MiLinkClientAdapter.getsInstance().sendSync(data, 30000);
                if (rsp != null) {
                    // The reply is parsed as an UpdateGroupResponse, and only its error code is
                    // read.
                    GroupProto.UpdateGroupResponse rsqData = GroupProto.UpdateGroupResponse.parseFrom(rsp.getData());
                    VoipLog.v("MIVTALK", "change group member response="+rsqData.toString());

                    if(rsqData.getErrorCode()== 0){
                        result.mSucceed = true;
                        // Local cleanup happens only for the leave command and only after the
                        // server confirmed it, so a failed leave keeps the group on the device.
                        if ("voip.group.leave".equals(cmd)) {
                            List<GroupMember> members = GroupMemberDao.getInstance().getGroupMembersFromGroup(groupId);
                            // Members are deleted one row at a time before the group row is
                            // removed, so none of this group's member rows outlive it.
                            for (GroupMember member : members) {
                                GroupMemberDao.getInstance().deleteGroupMember(member);
                            }
                            GroupDao.getInstance().deleteGroupByGroupId(groupId);
                        }
                        return result;
                    }
                }
            }catch (InvalidProtocolBufferException e){
                VoipLog.e( null,e);
            } catch (Exception e) {
                VoipLog.e( null,e);
            }

            VoipLog.v("MIVTALK", "change group member response=" + req.toString());
        }
        return result;
    }

    /**
     * 构造查询增量信息的请求
     * @param pageSize 一次拉数据的条数
     * @return
     */
    private GroupProto.QueryDeltaGroupsRequest genQueryDeltaGroupRequest(int pageSize){
        GroupProto.QueryDeltaGroupsRequest.Builder builder = GroupProto.QueryDeltaGroupsRequest.newBuilder();

        // A stored time of zero or less is sent as 0. For example, -1 becomes 0, while 1500 is
        // sent unchanged.
        builder.setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong())
                .setLastUpdateTime(VTAccountManager.getInstance().getLastUpdateTime()>0?VTAccountManager.getInstance().getLastUpdateTime():0)
                .setPageSize(pageSize);

        return builder.build();
    }

    /**
     * 查询增量数据
     * @param pageSize 每次拉取多少条数据
     * @return 始终返回true
     */
    public boolean queryDeltaGroupSync(int pageSize) {
        GroupProto.QueryDeltaGroupsRequest request = genQueryDeltaGroupRequest(pageSize);

        PacketData data = new PacketData();
        data.setCommand("voip.group.querydelta");
        data.setData(request.toByteArray());

        try {
            // The network call and the parsing run on the calling thread. Merging into the
            // database is handed to the pool below.
            PacketData rsp = MiLinkClientAdapter.getsInstance().sendSync(data, 30000);
            if (rsp != null) {
                GroupProto.QueryDeltaGroupsResponse rsqData = GroupProto.QueryDeltaGroupsResponse.parseFrom(rsp.getData());
                VoipLog.v( "query_deltaGroup sync response = " + rsqData.toString());
                if (rsqData.getErrorCode() == 0) {
                    // Because the merge is queued, this method returns before the local tables
                    // reflect the delta.
                    ThreadPool.runOnPool(new Runnable() {
                        @Override
                        public void run() {
                            long lastUpdateTime = rsqData.getLastUpdateTime();
                            List<Group> cvsGroups = new ArrayList<>();
                            List<GroupMember> cvsGroupMemebers = new ArrayList<>();

                            for (GroupProto.GroupInfo groupInfo : rsqData.getGroupsList()) {
                                // Existing groups are looked up through GroupCache here, while
                                // queryGroupSync reads GroupDao.
                                Group group = GroupCache.getInstance().getGroupByVoipId(groupInfo.getGroupId());
                                if (group == null) {
                                    group = new Group();
                                    group.setVoipID(groupInfo.getGroupId());
                                }

                                group.setName(groupInfo.getGroupName());
                                List<Long> groupMemberList = new ArrayList<>();
                                // Stored members are loaded for each group, so each user in the
                                // reply updates its existing row instead of creating a duplicate.
                                HashMap<Long, GroupMember> groupMemberHashMap = GroupMemberDao.getInstance().getGroupMembersHashMap(group.getVoipID());
                                for (GroupProto.User memeber : groupInfo.getUsersList()) {
                                    GroupMember groupMember = groupMemberHashMap.get(memeber.getVuid());
                                    if (groupMember == null) {
                                        groupMember = new GroupMember();
                                        groupMember.setGroupId(group.getVoipID());
                                        groupMember.setVoipID(memeber.getVuid());
                                    }
                                    groupMember.setPhoneNumber(memeber.getPhonenum());
                                    groupMember.setAvatarUrl(memeber.getIcon());
                                    groupMemberList.add(groupMember.getVoipID());
                                    cvsGroupMemebers.add(groupMember);
                                }
                                // Runs before the bulk insert below. It deletes only stored
                                // members whose vuid is missing from this group's reply list, and
                                // the listed members are then written in bulk.
                                syncGroupMemberWithServer(groupMemberList, groupInfo.getGroupId());
                                group.setGroupMemberVuidList(groupMemberList);
                                group.setGroupCapacity(groupInfo.getGroupCapacity());
                                // The count is the number of users in this reply, not a count
                                // field from the server. For example, three listed users give 3.
                                group.setGroupMemberCount(groupMemberList.size());
                                group.setAdminVuid(groupInfo.getAdminVuid());
                                int bgColor = groupInfo.getBgcolor();
                                if (bgColor > 0 && bgColor <= Constants.MAX_BG_COLOR_NUM) {
                                    group.setGroupColor(bgColor);
                                } else {
                                    VoipLog.d("GroupSettingClientAdapter", "error bgColor = " + bgColor);
                                }
                                cvsGroups.add(group);
                            }
                            // Groups and members are written once for the whole page, after every
                            // group in the reply has been merged.
                            GroupDao.getInstance().bulkInsert(cvsGroups);
                            GroupMemberDao.getInstance().bulkInsert(cvsGroupMemebers);
                            // The new time is stored only after both bulk writes succeed. An
                            // exception in the task leaves the previous time in place.
                            VTAccountManager.getInstance().setLastUpdateTime(lastUpdateTime);
                            VTAccountManager.getInstance().recordMyAccount();
                        }
                    });
                    // Sent on the calling thread right after the task is queued, without waiting
                    // for it. The ACK reads whatever last update time the account manager holds at
                    // that moment.
                    queryDeltaACKSync();
                }
                // Logged for any parsed reply, including ones with a nonzero error code.
                VoipLog.v( "query deltaGroup sync response = " + rsp.toString());
            } else {
                VoipLog.v( "query deltaGroup sync response = null");
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e( e);
        } catch (Exception e) {
            VoipLog.e( e);
        }

        // True on every path, including null replies, error codes and caught exceptions, so
        // callers cannot use the result to detect failure.
        return true;
    }

    /**
     * 构造确认查询增量信息的请求
     * @return
     */
    private GroupProto.QueryDeltaACKRequest genQueryDeltaACKRequest(){
        GroupProto.QueryDeltaACKRequest.Builder builder = GroupProto.QueryDeltaACKRequest.newBuilder();

        // Unlike the delta request, the stored time is sent as is, without clamping values of zero
        // or less to 0.
        builder.setLastUpdateTime(VTAccountManager.getInstance().getLastUpdateTime())
                .setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong());

        return builder.build();
    }

    /**
     * 收到增量数据消息后回应服务器，标志增量消息已收到
     */
    private void queryDeltaACKSync(){
        GroupProto.QueryDeltaACKRequest request = genQueryDeltaACKRequest();
        PacketData data = new PacketData();
        data.setCommand("voip.group.ackdelta");
        data.setData(request.toByteArray());

        // The ACK reply is ignored. Nothing here catches exceptions from sendSync, so they reach
        // the catch blocks in queryDeltaGroupSync.
        MiLinkClientAdapter.getsInstance().sendSync(data, 30000);

    }

    /*
    * build pb query group by gid
    *
    * @param groupids
    * @return pb
    *
    * */
    private GroupProto.QueryGroupsRequest queryGroupsRequestBuilder(List<Long> groupids) {
        GroupProto.QueryGroupsRequest.Builder builder = GroupProto.QueryGroupsRequest.newBuilder();

        builder.setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        // A null list throws here, and because queryGroupsSync builds the request outside its try,
        // the exception reaches that method's caller.
        for (long groupid : groupids) {
            builder.addGroupId(groupid);
        }
        return builder.build();
    }

    /*
    * query groups by group id,not for query through uid(vuid)
    *
    * @param groupIds
    *
    * */
    public void queryGroupsSync(List<Long> groupIds) {
        GroupProto.QueryGroupsRequest request = queryGroupsRequestBuilder(groupIds);
        VoipLog.v("QueryGroups request is " + request.toString());

        PacketData data = new PacketData();
        data.setCommand("voip.group.querygroups");
        data.setData(request.toByteArray());
        // Only parse failures are caught below. Any other exception from sending or from the DAOs
        // reaches the caller.
        try {
            PacketData rsp = MiLinkClientAdapter.getsInstance().sendSync(data, 30000);
            VoipLog.v("QueryGroups sync request = " + request.toString());
            if (rsp != null) {
                GroupProto.QueryGroupsResponse rsqData = GroupProto.QueryGroupsResponse.parseFrom(rsp.getData());
                VoipLog.v("QueryGroups sync response = " + rsqData.toString());
                if (rsqData.getErrorCode() == 0) {
                    List<Group> cvsGroups = new ArrayList<>();
                    List<GroupMember> cvsGroupMembers = new ArrayList<>();
                    for (GroupProto.GroupInfo groupInfo : rsqData.getGroupsList()) {
                        // As in the delta query, existing groups come from GroupCache, and a new
                        // Group gets only its id before the reply fields are copied.
                        Group group = GroupCache.getInstance().getGroupByVoipId(groupInfo.getGroupId());
                        if (group == null) {
                            group = new Group();
                            group.setVoipID(groupInfo.getGroupId());
                        }

                        group.setName(groupInfo.getGroupName());

                        int bgColor = groupInfo.getBgcolor();
                        if (bgColor > 0 && bgColor <= Constants.MAX_BG_COLOR_NUM) {
                            group.setGroupColor(bgColor);
                        } else {
                            VoipLog.d("GroupSettingClientAdapter", "error bgColor = " + bgColor);
                        }
                        List<Long> groupMemberList = new ArrayList<>();
                        // Stored members are keyed by vuid so each user in the reply reuses its
                        // row.
                        HashMap<Long, GroupMember> groupMemberHashMap = GroupMemberDao.getInstance().getGroupMembersHashMap(group.getVoipID());

                        for (GroupProto.User member : groupInfo.getUsersList()) {
                            GroupMember groupMember = groupMemberHashMap.get(member.getVuid());
                            if (groupMember == null) {
                                groupMember = new GroupMember();

                                groupMember.setGroupId(group.getVoipID());
                                groupMember.setVoipID(member.getVuid());
                            }
                            groupMember.setPhoneNumber(member.getPhonenum());
                            groupMember.setAvatarUrl(member.getIcon());
                            groupMemberList.add(groupMember.getVoipID());
                            cvsGroupMembers.add(groupMember);
                        }

                        // Must run before the members are written, so it removes only stored
                        // members the server no longer lists for this group.
                        syncGroupMemberWithServer(groupMemberList, groupInfo.getGroupId());

                        group.setGroupMemberVuidList(groupMemberList);
                        group.setGroupCapacity(groupInfo.getGroupCapacity());
                        // The count is taken from the reply's user list. The admin vuid is not
                        // updated by this method, unlike in the delta query.
                        group.setGroupMemberCount(groupMemberList.size());

                        cvsGroups.add(group);
                    }
                    // Both tables are written once after all groups in the reply have been
                    // processed.
                    GroupDao.getInstance().bulkInsert(cvsGroups);
                    GroupMemberDao.getInstance().bulkInsert(cvsGroupMembers);
                }
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e.toString());
        }
    }

    /*
    * need to delete group member that not in server's member list
    *
    * @param serverGroupMemberIds
    *
    * */
    private void syncGroupMemberWithServer(List<Long> serverGroupMemberIds, Long groupId) {
        // Reads the rows stored for the group before any new members from the current reply are
        // inserted.
        List<GroupMember> localGroupMembers = GroupMemberDao.getInstance().getGroupMembersFromGroup(groupId);
        for (GroupMember member : localGroupMembers) {
            // Each local member is checked with a linear contains, so the cost grows with local
            // count times server count. An empty server list removes every stored member of the
            // group.
            if (!serverGroupMemberIds.contains(member.getVoipID())) {
                GroupMemberDao.getInstance().deleteGroupMember(member);
            }
        }
    }

    /**
     * 创建群
     * 目标用户不超过两个时直接创建单聊会话；否则由服务端根据传递的用户vuid列表创建群并分配群id，
     * 服务端同时返回黑名单中的用户vuid，客户端排除这些用户后在本地创建群。
     * @param toVuid 目标用户的vuid列表
     * @return 成功时mObject为新建的会话，失败时请查看mMessage信息
     */
    public RestApiCallUtils.ServerResponse createGroupSync(String defaultGroupName, List<Long> toVuid) {
        VoipLog.d("cardcolor", "createGroupSync");
        RestApiCallUtils.ServerResponse result = new RestApiCallUtils.ServerResponse();
        result.mSucceed = false;

        // A null or empty list fails before any request and leaves mObject unset.
        if(toVuid == null || toVuid.isEmpty()){
            result.mMessage = "empty vuid list";
        }else{
            // For one or two targets only the first vuid is used. An existing one-to-one thread
            // with buddy type 0 is reused rather than inserted again.
            if(toVuid.size() <= 2){
                //add thread directly
                com.mi.vtalk.business.database.pojo.Thread newThread = ThreadDao.getInstance().getThreadByTarget(toVuid.get(0), 0);
                if(newThread == null){
                    newThread = new com.mi.vtalk.business.database.pojo.Thread();
                    newThread.setTarget(toVuid.get(0));
                    newThread.setBuddyType(0);
                    ThreadDao.getInstance().insert(newThread);
                }
                result.mSucceed = true;
                result.mObject = newThread;
                VoipLog.v("GroupSettingClientAdapter","create group only select one user");
            }else{
                // nextInt returns 0 to MAX_BG_COLOR_NUM - 1, and the +1 below shifts this to 1 to
                // MAX_BG_COLOR_NUM, the range the query methods accept. For example, a draw of 0
                // sends color 1.
                int num = new Random().nextInt(Constants.MAX_BG_COLOR_NUM);
                // The request carries an empty group name, so the caller's defaultGroupName is
                // kept only in the local row.
                GroupProto.CreateGroupRequest.Builder builder = GroupProto.CreateGroupRequest.newBuilder()
                        .setGroupName("")
                        .setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong())
                        .setBgcolor(num+1);


                for(Long voipId: toVuid){
                    builder.addToVuid(voipId);
                }
                GroupProto.CreateGroupRequest request = builder.build();

                PacketData data = new PacketData();
                data.setCommand("voip.group.create");
                data.setData(request.toByteArray());
                VoipLog.v("MIVTALK", "create group sync request = " + request.toString());

                try {
                    PacketData rsp = MiLinkClientAdapter.getsInstance().sendSync(data, 30000);

                    if(rsp != null){
                        GroupProto.CreateGroupResponse rspData = GroupProto.CreateGroupResponse.parseFrom(rsp.getData());
                        VoipLog.v("MIVTALK", "create group sync response = " + rspData.toString());

                        if(rspData.getErrorCode() == 0){
                            // The server assigns the group id, and the local row is built from the
                            // reply's id rather than read from the database.
                            Group group = new Group();
                            List<GroupMember> groupMembers = new ArrayList<GroupMember>();
                            group.setVoipID(rspData.getGroupId());
                            //处理黑名单
                            List<Long> blackList = rspData.getBlackVuidList();

                            List<Long> groupVuidList = new ArrayList<Long>();
                            for(long vuid: toVuid){
                                // Drops blacklisted vuids and repeats while keeping order. For
                                // example, targets [5, 7, 7, 9] with blacklist [9] give [5, 7].
                                if(!blackList.contains(vuid) && !groupVuidList.contains(vuid)) {
                                    groupVuidList.add(vuid);

                                    GroupMember groupMember = new GroupMember();
                                    groupMember.setGroupId(group.getVoipID());
                                    groupMember.setVoipID(vuid);
                                    // The phone number is copied only when the user is already in
                                    // the memory cache. Otherwise it stays unset.
                                    if(UserCache.getInstance().getUserByVoipIdOnlyInCache(vuid) != null) {
                                        groupMember.setPhoneNumber(UserCache.getInstance().getUserByVoipIdOnlyInCache(vuid).getPhoneNumber());
                                    }

                                    groupMembers.add(groupMember);
                                }
                            }

                            // At least two remaining members are needed. In the example above, two
                            // members remain, so the group is created.
                            if(groupMembers.size() > 1){
                                result.mSucceed = true;
                                if (!TextUtils.isEmpty(defaultGroupName)) {
                                    group.setDefaultGroupName(defaultGroupName);
                                }
                                group.setGroupMemberVuidList(groupVuidList);
                                group.setGroupMemberCount(groupMembers.size());
                                // The creator is recorded as admin, and the color matches the one
                                // sent in the request.
                                group.setAdminVuid(VTAccountManager.getInstance().getVoipIdAsLong());
                                group.setGroupColor(num+1);

                                group.getGroupExtraData().toJSONObject();
                                // The group and its members are saved before the thread that
                                // points to the group's id.
                                GroupDao.getInstance().insert(group);
                                GroupMemberDao.getInstance().bulkInsert(groupMembers);

                                // A group thread uses buddy type 1, where the direct thread above
                                // uses 0.
                                com.mi.vtalk.business.database.pojo.Thread newThread = new com.mi.vtalk.business.database.pojo.Thread();
                                newThread.setTarget(group.getVoipID());
                                newThread.setBuddyType(1);
                                ThreadDao.getInstance().insert(newThread);

                                result.mObject = newThread;
                            }else{
                                // mSucceed stays false, and no local group or thread is written,
                                // although the server returned error code 0 with a group id.
                                result.mMessage = "no valid group member";
                                VoipLog.v("GroupSettingClientAdapter", "create group failed,is added to black list by all member");
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // Only parse failures are caught here. A null reply or a nonzero error code
                    // returns mSucceed false with no message.
                    e.printStackTrace();
                }
            }

        }

        return result;
    }
}
