/*
 * Turns a tag lookup result into the owner's info dialog. The progress dialog is closed and the
 * lookup ended, then the owner's fields are filled from the item and the result, and the info
 * dialog is shown.
 */
package com.selratia.ensay;

final class Audio553969_TrackInfoCallback
	implements TrackInfoListener
{
	final Audio553969 owner;
	final AudioItem item;
	
	Audio553969_TrackInfoCallback(
		final Audio553969 owner
	,	final AudioItem item
	)
	{
		this.owner = owner;
		this.item = item;
	}

    /**
     * Fills the owner's track info fields before showing dialog 2, so the dialog shows them. A
     * null track leaves artist, album and year empty.
     */
    @Override
	public final void onTrackInfo(final TrackInfo track)
    {
		owner.removeDialog(Audio553969.DIALOG_PROGRESS);
		owner.stopTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		if(track!=null)
		{
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		}
		else
		{
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		}
		// A tag lookup has no stream status, so that section stays empty.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio553969.DIALOG_TRACK_INFO);
    }

}
