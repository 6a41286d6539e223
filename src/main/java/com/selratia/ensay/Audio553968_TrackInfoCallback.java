/*
 * Turns a tag lookup result into the owner's track info dialog. It closes the progress dialog,
 * ends the lookup, fills the owner's fields from the item and the result, and then shows the info
 * dialog.
 */
package com.selratia.ensay;

/**
 * Shows the track information dialog once the track info lookup has finished.
 */
final class Audio553968_TrackInfoCallback implements TrackInfoListener
{
	final Audio553968 owner;
	final AudioItem item;

	Audio553968_TrackInfoCallback(Audio553968 audio553968, AudioItem audioItem)
	{
		owner = audio553968;
		item = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(Audio553968.DIALOG_GETTING_TRACK_INFO);
		owner.stopTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		// A null lookup result clears artist, album and year. The dialog then shows only the
		// item's own title and description, never values left from an earlier track.
		if(info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// A tag lookup carries no stream status, so that section is always empty here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio553968.DIALOG_TRACK_INFO);
	}
}
