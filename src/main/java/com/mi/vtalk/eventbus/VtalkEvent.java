/*
 * Holds, as static nested classes of an abstract container, small value objects that each describe
 * one kind of app notification, from account and cache changes to battery, screen, traffic and
 * dialog requests. Each object is filled in its constructor and then read through getters or
 * public fields, while several classes have no fields at all, so their type alone is the message.
 * The classes share no state with each other. Only UpdateTrafficEvent does any work, turning a raw
 * number into a display string.
 */
package com.mi.vtalk.eventbus;

import com.mi.vtalk.business.data.UserContactInfo;
import com.mi.vtalk.business.utils.PermissionManager;

import java.util.ArrayList;

public abstract class VtalkEvent {
    
    public static class VoipAccountChangeEvent {
        /**
         * Starts at 0, but the only constructor always overwrites it with the caller's type.
         */
        private int eventType = 0;

        public VoipAccountChangeEvent(int type) {
            eventType = type;
        }

        public int getEventType() {
            return eventType;
        }
    }
    
    public static class MilinkStatusChangeEvent {
    } 
    
    public static class UploadContactSendEvent {
        private long rid;
        private ArrayList<UserContactInfo> userList;
        /**
         * Fixed at 10000 for every instance, since no constructor or setter changes it, so
         * getTimeout always returns this value.
         */
        private int timeout = 10000;
        /**
         * Compared against 1 and 2 below, so any other value makes both isAddOperation and
         * isDeleteOperation false.
         */
        private int operationType;

        public UploadContactSendEvent(long rid,
                ArrayList<UserContactInfo> userList, int operation) {
            this.rid = rid;
            this.userList = userList;
            this.operationType = operation;
        }

        public long getRid() {
            return rid;
        }

        public ArrayList<UserContactInfo> getUserList() {
            return userList;
        }

        public int getTimeout() {
            return timeout;
        }
        
        public boolean isAddOperation(){
            return operationType == 1;
        }
        
        public boolean isDeleteOperation(){
            return operationType == 2;
        }
    }
    
    public static class UserCacheChangeEvent {
        private int eventType;

        public UserCacheChangeEvent(int type) {
            eventType = type;
        }
    }
    
    public static class AvatarDataCacheChangeEvent {
        /**
         * Public and assigned straight from the constructor argument, so readers see the same list
         * object the sender passed.
         */
        public ArrayList<Long> changedAvatarList; 
        public AvatarDataCacheChangeEvent(ArrayList<Long> vuidList) {
            changedAvatarList = vuidList;
        }
    }
    
    public static class RefreshThreadListEvent {
    }
    
    public static class ClearNotificationEvent {
    }
    
    public static class GroupCacheChangeEvent {
        private int eventType;

        public GroupCacheChangeEvent(int type) {
            eventType = type;
        }

        public int getEventType() {
            return eventType;
        }
    }
    
    public static class GroupStatusQueryEvent {
        private long groupId = 0;

        public GroupStatusQueryEvent(long id) {
            groupId = id;
        }

        public long getGroupId() {
            return groupId;
        }
    }
    
    public static class GroupStatusUpdateEvent {
        private long groupId = 0;
        private long timeStamp = 0;
         
        public GroupStatusUpdateEvent(long id, long time) {
            groupId = id;
            timeStamp = time;
        }

        public long getGroupId() {
            return groupId;
        }
        
        public long getTimeStamp() {
            return timeStamp;
        }
    }
    
    public static class InvalidPacketEvent {
        private long actionTime = 0;
        
        public InvalidPacketEvent(long time) {
            actionTime = time;
        }
        
    }
    
    public static final class BatteryStateEvent {
        public int power;
        public boolean isCharge;
        
        public BatteryStateEvent(int level, boolean state) {
            power = level;
            isCharge = state;
        }
    }
    
    public static final class ScreenStateEvent {
        public int screenState;
        public ScreenStateEvent(int state) {
            this.screenState = state;
        }
    }
    
    public static final class PermissionDialogEvent {
        public PermissionManager.PermissionType type;
        public PermissionDialogEvent(PermissionManager.PermissionType type) {
            this.type = type;
        }
    }
    public static final class UpdateTrafficEvent {
        public int action;
        /**
         * Stays empty when the single-argument constructor is used; only the two-argument
         * constructor fills it.
         */
        public String traffic = "";

        public UpdateTrafficEvent(int action) {
            this.action = action;
        }

        /**
         * Builds a display string from a size counted in the unit labelled KB. At 1024 or more it
         * divides by 1024, keeps two decimals and appends MB, so 2048 gives 2.00MB and 1536 gives
         * 1.50MB. Below that it prints the float as is, so 512.5 gives 512.5KB and 100 gives
         * 100.0KB.
         */
        public UpdateTrafficEvent(int action, float traffic) {
            this.action = action;
            if (traffic >= 1024) {
                this.traffic = String.format("%.2f", traffic / 1024);
                this.traffic += "MB";
            } else {
                this.traffic = String.valueOf(traffic);
                this.traffic += "KB";
            }
        }

    }
    
    public static final class KillProcessEvent {

    }
    
    public static final class RemoteStateEvent {
        public int action;

        public RemoteStateEvent(int action) {
            this.action = action;
        }

    }
    
    public static final class SendMsgDialogEvent {
        public int type;
        public String message;
        public SendMsgDialogEvent(int type, String message) {
            this.type = type;
            this.message = message;
        }

    }
    
}
