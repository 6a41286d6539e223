/*
 * Answers playback settings with fixed values. getPlayerType ignores its context and always
 * returns STREAM.
 */
package com.selratia.ensay;

import android.content.Context;

/**
 * Podcast playback settings. The app has no settings screen, so remote tracks are streamed.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
