/*
 * Posted after a failed track info lookup. It changes none of the owner's track info fields and
 * leaves showingTrackInfo as it was.
 */
package com.selratia.ensay;

import android.widget.Toast;

final class Audio553968_TrackInfoErrorRunnable implements Runnable
{
	final Audio553968 owner;

	Audio553968_TrackInfoErrorRunnable(Audio553968 audio553968)
	{
		owner = audio553968;
	}

	@Override
	public void run()
	{
		// Dismisses dialog 3 and shows a long toast saying track information is unavailable.
		owner.removeDialog(Audio553968.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
