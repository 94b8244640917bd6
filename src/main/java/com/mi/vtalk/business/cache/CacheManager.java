package com.mi.vtalk.business.cache;

import com.mi.vtalk.business.base.ThreadPool;

/**
 * Fills the in-memory caches (users, groups, avatar URLs) from the databases.
 */
public class CacheManager {

    private static CacheManager sInstance = new CacheManager();

    public static CacheManager getInstance() {
        return sInstance;
    }

    private CacheManager() {
    }

    /** Loads on a pool thread; each cache posts its change event when done. */
    public void loadCaches() {
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                UserCache.getInstance().loadAll();
                GroupCache.getInstance().loadAll();
                AvatarDataCache.getInstance().loadAll();
            }
        });
    }
}
