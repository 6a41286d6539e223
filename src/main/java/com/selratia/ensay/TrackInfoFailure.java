/*
 * Runnable that closes dialog 3 on an Audio553965 activity and shows a long toast saying track
 * info could not be obtained.
 */
package com.selratia.ensay;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable
{
    final Audio553965 activity;

    TrackInfoFailure(Audio553965 parent)
    {
        activity = parent;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(
            activity,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
