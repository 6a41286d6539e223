/*
 * Drops the progress dialog (id 3) and shows a long toast saying the track info could not be got.
 */
package com.selratia.ensay;

import android.widget.Toast;

final class Audio553964_TrackInfoErrorRunnable implements
        Runnable {
    private final Audio553964 outer;

    Audio553964_TrackInfoErrorRunnable(Audio553964 audio553964)
    {
        outer = audio553964;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
