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
		audio.processExpansion(item, result);
	}

	@Override
	public final void onError(final String url, final int status) {
		// Only these statuses keep the HTML
		if (status == -3 || status == -1) {
			audio.lastBadHtml = url;
		}
	}

}
