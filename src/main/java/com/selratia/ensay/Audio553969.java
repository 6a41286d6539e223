/*
 * Presents one fixed playlist of audio tracks as a scrolling list with player controls, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is either built at once from four parallel resource arrays or, when expandable,
 * obtained from Audio553969_PlaylistManager through load, expand and save intents; the results
 * come back as local broadcasts, and the list itself passes through that manager's static
 * current-playlist slot. Services are bound and the four broadcast receivers registered in
 * onStart, then released in onStop, so UI updates arrive only while the screen is started. Shuffle
 * and repeat modes live in a private preferences file, which loadShuffleMode and loadRepeatMode
 * treat as the source of truth. Row context menus lead to sharing, cache actions, a track-info
 * dialog filled by background tasks, and ringtone setting behind write-settings and storage
 * permission steps.
 */
package com.selratia.ensay;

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
import android.support.v4.content.ContextCompat;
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
 * Serves as click listener for every control button wired in onCreate, and as row-click and
 * context-menu listener for PlaylistAdapter, which refreshAdapter constructs with this activity in
 * all three roles.
 */
public class Audio553969 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // maximum age of the saved playlist file (one day, in milliseconds)
    private static final long PLAYLIST_SAVE_MAX_AGE = 1000 * 60 * 60 * 24;

    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by every instance of this activity; in this class only
     * isParentReachable consults it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Registered with the local broadcast manager in onStart for five service actions and dropped
     * in onStop, so it runs only while the activity is started. It updates the title, seek bar,
     * times and buttons from broadcast extras instead of polling the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped until the service is bound and holds the same playlist as
            // this activity, so playback started from another list never moves these controls; an
            // ERROR from such playback is ignored here too.
            if (!isPlayingThisPlaylist()) return;

            if ("com.selratia.ensay.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.selratia.ensay.extra.STATE");
                int playerType = intent.getIntExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is
                // missing, so the sender must put the constant's exact name in it.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // A new track is being opened: the title comes from the service, a paused
                    // blink is stopped, and the bar and time restart at zero before any
                    // POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        // show Pause, hide Play
                        updatePlayPauseButtons(true);
                        hideBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Re-reads duration, position and title from the service and schedules the
                        // one-second progress tick; the duration is only known once the track is
                        // loaded.
                        updateSeekAndText();
                        // show Pause, hide Play
                        updatePlayPauseButtons(true);
                        hideBlink();
                        break;
                    case Paused:
                        // show Play, hide Pause
                        updatePlayPauseButtons(false);
                        // blink the current time while paused
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    // onStop clears seekBar, so a Stopped broadcast that arrives after a restart
                    // but before updateSeekAndText runs finds the view again here.
                    case Stopped:
                        // reset the seek bar, show Play, hide Pause
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideBlink();
                        // The title is blanked instead of keeping the stopped track's name, but a
                        // title that already reads no_track is left alone; statusText mirrors the
                        // last setTitleText call.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    default:
                        break;
                }

                // Every state broadcast redraws all rows so the adapter can mark the current row
                // as playing, paused or stopped; recyclerView is assigned in onCreate, before
                // onStart registers this receiver.
                RecyclerView.Adapter oAdapter = recyclerView.getAdapter();
                if (oAdapter != null)
                    oAdapter.notifyDataSetChanged();
            }
            else if ("com.selratia.ensay.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum set from
                    // getDuration in updateSeekAndText, which TimeFormat.format also receives as
                    // milliseconds elsewhere in this class.
                    int seekPos = intent.getIntExtra("com.selratia.ensay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            }
            else if ("com.selratia.ensay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String sDisplay = intent.getStringExtra("com.selratia.ensay.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no_track string. Otherwise, while the
                // service is stopped and the title still shows an earlier name, the text is
                // replaced by an empty string, matching the blank title the Stopped case leaves.
                if (sDisplay == null || sDisplay.length() == 0)
                    sDisplay = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // still showing a previous title while stopped - go blank for now
                    sDisplay = "";
                }
                setTitleText(sDisplay);
            }
            else if ("com.selratia.ensay.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.selratia.ensay.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title; the next now-playing or Preparing
                // update writes over it.
                String sError = intent.getStringExtra("com.selratia.ensay.extra.ERROR_MESSAGE");
                if (sError != null) {
                    setTitleText(sError);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Listens for the two results SetRingtoneService can report after setRingtoneFromItem starts
     * it; it is registered and released together with the other receivers in onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selratia.ensay.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.selratia.ensay.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives the load, save and expand results of the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The loaded list is not carried in the intent; it is read from the manager's static
            // current playlist, the same slot that savePlaylist and expandPlaylist write before
            // they start the manager.
            if ("com.selratia.ensay.Audio553969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the list this activity showed until now. A service with no list counts
                // as using the same one, and a true flag implies audioService was non-null here.
                boolean usingSamePlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    usingSamePlaylist = true;

                // The modes stored in preferences override whatever the saved file carried, so the
                // user's last choice survives a reload.
                Playlist.RepeatMode epRepeat = loadRepeatMode();
                Playlist.ShuffleMode epShuffle = loadShuffleMode();
                Playlist loaded = Audio553969_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // restore the saved repeat and shuffle modes
                    playlist.repeatMode = epRepeat;
                    playlist.shuffleMode = epShuffle;

                    // The playlist field was assigned just above, so mergePlaylist receives the
                    // same list through both of its parameters here; it carries the service's
                    // current track and playback state over and hands the list to the service.
                    mergePlaylist(Audio553969.this, playlist);

                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Writes the merged list, with its restored modes and current index, back to
                    // the playlist file right after loading.
                    savePlaylist();

                    // persist changes into the AudioService
                    if (usingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // The list may only now have become the service's list, so the seek bar and
                    // buttons are brought up to date from the service.
                    updateSeekAndText();

                    // if we are paused, start the blink
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // A paused track is shown by a blinking current time. The blink is
                        // restarted here because the service connection may have completed before
                        // this list arrived, while isPlayingThisPlaylist was still false.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null)
                                blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.selratia.ensay.Audio553969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no saved list to hand back, so the tracks are expanded from the
                // resource arrays; expandPlaylist also shows the progress item until
                // PLAYLIST_EXPANDED or an expanding error arrives.
                expandPlaylist();
            }
            else if ("com.selratia.ensay.Audio553969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as the loaded case, but without the blink check and without
                // the save, since expandPlaylist asks the manager to save after expanding.
                boolean usingSamePlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    usingSamePlaylist = true;

                Playlist.RepeatMode epRepeat = loadRepeatMode();
                Playlist.ShuffleMode epShuffle = loadShuffleMode();
                Playlist loaded = Audio553969_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // restore the saved repeat and shuffle modes
                    playlist.repeatMode = epRepeat;
                    playlist.shuffleMode = epShuffle;

                    mergePlaylist(Audio553969.this, playlist);

                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // persist changes into the AudioService
                    if (usingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Runs whether or not a list was obtained, so the progress item shown by
                // expandPlaylist does not stay open after the manager answers.
                hideRefreshAction();
            }
            else if ("com.selratia.ensay.Audio553969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.selratia.ensay.Audio553969.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.selratia.ensay.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // The status extra must be the exact name of a PlaylistStatus constant, as
                    // valueOf throws otherwise. Only an expanding error collapses the progress
                    // item, because expansion is what shows it.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Any cache broadcast redraws the rows at once and then starts a fresh CacheSyncTask in place
     * of the previous one, so a burst of broadcasts ends with a sync that reflects the newest
     * cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows are redrawn, then the items' cache states are brought in line with the
            // cache.
            RecyclerView.Adapter oAdapter = recyclerView.getAdapter();
            if (oAdapter != null)
                oAdapter.notifyDataSetChanged();
            // cancel(true) may interrupt the old task. Its loop stops at the next isCancelled
            // check, and a cancelled AsyncTask delivers to onCancelled instead of onPostExecute,
            // so the old task does not redraw.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the playlist, the services and the list view only through this
            // field, so it has to be set before execute.
            cacheSyncTask.activity = Audio553969.this;
            cacheSyncTask.execute();
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Obtained in onCreate; onStart registers the four receivers through it, so they only get
     * broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Click handler for button clicks
     */
    @Override
    public void onClick(View v) {
        // Controls are told apart by view id, and each branch returns, so at most one action runs
        // per click.
        if (v == null)
            return;
        int nId = v.getId();

        if (nId == R.id.play) {
            // A tap before the audio service has connected does nothing.
            if (audioService == null) return;
            // The service is pointed at this activity's list before the play request, so pressing
            // play moves playback to this playlist; the service's error count restarts from zero.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Playback starts at the list's own cursor, which prev, next and row taps move; index
            // 0 is sent when there is no list.
            int playStartIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", playStartIndex);
            intent.putExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
            startService(intent);

            sendAnalyticsEvent();

            getActivityTitleForAnalytics();

            return;
        }

        else if (nId == R.id.pause) {
            if (audioService == null) return;
            // Pause and stop are sent as start requests to the service's own class, using action
            // strings the service supplies, so the service handles them in its own command path.
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return;
        }

        else if (nId == R.id.stop) {
            if (audioService == null) return;
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return;
        }

        else if (nId == R.id.prev) {
            // When the service is on this list, it picks the previous track. Otherwise only the
            // local cursor moves and the rows redraw, and nothing plays until play is pressed.
            if (isPlayingThisPlaylist()) {
                // the service skips to the previous track
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter oAdapter = recyclerView.getAdapter();
                if (oAdapter != null)
                    oAdapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        else if (nId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // the service skips to the next track
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            else if (playlist != null) {
                // MANUAL tells the playlist the move came from the user; what happens at the end
                // of the list is left to Playlist.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter oAdapter = recyclerView.getAdapter();
                if (oAdapter != null)
                    oAdapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        else if (nId == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, not the playlist field, so this button, the
            // indicator and the options menu agree with the preferences file.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }

        else if (nId == R.id.indicator_repeat) {
            // cycle OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
            Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
            // The current mode comes from preferences through loadRepeatMode. Each branch stores
            // the next mode, updates the icon and shows a toast naming it.
            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
            return;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position;
        // onContextItemSelected decodes both. Group 6 is track info, 1 to 3 are ringtone,
        // notification and alarm sounds, and 4 is share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is offered only for a row that has an item, since the
                // dialog needs the item's URI and title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs isPhoneSupported, so it is hidden on a device that
            // reports no phone radio; the notification and alarm entries depend only on their
            // flags.
            if (ringtoneMenuEnabled && isPhoneSupported())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio553969_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names come from a string-array resource, so the parent chain is configured in
        // resources rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Inflates the main layout. onCreate then looks up the controls and the list in it, so
        // those ids must exist in audio_main or in the music_controls layout inflated into it.
        setContentView(R.layout.audio_main);
    }

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Connection for the cache service, bound in onStart and released in onStop; the cache menu
     * groups and CacheSyncTask use the service only through the reference set here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // setCache runs before mergeAndDelete, so the service already has AUDIO_CACHE_FILE_0
            // as its cache file when it is handed AUDIO_CACHE_OSFILE_0.
            audioCacheService.setCache(Audio553969.AUDIO_CACHE_FILE_0);
            audioCacheService.mergeAndDelete(Audio553969.AUDIO_CACHE_OSFILE_0);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing cacheBound lets the next onStart bind again; audioCacheService keeps its
            // last value.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Task for syncing the cache state of the playlist items with the cache service
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Set by the receiver before execute; the task reads every list and service through it.
         */
        Audio553969 activity;

        /**
         * Runs off the UI thread and walks each item of the activity's playlist, reconciling the
         * cache service's entries with the files on disk and, when the audio service is bound,
         * with the live playback state. It returns a Boolean that is true if any entry was
         * changed, and does nothing when the list or the cache service is missing.
         */
        @Override
        protected Object doInBackground(Object[] items) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching switched off, every downloaded entry counts as not cached and is
                // cleared. The second flag, read from the auto-download setting, decides whether
                // queued downloads are restarted.
                boolean isAllowed = CacheSettings.isEnabled();
                boolean isWifiRequired = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCached;
                    // isPlaying here means the service holds the same playlist, not that audio is
                    // running; when it doesn't, each item is compared with AudioItem.empty().
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = (isPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        // we abort if cancelled
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String fromUrl = item.uri;
                        boolean isNowPlaying = (item.matches(nowPlaying));

                        // Only entries the cache service reports as downloaded are reconciled. An
                        // entry already flagged downloaded is cleared if its file is gone. An
                        // entry in state DOWNLOADED but not flagged is flagged when its file
                        // exists and set to NONE when it doesn't.
                        if (activity.audioCacheService.isDownloaded(fromUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUrl);
                            if (cacheItem.downloaded) {
                                // remove it if the file does not exist on disk
                                isCached = (isAllowed && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                                // For example, an entry whose file name is "track.mp3" but whose
                                // file was deleted from the cache folder gives exists() false, so
                                // it is marked not downloaded and the rows redraw once the task
                                // finishes.
                                if (!isCached) {
                                    activity.audioCacheService.setDownloaded(fromUrl, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // mark it cached, or set it to NONE if the file does not exist on disk
                                isCached = (isAllowed && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                                if (isCached)
                                    activity.audioCacheService.setDownloaded(fromUrl, true);
                                else
                                    activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            // The state checks below use the entry fetched at the top of this
                            // iteration.
                            CacheItem.CacheState ctState = cacheItem.state;
                            // Queued entries are only restarted when auto-download is on, and never
                            // for streams or non-cacheable items.
                            if (isWifiRequired && ctState == CacheItem.CacheState.QUEUED) {
                                // A queued item is restarted only if it can be cached and is not a
                                // live stream.
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            } else if (ctState == CacheItem.CacheState.PLAYING || ctState == CacheItem.CacheState.STREAMING) {
                                // An entry still marked PLAYING or STREAMING that is not the
                                // service's current track of this list is set to STOPPED. For
                                // example, after a skip from track 2 to track 3, the old entry for
                                // track 2 becomes STOPPED and track 3 is set below.
                                if (!isPlaying || !isNowPlaying) {
                                    activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // ensure that the track that is now playing has its state fixed
                        if (isPlaying && isNowPlaying) {
                            // Runs for the current track whether or not it is in the cache.
                            // Playing and streaming gives STREAMING, playing alone gives PLAYING
                            // and paused gives PAUSED; any other service state skips the item and
                            // leaves its entry untouched.
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                            }
                            else if (!activity.audioService.isPaused())
                                continue;
                            else
                                state = CacheItem.CacheState.PAUSED;
                            activity.audioCacheService.setStatus(fromUrl, state);
                            changed = true;
                        }
                    }
                }
                else {
                    // no audio service, so treat all tracks as not playing
                    int listSize = activity.playlist.size();
                    // Without a bound audio service only the disk checks run; PLAYING and
                    // STREAMING states are left as they are, because no current track is known.
                    for (int i = 0; i < listSize; i++) {
                        // we abort if cancelled
                        if (isCancelled()) break;
                        AudioItem item;
                        boolean isCached;
                        item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String fromUrl = item.uri;

                        if (activity.audioCacheService.isDownloaded(fromUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUrl);
                            if (cacheItem.downloaded) {
                                // remove it if the file does not exist on disk
                                isCached = (isAllowed && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                                if (!isCached) {
                                    activity.audioCacheService.setDownloaded(fromUrl, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // mark it cached, or set it to NONE if the file does not exist on disk
                                isCached = (isAllowed && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                                if (isCached)
                                    activity.audioCacheService.setDownloaded(fromUrl, true);
                                else
                                    activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can cast the Object result back to Boolean.
            return(new Boolean(changed));
        }

        @Override
        protected void onCancelled() {
            return;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only when an entry changed, so a sync that finds nothing to fix
            // costs no rebinding.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter oAdapter = activity.recyclerView.getAdapter();
                    if (oAdapter != null)
                        oAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Ids for the managed dialogs: created in onCreateDialog, filled in onPrepareDialog and
     * discarded with removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Inflated anew each time onCreateDialog builds the track-info dialog; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Texts and scroll offset for the track-info dialog: fillTrackInfo sets the texts,
     * onPrepareDialog reads them, and all are saved and restored across configuration changes so
     * the dialog can be refilled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // the item whose track info is being fetched
    AudioItem pendingTrackInfoItem;

    // current track info task
    ProgressTask trackInfoTask;

    // status of show track info
    boolean showingTrackInfo;

    /**
     * Compared with a live stream's URI in isNewTrackInfo; a stream whose URI matches gets no
     * metadata fetch, and its dialog opens straight away with an empty result. Volatile, so a
     * write made on another thread is visible to the read on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Fill in the track info texts for the given item and download result
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        // Builds the dialog texts for an item. A real result adds its song title under the item
        // title plus a five-line listener block. Artist, album and year are always cleared, so
        // onPrepareDialog hides those sections.
        String shoutcast = "";

        // The shared DownloadResult.empty() instance is compared by reference, so any other result
        // object counts as real.
        if (result != null && result != DownloadResult.empty()) {
            String nl = System.getProperty("line.separator");
            // For example, the item title "Radio One" with the song title "Morning Show" gives
            // "Radio One", two line separators, then "Morning Show"; an empty song title leaves
            // just "Radio One".
            trackInfoTitle =  (result.getSongTitle().length() > 0) ? item.title + nl + nl + result.getSongTitle() : item.title;

            // fill up the info
            String status = (result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            // A non-zero status reads as online. The block ends with the bitrate line, which gets
            // no trailing separator.
            shoutcast = status + nl;
            shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl;
            shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + nl;
            shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + nl;
            shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle =  item.title;
        }
        trackInfoShoutcast = shoutcast;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // The description may be null; onPrepareDialog hides the section for null or empty text.
        trackInfoDescription = item.description;
    }

    /**
     * Show the track info dialog for the given item
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The fetch state is cleared on the calling thread. The dialog work is posted to handler,
        // which was created with this activity on the UI thread, so a task callback from any
        // thread can call this method.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only when it is true; the progress dialog is removed first so it does
                    // not stay behind the result.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track info fetch: the task and the pending item are cleared.
     */
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void applyTrackInfoFields() {
        // A new dialog starts at the top instead of at a scroll offset kept for rotation.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // The info dialog is built afresh for each track.
        removeDialog(DIALOG_TRACK_INFO);
    }

    private boolean isNewTrackInfo(String sourceUrl) {
        // True for any non-null URI that differs from lastBadHtml. With nothing recorded, every
        // non-null URI counts as new; a null URI never does.
        return(sourceUrl != null) && !sourceUrl.equals(lastBadHtml);
    }

    /**
     * Common function for updating the shuffle mode UI
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL or any other mode
        // resets the drawable and tints it inactive.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = -1;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            // color with activeColor or inactiveColor depending on the setting
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Common function for setting shuffle mode and updating UI
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String sToast) {
        // The activity's list is updated and reshuffled first, then the service's list, then the
        // indicator and the stored mode, and last an optional toast; calls from the options menu
        // pass a null toast.
        if (playlist != null) {
            // if we are switching to shuffle mode, immediately reshuffle the list
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            // only reshuffle the service list if it doesn't share the activity's list
            serviceList.shuffleMode = shuffleMode;
            // With no activity list, the service's list is reshuffled whenever SHUFFLE is chosen.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameTracks(playlist) : true))
                serviceList.shuffle();
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stores the enum name, which loadShuffleMode reads back with valueOf; commit
                // writes synchronously, so menus and indicators built right after read the new
                // mode.
                ed.putString(PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }

        if (sToast != null && sToast.length() > 0)
            showToast(sToast);
    }

    /**
     * Common function for updating the repeat mode UI
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon and
        // differ in the tint applied after the switch.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = -1;
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Common function for setting repeat mode and updating UI
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String sToast) {
        // The mode goes to the service, whatever playlist it is on, and to this activity's list,
        // before the indicator and preferences are updated.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }

        if (sToast != null && sToast.length() > 0)
            showToast(sToast);
    }

    private void showConfirmDialog(String title, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which switches on the button constant; the cancel
        // listener covers dismissal by back or an outside touch.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Ask for the storage permission if needed, then set the sound of the given type
     */
    private void checkStoragePermission(int requestCode, int position) {
        // The request code (1 ringtone, 2 notification, 3 alarm) and the row are kept in fields so
        // the rationale dialog, onRequestPermissionsResult and onActivityResult can finish the
        // job; the shown paths end by resetting both to -1.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises a rationale, the confirm dialog comes first, and only its
            // OK button sends the system request with the stored code; cancel or dismissal clears
            // the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio553969.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code doubles as the permission request code, so
            // onRequestPermissionsResult can map it back to the ringtone type.
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }
        // The permission is already held, so the sound is set at once and the pending state
        // cleared.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ask the user to allow writing the system settings
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Opens the system screen where the user can let this app modify system settings. That
        // screen's result returns with request code 50 to onActivityResult, which checks the
        // permission again and continues to the storage check with the stored code and row.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data URI names the app's own package, so the settings screen
                            // opens for this app.
                            intent.setData(Uri.parse("package:com.selratia.ensay"));
                            // the result comes back in onActivityResult()
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Show the play and pause button alternately
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the caller reports playback running and the service is on this
        // list; in every other case play is shown. Both buttons are looked up lazily and kept.
        boolean showPause = (playing && isPlayingThisPlaylist());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handler for timer updates
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and current time once a second while playing
     */
    private Runnable progressRunnable = new Runnable() {
        // Ticks once a second while the service reports playing. Each run moves the seek bar and
        // time text, then reposts itself on the seek bar; it stops rescheduling once playback
        // stops or pauses, or when the seek bar is gone.
        public void run() {

            if (audioService == null)
                return;

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    int millis = currentPosition;
                    seekBar.setProgress(millis);
                    // convert position into mins:seconds as well
                    setCurrentTimeText(TimeFormat.format(millis));
                }
                else {
                    // A position of -1 means none is known. ProgressBar clamps progress to its
                    // range, so the bar shows the start and the time reads "0:00".
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Blinks the current time view
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // BlinkTimer runs this repeatedly while started, and each run flips the current-time view
        // between visible and invisible; hideBlink stops it and leaves the view visible.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track title view
     */
    private TextView titleView;

    /**
     * Text shown in the track title view
     */
    private String statusText;

    /**
     * Seek bar
     */
    private SeekBar seekBar;

    /**
     * Current time view
     */
    private TextView currentTimeView;

    /**
     * Total time view
     */
    private TextView totalTimeView;

    /**
     * Toast widget for displaying status text
     */
    private Toast toast = null;

    /**
     * Reference to user interface play button
     */
    private ImageButton playButton;

    /**
     * Reference to user interface pause button
     */
    private ImageButton pauseButton;

    /**
     * Blink state of the current time view
     */
    private boolean blinkVisible = false;

    /**
     * Constants used for saving and restoring settings
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys for the repeat and shuffle modes in the file returned by getPrefs; each holds an enum
     * constant name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * -1 marks an unset color. onCreate fills it from the app's accent color, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int accentColor = -1;

    /**
     * Active and inactive colors for controls
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colors start equal and are replaced by applyThemeColors; inactiveColor stays equal to
     * activeColor when the toolbar theme attribute does not resolve.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Toolbar color for controls
     */
    private int toolbarColor;

    /**
     * The playlist shown by this activity
     */
    private Playlist playlist;

    /**
     * Returns "audio_event": the type name, lowercased, with a suffix.
     */
    private static String sendAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The first name is the file the cache service is set to use on connect; the second is passed
     * to mergeAndDelete right after.
     */
    final static String AUDIO_CACHE_FILE_0 = "audio_cache.dat";
    final static String AUDIO_CACHE_OSFILE_0 = "Audio553969_cache.dat";

    /**
     * Display rotation when the activity was created
     */
    private int displayRotation = -1;

    /**
     * Track to play automatically, passed in the starting intent
     */
    private int autoPlayTrack = -1;

    /**
     * Used to support permission requests
     */
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means no ringtone request is pending; onActivityResult continues only when
     * both are set.
     */
    private int pendingTrackIndex = -1;

    /**
     * Set true when the activity retains a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Updates the seek bar, times, title and play/pause buttons from the audio service
     */
    private void updateSeekAndText() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a bound service on this list, the display shows no track: a disabled bar,
            // zero times, the play button, and a full list redraw.
            if (audioService == null || !isPlayingThisPlaylist()) {
                // not playing this playlist, so reset the display
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                hideBlink();
                // force a refresh of the list
                RecyclerView.Adapter oAdapter = recyclerView.getAdapter();
                if (oAdapter != null)
                    oAdapter.notifyDataSetChanged();
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when none is shown or it reads
                // no_track, so a title or error message set earlier by a broadcast is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTitleText(audioService.getNowPlayingText());
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    int millis = currentPosition;
                    seekBar.setProgress(millis);
                    setCurrentTimeText(TimeFormat.format(millis));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of -1 shows "0:00".
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the one-second tick; progressRunnable keeps it going only while
                    // playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else
                seekBar.setProgress(0);

            // The listener is set again on each call. It seeks only for user drags and only while
            // the service plays this list; otherwise a drag moves just the time text.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(value);
                        // convert value (msec) to string time
                        setCurrentTimeText(TimeFormat.format(value));
                    }
                }
            });

            // The buttons follow the service's playing state, which updatePlayPauseButtons narrows
            // further to this list.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // list configurations
    private static final String LIST_INDEX = "listIndex";

    // saved instance (rotation) state
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read in onCreate;
     * LIST_INDEX above belongs to the activity's getPreferences file instead.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true; its action view is expanded
     * to show expansion progress and collapsed when it is done.
     */
    private MenuItem refreshMenuItem;

    /**
     * Flag for deferring showing the progress item until the menu is ready
     */
    private boolean progressWhenReady;

    // showing refresh action
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set from Playlist.isExpandable over the type and file arrays. It selects the manager path in
     * onCreate, makes onStop save the list, and lets onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;

    /**
     * Replaced in onStart by the player type stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private CacheRequest cacheBinding;

    // context menu options
    private boolean ringtoneMenuEnabled = true;
    /**
     * Feature switches, all on here. Each gates both its context-menu entry and its handling in
     * onContextItemSelected; shareActionEnabled gates the toolbar share item.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // player binding member variables

    private boolean serviceBound = false;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice before the connection arrives; onStop
     * unbinds when either flag is set.
     */
    private boolean bindRequested = false;

    /**
     * Set on connection and cleared only in onDestroy, so between onStop and the next connection
     * it can still refer to the service.
     */
    private AudioService audioService;

    // start playing the first track once the playlist is ready
    private boolean autoPlayPending;

    /**
     * On connection the display catches up with the service, then the activity and service settle
     * on one playlist object, any requested auto-play starts, and the mode indicators are redrawn
     * from preferences.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder carries the service through serviceRef, the same way as for the cache
            // connection.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // update local variables after service is bound
            updateSeekAndText();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // blink while the service is paused
                    if (blinkHelper != null)
                        blinkHelper.start();
                }
            }

            // if the service has no playlist yet, give it the activity's playlist
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service without tracks takes this list, with auto-play off.
                if (serviceList == null || serviceList.size() == 0) {
                    // fill in the playlist
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // if the service is playing this playlist, use its copy
                    if (playlist.isSamePlaylist(serviceList)) {
                        // When the service holds this same playlist, the activity adopts the
                        // service's object, so both share one cursor and state, and the adapter is
                        // pointed at it too; a different playlist in the service is left alone.
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        // let the adapter know that it has a new list as well
                        PlaylistAdapter oAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (oAdapter != null)
                            oAdapter.setPlaylist(serviceList);
                    }
                }
                // An explicit track index from the starting intent takes precedence over the
                // pending flag. Both are consumed here, so refreshAdapter does not play the track
                // a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Preferences store the mode with OFF as the default, so with a preferences file the result is
     * never null; the fallbacks to the playlist, the service and OFF apply only if getPrefs
     * returns null. A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as loadRepeatMode, with SEQUENTIAL as both the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // A named private file shared by every instance of this activity, unlike getPreferences,
        // which holds the list position.
        return getSharedPreferences("com.selratia.ensay.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Before Android M (API level 23), writing system settings needs no runtime grant, so the
     * result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE; only a device that reports no phone radio gives false. "phone" is the value
     * of Context.TELEPHONY_SERVICE.
     */
    private boolean isPhoneSupported() {
        boolean result = false;
        TelephonyManager manager = (TelephonyManager)getSystemService("phone");
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            result = true;
        return result;
    }

    /**
     * Show a progress indicator in the action bar.
     */
    private void showRefreshAction() {
        // if the menu is not ready yet, show it once it is
        if (refreshMenuItem != null) {
            // Expanding the item's action view shows the progress; when the item does not exist
            // yet, onCreateOptionsMenu applies the deferred request.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // The deferred flag is cleared as well, so a menu built later does not reopen the
        // progress.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Ask the playlist manager to load the saved playlist
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver; the file name must match the one savePlaylist and
        // expandPlaylist use.
        Intent intent = new Intent("com.selratia.ensay.Audio553969.PlaylistManager.action.LOAD", null, this,
                Audio553969_PlaylistManager.class);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", "Audio553969_playlist.json");
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources
     */
    private void expandPlaylist() {
        // The list published below gets its name, modes and id but no tracks here, unlike the
        // direct build in onCreate. The manager takes the tracks from the four resource arrays
        // named in the extras and saves the result to the playlist file after expanding.
        Intent intent = new Intent("com.selratia.ensay.Audio553969.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio553969_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio553969/playlist_996974_841869_553969";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        // The id is the activity class name, the same id the direct build in onCreate uses.
        expander.id = getClass().getName();
        // The manager reads the list from this static slot, so it is set before startService.
        Audio553969_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553969_track_files);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553969_track_titles);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553969_track_descriptions);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553969_track_types);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", "Audio553969_playlist.json");
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Ask the playlist manager to save the current playlist
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.ensay.Audio553969.PlaylistManager.action.SAVE", null, this,
                Audio553969_PlaylistManager.class);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", "Audio553969_playlist.json");
        // The list goes into the manager's static slot before the save request, which carries only
        // the file name.
        Audio553969_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Carry the current track and playback state of the service over to the given playlist
     * and hand it to the service
     */
    private static void mergePlaylist(Audio553969 activity, Playlist playlist) {
        // Nothing happens without a bound service or a list. A service with no list simply
        // receives this one.
        if (activity.audioService != null && playlist != null) {
            Playlist serviceList = activity.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                // When the service's list does not match the activity's field but is the same
                // playlist as the one passed in, the service's current track is located in the new
                // list. A service on a different playlist returns early and keeps its own list.
                if (!serviceList.matches(activity.playlist)) {
                    if (!serviceList.isSamePlaylist(playlist))
                        return;
                    int index = serviceList.getCurrentIndex();
                    // The service list's own index is kept when it still agrees with the service's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item and then by URI. For example, service index 3 with current item Y,
                    // whose URI sits at position 7 of the new list, gives index 7.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem item = activity.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1)
                                index = playlist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1 or outside the new list leaves the new list's cursor
                    // unchanged.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state, which savePlaybackState
                // later writes as "playerState".
                playlist.playbackState = activity.audioService.getPlaybackState();
            }
            activity.audioService.setPlaylist(playlist);
            activity.audioService.errorCount = 0;
        }
    }

    /**
     * Start playing the track at the given position
     */
    private void playTrackAt(int position) {
        // The cursor moves even when nothing can play, so a later press of play starts from this
        // row.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // The item is read from the adapter, which holds the same list once refreshAdapter or
        // onServiceConnected has set it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropped so the next setTitleText looks the title view up again.
            titleView = null;
            // With the service reference set but not bound, as after onServiceDisconnected, the
            // same play intent is used to bind again, and onServiceConnected brings the display up
            // to date.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekAndText();
        }
    }

    /**
     * Creates the adapter once, with this activity as context, click listener and context-menu
     * listener; later calls only swap its list. It then scrolls to the saved row and runs any
     * pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553969);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter oAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (oAdapter != null)
                oAdapter.setPlaylist(playlist);
        }

        // restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The saved row defaults to 0, the top of the list.
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or is paused on another
                // playlist; a service that is playing, or paused on this list, is not interrupted.
                // Either way the request is consumed.
                if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
                autoPlayPending = false;
            }
        }
    }

    // save the list position and playback state
    private void savePlaybackState() {
        if (layoutManager == null)
            return;
        // The first fully visible row is stored; -1, when no row is fully visible, is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt(LIST_INDEX, listIndex);
                if (playlist != null) {
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    ed.putString("playerState", playerState.name());
                    // The list's playback state name and cursor are stored next to the row, under
                    // "playerState" and "currentTrack".
                    int currentTrack = playlist.getCurrentIndex();
                    ed.putInt("currentTrack", currentTrack);
                }
                ed.commit();
            }
        }
    }

    /**
     * Return true if the player is currently running the same playlist as this
     * activity, false otherwise
     */
    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service holds the same playlist; it says nothing about
        // whether audio is running.
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            return playlist.isSamePlaylist(serviceList);
        }
        return false;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager, controls and list view are set up before saved state is read and
        // the playlist obtained, because refreshAdapter needs recyclerView and layoutManager.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553969_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps the id of its own root view.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never change the list view's own size, so item
        // updates need no relayout of the view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppUtils.getAccentColor(this);

        // true if the track info dialog is showing or being fetched
        boolean showingTrackInfo = false;
        // Restores what onSaveInstanceState kept across a configuration change. The local flag is
        // also true when a fetch was in progress, while the field keeps the saved value; both feed
        // the max-age choice below.
        if (savedInstanceState != null) {
            // preserve our state across rotations
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            // The item in progress is stored as a Parcelable by onSaveInstanceState and comes back
            // here.
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved title shows before the service connects; updateSeekAndText in onStart may
            // replace it.
            if (statusText != null)
                setTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // read the track to play automatically, if any
        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 when the intent names no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation; onServiceConnected and refreshAdapter consume the track index.
        autoPlayPending = false;

        // check whether the playlist manager is already loading
        if (!Audio553969_PlaylistManager.isLoadingOrExpanding(this)) {
            // Reached only when the manager is not already loading or expanding this list;
            // otherwise its pending answer reaches the receivers registered in onStart.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553969_track_types, R.array.Audio553969_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long saveMaxAge;
                // while track info is showing, always use the saved playlist
                if (!this.showingTrackInfo && !showingTrackInfo)
                    saveMaxAge = PLAYLIST_SAVE_MAX_AGE;
                else
                    saveMaxAge = 0;

                // start the load
                loadPlaylist(saveMaxAge);
            }
            else {
                // build the playlist immediately
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable list is built at once from the four parallel arrays with the
                // stored modes, with no round trip through the manager.
                expander.name = "Audio553969/playlist_996974_841869_553969";
                expander = expander.addTracks(this, R.array.Audio553969_track_files, R.array.Audio553969_track_titles, R.array.Audio553969_track_descriptions, R.array.Audio553969_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // After a configuration change the flags restored from the bundle are kept; only a
            // fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio553969_track_types, R.array.Audio553969_track_files);
                needRefreshAction = playlistExpandable;
            }
            // if the playlist is being expanded, show the progress
            if (Audio553969_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 selects the toolbar theme's colors; onToolbarSwatchReady later passes a color taken
        // from the toolbar.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int tintColorUserSelected) {
        // -1 is the value for no user color, so opaque white, whose int value is also -1, can't be
        // chosen this way. The inactive tint is derived from the active one when the toolbar theme
        // resolves.
        if (tintColorUserSelected == -1) {
            // fall back to the color of the toolbar theme
            int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarId != 0)
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarId));
        }
        else
            activeColor = tintColorUserSelected;

        inactiveColor = activeColor;
        int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarId), activeColor);

        // Playback buttons and times take the active tint. Shuffle and repeat start inactive until
        // their update methods tint them by mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(activeColor);
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null)
            current.setTextColor(activeColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffler = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffler != null)
            shuffler.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeater = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeater != null)
            repeater.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null)
            total.setTextColor(activeColor);
    }

    private void setRingtoneFromItem(int pos, int type) {
        // Checks run in order: mounted external storage, a list, a valid row, not a live stream,
        // and, for a ringtone, a phone radio; each failure shows a toast. The work itself goes to
        // SetRingtoneService with the item, the list's folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // get the selected item
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos))
                    item = playlist.getItem(pos);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneSupported() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selratia.ensay.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.selratia.ensay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.selratia.ensay.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types handled here are accepted; any other throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still keeps the
     * title.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Utility function for displaying a message
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created and reused, so a new message replaces the one on screen instead
            // of queueing behind it.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void hideBlink() {
        // Acts only once the current-time view has been looked up; the view is made visible so a
        // stopped blink never leaves it hidden.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the write settings request
        if (requestCode == 50) {
            // 50 is the request code that requestWriteSettingsPermission uses. A still-denied
            // permission clears the pending request; a granted one goes on to the storage check
            // with the stored code and row.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items from onCreateItemContextMenu carry the row in their item id, so -1 marks an item
        // that is not a row entry.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // The item is stored before showDialog, because the progress dialog's onPrepareDialog
        // reads it to start the fetch.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingTrackInfoItem = selected;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Ringtone, notification and alarm take one path: write-settings permission first,
                // then storage. The handler returns true as soon as the flow starts, before any
                // permission is granted.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        checkStoragePermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        checkStoragePermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        checkStoragePermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            // describeItem formats its text into the listening_to string.
                            String message = describeItem(selected);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Groups 11 to 19 use the same row-in-item-id convention and act on the cache and on
            // playback. Every listed group that breaks out of the switch still ends with true;
            // only the default case goes to the superclass.
            case 11:
                // download the track and play it when ready
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Live streams and items that can't be cached are skipped.
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes,
                        // so it is not matched to an earlier one and given that one's extras.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.selratia.ensay.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
                        if (list != null)
                            playIntent.putExtra("com.selratia.ensay.extra.PLAYLIST_ID", list.id);
                        playIntent.putExtra("com.selratia.ensay.extra.PLAYLIST_MANAGER_PREFIX", Audio553969_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.selratia.ensay.extra.TITLE", title);
                        Intent loadIntent = Audio553969_PlaylistManager.createLoadIntent(this, "Audio553969_playlist.json");
                        playIntent.putExtra("com.selratia.ensay.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null pending intent ends the request with an error toast, and nothing
                        // is downloaded.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the download directly; otherwise the request
                        // goes as an intent with AUTOPLAY set and the same pending play intent.
                        if (audioCacheService != null)
                            audioCacheService.startDownload(selected.uri, false, true, autoPlayIntent);
                        else {
                            Intent downloadIntent = new Intent("com.selratia.ensay.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selratia.ensay.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.selratia.ensay.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.selratia.ensay.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }
                        sendAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                // download the track
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Same checks as group 11, but the download is not followed by playback.
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.selratia.ensay.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.selratia.ensay.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.selratia.ensay.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one the group just returns true.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the row just as a row tap does.
            case 14:
            case 15:
                playTrackAt(itemId);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause, and stop below, act only on the row that is the service's current track
                // of this list.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // restart the track from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the current track of the service's list, the player seeks to 0 and the
                    // stored cache progress is reset. On any other row only the stored progress is
                    // reset, which needs a bound cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter oAdapter = recyclerView.getAdapter();
                        if (oAdapter != null) {
                            oAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // delete the cached track
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.selratia.ensay.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.selratia.ensay.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: onCreateDialog runs once per id until removeDialog discards
        // it, while onPrepareDialog runs on every showDialog.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the AlertDialog adds it as its own content
                // view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onPrepareDialog from filling a closed
                                // dialog and stops onSaveInstanceState from reading its scroll
                                // offset.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_PROGRESS:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface intf) {
                            // Cancelling the progress dialog cancels the running fetch, clears the
                            // pending item and removes the dialog so it is built afresh next time;
                            // with no task running, the cancel does nothing more.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its own icon, or removed.
        if (shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }

        }
        else {
            menu.removeItem(R.id.share);
        }

        // the refresh item shows the progress of the playlist expansion
        if (needRefreshAction) {
            // The refresh item is kept only when the list can be expanded; a progress request made
            // before the menu existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, true));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout that onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any track-info fetch and drops the service reference; unbinding has already
        // happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean disposition = false;

        // The shuffle items leave disposition false, so after the mode is applied they are also
        // passed to the superclass, and its answer is returned.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a list; without one the item goes to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    disposition = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    disposition = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    disposition = true;
                }
                break;
            case R.id.goto_current_track:
                // This item only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                disposition = true;
                break;
            case R.id.share:
                {
                    String message = "";
                    // A loaded service track is described by its now-playing text and, when
                    // remote, by its URI; that track may belong to another playlist. Without one,
                    // the activity's current row is described instead, and the app name is the
                    // last fallback.
                    if (audioService != null && audioService.isTrackLoaded()) {
                        String preText = audioService.getNowPlayingText();
                        if (preText != null && preText.length() > 0 && !preText.equals(getString(R.string.no_track)))
                            message = getString(R.string.listening_to, preText);
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null && trackItem.isRemote()) {
                            if (message.length() > 0)
                                message += " ";
                            message += trackItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        message = describeItem(trackItem);
                    }
                    if (message.length() == 0)
                        message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                    disposition = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                disposition = true;
                break;
            case R.id.refresh:
                // The list position and playback state are saved before expanding again;
                // expandPlaylist shows the progress.
                savePlaybackState();	// save playback state
                expandPlaylist();	// expand the playlist again
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                disposition = true;
                break;
        }

        if (disposition)
            return true;
        if (super.onOptionsItemSelected(item))
            return true;
        else
            return false;
    }

    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)" from whichever parts are non-empty, then appends
        // the URI for a remote item. For example, title "Song", album "A", artist "B", no year and
        // a local item give "Song (A, B)". With no title, only the URI is used, or an empty text
        // if there is none.
        String overview = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else {
                        if (hasYear)
                            title += year;
                    }
                    title += ")";
                }
                boolean isUrl = item.isRemote();
                if (title.length() > 0 && isUrl)
                    title += " ";
                if (isUrl)
                    title += item.uri;

                overview = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    overview = item.uri;
            }
        }

        // The result is always formatted into the listening_to string.
        return getString(R.string.listening_to, overview);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so the list can return to the same row.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track-info view only while showingTrackInfo is set. The artist, album, year,
        // shoutcast and description sections each show their heading, line and text together, or
        // hide all three when the text is empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                // set the dialog items title, metadata, etc.
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty title shows the track_has_no_title string.
                if (textView != null)
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                        getString(R.string.track_has_no_title));

                // handle artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // handle album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // handle year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // handle shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // handle description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // scroll to the previous position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out;
                            // trackInfoScrollY is the offset restored after rotation, or 0 for a
                            // new dialog.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_PROGRESS) {
            // Every showing of the progress dialog starts a fetch for the pending item: stream
            // metadata for live streams, and asset or file info otherwise.
            if (this.pendingTrackInfoItem != null) {
                final AudioItem item = this.pendingTrackInfoItem;
                if (item.type.isLiveStream()) {
                    // only fetch the stream metadata if it hasn't failed before
                    if (isNewTrackInfo(item.uri)) {
                        // A live stream whose URI is recorded in lastBadHtml skips the fetch and
                        // shows the dialog with an empty result.
                        this.pendingTrackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio553969_TrackInfoResultListener(this, item));
                        this.trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                        showTrackInfo(item, DownloadResult.empty());
                }
                else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoListener listener = new Audio553969_TrackInfoCallback(this, item);
                    // Assets are opened through the AssetManager and read by AssetInfoTask; other
                    // items go to FileInfoTask by URI.
                    if (item.isAsset()) {
                        // use the async task to fetch the asset's metadata
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoTask = task;
                        try {
                            // determine the filename we need to open
                            String filename = item.uri;
                            String dir = playlist != null ? playlist.folder : null;
                            // For example, folder "music" and URI "song.mp3" give
                            // "music/song.mp3"; a null or empty folder uses the URI as it is.
                            if (dir != null && !"".equals(dir))
                                filename = dir + "/" + filename;
                            AssetFileDescriptor afdFd = this.getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[] { afdFd });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // dialog shows title-only info.
                            e.printStackTrace();
                            // remove the pending state
                            this.trackInfoTask = null;
                            // The fallback runnable is posted so it runs after showDialog has
                            // finished preparing the progress dialog.
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio553969_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null) {
                // With nothing to fetch, the progress dialog is removed and an error shown in a
                // posted call, after showDialog has finished with it.
                handler.post(new Audio553969_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu is about to
        // show.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int resId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    resId = R.id.shuffle_mode_off;
                else
                    resId = R.id.shuffle_mode_on;
                MenuItem current = sub.findItem(resId);
                if (current != null)
                    current.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem current = sub.findItem(resId);
                if (current != null)
                    current.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from checkStoragePermission and map back to ringtone types; the row
        // comes from pendingTrackIndex, stored before the request.
        switch (requestCode) {
            case 1:
                // An empty grantResults, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. A list the manager last expanded is
        // expanded again; a saved one is reloaded with the one-day limit of 86,400,000
        // milliseconds; any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio553969_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_SAVE_MAX_AGE);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only while a fetch is under way; onCreate then treats the
        // track info as showing.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);

        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);

        // preserve state across the rotation
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read and stored only while the dialog shows; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again at every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; binding alone does not call
        // onStartCommand, so the START action here only identifies the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.selratia.ensay.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound so the cache menu entries and the sync task can reach it.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls every one, so no receiver is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.ensay.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.ensay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.ensay.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.ensay.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.ensay.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.ensay.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.ensay.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.ensay.Audio553969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.ensay.Audio553969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.ensay.Audio553969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.ensay.Audio553969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.ensay.Audio553969.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        if (cacheReceiver == null) {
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

        // Refreshes the display at once; before the service connects, this shows the no-track
        // state.
        updateSeekAndText();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // save the playlist unless the manager is already saving it
            if (!Audio553969_PlaylistManager.isSavingOrExpanding(this)) {
                // An expandable list is written to the file on every stop, unless the manager is
                // already saving or expanding it.
                savePlaylist();
            }
        }

        // A running sync task is cancelled so it does not keep working after the screen stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The time stops blinking with the screen; a paused playback starts it again when
        // the service connects on the next start.
        hideBlink();

        // bindService registers the connection even before it connects, so a bind that was only
        // requested is undone as well.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);

            serviceBound = false;
            bindRequested = false;
        }

        // unregister the audio service broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister the set ringtone service broadcast receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregister the playlist manager broadcast receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Cleared so the next start looks these views up again.
        titleView = null;
        seekBar = null;

        // Collapses the progress item and drops any deferred request to show it.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int uiColor) {
        // -1 means no toolbar color was found, so the control bar keeps its background; uiColor,
        // which may also be -1, is passed on to applyThemeColors.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout playerBox = (LinearLayout) findViewById(R.id.music_controls);
            if (playerBox != null)
                playerBox.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(uiColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
