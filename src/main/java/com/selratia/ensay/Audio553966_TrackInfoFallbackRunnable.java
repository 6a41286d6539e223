/*
 * Runnable that shows the owner's info dialog with no fetched metadata. Unlike
 * Audio553966_TrackInfoCallback, it runs prepareTrackInfoDialog before setting the fields, and it
 * holds the owner and item so it can be posted and run later.
 */
package com.selratia.ensay;

/*package*/ final class Audio553966_TrackInfoFallbackRunnable
	implements Runnable
{
	final Audio553966 owner;
	
	final AudioItem item;

	/*package*/ Audio553966_TrackInfoFallbackRunnable
		( final Audio553966 activity
		, final AudioItem item
		)
	{
		super();
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// This opens dialog 2 with only the title and description from item. Artist, album, year
		// and stream status are always empty.
		owner.removeDialog(Audio553966.DIALOG_GETTING_TRACK_INFO);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.applyTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio553966.DIALOG_TRACK_INFO);
	}
}
