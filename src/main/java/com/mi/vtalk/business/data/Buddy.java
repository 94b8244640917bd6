/*
 * A mutable base holder for users and groups. getVoipID is the key the caches store these records
 * under, and isValidVoipID tells whether a record has an id at all.
 */
package com.mi.vtalk.business.data;

import java.io.Serializable;

/**
 * What users and groups share: a voip id (user id or group id), a name and the buddy type
 * (0 user, 1 group).
 */
public class Buddy implements Serializable {
    protected long voipID;
    protected String name;
    protected int buddyType;
    /** The call connection state reported for this member (in memory only). */
    protected int onlineStatus;

    public long getVoipID() {
        return voipID;
    }

    public String getVoipIDAsString() {
        return String.valueOf(voipID);
    }

    public void setVoipID(long voipID) {
        this.voipID = voipID;
    }

    public boolean isValidVoipID() {
        // An id of 0 or less counts as none; UserCache and AvatarDataDao skip such records by the
        // same test.
        return voipID > 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBuddyType() {
        return buddyType;
    }

    public void setBuddyType(int buddyType) {
        this.buddyType = buddyType;
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(int onlineStatus) {
        this.onlineStatus = onlineStatus;
    }
}
