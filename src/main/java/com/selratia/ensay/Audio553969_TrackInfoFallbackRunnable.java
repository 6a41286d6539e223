/*
 * Opens the info dialog with no lookup result, using only the item's title and description. Before
 * that it closes the progress dialog, ends the lookup and drops the old info dialog.
 */
package com.selratia.ensay;

final class Audio553969_TrackInfoFallbackRunnable
	implements Runnable
{
	final Audio553969 owner;
	final AudioItem item;
	
	Audio553969_TrackInfoFallbackRunnable(final Audio553969 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

    @Override
	public final void run()
    {
		owner.removeDialog(Audio553969.DIALOG_PROGRESS);
		owner.stopTrackInfoLookup();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio553969.DIALOG_TRACK_INFO);
    }
}
