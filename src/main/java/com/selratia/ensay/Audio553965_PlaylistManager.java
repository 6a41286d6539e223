/*
 * Background service that loads, expands and saves a playlist, handling one request at a time on
 * the IntentService worker thread and reporting each outcome through local broadcasts. Load and
 * expand keep their result in a static current playlist, which a later expand or save reads, so
 * those two need a playlist to have been loaded or set first. Each step records its status both in
 * a field and in private shared preferences, so other components can poll it through the static
 * readers. Cancel requests are handled in onStartCommand on the main thread, flagging the running
 * loader or expander through volatile fields.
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

public class Audio553965_PlaylistManager extends IntentService
{
	static final String PACKAGE = "com.selratia.ensay";
	static final String NAME = Audio553965_PlaylistManager.class.getSimpleName();
	/**
	 * Built from a fixed class segment rather than NAME; it also names the preferences file that
	 * holds the status.
	 */
	static final String PACKAGE_AND_NAME = PACKAGE + ".Audio553965.PlaylistManager";
	static final String PACKAGE_AND_NAME_PREF_KEY = PACKAGE_AND_NAME;

	static final String ACTION_PREFIX = PACKAGE_AND_NAME + ".";
	/**
	 * Extras use a shorter prefix without the class segment, so extra keys do not share the action
	 * and broadcast prefix.
	 */
	static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.";
	static final String BROADCAST_PREFIX = PACKAGE_AND_NAME + ".";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Static so the playlist survives between requests and service instances and is reachable from
	 * static callers.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are written on the worker thread and read on the main thread by onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set by a cancel request; checked after a load returns and before an expansion starts.
	 */
	private volatile boolean cancelled;

	public Audio553965_PlaylistManager()
	{
		super(NAME);
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio553965_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// the last status is kept in the shared preferences so that other components can query it
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// Returns UNKNOWN when no status has been stored yet.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PACKAGE_AND_NAME_PREF_KEY, Context.MODE_PRIVATE);
		
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			return PlaylistStatus.valueOf(statusName);
		}
		
		return PlaylistStatus.UNKNOWN;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled, so the file write can finish; a load or save under
		// any other status is stopped by setting its load mode.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving()))
			storage.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;

		if (builder != null && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
				// is absent; createLoadIntent always passes 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1L * 24 * 60 * 60 * 1000);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

					// Any cancel signal, whether the service flag, the loader or an expander left
					// from an earlier request, turns the result into CANCELLED_LOADING even if a
					// playlist was read.
					if (!cancelled && (storage == null || !storage.isCancelled()) && (builder == null || !builder.isCancelled()))
					{
						if (loadedPlaylist != null)
						{
							if (loadedPlaylist != null)
							{
								Intent loadedBroadcastIntent = new Intent();
								loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(loadedPlaylist);
								loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
								loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcaster.sendBroadcast(loadedBroadcastIntent);
							}
						}
						else
						{
							Intent notLoadedBroadcastIntent = new Intent();
							notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedBroadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current playlist; without one it reports ERROR_EXPANDING
				// with neither filename nor id.
				Playlist expandingPlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String expandingPlaylistId = null;

				if (expandingPlaylist != null)
				{
					expandingPlaylistId = expandingPlaylist.id;
					// Ids default to 0, so the caller must supply all four arrays for
					// getStringArray to find them.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes here
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Handles a cancel that arrived before expansion began.
					if (cancelled)
					{
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					}
					else if (expandingPlaylist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// The builder is kept in a field so onStartCommand and onDestroy can
							// cancel it while expand is running.
							builder = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);

							if (builder != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Metadata is copied so the built playlist keeps the source
								// playlist's path, author, description and image.
								builder.basePath = expandingPlaylist.basePath;
								builder.author = expandingPlaylist.author;
								builder.description = expandingPlaylist.description;
								builder.imagePath = expandingPlaylist.imagePath;
								
								expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
							}
							else
								expandedPlaylist = null;
						}
						else
							expandedPlaylist = null;
					}
					else
						expandedPlaylist = null;

					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the current playlist is replaced and before
						// the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent expandedBroadcastIntent = new Intent();
							expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedBroadcastIntent);
						}

						// Saving runs on the same worker thread, moving the status from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING, with its own broadcast after
						// the expanded one.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and reports ERROR_SAVING if there is no current
				// playlist or filename.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				// onStartCommand runs before the intent is queued, so the cancel reaches the job
				// currently running on the worker; the CANCEL intent itself does nothing in
				// onHandleIntent.
				cancelled = true;
				
				if (storage != null)
					storage.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				
				if (builder != null)
					builder.cancel();
				
				// Stopping the service leads to onDestroy, which cancels again any loader or
				// expander still active.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so a cancel request or onDestroy can reach the saver while it
			// writes.
			storage = new Playlist.PlaylistLoader(playlist);

			if (storage != null)
			{
				boolean error = false;
						
				try
				{
					storage.save(this, filename);
					// SAVED is set only when save returns normally; an IOException leads to
					// ERROR_SAVING below.
					setStatus(PlaylistStatus.SAVED);
				}
				catch (IOException e)
				{
					error = true;
					e.printStackTrace();
				}
	
				if (error)
				{
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
				else
				{
					Intent savedBroadcastIntent = new Intent();
					savedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(savedBroadcastIntent);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is updated first because broadcastError reads it to fill the status extra.
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(PACKAGE_AND_NAME_PREF_KEY, Context.MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// Other components read this through readStatus and the is… helpers.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String expandingPlaylistId)
	{
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(BROADCAST_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers call setStatus before this.
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (expandingPlaylistId != null)
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId);
		
		broadcaster.sendBroadcast(errorBroadcastIntent);
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed to open. After
	 * a cancelled open the status stays as it was; a failed one gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		// A new loader per request, stored in the field so a cancel can flag it during open.
		storage = new Playlist.PlaylistLoader();
		Playlist p = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

		if (storage != null)
		{
			try
			{
				// The time is taken before opening, so the time spent reading the file is not
				// counted in its age.
				long nowMilliSecs = System.currentTimeMillis();
				storage.open(this, filename);

				if (!storage.isCancelled() && !storage.hasFailed())
				{
					// For example, now 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
					// under a one-day limit of 86,400,000, so the file counts as fresh.
					long fileAgeMilliSecs = nowMilliSecs - storage.timestamp;

					// A max age of 0 or less skips the check; a negative age, from a timestamp
					// later than now, counts as stale.
					if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
						return p;
					}
					else
					{
						p = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent checks for
						// cancellation, so it hears of the playlist even when the load is later
						// reported as cancelled.
						AudioService.onPlaylistLoaded(p);
						return p;
					}
				}

				// After a cancelled open the status stays LOADING and null is returned.
				if (storage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return p;
			}
			catch (FileNotFoundException e)
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Reached only from the catch blocks, giving NOT_FOUND for a missing file and
			// ERROR_LOADING for other I/O errors.
			setStatus(errorStatus);
		}

		return p;
	}
}
