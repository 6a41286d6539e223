/*
 * Shows the track info dialog from the item alone. It closes DIALOG_GETTING_TRACK_INFO, stops the
 * lookup, prepares the dialog, fills and applies the fields, then shows DIALOG_TRACK_INFO.
 */
package com.selratia.ensay;

final class Audio553971_TrackInfoFallbackRunnable implements Runnable {
	final Audio553971 audio;
	final AudioItem item;

	Audio553971_TrackInfoFallbackRunnable(Audio553971 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio553971.DIALOG_GETTING_TRACK_INFO);
		
		audio.stopTrackInfoLookup();
		
		// Here prepareTrackInfoDialog runs before the fields are set, whereas the lookup callback
		// sets them first.
		audio.prepareTrackInfoDialog();
		
		// Fallback when no track info is available: only the title and description come from the
		// item, and the other fields are cleared.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoFields();
		
		audio.showingTrackInfo = true;
		audio.showDialog(Audio553971.DIALOG_TRACK_INFO);
	}
}
