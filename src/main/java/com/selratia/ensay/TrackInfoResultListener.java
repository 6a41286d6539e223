/*
 * Passes metadata-fetch outcomes for one AudioItem to the owning activity.
 */
package com.selratia.ensay;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    private final Audio553963 owner;
    private final AudioItem item;

    TrackInfoResultListener(Audio553963 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only bad-status and missing-status-page errors record the failing URL in lastBadHtml;
        // other error codes are ignored.
        if(errorCode != MetadataFetchTask.ERROR_BAD_STATUS && errorCode != MetadataFetchTask.ERROR_NO_STATUS_PAGE) return;
        this.owner.lastBadHtml = url;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // A successful download is handed to showTrackInfo with the item it was fetched for.
        this.owner.showTrackInfo(this.item, result);
    }
}
