/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls. Playback runs through a bound AudioService, and each track's download state
 * comes from a bound AudioCacheService. The playlist is either built at once from resource arrays
 * or loaded and expanded by the Audio553965_PlaylistManager service, whose results come back as
 * local broadcasts; both the service connection and those broadcasts reconcile the activity's list
 * with the one the player holds. onStart binds both services and registers four local receivers,
 * and onStop saves, unbinds and unregisters in turn. Track info runs through two managed dialogs:
 * a progress dialog whose preparation starts a background lookup, then a details dialog filled
 * from fields that survive recreation. Shuffle and repeat modes are kept in shared preferences and
 * read back whenever a list is built.
 */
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
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, which is why refreshPlaylistAdapter passes this instance for both
 * roles.
 */
public class Audio553965 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Text shown by the track-info dialog (id 2). showTrackInfo or the tag callbacks fill it, and
	 * onSaveInstanceState stores it, so a recreated activity can refill the restored dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is set before showDialog(3) and read by
	 * onPrepareDialog to start the lookup, and cleared when the lookup ends, fails or is
	 * cancelled. It is saved as a parcelable so a recreated activity knows a lookup was under way.
	 */
	AudioItem pendingItem;

	/**
	 * The running metadata or tag task, kept so that cancelling the progress dialog and onDestroy
	 * can cancel it.
	 */
	ProgressTask currentTask;

	/**
	 * True while dialog 2 is meant to be visible. onPrepareDialog fills the dialog only when this
	 * is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * A live stream whose uri equals this value skips the metadata fetch in
	 * isDifferentFromLastBad. Being volatile, a write made on any thread is seen by reads on the
	 * UI thread.
	 */
	volatile String lastBadHtml;

	private static boolean initialized = true;

	/**
	 * True when the resource arrays need the PlaylistManager service to expand them. In that case
	 * the list arrives by broadcast, is saved in onStop and is rechecked in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no explicit track was requested, track 0 plays as soon as both the service and
	 * the playlist exist. It is cleared once that check has run.
	 */
	private boolean autoplayPending;

	/**
	 * Set when the activity is being kept across a configuration change, and reset in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	/**
	 * Whether the options menu keeps the refresh item. It is true only for an expandable playlist
	 * and is restored from saved state.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh item should be expanded once onCreateOptionsMenu finds it, because
	 * stopRefreshAnimation ran before the menu existed.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Each receiver is created and registered in onStart only while null, and unregistered and
	 * nulled in onStop, so a non-null value also means "registered".
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private Toast toast = null;

	/**
	 * Shared by every instance of the activity; it is used by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Refreshed from PodcastPreferences on each start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True from a successful bind in onStart until onStop unbinds or the cache service
	 * disconnects.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheRequest cacheBinding;

	/**
	 * At most one sync pass is tracked: a new cache broadcast cancels the previous task before
	 * starting another, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Background colour applied to the control bar when the toolbar swatch supplies one.
	 */
	private int toolbarColor;
	/**
	 * primaryColor tints the active controls and texts, and secondaryColor the inactive shuffle
	 * and repeat icons. Both start as white at alpha 0xDF (223 of 255, about 87% opaque) until
	 * applyThemeColors resolves the theme.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Reference to the player, obtained from the binder in playerConnection and dropped in
	 * onDestroy.
	 */
	private AudioService audioService;
	/**
	 * serviceBound follows the connection callbacks. serviceStarting is set as soon as bindService
	 * is called, so onStart does not bind twice while a connection is pending, and onStop unbinds
	 * when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * On connect, the service's playlist and this activity's playlist are reconciled before any
	 * requested autoplay runs. The order matters because playTrack hands the service the playlist
	 * field, which the reconciliation may just have replaced.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder; any other binder type would throw
			// ClassCastException here. The null checks below cover a null service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// The controls are refreshed first so the seek bar and buttons show the service's
			// state even when no playlist has been loaded yet.
			updateControls();

			// When the service is paused on this list, the current-time label starts blinking, the
			// same way the Paused broadcast is handled.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// If the service already holds this playlist, adopt the service's copy;
			// if it holds none, hand it ours.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none. A different non-empty list is left
				// alone here, though playTrack below would still hand the service the activity's
				// list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// From here the activity works with the playlist object the service
						// returned, and the adapter is pointed at the same object.
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit AutoPlayTrack from the launching intent takes precedence over the
				// generic autoplay flag. Both are cleared so that a later reconnection does not
				// restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoplayPending = false;
				} else if (autoplayPending) {
					playTrack(0);
					autoplayPending = false;
				}
			}

			// The icons are updated last, after any playlist swap, and read the stored modes.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * While this connection is bound, audioCacheService backs the cache context-menu entries,
	 * isCachedFileAvailable and CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// setCache is called before mergeAndDelete so the merge works on the cache just
			// selected.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Set the cache to use for this activity and load it.
			audioCacheService.setCache("audio_cache.dat");

			// Merge the activity-specific cache.
			audioCacheService.mergeAndDelete("Audio553965_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Clearing the flag lets the next onStart bind again.
			cacheBound = false;
			cacheBinding = null;
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Each tick flips currentTimeView between visible and invisible, and showTimeLabel stops the
	 * timer and forces the label visible. Ticks have no effect until setCurrentTimeText has looked
	 * the view up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created during construction on the UI thread, so Runnables posted from task callbacks run on
	 * the UI thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	/**
	 * The last text put into the title view. It is saved and restored across recreation and
	 * compared against the no_track string to decide whether a new title may overwrite it.
	 */
	private String statusText;

	/**
	 * Vertical scroll offset of the track-info text, saved with the instance state and reapplied
	 * when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * -1 means not yet resolved, and onCreate fills it from AppUtils. Opaque white (0xFFFFFFFF) is
	 * also -1 as an int, so that colour would be looked up again.
	 */
	int accentColor = -1;
	/**
	 * The action code (1 ringtone, 2 notification, 3 alarm) and the track index, held across the
	 * permission round trips. -1 in either means none pending, and both are reset together.
	 */
	private int pendingPermissionRequest  = -1;
	private int pendingTrackIndex = -1;

	/**
	 * These flags decide which entries onCreateItemContextMenu offers and which of them
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private boolean blinkVisible = false;

	/**
	 * Views are looked up lazily and cached. onStop nulls titleView and seekBar so they are found
	 * again after a restart.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private View trackInfoView;

	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
	 * consumed by whichever of the service connection or refreshPlaylistAdapter first has both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Request 50 is the WRITE_SETTINGS screen opened by requestWriteSettingsPermission. The result
	 * code is not used; the permission is checked again with canWriteSettings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// Attempted to acquire WRITE_SETTINGS permission.
				if (canWriteSettings()) {
					// Both pending values must still be set after the trip through Settings. If
					// either was reset in the meantime, nothing runs.
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						// Handle the pending permission request.
						handleStoragePermission(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					// Permission not granted; clear the pending request.
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets up the controls, restores the saved dialog and menu state, then either builds the
	 * playlist at once or asks the PlaylistManager service for it. Binding to the player waits for
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the toolbar.
		setToolbarTitle(R.string.Audio553965_activity_title);

		// With NO_ID, the inflated view keeps the id from its own layout instead of taking one
		// from the stub. A layout without the stub skips this step.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The null checks allow for a layout without these buttons. Each button that is present
		// sends its clicks to onClick.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn;

		btn = findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that adapter changes will not alter its own size, so
		// it can skip relaying itself out on updates.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		boolean restoreTrackInfo;
		// The managed dialogs are restored by the framework. These fields supply the content that
		// onPrepareDialog puts back into them.
		if (savedInstanceState != null) {
			restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoreTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A lookup that was in progress counts as showing track info, so the playlist is not
			// renewed further down.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoreTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The title is restored here, but updateControls may replace it later when the service
			// reports a track.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoreTrackInfo = false;
		}

		Intent intentStart = getIntent();
		if (intentStart != null) {
			autoPlayTrack = intentStart.getIntExtra("AutoPlayTrack", -1);
			intentStart.getBooleanExtra("fromNotification", false);
		}

		autoplayPending = false;

		// If the manager is idle, the playlist source decides the path: an expandable list goes
		// through the service, and any other list is built here from resource arrays. If the
		// manager is already busy, its broadcast will deliver the list, so only the refresh state
		// is set.
		if (!Audio553965_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio553965_track_types, R.array.Audio553965_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start accepts a saved list up to 86400000 ms old (24 × 60 × 60 × 1000,
				// one day). When the track info dialog is being restored, 0 is passed instead.
				long renewMillisecs = (!showingTrackInfo && !restoreTrackInfo ? 86400000L : 0L);
				loadPlaylist(renewMillisecs);
			} else {
				// This list can be loaded immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio553965/playlist_996974_841869_553965";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Audio553965_track_files,
						R.array.Audio553965_track_titles,
						R.array.Audio553965_track_descriptions,
						R.array.Audio553965_track_types);
				tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = this.getClass().getName();
				playlist = tracks.build();

				// audioService is still null here because binding waits for onStart, so the
				// autoplay part of refreshPlaylistAdapter is left to the connection callback.
				refreshPlaylistAdapter();
			}
		} else {
			// Only a fresh start recomputes these values; after recreation the saved ones are
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio553965_track_types, R.array.Audio553965_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio553965_PlaylistManager.isExpanding(this)) {
				// Update the refresh button to "in progress" state.
				stopRefreshAnimation();
			}
		}

		// Volume controls should adjust media volume for this activity.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad is loaded into its container at creation and again in onDelayedAdLoad.
		LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdContainer);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Passing -1 tells applyThemeColors to take the title colour from the toolbar theme.
		// onToolbarSwatchReady calls it again later with a real colour.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the spinner shown while that info is fetched. Both
	 * are managed dialogs, so onPrepareDialog runs each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its text and scroll views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the spinner cancels the task and forgets the item.
						// removeDialog drops the spinner from the managed set so it is not
						// restored after recreation.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;

							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dlg;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The fetch task is cancelled so it does not report back into a destroyed activity, and the
	 * service reference is dropped. Unbinding has already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * For id 2 this fills the info views from the stored fields. For id 3 it starts the lookup for
	 * pendingItem, so the fetch is tied to the spinner being shown, including when the framework
	 * restores the spinner after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView text = trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						// A null or empty title falls back to the track_has_no_title string.
						text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = trackInfoView.findViewById(R.id.artist_text);
					// Null and empty are treated alike. The heading, separator line and text are
					// each null-checked on their own, and all three are shown or hidden together.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = trackInfoView.findViewById(R.id.album_text);
					// Uses the same show-or-hide rule as the artist row.
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = trackInfoView.findViewById(R.id.year_text);
					// Uses the same show-or-hide rule as the artist row.
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = trackInfoView.findViewById(R.id.shoutcast_text);
					// The station statistics built in showTrackInfo land here. They are empty for
					// files, which hides the row.
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = trackInfoView.findViewById(R.id.description_text);
					// Only the description row restores the saved scroll offset, since it holds
					// the longest text.
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because the new text has not been laid out
								// yet. Scrolling at once would be limited by the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

				}
				break;
			case 3:
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Fetch stream metadata unless this uri failed last time.
						if (isDifferentFromLastBad(item.uri)) {
							pendingItem = item;

							// The task is stored before execute so that the spinner's cancel can
							// reach it immediately.
							MetadataFetchTask task = new MetadataFetchTask(new TrackInfoDownloadListener(this, item));
							currentTask = task;
							task.execute(item.uri);
						} else { // Cannot get more information, so show what we have.
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						pendingItem = item;

						TrackInfoTagCallback listener = new TrackInfoTagCallback(this, item);

						// Assets are opened through the AssetManager. For example, folder "music"
						// and uri "a.mp3" give "music/a.mp3", while a null or empty folder leaves
						// the uri unchanged.
						if (item.isAsset()) {
							// Local assets require an AssetFileDescriptor.
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							currentTask = assetTask;
							try {
								// Create an asset-relative path from folder and filename.
								String assetUri = item.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								if (assetFolder != null && !"".equals(assetFolder)) {
									assetUri = assetFolder + "/" + assetUri;
								}

								AssetFileDescriptor assetFd = getAssets().openFd(assetUri);
								assetTask.execute(assetFd);
							} catch (IOException e) {
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;

								if (handler != null) {
									// Show the title and description without the tags.
									handler.post(new TrackInfoFallback(this, item));
								}
							}
						} else {
							// All remote and SD card files can use a file path.
							FileInfoTask fileTask = new FileInfoTask(listener);
							currentTask = fileTask;
							fileTask.execute(item.uri);
						}
					}
				} else {
					// Cancel trying to show track info.
					if (handler != null) {
						handler.post(new TrackInfoFailure(this));
					}
				}
				break;
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml. For example, lastBadHtml null
	 * with uri "x" gives true, and uri null gives false.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		if (uri != null) {
			if (!uri.equals(lastBadHtml)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * May be called from a task callback. The lookup fields are cleared at once so another lookup
	 * may start, and all dialog work is posted to the UI thread through handler.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Pending task completed; allow another if necessary.
		currentTask = null;
		this.pendingItem = null;

		// Must use handler to display track info!
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Remove progress dialog.
					removeDialog(3);

					String separator = System.getProperty("line.separator");

					// Shoutcast station info.
					String shoutcastInfo = "";
					// A result that is the same object as DownloadResult.empty() counts as no
					// data, and only the item's own title is used. With a song title, the item
					// title is followed by a blank line and the song, for example "Radio", then
					// "Song" two line separators later.
					if (result != null && result != DownloadResult.empty()) {
						trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title);

						// A non-zero status selects the online text. The listener, peak, maximum
						// and bitrate figures are formatted into their string resources and joined
						// by line separators.
						shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ separator + getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ separator + getString(R.string.metadata_max_listeners, result.maxListeners)
								+ separator + getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					// Streams have no tag fields, so artist, album and year are emptied and the
					// dialog hides those rows.
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new dialog starts at the top rather than at an offset left by an earlier
					// one.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the track-info request: the task and the pending item are cleared.
	 */
	void stopTrackInfoLookup() {
		currentTask = null;
		pendingItem = null;
	}

	/**
	 * Resets the stored scroll so the next info dialog opens at the top.
	 */
	void applyTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	void removeTrackInfoDialog() {
		// The info dialog is built afresh for each track.
		removeDialog(2);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the shared "listening to" text for the given track.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// For example, title "T", artist "A", no album and year "Y" give "T (A, Y)"; a web link
		// appends a space and its uri. With no title, the uri alone is used.
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;
			boolean hasTitle = (title != null && title.length() > 0);
			String artist = item.artist;
			String album = item.album;
			String genre = item.year;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasGenre = (genre != null && genre.length() > 0);

			// Title and description.
			if (hasTitle) {
				nowPlayingText = title;
				if (hasArtist || hasAlbum || hasGenre) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasGenre) {
							nowPlayingText += ", " + genre;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasGenre) {
							nowPlayingText += ", " + genre;
						}
					} else if (hasGenre) {
						nowPlayingText += genre;
					}
					nowPlayingText += ")";
				}
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		// The text built above is inserted into the listening_to string. A null item, or an item
		// with neither title nor uri, inserts an empty string.
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * The action is recorded first because the permission answer arrives later in
	 * onRequestPermissionsResult, with the action as the request code and the track index only in
	 * the field. When permission is already held, the sound is set at once and both fields are
	 * cleared.
	 */
	private void handleStoragePermission(int action, int trackIndex) {
		pendingPermissionRequest = action;
		pendingTrackIndex = trackIndex;
		// Check for WRITE_EXTERNAL_STORAGE permission.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted.
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation; request the permission once the user agrees.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the pending action (1 to 3), which
										// onRequestPermissionsResult maps back to a
										// RingtoneManager type.
										ActivityCompat.requestPermissions(Audio553965.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									// Any button other than OK drops the pending request.
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						action);
			}
		} else {
			// Permission has already been granted.
			switch (action) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Codes 1, 2 and 3 are the actions sent by handleStoragePermission. A denial does nothing, but
	 * the pending fields are still cleared below. Any other code goes to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// Reached for every request code, so the pending request never outlives one answer.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Shows a confirmation dialog with yes and no buttons.
	 */
	private void showConfirmDialog(String explanation,
								   DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(explanation)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Share is pinned as an action or removed. The refresh item is kept only when needed, and its
	 * reference is stored so the refresh-state methods can expand or collapse it later; a deferred
	 * expand request is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Without the refresh action the reference is nulled, so stopRefreshAnimation falls back
		// to setting the deferral flag.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				stopRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Runs before each showing, so the checked shuffle and repeat entries follow the stored
	 * preferences rather than the menu's previous state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update selections for shuffle and repeat modes.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				MenuItem shuffleItem = shuffleMenu.findItem(itemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeat) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem repeatItem = repeatMenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the selected options menu item, identified by its id.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// When handled is false the item is also passed to the superclass. The shuffle entries set
		// it false even after acting, so the superclass sees them too.
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.share:
				String shareMetaText = "";

				// The share text is chosen in this order: the service's now-playing text plus the
				// link of a loaded remote track, then the activity list's current item, then the
				// app name.
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not worth sharing and leaves the text empty.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareMetaText = getString(R.string.listening_to, title);
					}

					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote()) {
						if (shareMetaText.length() > 0) {
							shareMetaText += " ";
						}
						shareMetaText += trackItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareMetaText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareMetaText.length() == 0) {
					shareMetaText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMetaText);
				startActivity(shareIntent);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// The repeat entries act only when a playlist exists; without one, the superclass
				// gets the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.refresh:
				// The scroll position and playback state are saved before a new expansion replaces
				// the list.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stopping goes through an intent with the service's stop action rather than a
					// direct call, like the other transport commands here.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				handled = false;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Each entry carries its action in the group id and the track position in the item id, and
	 * onContextItemSelected decodes both. Nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a device with a phone radio, as checked by
			// isPhoneCapable.
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Groups 1 to 4 and 6 are the entries added in onCreateItemContextMenu; groups 11 to 19 are
	 * cache and playback actions on the same position. An item id of -1 carries no position and
	 * goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			Intent intent;
			String shareMetaText;
			int toastRes;

			switch (item.getGroupId()) {
				case 6:
					// Track info.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// pendingItem is set before showDialog(3) because onPrepareDialog
							// reads it to start the lookup.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 1:
					// Ringtone.
					if (ringtoneEnabled) {
						// Setting a system sound needs WRITE_SETTINGS first and storage access
						// second. Without WRITE_SETTINGS the user is sent to Settings, and the
						// chain resumes in onActivityResult.
						if (canWriteSettings()) {
							handleStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
						// Returns true even while a permission prompt is still open, since the
						// work finishes later.
						return true;
					}
					break;
				case 2:
					// Notification sound.
					if (notificationEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
						return true;
					}
					break;
				case 3:
					// Alarm sound.
					if (alarmEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
						return true;
					}
					break;
				case 4:
					// Share.
					if (shareEnabled) {
						intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								// The same text builder as the options-menu share is used, but for
								// the long-pressed row rather than the current track.
								shareMetaText = buildNowPlayingText(audioItem);
								if (shareMetaText.length() == 0) {
									shareMetaText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMetaText);
							} else {
								toastRes = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, toastRes, Toast.LENGTH_LONG).show();
							}
						} else {
							toastRes = R.string.error_no_playlist;
							Toast.makeText(this, toastRes, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				case 11:
					// Download to the cache and play when complete.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// A fresh request code keeps this PendingIntent separate from those
							// built for other tracks. With flags 0, an existing match would
							// otherwise be reused with its old extras.
							int requestCode = RequestCodes.next();
							PendingIntent autoplayIntent = buildIntentForTrack(
									playlist,
									index,
									audioItem.title,
									requestCode);
							if (autoplayIntent != null) {
								// A bound cache service takes the request directly. Otherwise the
								// same request is sent as a DOWNLOAD intent that starts the
								// service, with the autoplay intent attached.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
								} else {
									intent = new Intent("com.selratia.ensay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selratia.ensay.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.selratia.ensay.extra.AUTOPLAY", true);
									intent.putExtra("com.selratia.ensay.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}
							} else {
								// Autoplay intent not created; let the user know.
								toastRes = R.string.error_unable_to_start_audio_service;
								Toast.makeText(this, toastRes, Toast.LENGTH_LONG).show();
								return true;
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;
				case 12:
					// Enqueue a download.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						// Streams and items that are not cacheable fall through without queueing
						// anything.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
								return true;
							}
							intent = new Intent("com.selratia.ensay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selratia.ensay.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.selratia.ensay.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					break;
				case 13:
					// Cancelling needs the bound service; no intent form is sent for it.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				case 14:
				case 15:
					playTrack(index);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					// Pause.
					if (audioService != null && playlist != null) {
						boolean valid = playlist.isSamePlaylist(audioService.getPlaylist());
						if (valid && playlist.isCurrentIndex(index)) {
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);

							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case 17:
					// Stop.
					if (audioService != null && playlist != null) {
						boolean valid = playlist.isSamePlaylist(audioService.getPlaylist());
						if (valid && playlist.isCurrentIndex(index)) {
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);

							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case 18:
					// Restart from the beginning.
					if (audioService != null && playlist != null) {
						boolean updateUi = false;
						boolean valid = playlist.isSamePlaylist(audioService.getPlaylist());
						if (valid && playlist.isCurrentIndex(index)) {
							// Clear the stopped position so it will be restarted and resumed from 0.
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}

							updateUi = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);

							updateUi = true;
						}

						if (updateUi) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 19:
					// Delete from the cache.
					if (playlist != null) {
						// Deletion uses the bound service when available and otherwise starts it
						// with a DELETE intent.
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
								return true;
							}
							intent = new Intent("com.selratia.ensay.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selratia.ensay.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			// Reached after a known group did nothing; the event is still reported as consumed.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Explains the need, then opens the system WRITE_SETTINGS screen for this package. The answer
	 * comes back in onActivityResult under request code 50.
	 */
	private void requestWriteSettingsPermission(int action, final int trackIndex) {
		pendingPermissionRequest = action;
		pendingTrackIndex = trackIndex;

		// Launch a dialog to allow the user to set WRITE_SETTINGS permission in Settings.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.selratia.ensay"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The list position and current track are written on every pause, so they survive the process
	 * being ended in the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		configChanging = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are rechecked. A list in EXPANDED status is expanded again, and a
		// SAVED one is reloaded with a one-day (86400000 ms) maximum age.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio553965_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // 1 day max
			}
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the recreation; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is shown. Otherwise the key is
	 * absent and onCreate's default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scroll position of the track info text.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

	/**
	 * Binds the player service (creating it through BIND_AUTO_CREATE), binds the cache service,
	 * registers the four local receivers and refreshes the controls. onStop reverses each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			// bindService does not deliver this intent to onStartCommand, so the service sees its
			// action and extras only when binding.
			Intent intent = new Intent("com.selratia.ensay.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);

			// Create service and bind to it.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind the cache service, which the cache menu entries and the sync task use.
		if (!cacheBound) {
			// The flag takes bindService's return value, so a failed bind leaves it false and
			// onStop skips unbinding.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// LocalBroadcastManager delivers only broadcasts sent inside this app's process.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.ensay.broadcast.STATE_CHANGED");
			filter.addAction("com.selratia.ensay.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selratia.ensay.broadcast.POSITION_CHANGED");
			filter.addAction("com.selratia.ensay.broadcast.TRACK_CHANGED");
			filter.addAction("com.selratia.ensay.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.ensay.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selratia.ensay.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register for PlaylistManager callbacks.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.ensay.Audio553965.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selratia.ensay.Audio553965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selratia.ensay.Audio553965.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selratia.ensay.Audio553965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selratia.ensay.Audio553965.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Register for cache changes, so the rows follow the cache. STATUS_CHANGE is left out: the
		// sync task's own setStatus calls send it.
		if (cacheReceiver == null) {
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

		// Run before the connection completes, this shows the disabled state until
		// onServiceConnected refreshes it.
		updateControls();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, cancels the
	 * cache sync, then unbinds both services and unregisters every receiver, mirroring onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio553965_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The time stops blinking with the screen; a paused playback starts it again when
		// the service connects on the next start.
		showTimeLabel();

		// serviceStarting is included because a bind may still be pending, and it too must be
		// matched by unbindService.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// These cached views are looked up again after the next start.
		titleView = null;
		seekBar = null;

		// Collapses the refresh item and clears any deferred request, so a restart does not show a
		// stale in-progress state.
		startRefreshAnimation();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 for the background means none was supplied, and the control bar keeps its colour. The
	 * title colour goes to applyThemeColors, which treats -1 the same way.
	 */
	@Override
	protected void onToolbarSwatchReady(int defaultBackgroundColor, int defaultTitleColor) {
		// Customize the toolbar swatches.
		if (defaultBackgroundColor != -1) {
			toolbarColor = defaultBackgroundColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(defaultTitleColor);
	}

	/**
	 * Sets primaryColor from the given title colour or, for -1, from the toolbar theme's active
	 * colour. secondaryColor becomes the theme's inactive colour derived from it, and every
	 * control is then tinted. Without a toolbar theme secondaryColor equals primaryColor, and for
	 * -1 primaryColor keeps its previous value.
	 */
	private void applyThemeColors(int defaultTitleColor) {
		if (defaultTitleColor == -1) {
			// Use the toolbar theme if the app theme defines one.
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				defaultTitleColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, resId));
				primaryColor = defaultTitleColor;
			}
		} else {
			primaryColor = defaultTitleColor;
		}

		// Set the music controls' primary and secondary colors.
		secondaryColor = primaryColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId),
					primaryColor);
		}

		// Customize the music controls.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN keeps the icon's shape from its alpha and replaces its colour with the tint.
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView track = (TextView) findViewById(R.id.track_title);
		if (track != null) {
			track.setTextColor(primaryColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The ad is loaded again into the same container once the delayed load is signalled.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdContainer);
	}

	/**
	 * Method to play the specified track.  If the service is not bound, it will be bound
	 * and the UI updated once it is.  If the service is already bound, the UI will be
	 * updated immediately.
	 *
	 * @param position Index of requested track.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The index is set on the activity's list before that list is handed to the service.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Nothing happens without an adapter item at that position or without a service.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", position);
				startService(intent);

				// Nulling titleView makes setTrackTitle look the view up again.
				titleView = null;

				if (!serviceBound) {
					// Service will become bound later; wait to update the UI until it is.
					serviceStarting = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Service is already bound; update the UI immediately.
					updateControls();
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, plus the playlist's state and
	 * current index, in this activity's private preferences. refreshPlaylistAdapter reads
	 * listIndex back. commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);

					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * row. It handles autoplay only when the service is already bound.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio553965));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) { // Playlist can be loaded after service is bound; check for that and fix up if need be.
			// A requested track plays only when the service is stopped, or paused on another list;
			// a paused session of this list is kept. For example, the service paused on this list
			// at track 3 with AutoPlayTrack 5 leaves playback alone, yet autoPlayTrack still
			// becomes -1.
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					// No state loaded and not playing.
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused() && !same) {
					// The state is for a different playlist.
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoplayPending) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					// No state loaded and not playing.
					playTrack(0);
				} else if (audioService.isPaused() && !same) {
					// The state is for a different playlist.
					playTrack(0);
				}
			} else {
				// With nothing requested, autoplayPending is left unchanged.
				return;
			}
			autoplayPending = false;
		}
	}

	/**
	 * A preferences file separate from the one getPreferences uses, holding the shuffle and repeat
	 * modes.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.selratia.ensay.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name is read with OFF as the default. valueOf never returns null (it throws for
	 * an unknown name), so the fallbacks below run only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}

		return repeat;
	}

	/**
	 * Works like getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	/**
	 * Builds the PendingIntent that plays a track once its download finishes: a PLAY intent with
	 * the index, player type 0, playlist id, manager prefix and optional title. It also carries a
	 * nested PendingIntent that asks the manager to load the saved json file. The caller supplies
	 * a fresh request code.
	 */
	private PendingIntent buildIntentForTrack(Playlist playlist,
											  int trackIndex,
											  String trackTitle,
											  int requestCode) {
		PendingIntent intent = null;

		Intent playIntent = new Intent("com.selratia.ensay.audio.action.PLAY", null, this, AudioService.class);
		playIntent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);

		if (playlist != null) {
			playIntent.putExtra("com.selratia.ensay.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.selratia.ensay.extra.PLAYLIST_MANAGER_PREFIX", Audio553965_PlaylistManager.getActionPrefix());

		// A null or empty title adds no TITLE extra.
		if (trackTitle != null && !trackTitle.isEmpty()) {
			playIntent.putExtra("com.selratia.ensay.extra.TITLE", trackTitle);
		}

		// Intent that loads the playlist if it is not loaded when the track is played.
		Intent loadIntent = Audio553965_PlaylistManager.createLoadIntent(
				this, "Audio553965_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(
				this, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.selratia.ensay.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		int flags = 0;

		intent = PendingIntent.getService(
				this, requestCode, playIntent, flags);

		return intent;
	}

	/**
	 * True whenever the service holds a list that isSamePlaylist matches, whatever the playback
	 * state; paused and stopped count too.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;

		if (audioService != null) {
			if (playlist != null) {
				boolean valid = playlist.isSamePlaylist(audioService.getPlaylist());
				if (valid) {
					playing = true;
				}
			}
		}

		return playing;
	}

	/**
	 * Checks the file path the cache service maps the key to. It returns false while the cache
	 * service is unbound, or for a null or empty key.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachedFilePath(uri)).exists();
	}

	/**
	 * Prior to API level 23, WRITE_SETTINGS permission is automatically granted.
	 *
	 * @return true if the app has WRITE_SETTINGS permission.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Devices whose phone type is PHONE_TYPE_NONE cannot take a ringtone, and that entry is
	 * withheld for them.
	 */
	private boolean isPhoneCapable() {
		boolean phoneCapable = true; // Default to true if TelephonyManager is unavailable.

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			phoneCapable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return phoneCapable;
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid item, a non-stream item
	 * and, for ringtones, a phone; the first failure shows a toast. The work itself goes to
	 * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// Get the AudioItem at this position in the list.
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						// A ringtone can only be set on a phone-capable device.
						if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.selratia.ensay.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.selratia.ensay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.selratia.ensay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String result = "";

		// Get a descriptive string describing the ringtone type, for use in a toast.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	/**
	 * SEQUENTIAL shows the shuffle drawable in the inactive tint. SHUFFLE keeps the current
	 * drawable and switches only to the primary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
		ImageButton view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			int color;
			switch (shuffle) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, stores it as
	 * PLAYLIST_MODE and optionally shows a toast. The service list is reshuffled only when there
	 * is no activity list or hasSameTracks reports a difference.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffle);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffle.name());
				ed.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both ending with the
	 * primary tint; OFF gets the plain drawable in the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeat) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both icons follow the stored preferences rather than the service's modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The service receives the mode through setRepeatMode rather than through a field of its
	 * playlist, as shuffle does. The mode is stored as REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		updateRepeatIcon(repeat);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeat.name());
				ed.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * A single Toast is reused, so quick toggles replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio553965.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Hands the given playlist to the service, keeping the service's current track
	 * selected when the service already holds the same playlist.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// Lists that matches() finds equal skip the index adjustment. Otherwise, a list
				// that isSamePlaylist rejects is returned from early, and nothing is handed to the
				// service.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service list's index is trusted only when its item is the service's
					// current item. Otherwise the current item is searched for in the new list,
					// first as an item and then by uri. For example, if the service plays uri U,
					// stored at index 4 in the new list, the index becomes 4.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = playlist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's playback state before being handed over.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Any cache broadcast redraws the rows and restarts the sync task, cancelling one still
	 * running so only the newest pass reports.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraw the rows, then bring the items' cache states in line with the cache.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio553965.this;
			cacheTask.execute();
		}
	}

	/**
	 * Runs on a background thread and walks the activity's playlist, correcting each item's
	 * downloaded flag and cache state against the files on disk and the player's state. It returns
	 * whether anything changed, and onPostExecute then redraws the list. It reads the activity's
	 * fields directly, so activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio553965 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist playlist = activity.playlist;
			boolean performedUpdates = false;

			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean queuedEnabled = CacheSettings.isAutoDownloadEnabled();

				// With a player service, the playing state is checked as well; without one, only
				// the downloaded flags are checked.
				if (activity.audioService != null) {
					boolean validPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With another playlist in the service, an empty item makes matches false
					// for every row.
					AudioItem currentTrackItem = validPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = activity.playlist.size();
					for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String itemKey = item.uri;
							boolean isCurrentTrack = item.matches(currentTrackItem);

							if (activity.audioCacheService.isDownloaded(itemKey)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
								// A downloaded flag is kept only while caching is on and the file
								// exists. A DOWNLOADED state without the flag gains the flag when
								// the file is present and drops to NONE otherwise.
								if (cacheItem.downloaded) {
									// The downloaded file must still exist and caching must be enabled.
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(itemKey, false);
										performedUpdates = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(itemKey, true);
									} else {
										activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
									}
									performedUpdates = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when auto-download is
								// enabled, and only for cacheable non-stream items.
								if (queuedEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!validPlaylist || !isCurrentTrack)) {
									// Flagged as in progress but no longer playing.
									activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.STOPPED);
									performedUpdates = true;
								}
							}

							// Update the state of the current track.
							if (validPlaylist && isCurrentTrack) {
								CacheItem.CacheState newState;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setStatus(itemKey, newState);
								performedUpdates = true;
							}
						}
					}
				} else {
					// Without a player, a file whose flag already matches the disk is skipped, and
					// every other change sets performedUpdates.
					int playlistSize = activity.playlist.size();
					for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String itemKey = item.uri;

							if (activity.audioCacheService.isDownloaded(itemKey)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(itemKey, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(itemKey, true);
									} else {
										activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
									}
								}
								performedUpdates = true;
							}
						}
					}
				}
			}

			return new Boolean(performedUpdates);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean performedUpdates = (Boolean) result;

			// Refresh the list if the cache status was updated for any items.
			if (!isCancelled() && performedUpdates && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Acts on player broadcasts only while the service holds this playlist, updating the title,
	 * buttons, seek bar and blinking time label.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts for other playlists.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.selratia.ensay.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.selratia.ensay.extra.STATE");
				intent.getIntExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing resets the position to 0:00 and shows the pause button while the
					// track loads.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showTimeLabel();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						showTimeLabel();
						break;
					// Paused makes the current-time label blink until the next Playing, Preparing
					// or Stopped state calls showTimeLabel.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showTimeLabel();

						// The title is blanked only when it shows something other than the
						// no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// Allow adapter to register position change, track download, etc., caused by audio state changes.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.selratia.ensay.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are ignored until updateControls or the Stopped case has looked
				// up the seek bar.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.selratia.ensay.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.selratia.ensay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String statusText = intent.getStringExtra("com.selratia.ensay.extra.NOW_PLAYING_TEXT");
				if (statusText == null || statusText.length() == 0) {
					// An empty text shows the no_track string. A non-empty text after a stop is
					// replaced by an empty title unless the title already shows no_track.
					statusText = getString(R.string.no_track);
				} else {
					// Ignore a text change that arrives after playback stopped.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (Audio553965.this.statusText != null && !Audio553965.this.statusText.equals(getString(R.string.no_track))) {
							statusText = "";
						}
					}
				}
				setTrackTitle(statusText);
			} else if (!"com.selratia.ensay.broadcast.TRACK_CHANGED".equals(action)
					&& "com.selratia.ensay.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.selratia.ensay.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * A loaded or expanded list replaces the activity's list with the stored modes applied. A
	 * missing saved list triggers an expansion, and an expansion error collapses the refresh item.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Constructor with default super call.
		 */
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.selratia.ensay.Audio553965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced. It is true when a service exists and
				// either holds no list or holds one that isSamePlaylist matches to the old
				// activity list. For example, a service playing another activity's list gives
				// false, so that list is not overwritten.
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio553965.this.playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio553965_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio553965.this.playlist = playlist;
					Audio553965.this.playlist.repeatMode = repeatMode;
					Audio553965.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio553965.this.playlist);

					refreshPlaylistAdapter();
					updateModeIcons();

					// The loaded list is saved back, which also makes it the manager's current
					// list.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(Audio553965.this.playlist);
						audioService.errorCount = 0;
					}

					updateControls();

					if (audioService != null && isPlayingThisPlaylist()
							&& AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.selratia.ensay.Audio553965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list to load, the tracks are expanded from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.selratia.ensay.Audio553965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio553965.this.playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio553965_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio553965.this.playlist = playlist;
					Audio553965.this.playlist.repeatMode = repeatMode;
					Audio553965.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio553965.this.playlist);

					refreshPlaylistAdapter();
					updateModeIcons();

					if (updateService) {
						audioService.setPlaylist(Audio553965.this.playlist);
						audioService.errorCount = 0;
					}
				}

				// The refresh item is collapsed even when no list came back.
				startRefreshAnimation();
			} else if (!"com.selratia.ensay.Audio553965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.selratia.ensay.Audio553965.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.selratia.ensay.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							startRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved json file, passing the maximum age in milliseconds. The
	 * receiver registered in onStart handles the LOADED and NOT_LOADED broadcasts that follow.
	 */
	private void loadPlaylist(long renewMilliseconds) {
		Intent intent = new Intent("com.selratia.ensay.Audio553965.PlaylistManager.action.LOAD", null, this, Audio553965_PlaylistManager.class);
		intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", "Audio553965_playlist.json");
		intent.putExtra("com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS", renewMilliseconds);
		startService(intent);
	}

	/**
	 * The list is handed over through the manager's static current-playlist slot before the SAVE
	 * intent starts, since only the file name travels in the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.selratia.ensay.Audio553965.PlaylistManager.action.SAVE", null, this, Audio553965_PlaylistManager.class);
		intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", "Audio553965_playlist.json");

		Audio553965_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Seeds the manager with a list built without tracks but with name, id and modes. It then
	 * sends the resource array ids so the manager expands the tracks and saves the result to the
	 * json file.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selratia.ensay.Audio553965.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553965_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Audio553965/playlist_996974_841869_553965";
		playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = this.getClass().getName();
		Audio553965_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553965_track_files);
		intent.putExtra("com.selratia.ensay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553965_track_titles);
		intent.putExtra("com.selratia.ensay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553965_track_descriptions);
		intent.putExtra("com.selratia.ensay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553965_track_types);
		intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", "Audio553965_playlist.json");
		intent.putExtra("com.selratia.ensay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The refresh item is shown expanded while the expansion runs.
		stopRefreshAnimation();
	}

	/**
	 * statusText is stored even when the view is missing, so it can be saved and compared later.
	 */
	private void setTrackTitle(String statusText) {
		this.statusText = statusText;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Stops the blink and leaves the time visible. It has no effect until currentTimeView has been
	 * looked up.
	 */
	private void showTimeLabel() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause when it is asked for and the service holds
	 * this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean showActivePauseButton) {
		// Show the pause button only while this playlist is playing.
		showActivePauseButton = (showActivePauseButton && isPlayingThisPlaylist());

		// Update the player buttons.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showActivePauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showActivePauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Expands the refresh item's action view, the in-progress look. When the menu is not built
	 * yet, startProgressWhenReady defers this to onCreateOptionsMenu.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the refresh item and drops any deferred expand.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar on every call. When the service holds this list, it loads duration,
	 * position, title and button state and starts progressUpdater while playing. Otherwise it
	 * resets to 0:00, the no_track title and a disabled seek bar.
	 */
	private void updateControls() {
		// Update the state of the seek bar and play button.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());

					// The title is overwritten only when it is unset or still shows no_track, so
					// an error message stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update the track position.
					int curPosition = audioService.getCurrentPosition();
					String posString;
					// A position of -1 is shown as 0:00 with the bar at its start.
					if (curPosition != -1) {
						seekBar.setProgress(curPosition);
						posString = TimeFormat.format(curPosition);
					} else {
						seekBar.setProgress(0);
						posString = "0:00";
					}
					setCurrentTimeText(posString);

					// Update the track duration.
					int duration = audioService.getDuration();
					posString = (duration != -1 ? TimeFormat.format(duration) : "0:00");
					setTotalTimeText(posString);

					if (audioService.isPlaying()) {
						// The first update runs one second later, and progressUpdater then reposts
						// itself while playback continues.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service holds this list. The time label
				// follows the drag whenever a service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				showTimeLabel();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service plays and stops once it does not. A position
	 * of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						// SeekBar limits progress to its range, so -1 puts the bar at its start.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) { // May have paused since this was sent.
						seekBar.postDelayed(progressUpdater, 1000); // Every second.
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Constructor with default super call.
		 */
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.selratia.ensay.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selratia.ensay.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Play hands the activity's list to the service and plays its current index, or 0 without a
	 * list. Previous and next go to the service when it holds this list; otherwise they only move
	 * the activity's index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
				// the new mode.
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
				}
			}
		}
	}

	/**
	 * Gives "audio_event": "Audio" lowercased with the suffix appended.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio553965_activity_title);
	}

	/**
	 * The shared helper decides reachability for this activity under the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The activity's layout, which holds the recycler, the control stub and the ad container
	 * looked up in onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The class names listed in the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
}
