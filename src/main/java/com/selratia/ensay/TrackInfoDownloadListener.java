package com.selratia.ensay;

final class TrackInfoResultListener implements Downloader.ResultListener
{
    final Audio553965 activity;
    final AudioItem item;

    TrackInfoResultListener(Audio553965 parent, AudioItem item)
    {
        this.activity = parent;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onResponse(String html, int resultCode)
    {
        // Only codes -3 and -1 keep the page on the activity; other codes are ignored.
        if ((resultCode == -3) || (resultCode == -1))
        {
            activity.lastBadHtml = html;
        }
    }
}
