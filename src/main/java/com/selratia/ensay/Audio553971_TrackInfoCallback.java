/*
 * Handles the track info lookup's answer for one AudioItem in Audio553971. It closes
 * DIALOG_GETTING_TRACK_INFO, stops the lookup, fills the activity's trackInfo fields from the item
 * and the answer, applies them, then shows DIALOG_TRACK_INFO. The activity and the item are fixed
 * when the callback is made.
 */
package com.selratia.ensay;

final class Audio553971_TrackInfoCallback implements TrackInfoListener {
	final Audio553971 audio;
	final AudioItem item;

	Audio553971_TrackInfoCallback(Audio553971 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio553971.DIALOG_GETTING_TRACK_INFO);
		
		audio.stopTrackInfoLookup();
		
		audio.trackInfoTitle = item.title;
		// When no track info comes back, artist, album and year are cleared so values from an
		// earlier item are not shown.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		// Shoutcast is cleared on every answer, whatever trackInfo holds.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoFields();
		
		// The flag is set before dialog 2 is shown, so it is already true when the dialog appears.
		audio.showingTrackInfo = true;
		
		audio.prepareTrackInfoDialog();
		
		audio.showDialog(Audio553971.DIALOG_TRACK_INFO);
	}
}
