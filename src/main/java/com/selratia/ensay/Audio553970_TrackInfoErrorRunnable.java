/*
 * Posted when no item is waiting for track info: it takes down the progress dialog and tells the
 * user the lookup failed.
 */
package com.selratia.ensay;

import android.widget.Toast;

final class Audio553970_TrackInfoErrorRunnable implements Runnable {

	final Audio553970 audio;

	Audio553970_TrackInfoErrorRunnable(Audio553970 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio553970.DIALOG_GETTING_TRACK_INFO);
		// Removes dialog 3 and shows a long toast.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
