package com.mi.vtalk.business.manager;

import android.content.Context;

import com.mi.vtalk.business.cache.ImageCache;

import java.util.HashMap;

/**
 * The app's image caches, one per name, made once and shared by every ImageWorker.
 */
public class ImageCacheManager {

    /** Memory size of a cache asked for by name before the application set it up. */
    private static final int DEFAULT_MEM_SIZE = 4 * 1024 * 1024;

    private static final HashMap<String, ImageCache> sCaches = new HashMap<String, ImageCache>();

    public static synchronized ImageCache get(Context context, ImageCache.ImageCacheParams params) {
        ImageCache cache = sCaches.get(params.uniqueName);
        if (cache == null) {
            cache = new ImageCache(context.getApplicationContext(), params);
            sCaches.put(params.uniqueName, cache);
        }
        return cache;
    }

    public static synchronized ImageCache get(Context context, String name) {
        ImageCache cache = sCaches.get(name);
        if (cache == null) {
            cache = get(context, new ImageCache.ImageCacheParams(name, DEFAULT_MEM_SIZE));
        }
        return cache;
    }
}
