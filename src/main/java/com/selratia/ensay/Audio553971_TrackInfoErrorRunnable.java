/*
 * Runs when the track info lookup fails. It closes DIALOG_GETTING_TRACK_INFO and shows a long
 * toast, leaving the trackInfo fields and showingTrackInfo as they were.
 */
package com.selratia.ensay;

import android.widget.Toast;

final class Audio553971_TrackInfoErrorRunnable implements Runnable {
	final Audio553971 audio;

	Audio553971_TrackInfoErrorRunnable(Audio553971 activity) {
        audio = activity;
    }

	@Override
	public final void run() {
		audio.removeDialog(Audio553971.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
