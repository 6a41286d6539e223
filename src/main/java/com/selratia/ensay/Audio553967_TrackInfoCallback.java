/*
 * Receives the tag lookup result for one item and shows it on owner. It removes the progress
 * dialog, ends the lookup, copies the item's title and description plus any found artist, album
 * and year into owner's fields, and then has owner rebuild and show the info dialog. The item is
 * fixed at construction, so the dialog describes the item the lookup started for.
 */
package com.selratia.ensay;

final class Audio553967_TrackInfoCallback implements TrackInfoListener {
	final Audio553967 owner;
	final AudioItem item;

	Audio553967_TrackInfoCallback(Audio553967 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Every track info field is overwritten, with empty strings when trackInfo is null, so
		// nothing from the previous item remains.
		owner.removeDialog(Audio553967.DIALOG_GETTING_TRACK_INFO);
		owner.stopTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, whether or not trackInfo was found.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		// Shown only after all fields are set.
		owner.showDialog(Audio553967.DIALOG_TRACK_INFO);
	}
}
