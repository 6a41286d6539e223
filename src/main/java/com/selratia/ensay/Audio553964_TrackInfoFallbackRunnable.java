/*
 * Runs in place of the track-info callback when no tag data can be read. It does the same field
 * work, except that artist, album and year come from nowhere.
 */
package com.selratia.ensay;

/**
 * Shows dialog 2 with only the item's own title and description. Artist, album, year and shoutcast
 * are blank.
 */
final class Audio553964_TrackInfoFallbackRunnable implements Runnable {
    private final Audio553964 outer;
    private final AudioItem item;

    Audio553964_TrackInfoFallbackRunnable(Audio553964 audio553964, AudioItem audioitem)
    {
        outer = audio553964;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        // The lookup is ended before the fields are overwritten below.
        outer.stopTrackInfoLookup();
        
        // Unlike the callback, the old info dialog is discarded before the fields are written.
        // Both versions still set every field and the flag before showDialog(2), which is what the
        // fresh dialog reads.
        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        
        outer.applyTrackInfoFields();

        outer.showingTrackInfo = true;
        
        outer.showDialog(2);
    }

}
