/*
 * Keeps cache items keyed by track URI in a LinkedHashMap kept in access order, so the least
 * recently used item is evicted, and its file deleted, once the size passes the capacity. Every
 * setter goes through item, which creates a missing entry, so setting any field of an unknown key
 * adds that key. The public methods lock the map because the saver and the updater use it on their
 * own threads. statusListener hears of real state changes, and deleteListener hears of each
 * evicted file.
 */
package com.brilaRia.hamidelkasri;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by track URI, at most capacity of them, the least recently used dropped first.
 */
public class AudioCacheMap {
    public interface MapDeleteListener {
        void onDelete(String uri, String path, boolean success);
    }

    /**
     * A shared map that holds nothing.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public AudioCacheCallbacks.StatusChangeListener statusListener;
    public MapDeleteListener deleteListener;
    /**
     * In access order. The methods are synchronized: the saver and the updater use the map on
     * their own threads.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true selects access order: every get or put moves the entry to the
        // end, so the first entry is always the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each put. With capacity 2, putting a, b and c leaves size 3, so
                // a's file is deleted and a is removed; had a been read after b was added, b would
                // go instead.
                if (size() <= capacity)
                    return false;
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Deletes an evicted item's file; only an item whose file exists is reported.
     */
    private void deleteFile(CacheItem item) {
        File file = new File(item.path);
        // An empty path means no file was assigned, so nothing is deleted or reported.
        if (item.path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            if (deleteListener != null)
                deleteListener.onDelete(item.key, item.path, success);
        }
    }

    /**
     * Setting a value for an unknown key adds an item for it.
     */
    private CacheItem item(String key) {
        // This get also counts as an access and moves the item to the most recently used end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * The items of other replace this map's items of the same keys: in every caller other is the
     * map in use, so its items are the newer ones.
     */
    public synchronized void merge(AudioCacheMap other) {
        // A put of an existing key replaces the item and moves it to the end, so other's items end
        // up most recently used, in other's order; any overflow evicts this map's oldest items.
        for (CacheItem item : other.items())
            items.put(item.key, item);
    }

    /**
     * The items, least recently used first.
     */
    synchronized List<CacheItem> items() {
        // A copy, so callers can iterate it outside the lock while the map keeps changing.
        return new ArrayList<>(items.values());
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets CacheItem.empty() and is not added, so the getters never grow the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * The same key always gives the same file in getDirectory.
     */
    public String createPath(String key) {
        // A name-based UUID of the key's bytes is deterministic, so the same URI maps to the same
        // file name on every run.
        String name = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
        return new File(getDirectory(), name).getPath();
    }

    public String getTempPath(String key) {
        // The temporary file sits beside the final one, with .tmp appended to its name.
        return createPath(key) + ".tmp";
    }

    /**
     * On Android java.io.tmpdir is the app's cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public synchronized CacheItem.CacheItemState getState(String key) {
        return getItem(key).state;
    }

    /**
     * statusListener hears of the state only when it changes.
     */
    public synchronized void setState(String key, CacheItem.CacheItemState state) {
        CacheItem item = item(key);
        if (item.state != state) {
            item.state = state;
            // The listener runs while this map's lock is held.
            if (statusListener != null)
                statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setSizeAndState(String key, int size, CacheItem.CacheItemState state) {
        // Size is set first, so a listener woken by setState already sees the new size.
        setSize(key, size);
        setState(key, state);
    }
}
