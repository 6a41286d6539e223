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
        // Reasons -3 and -1 store the html in lastBadHtml. For -2 and any other value the previous
        // lastBadHtml stays.
        switch (reason) {
        case -3:
        case -1:
            owner.lastBadHtml = url;
            break;
        case -2:
        default:
            break;
        }
    }
}
