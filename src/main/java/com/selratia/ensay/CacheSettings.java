/*
 * Both switches always return true, so every check of them passes and caching and automatic
 * downloads are on for the whole run.
 */
package com.selratia.ensay;

/**
 * The audio cache's switches. Nothing changes them while the app runs.
 */
public final class CacheSettings {

    /** Tracks may be downloaded and deleted, and the downloaded ones are kept. */
    public static boolean isEnabled() {
        return true;
    }

    /** Queued downloads start on their own. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
