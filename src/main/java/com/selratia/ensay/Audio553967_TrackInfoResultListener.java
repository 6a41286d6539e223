/*
 * Bridges a metadata fetch for one item back to owner. A result goes to showTrackInfo with the
 * item captured at construction. A bad-status or missing-status-page error records the URL in
 * lastBadHtml, and other errors are ignored.
 */
package com.selratia.ensay;

final class Audio553967_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Audio553967 owner;
	final AudioItem item;

	Audio553967_TrackInfoResultListener(Audio553967 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		// Forwards the result together with the item captured at creation.
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorReason) {
		switch (errorReason) {
		case MetadataFetchTask.ERROR_BAD_STATUS:
		case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
			owner.lastBadHtml = url;
		default:
			return;
		}
	}
}
