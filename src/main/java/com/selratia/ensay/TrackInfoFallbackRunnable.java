/*
 * Shows the track-info dialog with only the item's title and description, blanking artist, album,
 * year and Shoutcast, after closing the progress dialog and stopping the lookup.
 */
package com.selratia.ensay;

final class TrackInfoFallbackRunnable implements Runnable {
    private final Audio553963 owner;
    private final AudioItem item;

    TrackInfoFallbackRunnable(Audio553963 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    public final void run() {
        this.owner.removeDialog(Audio553963.PROGRESS_DIALOG_TRACK_INFO);
        this.owner.stopTrackInfoLookup();
        // Here the dialog is prepared before the fields are set and applied, unlike in
        // TrackInfoCallback.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.applyTrackInfoFields();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio553963.TRACK_INFO_DIALOG);
    }
}
