package com.selratia.ensay;

/*package*/ final class Audio553966_TrackInfoFallbackRunnable
	implements Runnable
{
	final Audio553966 Audio553966_this;
	
	final AudioItem AudioItem;

	/*package*/ Audio553966_TrackInfoFallbackRunnable
		( final Audio553966 pAudio553966_this
		, final AudioItem pAudioItem
		)
	{
		super();
		Audio553966_this = pAudio553966_this;
		AudioItem = pAudioItem;
	}
	
	@Override
	public final void run()
	{
		// This opens dialog 2 with only the title and path from AudioItem. Artist, album, comment
		// and notes are always empty.
		Audio553966_this.removeDialog(3);
		Audio553966_this.resetTrackInfo();
		Audio553966_this.prepareTrackInfoDialog();
		Audio553966_this.trackTitle = AudioItem.title;
		Audio553966_this.trackArtist = "";
		Audio553966_this.trackAlbum = "";
		Audio553966_this.trackComment = "";
		Audio553966_this.trackNotes = "";
		Audio553966_this.trackPath = AudioItem.description;
		Audio553966_this.updateTrackInfoViews();
		Audio553966_this.showingTrackInfo = true;
		Audio553966_this.showDialog(2);
	}
}
