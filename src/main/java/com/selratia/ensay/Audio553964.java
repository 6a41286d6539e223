/*
 * Runs a playlist screen for audio tracks: it shows the list in a RecyclerView, drives play,
 * pause, seek, previous, next, shuffle and repeat through a bound AudioService, and offers
 * per-track context actions such as setting a ringtone, sharing, showing track info and cache
 * downloads through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or, when Playlist.isExpandable says so, loaded or expanded by the
 * Audio553964_PlaylistManager service. The manager's results come back as local broadcasts to
 * PlaylistManagerReceiver and are reconciled with the list the audio service already holds.
 * onStart binds both services and registers four local receivers, and onStop unbinds and
 * unregisters them and saves the playlist when it is expandable. Shuffle and repeat modes persist
 * in a named preferences file, while list scroll and current track go to the activity's own
 * preferences.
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
import android.graphics.Color;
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
import java.util.concurrent.TimeUnit;

/**
 * Serves as the click listener for its own control buttons and as the item-click and context-menu
 * listener for the PlaylistAdapter it creates in refreshPlaylistAdapter.
 */
public class Audio553964 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean logEnabled = true;

	/**
	 * Shared by every instance; used only by isParentReachable, which asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();
	/**
	 * -1 means not yet resolved; onCreate replaces -1 with AppUtils.getAccentColor, and the value
	 * is later passed to AppUtils.getAppName when building fallback share text.
	 */
	int accentColor = -1;
    /**
     * Set only by onToolbarSwatchReady when it receives a swatch other than -1, and then painted
     * behind the music controls.
     */
    private int toolbarColor;

	/**
	 * Holds the ringtone type code 1, 2 or 3 across the write-settings screen, the rationale
	 * dialog and the system permission request; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * The list position that goes with pendingRequestCode; both are set together and reset to -1
	 * together.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Taken from the binder in onServiceConnected; most uses below test it for null first, because
	 * it stays null until the first connection.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheRequest boundCache;
    /**
     * True from the moment bindService is called until onStop, so onStart does not bind a second
     * time while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * First set from bindService's return value in onStart, then again in onServiceConnected;
     * onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters it and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * These four flags gate both the entries added in onCreateItemContextMenu and the handling in
	 * onContextItemSelected; the ringtone entry also needs hasTelephony.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * The list the screen shows; replaced by the manager's published list on load or expand, built
	 * directly in onCreate when not expandable, and swapped for the service's own instance when
	 * the service already plays the same playlist.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * A single Toast is kept and reused, so quickly repeated mode changes replace the text instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * At most one sync task is kept: the cache receiver cancels the old one before starting a new
	 * one, and onStop cancels and drops it.
	 */
	private Audio553964.CacheSyncTask cacheTask;

	/**
	 * Inflated by onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState, which
	 * takes the dialog's scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, saved and restored across recreation and applied by
	 * a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched for dialog 3; it is saved as a parcelable so a
	 * recreated screen can restart the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup, kept so the progress dialog's cancel handler and onDestroy can
	 * cancel it.
	 */
	ProgressTask pendingTask;
	/**
	 * Compared with an item's uri by isDifferentFromLast, and saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * True while dialog 2 is meant to be up; the dialog's OK and cancel handlers clear it, and
	 * onCreate uses it to choose a max age of 0 for the playlist load.
	 */
	boolean showingTrackInfo;

	private boolean retainingInstance;

	/**
	 * Read from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed once,
	 * by onServiceConnected or refreshPlaylistAdapter, whichever runs with both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, the first of onServiceConnected or refreshPlaylistAdapter that can act starts
	 * track 0 and clears it.
	 */
	private boolean resumePlayback;
	/**
	 * Decides whether the playlist goes through the manager service; it governs loading in
	 * onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	private int lastRotation = -1;

	/**
	 * These view fields are looked up lazily by the setters below; onStop and playTrack null some
	 * of them so the next use looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	/**
	 * The last text given to setTrackTitle; several methods compare it with R.string.no_track to
	 * decide whether a real title is already showing, and it is saved as "StatusText".
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Default for active controls, white at alpha 223 of 255; applyThemeColors replaces it from
	 * the toolbar theme or a given color.
	 */
	private int controlColor = Color.argb(223, 255, 255, 255);
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
	 * it from controlColor.
	 */
	private int controlTint = Color.argb(223, 255, 255, 255);

	/**
	 * Present only after onCreateOptionsMenu has run with needRefreshAction true; otherwise
	 * refresh-progress requests are remembered in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Bridges the bound AudioService to this screen; both playTrack and onStart bind with it.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service is reached through the binder's serviceRef; the null checks that follow
            // cover the case where that reference gives null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
            // The UI is refreshed before the playlist is reconciled, so the controls reflect the
            // service even if no local playlist exists yet.
            updatePlaybackUi();
            // onStop stopped the blinking, so a playback that is still paused on this playlist
            // starts it again on reconnect.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list for the same playlist is adopted as the local one, so
                // both share one current index and playback state; otherwise the local list is
                // handed to the service.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // errorCount and auto-play are reset before any new play request, as
                        // everywhere a playlist is handed to or shared with the service.
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play runs only once the playlist has been reconciled; an explicit
                // track wins over resuming at track 0, and both requests are cleared so a later
                // reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePlayback = false;
                } else if (resumePlayback) {
                    playTrack(0);
                    resumePlayback = false;
                }
            }
			// The indicators are drawn from the stored modes, which take priority over those of
			// either playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference, and onDestroy nulls
			// it.
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service connects, it is pointed at the shared file "audio_cache.dat" first,
	 * and only then asked to mergeAndDelete the per-activity file "Audio553964_cache.dat".
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio553964_cache.dat");
        }
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Clearing cacheBound here means onStop will not call unbindService for this
			// connection.
			cacheBound = false;
			boundCache = null;
		}
	};

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private final static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Builds the share line "title (artist, album, year)" with only the parts that are present.
     * For example title "Song", no artist, album "B", year "2001" gives "Song (B, 2001)"; a remote
     * item also gets a space and its uri appended. With no title the uri alone is used, and the
     * result is always wrapped in R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        String title;
        if (item != null && item.title != null && item.title.length() > 0) {
            title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveArtist || haveAlbum || haveYear) {
                title += " (";
                if (haveArtist) {
                    title += artist;
                    if (haveAlbum) title += ", " + album;
                    if (haveYear) title += ", " + year;
                } else if (haveAlbum) {
                    title += album;
                    if (haveYear) title += ", " + year;
                } else
                if (haveYear) title += year;
                title += ")";
            }
            if (item.isRemote()) {
                if (title.length() > 0) title += " ";
                title += item.uri;
            }
            nowPlayingText = title;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlayingText = item.uri;
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

	/**
	 * Polls the service once a second while it plays; it re-posts itself only when isPlaying is
	 * true, so after a pause or stop the loop ends on its own until updatePlaybackUi posts it
	 * again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 from getCurrentPosition means no position is known, and the label then
					// shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The flag is read before it is flipped, so the first tick after titleVisible was
                // false hides the time label and the next one shows it.
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Shared with the blink runnable above; it starts false, so the first tick hides the time.
     */
    private boolean titleVisible = false;
    /**
     * Created along with the activity, so runnables posted to it run on that thread; showTrackInfo
     * and the dialog error paths use it to reach the UI.
     */
    private final Handler handler = new Handler();

	/**
	 * Shows refresh progress by expanding the refresh item's action view; if the menu is not built
	 * yet the request is remembered, and onCreateOptionsMenu honors it once refreshMenuItem
	 * exists.
	 */
	private final void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else startProgressWhenReady = true;
	}
	
	/**
	 * The deferred request is cleared even when there is no menu item, so a later menu build does
	 * not start progress that is no longer wanted.
	 */
	private final void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * A named file shared by name, holding REPEAT_MODE and PLAYLIST_MODE; it is distinct from
	 * getPreferences, which savePlaybackState uses for scroll and track data.
	 */
	private final SharedPreferences getPrefs() {
		return getSharedPreferences("com.selratia.ensay.AudioActivity", MODE_PRIVATE);
	}

	private final void setTrackTitle(String title) {
		// statusText is recorded even when the view cannot be found, so the text survives into
		// onSaveInstanceState.
		statusText = title;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);
	}

	private final void setCurrentTimeText(String time) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	private final void setTotalTimeText(String time) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}

    /**
     * Stops only when the time view is known, and then forces it visible so it is not left hidden
     * mid-blink.
     */
    private final void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Redraws the whole player strip from the service. When the service is on this playlist, the
	 * bar is enabled, sized to the track duration, positioned, and the progress loop restarts if
	 * playing. Otherwise everything resets to 0:00 with the no-track title. The seek bar is looked
	 * up again on every call, because onStop drops it.
	 */
	private final void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());
	            
	            // A title already set, such as an error message from the service receiver, is
	            // kept; only a missing title or the no-track placeholder is replaced by the
	            // service's now-playing text.
	            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        			setTrackTitle(audioService.getNowPlayingText());
	            }

	            int position = audioService.getCurrentPosition();
	            if (position != -1) {
	                seekBar.setProgress(position);
	                setCurrentTimeText(TimeFormat.format(position));
	            } else {
	                seekBar.setProgress(0);
	                setCurrentTimeText("0:00");
	            }
	            int duration = audioService.getDuration();
	            if (duration != -1) setTotalTimeText(TimeFormat.format(duration));
	            else setTotalTimeText("0:00");
	            if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
			} else seekBar.setProgress(0);
			// Seeks only for changes made by the user, and only when the service is on this
			// playlist; the time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) audioService.seekTo(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}
				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar) {}
				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar) {}
			});
			// In this branch audioService is non-null, because isPlayingThisPlaylist returned
			// true.
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
			// recyclerView is assigned in onCreate, which runs before onStart first calls this
			// method.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	private final boolean isPlayingThisPlaylist() {
		// False whenever either the service or the local playlist is missing; otherwise
		// isSamePlaylist decides.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
    
	/**
	 * Maps the three RingtoneManager types to their labels for toasts; any other value throws, and
	 * all callers here pass one of the three.
	 */
	private final String getTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * The second argument is stored in pendingTrackIndex and is the list position passed from
	 * onContextItemSelected. Both pending fields hold until the settings screen returns with code
	 * 50, or are cleared on refusal or cancel.
	 */
	private final void requestWriteSettingsPermission(final int type, int position) {
		pendingRequestCode = type;
		pendingTrackIndex = position;
        showConfirmDialog(
        		getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Opens the system write-settings page for this package; the
                                // result returns to onActivityResult under request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selratia.ensay"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            // Both the negative button and any other button value drop the pending
                            // request.
                            default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
                });
	}

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void setRingtoneWithPermission(final int type, final int position) {
        // The request is recorded before the permission check, because the rationale dialog and
        // onRequestPermissionsResult finish the work later and read it back.
        pendingRequestCode = type;
        pendingTrackIndex = position;
		// Without storage permission the flow either shows a rationale dialog or asks the system
		// directly, using the type as the request code so onRequestPermissionsResult can tell 1, 2
		// and 3 apart.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE: {
										// pendingRequestCode equals the type at this point, so the
										// request code matches the one used on the direct path
										// below.
										ActivityCompat.requestPermissions(Audio553964.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
        // With permission already granted, the type is mapped straight to a RingtoneManager
        // constant; values other than 1 to 3 start nothing.
        switch (type) {
            case 1: {
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
		// Only the granted path reaches here; the request paths return early and leave the pending
		// fields for the permission result.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * One click listener serves both buttons, so callers tell OK from Cancel by the which
	 * argument.
	 */
	private final void showConfirmDialog(String prompt,
										 DialogInterface.OnClickListener clickListener,
										 DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream, and, for ringtones, that the device has telephony. Each
	 * failure shows its own toast. On success it hands the item, the playlist folder and the type
	 * to SetRingtoneService.
	 */
	private final void startSetRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selratia.ensay.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selratia.ensay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selratia.ensay.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
	}

	private final boolean canWriteSettings() {
		// Before API 23 (M) writing system settings needs no runtime grant, so this is true there.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}
	
	private final boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Exactly one of play and pause is visible: pause shows only when playing is true and the
	 * service is on this playlist.
	 */
	private final void updatePlayPauseButtons(boolean playing) {
		boolean pausing = playing && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (pausing) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (pausing) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks the manager to LOAD the saved file if it is no older than millis; onCreate passes 0 or
	 * one day (86,400,000 ms). The receiver handles the LOADED and NOT_LOADED answers, and
	 * NOT_LOADED falls back to expandPlaylist.
	 */
	private final void loadPlaylist(long millis) {
		Intent intent = new Intent("com.selratia.ensay.Audio553964.PlaylistManager.action.LOAD", null, Audio553964.this,
				Audio553964_PlaylistManager.class);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
		startService(intent);
	}

	/**
	 * Expands the playlist from the resource arrays through the manager service and saves it
	 * afterwards; refresh progress is shown until the receiver sees PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING.
	 */
	private final void expandPlaylist() {
		Intent intent = new Intent("com.selratia.ensay.Audio553964.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio553964_PlaylistManager.class);
		// The template list is stored in the manager before the service is started. Its id is this
		// class's full name, com.selratia.ensay.Audio553964.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio553964/playlist_996974_841869_553964";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		// The template takes the stored modes, so the expanded list starts in the user's shuffle
		// and repeat settings.
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
        Audio553964_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553964_track_files)
                .putExtra("com.selratia.ensay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553964_track_titles)
                .putExtra("com.selratia.ensay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553964_track_descriptions)
                .putExtra("com.selratia.ensay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553964_track_types)
                .putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME)
                .putExtra("com.selratia.ensay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}
	@Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the action as its group id and the list position as its item id;
		// onContextItemSelected decodes them the same way.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The track-info entry is added only when the item itself is available, while the
				// other entries need only a valid position.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the list position and the group id carries the action, as set in
		// onCreateItemContextMenu; -1 goes to the superclass.
		int position = menuItem.getItemId();
		if (position != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
                // Setting a sound takes up to two grants: write-settings first, via the settings
                // screen, and then storage permission inside setRingtoneWithPermission.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) setRingtoneWithPermission(1, position);
                        else requestWriteSettingsPermission(1, position);
                        return true;
                    }
                    // A disabled action breaks out to the return true after the switch, so the
                    // menu item still counts as handled.
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) setRingtoneWithPermission(2, position);
                        else requestWriteSettingsPermission(2, position);
                        return true;
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) setRingtoneWithPermission(3, position);
                        else requestWriteSettingsPermission(3, position);
                        return true;
                    }
                    break;
                }

                // Shares the item's formatted line as plain text through ACTION_SEND; when no
                // intent is built, a toast explains why and the item is still reported as handled.
                case 4: {
                    if (shareEnabled) {
						Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String nowPlayingText = buildNowPlayingText(item);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null) {
							startActivity(intent);
							return true;
						}
                    }
                    break;
                }

				// Stores the item and shows the progress dialog; onPrepareDialog(3) picks
				// pendingItem up from there and starts the lookup.
				case 6: {
					if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
							showDialog(3);
						}
					}
                    break;
                }

				// Downloads a cacheable, non-live track and plays it when done: a PLAY intent for
				// AudioService is wrapped in a PendingIntent and handed to the cache service, and
				// it carries the playlist id, the manager prefix and a nested PendingIntent that
				// reloads the saved playlist.
				case 11: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && (item.isCacheable() && !item.type.isLiveStream())) {
							// Two separate codes from RequestCodes.next() keep the two
							// PendingIntents distinct, since PendingIntents that differ only in
							// extras would otherwise be matched as the same one.
							int requestCode = RequestCodes.next();
							Playlist current = playlist;
							String title = item.title;
							Intent intent = new Intent("com.selratia.ensay.audio.action.PLAY", null,
									this, AudioService.class);
							intent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", position);
							intent.putExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
							if (current != null) {
								intent.putExtra("com.selratia.ensay.extra.PLAYLIST_ID", current.id);
							}
							intent.putExtra("com.selratia.ensay.extra.PLAYLIST_MANAGER_PREFIX",
									Audio553964_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.selratia.ensay.extra.TITLE", title);
							}
							Intent loadIntent = Audio553964_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							intent.putExtra("com.selratia.ensay.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (autoPlayIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD start intent with AUTOPLAY true.
								if (cacheService != null) {
									cacheService.startDownload(item.uri, false, true, autoPlayIntent);
								} else {
									Intent downloadIntent = new Intent("com.selratia.ensay.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.selratia.ensay.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.selratia.ensay.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.selratia.ensay.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							// Reached only when getService returned null; the item is still
							// reported as handled.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
						}
					}
                    break;
				}

				// Downloads without auto-play, through the bound service when available or else
				// through a DOWNLOAD start intent with AUTOPLAY false.
				case 12: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && (item.isCacheable() && !item.type.isLiveStream())) {
							if (cacheService != null) {
								cacheService.download(item.uri);
								return true;
							}
							Intent intent = new Intent("com.selratia.ensay.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selratia.ensay.extra.FROM_URI", item.uri);
							intent.putExtra("com.selratia.ensay.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
                    break;
				}

				// Cancelling needs the bound cache service; without it the case breaks and the
				// item still counts as handled.
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
							return true;
						}
					}
                    break;
				}

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows fall through to the handled return.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean epDelete = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (epDelete) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean epDelete = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (epDelete) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                // Restarts a track from the beginning. For the row the service is on, it seeks to
                // 0 and resets the stored progress when the cache is bound; for any other row it
                // only resets the stored progress, which needs the cache service. Rows are redrawn
                // when something changed.
                case 18: {
                    boolean epDelete = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setProgress(playlist.getUri(position), 0);
                            epDelete = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                epDelete = true;
                            }
                        }
                        if (epDelete) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

				// Deletes the cached copy, directly when the cache service is bound or through a
				// DELETE start intent otherwise.
				case 19: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteCache(item.uri);
								return true;
							}
							Intent intent = new Intent("com.selratia.ensay.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selratia.ensay.extra.FROM_URI", item.uri);
							startService(intent);
							return true;
						}
					}
                    break;
				}

				case 14:
				case 15: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
                    return true;
				}

				// Unknown group ids go to the superclass, so menu items it added keep working.
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
			return true;
		}
        return super.onContextItemSelected(menuItem);
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) return;
		if (view.getId() == R.id.play) {
			// Play hands the local playlist to the service and resets its error count, then starts
			// the current index, or 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (view.getId() == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (view.getId() == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (view.getId() == R.id.prev) {
			// When the service is on this playlist it moves the track; otherwise only the local
			// cursor moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (view.getId() == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (view.getId() == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the new mode
            // with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (view.getId() == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
	}

	/**
	 * Reconciles each row's cache record with the files on disk and with what the service is
	 * playing, off the main thread. The activity field must be set before execute. The Boolean
	 * result says whether any record changed, and onPostExecute redraws the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio553964 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
            boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				// A downloaded record survives only while CacheSettings.isEnabled() is true and
				// its cache file exists under getCachedFilePath; otherwise its downloaded flag is
				// cleared.
				boolean wifiOnly = CacheSettings.isEnabled();
				// When auto-download is on, records still QUEUED are started below for cacheable,
				// non-live items.
				boolean offline = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
	                boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another playlist, so
					// item.matches can be called without a null check.
					AudioItem trackItem = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// isCancelled is checked on every pass, so cancel(true) from the cache
					// receiver or onStop ends the walk early.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean current = item.matches(trackItem);
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = wifiOnly &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedFilePath(
													cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = wifiOnly &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedFilePath(
													cacheItem.fileName)).exists();
									if (fileExists) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Only records already QUEUED are started, and only when the item
								// can be cached and is not a live stream.
								if (offline && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService.download(item.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										   state == CacheItem.CacheState.STREAMING) {
									if (!same || !current) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current row gets STREAMING, PLAYING or PAUSED from the
							// live player state, and counts as a change each time.
							if (same && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = wifiOnly &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedFilePath(
													cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.cacheService.setDownloaded(uri, false);
									} else continue;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = wifiOnly &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedFilePath(
													cacheItem.fileName)).exists();
									if (fileExists) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								} else continue;
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task, or a screen without a list, skips the redraw.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio553964_activity_title);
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
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * True for any non-null url unequal to lastBadHtml; a null lastBadHtml makes every non-null
     * url count as different.
     */
    private boolean isDifferentFromLast(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the pending lookup and posts the result to the handler, so it may be called from a
     * task callback. The posted code closes the progress dialog, fills the dialog fields and shows
     * dialog 2. Artist, album and year are reset to empty here, while description comes from the
     * item.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingItem = null;
        pendingTask = null;
        if (handler != null) {
            Runnable r = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    String line = System.getProperty("line.separator");
                    // The check compares by reference with DownloadResult.empty(), and only a
                    // different result gets the extra sections. For example item title "Radio"
                    // with song title "Tune" gives "Radio", two line separators, then "Tune".
                    if (result != null && result != DownloadResult.empty()) {
                        trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + line + line + result.getSongTitle() : item.title;
                        // Five lines are built here: online or offline status, current and unique
                        // listeners, peak listeners, max listeners, and bitrate.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + line;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + line;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + line;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }
            };
            handler.post(r);
        }
    }

    /**
     * Ends the track-info lookup: the task and the pending item are cleared, as showTrackInfo does.
     */
    void stopTrackInfoLookup() {
        pendingTask = null;
        pendingItem = null;
    }

    void applyTrackInfoFields() {
        // New track info opens at the top.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // The info dialog is built afresh for each track.
        removeDialog(2);
    }
	
	/**
	 * Empty or null text is ignored; otherwise the one shared toast gets new text and is shown
	 * again.
	 */
	private final void showConfirmationToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * SHUFFLE only recolors the current drawable, while SEQUENTIAL also resets the drawable and
	 * uses the inactive tint.
	 */
	private final void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE: {
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
	}
	
	/**
	 * Each repeat mode sets its own drawable: the repeat-one icon for ONE_TRACK, and the plain
	 * repeat icon in controlColor for ALL_TRACKS or in controlTint for OFF.
	 */
	private final void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
	}

	/**
	 * The stored preference wins, with "OFF" as its default. Enum valueOf never returns null and
	 * throws on an unknown name, so the playlist, service and OFF fallbacks run only when getPrefs
	 * returned null.
	 */
	private final Playlist.RepeatMode getRepeatMode() {
		SharedPreferences settings = getPrefs();
		Playlist.RepeatMode mode;
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else mode = null;
		if (mode == null) {
			if (playlist != null) return playlist.repeatMode;
			if (audioService != null) return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Mirrors getRepeatMode, using key "PLAYLIST_MODE" and SEQUENTIAL as the default.
	 */
	private final Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences settings = getPrefs();
		Playlist.ShuffleMode mode;
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else mode = null;
		if (mode == null) {
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator and stores it
	 * with commit, which writes before returning; the toast shows only for non-empty text.
	 */
	private final void setRepeatMode(Playlist.RepeatMode mode, String confirmation) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (confirmation != null && confirmation.length() > 0) {
			showConfirmationToast(confirmation);
		}
	}

	private final void setShuffleMode(Playlist.ShuffleMode mode, String confirmation) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Choosing SHUFFLE reorders the local list; going back to SEQUENTIAL only changes the
			// mode field here.
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// The service's list is shuffled only when there is no local playlist or hasSameTracks
			// reports a difference; otherwise the shuffle just above is relied on.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameTracks(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (confirmation != null && confirmation.length() > 0) {
			showConfirmationToast(confirmation);
		}
	}

	/**
	 * Stores the first fully visible row (-1 becomes 0), plus the playlist's state and current
	 * index, in the activity's own preferences; refreshPlaylistAdapter reads listIndex back to
	 * restore the scroll.
	 */
	private final void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			index = index == -1 ? 0 : index;
			SharedPreferences save = getPreferences(Context.MODE_PRIVATE);
			if (save != null) {
				SharedPreferences.Editor editor = save.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use with this activity as its click and context-menu listener,
	 * and later only swaps its playlist. It restores the saved scroll, then runs a pending
	 * auto-play. The track starts only if the service is stopped, or paused on another playlist,
	 * so a paused session on this playlist is not overridden.
	 */
	private final void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553964));
		} else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences save = getPreferences(Context.MODE_PRIVATE);
		if (save != null) {
			int index = save.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playThisOne = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playThisOne)) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play request is dropped even when playback was not started, so it never
                // fires later.
                autoPlayTrack = -1;
            } else if (resumePlayback) {
                boolean playThisOne = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playThisOne)) {
                    playTrack(0);
                }
            } else return;
			resumePlayback = false;
		}
	}

	private final void playTrack(final int position) {
        // The current index is set before the item is checked, so a missing item still moves the
        // local cursor.
        if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read from the adapter, so before refreshPlaylistAdapter has set one, nothing
		// is played.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item == null) return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping titleView makes the next setTrackTitle look the view up again.
			titleView = null;
			// If the connection is not up yet, the same PLAY intent is used to bind;
			// onServiceConnected then refreshes the UI instead of this call.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else updatePlaybackUi();
		}
	}

	// Hands the refreshed playlist to the service, keeping the track the service is on.
	private final void syncServicePlaylist(Playlist refreshed) {
        if (audioService == null || refreshed == null) return;
        Playlist fromService = audioService.getPlaylist();
        if(fromService != null) {
            Playlist.validate();
            // When the service list differs from the local one, the refreshed list must still be
            // the same playlist, otherwise nothing is handed over.
            if (!fromService.matches(playlist)) {
                if (!fromService.isSamePlaylist(refreshed)) return;
                // The service's index is kept if it still points at the item being played;
                // otherwise that item is searched in the refreshed list, first with indexOf and
                // then by uri. For example, if the played track moved from index 2 to 4 after a
                // reload, the refreshed list's cursor is set to 4.
                int current = fromService.getCurrentIndex();
                if (current == -1 || !AudioItem.areSame(fromService.getItem(current),
                        audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        current = refreshed.indexOf(item);
                        if (current == -1) {
                            current = refreshed.indexOfUri(item.uri);
                        }
                    } else current = -1;
                }
                if (refreshed.isValidIndex(current)) {
                    refreshed.setCurrentIndex(current);
                }
            }
            // The refreshed list takes the service's playback state, so the rows show what is
            // really playing.
            refreshed.playbackState = audioService.getPlaybackState();
        }
        // Also reached when the service had no playlist at all.
        audioService.setPlaylist(refreshed);
        audioService.errorCount = 0;
	}

	/**
	 * Handles the manager's answers. LOADED and EXPANDED both install the published list with the
	 * stored modes, sync it with the service and rebuild the adapter; NOT_LOADED starts an
	 * expansion; ERROR stops progress only on ERROR_EXPANDING. PLAYLIST_SAVED is registered but
	 * has no branch here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.selratia.ensay.Audio553964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// same is worked out before playlist is replaced, so it compares the service's
				// list with the old local one; a service without a list counts as same.
				boolean same = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist refreshed = Audio553964_PlaylistManager.getCurrentPlaylist();
				if(refreshed != null) {
                    playlist = refreshed;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// After a load the list is written back through the manager, so the stored
					// modes applied above are saved too.
					savePlaylist();
					// The second hand-over matters when syncServicePlaylist returned before
					// calling setPlaylist.
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
			} else if("com.selratia.ensay.Audio553964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if("com.selratia.ensay.Audio553964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean same = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist refreshed = Audio553964_PlaylistManager.getCurrentPlaylist();
				if(refreshed != null) {
					playlist = refreshed;
                    playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(same) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshProgress();
			} else if("com.selratia.ensay.Audio553964.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.selratia.ensay.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name outside PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshProgress();
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if (!"com.selratia.ensay.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selratia.ensay.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Every cache broadcast redraws the rows and then starts a fresh sync task; an AsyncTask
	 * instance can run only once, so a new one is made each time and the previous one is cancelled
	 * with interruption.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraw the rows, then bring the items' cache states in line with the cache.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
			if (cacheTask != null) cacheTask.cancel(true);
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio553964.this;
			cacheTask.execute();
		}
	}
	
	/**
	 * Follows the audio service's broadcasts, but only while the service plays this playlist, so
	 * broadcasts about another list do not touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.selratia.ensay.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.selratia.ensay.extra.STATE");
				intent.getIntExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped: {
						if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop a real title is cleared to an empty string, while the no-track
                        // placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
					}
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
                        stopBlinking();
						break;
					}
					// While preparing, the pause button shows already and the time restarts at
					// 0:00, before the track's duration is known.
					case Preparing: {
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
                        stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
					}
					default: {
						break;
					}
				}
				// Every state change redraws the rows so the playing mark follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.selratia.ensay.broadcast.POSITION_CHANGED".equals(action)) {
				// Uses the seek bar only if it was already found; this branch does not look it up.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.selratia.ensay.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.selratia.ensay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.selratia.ensay.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder; a real text is blanked when the service
                // has stopped and a real title is already showing.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
			} else if ("com.selratia.ensay.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.selratia.ensay.extra.ERROR_MESSAGE");
				if (message != null) {
                    setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * One file name serves loading, expanding, saving and the reload intent built for cache
	 * auto-play.
	 */
	private final static String PLAYLIST_FILENAME = "Audio553964_playlist.json";

	/**
	 * Like expandPlaylist, it publishes the list in the manager's static slot before starting the
	 * SAVE service, which is how the service gets the list.
	 */
	private final void savePlaylist() {
		Intent intent = new Intent("com.selratia.ensay.Audio553964.PlaylistManager.action.SAVE", null, Audio553964.this,
				Audio553964_PlaylistManager.class);
		intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio553964_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareMenuItem;
		// The share item is pinned to the toolbar with its icon when enabled, and removed
		// otherwise.
		if (shareMenuEnabled) {
			shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem(R.id.share);
		// The refresh item exists only for expandable playlists; keeping its reference lets a
		// deferred progress request start now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) startRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat radio items each time the menu opens, from the stored
        // modes.
        final MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenu != null) {
			SubMenu submenu = shuffleSubmenu.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleOption = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleOption != null) shuffleOption.setChecked(true);
			}
		}
        final MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenu != null) {
            SubMenu submenu = repeatSubmenu.getSubMenu();
            if (submenu != null) {
                MenuItem repeatOption;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        repeatOption = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        repeatOption = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    default:
                        repeatOption = submenu.findItem(R.id.repeat_mode_off);
                }
                if (repeatOption != null) repeatOption.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(Audio553964.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			}
			// Saves the scroll and current track first, then expands the playlist from resources
			// again.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// The repeat items act only when a playlist exists; otherwise they fall through to the
			// superclass.
			case R.id.repeat_mode_off: {
                if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.OFF, null);
                	return true;
                }
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
                if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                	return true;
                }
				break;
			}
            // The shuffle items set the mode and then still pass the item on to the superclass.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
			case R.id.share: {
                // Text comes from the service's now-playing line when a track is loaded, with a
                // remote track's uri appended. Otherwise it is built from the local current item,
                // and as a last resort it names the app.
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				return true;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * -1 means take the active color from the toolbar theme; any other value is used as is. The
	 * inactive tint is derived from that color when the theme attribute exists, and otherwise
	 * equals it. Play, pause, prev, next and the time labels get controlColor, while shuffle and
	 * repeat start in the tint.
	 */
	private void applyThemeColors(int controlColor) {
		if (controlColor == -1) {
			int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) this.controlColor = ThemeUtils.getActiveColor(
					ThemeUtils.getThemedContext(this, themeAttr));
		} else this.controlColor = controlColor;
		controlTint = this.controlColor;
		int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) controlTint = ThemeUtils.getInactiveColor(
				ThemeUtils.getThemedContext(this, themeAttr), this.controlColor);
		ImageView playImageView;
		playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView;
		pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.controlColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.controlColor);
		}
		ImageView prevImageView;
		prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView;
		nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView;
		shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView;
		repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.controlColor);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion,
		// SAVED a load with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
            AdManager.refresh();
			PlaylistStatus status;
			status = Audio553964_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
		// Binding uses the START action with player type 0; serviceBinding blocks a second bind
		// while the first is still pending.
		if (!serviceBound && !serviceBinding) {
		    serviceBinding = true;
            Intent intent = new Intent("com.selratia.ensay.audio.action.START", null, this,
                    AudioService.class);
			intent.putExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service serves the cache menu entries and the sync task.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// All receivers go through LocalBroadcastManager, so they get only broadcasts sent inside
		// this app's process; broadcastManager is set in onCreate, which runs before onStart.
		if (audioReceiver == null) {
			final IntentFilter playbackFilter = new IntentFilter("com.selratia.ensay.broadcast.STATE_CHANGED");
			playbackFilter.addAction("com.selratia.ensay.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("com.selratia.ensay.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("com.selratia.ensay.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("com.selratia.ensay.broadcast.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, playbackFilter);
		}
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.selratia.ensay.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.selratia.ensay.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.selratia.ensay.Audio553964.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.selratia.ensay.Audio553964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.selratia.ensay.Audio553964.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.selratia.ensay.Audio553964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.selratia.ensay.Audio553964.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
		// The cache receiver keeps the rows in line with the cache. STATUS_CHANGE is left out: the
		// sync task's own setStatus calls send it.
		if (cacheReceiver == null) {
			final IntentFilter cacheFilter = new IntentFilter("com.selratia.ensay.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.selratia.ensay.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.selratia.ensay.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.selratia.ensay.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.selratia.ensay.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.selratia.ensay.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.selratia.ensay.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
        // If the service has not connected yet, this shows the idle state; onServiceConnected
        // refreshes again.
        updatePlaybackUi();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int titleColor) {
		// -1 means no swatch, and the control bar keeps its background; the title color is applied
		// either way, with -1 falling back to the theme.
		if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
			LinearLayout musicControls = ((LinearLayout) findViewById(R.id.music_controls));
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio553964_activity_title);
		// The music controls are inflated from a stub; with the inflated id set to NO_ID the
		// inflated view keeps whatever id its layout gives it.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) musicControlsStub.setVisibility(View.GONE);
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list and its layout manager are set up before any playlist work below, since
        // refreshPlaylistAdapter and playTrack read recyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		accentColor = accentColor == -1 ? AppUtils.getAccentColor(this) : accentColor;
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending lookup also counts as restoring track info, which makes the load
            // below use a max age of 0 instead of a day.
            if (pendingItem != null) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else restoringTrackInfo = false;
		Intent intent = getIntent();
		if (intent != null) {
            // -1 when the launching intent carries no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
        resumePlayback = false;
		// When the manager is idle, an expandable playlist is loaded through it, and any other is
		// built here at once from the resource arrays. While the manager is busy its broadcasts
		// will deliver the list, so only the flags are set, and only on a fresh start since saved
		// state already restored them.
		if (!Audio553964_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553964_track_types, R.array.Audio553964_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : TimeUnit.DAYS.toMillis(1));
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio553964/playlist_996974_841869_553964";
                Playlist.PlaylistExpander withResources = expander.addTracks(this, R.array.Audio553964_track_files,
                        R.array.Audio553964_track_titles,
                        R.array.Audio553964_track_descriptions,
                        R.array.Audio553964_track_types);
                withResources.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.id = getClass().getName();
                playlist = withResources.build();
				refreshPlaylistAdapter();
            }
		} else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio553964_track_types, R.array.Audio553964_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio553964_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();
		// Theme colors are applied at once; onToolbarSwatchReady may recolor later.
		applyThemeColors(-1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the scroll row and current track for the next
		// refreshPlaylistAdapter.
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
        super.onStop();
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (playlistExpandable && !Audio553964_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
        // The time stops blinking with the screen; a paused playback starts it again when
        // the service connects on the next start.
        stopBlinking();

        // Unbinding is needed as soon as bindService was called, even when the connection never
        // completed.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		titleView = null;
		seekBar = null;
		// Collapses any refresh progress and clears the deferred request, so a later menu build
		// starts clean.
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog at save time, and only while it is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining the instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// requestCode is the type (1 to 3) and pendingTrackIndex is the position. An empty
				// grantResults means nothing is started.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared whatever the result, including for codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		switch (requestCode) {
			// Code 50 comes from requestWriteSettingsPermission; the grant is checked again with
			// canWriteSettings rather than read from resultCode, and a granted request moves on to
			// the storage permission step.
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	protected void setContentView() {
		// The screen's layout is audio_main; onCreate looks its views up after the superclass has
		// set it.
		setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater factory;
        switch (id) {
            // Dialog 2 shows track info in an inflated view kept in trackInfoView; both OK and
            // cancel clear showingTrackInfo so it is not restored later.
            case 2: {
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                return builder.create();
            }
            // Dialog 3 is an indeterminate progress dialog; cancelling it stops the running lookup
            // and removes the dialog so the next request rebuilds it.
            case 3: {
				ProgressDialog trackInfoDialog = new ProgressDialog(this);
				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return trackInfoDialog;
            }
        }
        return super.onCreateDialog(id);
    }

	/**
	 * Runs each time a dialog is shown, so every showDialog(3) starts a new lookup, and every
	 * showDialog(2) refills the fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Each section is shown with its heading and divider only when its text is
				// non-empty, and hidden entirely otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView;
					titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if(artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeading != null) artistHeading.setVisibility(View.GONE);
						if(artistLine != null) artistLine.setVisibility(View.GONE);
						if(artistTextView != null) artistTextView.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// The scroll is posted so it runs after layout, when the scroll
								// view knows its content height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			}
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get a metadata fetch unless their uri equals lastBadHtml, in
                    // which case the dialog opens at once with an empty result. Assets are read
                    // through an AssetInfoTask and other items through a FileInfoTask. The
                    // callbacks get this activity and the item.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLast(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new Audio553964_TrackInfoResultListener(this, item));
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else showTrackInfo(item, DownloadResult.empty());
                    } else {
                        pendingItem = item;
                        Audio553964_TrackInfoCallback callback = new Audio553964_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String asset = item.uri;
                                // A screen restored while its playlist loads has no folder yet;
                                // the asset then fails to open and the fallback shows its title.
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty folder is prefixed, so folder "music" and uri
                                // "a.mp3" open "music/a.mp3" from the assets.
                                if (folder != null && !"".equals(folder)) asset = folder + "/" + asset;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Shows the item's own title and description without tags.
                                    handler.post(new Audio553964_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed and a toast tells of the
                    // failure; this is posted so it runs after showDialog has finished.
                    if (handler != null) handler.post(new Audio553964_TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same container used in onCreate.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

	@Override
	protected void onDestroy() {
        // A running lookup is cancelled and the service reference dropped before the superclass is
        // destroyed.
        if (pendingTask != null) {
            pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
        audioService = null;
		super.onDestroy();
	}

}
