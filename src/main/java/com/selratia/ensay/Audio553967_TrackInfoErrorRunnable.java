package com.selratia.ensay;

import android.widget.Toast;

final class Audio553967_TrackInfoErrorRunnable implements Runnable {
	final Audio553967 owner;

	Audio553967_TrackInfoErrorRunnable(Audio553967 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Removes dialog 3 before the toast; 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
