/*
 * Handles group push packets from the MiLink channel: it claims four group commands and applies
 * pushes, and only pushes, to the local group and member tables. A name or colour push is parsed
 * and applied on the calling thread and touches only a group already stored locally. Create, join
 * and leave pushes are parsed on the calling thread, then rebuilt into a Group and its member rows
 * on a worker thread. There, stale members are pruned, a default name is derived, both tables are
 * written and an acknowledgement is sent to the server. processPacketData returns false on every
 * path.
 */
package com.mi.vtalk.group;

import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.database.GroupDao;
import com.mi.vtalk.business.database.GroupMemberDao;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.database.pojo.GroupMember;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.Constants;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;
import com.mi.vtalk.milinkclient.VoipMnsPacketDispatcher;
import com.mi.vtalk.proto.GroupProto;

import java.util.ArrayList;
import java.util.List;

public class GroupHandler implements VoipMnsPacketDispatcher.PacketDataHandler{
    @Override
    public boolean isAcceptPacket(PacketData packet) {
        if (packet != null) {
            if (packet.getCommand().equals("voip.group.create")
                    || packet.getCommand().equals("voip.group.join")
                    || packet.getCommand().equals("voip.group.update")
                    || packet.getCommand().equals("voip.group.leave")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean processPacketData(PacketData packet) {
        VoipLog.d("GroupHandler", "processPacketData");
        // Never set to true, so the method reports false whether or not a packet was handled.
        boolean bret = false;
        if (packet != null) {
            VoipLog.v("GroupHandler","processPacketData command=" + packet.getCommand());
            // Non-push packets with an accepted command are ignored.
            if (packet.isPushPacket()) {
                String command = packet.getCommand();
                if (TextUtils.isEmpty(command)) {
                    return bret;
                }
                if (command.equals("voip.group.update")) {
                    try {
                        // Applied directly on the caller's thread; a group unknown locally is
                        // ignored rather than created, unlike in the membership branch below.
                        final GroupProto.ChangeNamePush push = GroupProto.ChangeNamePush
                                .parseFrom(packet.getData());
                        VoipLog.v("GroupHandler","processPacketData push=" + push.toString());
                        boolean hasChangedInfo = false;
                        Group group = GroupDao.getInstance().getGroupByGroupId(push.getGroupId());
                        if (group != null) {
                            if(push.hasBgcolor()) {
                                // A colour counts only if it lies within 1..MAX_BG_COLOR_NUM and
                                // differs from the stored one, so 0 or an out-of-range value
                                // leaves the group unchanged.
                                if(push.getBgcolor() > 0 && push.getBgcolor() <= Constants.MAX_BG_COLOR_NUM && group.getGroupColor() != push.getBgcolor()){
                                    group.setGroupColor((int)push.getBgcolor());
                                    hasChangedInfo = true;
                                }
                            }
                            if(push.hasGroupName()){
                                if(!group.getName().equals(push.getGroupName())){
                                    group.setGroupName(push.getGroupName());
                                    hasChangedInfo = true;
                                }
                            }
                            // Written only when the colour or name actually changed, so a repeated
                            // push causes no database write.
                            if(hasChangedInfo){
                                GroupDao.getInstance().insert(group);
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        VoipLog.v(e.toString());
                    }
                } else if (command.equals("voip.group.create")
                        || command.equals("voip.group.join")
                        || command.equals("voip.group.leave"))
                {
                    try {
                        // Parsing happens before the worker is scheduled, so malformed data is
                        // logged here and nothing runs on the worker.
                        final GroupProto.ChangeMemPush push = GroupProto.ChangeMemPush
                                .parseFrom(packet.getData());
                        VoipLog.v("GroupHandler","processPacketData push=" + push.toString());
                        ThreadPool.runOnWorker(new Runnable() {
                            @Override
                            public void run() {
                                Group group = GroupDao.getInstance().getGroupByGroupId(push.getGroupId());
                                // A group unknown locally is created fresh with only its id, and
                                // the setters below fill in the rest.
                                if (group == null) {
                                // voip 本地无群组信息
                                 group = new Group();
                                 group.setVoipID(push.getGroupId());
                                 }
                                
                                List<GroupMember> groupMembers = new ArrayList<GroupMember>();
                                List<Long> groupMemberIds = new ArrayList<Long>();
                                for (GroupProto.User user : push.getUserList()) {
                                    GroupMember groupMember = new GroupMember();
                                    groupMember.setGroupId(push.getGroupId());
                                    groupMember.setVoipID(user.getVuid());
                                    groupMember.setPhoneNumber(user.getPhonenum());
                                    groupMember.setAvatarUrl(user.getIcon());
                                    
                                    groupMembers.add(groupMember);
                                    groupMemberIds.add(user.getVuid());
                                }
                                // Deletes local member rows that are absent from this push before
                                // the new rows are bulk-inserted, so members removed on the server
                                // also disappear locally.
                                syncGroupMemberWithServer(groupMemberIds, push.getGroupId());
                                int count = 0;
                                String gName = "";
                                // With more than one member, the name joins the display names of
                                // up to three members other than the current account. count rises
                                // for each such member even when its name is empty, so members
                                // self, Ann, one with no name, Cy and Dee give Ann,Cy. Otherwise
                                // the default name from resources is used.
                                if(push.getUserCount()>1){
                                    for (User user : groupMembers) {
                                        if(user.getVoipID() == VTAccountManager.getInstance().getVoipIdAsLong()){
                                            continue;
                                        }
                                        String name = user.getDisplayName();
                                        if (!TextUtils.isEmpty(name)) {
                                            gName += name;
                                            gName += ",";
                                        }
                                        if (++count == 3) {
                                            break;
                                        }
                                    }
                                    // Drops the trailing comma left by the loop; an empty result
                                    // stays empty.
                                    if (gName.length() > 0) {
                                        gName = gName.substring(0, gName.length() - 1);
                                    }
                                }else{
                                    gName = GlobalData.app().getString(R.string.group_default_name);
                                }
                                group.setBuddyType(1);
                                group.setDefaultGroupName(gName);
                                group.setName(push.getGroupName());
                                group.setGroupCapacity(push.getGroupCapacity());
                                group.setGroupMemberCount(push.getUserCount());
                                group.setGroupMemberVuidList(groupMemberIds);
                                group.setAdminVuid(push.getAdminVuid());
                                // Unlike in the update branch, an out-of-range colour is only
                                // logged, leaving a stored group's colour or a new group's default
                                // in place.
                                if(push.getBgcolor() > 0 
                                        && push.getBgcolor() <= Constants.MAX_BG_COLOR_NUM){
                                    group.setGroupColor((int)push.getBgcolor()); 
                                }else{
                                    VoipLog.d("cardcolor", "push.getBgcolor() = " + push.getBgcolor() + " error ");
                                }
                                // Rows are stored only for a group whose id passes isValidVoipID,
                                // yet the acknowledgement below is sent either way.
                                if(group.isValidVoipID()){
                                    GroupDao.getInstance().insert(group);
                                    GroupMemberDao.getInstance().bulkInsert(groupMembers);
                               
                                }
                                // Acknowledges with the push's lastUpdateTime; this runs on the
                                // worker, so the blocking send does not hold up the caller of
                                // processPacketData.
                                sendPushAck(group.getVoipID(), push.getLastUpdateTime());
                            }
                        });
                       
                    } catch (InvalidProtocolBufferException e) {
                        VoipLog.e(e);
                    } catch (IllegalArgumentException e) {
                        VoipLog.e(e);
                    }
                }
            }
        }
        return bret;
    }

    /**
     * Only deletes: each locally stored member whose voip id is missing from the server list is
     * removed, and members new on the server are added by the caller's bulkInsert. Because of
     * List.contains, the cost grows with the local count times the server count.
     */
    private void syncGroupMemberWithServer(List<Long> serverGroupMemberIds, Long groupId){
        List<GroupMember> localGroupMembers = GroupMemberDao.getInstance().getGroupMembersFromGroup(groupId);
        // remove any member not on server
        for (GroupMember localGroupMember : localGroupMembers) {
            if(!serverGroupMemberIds.contains(localGroupMember.getVoipID())){
                GroupMemberDao.getInstance().deleteGroupMember(localGroupMember);
            }
        }
    }
    /**
     * Builds a PushAckRequest from the push's update time, the current account's voip id and the
     * group id, then sends it as voip.group.pushack with a 30 * 1000 timeout; the result of the
     * send is not checked.
     */
    private void sendPushAck(long groupid , long lastupdateTime) {
        GroupProto.PushAckRequest.Builder requestProto = GroupProto.PushAckRequest
                .newBuilder();
        requestProto.setLastUpdateTime(lastupdateTime)
                .setFromVuid(VTAccountManager.getInstance().getVoipIdAsLong())
                .setGroupId(groupid);
        PacketData mPacketData = new PacketData();
        mPacketData.setCommand("voip.group.pushack");
        mPacketData.setData(requestProto.build().toByteArray());
        MiLinkClientAdapter.getsInstance()
                .sendSync(mPacketData, 30 * 1000);
    }

}
