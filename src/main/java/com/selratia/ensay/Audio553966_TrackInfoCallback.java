/*
 * Turns a finished track tag lookup into the owner's info dialog. onTrackInfo closes the progress
 * dialog, resets and fills the owner's track fields from the result and the stored item, then
 * prepares and shows the info dialog. Owner and item are fixed at construction, so each instance
 * serves one lookup.
 */
package com.selratia.ensay;

/*package*/ final class Audio553966_TrackInfoCallback
	implements TrackInfoListener
{
	final Audio553966 owner;

	final AudioItem item;
	
	/*package*/ Audio553966_TrackInfoCallback
		( final Audio553966 activity
		, final AudioItem item
		)
	{
		super();
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo
		( final TrackInfo trackInfo
		)
	{
		// Dialog 3 is closed first. A null trackInfo leaves artist, album and year empty, and
		// title and description always come from item.
		owner.removeDialog(Audio553966.DIALOG_GETTING_TRACK_INFO);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}

		// The stream status section is always blank on this path.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.applyTrackInfoFields();
		owner.showingTrackInfo = true;
		// Fields are filled before prepareTrackInfoDialog and showDialog so dialog 2 shows the new
		// values.
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio553966.DIALOG_TRACK_INFO);
	}
}
