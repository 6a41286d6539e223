/*
 * Posted when a track info lookup fails. It closes the progress dialog and shows a long toast, and
 * it leaves the track info fields untouched.
 */
package com.selratia.ensay;

import android.widget.Toast;

final class Audio553969_TrackInfoErrorRunnable
	implements Runnable
{
	final Audio553969 owner;
	
	Audio553969_TrackInfoErrorRunnable(
		final Audio553969 owner
	)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
    {
        owner.removeDialog(Audio553969.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
