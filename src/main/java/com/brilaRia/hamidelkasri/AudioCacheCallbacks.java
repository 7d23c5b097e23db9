/*
 * Declares the listener that AudioCacheMap.setState calls with an item's key and new state
 * whenever that state actually changes.
 */
package com.brilaRia.hamidelkasri;

/**
 * Callbacks of the audio cache.
 */
public interface AudioCacheCallbacks {
    /**
     * Told of each change of an item's state, with the item's key.
     */
    interface StatusChangeListener {
        void onStatusChanged(String key, CacheItem.CacheItemState status);
    }
}
