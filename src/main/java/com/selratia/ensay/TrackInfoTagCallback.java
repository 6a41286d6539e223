/*
 * Fills the screen's track-info fields for one playlist item from a tag lookup and then opens
 * dialog 2. It writes the activity's fields directly, so it relies on the main-thread delivery
 * that TrackInfoListener promises.
 */
package com.selratia.ensay;

final class TrackInfoTagCallback implements TrackInfoListener
{
    final Audio553965 activity;
    final AudioItem item;

    TrackInfoTagCallback(Audio553965 parent, AudioItem item)
    {
        activity = parent;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is closed and the backup cancelled so the fallback does not show the info a
        // second time.
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        // The title always comes from the playlist item; a title read from the tags is never used
        // here.
        activity.trackInfoTitle = item.title;
        // With no lookup result the fields are cleared rather than left from an earlier track.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // A tag lookup has no value for this field, so it is always blanked.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfoFields();
        activity.showingTrackInfo = true;
        // All fields and showingTrackInfo are set before the previous dialog is removed and dialog
        // 2 is shown, so both see this item's values.
        activity.removeTrackInfoDialog();
        activity.showDialog(2);
    }
}
