/*
 * Holds one cached track's state as public fields that callers set directly: its CacheState,
 * whether its file is kept, the file's name and its resume position.
 */
package com.selratia.ensay;

/**
 * One entry of the audio cache index, for one track URI.
 */
public class CacheItem {

    /**
     * The names are stored in the index files and read back with valueOf.
     */
    public enum CacheState {
        /**
         * Renaming or removing a constant breaks reading index files that still hold the old name,
         * since valueOf throws on a name it does not know.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;

    /** True while the downloaded file is kept for this track. */
    public boolean downloaded;

    /** The name of the downloaded file in the cache folder; empty when there is none. */
    public String fileName = "";

    /** The resume position; AudioCacheService.setProgress resets it. */
    public int progress;

    /**
     * Returns a new instance on each call: state NONE, not downloaded, fileName "", progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
