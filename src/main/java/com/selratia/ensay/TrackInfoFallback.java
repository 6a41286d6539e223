/*
 * Runnable that stops the activity's track info lookup and closes its dialogs. It then fills the
 * track info fields from the AudioItem's own title and description, leaving the rest empty, and
 * shows dialog 2.
 */
package com.selratia.ensay;

final class TrackInfoFallback implements Runnable
{
    final Audio553965 activity;
    final AudioItem item;

    TrackInfoFallback(Audio553965 parent, AudioItem item)
    {
        activity = parent;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.removeTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // All fields are assigned before this call so it applies the new values, and
        // showingTrackInfo is set before dialog 2 opens.
        activity.applyTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
