package com.selratia.ensay;

/*package*/ final class Audio553966_TrackInfoResultListener
	implements MetadataFetchTask.ResultListener
{
	final Audio553966 owner;

	final AudioItem item;
	
	/*package*/ Audio553966_TrackInfoResultListener
		( final Audio553966 activity
		, final AudioItem item
		)
	{
		super();
		owner = activity;
		this.item = item;
	}
			
	@Override
	public final void onResult
		( final DownloadResult result
		)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError
		( final String url
		, final int code
		)
	{
		// Only codes -1 and -3 keep the returned HTML in lastBadHtml. All other status codes are
		// ignored.
		if (code == -1 || code == -3)
		{
			owner.lastBadHtml = url;
		}
	}
}
