/*
 * Posted when an asset cannot be opened to read its tags. It ends the lookup and shows the track
 * info dialog with only the item's title and description.
 */
package com.selratia.ensay;

final class Audio553970_TrackInfoFallbackRunnable implements Runnable {

	final Audio553970 audio;
	final AudioItem item;

	Audio553970_TrackInfoFallbackRunnable(Audio553970 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio553970.DIALOG_GETTING_TRACK_INFO);
		audio.cancelFetchTrackInfo();
		// Here the dialog is reset before the fields are filled, while the callback fills them
		// first.
		audio.prepareTrackInfoDialog();
		// This clears artist, album, year and shoutcast in the same way as the callback when it
		// gets null info.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio553970.DIALOG_TRACK_INFO);
	}

}
