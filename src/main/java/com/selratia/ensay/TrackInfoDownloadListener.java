/*
 * Forwards a metadata fetch's result for one playlist item to the screen. On either of the two
 * failure codes checked, it stores the failing URL in the screen's lastBadHtml field; all other
 * error codes are ignored.
 */
package com.selratia.ensay;

final class TrackInfoDownloadListener implements MetadataFetchTask.ResultListener
{
    final Audio553965 activity;
    final AudioItem item;

    TrackInfoDownloadListener(Audio553965 parent, AudioItem item)
    {
        this.activity = parent;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int resultCode)
    {
        if ((resultCode == MetadataFetchTask.ERROR_BAD_STATUS) || (resultCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE))
        {
            activity.lastBadHtml = url;
        }
    }
}
