/*
 * Passes a stream metadata fetch back to the activity: a result opens the track info dialog, and
 * some failures are remembered.
 */
package com.selratia.ensay;

final class Audio553970_TrackInfoResultListener implements MetadataFetchTask.ResultListener {

	final Audio553970 audio;
	final AudioItem item;

	Audio553970_TrackInfoResultListener(Audio553970 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int status) {
		// Any other error code leaves lastBadHtml unchanged.
		if (status == MetadataFetchTask.ERROR_BAD_STATUS || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
			audio.lastBadHtml = url;
		}
	}

}
