/*
 * Holds one parsed server status as final fields, with the song title behind a getter. EMPTY has
 * status and every count at zero and an empty title, so by the status rule it reads as a stream
 * that is down.
 */
package com.selratia.ensay;

/**
 * A SHOUTcast server's status line: listeners, stream status, bitrate and the song playing.
 */
public final class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is up. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * Package-private, so instances are made only inside this package; the values are stored as
     * given, with no range checks.
     */
    DownloadResult(int status, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The result of a fetch that gave none; always the same instance.
     */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * The song playing, "" when the server names none.
     */
    public String getSongTitle() {
        return this.songTitle;
    }
}
