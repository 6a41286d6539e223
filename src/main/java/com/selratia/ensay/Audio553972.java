package com.selratia.ensay;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so row taps and long presses arrive in onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio553972 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is where
     * this class uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Looked up in onCreate without a null check and read through getAdapter() by many callbacks,
     * so the layout must provide R.id.recycler before any service connection or broadcast arrives.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaylistState can read the first fully visible row and refreshPlaylistView can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Toolbar background colour from onToolbarSwatchReady, painted onto the music controls strip.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether an incoming
     * now-playing text may replace it.
     */
    private String statusText;
    /**
     * Found lazily; playTrack and onStop set it back to null so the next setTrackTitle looks it up
     * again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Re-found on every updatePlaybackUi call and set to null in onStop, which is what ends the
     * progressUpdater loop.
     */
    private SeekBar seekBar;
    /**
     * Play and pause share one place: when both exist, updatePlayPauseButtons makes exactly one of
     * them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a
     * WRITE_SETTINGS or storage permission answer; -1 in both means nothing is pending. Each exit
     * of the permission flow resets both together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Taken from the binder when the playback service connects and dropped in onDestroy; most
     * actions do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Refreshed from the player preference each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the instance the playlist manager hands over after a load
     * or expand.
     */
    private Playlist playlist;
    /**
     * Local broadcasts stay inside this process; all four receivers are registered through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set when the cache service connects. While it is null, the cache menu entries fall back to
     * starting the service with an intent.
     */
    private AudioCacheService cacheService;
    private CacheRequest cacheBinding;
    /**
     * True from a successful bindService in onStart until onStop unbinds; it keeps onStart from
     * binding twice.
     */
    private boolean cacheServiceBound;

    /**
     * The item whose info is being fetched for the loading dialog; saved as GettingTrackInfo so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch, cancelled when the loading dialog is cancelled and in onDestroy.
     */
    ProgressTask infoTask;
    /**
     * Set when the refresh animation is wanted before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once it has the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for playlists the manager
     * loads or expands.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist the manager service expands, rather than
     * one built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are ready.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over its non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
     * it belongs to the current dialog instance.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; it gates both the
     * filling of dialog 2 and the saving of its scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * These fields are the info dialog's contents. They survive recreation through the saved
     * state, so onPrepareDialog can refill a dialog that is shown again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view, restored after layout in
     * onPrepareDialog and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * A stream uri that isNewHtml rejects, so the metadata fetch for it is skipped. Declared
     * volatile, so a write from any thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * The refresh menu item, or null when the menu is not yet built or the item was removed;
     * startRefreshAnimation and stopRefreshAnimation act on it.
     */
    private MenuItem refreshMenuItem;

    /**
     * A single reused Toast, so a new shuffle or repeat message replaces the previous one instead
     * of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity, the main thread; track info results are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * At most one sync task is kept: the cache receiver cancels the previous one before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Runs on a background thread and brings each playlist item's cache record in line with the
     * files on disk and with the playback service's state, then redraws the rows on the main
     * thread if any record changed. It writes only through cache service calls and reads the
     * activity's fields directly.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Must be set before execute; the receiver assigns it right after construction.
         */
        Audio553972 activity;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            // Stays false unless some cache record is changed; the result decides whether
            // onPostExecute redraws the rows.
            boolean needsRefresh = false;
            // With no playlist or no bound cache service there is nothing to check, and false is
            // returned.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // With caching turned off, no downloaded file counts as usable, so each downloaded
                // record met below is cleared.
                boolean itemsAreCacheable = CacheSettings.isEnabled();
                // Read once before the loop; with auto download on, queued items are sent to
                // download.
                boolean queuedItemsAreDownloaded = CacheSettings.isAutoDownloadEnabled();
                // With a playback service the loop also mirrors playing, streaming and paused
                // states; the else branch only checks files.
                if (activity.audioService != null)
                {
                    // Only when the service holds this same playlist can one of these items be the
                    // service's current item.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                    // AudioItem.empty() is used instead of null when the service plays another
                    // playlist, so matches below always receives an item.
                    AudioItem currentItem = (playingThisPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Checked for each item so that cancel(true) from onStop or from a newer
                        // cache broadcast ends the pass early; records already changed stay
                        // changed.
                        if (isCancelled())
                        {
                            break;
                        }

                        // Null items are skipped entirely.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Only items the cache service reports as downloaded are checked
                            // against disk and against stale states.
                            if (activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Flag set: the record is kept only if caching is on and its file
                                // name is non-empty and names an existing file under the cache
                                // path. For example, a cached file deleted outside the app makes
                                // canLoadFromCache false, so the flag is cleared and the rows are
                                // redrawn.
                                if (cacheItem.downloaded)
                                {
                                    boolean canLoadFromCache = false;
                                    if (itemsAreCacheable)
                                    {
                                        canLoadFromCache = ((activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists()));
                                    }
                                    if (!canLoadFromCache)
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        needsRefresh = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // State DOWNLOADED but flag false: the flag is set when the
                                    // file is present, otherwise the state falls back to NONE.
                                    // needsRefresh is set in both cases.
                                    boolean canLoadFromCache = false;
                                    if (itemsAreCacheable)
                                    {
                                        canLoadFromCache = ((activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists()));
                                    }
                                    if (canLoadFromCache)
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                                // Read from the same CacheItem object fetched above, after the
                                // repairs.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when they can be cached and are
                                // not live streams.
                                if ((queuedItemsAreDownloaded) &&
                                    (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else
                                if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current item of this playlist becomes STOPPED. For example,
                                    // after the service switches to another playlist, the old
                                    // row's PLAYING mark turns STOPPED on the next pass.
                                    if ((!playingThisPlaylist) || (!isCurrentItem))
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                            // The current item is marked from the service's live state: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped service
                            // leaves the mark as it is.
                            if ((playingThisPlaylist) && (isCurrentItem))
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                        needsRefresh = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                        needsRefresh = true;
                                    }
                                }
                                else
                                if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the disk checks run; playing, queued and
                    // streaming states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean canLoadFromCache = false;
                                    if (itemsAreCacheable)
                                    {
                                        canLoadFromCache = ((activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists()));
                                    }
                                    if (!canLoadFromCache)
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        needsRefresh = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean canLoadFromCache = false;
                                    if (itemsAreCacheable)
                                    {
                                        canLoadFromCache = ((activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists()));
                                    }
                                    if (canLoadFromCache)
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needsRefresh);
        }

        @Override
        protected void onPostExecute(Boolean needsRefresh)
        {
            // AsyncTask calls onCancelled rather than onPostExecute after a cancel, so this check
            // is a second guard. This method runs on the main thread, where touching the adapter
            // is allowed.
            if (!isCancelled())
            {
                if ((needsRefresh) && (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Nothing to undo: cache changes made before the cancel are kept.
         */
        @Override
        protected void onCancelled()
        {
        }
    }

    /*
    Callback for the result from requesting permissions.
    int requestCode: The request code passed in requestPermissions(java.lang.String[], int).
    String[] permissions: The requested permissions.
    int[] grantResults: The grant results for the corresponding permissions.
    */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        // The request code equals the sound type given to requestPermissions, so 1, 2 and 3 map to
        // ringtone, notification and alarm. The track comes from pendingPermissionTrack, stored
        // before the request.
        switch (requestCode)
        {
            case 1:
                // An empty result array, which the platform gives when the request is interrupted,
                // starts nothing.
                if (grantResults.length > 0)
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0)
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0)
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Codes other than 1 to 3 go to the base activity, but the pending fields are
                // still cleared below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, so one answer ends the pending request whatever it was.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Second step of setting a sound, after WRITE_SETTINGS: checks storage write permission. type
     * is 1, 2 or 3 and trackIndex a playlist position. When permission is missing the request is
     * sent and this returns, and onRequestPermissionsResult starts the service later; with
     * permission the service starts at once.
     */
    private void setSoundWithPermissionCheck(int type, int trackIndex)
    {
        // Stored before any dialog so the dialog callbacks and onRequestPermissionsResult know
        // what to set.
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackIndex;
        if (android.support.v4.content.ContextCompat.
            checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // True when the user has already refused once; an explanation dialog comes first and
            // only its OK button sends the request.
            if (ActivityCompat.
                shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the sound type, which
                                    // onRequestPermissionsResult switches on.
                                    ActivityCompat.
                                        requestPermissions(Audio553972.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            }
            else
            {
                // Directly ask for the permission.
                ActivityCompat.
                    requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Returning here leaves the pending fields set for the permission callback.
            return;
        }
        // A type other than 1 to 3 starts nothing.
        switch (type)
        {
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Checks that the track can become the given RingtoneManager sound and starts
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
     * a long toast and returns: no mounted external storage, no playlist, an invalid index, a live
     * stream, or a ringtone on a device without telephony.
     */
    private void startSetRingtoneService(int position, int type)
    {
        // Checked before the playlist, so an unmounted card gives its own message even when the
        // track is fine.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            // An out-of-range position gives null and the could-not-get-item toast rather than an
            // exception.
            AudioItem item = (playlist.isValidIndex(position)) ?
                playlist.getItem(position) : null;
            if (item != null)
            {
                // Live streams are refused with a message naming the sound type.
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // WIFI-only tablet?
                if ((!hasTelephony()) &&
                    (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // The extras travel under fixed keys; the service's answer comes back as the
                // RINGTONE_SET or ERROR broadcast that SetRingtoneReceiver listens for.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.selratia.ensay.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.selratia.ensay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.selratia.ensay.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other value throws
     * IllegalArgumentException; callers here pass only the three types.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Takes a fetch result for item and shows it in dialog 2. The task and pending item are
     * cleared at once; the dialog work is posted to the handler so it runs on the main thread. It
     * is also called directly with an empty result when a stream's info fetch is skipped.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // Closes and discards the loading dialog (id 3) before the info dialog (id 2)
                    // is shown.
                    removeDialog(3);

                    String info;
                    // A null result, or the very object DownloadResult.empty() returns (compared
                    // with !=), gives a title-only dialog.
                    if ((result != null) && (result != DownloadResult.empty()))
                    {
                        String sep = System.getProperty("line.separator");
                        // With a song title the dialog title has the item title, a blank line and
                        // the song title; for example item title Radio One and song title Song A
                        // give Radio One, two line separators, then Song A.
                        trackInfoTitle = (result.getSongTitle().length() > 0) ?
                            item.title + sep + sep + result.getSongTitle() :
                            item.title;
                        // Five lines joined with the system line separator: online or offline from
                        // a non-zero status, current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        info = (getString((result.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + sep +
                        getString(R.string.metadata_current_listeners, result.currentListeners,
                            result.uniqueListeners) + sep +
                        getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
                        getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
                        getString(R.string.metadata_bitrate, result.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        info = "";
                    }
                    trackInfoShoutcast = info;
                    // Artist, album and year are blank on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new track starts at the top of the description.
                    trackInfoScrollY = 0;

                    // Set before showDialog(2) because onPrepareDialog fills the dialog only while
                    // this is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track info fetch: the task and the pending item are cleared.
     */
    void stopTrackInfoLookup()
    {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * Only resets the stored scroll offset, so the next preparation of dialog 2 scrolls to the
     * top.
     */
    void applyTrackInfoFields()
    {
        trackInfoScrollY = 0;
    }

    /**
     * removeDialog drops the managed instance, so the next showDialog(2) goes through
     * onCreateDialog and inflates a new trackInfoView.
     */
    void prepareTrackInfoDialog()
    {
        // The info dialog is built afresh for each track.
        removeDialog(2);
    }

    /**
     * Builds the share text for an item: title, then the non-empty artist, album and year in
     * brackets separated by commas, then the uri for remote items; with no title, the uri alone.
     * The result is always passed through the listening_to format string, even when the text is
     * empty.
     */
    private String buildNowPlayingText(AudioItem currentItem)
    {
        String nowPlaying = "";
        if (currentItem != null)
        {
            String title = currentItem.title;
            if ((title != null) &&
                (title.length() > 0))
            {
                nowPlaying = title;
                String artist = currentItem.artist;
                String album = currentItem.album;
                // The year field is read into a variable named track.
                String track = currentItem.year;

                boolean showArtist = ((artist != null) && (artist.length() > 0));
                boolean showAlbum = ((album != null) && (album.length() > 0));
                boolean showTrack = ((track != null) && (track.length() > 0));
                // For example title Intro, no artist, album Live and year empty give Intro (Live);
                // with no artist, album or year the brackets are left out.
                if ((showArtist) || (showAlbum) || (showTrack))
                {
                    // "Title (Artist, Album, Year)"
                    nowPlaying = nowPlaying + " (";
                    if (showArtist)
                    {
                        nowPlaying = nowPlaying + artist;
                        if (showAlbum)
                        {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (showTrack)
                        {
                            nowPlaying = nowPlaying + ", " + track;
                        }
                    }
                    else
                    {
                        if (showAlbum)
                        {
                            nowPlaying = nowPlaying + album;
                            if (showTrack)
                            {
                                nowPlaying = nowPlaying + ", " + track;
                            }
                        }
                        else
                        if (showTrack)
                        {
                            nowPlaying = nowPlaying + track;
                        }
                    }
                    nowPlaying = nowPlaying + ")";
                }
                // Remote items append a space and their uri, for example Intro (Live) followed by
                // the stream uri.
                if (currentItem.isRemote())
                {
                    // "Title (Artist, Album, Year) uri"
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + currentItem.uri;
                }
            }
            else
            {
                // Without a title the uri is used, and an empty or null uri leaves the text empty.
                String uri = currentItem.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    nowPlaying = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the text in statusText even when the view is missing, then shows it if
     * R.id.track_title can be found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Like setTrackTitle but without remembering the text; this view is found once and kept for
     * the activity's life.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Connection to the playback service. On connect it takes the service, syncs the controls,
     * restarts the blink for paused playback, reconciles the playlists and runs any pending
     * autoplay; on disconnect only the bound flag is cleared.
     */
    private ServiceConnection playbackServiceConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName componentName,
                IBinder binder)
            {
                // The service is read through serviceRef.get(); a null result is allowed for by
                // the checks below.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // Run before the playlist checks so the controls reflect the service's state right
                // away.
                updatePlaybackUi();
                // A paused track of this playlist shows a blinking time, the same as when a Paused
                // broadcast arrives.
                if ((audioService != null) && (isPlayingThisPlaylist()))
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                    }
                }
                // If we have a playlist already, apply it to the service
                if ((playlist != null) && (audioService != null))
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist or an empty one takes the activity's playlist,
                    // with the error count reset and auto play off.
                    if ((servicePlaylist == null) ||
                        (servicePlaylist.size() == 0))
                    {
                        // There is no playlist in the service, so we'll give it
                        // the one we have.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        // There is a playlist in the service. Check whether
                        // it is the same playlist.
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            // Same playlist in both places: the activity adopts the service's
                            // instance, so both share one current index and playback state, and
                            // the adapter is pointed at it. A different playlist in the service is
                            // left alone here.
                            playlist = servicePlaylist;
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // The AutoPlayTrack index wins over a plain autoplay request; either is
                    // cleared after one use. playTrack then gives the service the activity's
                    // playlist, even if the service held another one.
                    if (pendingAutoPlayTrack >= 0)
                    {
                        playTrack(pendingAutoPlayTrack);
                        pendingAutoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Indicators are set from the saved modes once the service is known, after
                // applyThemeColors left them inactive.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            // Only the flag is cleared; audioService still refers to the old service until
            // onDestroy or the next connect.
            @Override
            public void onServiceDisconnected(ComponentName componentName)
            {
                serviceBound = false;
            }
        };

    /**
     * Connection to the cache service, whose calls in this class are all keyed by track uri.
     */
    private ServiceConnection cacheServiceConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className,
                IBinder binder)
            {
                cacheService = (AudioCacheService)
                    ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;
                // The service is pointed at the audio_cache.dat file, then mergeAndDelete is
                // called with this activity's own cache file name.
                cacheService.setCache("audio_cache.dat");
                cacheService.mergeAndDelete("Audio553972_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // Only the flags are cleared; cacheService keeps its reference.
                cacheServiceBound = false;
                cacheBinding = null;
            }
        };

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer progressBlinker =
        new BlinkTimer(new Runnable()
        {
            // Each tick flips the current time's visibility. progressBlinkVisible starts false, so
            // the first tick hides the text and the second shows it again.
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.
                        setVisibility(progressBlinkVisible ?
                            View.VISIBLE : View.INVISIBLE);
                    progressBlinkVisible = !progressBlinkVisible;
                }
            }
        });
    private boolean progressBlinkVisible = false;

    /**
     * Empty and without a call to the base version, so leaving through the Home key causes nothing
     * here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable()
    {
        // The helper decides, from this activity and the material key, whether the parent can be
        // reached.
        return Audio553972.activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the parent classes, read from a string array resource.
        return getResources().
            getStringArray(R.array.activity_000_classes);
    }

    /**
     * True once bindService was called for the playback service, before or after it connected. It
     * stops onStart from binding again and makes onStop unbind a connection that is still pending.
     */
    private boolean serviceStartRequested = false;

    /**
     * -1 means unset; onCreate fills it with the accent colour, and share texts pass it to
     * getAppName.
     */
    int themeColor = -1;
    /**
     * Tints for active and inactive controls; both start with the same value until
     * applyThemeColors replaces them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio553972_activity_title);
    }

    /**
     * True between the playback service's connect and onStop or its disconnect.
     */
    private boolean serviceBound = false;

    /**
     * These flags decide which context menu entries are added and whether their handlers act; all
     * are true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Pins the share action to the action bar instead of removing it.
     */
    private boolean shareOnActionBar = true;

    /**
     * Builds the screen, restores saved dialog and refresh state, reads the autoplay index from
     * the intent and obtains the playlist: built in place from resource arrays when it needs no
     * expanding, or requested from the playlist manager otherwise. Services are bound in onStart,
     * not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers any receiver.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553972_activity_title);

        // The controls stub is inflated in place. With NO_ID the inflated root keeps its own id;
        // onToolbarSwatchReady later looks up R.id.music_controls and casts it to LinearLayout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        // Looked up after the stub is inflated, so buttons from the music_controls layout can be
        // found.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // No null check here: the layout must contain R.id.recycler. Fixed size tells the
        // RecyclerView that adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppUtils.getAccentColor(this);
        }

        boolean haveTrackInfo = false;
        // Restores the values onSaveInstanceState wrote, under the same keys, including the
        // LastBad7Html spelling used in both places.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running when the old instance went away.
            haveTrackInfo = (pendingInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null text is shown again; otherwise the title waits for the
            // service.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent; refreshPlaylistView or the service connection plays
            // this index once both the playlist and the service exist.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager service is busy, its broadcast brings the playlist, so nothing is built
        // or requested here.
        if (!Audio553972_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio553972_track_types, R.array.Audio553972_track_files);
            // A non-expandable playlist is built at once from the file, title, description and
            // type arrays, with the saved shuffle and repeat modes and the class name as id.
            if (!playlistExpandable)
            {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Audio553972/playlist_996974_841869_553972";
                pe = pe.addTracks(this,
                    R.array.Audio553972_track_files,
                    R.array.Audio553972_track_titles,
                    R.array.Audio553972_track_descriptions,
                    R.array.Audio553972_track_types
                );
                pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.id = getClass().getName();
                playlist = pe.build();
                refreshPlaylistView();
            }
            else
            {
                // An expandable playlist comes from the saved file through the manager, and the
                // refresh action is offered.
                needRefreshAction = true;
                // For a fresh screen with no info fetch or dialog, isRunning is true and the load
                // accepts a file up to 86400000 ms old, which is 24 hours; when an info fetch or
                // dialog is being restored, 0 is passed instead.
                boolean isRunning = (!(haveTrackInfo || showingTrackInfo));
                loadPlaylist((isRunning) ? 86400000L : 0L);
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on first creation; a recreated activity restored these flags from the
                // bundle.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio553972_track_types, R.array.Audio553972_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The animation waits for the refresh menu item if it does not exist yet.
            if (Audio553972_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 resolves the control colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * bgColor -1 means no swatch colour, and the strip keeps its background; the body text colour
     * is passed on, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int bodyTextColor)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
            if (mc != null)
            {
                mc.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Sets the active and inactive tints and applies them to the controls. textColor -1 means
     * resolve the active colour from the toolbar theme; when the theme attribute is missing, the
     * previous active colour stays. The inactive colour equals the active one unless the toolbar
     * theme gives a distinct one.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = textColor;
            }
        }
        else
        {
            this.activeColor = textColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.
            resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are tinted inactive here whatever the modes are;
        // updateShuffleIndicator and updateRepeatIndicator later show the real state.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            // These start in the inactive state
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // These start in the inactive state
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Builds dialog 3, an indeterminate loading dialog for the info fetch, and dialog 2, the track
     * info dialog. Other ids go to the base activity.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch (id)
        {
            case 3:
            {
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                // Cancelling the loading dialog cancels the fetch with interruption and discards
                // the dialog, so a later showDialog(3) builds a new one; with no task running,
                // nothing happens.
                loadingDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                result = loadingDialog;
                break;
            }

            case 2:
            {
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both end the showing state, so the dialog is not
                                // refilled and its scroll is not saved afterwards.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
                break;
            }

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the view from the trackInfo
     * fields; for dialog 3 it starts the fetch whose result ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                if ((showingTrackInfo) &&
                    (trackInfoView != null))
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title shows the track_has_no_title text.
                        textView.setText(((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0)) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    }

                    // Each section below shows its heading, separator line and text only when its
                    // value is non-empty and hides all three otherwise; views the layout lacks are
                    // skipped.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // The shoutcast section holds the listener and bitrate lines built in
                    // showTrackInfo.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll position is restored only when a description is shown,
                            // and posted so it runs after the text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
            {
                // The fetch starts each time dialog 3 is prepared, using the item stored before
                // showDialog(3).
                final AudioItem item = pendingInfoItem;
                if (item != null)
                {
                    // Live streams use the metadata fetch on the stream uri, unless isNewHtml
                    // rejects the uri; then a title-only dialog is shown at once.
                    if (item.type.isLiveStream())
                    {
                        if (!isNewHtml(item.uri))
                        {
                            showTrackInfo(item, DownloadResult.empty());
                            return;
                        }

                        pendingInfoItem = item;

                        MetadataFetchTask task = new MetadataFetchTask(new Audio553972_TrackInfoResultListener(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    pendingInfoItem = item;

                    TrackInfoListener listener = new Audio553972_TrackInfoCallback(this, item);
                    // Assets are opened as file descriptors from the app's assets, under the
                    // playlist folder when it has one. For example folder tracks and uri a.mp3
                    // open tracks/a.mp3; a null or empty folder opens a.mp3.
                    if (item.isAsset())
                    {
                        // The file is stored in our assets directory.
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder)))
                            {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, such as a compressed file; the catch then
                            // clears the fetch and posts the fallback.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio553972_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Anything neither a live stream nor an asset is passed by uri to the file
                        // fetch.
                        FileInfoTask task = new FileInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                else
                {
                    // With no item, the loading dialog is removed and an error shown.
                    if (handler != null)
                    {
                        handler.post(new Audio553972_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * showWriteSettingsDialog. Permission granted with a pending request continues to the storage
     * check; otherwise the pending request is dropped. Every result still reaches the base
     * activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if ((pendingPermissionRequest != -1) &&
                        (pendingPermissionTrack != -1))
                    {
                        setSoundWithPermissionCheck(pendingPermissionRequest,
                            pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ticks the current shuffle and repeat choice in their submenus each time the menu is shown,
     * reading the modes from preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL ticks off; any other shuffle mode ticks on.
                MenuItem modeItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any mode not listed tick the off entry.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    default:
                        // The defaults are fine
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(resId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, then keeps or removes share and refresh; refresh is stored so the
     * animation can run on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnActionBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts its animation now.
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Menu actions. handled false passes the item to the base activity as well; a false answer
     * from the base returns false, every other path returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;

            // Shuffle choices leave handled false, so the item also goes to the base activity; no
            // toast is shown since none is passed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Repeat choices need a playlist; without one the item goes to the base activity.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            // Saves the list position, then asks the manager to expand the playlist again and
            // starts the refresh animation.
            case R.id.refresh:
                savePlaylistState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Share text: the service's now-playing text when a track is loaded and the text is
            // not the no_track placeholder, with the uri of a remote item appended; otherwise the
            // current item of the local playlist; otherwise the app name.
            case R.id.share:
            {
                Intent intent;
                String subject = "";
                if ((audioService != null) &&
                    (audioService.isTrackLoaded()))
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) &&
                        (trackTitle.length() > 0) &&
                        (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        subject = getString(R.string.listening_to,
                            trackTitle);
                    }

                    AudioItem podcastItem = audioService.getCurrentItem();
                    if ((podcastItem != null) && (podcastItem.isRemote()))
                    {
                        if (subject.length() > 0)
                        {
                            subject = subject + " ";
                        }
                        subject = subject + podcastItem.uri;
                    }
                }
                else
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    subject = buildNowPlayingText(currentItem);
                }

                // An empty subject falls back to the app name wrapped in listening_to.
                if (subject.length() == 0)
                {
                    subject = getString(R.string.listening_to,
                        AppUtils.getAppName(Audio553972.this, themeColor));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                break;
            }

            // Sends the service's stop action as a start command; nothing happens before the
            // service connects.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                        Audio553972.this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; no manager at all counts
     * as telephony present.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager != null) &&
            (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
        {
            result = false;
        }
        return result;
    }

    /**
     * The menu group id encodes the action and the item id carries the playlist index, which
     * onContextItemSelected reads back. Nothing is added for a missing playlist or an invalid
     * index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int menuItemIndex)
    {
        if ((playlist == null) || (!playlist.isValidIndex(menuItemIndex)))
        {
            return;
        }
        AudioItem item = playlist.getItem(menuItemIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Group 6 opens the track info dialog; it needs a non-null item.
            menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled)
        {
            // Ringtone is offered only on devices with telephony, matching the check in
            // startSetRingtoneService.
            if (hasTelephony())
            {
                menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationSoundEnabled)
        {
            menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled)
        {
            menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches context menu actions by group id, with the playlist index taken from the item id.
     * Breaking out of the switch still returns true, so a disabled entry is consumed here; only
     * item id -1 and unknown groups reach the base.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int menuItemIndex = menuItem.getItemId();
        if (menuItemIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId())
        {
            // Sound groups 1 to 3 pass through WRITE_SETTINGS first and then the storage
            // permission in setSoundWithPermissionCheck; the group number doubles as the
            // permission request code.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermissionCheck(1, menuItemIndex);
                    }
                    else
                    {
                        showWriteSettingsDialog(1, menuItemIndex);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermissionCheck(2, menuItemIndex);
                    }
                    else
                    {
                        showWriteSettingsDialog(2, menuItemIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermissionCheck(3, menuItemIndex);
                    }
                    else
                    {
                        showWriteSettingsDialog(3, menuItemIndex);
                    }
                    return true;
                }
                break;

            case 4:
                // Shares the chosen row's text, not the current track's.
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null)
                        {
                            String subject = buildNowPlayingText(item);
                            if (subject.length() == 0)
                            {
                                subject = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // The item is stored and dialog 3 shown; onPrepareDialog then starts the fetch.
            case 6:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        pendingInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the item and plays it when done. A PLAY intent for the playback service,
            // carrying the track index, playlist id, manager prefix, title and a pending load
            // intent for the saved playlist file, is wrapped in a PendingIntent and given to the
            // cache service. Live streams and non-cacheable items are ignored.
            case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if ((item != null) &&
                        (item.isCacheable()) &&
                        (!item.type.isLiveStream()))
                    {
                        // Distinct request codes keep a new play intent from being matched to an
                        // existing PendingIntent with the same action and component, whose old
                        // extras would be kept under flags 0.
                        int requestCode = RequestCodes.next();
                        String title = item.title;
                        Intent startIntent = new Intent("com.selratia.ensay.audio.action.PLAY", null,
                            this, AudioService.class);
                        startIntent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", menuItemIndex);
                        startIntent.putExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            startIntent.putExtra("com.selratia.ensay.extra.PLAYLIST_ID", playlist.id);
                        }
                        startIntent.putExtra("com.selratia.ensay.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio553972_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                        {
                            startIntent.putExtra("com.selratia.ensay.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio553972_PlaylistManager.
                            createLoadIntent(this, "Audio553972_playlist.json");
                        PendingIntent playThisPlaylist = PendingIntent.
                            getService(this, RequestCodes.next(),
                            loadIntent, 0);
                        startIntent.putExtra(
                            "com.selratia.ensay.extra.PLAYLIST_LOAD_INTENT", playThisPlaylist);
                        PendingIntent autoPlay = PendingIntent.
                            getService(this, requestCode, startIntent, 0);
                        // getService can return null, and a toast reports it.
                        if (autoPlay != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(item.uri, false, true, autoPlay);
                            }
                            else
                            {
                                // Without a bound cache service the same request is sent as a
                                // DOWNLOAD intent with the uri, the autoplay flag and the play
                                // intent.
                                Intent cacheServiceIntent = new Intent(
                                    "com.selratia.ensay.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.selratia.ensay.extra.FROM_URI", item.uri);
                                cacheServiceIntent.putExtra("com.selratia.ensay.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.selratia.ensay.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(cacheServiceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with the same cacheable and not-live rules and the same intent
            // fallback.
            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if ((item != null) &&
                        (item.isCacheable()) &&
                        (!item.type.isLiveStream()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(item.uri);
                        }
                        else
                        {
                            Intent cacheServiceIntent = new Intent(
                                "com.selratia.ensay.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.selratia.ensay.extra.FROM_URI", item.uri);
                            cacheServiceIntent.putExtra("com.selratia.ensay.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if ((playlist != null) &&
                    (cacheService != null))
                {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Both groups play the item at this index.
            case 14:
            case 15:
                playTrack(menuItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Groups 16 and 17 act only on the service's current item of this same playlist: 16
            // sends the pause action and 17 the stop action.
            case 16:
                if ((audioService != null) &&
                    (playlist != null) &&
                    ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    (playlist.isCurrentIndex(menuItemIndex))))
                {
                    // The item to resume is part of the current playlist.
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    Intent playIntent = new Intent(audioService.getPauseAction(), null,
                        Audio553972.this, audioService.getClass());
                    startService(playIntent);
                }
                break;

            case 17:
                if ((audioService != null) &&
                    (playlist != null) &&
                    ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    (playlist.isCurrentIndex(menuItemIndex))))
                {
                    // The item to stop is part of the current playlist.
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        Audio553972.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18:
            {
                if ((audioService != null) &&
                    (playlist != null))
                {
                    // Example: with the service on index 3 of this playlist, menu index 3 takes
                    // the first branch below and menu index 5 the second.
                    boolean refresh = false;
                    // The item to stop is part of the current playlist.
                    boolean canStopAudioService = ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(menuItemIndex)));
                    // For the current track, the service is rewound to 0 as well as resetting the
                    // cached resume position. For other tracks only the resume position is reset,
                    // which requires the cache service.
                    if (canStopAudioService)
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        refresh = true;
                    }
                    else
                    if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        refresh = true;
                    }
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file for the item, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(item.uri);
                        }
                        else
                        {
                            Intent cacheServiceIntent = new Intent(
                                "com.selratia.ensay.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.selratia.ensay.extra.FROM_URI", item.uri);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * First step of setting a sound when WRITE_SETTINGS is missing: explains, then opens the
     * system screen for this package with request code 50, whose return onActivityResult handles.
     * Refusing or cancelling clears the pending request.
     */
    private void showWriteSettingsDialog(final int type, final int trackIndex)
    {
        this.pendingPermissionRequest = type;
        this.pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.
                                ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri is built from a fixed name, so it must match the
                            // application id for the screen to open on this app.
                            intent.setData(Uri.
                                parse("package:com.selratia.ensay"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; cancel
     * goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Before Android 6.0 (API 23) changing system settings has no runtime check, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Preferences file opened by name; it holds the shuffle and repeat modes under PLAYLIST_MODE
     * and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences(
            "com.selratia.ensay.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode saved under REPEAT_MODE, default OFF. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant and never returns null, so
     * the fallbacks below run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences sp = getAudioPreferences();
        if (sp != null)
        {
            result = Playlist.RepeatMode.
                valueOf(sp.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else
            if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Reads the shuffle mode saved under PLAYLIST_MODE, default SEQUENTIAL, with the same valueOf
     * rule and fallbacks as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences sp = getAudioPreferences();
        if (sp != null)
        {
            result = Playlist.ShuffleMode.
                valueOf(sp.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else
            if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's, updates the indicator, saves
     * it under PLAYLIST_MODE and shows toast when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles the local playlist; turning it off only changes the
            // mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ?
            audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if ((playlist == null) ||
                    (!servicePlaylist.hasSameTracks(playlist)))
                {
                    // The service's playlist is reshuffled only when there is no local playlist or
                    // hasSameTracks says the tracks differ.
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences sp = getAudioPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * Sets the repeat mode on the service through its setter and on the local playlist, then
     * updates the indicator, saves it under REPEAT_MODE and shows toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sp = getAudioPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                // Built once with an empty text and reused; setText then replaces the message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode show the shuffle icon tinted inactive; SHUFFLE tints it active
     * without changing the icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unlisted modes show the repeat icon tinted inactive, ONE_TRACK the repeat-one icon
     * tinted active, ALL_TRACKS the repeat icon tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(accentColor);
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is, plus the playlist's playback state and
     * current index, into this activity's own preferences.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gives the adapter the current playlist, creating the adapter the first time, scrolls to the
     * saved row and then runs any pending autoplay. Nothing happens before the RecyclerView
     * exists.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as the first three arguments.
            adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio553972
            );
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null)
        {
            // listIndex comes from savePlaylistState; 0 when nothing was saved.
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) &&
            (audioService != null))
        {
            // The pending index plays only when the service is stopped, or paused on another
            // playlist; it is cleared either way. For example, a service paused on this same
            // playlist keeps its track and the index is dropped.
            if (pendingAutoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (!isCurrent)))
                {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else
            if (autoPlayPending)
            {
                // A plain autoplay request follows the same rule with track 0.
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (!isCurrent)))
                {
                    playTrack(0);
                }
            }
            else
            {
                // No autoplay pending: nothing more to do.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's
    // current track when the playlists match.
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        // Both callers pass the playlist field itself, so matches below compares the service's
        // playlist with the new one.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                if (!servicePlaylist.matches(playlist))
                {
                    // A playlist that neither matches the service's nor is the same playlist is
                    // not handed over at all.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service playlist's index is kept when its item there is the service's
                    // current item; otherwise the current item is looked up in the new playlist,
                    // first by equality and then by uri. For example, a current item moved from
                    // index 4 to 2 is found at 2.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if ((currentTrackIndex == -1) ||
                        (!AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1)
                            {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's index as it was.
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new playlist takes the service's playback state, so rows show the same state
                // after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached for a matching or same playlist, or when the service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) &&
            (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation()
    {
        boolean wait = true;
        if (refreshMenuItem != null)
        {
            wait = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = wait;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startPlaylistExpand()
    {
        // Starts the manager's EXPAND action with the track resource ids and the playlist file
        // name, asking it to save after expanding, and starts the refresh animation; the answer
        // arrives as PLAYLIST_EXPANDED or ERROR.
        Intent expandPlaylist = new Intent(
            "com.selratia.ensay.Audio553972.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio553972_PlaylistManager.class);
        // The seed uses the same name as the one built in onCreate. It is passed through the
        // manager's static setCurrentPlaylist before the service starts.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio553972/playlist_996974_841869_553972";
        pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.id = getClass().getName();
        // The seed carries only the name, modes and id; the tracks come from the resource arrays
        // named in the extras.
        Playlist seed = pe.build();
        Audio553972_PlaylistManager.setCurrentPlaylist(seed);
        expandPlaylist.putExtra("com.selratia.ensay.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio553972_track_files);
        expandPlaylist.putExtra("com.selratia.ensay.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio553972_track_titles);
        expandPlaylist.putExtra("com.selratia.ensay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio553972_track_descriptions);
        expandPlaylist.putExtra("com.selratia.ensay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio553972_track_types);
        expandPlaylist.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", "Audio553972_playlist.json");
        expandPlaylist.putExtra("com.selratia.ensay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylist);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMilliseconds as the age
     * limit; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
     * an expand.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent loadIntent = new Intent("com.selratia.ensay.Audio553972.PlaylistManager.action.LOAD",
            null, this, Audio553972_PlaylistManager.class);
        loadIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", "Audio553972_playlist.json");
        loadIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * The playlist is handed over through the manager's static field before the service starts, so
     * it is there when the SAVE action runs.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.selratia.ensay.Audio553972.PlaylistManager.action.SAVE",
            null, this, Audio553972_PlaylistManager.class);
        saveIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", "Audio553972_playlist.json");
        Audio553972_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * False for a null uri or the one stored in lastBadHtml; with lastBadHtml null any non-null
     * uri counts as new.
     */
    private boolean isNewHtml(String uri)
    {
        return ((uri != null) &&
            (!uri.equals(lastBadHtml)));
    }

    /**
     * Marks index current in the local playlist, hands that playlist to the service and sends a
     * play command for the index. Nothing is sent while the service is not connected or the
     * adapter has no item there.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // The adapter must be a PlaylistAdapter; the item is read from it, not from the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                Audio553972.this, audioService.getClass());
            playIntent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so the next setTrackTitle finds the view again.
            trackTitleView = null;
            // After a disconnect the connection is bound again, with the play intent as the bind
            // intent.
            if (!serviceBound)
            {
                serviceStartRequested = true;
                bindService(playIntent, playbackServiceConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Transport button clicks. Play, pause and stop go to the service as commands and need it
     * connected; previous and next go to the service only when it plays this playlist and
     * otherwise move the local index; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    Audio553972.this, audioService.getClass());
                // Plays the playlist's current index, or 0 without a playlist, with player type 0.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                    Audio553972.this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    Audio553972.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else
        if (id == R.id.prev)
        {
            // For example, with the service on another playlist, previous or next moves only this
            // list's marker and redraws the rows; nothing plays.
            if (isPlayingThisPlaylist())
            {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                    Audio553972.this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                    Audio553972.this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, so the click turns shuffle off.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else
        if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch(mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Row taps play the track at once; negative positions are ignored.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            // An invalid position was selected
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private int displayRotation = -1;

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * -1 means no autoplay index; set from the AutoPlayTrack extra in onCreate.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Binds both services, registers the four local receivers when not yet registered and syncs
     * the controls. Each step is guarded by a flag or null check, so a second start before a stop
     * does not bind or register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound)
        {
            if (!serviceStartRequested)
            {
                serviceStartRequested = true;
                // The first bind uses the START action with player type 0 and creates the service
                // if needed.
                Intent intent = new Intent("com.selratia.ensay.audio.action.START", null,
                    this, AudioService.class);
                intent.putExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
                bindService(intent,
                    playbackServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound so the cache menu entries and the sync task can reach it.
        if (!cacheServiceBound)
        {
            // The flag takes bindService's return value, so a service that cannot be bound is
            // tried again on the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // State, now-playing text, position, track and error broadcasts; AudioServiceReceiver
            // drops them unless the service plays this playlist.
            IntentFilter filter = new IntentFilter(
                "com.selratia.ensay.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.ensay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.ensay.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.ensay.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.ensay.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.
                    registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selratia.ensay.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.ensay.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.
                    registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Results of the manager's LOAD, SAVE and EXPAND actions plus its errors.
            IntentFilter filter =
                new IntentFilter("com.selratia.ensay.Audio553972.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.ensay.Audio553972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.ensay.Audio553972.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.ensay.Audio553972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.ensay.Audio553972.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.
                    registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            // The rows follow the cache: each of these broadcasts starts a sync task. STATUS_CHANGE
            // is left out: the sync task's own setStatus calls send it.
            IntentFilter filter = new IntentFilter("com.selratia.ensay.AudioCache.broadcast.LOADED");
            filter.addAction("com.selratia.ensay.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.selratia.ensay.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.selratia.ensay.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.selratia.ensay.AudioCache.broadcast.DELETED");
            filter.addAction("com.selratia.ensay.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.selratia.ensay.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // While the service is not yet connected this resets the controls to no track;
        // onServiceConnected runs it again.
        updatePlaybackUi();
    }

    /**
     * Brings seek bar, times, title and buttons in line with the service. Nothing happens when the
     * layout has no seek bar.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // No service, or one playing another playlist: everything shows 0:00 and the no_track
            // title, the blink stops and the rows redraw.
            if ((audioService == null) || (!isPlayingThisPlaylist()))
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopProgressBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                String currentTime;
                if (audioService.isTrackLoaded())
                {
                    // The bar's range is the duration the service reports, in the same unit as the
                    // positions given to setProgress and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when nothing meaningful is shown, so a title set
                    // by a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int duration;
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position; the bar shows 0 and the text 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormat.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    duration = audioService.getDuration();
                    String totalTime = (duration != -1) ?
                        TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second progress loop while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener on each call. Only user drags seek, and only while the service
                // plays this playlist; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser)
                    {
                        if ((isUser) && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates position and time text once a second and reposts itself only while the service is
     * playing. A null seekBar, which onStop sets, ends the loop.
     */
    private Runnable progressUpdater =
        new Runnable()
        {
            @Override
            public void run()
            {
                if (audioService != null)
                {
                    if (seekBar == null)
                    {
                        return;
                    }
                    String currentTime;
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormat.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };

    /**
     * Shows pause only when isPlaying is true and the service plays this playlist; otherwise play.
     * For example, a service playing another playlist leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (!isPlaying)
        {
            isPlaying = false;
        }
        else
        if (!isPlayingThisPlaylist())
        {
            isPlaying = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stops the blink and leaves the time visible; does nothing until the time view has been
     * found.
     */
    private void stopProgressBlink()
    {
        if ((progressBlinker != null) &&
            (currentTimeView != null))
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the sync
     * task, stops the blink, unbinds both services, unregisters the receivers, forgets view
     * references and stops the refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio553972_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The time stops blinking with the screen; a paused playback starts it again when
        // the service connects on the next start.
        stopProgressBlink();

        // Also true while a bind is still pending; unbinding a connection that was never bound
        // would throw IllegalArgumentException.
        if (serviceBound || serviceStartRequested)
        {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Nulling seekBar ends any progressUpdater loop at its next run.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels an info fetch still in flight and drops the service reference before the base
     * teardown.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Stores the dialog, status and refresh fields under the keys onCreate reads back. The scroll
     * offset is taken from the live view only while dialog 2 is showing; otherwise the key is
     * omitted and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a fetch in progress is saved, which onCreate reads back as haveTrackInfo.
        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed: an EXPANDED status expands
     * again and a SAVED status reloads with the 24-hour limit; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio553972_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED take the handed-over playlist, set the
     * saved shuffle and repeat modes on it and push it to the service; NOT_LOADED starts an
     * expand; ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selratia.ensay.Audio553972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the same one as the old local playlist, so a service playing
                // something else keeps it.
                boolean updateService = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist hands over the manager's instance. When it returns null the
                // broadcast is ignored and the current playlist is kept.
                Playlist handoff = Audio553972_PlaylistManager.getCurrentPlaylist();
                if (handoff != null)
                {
                    playlist = handoff;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciles the current index and state with the service first; setPlaylist
                    // below repeats the hand-over when updateService is true.
                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is sent straight back to the manager's SAVE action.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();

                    if ((audioService != null) && (isPlayingThisPlaylist()))
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else
            if ("com.selratia.ensay.Audio553972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist was not found, so we need to expand the sample
                // track files.
                startPlaylistExpand();
            }
            else
            if ("com.selratia.ensay.Audio553972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.selratia.ensay.Audio553972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a load but without the save, since the expand request asked
                // the manager to save; the refresh animation stops whether or not a playlist was
                // handed over.
                boolean updateService = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist handoff = Audio553972_PlaylistManager.getCurrentPlaylist();
                if (handoff != null)
                {
                    playlist = handoff;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else
            if ("com.selratia.ensay.Audio553972.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.
                    getStringExtra("com.selratia.ensay.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.
                        valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the playback service's broadcasts in the controls. Every broadcast is dropped unless
     * the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean currentPlaylist = isPlayingThisPlaylist();
            if (!currentPlaylist)
            {
                return;
            }
            if ("com.selratia.ensay.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString =
                    intent.getStringExtra("com.selratia.ensay.extra.STATE");
                intent.getIntExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name, and a missing
                // extra throws NullPointerException.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Stopped: bar and time to zero, play button shown, blink stopped, and a real
                    // title replaced by empty text.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the pause button before sound starts and resets the
                    // position.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing: full sync, which restarts the progress loop, and the blink stops.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;

                    // Paused: play button and a blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows redraw after any state change so each row's state mark follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.selratia.ensay.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position defaults to 0 when the extra is absent; ignored while no seek bar
                    // is known.
                    int position = intent.getIntExtra(
                        "com.selratia.ensay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else
            if ("com.selratia.ensay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle =
                    intent.getStringExtra("com.selratia.ensay.extra.NOW_PLAYING_TEXT");
                // An empty or absent text shows no_track. While the service is stopped, an
                // incoming text replaces a real title with empty text; for example a stopped
                // service sending a title while Song A is shown leaves the title blank.
                if ((trackTitle != null) && (trackTitle.length() != 0))
                {
                    if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))))
                        {
                            trackTitle = "";
                        }
                    }
                }
                else
                {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            }
            else
            if ("com.selratia.ensay.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.selratia.ensay.broadcast.ERROR".equals(action))
            {
                // The error message takes the title's place; no message leaves the title as it
                // was.
                String trackTitle =
                    intent.getStringExtra("com.selratia.ensay.extra.ERROR_MESSAGE");
                if (trackTitle != null)
                {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The rows are redrawn, then the items' cache states are brought in line with the
            // cache.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            // Only the latest pass runs: the previous task is cancelled first.
            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            // Each broadcast starts a fresh task, since an AsyncTask instance can run only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio553972.this;
            cacheSyncTask.execute();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selratia.ensay.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.selratia.ensay.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
