/*
 * Connects a metadata fetch task to the owner. Any result, empty or not, goes to showTrackInfo
 * with the stored item, while a missing or bad status page records the URL in lastBadHtml.
 */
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
		if (code == MetadataFetchTask.ERROR_NO_STATUS_PAGE || code == MetadataFetchTask.ERROR_BAD_STATUS)
		{
			owner.lastBadHtml = url;
		}
	}
}
