/*
 * Holds one cache entry: its key, file path, size and download state. A new item starts READY with
 * an empty path, size 0 and downloaded false.
 */
package com.brilaRia.hamidelkasri;

/**
 * One entry of an AudioCacheMap: a track's URI, the file it is cached in and its download state.
 */
public class CacheItem {
    public enum CacheItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String path = "";
    public int size;
    public boolean downloaded;
    public CacheItemState state = CacheItemState.READY;

    /**
     * Package-private, so code outside this package gets an item only through empty().
     */
    CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item given for a key that has none.
     */
    public static CacheItem empty() {
        // Each call builds a new instance, so changing one returned item leaves the others alone.
        return new CacheItem("");
    }
}
