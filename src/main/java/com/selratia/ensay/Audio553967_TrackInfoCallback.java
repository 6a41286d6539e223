package com.selratia.ensay;

final class Audio553967_TrackInfoCallback implements TrackInfoListener {
	final Audio553967 this$0;
	final AudioItem val$item;

	Audio553967_TrackInfoCallback(Audio553967 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Every track info field is overwritten, with empty strings when trackInfo is null, so
		// nothing from the previous item remains.
		this$0.removeDialog(3);
		this$0.stopTrackInfoLookup();
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared, whether or not trackInfo was found.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.applyTrackInfoFields();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		// Shown only after all fields are set.
		this$0.showDialog(2);
	}
}
