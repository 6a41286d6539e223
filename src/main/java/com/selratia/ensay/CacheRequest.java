/*
 * Defines the operations on the track cache, each keyed by a track URI: reading and setting an
 * entry's state, download flag and resume position, asking for its file, and starting, cancelling
 * or deleting downloads.
 */
package com.selratia.ensay;

/**
 * What clients may ask of the audio cache. Every key is a track URI.
 */
public interface CacheRequest {

    /** Sets the resume position of the track. */
    void setProgress(String key, int position);

    void setDownloaded(String key, boolean downloaded);

    void setStatus(String key, CacheItem.CacheState status);

    CacheItem getCacheItem(String key);

    /** True when the cache has an entry for the track. */
    boolean isDownloaded(String key);

    /** True when the track's file has been downloaded. */
    boolean isCached(String key);

    /** The path of the track's downloaded file. */
    String getFilePath(String key);

    boolean download(String uri);

    void cancelDownload(String uri);

    boolean deleteCache(String key);
}
