/*
 * Receives a MetadataFetchTask's outcome for one item. A result goes to Audio553971.showTrackInfo
 * together with that item. A bad-status or no-status-page error records the failing URL in
 * lastBadHtml, and any other error code is dropped.
 */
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
		if (code == MetadataFetchTask.ERROR_BAD_STATUS || code == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
			this.audio.lastBadHtml = url;
		}
	}
}
