/*
 * Bridges a MetadataFetchTask to Audio553972 for one item. onResult forwards the DownloadResult
 * with the item to showTrackInfo. onError keeps the URL in lastBadHtml only for ERROR_BAD_STATUS
 * and ERROR_NO_STATUS_PAGE.
 */
package com.selratia.ensay;

/**
 * Passes metadata results for one AudioItem to its owner. Errors only keep the URL for some
 * reasons.
 */
final class Audio553972_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio553972 owner;
    final AudioItem item;

    Audio553972_TrackInfoResultListener(Audio553972 audio553972, AudioItem audioItem) {
        super();
        owner = audio553972;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int reason) {
        switch (reason) {
        case MetadataFetchTask.ERROR_BAD_STATUS:
        case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
            owner.lastBadHtml = url;
            break;
        // ERROR_IO and any unknown reason leave lastBadHtml as it was.
        case MetadataFetchTask.ERROR_IO:
        default:
            break;
        }
    }
}
