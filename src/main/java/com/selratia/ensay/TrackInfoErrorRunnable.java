/*
 * Closes the track-info progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.selratia.ensay;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio553963 owner;

    TrackInfoErrorRunnable(Audio553963 activity) {
        this.owner = activity;
    }

    public final void run() {
        this.owner.removeDialog(Audio553963.PROGRESS_DIALOG_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
