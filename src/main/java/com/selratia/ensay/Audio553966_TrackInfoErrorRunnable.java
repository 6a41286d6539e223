package com.selratia.ensay;

import android.widget.Toast;

/*package*/ final class Audio553966_TrackInfoErrorRunnable
	implements Runnable
{
	final Audio553966 Audio553966_this;

	/*package*/ Audio553966_TrackInfoErrorRunnable
		( final Audio553966 pAudio553966_this
		)
	{
		super();
		Audio553966_this = pAudio553966_this;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is closed and a long toast is shown. No track info dialog opens.
		Audio553966_this.removeDialog(3);
		Toast.makeText(Audio553966_this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
