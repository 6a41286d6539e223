/*
 * Reports a failed track info lookup on owner: the progress dialog is removed and a long toast
 * says the info could not be got.
 */
package com.selratia.ensay;

import android.widget.Toast;

final class Audio553967_TrackInfoErrorRunnable implements Runnable {
	final Audio553967 owner;

	Audio553967_TrackInfoErrorRunnable(Audio553967 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio553967.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
