/*
 * Receives a cache entry's new state, keyed by track URI, whenever it changes.
 */
package com.selratia.ensay;

/**
 * Told of each status change of a cache entry; key is the track URI.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheState status);
}
