/*
 * Receives a track-info lookup result for one AudioItem, fills the owning activity's track-info
 * fields from that result and the item, and opens the track-info dialog.
 */
package com.selratia.ensay;

final class TrackInfoCallback implements TrackInfoListener {
    private final Audio553963 owner;
    private final AudioItem item;

    TrackInfoCallback(Audio553963 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo detail) {
        // The progress dialog is removed before the track-info dialog is shown. When detail is
        // null, the artist, album and year are left blank.
        this.owner.removeDialog(Audio553963.PROGRESS_DIALOG_TRACK_INFO);
        this.owner.stopTrackInfoLookup();
        // The title and description always come from the item, whatever the lookup returned.
        this.owner.trackInfoTitle = this.item.title;
        if(detail != null) {
            this.owner.trackInfoArtist = detail.artist;
            this.owner.trackInfoAlbum = detail.album;
            this.owner.trackInfoYear = detail.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // The Shoutcast field is cleared whether or not detail was found.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.applyTrackInfoFields();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(Audio553963.TRACK_INFO_DIALOG);
    }
}
