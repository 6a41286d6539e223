/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Each step is recorded as
 * a PlaylistStatus, both in a field and in private shared preferences, so activities can poll it
 * through the static readStatus helpers. onHandleIntent dispatches on the action: load reads a
 * file through Playlist.PlaylistLoader and checks its age, expand builds a new playlist from four
 * string-array resources through Playlist.PlaylistExpander, and save writes the current playlist
 * back. Results go out as local broadcasts, and a loaded or expanded playlist is kept in a static
 * field that callers read. A cancel intent, seen in onStartCommand on the main thread, sets a
 * volatile flag and cancels any loader or expander the worker holds.
 */
package com.selratia.ensay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553963_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.selratia.ensay.Audio553963.PlaylistManager";
	private static final String PREF_PLAYLIST_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.selratia.ensay.Audio553963.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.selratia.ensay.Audio553963.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.selratia.ensay.Audio553963.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.selratia.ensay.Audio553963.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.selratia.ensay.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.selratia.ensay.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.selratia.ensay.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.selratia.ensay.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selratia.ensay.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.ensay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.ensay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.ensay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.selratia.ensay.Audio553963.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selratia.ensay.Audio553963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.selratia.ensay.Audio553963.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.selratia.ensay.Audio553963.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.selratia.ensay.Audio553963.PlaylistManager.broadcast.ERROR";

	/**
	 * Used only when a load intent carries no max-age extra; createLoadIntent always puts 0, which
	 * turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;	// One day.

	// Use these to broadcast intents.
    private LocalBroadcastManager broadcaster;	// Local broadcaster.
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by onStartCommand and read by the worker in onHandleIntent, so the
	 * write must be visible across threads.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance; it is replaced after each successful
	 * load or expand and through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	// IntentService side

	public Audio553963_PlaylistManager() {
		super("Audio553963_PlaylistManager");
	}

    /**
     * A max age of 0 makes loadPlaylist accept any timestamp, because its staleness test requires
     * a positive limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio553963_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
	
	/**
	 * Returns null when the file is stale, missing, fails to read or is cancelled; the status it
	 * leaves tells which, except on cancel, where the status set before the call stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open so the age is measured from when the load began.
				long now = System.currentTimeMillis();
		    	
			    loader.open(this, filename);

			    if (!loader.isCancelled() && !loader.hasFailed()) {
			    	long playlistAgeMilliseconds = now - loader.timestamp;
			    	// With the default limit of 86400000 ms, a file stamped 90000000 ms ago is
			    	// stale, and so is one stamped in the future (negative age); either way
			    	// nothing is read and null is returned.
			    	if (maxAgeMilliseconds > 0 && (playlistAgeMilliseconds < 0 || playlistAgeMilliseconds > maxAgeMilliseconds)) {
			    		setStatus(PlaylistStatus.STALE);
			    	} else {
				        playlist = loader.readPlaylist(this);
				        setStatus(PlaylistStatus.FRESH);
				        AudioService.onPlaylistLoaded(playlist);
			    	}
			    } else if (loader.hasFailed()) {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    }
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
	    return playlist;
	}

	/**
	 * Reads what setStatus committed, from any context, so activities can poll progress; a missing
	 * key gives UNKNOWN, and valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) { 
			if (sharedPrefs.contains(PREF_PLAYLIST_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			} else {
				status = PlaylistStatus.UNKNOWN;
			}
        }
        
		return status;
	}

	/**
	 * The prefs name plus a dot.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING with an error broadcast carrying the filename; only a completed save sets SAVED
	 * and broadcasts success.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
				    loader.save(this, filename);
				    setStatus(PlaylistStatus.SAVED);
	
				    saved = true;
	
				    Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
	
					// We are on a new background thread. Use the "local broadcaster".
					broadcaster.sendBroadcast(savedIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} 
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field first, so a following broadcastError reports this status, then the
	 * preferences for readers in other components.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        // commit() writes synchronously, so readStatus sees the new value as soon as this returns.
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
	       SharedPreferences.Editor editor = sharedPrefs.edit();
	       if (editor != null) {
	    	   editor.putString(PREF_PLAYLIST_STATUS, status.name());
	    	   editor.commit();
	       }
        }
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist ID extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// We are on a new background thread. Use the "local broadcaster".
		broadcaster.sendBroadcast(errorIntent);
	}

	// Activity side

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the stored status rather than the field, so it works without a reference to the
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}

		return isExpanding;
	}

	/**
	 * True for LOADING or EXPANDING only; a finished, stale or failed state gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean isLoadingOrExpanding = false;
		
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING) {
			isLoadingOrExpanding = true;
		}

		return isLoadingOrExpanding;
	}

	/**
	 * True for SAVING or EXPANDING only, read from preferences like the other checks.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isSavingOrExpanding = false;
		
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING) {
			isSavingOrExpanding = true;
		}

		return isSavingOrExpanding;
	}

	// General

	@Override
	public void onCreate() {
		super.onCreate();

	    // Use a "local broadcaster" to broadcast intents.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is marked cancelled only when the status is not SAVING, so a save under way is left
	 * to finish writing its file.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isLoading() || loader.isSaving())) {
			loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}

		if (expander != null &&
			(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, in the order they were queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		boolean canceledLoading = false;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                              DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation wins even when a playlist was read; it can come from the flag,
					// the loader's mode, or an expander left from an earlier expand in this
					// instance.
					canceledLoading = cancelled ||
					                  (loader != null && loader.isCancelled()) ||
					                  (expander != null && expander.isCancelled());
		            if (canceledLoading) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
							// We are on a new background thread. Use the "local broadcaster".
							broadcaster.sendBroadcast(loadedIntent);
						}
					}  else {
						// The status extra holds whatever loadPlaylist left, such as NOT_FOUND,
						// STALE or ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		
						// We are on a new background thread. Use the "local broadcaster".
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a later change to the static field cannot swap the source
				// during expansion.
				Playlist sourcePlaylist = currentPlaylist;
	            if (sourcePlaylist != null) {
	            	String playlistId = sourcePlaylist.id;
	                // The four resource IDs default to 0 when absent, so callers must supply all
	                // of them for getStringArray to find the arrays.
	                int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                boolean save = false;
	                // A null filename passes this test; if saving is then requested, savePlaylist
	                // rejects the null name and reports ERROR_SAVING.
	                if (!"".equals(filename)) {
	                	save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                }

				    // A cancel that arrived before expansion started stops here without touching
				    // the resources.
				    if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
	                } else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
			                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
			                if (expander != null) {
				                String[] filenamesArray = res.getStringArray(filenamesResId);
				                String[] titlesArray = res.getStringArray(titlesResId);
				                String[] descriptionArray = res.getStringArray(descriptionsResId);
				                String[] trackTypesArray = res.getStringArray(trackTypesResId);
				                
				                expander.title = sourcePlaylist.title;
				                expander.author = sourcePlaylist.author;
				                expander.description = sourcePlaylist.description;
				                expander.category = sourcePlaylist.category;
				                playlist = expander.expand(filenamesArray, titlesArray, descriptionArray, trackTypesArray).build();
			                }
						}
	                }

				    // An expander cancelled while expand ran takes priority over any playlist it
				    // built.
				    if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
				    } else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				
								// We are on a new background thread. Use the "local broadcaster".
								broadcaster.sendBroadcast(expandedIntent);
							}

							// The save runs after the expanded broadcast, so receivers hear of the
							// new playlist first; the status then moves on to SAVED or
							// ERROR_SAVING.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else  {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
				    }
	            } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
	            }
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist turns this into ERROR_SAVING and an error
				// broadcast.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here: onStartCommand has already set the
				// cancelled flag, which the other actions check.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
	
				if (loader != null) {
					loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stops the service; an intent that is already being
				// handled still runs to its end.
				stopSelf();
			}
		}

		// Queues the intent, cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
