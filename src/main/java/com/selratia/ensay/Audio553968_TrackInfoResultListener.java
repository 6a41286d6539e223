/*
 * Passes a metadata fetch's outcome to the owner. A result goes to showTrackInfo with the item,
 * and a missing or bad status page records the failing URL in lastBadHtml.
 */
package com.selratia.ensay;

/**
 * Internal listener for a track information download task.
 */
final class Audio553968_TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
	final Audio553968 owner;
	final AudioItem item;

	Audio553968_TrackInfoResultListener(Audio553968 audio553968, AudioItem audioItem)
	{
		owner = audio553968;
		item = audioItem;
	}

	@Override
	public void onResult(DownloadResult downloadResult)
	{
		owner.showTrackInfo(item, downloadResult);
	}

	@Override
	public void onError(String url, int statusCode)
	{
		if(statusCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE || statusCode == MetadataFetchTask.ERROR_BAD_STATUS)
		{
			owner.lastBadHtml = url;
		}
	}
}
