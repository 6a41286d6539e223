/*
 * Runs when the track info lookup fails. It closes dialog 3 and shows the unable_to_get_track_info
 * toast for the long duration.
 */
package com.selratia.ensay;

import android.widget.Toast;

final class Audio553972_TrackInfoErrorRunnable implements Runnable {
    final Audio553972 owner;

    Audio553972_TrackInfoErrorRunnable(Audio553972 audio553972) {
        super();
        owner = audio553972;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed. No trackInfo field or showingTrackInfo changes, so earlier
        // values remain.
        owner.removeDialog(3);
        // The owner serves as the toast's Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
