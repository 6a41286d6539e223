package com.selratia.ensay;

/**
 * Forwards fetched metadata to the owner. For error codes -3 and -1 only, the message is kept in
 * lastBadHtml.
 */
final class Audio553969_TrackInfoResultListener
	implements MetadataFetchTask.ResultListener
{
	final Audio553969 owner;
	final AudioItem item;
	
	Audio553969_TrackInfoResultListener(
		final Audio553969 owner
	,	final AudioItem item
	)
	{
		this.owner = owner;
		this.item = item;
	}

    @Override
	public final void onResult(DownloadResult bytes)
    {
    	owner.showTrackInfo(item, bytes);
    }
    
    @Override
	public final void onError(final String url, final int code)
    {
    	switch(code)
    	{
    	case -3:
    	case -1:
    		owner.lastBadHtml = url;
    		break;
    	default:
    		break;
    	}
    }

}
