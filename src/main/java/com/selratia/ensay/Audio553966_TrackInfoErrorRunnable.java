/*
 * Runnable that reports on the owner's screen that no track info could be had. It keeps only the
 * owner, whose dialogs and context it uses when it later runs.
 */
package com.selratia.ensay;

import android.widget.Toast;

/*package*/ final class Audio553966_TrackInfoErrorRunnable
	implements Runnable
{
	final Audio553966 owner;

	/*package*/ Audio553966_TrackInfoErrorRunnable
		( final Audio553966 activity
		)
	{
		super();
		owner = activity;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is closed and a long toast is shown. No track info dialog opens.
		owner.removeDialog(Audio553966.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
