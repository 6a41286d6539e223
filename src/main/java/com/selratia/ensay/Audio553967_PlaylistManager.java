/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome through local broadcasts. Queued LOAD, EXPAND and SAVE intents reach onHandleIntent one
 * at a time. A CANCEL is acted on at once in onStartCommand, which flags the loader and expander
 * held in volatile fields. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can poll it through readStatus and its helpers. The static
 * currentPlaylist links the steps: a load sets it, an expand reads and replaces it, and a save
 * writes it out.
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

public class Audio553967_PlaylistManager extends IntentService
{
	public static String ACTION_PREFIX = "com.selratia.ensay.Audio553967.PlaylistManager.";

	/**
	 * These are the actions onHandleIntent dispatches on. CANCEL is also checked in
	 * onStartCommand, so it takes effect while another intent is still being handled.
	 */
	public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/*
	 * Broadcast actions
	 */
	public static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

	/*
	 * Shared preferences holding the last status
	 */
	public static final String PREFS_NAME  = "com.selratia.ensay.Audio553967.PlaylistManager";
	/**
	 * This is the key under which setStatus stores the PlaylistStatus name and readStatus parses
	 * it back with valueOf.
	 */
	public static final String PREF_STATUS = "STATUS";

	/*
	 * Intent extras
	 */
	public static final String EXTRA_FILENAME                = "com.selratia.ensay.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID             = "com.selratia.ensay.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE                 = "com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS                  = "com.selratia.ensay.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID            = "com.selratia.ensay.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID           = "com.selratia.ensay.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.selratia.ensay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID      = "com.selratia.ensay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.selratia.ensay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * One day in milliseconds (1000*60*60*24 = 86,400,000). It is the default for EXTRA_MAX_AGE
	 * when a LOAD intent omits that extra.
	 */
	public static final long PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. status is the value that broadcastError and the
	 * NOT_LOADED broadcast report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL and never cleared in this instance. A later LOAD with a filename, or EXPAND
	 * with a current playlist, on the same instance therefore ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives each service instance. It is replaced after an uncancelled load or a
	 * successful expand, and read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio553967_PlaylistManager()
	{
		super("Audio553967_PlaylistManager");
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

	/**
	 * These helpers read the persisted status rather than the field. They therefore work from any
	 * component and report the last status written, even after the service has stopped.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; otherwise it parses the stored enum name, which only
	 * setStatus writes in this class.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null && settings.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio553967_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE, 0L);

		return serviceIntent;
	}
	
	/**
	 * Opens the file and rejects it as STALE if it is too old; otherwise it reads the playlist and
	 * hands it to AudioService. Returns null on failure, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// The loader is kept in the field so a CANCEL or onDestroy can flag it while open runs.
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(playlistFile != null)
		{
			try
			{
				// now is taken before open, so the time spent opening doesn't count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// A cancelled open returns null without a new status, so the status stays
				// LOADING; a failed one gives ERROR_LOADING.
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// Example with maxAge 86,400,000: a file stamped 25 hours ago gives timeSince
					// 90,000,000, so it is STALE. A timestamp in the future gives a negative value
					// and counts as stale too.
					long timeSince = now - playlistFile.timestamp;
					if(maxAge > 0 && (timeSince < 0 || timeSince > maxAge))
					{					    
						setStatus(PlaylistStatus.STALE);
						return null;
					}
			
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if(playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				else
					return null;
			}
			catch(FileNotFoundException e)
			{
				// This catch must come before IOException, its superclass, so that a missing file
				// gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives; onHandleIntent would wait
			// until the running intent finishes. This is what lets a CANCEL interrupt a load or
			// expansion in progress.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(playlistFile != null)
					playlistFile.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is mid-load or mid-save is flagged CANCELLED, except while status is
		// SAVING. A running or pending expander is cancelled.
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
			playlistFile.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means the one-day default. createLoadIntent passes 0, which
				// skips the age check because it only applies when maxAge > 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, PLAYLIST_MAX_AGE);
				Playlist playlist = null;
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if(filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked from all three sources, since a CANCEL may arrive
					// before, during or after the load.
					if(!cancelled &&
							(playlistFile == null || !playlistFile.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on this uncancelled path, so a later
							// EXPAND or SAVE works on this playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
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
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				// Expansion needs a loaded playlist. Without one it fails with ERROR_EXPANDING,
				// and the error broadcast carries no filename or id.
				if(oldPlaylist != null)
				{
					String playlistId = oldPlaylist.id;
					// Each array id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so all four extras must be supplied.
					int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; without the extra, the flag defaults to
					// false.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else
					{
						if(oldPlaylist != null)
						{
							Resources res = getResources();
							if(res != null)
							{
								// The new playlist keeps the old id and name, and the description,
								// category, source and version are copied across. expand is given
								// the four resource arrays.
								playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
								if(playlistExpander != null)
								{
									String[] files = res.getStringArray(filesArrayResId);
									String[] titles = res.getStringArray(titlesArrayResId);
									String[] descriptions = res.getStringArray(descriptionsArrayResId);
									String[] trackTypes = res.getStringArray(trackTypesArrayResId);
									playlistExpander.description = oldPlaylist.description;
									playlistExpander.category = oldPlaylist.category;
									playlistExpander.source = oldPlaylist.source;
									playlistExpander.version = oldPlaylist.version;
									newPlaylist = playlistExpander.expand(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Only the expander's own flag is checked here; onStartCommand sets it through
					// cancel().
					if(playlistExpander == null || !playlistExpander.isCancelled())
					{
						if(newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the new playlist. currentPlaylist is replaced
							// only below.
							AudioService.onPlaylistExpanded(newPlaylist);
							if(newPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							
							// Saving runs after the EXPANDED broadcast, so the stored status ends
							// as SAVED or ERROR_SAVING rather than EXPANDED.
							if(saveAfterExpand)
								savePlaylist(newPlaylist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand left in currentPlaylist. With none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Nothing is left to do here: onStartCommand handled the cancel when this intent
				// arrived.
				;
			}
		}
	}
	
	/**
	 * Broadcasts SAVED on success. A null playlist, a null or empty filename, or an IOException
	 * all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader is stored in the field so onStartCommand can flag this save as cancelled;
			// onDestroy leaves it alone while status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if(playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);

					// This return keeps the success path from reaching the ERROR_SAVING report
					// below.
					return;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field first, then commits synchronously. The status is therefore in shared
	 * preferences when this returns, and readStatus elsewhere sees it at once.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the status held in the field, so callers must set the failure status before calling.
	 * The filename and id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
