package com.selratia.ensay;

/*package*/ final class Audio553966_TrackInfoCallback
	implements TrackInfoListener
{
	final Audio553966 Audio553966_this;

	final AudioItem AudioItem;
	
	/*package*/ Audio553966_TrackInfoCallback
		( final Audio553966 pAudio553966_this
		, final AudioItem pAudioItem
		)
	{
		super();
		Audio553966_this = pAudio553966_this;
		AudioItem = pAudioItem;
	}
	
	@Override
	public final void onTrackInfo
		( final TrackInfo trackInfo
		)
	{
		// Dialog 3 is closed first. A null trackInfo leaves artist, album and comment empty, and
		// title and path always come from AudioItem.
		Audio553966_this.removeDialog(3);
		Audio553966_this.resetTrackInfo();
		Audio553966_this.trackTitle = AudioItem.title;
		
		if (trackInfo != null)
		{
			Audio553966_this.trackArtist = trackInfo.artist;
			Audio553966_this.trackAlbum = trackInfo.album;
			Audio553966_this.trackComment = trackInfo.year;
		}
		else
		{
			Audio553966_this.trackArtist = "";
			Audio553966_this.trackAlbum = "";
			Audio553966_this.trackComment = "";
		}

		Audio553966_this.trackNotes = "";
		Audio553966_this.trackPath = AudioItem.description;
		Audio553966_this.updateTrackInfoViews();
		Audio553966_this.showingTrackInfo = true;
		// Fields are filled before prepareTrackInfoDialog and showDialog so dialog 2 shows the new
		// values.
		Audio553966_this.prepareTrackInfoDialog();
		Audio553966_this.showDialog(2);
	}
}
