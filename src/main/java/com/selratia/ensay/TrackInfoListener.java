/*
 * Callback for handing the tags read from a track back to a screen.
 */
package com.selratia.ensay;

/**
 * Receives a track's tags on the main thread; info is null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
