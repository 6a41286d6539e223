/*
 * Shows the track info dialog when no tag lookup result can be had. It first closes the progress
 * dialog and ends the lookup, then fills the dialog from the item alone.
 */
package com.selratia.ensay;

final class Audio553968_TrackInfoFallbackRunnable implements Runnable
{
	final Audio553968 owner;
	final AudioItem item;

	Audio553968_TrackInfoFallbackRunnable(Audio553968 audio553968, AudioItem audioItem)
	{
		owner = audio553968;
		item = audioItem;
	}

	@Override
	public void run()
	{
		owner.removeDialog(Audio553968.DIALOG_GETTING_TRACK_INFO);
		owner.stopTrackInfoLookup();
		// The old info dialog is dropped before the fields change, so showDialog builds it again
		// from the new values.
		owner.prepareTrackInfoDialog();
		// Shows the track dialog without a lookup result. Every looked-up field is cleared, and
		// only the item's title and description are kept.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio553968.DIALOG_TRACK_INFO);
	}
}
