package com.mi.vtalk.business.cache;

import com.mi.vtalk.business.utils.MD5;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * The app's disk cache: com.jakewharton.disklrucache.DiskLruCache (one value per entry) under
 * keys of any text, each turned into a legal file key. A value lives in getCacheFilePath(key).
 */
public class DiskLruCache implements Closeable {

    private static final Pattern LEGAL_KEY = Pattern.compile("[a-z0-9_-]{1,64}");

    private final com.jakewharton.disklrucache.DiskLruCache mCache;

    private DiskLruCache(com.jakewharton.disklrucache.DiskLruCache cache) {
        mCache = cache;
    }

    public static DiskLruCache open(File directory, int appVersion, long maxSize) throws IOException {
        return new DiskLruCache(com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion, 1,
                maxSize));
    }

    /** The hex MD5 of the URL, a legal key for any URL or path. */
    public static String getCommonUrlDiskKey(String url) {
        return MD5.MD5_32(url);
    }

    private static String toFileKey(String key) {
        return key != null && LEGAL_KEY.matcher(key).matches() ? key : getCommonUrlDiskKey(key);
    }

    public File getDirectory() {
        return mCache.getDirectory();
    }

    /** The file holding the value of key, or null while there is none. */
    public String getCacheFilePath(String key) {
        File file = new File(getDirectory(), toFileKey(key) + ".0");
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /** null when the key has no value. */
    public Snapshot get(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = mCache.get(toFileKey(key));
        return snapshot != null ? new Snapshot(snapshot) : null;
    }

    /** null while another edit of the key is open. */
    public com.jakewharton.disklrucache.DiskLruCache.Editor edit(String key) throws IOException {
        return mCache.edit(toFileKey(key));
    }

    public void flush() throws IOException {
        mCache.flush();
    }

    @Override
    public void close() throws IOException {
        mCache.close();
    }

    /** A read of one value. */
    public static class Snapshot implements Closeable {
        private final com.jakewharton.disklrucache.DiskLruCache.Snapshot mSnapshot;

        Snapshot(com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot) {
            mSnapshot = snapshot;
        }

        @Override
        public void close() {
            mSnapshot.close();
        }
    }
}
