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
        // Only error codes -3 and -1 store the url. Any other code is ignored.
        if(errorCode != -3) if(errorCode != -1) return;
        this.owner.lastBadHtml = url;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }
}
