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
		// Dialog 3 is closed first. A null trackInfo leaves artist, album and comment empty, and
		// title and path always come from AudioItem.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackComment = trackInfo.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackComment = "";
		}

		owner.trackNotes = "";
		owner.trackPath = item.description;
		owner.applyTrackInfoFields();
		owner.showingTrackInfo = true;
		// Fields are filled before prepareTrackInfoDialog and showDialog so dialog 2 shows the new
		// values.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
