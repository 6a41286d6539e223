/*
 * Handles the track info lookup's answer for one AudioItem in Audio553972. It removes dialog 3,
 * stops the lookup, sets the trackInfo fields from the item and the answer, applies them, marks
 * showingTrackInfo and shows dialog 2. The owner and the item are fixed when the callback is made.
 */
package com.selratia.ensay;

final class Audio553972_TrackInfoCallback implements TrackInfoListener {
    final Audio553972 owner;
    final AudioItem item;

    Audio553972_TrackInfoCallback(Audio553972 audio553972, AudioItem audioItem) {
        super();
        owner = audio553972;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();

        owner.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always cleared, and the description always comes from the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // All trackInfo fields are assigned before showDialog(2) is called.
        owner.applyTrackInfoFields();
        owner.showingTrackInfo = true;
        // prepareTrackInfoDialog runs only after the fields are applied and showingTrackInfo is
        // set.
        owner.prepareTrackInfoDialog();

        owner.showDialog(2);
    }
}
