package com.selratia.ensay;

/**
 * Track-metadata callback for one item.
 */
final class Audio553964_TrackInfoResultListener implements
        MetadataFetchTask.ResultListener {
    private final Audio553964 outer;
    private final AudioItem item;

    Audio553964_TrackInfoResultListener(Audio553964 audio553964, AudioItem audioitem)
    {
        outer = audio553964;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 keep the returned html in lastBadHtml; -2 and any other code are
        // ignored.
        switch (errorCode) {
          case -3: 
          case -1: 
              outer.lastBadHtml = url;
              break;

          case -2:
          default:
              break;
        }
    }

}
