/*
 * Turns the embedded tags read for one item into the track info dialog. It takes down the progress
 * dialog, ends the lookup, fills the activity's track info fields, then shows the dialog.
 */
package com.selratia.ensay;

final class Audio553970_TrackInfoCallback implements TrackInfoListener {

	final Audio553970 audio;
	final AudioItem item;

	Audio553970_TrackInfoCallback(Audio553970 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(Audio553970.DIALOG_GETTING_TRACK_INFO);
		audio.cancelFetchTrackInfo();

		audio.trackInfoTitle = item.title;

		// A null result still opens the dialog, showing only the item's title and description.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.applyTrackInfoFields();

		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		// Dialog 3 is removed before dialog 2 is shown, with the fields already filled in.
		audio.showDialog(Audio553970.DIALOG_TRACK_INFO);
	}

}
