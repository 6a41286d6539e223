package com.selratia.ensay;

/*package*/ final class Audio553966_TrackInfoResultListener
	implements MetadataFetchTask.ResultListener
{
	final Audio553966 Audio553966_this;

	final AudioItem AudioItem;
	
	/*package*/ Audio553966_TrackInfoResultListener
		( final Audio553966 pAudio553966_this
		, final AudioItem pAudioItem
		)
	{
		super();
		Audio553966_this = pAudio553966_this;
		AudioItem = pAudioItem;
	}
			
	@Override
	public final void onResult
		( final DownloadResult result
		)
	{
		Audio553966_this.showTrackInfo(AudioItem, result);
	}

	@Override
	public final void onError
		( final String pHtml
		, final int message
		)
	{
		// Only codes -1 and -3 keep the returned HTML in lastBadHtml. All other status codes are
		// ignored.
		if (message == -1 || message == -3)
		{
			Audio553966_this.lastBadHtml = pHtml;
		}
	}
}
