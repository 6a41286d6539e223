/*
 * Shows the track info dialog for an item using only the item's own data. It removes dialog 3,
 * stops the lookup, prepares the dialog, sets and applies the fields, sets showingTrackInfo, then
 * shows dialog 2.
 */
package com.selratia.ensay;

final class Audio553972_TrackInfoFallbackRunnable implements Runnable {
    final Audio553972 owner;
    final AudioItem item;

    Audio553972_TrackInfoFallbackRunnable(Audio553972 audio553972, AudioItem audioItem) {
        super();
        owner = audio553972;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.prepareTrackInfoDialog();
        // Fallback with only the item's title and description. Every other field is blanked, and
        // prepareTrackInfoDialog runs before the fields are set.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoFields();
        // showingTrackInfo is set before showDialog(2), so it is already true when the dialog
        // appears.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
