/*
 * Listener given to a tag-reading task for one item. When the task reports back, it closes the
 * progress dialog, ends the lookup on the owning screen, and writes the item's title and
 * description plus any fetched artist, album and year into that screen's package-visible fields.
 * Only then does it reopen the info dialog.
 */
package com.selratia.ensay;

/**
 * Fills the track-info fields from the item and any fetched info, then swaps dialog 3 for dialog
 * 2.
 */
final class Audio553964_TrackInfoCallback implements TrackInfoListener {
    private final Audio553964 outer;
    private final AudioItem item;

    Audio553964_TrackInfoCallback(Audio553964 audio553964, AudioItem audioitem)
    {
        outer = audio553964;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);

        // The lookup is ended before the fields are overwritten below.
        outer.stopTrackInfoLookup();

        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank. Title and description always come
        // from the item.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here, because a tag read carries no stream status.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.applyTrackInfoFields();

        outer.showingTrackInfo = true;
        
        outer.prepareTrackInfoDialog();

        // showDialog comes last, after every field and showingTrackInfo are set, so the dialog
        // reads the new values when it opens.
        outer.showDialog(2);
    }
}
