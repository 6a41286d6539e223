/*
 * Runs the audio list screen through shared fields: two ServiceConnections fill audioService and
 * cacheService, receivers registered in onStart and dropped in onStop follow the playback,
 * ringtone, playlist manager and cache services, and background tasks fetch track info and sync
 * cache states. The list is built from resource arrays in onCreate or comes from
 * Audio553967_PlaylistManager through its static setCurrentPlaylist and getCurrentPlaylist slot.
 * Play requests hand the local list to the service first, and most controls act only while
 * isPlayingPlaylist holds. Shuffle and repeat modes live in one preference file that indicators,
 * menus and loaded lists all read.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The audio list screen. It binds to AudioService for playback, reflects the service state through
 * local broadcasts, and gets its playlist either built from resources at once or loaded and
 * expanded by Audio553967_PlaylistManager.
 */
public class Audio553967 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Constants
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown while track info is fetched, and onPrepareDialog for this id starts the fetch from
     * trackInfoItem. showTrackInfo removes it when a stream result arrives, and the cancel
     * listener removes it when a running task is stopped.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Launch intent extra holding the track index to play once the service is bound. -1 means
     * none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Read from the launch intent in onCreate next to the autoplay index.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * The playlist file read and written by the manager, shared by load, save and expand.
     */
    private static final String EXTRAS_PLAYLIST_FILENAME = "Audio553967_playlist.json";
    /**
     * Name set on every expander this activity builds, both the one filled at once in onCreate and
     * the input expander in expandPlaylist, so lists from either path carry the same name.
     */
    private static final String EXTRAS_PLAYLIST_ID = "Audio553967/playlist_996974_841869_553967";

    /**
     * Both preference values hold enum names and are read back with valueOf.
     */
    private static final String PREF_MEDIA_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_MEDIA_REPEAT_MODE = "REPEAT_MODE";

    /**
     * These three keys are not Bundle keys: savePlaybackPosition writes them into this activity's
     * getPreferences file, and refreshPlaylistAdapter reads back only STATE_LIST_INDEX to restore
     * the scroll position.
     */
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_LIST_INDEX = "listIndex";
    /**
     * From here on the keys belong to the instance state Bundle, written in onSaveInstanceState
     * and read back in onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Present in the Bundle only while a fetch was running when state was saved; its presence
     * makes onCreate treat the restart as restoring track info.
     */
    private static final String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
    /**
     * Holds lastBadHtml across restarts.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. The storage
     * permission requests use the sound types 1 to 3 as their codes instead and come back through
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Progress refresh interval in milliseconds.
     */
    private static final int REFRESH_TIMER = 1000;

    // Member variables
    int themeColor = -1;
    /**
     * The pending ringtone request: the type (1 to 3) and the track position. Both are -1 when
     * nothing is pending, and they are always set and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set once in onCreate. Once an adapter is attached it is a PlaylistAdapter, which
     * refreshPlaylistAdapter reuses for each new list and playTrackAt casts back to read items.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared in onStop and found again by updatePlaybackUi or by the Stopped branch of the
     * service receiver. progressUpdater stops rescheduling itself while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text put in the title line through setTrackTitle. It is saved in the Bundle, restored
     * in onCreate, and compared with the no_track string to decide whether a new now-playing text
     * may replace it.
     */
    private String statusText;
    /**
     * A single Toast created lazily by showToast and reused, so consecutive messages replace each
     * other.
     */
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * 0xdf alpha is 223 of 255, about 87% opaque white. This is used until applyThemeColor runs.
     */
    private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
    /**
     * Background last applied to the music controls by onToolbarSwatchReady; it stays 0 until a
     * swatch with a color arrives.
     */
    private int toolbarColor;

    /**
     * The list the adapter shows. It is null until the first list is built or loaded, and it can
     * be replaced by a loaded or expanded list, or by the service's own instance when
     * onServiceConnected finds the same playlist there.
     */
    private Playlist playlist;

    /**
     * bindRequested stays true from bindService until onStop, so onStart does not bind twice.
     */
    private boolean serviceBound = false, bindRequested = false, cacheBound;
    /**
     * Taken from the binder in onServiceConnected and set to null explicitly only in onDestroy.
     * Most methods check it for null, since it stays null until the first connection completes.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection completes. Several context menu actions fall back to sending
     * an intent to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private CacheRequest cacheBinding;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop, so at most one of each is registered at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Obtained in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These flags are only read in this class, never changed. They gate the context menu entries,
     * their handlers, and whether the share item is pinned to the toolbar.
     */
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true,
            shareMenuEnabled = true, shareAsActionEnabled = true;
    // Track info
    private View trackInfoView;
    /**
     * True while the info dialog should be on screen: set just before
     * showDialog(DIALOG_TRACK_INFO) and cleared by that dialog's OK and cancel listeners.
     * onPrepareDialog fills the dialog only while it is true, it is saved across restarts, and
     * onCreate uses it to pick the load age.
     */
    boolean showingTrackInfo;
    /**
     * Found in onCreateOptionsMenu only when the list can be refreshed, and null otherwise. While
     * it is null the refresh animation methods work through startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * At most one sync task exists: the cache receiver cancels the previous one before starting a
     * new one, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Vertical scroll of the info dialog's text. onSaveInstanceState reads it from the view,
     * onCreate restores it, and onPrepareDialog applies it through a posted scrollTo;
     * showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text of the info dialog's sections. Callers fill them before showing the dialog,
     * onPrepareDialog reads them, and a null or empty value hides that section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), and it is cleared when the fetch ends, when an asset
     * cannot be opened, when the task is cancelled, and in onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it. showTrackInfo and stopTrackInfoLookup clear it.
     */
    ProgressTask activeTask;
    /**
     * A live stream whose URL equals this value skips the metadata fetch and shows its title only.
     * It is volatile, so a write from another thread is seen on the main thread, and it is
     * restored from the Bundle.
     */
    volatile String lastBadHtml;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it about the parent
     * screen with the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * True when the list can be expanded from its resources. It routes onCreate to the manager,
     * makes onRestart reload or re-expand, and makes onStop save the list; it is saved across
     * restarts.
     */
    private boolean playlistExpandable;
    /**
     * Request to play from index 0 once both the list and the service are ready.
     * onServiceConnected and refreshPlaylistAdapter clear it whenever they carry out or skip an
     * autoplay.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    private boolean startProgressWhenReady;     // start progress animation when it is possible
    private boolean needRefreshAction;          // can this activity load its own playlists
    private static boolean enabled = true;
    private boolean blinkVisible = false;
    /**
     * Track index taken from the launch intent, or -1. Whichever of onServiceConnected and
     * refreshPlaylistAdapter first has both a list and a service consumes it and resets it to -1,
     * so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate, or -1 if no display was found.
     */
    private int lastRotation = -1;
    /**
     * Created on the activity's thread, so posts from background task callbacks run on the main
     * thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Created in the constructor, as the anonymous listeners need the instance: playbackConnection
     * for AudioService and cacheConnection for AudioCacheService. The same objects are passed to
     * bindService and later to unbindService.
     */
    private ServiceConnection playbackConnection, cacheConnection;

    /**
     * Only the two connection objects are made here; views and services do not exist before
     * onCreate and onStart.
     */
    public Audio553967() {
        super();
        this.playbackConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
                // The service is reached through the binder's serviceRef; updatePlaybackUi and
                // every step below still check audioService for null.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                // serviceBound is set before anything else, so a playTrackAt from the autoplay
                // below updates the UI instead of binding a second time.
                serviceBound = true;

                // Update the user interface with the current status
                updatePlaybackUi();

                // If we're in the paused state, start the blinker
                if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // Only a paused playback of this list starts the blinker here; later Playing,
                    // Stopped and Preparing broadcasts stop it again.
                    if (blinker != null) {
                        blinker.start();
                    }
                }

                // If already showing playlist and service bound, connect to it
                if (playlist != null && audioService != null) {
                	Playlist serviceList = audioService.getPlaylist();

                	// An empty service playlist counts as none, and ours is handed over. A
                	// non-empty one is adopted only when it isSamePlaylist ours. Otherwise each side
                	// keeps its own list, and the service goes on with whatever it was playing.
                	if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.isSamePlaylist(serviceList)) {
                            // This adopts the service's instance, so the current index and
                            // playback state shown in the list are the ones the service is
                            // actually using.
                            playlist = serviceList;

                            // After adopting, the service's error count is reset and its own
                            // autoplay is turned off, the same two resets done at every hand-over
                            // in this class.
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        // The service has no playlist yet, so pass ours
                        audioService.setPlaylist(playlist);

                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                    }

                	// Check if need to play track now, either specified with a track
                	// argument, or because autoplay is pending
                	if (autoPlayTrack >= 0) {
                        // A track index from the launch intent takes precedence over
                        // autoPlayPending. Both are cleared after the first start, so a rebind
                        // after onStop does not play the track again. If the playlist is still
                        // loading at this point, refreshPlaylistAdapter performs the autoplay
                        // instead.
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        // Without a launch index, a pending autoplay starts at the first row.
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }

                // Force loading the indicator buttons
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The indicators are drawn from the saved preferences, not from either playlist,
                // so they match what the options menu and the toggle buttons read.
                updateShuffleIndicator(shuffleMode);
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                updateRepeatIndicator(repeatMode);
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName name) {
                // Only the flag changes. audioService keeps its last reference until onDestroy, so
                // the null checks elsewhere do not notice a lost connection.
                serviceBound = false;
			}
		};
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                // The shared cache file is set first. The activity's own cache file is then passed
                // to mergeAndDelete.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                // onStart already set cacheBound from bindService's return value; this confirms it
                // once the connection exists.
                cacheBound = true;

                // Set up the cache
                cacheService.setCache("audio_cache.dat");
                cacheService.mergeAndDelete("Audio553967_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                cacheBound = false;
                // The cache binding is dropped together with the connection flag.
                cacheBinding = null;
            }
        };
    }

    private static String getAnalyticsEventName() {
        // This yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means "derive from the toolbar theme". Because -1 is also 0xffffffff, an opaque white
     * swatch is read the same way and never applied as-is. If there is no toolbar theme,
     * activeColor keeps its previous value, which starts at 0xdfffffff.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            // A result of 0 means no toolbar theme; then activeColor keeps its value and no color
            // is derived.
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        // The inactive color falls back to the active color and is replaced only when a toolbar
        // theme can derive a dimmer variant from it.
        this.inactiveColor = this.activeColor;
        // The theme is resolved again here because the first lookup ran only when color was -1.
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }

        // Set up the music controls
        final ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the tint color.
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        final TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        final ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in the inactive color. updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active color when their mode is on.
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio553967_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio553967.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A null URL counts as not different, so items without a URL never start a metadata fetch.
     */
    private boolean isDifferentFromLastFailure(final String url) {
        // For example, with lastBadHtml set to URL A, a stream at URL B is fetched and one at URL
        // A is not. With lastBadHtml null, any non-null URL counts as different.
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Checks whether a cached file with the given name exists.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        // A missing service, or a null or empty name, counts as unavailable without touching the
        // file system.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * The description is built from the parts that are present. For example, title "Song", album
     * "A", artist "B" and year "1999" give "Song (A, B, 1999)", while artist only gives "Song
     * (B)". Streams append a space and the URL.
     */
    private String describeNowPlaying(AudioItem trackItem)
    {
        // Starts empty, so an item that is null or has neither title nor URL still yields a
        // formatted string.
        String trackDescription = "";
        if (trackItem != null) {
            // Title, album, artist and year come from the item's own fields, not from the service.
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = trackItem.album;
                String trackArtist = trackItem.artist;
                String trackYear = trackItem.year;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // The parenthesis opens only when at least one part is present, so a bare title
                // stays bare, and a comma goes only between parts that are both present. For
                // example, album "A" and year "1999" without an artist give "Song (A, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }

                // Only remote items get their URI appended; a local item's path is never shown.
                if (trackItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += trackItem.uri;
                }
                trackDescription = trackTitle;
            } else {
                // Without a title, the URL alone describes the item. With neither, the description
                // is empty, but it is still formatted through listening_to.
                String url = trackItem.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = trackItem.uri;
                }
            }
        }
		// Whatever was built, including an empty string, is inserted into the listening_to format.
		return this.getString(R.string.listening_to, trackDescription);
    }

    /**
     * type is 1 for ringtone, 2 for notification and 3 for alarm. It also serves as the permission
     * request code, so onRequestPermissionsResult can tell which sound was requested. The pending
     * fields are stored first because the permission callbacks read them.
     */
    private void ensureStorageAndSetRingtone(final int type, final int position) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = position;
        // Without the storage permission, both branches below return, and the sound is then set
        // from the permission callback rather than here.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when the system says a rationale is due,
            // typically after an earlier denial; otherwise the system prompt appears at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // OK and Cancel share this listener, so the button id picks the
                                // path. Any button other than OK abandons the request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read at click time and still holds
                                        // the type stored above.
                                        ActivityCompat.requestPermissions(Audio553967.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio553967.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // We cannot set the ringtone because no permissions were given
                                        Audio553967.this.pendingRequestCode = -1;
                                        Audio553967.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                // We cannot set the ringtone because no permissions were given
                                Audio553967.this.pendingRequestCode = -1;
                                Audio553967.this.pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            } else {
                // Request the permission here
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                // The pending fields stay set until onRequestPermissionsResult uses and clears
                // them.
                return;
            }
        }

        // Permissions are already taken care of
        switch (type) {
            // Types 1, 2 and 3 map to service types 1, 2 and 4, the only values
            // getRingtoneTypeName accepts. Any other type sets nothing, but the pending request is
            // still cleared.
            case 1:
                this.startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Request is handled now
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void startSetRingtoneService(final int position, final int ringtoneType) {
        // Setting any sound needs mounted external storage. This is checked before the playlist
        // and the item.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Storage is checked before the playlist, so with storage missing this toast names the
            // sound type even when no list exists.
            if (this.playlist != null) {
                // An out-of-range position yields null and the "could not get item" toast, not an
                // exception.
                final AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null) {
                    // Live streams have no file to copy, so they are refused for every sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1, the ringtone, is refused on devices that report PHONE_TYPE_NONE.
                    // Notification and alarm sounds are still allowed.
                    if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist folder and the system ringtone type
                    // as extras; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
                    // broadcasts.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selratia.ensay.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.selratia.ensay.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.selratia.ensay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                // Reached when the position is out of range or the list holds no item there.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only 1, 2 and 4 are accepted. Any other value throws IllegalArgumentException, including
     * when this is called while building an error toast.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        final int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(resId);
    }

    /**
     * The file name and the maximum age are the only inputs. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The explicit component sends the request to this screen's own manager class, and the
        // action string selects the load operation.
        final Intent intent = new Intent("com.selratia.ensay.Audio553967.PlaylistManager.action.LOAD", null,
                this, Audio553967_PlaylistManager.class);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", Audio553967.EXTRAS_PLAYLIST_FILENAME);
        // onCreate passes 0 while track info is shown or being restored and 86400000 otherwise;
        // onRestart always passes 86400000.
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills and shows the info dialog for a live stream, from a metadata result or from
     * DownloadResult.empty() when the fetch is skipped. Only the title and status section come
     * from the result; artist, album and year are always blank, the description comes from item,
     * and item must not be null because its fields are read.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // We are done
        this.activeTask = null;
        // The fetch is finished, so its state is cleared at once. This lets a cancel of the
        // progress dialog that races with the callback find no task.
        this.trackInfoItem = null;

        // This can be called from a background task's callback, so all dialog work is posted to
        // the main thread.
        if (this.mainHandler != null) {
            // The posted Runnable captures item and result; everything it writes is read later by
            // onPrepareDialog on the same main thread.
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Hide the progress dialog now
                    Audio553967.this.removeDialog(Audio553967.DIALOG_GETTING_TRACK_INFO);

                    // A null result and DownloadResult.empty() both produce a title-only dialog
                    // with no stream section.
                    if (result != null && result != DownloadResult.empty()) {
                        // line.separator is the platform newline, which is "\n" on Android.
                        final String lineSeparator = System.getProperty("line.separator");
                        // With a stream title, the dialog title is the item title, a blank line,
                        // then the stream title, for example "Radio" + "\n\n" + "Song".
                        Audio553967.this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                        // A non-zero status reads as online. The listener counts, peak, maximum
                        // and bitrate each go on their own line.
                        Audio553967.this.trackInfoShoutcast = Audio553967.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                Audio553967.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                Audio553967.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                Audio553967.this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                Audio553967.this.getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        Audio553967.this.trackInfoTitle = item.title;
                        Audio553967.this.trackInfoShoutcast = "";
                    }
                    // Streams get no tag fields on this path, so artist, album and year are
                    // cleared and their sections are hidden in the dialog.
                    Audio553967.this.trackInfoArtist = "";
                    Audio553967.this.trackInfoAlbum = "";
                    Audio553967.this.trackInfoYear = "";
                    // The description still comes from the item, so a stream with a description
                    // shows it below the status section.
                    Audio553967.this.trackInfoDescription = item.description;
                    Audio553967.this.trackInfoScrollY = 0;

                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // dialog only while it is true.
                    Audio553967.this.showingTrackInfo = true;
                    Audio553967.this.showDialog(Audio553967.DIALOG_TRACK_INFO);

                    Audio553967.this.isDifferentFromLastFailure(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track-info lookup: the task and the pending item are cleared, as showTrackInfo does.
     */
    void stopTrackInfoLookup() {
        this.activeTask = null;
        this.trackInfoItem = null;
    }

    void applyTrackInfoFields() {
        // New track info opens at the top.
        this.trackInfoScrollY = 0;
    }

    /**
     * removeDialog drops the cached instance, so the next showDialog runs onCreateDialog again and
     * inflates a new trackInfoView.
     */
    void prepareTrackInfoDialog() {
        // The info dialog is built afresh for each track.
        this.removeDialog(Audio553967.DIALOG_TRACK_INFO);
    }

    /**
     * Applies a shuffle mode to the local list, to the service's list, to the indicator and to the
     * saved preference, then shows the toast text if there is any. Passing null or an empty
     * string, as the options menu does, skips the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String string) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Only switching to SHUFFLE reorders the list. SEQUENTIAL just changes the mode on the
            // existing order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's list is fetched separately because it can be a different object from
        // this.playlist, or the same one after onServiceConnected adopted it.
        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only if its order does not already match ours.
                // When both are the same instance, the shuffle above has already applied to it.
                if (this.playlist == null || !serviceList.hasSameTracks(this.playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(Audio553967.PREF_MEDIA_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the get methods that read the mode right after
                // this see the new value.
                edit.commit();
            }
        }
        if (string != null && string.length() > 0) {
            this.showToast(string);
        }
    }

    /**
     * SHUFFLE only recolors the button and keeps the current drawable. SEQUENTIAL resets the
     * drawable as well.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Callers pass the mode they have just saved or read from preferences, so the button follows
     * the stored setting.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);

        // A missing button is skipped. Every mode sets both the drawable and the tint, so the
        // result does not depend on the button's earlier look.
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Repeat-one has its own icon. OFF and ALL_TRACKS share the plain repeat icon and
                // differ only in color.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows a confirmation dialog with a message and the specified listeners for the buttons
     * and the cancel event.
     *
     * @param message the message text for the dialog
     * @param buttonListener the listener for the buttons
     * @param cancelListener the listener for cancel action
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener) {
        // Pressing Back or touching outside goes to cancelListener instead of buttonListener, so
        // callers clear their pending state in both.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Updates the play and pause buttons.
     *
     * @param isPlaying if true then the button is set to "pause," otherwise to "play."
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // The pause button shows only while the service plays this activity's playlist. Playing
        // another list still shows the play button here.
        final boolean playing = isPlaying && this.isPlayingPlaylist();
        // Both buttons are looked up lazily and cached. When both exist, exactly one of them is
        // visible.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the user to allow write-settings access through the system screen. The sound type and
     * position are stored first so that onActivityResult can resume the request, and any refusal
     * in this dialog clears them.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app, or the settings screen will
                                // not show this app's toggle.
                                intent.setData(Uri.parse("package:com.selratia.ensay"));
                                // The result comes back to onActivityResult under
                                // REQUEST_WRITE_SETTINGS, which checks canWrite again instead of
                                // trusting the result code.
                                Audio553967.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // We cannot set the ringtone because no write permissions were given
                                Audio553967.this.pendingRequestCode = -1;
                                Audio553967.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // We cannot set the ringtone because no write permissions were given
                        Audio553967.this.pendingRequestCode = -1;
                        Audio553967.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Copies the state of the service's playlist to the given playlist and hands it to the service.
     */
    private void syncServicePlaylist(final Playlist expanded) {
        // Nothing happens without a bound service or a new list. The LOADED and EXPANDED handlers
        // call this right after the new list has become this.playlist.
        if (this.audioService != null && expanded != null) {
            final Playlist existing = this.audioService.getPlaylist();
            if (existing != null) {
                Playlist.validate();
                // When the service list differs from this.playlist, the current track is carried
                // over only if the service list isSamePlaylist the new one. A service playing an
                // unrelated list returns here and keeps its list untouched.
                if (!existing.matches(this.playlist)) {
                    if (!existing.isSamePlaylist(expanded)) {
                        return;
                    }
                    int index = existing.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as an item and then by URL. For example, a re-expanded list
                    // whose track moved from index 2 to index 5 resumes at 5.
                    if (index == -1 || !AudioItem.areSame(existing.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = expanded.indexOf(currentTrack);
                            if (index == -1) {
                                // Not found; try to find it by its url
                                index = expanded.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index as it was.
                    if (expanded.isValidIndex(index)) {
                        expanded.setCurrentIndex(index);
                    }
                }
                // The playback state is copied in every case where the service already had a list.
                // With no service list, the new list is handed over unchanged.
                expanded.playbackState = this.audioService.getPlaybackState();
            }
            // Reached both when the service had no list and after the state copy; only the early
            // return above leaves the service's list in place. errorCount is reset as at every
            // hand-over.
            this.audioService.setPlaylist(expanded);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Shows a Toast message on the screen.
     * @param message The message to display.
     */
    private void showToast(final String message) {
        // One Toast is reused, so quick successive messages replace each other instead of
        // queueing. Null or empty messages are skipped.
        if (message != null && message.length() > 0) {
            // Reuse Toast if it already exists, otherwise create it
            if (this.toast == null) {
                // The Toast is made once with empty text, and setText then replaces the message in
                // place.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 there is no runtime write-settings check, so writing is assumed to be
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // canWrite reflects the user's toggle on the system write-settings screen for this
            // app.
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Used both to hide the ringtone entry in the context menu and to refuse a ringtone request in
     * startSetRingtoneService.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only an explicit
        // PHONE_TYPE_NONE disables the ringtone option.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * Starts the refresh animation, or, if it cannot be started yet, signals that
     * it should be started when the menu item is ready.
     */
    private void startRefreshAnimation() {
        // If the options menu has not been created yet, the request is remembered, and
        // onCreateOptionsMenu starts the animation once the refresh item exists.
        if (this.refreshMenuItem != null) {
            // Expanding the refresh item's action view starts the animation, and clearing the
            // deferred flag keeps onCreateOptionsMenu from starting it again.
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            // collapseActionView reverses the expand done in startRefreshAnimation.
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // The deferred flag is cleared even without a menu item, so a stopped refresh is not
        // restarted when the menu appears.
        this.startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, the times, the title and the buttons to the player's state.
     */
    private void updatePlaybackUi() {

        // Update the seek controls
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

        // The seek bar is looked up on every call because onStop clears the reference.
        if (this.seekBar != null) {
            // With no service, or with the service on another playlist, every control is reset to
            // the idle state. The seek bar is disabled so it cannot send seeks.
            if (audioService == null || !this.isPlayingPlaylist()) {
                // Reset the seek bar progress, and set to disabled
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                // Reset the play and pause buttons
                this.updatePlayPauseButtons(false);

                // Reset the times
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");

                // Reset the text
                this.setTrackTitle(this.getString(R.string.no_track));

                // Stop the blinker
                this.stopBlinking();

                // The rows are redrawn so they match the idle controls.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Enable the seekbar
                this.seekBar.setEnabled(true);

                // Without a loaded track, only the enabled bar at 0 changes and the labels keep
                // their text. With one, the bar's maximum is the duration and its progress the
                // position, so a drag's progress value goes straight to seekTo.
                if (this.audioService.isTrackLoaded()) {
                    // Set the seek bar max to the duration
                    this.seekBar.setMax(this.audioService.getDuration());

                    // Update the text
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        // The title is replaced only while no title view is cached, no status is
                        // kept, or the status is the no_track placeholder. Error and now-playing
                        // text set by the receiver are kept.
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    // The current track position
                    int time = this.audioService.getCurrentPosition();
                    // -1 from the service means the position is unknown, and it is shown as 0:00.
                    if (time != -1) {
                        this.seekBar.setProgress(time);
                        this.setCurrentTimeText(TimeFormat.format(time));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    time = this.audioService.getDuration();
                    this.setTotalTimeText(time != -1 ? TimeFormat.format(time) : "0:00");

                    // If the audio is playing, keep updating the progress
                    if (this.audioService.isPlaying()) {
                        // While playing, progressUpdater is posted to run again after
                        // REFRESH_TIMER (1000 ms).
                        this.seekBar.postDelayed(this.progressUpdater, Audio553967.REFRESH_TIMER);
                    }
                } else {
                    // Set the seek bar progress to zero
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call; it reads audioService when an
                // event arrives, not when it was made.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // If it came from the user manually adjusting the slider
                        if (fromUser && Audio553967.this.audioService != null) {
                            // A drag seeks only while the service is playing this playlist.
                            // Otherwise only the time label moves.
                            if (Audio553967.this.isPlayingPlaylist()) {
                                Audio553967.this.audioService.seekTo(progress);
                            }
                            Audio553967.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {

                    }
                });

                // Update the play and pause buttons
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Saves the current in-memory playlist to EXTRAS_PLAYLIST_FILENAME through the manager
     * service.
     */
    private void savePlaylist() {
        // Set up the event to store the playlist
        final Intent intent = new Intent("com.selratia.ensay.Audio553967.PlaylistManager.action.SAVE", null, this, Audio553967_PlaylistManager.class);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", Audio553967.EXTRAS_PLAYLIST_FILENAME);

        // Copy the current playlist for saving
        Audio553967_PlaylistManager.setCurrentPlaylist(this.playlist);
        // The playlist travels through setCurrentPlaylist, not through the intent, so it is set
        // before startService.
        this.startService(intent);
    }

    /**
     * Tells the blinker to stop blinking and makes the current time visible again.
     */
    private void stopBlinking() {
        // The blinker is stopped only once the time view is known, and the view is then made
        // visible so it does not stay hidden mid-blink.
        if (this.blinker != null) {
            if (this.currentTimeView != null) {
                this.blinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position is
        // played through playTrackAt.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        Audio553967.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case Audio553967.REQUEST_WRITE_SETTINGS:
                // Write-settings access alone is not enough. Storage permission is checked again
                // before the ringtone is set.
                if (this.canWriteSettings()) {
                    // Set ringtone if a request is still pending
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        // Re-call here to deal with permissions to read and write to external storage
                        this.ensureStorageAndSetRingtone(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                } else {
                    // Declining in the system settings screen drops the pending request.
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        // super runs for every request code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Listen for clicks in the app.
     * @param view the View clicked.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            // Play hands over the local list even if the service was playing another one, so
            // pressing play with a bound service switches it to this list.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The current local list, with its index and shuffle order, is handed to the
                    // service before the play intent. TRACK_INDEX falls back to 0 without a
                    // playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;

                    // Set up the event to start the player
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio553967.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent whatever list the service is playing; only prev and next
                // check isPlayingPlaylist first.
                if (this.audioService != null) {
                    // Set up the event to pause the audio
                    final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    // Set up the event to stop the audio
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is not on this playlist, prev and next only move the local
                // cursor and redraw the list. No playback starts.
                if (this.isPlayingPlaylist()) {
                    // Set up the event to move to the previous track
                    final Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();

                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    // Set up the event to move to the next track
                    final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference, not the playlist field, so it agrees with
                // the indicator and the menu.
                final Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The current mode is read from preferences, so taps on the button and choices in
                // the options menu step from the same value.
                final Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                // Each tap steps to the next mode: OFF, then ONE_TRACK, then ALL_TRACKS, then back
                // to OFF.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local list, the indicator and the saved
     * preference, then shows the toast if there is text. Unlike setShuffleMode, the service gets
     * the mode through setRepeatMode whether or not it holds a list.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        // Does not affect shuffle mode
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            // The local list keeps the mode as well, so the next hand-over to the service carries
            // it.
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(Audio553967.PREF_MEDIA_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        // The menu item id carries the track position and the group id carries the action,
        // matching buildTrackContextMenu's menu.add(group, position, ...).
        if (position != -1) {
            final int groupId = item.getGroupId();
            // Groups 1 to 4 and 6 are the ones onCreateItemContextMenu adds; every handled case
            // returns true so the menu counts the item as handled.
            switch (groupId) {
                case 6:
                    // Track info
                    if (this.playlist != null) {
                        // getItem is called without isValidIndex; the position comes from a menu
                        // that onCreateItemContextMenu builds only for valid indexes.
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Keep the item so we can fetch its info
                            this.trackInfoItem = audioItem;
                            // trackInfoItem must be set before showDialog. onPrepareDialog for
                            // DIALOG_GETTING_TRACK_INFO reads it to start the fetch, and it
                            // dismisses the progress dialog with a toast when trackInfoItem is null.
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    // true is returned even when no list or item was found, so the selection ends
                    // here.
                    return true;
                case 1:
                    // Each sound type first needs write-settings access. When it is missing, the
                    // request is parked and resumed from onActivityResult, which then checks
                    // storage.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStorageAndSetRingtone(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStorageAndSetRingtone(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStorageAndSetRingtone(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                case 4:
                    if (this.shareMenuEnabled) {
                        // intent stays null on either failure, so only a toast is shown and no
                        // share starts.
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String text = this.describeNowPlaying(audioItem);
                                if (text.length() == 0) {
                                    // The app name from AppUtils.getAppName becomes the fallback
                                    // text inside listening_to.
                                    text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor));
                                }

                                // Start the share activity
                                intent = new Intent(Intent.ACTION_SEND);
                                // ACTION_SEND with text/plain lets the system offer any app that
                                // accepts shared text.
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    return true;
                case 11:
                    // Download the track and play it when it is ready
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        // Only cacheable items that are not live streams are downloaded; for any
                        // other item the case still returns true with nothing done.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Separate codes from RequestCodes.next() keep the play and load
                            // PendingIntents distinct, so neither replaces the other.
                            final int requestCode = RequestCodes.next();
                            final Playlist list = this.playlist;
                            final String title = audioItem.title;
                            // The play intent carries the playlist id, the manager prefix, the
                            // title and a load intent. This way it can be sent once the download
                            // finishes, whether or not this activity is still around.
                            final Intent playIntent = new Intent("com.selratia.ensay.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
                            if (list != null) {
                                playIntent.putExtra("com.selratia.ensay.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("com.selratia.ensay.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio553967_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.selratia.ensay.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio553967_PlaylistManager.createLoadIntent(this,
                                    Audio553967.EXTRAS_PLAYLIST_FILENAME);
                            playIntent.putExtra("com.selratia.ensay.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // Without a PendingIntent, the download is not started and an error
                            // toast is shown.
                            if (pendingPlay == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly. Otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with the autoplay
                            // extras.
                            if (this.cacheService != null) {
                                // The bound service is given the URI, two flags and the play
                                // PendingIntent directly.
                                this.cacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                            } else {
                                final Intent intent = new Intent("com.selratia.ensay.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                // The intent path carries the same URI and play PendingIntent as
                                // the direct call, with AUTOPLAY set to true.
                                intent.putExtra("com.selratia.ensay.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.selratia.ensay.extra.AUTOPLAY", true);
                                intent.putExtra("com.selratia.ensay.extra.AUTOPLAY_INTENT", pendingPlay);
                                this.startService(intent);
                            }
                            Audio553967.getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                case 12:
                    // Download the track
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // The same routing as the autoplay download, without a play intent: a
                            // bound service gets download, and otherwise an intent goes out with
                            // AUTOPLAY false.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.selratia.ensay.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selratia.ensay.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.selratia.ensay.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; without one the request is dropped.
                case 13:
                    // Cancel the download
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Both groups start the row the same way a tap on it does.
                case 14:
                case 15:
                    this.playTrackAt(position);
                    Audio553967.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop apply only when the row is the service's current track and
                    // the service is playing this playlist. Other rows do nothing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        // The error count and autoplay are reset before the pause intent, as in
                        // the stop and restart cases.
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);

                        // Set up the event to pause the selected track
                        final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);

                        // Set up the event to stop the selected track
                        final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    return true;
                case 18:
                    // Restart the track from the beginning
                    if (this.audioService != null && this.playlist != null) {
                        boolean needNotify = false;
                        // Restarting the current track seeks to 0 and also resets the cached
                        // resume position. For any other row, only the resume position is reset,
                        // which needs the cache service.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            // Restarting the current row clears the error count and autoplay
                            // before seeking, as the pause and stop cases do.
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoPlay(false);

                            // Jump to the start
                            this.audioService.seekTo(0);

                            if (this.cacheService != null) {
                                // The resume position is keyed by the row's URI in the local list.
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }

                            needNotify = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);

                            needNotify = true;
                        }
                        // The list is redrawn only when a position was actually reset.
                        if (needNotify) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    // Delete the cached file
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Deleting follows the same routing as downloading: the bound service
                            // directly, otherwise a DELETE intent to AudioCacheService.
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.selratia.ensay.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selratia.ensay.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        // Position -1 and any group not handled above fall through to the default handling.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // super.onCreate runs first, and the broadcast manager is created next, before onStart
        // registers every receiver with it.
        super.onCreate(savedInstanceState);

        // Create the broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio553967_activity_title);

        // Set up the music control toolbar
        final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        // The music controls are inflated before any button lookup below, because the buttons live
        // in that layout.
        if (stub != null) {
            // The stub is pointed at music_controls and inflated with NO_ID, which leaves the
            // inflated root with its own id instead of replacing it.
            stub.setLayoutResource(R.layout.music_controls);
            // inflate and show the content
            stub.setInflatedId(View.NO_ID);
            final View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields; the other controls are looked up only
        // to attach the click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        final ImageButton previousButton = (ImageButton) this.findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is assumed to be present. Several methods later dereference it without
        // a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);

        // use this setting to improve performance
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because savePlaybackPosition reads and
        // refreshPlaylistAdapter sets its position.
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 means no theme color has been set yet.
        if (this.themeColor == -1) {
            // The accent color later goes to AppUtils.getAppName for the share text fallback.
            this.themeColor = AppUtils.getAccentColor(this);
        }

        // Handle restoring state
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Bundle getters return false, null or 0 for absent keys, so a bundle lacking a key
            // restores the default.
            restoringTrackInfo = savedInstanceState.getBoolean(Audio553967.STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(Audio553967.STATE_LAST_BAD_HTML);
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable(Audio553967.STATE_TRACK_INFO_ITEM);
            // A saved trackInfoItem means a metadata fetch was still running when state was saved.
            // That is treated as restoring track info, which selects the 0 max age below.
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(Audio553967.STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(Audio553967.STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(Audio553967.STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(Audio553967.STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(Audio553967.STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(Audio553967.STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(Audio553967.STATE_TRACK_INFO_SCROLLY, 0);

            // A saved status text goes back into the title line at once, before the service
            // connects and updates it.
            this.statusText = savedInstanceState.getString(Audio553967.STATE_STATUS_TEXT);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // The deferred spinner request survives a restart, so onCreateOptionsMenu can still
            // start it.
            this.startProgressWhenReady = savedInstanceState.getBoolean(Audio553967.STATE_START_PROGRESS_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(Audio553967.STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(Audio553967.STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = this.getIntent();
        // autoPlayTrack stays -1 unless the launcher passed a track index.
        if (intent != null) {
            // track index may be passed by launcher
            this.autoPlayTrack = intent.getIntExtra(Audio553967.EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(Audio553967.EXTRA_FROM_NOTIFICATION, false);
        }
        // autoPlayPending always starts false here; only autoPlayTrack comes from the launch.
        // Below, while the manager is still loading or expanding, no new load or build starts, and
        // the list is expected from the manager's broadcast.
        this.autoPlayPending = false;

        // Specify adapter for recyclerView
        if (!Audio553967_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check here to determine if we can re-expand
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio553967_track_types,
                    R.array.Audio553967_track_files);
            // See if the playlist is dynamic
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours, the maximum age passed to the manager on a normal
                // start. 0 is passed while the track info dialog is shown or its fetch is being
                // restored.
                final long duration = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				this.loadPlaylist(duration);
			} else {
				// A list that cannot expand is built synchronously from the resource arrays, with
				// the saved shuffle and repeat modes applied.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = Audio553967.EXTRAS_PLAYLIST_ID;

				// Build the playlist immediately
				final Playlist.PlaylistExpander filled = expander.addTracks(
						this,
						R.array.Audio553967_track_files,
						R.array.Audio553967_track_titles,
						R.array.Audio553967_track_descriptions,
						R.array.Audio553967_track_types);
				// AUTOMATIC expansion and the saved modes are set on the filled expander before
				// build, so the built list starts with them.
				filled.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				filled.shuffleMode = this.getSavedShuffleMode();
				filled.repeatMode = this.getSavedRepeatMode();
				filled.id = this.getClass().getName();
				this.playlist = filled.build();
                // refreshPlaylistAdapter also performs a launch autoplay, but only when the
                // service is already bound; otherwise onServiceConnected does it.
                this.refreshPlaylistAdapter();
			}
		} else {
            // On a fresh start while the manager is busy, the flags are recomputed from the
            // resources. On a restore they have already come from the bundle.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio553967_track_types,
                        R.array.Audio553967_track_files);
            }
            // If the playlist is expanding, keep the refresh animation going
            if (Audio553967_PlaylistManager.isExpanding(this)) {
                // The spinner is restarted only for an expansion still in progress. The
                // PLAYLIST_EXPANDED or ERROR broadcast stops it.
                this.startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // A missing display leaves lastRotation at -1.
        final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

    	// Colors are applied last, after the controls have been inflated.
    	this.applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case Audio553967.DIALOG_TRACK_INFO:
                // pass null explicitly as the view for this layout
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The dialog is created once and reused by showDialog. onPrepareDialog fills in
                // its text each time it is shown.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog in either way clears showingTrackInfo, so it
                                // is not reopened after a restore.
                                Audio553967.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio553967.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case Audio553967.DIALOG_GETTING_TRACK_INFO:
                // Setup the indeterminate progress dialog
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog creates a fresh one. If no task is running, nothing changes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Stop the task
                        if (Audio553967.this.activeTask != null) {
                            Audio553967.this.activeTask.cancel(true);
                            Audio553967.this.activeTask = null;
                            Audio553967.this.trackInfoItem = null;
                            Audio553967.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the flag on, the share item is pinned to the toolbar with its own icon; with it
        // off, the item is removed.
        if (this.shareAsActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A start request made before the
        // menu was built is applied here.
        if (this.needRefreshAction) {
            // refreshMenuItem is taken from each newly built menu, so it belongs to the current
            // menu.
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the animation on the refresh item if it was requested before the menu was ready
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            // No menu item
            this.refreshMenuItem = null;

            // Remove the refresh menu item
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Set up the content ad
        super.onDelayedAdLoad();
        // The content ad is loaded again whenever the base class signals a delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled so its callback does not post dialog work to a destroyed
        // activity.
        if (this.activeTask != null) {
            this.activeTask.cancel(true);
            this.activeTask = null;
        }
        // trackInfoItem is cleared so nothing of a pending fetch outlives the activity.
        // audioService is dropped next; onServiceDisconnected does not clear it, so this is the
        // only place it is set to null explicitly.
        this.trackInfoItem = null;

        // Clear the service variable
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Stop is sent whatever list the service is playing.
            case R.id.stop:
                if (this.audioService != null) {
                    // Set up the event to stop the service
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding. The spinner started by
                // expandPlaylist keeps running until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
                this.savePlaybackPosition();
                this.expandPlaylist();
                Audio553967.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            	handled = true;
            	break;
            case R.id.share:
                // Get the artist and title of the current song, or the description of the current song
                String text = "";
                // The share text prefers the service's loaded track title, with the URL added for
                // streams. Next comes the local current item. The app name is the last resort.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += trackItem.uri;
                        }
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // describeNowPlaying uses the local current item's own fields, adding the URL
                    // only for remote items.
                    text = this.describeNowPlaying(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor));
                }

                // Start the share activity
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            // Repeat entries need a local list, and without one the item goes on to super. The
            // shuffle entries run without that check but never set handled, so super sees them
            // too.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }

        // Return super when not handled
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause.
        super.onPause();

        // Save the activity state
        this.savePlaybackPosition();

        // No longer changing
        this.configChanging = false;
    }

    /**
     * Fills the track info dialog, or starts fetching the track info for the progress dialog.
     *
     * @param id the id of the dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // super runs first for every id; the switch then fills or starts work only for this
        // screen's two dialogs.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section, with its heading and divider, is shown only when its text is
                // non-empty.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    String label;
                    TextView view = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // A missing title shows track_has_no_title rather than a blank line.
                        view.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }
                    final View artistHeader = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description all follow one pattern:
                    // heading, divider and text share a single visibility, and only the
                    // description also restores the scroll offset.
                    if ((this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)) {
                        label = this.trackInfoArtist;
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(label);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeader = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)) {
                        label = this.trackInfoAlbum;
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(label);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeader = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null && this.trackInfoYear.length() > 0)) {
                        label = this.trackInfoYear;
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(label);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)) {
                        label = this.trackInfoShoutcast;
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(label);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeader = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)) {
                        label = this.trackInfoDescription;
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(label);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)Audio553967.this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // scrollTo is posted because before layout the scroll view
                                        // has no measured content, and an immediate scroll would
                                        // have no effect.
                                        scrollView.scrollTo(0, Audio553967.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // trackInfoItem is the hand-off from the context menu or from a restored bundle;
                // the item's type decides between a stream fetch and a tag read.
                if (this.trackInfoItem != null) {
                    final AudioItem item = this.trackInfoItem;
                    if (item.type.isLiveStream()) {
                        // A live stream whose URL matches lastBadHtml skips the metadata fetch
                        // and shows only the item title. A null URL also takes this path, since
                        // isDifferentFromLastFailure returns false for it.
                        if (this.isDifferentFromLastFailure(item.uri)) {
                            // Get the information
                            this.trackInfoItem = item;

                            // Start the task to get the shoutcast metadata
                            final MetadataFetchTask.ResultListener callback = new Audio553967_TrackInfoResultListener(this, item);
                            // The task is kept in activeTask so that cancelling the progress
                            // dialog or onDestroy can stop it.
                            final MetadataFetchTask task = new MetadataFetchTask(callback);
                            this.activeTask = task;

                            // The task receives the stream URI; its listener holds this activity
                            // and the item.
                            task.execute(new String[]{item.uri});
                        } else {
                            // Show dialog with item title only
                            this.showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        // Get the information
                        this.trackInfoItem = item;

                        // Callback for the album, artist, and year metadata; the title is the item's
                        final TrackInfoListener callback = new Audio553967_TrackInfoCallback(this, item);

                        // Assets are read through a file descriptor; any other local item is
                        // handed to FileInfoTask by its URI.
                        if (item.isAsset()) {
                            // Set up the asset task
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            // activeTask is set before openFd, and the catch below clears it again
                            // when the asset cannot be opened.
                            this.activeTask = assetTask;

                            try {
                                // The asset path is folder + "/" + url, or the url alone when the
                                // folder, or the playlist while it loads, is null or empty. For
                                // example, folder "music" and url "a.mp3" give "music/a.mp3".
                                final String fileName = playlist == null || playlist.folder == null || "".equals(playlist.folder) ?
                                        item.uri : playlist.folder + "/" + item.uri;
                                // openFd works only for assets stored uncompressed. Any
                                // IOException falls through to the title-only dialog below.
                                final AssetFileDescriptor descriptor = this.getAssets().openFd(fileName);

                                // Start the asynchronous task to get the title, album, artist, and year metadata
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (final IOException e) {
                                e.printStackTrace();

                                // We are done
                                this.activeTask = null;
                                // The task reference and item are cleared before the post, so a
                                // later cancel of the progress dialog finds nothing to cancel.
                                this.trackInfoItem = null;

                                // Show dialog with item title only
                                if (this.mainHandler != null) {
                                    this.mainHandler.post(new Audio553967_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            // Set up the file task
                            final FileInfoTask task = new FileInfoTask(callback);
                            this.activeTask = task;

                            // Start the asynchronous task to get the title, album, artist, and year metadata
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (this.mainHandler != null) {
                    // track info must have been reset: the progress dialog goes and a toast tells
                    // that there is no track info
                    this.mainHandler.post(new Audio553967_TrackInfoErrorRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Select the mode for shuffle
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // The system calls this before showing the menu, so the checked entries follow changes
        // made with the toolbar buttons since the last display.
        if (shuffleModeItem != null) {
            final SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
                // The checked entry always reflects the saved preference.
                final MenuItem item = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                // Starts at OFF, so any mode other than ALL_TRACKS or ONE_TRACK checks the off
                // entry.
                int id = R.id.repeat_mode_off;

                // Select the mode for repeat
                final Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                final MenuItem repeatModeMenuItem = repeatMenu.findItem(id);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types used as request codes; each uses pendingTrackIndex,
        // still set from the request, as the position.
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which a cancelled request can return, is treated as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, whether the permission was
        // granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

	@Override
	protected void onRestart() {
		// A reload or re-expand is started here, before the activity is visible again.
		super.onRestart();
		// Expand or reload the playlist as soon as possible
		if (this.playlistExpandable) {
			// Runs only for lists the manager handles; a list built at once from resources needs
			// no reload.
			AdManager.refresh();
			// An EXPANDED status re-expands from the resources. A SAVED status reloads the file if
			// it is older than 24 hours (86400000 ms). Any other status changes nothing.
			final PlaylistStatus status = Audio553967_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
                return;
			} else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
		}
	}

    private void expandPlaylist() {
        // Uses the application context, while loadPlaylist and savePlaylist use the activity; the
        // target is the same manager class.
        final Intent intent = new Intent(
                "com.selratia.ensay.Audio553967.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Audio553967_PlaylistManager.class);

        // Create an expander
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The expander carries only the id, the modes and the owner. The manager fills it in from
        // the resource arrays named in the extras.
        expander.name = Audio553967.EXTRAS_PLAYLIST_ID;

        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();

        // The id is the class name and the modes come from preferences, the same values onCreate
        // sets on a list it builds directly; the resource array ids added below are also the ones
        // onCreate builds from.
        expander.id = this.getClass().getName();

        // Copy the expander's playlist to the PlaylistManager as input
        Audio553967_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass information from XML array resource file
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553967_track_files);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553967_track_titles);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553967_track_descriptions);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553967_track_types);

        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", Audio553967.EXTRAS_PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING makes the manager write the result to the playlist file. This is
        // why the PLAYLIST_EXPANDED handler does not save the list itself.
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The input playlist is handed to the manager through setCurrentPlaylist before the
        // service starts, because the intent carries only resource ids and the file name.
        this.startService(intent);
		
		// Keep the refresh button spinning until the playlist has been expanded
		this.startRefreshAnimation();
    }

    @Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);

        // trackInfoItem is non-null only while a fetch is running, so saving it tells onCreate to
        // fetch again after a restore.
        if (this.trackInfoItem != null) {
            state.putParcelable(Audio553967.STATE_TRACK_INFO_ITEM, this.trackInfoItem);
        }
        // lastBadHtml is saved so a stream that failed before is not fetched again after
        // recreation.
        state.putString(Audio553967.STATE_LAST_BAD_HTML, this.lastBadHtml);
        state.putBoolean(Audio553967.STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                // The scroll offset is read from the live view only while the dialog is showing.
                // Otherwise the key is not written, and onCreate restores 0.
                this.trackInfoScrollY = scrollview.getScrollY();
                state.putInt(Audio553967.STATE_TRACK_INFO_SCROLLY, this.trackInfoScrollY);
            }
        }
        // The section texts are saved whether or not the dialog is showing, and onCreate restores
        // them unconditionally.
        state.putString(Audio553967.STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        state.putString(Audio553967.STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        state.putString(Audio553967.STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        state.putString(Audio553967.STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        state.putString(Audio553967.STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        state.putString(Audio553967.STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        state.putBoolean(Audio553967.STATE_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
        state.putBoolean(Audio553967.STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        state.putBoolean(Audio553967.STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        state.putString(Audio553967.STATE_STATUS_TEXT, this.statusText);
    }

	@Override
	protected void onStart() {
        super.onStart();
		
		// Get the player type
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the playback service if necessary
		if (!this.serviceBound && !this.bindRequested) {
			// bindRequested guards the window between bindService and onServiceConnected, so
			// repeated starts do not bind twice.
			this.bindRequested = true;
	        // BIND_AUTO_CREATE creates the service if it is not running; the START action and the
	        // PLAYER_TYPE extra travel with the bind intent.
	        final Intent intent = new Intent("com.selratia.ensay.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}

        // Connect to the cache service
        if (!this.cacheBound) {
            // bindService returns whether the bind was requested, so cacheBound is true before the
            // connection completes, and onStop unbinds even if it never did.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver hears state, text, position, track and error broadcasts, and acts
        // only while the service plays this list.
        if (this.audioServiceReceiver == null) {
            // Set up the audio broadcast receiver
            final IntentFilter filter = new IntentFilter("com.selratia.ensay.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.ensay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.ensay.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.ensay.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.ensay.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                // These receivers are local broadcasts, so only senders in this process reach
                // them. Each is unregistered in onStop and set back to null, so the next onStart
                // registers a fresh one.
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            // Set up the ringtone receiver
            final IntentFilter ringtoneFilter = new IntentFilter("com.selratia.ensay.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selratia.ensay.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        // All five manager broadcasts are heard; saves are ignored, and errors at most stop the
        // spinner.
        if (this.playlistReceiver == null) {
            // Create a PlaylistManagerReceiver to find out when the list is loaded
            final IntentFilter playlistFilter = new IntentFilter("com.selratia.ensay.Audio553967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.selratia.ensay.Audio553967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.selratia.ensay.Audio553967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.selratia.ensay.Audio553967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.selratia.ensay.Audio553967.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        if (this.cacheReceiver == null) {
            // Set up the cache receiver, so the rows follow the cache state. STATUS_CHANGE is left
            // out: the sync task's own setStatus calls send it.
            final IntentFilter cacheFilter = new IntentFilter("com.selratia.ensay.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.selratia.ensay.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.selratia.ensay.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.selratia.ensay.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.selratia.ensay.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.selratia.ensay.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.selratia.ensay.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }

        // Update the playback progress and widgets
        this.updatePlaybackUi();
	}

    @Override
	protected void onStop() {
		super.onStop();

        // Save the playlist on stop, unless we are in the middle of expanding or saving it
        if (this.playlistExpandable && !Audio553967_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding, so two writes to
            // the same file never run at once.
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // The time stops blinking with the screen; a paused playback starts it again when
        // the service connects on the next start.
        this.stopBlinking();

        // Unbind from the playback service
        if (this.serviceBound || this.bindRequested) {
            // Unbinding also when only bindRequested is set covers a bind that has not connected
            // yet.
            this.unbindService(this.playbackConnection);
            // Both flags are reset so that the next onStart binds again.
            this.serviceBound = false;
            this.bindRequested = false;
		}

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Unbind from the cache service
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // Reset the controls
        this.trackTitleView = null;
        // These are looked up again on the next start. updatePlaybackUi and the receivers find
        // them when they are null.
        this.seekBar = null;

        // Stop the animation
        this.stopRefreshAnimation();
	}

    /**
     * Brings the cache states of the playlist's items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * owner must be assigned before execute(). doInBackground reads the owner's playlist and
         * services from the worker thread.
         */
        Audio553967 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] items) {
            // All cache changes go through cacheService calls; the task itself only returns
            // whether any happened.
            final Playlist playlist = this.owner.playlist;
            boolean needUpdate = false;
            if (playlist != null && this.owner.cacheService != null) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                final boolean preserveSyncedCache = CacheSettings.isEnabled();
                final boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (this.owner.audioService != null) {
                    final boolean isPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service is playing another playlist, AudioItem.empty() stands in as
                    // the current item, and isPlaylist keeps the playback-state branch below from
                    // running.
                    final AudioItem currentItem = isPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = this.owner.playlist.size();

                    // isCancelled is checked before each item, so a cancel from the receiver or
                    // onStop ends the loop early, and AsyncTask then skips onPostExecute.
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        final AudioItem item = this.owner.playlist.getItem(i);

                        if (item != null) {
                            final String url = item.uri;
                            final boolean isTrack = item.matches(currentItem);

                            // We only care about cached files
                            if (this.owner.cacheService.isDownloaded(url)) {
                                // Get the local cache item
                                final CacheItem localCacheItem = this.owner.cacheService.getCacheItem(url);

                                // For example, with preservation on, an entry in state DOWNLOADED
                                // whose file exists becomes synced, while a synced entry whose
                                // file has gone loses its sync flag.
                                if (localCacheItem.downloaded) {
                                    // Unsync the item if its file cannot be reached
                                    if (!(preserveSyncedCache && this.owner.isCachedFileAvailable(localCacheItem.fileName))) {
                                        // A synced entry stays synced only while preservation is
                                        // on and its sync file still exists in the cache folder.
                                        // Otherwise the sync flag is dropped.
                                        this.owner.cacheService.setDownloaded(url, false);
                                        needUpdate = true;
                                    }
                                } else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry becomes synced when its sync file is
                                    // present and preservation is on. Otherwise its state is reset
                                    // to NONE. Either way the list needs redrawing.
                                    if (preserveSyncedCache && this.owner.isCachedFileAvailable(localCacheItem.fileName)) {
                                        this.owner.cacheService.setDownloaded(url, true);
                                    } else {
                                        this.owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    // Update display to show cache changes
                                    needUpdate = true;
                                }

                                // Check for queued cache requests
                                final CacheItem.CacheState cacheState = localCacheItem.state;
                                // Queued downloads start only with auto-caching on, and never for
                                // live streams or items that are not cacheable.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !isTrack)) {
                                    // Mark playing or streaming items stopped if they are not the active track
                                    this.owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    // Any other item still marked PLAYING or STREAMING is set to
                                    // STOPPED, so only the service's current track of this
                                    // playlist shows as active.
                                    needUpdate = true;
                                }
                            }

                            // If the audio is playing the item, set the cache state to reflect playback
                            if (isPlaylist && isTrack) {
                                // The current track's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped service
                                // leaves the state as reconciled above.
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {    // no audio service yet
                    // Without a bound audio service, only the sync and download reconciliation
                    // runs. Playback states are left as they are.
                    final int trackCount = this.owner.playlist.size();
                    // This loop repeats the sync and download checks of the loop above, without
                    // the queued download start or the playback states.
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;

                            // We only care about cached files
                            if (this.owner.cacheService.isDownloaded(url)) {
                                // Get the local cache item
                                final CacheItem localCacheItem = this.owner.cacheService.getCacheItem(url);

                                if (localCacheItem.downloaded) {
                                    // Unsync the item if its file cannot be reached
                                    if (!(preserveSyncedCache && this.owner.isCachedFileAvailable(localCacheItem.fileName))) {
                                        this.owner.cacheService.setDownloaded(url, false);
                                        needUpdate = true;
                                    }
                                } else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (preserveSyncedCache && this.owner.isCachedFileAvailable(localCacheItem.fileName)) {
                                        this.owner.cacheService.setDownloaded(url, true);
                                    } else {
                                        this.owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result tells onPostExecute whether any cache state changed and the list needs
            // redrawing.
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onPostExecute(final Object object) {
            // Update the display with any changes
            final Boolean result = (Boolean) object;
            // A cancelled task never touches the UI. onStop cancels it, so a late result cannot
            // redraw a stopped activity.
            if (!this.isCancelled() && result && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	/**
	 * Applies the toolbar swatch to the music controls.
     * @param newThemeColor the background color, or -1 to keep the current one
	 * @param swatchColor the color for the controls
	 */
    @Override
	protected void onToolbarSwatchReady(final int newThemeColor, final int swatchColor) {
		// -1 keeps the current background. The swatch color goes straight to applyThemeColor,
		// where -1 means derive from the theme.
		if (newThemeColor != -1) {
			// The color is kept in toolbarColor as well as applied to the controls' background.
			this.toolbarColor = newThemeColor;
			final LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

        this.applyThemeColor(swatchColor);
    }

    @Override
	protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Shows the current list in the RecyclerView, restores the saved scroll position and carries
     * out a launch autoplay if the service is bound. It runs after the list is built in onCreate
     * and after each load or expansion.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            // Activity is not ready to display data yet
            return;
        }
        // The adapter is created once. After that the same adapter is given each newly loaded or
        // expanded list.
        if (this.recyclerView.getAdapter() == null) {
            // The activity serves as context and as the adapter's click and context menu listener;
            // each row uses this screen's own layout.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio553967));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restore the saved list position
        final SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        // getPreferences is this activity's private file, the one savePlaybackPosition writes.
        if (settings != null) {
            // The scroll position saved by savePlaybackPosition is restored here, defaulting to
            // the top.
            int newPosition = settings.getInt(Audio553967.STATE_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(newPosition);
            }
        }

        // If a track should be played, play it only when not already running same playlist
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on a different
                // playlist. It never interrupts playback, and it never restarts the same paused
                // list. The flags are cleared either way. While the service is unbound they stay
                // set, and onServiceConnected handles them.
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isSamePlaylist)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                // For example, autoPlayTrack 4 with the service stopped plays row 4, while with
                // the service playing anything nothing starts. Either way autoPlayTrack becomes
                // -1.
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                final boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isSamePlaylist)) {
                    this.playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Selects a row and, with a bound service, hands this list over and starts playing that index.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            // The local current index moves even when playback cannot start. Without an adapter
            // item or a bound service, only the highlighted row changes.
            this.playlist.setCurrentIndex(index);
        }

        // Start the list playback
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
        // The playlist is handed to the service before the play intent, so TRACK_INDEX refers to
        // this list's order, including any shuffle.
        if (selectedItem != null && this.audioService != null) {
            // Copy the current playlist to the service
            this.audioService.setPlaylist(this.playlist);

            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);

            // Set up the event to start the selected track
            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            intent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Find the title view again on the next update
            this.trackTitleView = null;

            if (!this.serviceBound) {
                // If not yet bound, the same play intent is used to bind. bindRequested is set
                // first so that onStart does not bind a second time before onServiceConnected
                // arrives.
                this.bindRequested = true;
                // The bind carries the play intent, but binding does not deliver it again;
                // startService above already did.
                this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
            } else {
                // Update the user interface with the current status
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Reads the repeat mode from the shared preference, the one source for the indicator, the menu
     * and newly loaded lists.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getAudioPrefs();
        // The modes are stored as enum names. Enum.valueOf throws IllegalArgumentException if a
        // stored name does not match a current constant.
        if (prefs != null) {
            // Select the mode for repeat
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(Audio553967.PREF_MEDIA_REPEAT_MODE, Playlist.RepeatMode.OFF.name()
            ));
        }
        // These fallbacks apply only when no preferences are available: first the local list, then
        // the service, then OFF.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode for the shuffle mode, with SEQUENTIAL as both the stored
     * default and the last fallback.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(Audio553967.PREF_MEDIA_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()
            ));
        }
        // These fallbacks apply only when no preferences are available: first the local list, then
        // the service, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getAudioPrefs() {
        // The shuffle and repeat modes live in this named file. The list position and playback
        // state go to getPreferences instead.
        return this.getSharedPreferences("com.selratia.ensay.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, and with a list also its playback state and current
     * index, in this activity's private preferences; onPause and the refresh item call it.
     */
    private void savePlaybackPosition() {
        // Save the activity state
        if (this.layoutManager != null) {
            int newPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list. Position 0 is
            // stored instead.
            if (newPosition == -1) {
                newPosition = 0;
            }
            // Save the current song list position
            SharedPreferences mediaPrefs = this.getPreferences(MODE_PRIVATE);
            if (mediaPrefs != null) {
                SharedPreferences.Editor edit = mediaPrefs.edit();
                if (edit != null) {
                    edit.putInt(Audio553967.STATE_LIST_INDEX, newPosition);

                    if (this.playlist != null) {
                        // The playback state name and current index are saved next to the scroll
                        // position, under the STATE_PLAYER_STATE and STATE_CURRENT_TRACK keys.
                        edit.putString(Audio553967.STATE_PLAYER_STATE, this.playlist.playbackState.name());
                        edit.putInt(Audio553967.STATE_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Started when paused playback is seen and stopped by stopBlinking; each run toggles the
        // current time's visibility once.
        @Override
        public final void run() {
            // Blink on or off
            if (Audio553967.this.currentTimeView != null) {
                // Each tick shows or hides the time and then flips blinkVisible. It starts false,
                // so the first tick hides the time.
                Audio553967.this.currentTimeView.setVisibility(Audio553967.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio553967.this.blinkVisible = !Audio553967.this.blinkVisible;
            }
        }
    });

    /**
     * Checks if the service is playing this activity's playlist.
     */
    private boolean isPlayingPlaylist() {
        // The service counts as playing this playlist only if it holds a list that isSamePlaylist ours.
        // The receivers and controls use this to filter.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void updateStatusText(final String statusText) {
        // The title view is cached; onStop and playTrackAt set it to null so it is found again
        // here.
        if (this.trackTitleView == null) {
            // Find the views we need to access
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void setTrackTitle(final String trackTitle) {
        // statusText is kept so the title can be restored from the saved state and compared
        // against the no_track placeholder.
        this.statusText = trackTitle;
        this.updateStatusText(trackTitle);
    }

    /**
     * Updates the progress UI when the playlist's playback progresses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The updater stops rescheduling itself once playback is paused or stopped, or once
            // onStop has cleared the seek bar.
            if (Audio553967.this.audioService != null && Audio553967.this.seekBar != null) {
                // The position is read straight from the service on each tick, alongside any
                // POSITION_CHANGED broadcasts.
                final int position = Audio553967.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio553967.this.seekBar.setProgress(position);
                    Audio553967.this.setCurrentTimeText(TimeFormat.format(position));
                } else {
                    Audio553967.this.seekBar.setProgress(position);
                    Audio553967.this.setCurrentTimeText("0:00");
                }

                // While the audio is playing, update the progress once per second
                if (Audio553967.this.audioService.isPlaying()) {
                    // Progress is refreshed once per second (REFRESH_TIMER = 1000 ms) for as long
                    // as the service reports playing.
                    Audio553967.this.seekBar.postDelayed(Audio553967.this.progressUpdater, Audio553967.REFRESH_TIMER);
                }
            }
        }
    };

    /**
     * Shows the current playback time.
     * @param timeString
     */
    private void setCurrentTimeText(final String timeString) {
        // Found lazily and kept; unlike seekBar, onStop does not clear it.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    /**
     * Shows the track duration.
     * @param timeString
     */
    private void setTotalTimeText(final String timeString) {
        if (this.totalTimeView == null) {
            // Access the duration label
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // An invalid position adds no entries at all. A valid position whose item is null still
        // gets the sound and share entries under a generic header.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            // Track info is offered only for a non-null item, since its handler needs the item's
            // type and URI.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, matching the check in
            // startSetRingtoneService.
            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receives the ringtone service's results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.selratia.ensay.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selratia.ensay.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts and updates the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so this handler may touch views
            // and activity fields directly.
            final String action = intent.getAction();

            // Playlist loaded so update the adapter
            if ("com.selratia.ensay.Audio553967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Ownership is decided before this.playlist is replaced below, because the check
            	// compares the service's list with the old list. A service with no playlist at all
            	// also counts as owning it, so the loaded list is handed over to it.
            	boolean playlistIsOwnedByService = false;
                if (Audio553967.this.audioService != null) {
                	Playlist serviceList = Audio553967.this.audioService.getPlaylist();
                	if (serviceList == null || serviceList.isSamePlaylist(Audio553967.this.playlist)) {
                		playlistIsOwnedByService = true;
                	}
                }

                // Make sure the playlist modes match whatever was set
                Playlist.RepeatMode repeatMode = Audio553967.this.getSavedRepeatMode();
                // The saved modes override whatever modes were stored in the loaded file.
                Playlist.ShuffleMode shuffleMode = Audio553967.this.getSavedShuffleMode();

                // getCurrentPlaylist reads the manager's static hand-off slot, the same one
                // savePlaylist and expandPlaylist fill through setCurrentPlaylist.
                final Playlist playlist = Audio553967_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
	                Audio553967.this.playlist = playlist;
	                Audio553967.this.playlist.repeatMode = repeatMode;
	                Audio553967.this.playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may carry the service's current index and playback state
                    // into the new list before the adapter shows it.
                    Audio553967.this.syncServicePlaylist(Audio553967.this.playlist);
                    Audio553967.this.refreshPlaylistAdapter();
                    Audio553967.this.updateShuffleIndicator(Audio553967.this.getSavedShuffleMode());
                    Audio553967.this.updateRepeatIndicator(Audio553967.this.getSavedRepeatMode());

                    // Save the playlist
                    Audio553967.this.savePlaylist();

                    // If the service is playing this same playlist
                    if (playlistIsOwnedByService) {
                        // Copy the current playlist to the service
                        Audio553967.this.audioService.setPlaylist(Audio553967.this.playlist);
                        // errorCount is reset whenever the list is handed to the service here, as
                        // in every other hand-over in this class.
                        Audio553967.this.audioService.errorCount = 0;
                    }

                    // Update the user interface with the current status
                    Audio553967.this.updatePlaybackUi();

                    // If we're in the paused state, start the blinker
                    if (Audio553967.this.audioService != null &&
                            Audio553967.this.isPlayingPlaylist() &&
                            Audio553967.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio553967.this.blinker != null) {
                            Audio553967.this.blinker.start();
                        }
                    }
				}
            } else if ("com.selratia.ensay.Audio553967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded from the file is rebuilt by expanding it from
                // the resources.
                Audio553967.this.expandPlaylist();
            } else if ("com.selratia.ensay.Audio553967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Handled like PLAYLIST_LOADED but without the savePlaylist, updatePlaybackUi and
            	// blinker steps, and the refresh animation is stopped afterwards even when no list
            	// came back.
            	boolean playlistIsOwnedByService = false;
                if (Audio553967.this.audioService != null) {
                	Playlist serviceList = Audio553967.this.audioService.getPlaylist();
                	if (serviceList == null || serviceList.isSamePlaylist(Audio553967.this.playlist)) {
                		playlistIsOwnedByService = true;
                	}
                }

                // Make sure the playlist modes match whatever was set
                Playlist.RepeatMode repeatMode = Audio553967.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio553967.this.getSavedShuffleMode();

                final Playlist playlist = Audio553967_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
	                Audio553967.this.playlist = playlist;
	                Audio553967.this.playlist.repeatMode = repeatMode;
	                Audio553967.this.playlist.shuffleMode = shuffleMode;

                    Audio553967.this.syncServicePlaylist(Audio553967.this.playlist);
                    Audio553967.this.refreshPlaylistAdapter();
                    Audio553967.this.updateShuffleIndicator(Audio553967.this.getSavedShuffleMode());
                    Audio553967.this.updateRepeatIndicator(Audio553967.this.getSavedRepeatMode());

                    // If the service is playing this same playlist
                    if (playlistIsOwnedByService) {
                        // Copy the current playlist to the service
                        Audio553967.this.audioService.setPlaylist(Audio553967.this.playlist);
                        Audio553967.this.audioService.errorCount = 0;
                    }
				}
				
				// Stop the refresh animation when the expand completes
				Audio553967.this.stopRefreshAnimation();
            } else if ("com.selratia.ensay.Audio553967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore saves
            } else if ("com.selratia.ensay.Audio553967.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, because valueOf throws on any
                // other string. Only ERROR_EXPANDING stops the spinner, since only an expansion
                // starts it.
                final String statusString = intent.getStringExtra("com.selratia.ensay.PlaylistManager.extra.STATUS");
            	if (statusString != null) {
            		final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                	switch (status) {
	            		case ERROR_EXPANDING:
	                        Audio553967.this.stopRefreshAnimation();
	                        break;
	            		case ERROR_LOADING:
                		case ERROR_SAVING:
                			// Ignore
	            			break;
	            		default:
	            			// Ignore
	            			break;
            		}
            	}
            }
        }
    }

    /**
     * Receiver for the audio cache service's broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Redraw the rows, then bring the items' cache states in line with the cache
            final RecyclerView.Adapter adapter = Audio553967.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Any previous sync is cancelled first, so only the newest task can redraw the list.
            if (Audio553967.this.cacheTask != null) {
                Audio553967.this.cacheTask.cancel(true);
            }
            Audio553967.this.cacheTask = new CacheSyncTask();
            Audio553967.this.cacheTask.owner = Audio553967.this;
            // execute runs with no arguments; doInBackground does not read its parameter array.
            Audio553967.this.cacheTask.execute();
        }
    }

    /**
     * Receives the audio service's broadcasts and updates the music controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Ignore if the service is not playing this playlist
            if (!Audio553967.this.isPlayingPlaylist()) {
                // Broadcasts about any other playlist are ignored, so playing a different list
                // never changes these controls.
                return;
            }

            // Dispatch the action
            if ("com.selratia.ensay.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.selratia.ensay.extra.STATE");
                intent.getIntExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name. Enum.valueOf throws on null or
                // on an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused leaves the seek bar and times as they are; only the buttons and the
                    // blinking time change.
                    case Paused:
                        Audio553967.this.updatePlayPauseButtons(false);

                        // The blinker starts for a paused playback of this list; Playing, Stopped
                        // and Preparing stop it.
                        if (Audio553967.this.blinker != null) {
                            Audio553967.this.blinker.start();
                        }
                        break;

                    // updatePlaybackUi also schedules progressUpdater while the service reports
                    // playing.
                    case Playing:
                        // Update the progress bar and tracking
                        Audio553967.this.updatePlaybackUi();

                        Audio553967.this.updatePlayPauseButtons(true);
                        Audio553967.this.stopBlinking();
                        break;

                    // Handle a stopped player
                    case Stopped:
                        // Update the seek bar
                        if (Audio553967.this.seekBar == null) {
                            Audio553967.this.seekBar = (SeekBar)Audio553967.this.findViewById(R.id.seekbar);
                        }
                        if (Audio553967.this.seekBar != null) {
                            Audio553967.this.seekBar.setProgress(0);
                        }
                        Audio553967.this.setCurrentTimeText("0:00");

                        Audio553967.this.updatePlayPauseButtons(false);
                        Audio553967.this.stopBlinking();

                        // When playback stops, the title is cleared unless it already shows the
                        // no_track placeholder.
                        if (Audio553967.this.statusText != null &&
                                !Audio553967.this.statusText.equals(Audio553967.this.getString(R.string.no_track))) {
                            Audio553967.this.setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (Audio553967.this.audioService != null) {
                            // Get the name of the current track from the service
                            Audio553967.this.setTrackTitle(Audio553967.this.audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button before playback actually starts, so a
                        // second tap pauses rather than restarting.
                        Audio553967.this.updatePlayPauseButtons(true);
                        Audio553967.this.stopBlinking();

                        if (Audio553967.this.seekBar != null) {
                            Audio553967.this.seekBar.setProgress(0);
                        }
                        Audio553967.this.setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Update the current item in the list
                final RecyclerView.Adapter adapter = Audio553967.this.recyclerView.getAdapter();
                // Every state change redraws all rows.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selratia.ensay.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing seek bar skips the update; SEEK_POSITION defaults to 0 when absent.
                if (Audio553967.this.seekBar != null) {
                    final int currentTime = intent.getIntExtra("com.selratia.ensay.extra.SEEK_POSITION", 0);

                    Audio553967.this.seekBar.setProgress(currentTime);
                    Audio553967.this.setCurrentTimeText(TimeFormat.format(currentTime));
                }
            } else if ("com.selratia.ensay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.selratia.ensay.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the no_track placeholder. While the service is
                // stopped, any other text is replaced by an empty string, unless the placeholder
                // is already showing.
                if (statusText == null || statusText.length() == 0) {
                    statusText = Audio553967.this.getString(R.string.no_track);
                } else if (Audio553967.this.audioService != null &&
                        Audio553967.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // For example, text "Song" arriving while stopped, with "Old" in the title,
                    // becomes an empty title; with the no_track text already shown, "Song" is
                    // shown.
                    if (Audio553967.this.statusText != null &&
                            !Audio553967.this.statusText.equals(Audio553967.this.getString(R.string.no_track))) {
                        statusText = "";
                    }
                }

                // Save it so we can restore it on resume
                Audio553967.this.setTrackTitle(statusText);
            } else if ("com.selratia.ensay.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.selratia.ensay.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.selratia.ensay.extra.ERROR_MESSAGE");
                // A null error message leaves the current title in place.
                if (statusText != null) {
                    Audio553967.this.setTrackTitle(statusText);
                }
            }
        }
    }
}
