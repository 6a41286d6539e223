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
        // Only codes -3 and -1 keep the url on the activity; other codes are ignored.
        if ((resultCode == -3) || (resultCode == -1))
        {
            activity.lastBadHtml = url;
        }
    }
}
