/*
 * Connects a metadata fetch to the owner. A downloaded result goes to showTrackInfo together with
 * the item it was fetched for.
 */
package com.selratia.ensay;

/**
 * Forwards fetched metadata to the owner. A bad status page or none keeps the stream URL in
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
    	case MetadataFetchTask.ERROR_BAD_STATUS:
    	case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
    		owner.lastBadHtml = url;
    		break;
    	// Any other error code records nothing, so lastBadHtml keeps its previous URL.
    	default:
    		break;
    	}
    }

}
