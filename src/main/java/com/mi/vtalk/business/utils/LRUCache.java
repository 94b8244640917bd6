/*
 * Keeps at most a fixed number of key-value pairs and drops the least recently put (or re-put) one
 * when a put goes past the limit. Every method locks on the cache, so threads can share it, and
 * getAll gives a snapshot for walking.
 */
package com.mi.vtalk.business.utils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that keeps only its most recently used entries, up to a maximum; null values are
 * allowed (the key alone may be what counts).
 */
public class LRUCache<K, V> {

    private final LinkedHashMap<K, V> mMap;

    public LRUCache(final int maxSize) {
        // The true argument orders entries by access, so putting a key again moves it to the
        // newest end. After each put, removeEldestEntry drops the oldest entry once the size
        // exceeds maxSize: with maxSize 2, putting a, b and c leaves b and c.
        mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized void put(K key, V value) {
        mMap.put(key, value);
    }

    /** A copy of the entries, safe to walk while the cache changes. */
    public synchronized Set<Map.Entry<K, V>> getAll() {
        // The entries go into a new map first, so later puts do not change the set; the HashSet
        // keeps no order.
        return new HashSet<Map.Entry<K, V>>(new LinkedHashMap<K, V>(mMap).entrySet());
    }

    public synchronized void clear() {
        mMap.clear();
    }
}
