/*
 * Keeps an in-memory map of groups keyed by voip id in front of GroupDao. loadAll fills the map
 * from the table, lookups fall back to the table on a miss, and the onGroup* callbacks patch the
 * map. Every change to the map that these report posts a GroupCacheChangeEvent with code 5 on the
 * default EventBus. A read-through miss that fills the map posts nothing.
 */
package com.mi.vtalk.business.cache;

import com.mi.vtalk.business.database.GroupDao;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.eventbus.VtalkEvent;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Groups by group id. GroupDao keeps it in step with the table.
 */
public class GroupCache {

    private static GroupCache sInstance = new GroupCache();

    /**
     * A ConcurrentHashMap, so concurrent readers and writers need no extra lock around single gets
     * and puts.
     */
    private final ConcurrentHashMap<Long, Group> mGroups = new ConcurrentHashMap<Long, Group>();

    public static GroupCache getInstance() {
        return sInstance;
    }

    private GroupCache() {
    }

    void loadAll() {
        for (Group group : GroupDao.getInstance().getAllGroups()) {
            mGroups.put(group.getVoipID(), group);
        }
        EventBus.getDefault().post(new VtalkEvent.GroupCacheChangeEvent(5));
    }

    /** Reads the table when the group is not cached; null when it is not stored either. */
    public Group getGroupByVoipId(long groupId) {
        Group group = mGroups.get(groupId);
        if (group == null) {
            group = GroupDao.getInstance().getGroupByGroupId(groupId);
            if (group != null) {
                mGroups.put(groupId, group);
            }
        }
        return group;
    }

    public Group getGroupByVoipIdOnlyInCache(long groupId) {
        return mGroups.get(groupId);
    }

    public void onGroupUpdated(Group group) {
        mGroups.put(group.getVoipID(), group);
        EventBus.getDefault().post(new VtalkEvent.GroupCacheChangeEvent(5));
    }

    public void onGroupDeleted(long groupId) {
        // Posts only when a cached group was actually removed, so deleting an id that was never
        // cached is silent.
        if (mGroups.remove(groupId) != null) {
            EventBus.getDefault().post(new VtalkEvent.GroupCacheChangeEvent(5));
        }
    }
}
