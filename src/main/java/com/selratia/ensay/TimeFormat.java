/*
 * Turns a millisecond count into a minutes-and-seconds string for playback positions.
 */
package com.selratia.ensay;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as minutes and seconds, for example 75000 gives "1:15".
     */
    public static String format(int ms) {
        // Integer division drops the remainder, so 75999 also gives "1:15"; minutes never roll
        // into hours, so 3725000 gives "62:05".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
