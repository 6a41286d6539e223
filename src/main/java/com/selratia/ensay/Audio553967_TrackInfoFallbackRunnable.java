/*
 * Shows a title-only info dialog for one item on owner when its tags cannot be read. The progress
 * dialog goes and the lookup ends, artist, album, year and stream fields are blanked, and the
 * dialog is shown.
 */
package com.selratia.ensay;

final class Audio553967_TrackInfoFallbackRunnable implements Runnable {
	final Audio553967 owner;
	final AudioItem item;

	Audio553967_TrackInfoFallbackRunnable(Audio553967 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio553967.DIALOG_GETTING_TRACK_INFO);
		owner.stopTrackInfoLookup();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio553967.DIALOG_TRACK_INFO);
	}
}
