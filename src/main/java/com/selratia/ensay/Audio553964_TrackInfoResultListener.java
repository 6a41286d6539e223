/*
 * Receives a stream-metadata fetch's outcome for one item. A success goes with the item to the
 * screen's showTrackInfo. A bad status or a missing status page records the URL in lastBadHtml
 * instead.
 */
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
        switch (errorCode) {
          case MetadataFetchTask.ERROR_BAD_STATUS:
          case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
              outer.lastBadHtml = url;
              break;

          // I/O errors and unknown codes leave lastBadHtml alone, so only status problems mark a
          // URL.
          case MetadataFetchTask.ERROR_IO:
          default:
              break;
        }
    }

}
