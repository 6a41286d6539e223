package com.selratia.ensay;

final class Audio553971_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Audio553971 audio;
	final AudioItem item;
	
	Audio553971_TrackInfoResultListener(final Audio553971 activity, final AudioItem item) {
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult expandResult) {
		this.audio.showTrackInfo(this.item, expandResult);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 record the path. Other codes are ignored.
		if (code == -3 || code == -1) {
			this.audio.lastBadHtml = url;
		}
	}
}
