/*
 * Immutable holder for four text tags of a track, read from a MediaMetadataRetriever.
 */
package com.selratia.ensay;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track; a tag the file lacks is null.
 */
public final class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The tags of the retriever's data source.
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        // The caller must set the retriever's data source first; from only reads the four tags and
        // neither releases the retriever nor changes its source.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
