/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, choosing the work from the intent action. Each step's status is kept in a volatile field
 * and also written to shared preferences, so other components can read it through the static
 * helpers. Results go out as local broadcasts carrying the status, file name or playlist id. The
 * static current playlist links the steps: a load (or setCurrentPlaylist) must come first, because
 * expand and save both read it. Cancel requests are caught in onStartCommand on the main thread,
 * which sets flags and cancels the loader or expander that the worker is using.
 */
package com.selratia.ensay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.selratia.ensay.Playlist.PlaylistExpander;
import com.selratia.ensay.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553972_PlaylistManager extends IntentService
{
	/*
	 * Variables and constants.
	 * 
	 */
	
	private static final String PREFIX_INTENT_ACTION 					= 	"com.selratia.ensay.Audio553972.PlaylistManager.";
	/**
	 * Broadcast actions share the request prefix, so every action this service sends or accepts
	 * starts with getActionPrefix().
	 */
	private static final String BROADCAST_PREFIX_ACTION					= 	PREFIX_INTENT_ACTION + "broadcast.";

	private static final String ACTION_SAVE_PLAYLIST					= 	PREFIX_INTENT_ACTION + "action.SAVE";
	private static final String ACTION_LOAD_PLAYLIST					= 	PREFIX_INTENT_ACTION + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST					= 	PREFIX_INTENT_ACTION + "action.EXPAND";
	private static final String ACTION_CANCEL_LOADEXPAND				= 	PREFIX_INTENT_ACTION + "action.CANCEL";
	 
	private static final String EXTRA_FILE_NAME 						= 	"com.selratia.ensay.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID						= 	"com.selratia.ensay.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID						= 	"com.selratia.ensay.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID				= 	"com.selratia.ensay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID				= 	"com.selratia.ensay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS							=	"com.selratia.ensay.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID						=	"com.selratia.ensay.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING				=	"com.selratia.ensay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS					=	"com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String BROADCAST_PLAYLIST_LOADED				=	BROADCAST_PREFIX_ACTION + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED			=	BROADCAST_PREFIX_ACTION + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED				=	BROADCAST_PREFIX_ACTION + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED				=	BROADCAST_PREFIX_ACTION + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR				=	BROADCAST_PREFIX_ACTION + "ERROR";
		
	private static final String MANAGER_PREFERENCE_FILE_KEY 			= 	"com.selratia.ensay.Audio553972.PlaylistManager";
	private static final String PREF_STATUS								=	"STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and replaces these on the worker thread.
	 */
	private volatile PlaylistLoader 		fileLoader;
	private volatile PlaylistExpander 		expander;
	private volatile PlaylistStatus			status								=	PlaylistStatus.UNKNOWN;
	private volatile boolean				cancelled 							=	false;
		
	/**
	 * Static, so it outlives any one service instance and stays visible to the static accessors
	 * below.
	 */
	private static Playlist					currentPlaylist						=	null;
	
	private LocalBroadcastManager 	broadcastManager;
	
	/*
	 * Use this to create an Intent to load a playlist.
	 * 
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent 		= 	new Intent(ACTION_LOAD_PLAYLIST, 
									 null, 
									 context, 
									 Audio553972_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILE_NAME, filename);
		
		// A max age of zero turns off the staleness check in loadPlaylist, which only compares
		// ages when the limit is above zero.
		long maxAge = 0;
		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		
		return intent;
	}
	
	
	/*
	 * Constructor.
	 * 
	 */
	public Audio553972_PlaylistManager() 
	{
	    super("Audio553972_PlaylistManager");
	}

	
	/*
	 * All the intents this IntentService can handle come through here. Must be synchronous but
	 * in a background thread.
	 * 
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (null != intent)
		{
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) 
			{
				updateStatus(PlaylistStatus.LOADING);
				
				String fileName	= intent.getStringExtra(EXTRA_FILE_NAME);
				
				// The default applies only when the extra is absent; createLoadIntent always
				// supplies zero.
				long maxAge				= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				
				// A null or empty name skips loading and reports ERROR_LOADING through an error
				// broadcast that carries no playlist id.
				if (fileName != null && !"".equals(fileName))
				{
					Playlist loadedPlaylist	= loadPlaylist(fileName, maxAge);
		
					// Cancellation is checked before the result, so a playlist built just before a
					// cancel is still discarded.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
									 (expander != null && expander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						if (null != loadedPlaylist)
						{
							if (loadedPlaylist != null)
							{
								Intent loadedIntent = new Intent();

								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = loadedPlaylist;
								
								loadedIntent.putExtra(EXTRA_FILE_NAME, fileName);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
						else
						{
							// A null result with no cancellation means loadPlaylist set the
							// reason, for example STALE or NOT_FOUND, which goes out as
							// EXTRA_STATUS.
							Intent loadedIntent = new Intent();
		
							loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							loadedIntent.putExtra(EXTRA_STATUS, status.name());
							loadedIntent.putExtra(EXTRA_FILE_NAME, fileName);
							
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} 
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) 
			{
				updateStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist	= null;
				// Read once into a local, so a later change to the static field does not affect
				// this expansion.
				Playlist playlist			= currentPlaylist; 

				if (null != playlist)
				{
					String playlistId			= playlist.id;
					
					// A missing extra gives resource id zero.
					int filesResId				= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId				= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String fileName				= intent.getStringExtra(EXTRA_FILE_NAME);
					// An empty name turns saving off, but a null name with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfter			= !("".equals(fileName)) &&
												  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
					// Checked before any expander is built, so a cancel that arrived earlier ends
					// the request with no expansion.
					if (cancelled)
					{
						expandedPlaylist	= null;
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							// Stored in the field before expand runs, so a cancel arriving through
							// onStartCommand during the expansion can reach it.
							expander						= new PlaylistExpander(playlist.id, playlist.name);
							
							if (null != expander)
							{
								String[] files					= resources.getStringArray(filesResId);
								String[] titles					= resources.getStringArray(titlesResId);
								String[] descriptions 			= resources.getStringArray(descriptionsResId);
								String[] trackTypes 			= resources.getStringArray(trackTypesResId);
								
								expander.tracks 				= playlist.tracks;
								expander.titles 				= playlist.titles;
								expander.descriptions 			= playlist.descriptions;
								expander.trackTypes 			= playlist.trackTypes;
									
								// The expander starts from the current playlist's tracks, titles,
								// descriptions and track types, receives the four resource arrays,
								// and build() returns the new playlist.
								expandedPlaylist 				= expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				
					// Checked after expansion, so a playlist finished just after a cancel is
					// discarded and reported as CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled())
					{
						expandedPlaylist = null;
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (null != expandedPlaylist)
						{
							updateStatus(PlaylistStatus.EXPANDED);
						
							// AudioService is told before the broadcast goes out and before the
							// static playlist is replaced.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null)
							{
								Intent expandedIntent = new Intent();
		
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = expandedPlaylist;
								
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
								broadcastManager.sendBroadcast(expandedIntent);
							}
							
							// Saving runs synchronously on this worker thread, so its SAVED or
							// error broadcast always follows the EXPANDED broadcast.
							if (saveAfter)
								savePlaylist(expandedPlaylist, fileName);
						}
						else
						{
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) 
			{
				updateStatus(PlaylistStatus.SAVING);
				
				Playlist playlist				= 	currentPlaylist;
				String filename 				= 	intent.getStringExtra(EXTRA_FILE_NAME);

				// A null current playlist or missing name is turned into ERROR_SAVING by
				// savePlaylist.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL_LOADEXPAND.equals(action)) 
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override 
	public void onCreate()
	{
		super.onCreate();
		
		// Set before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 * 
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (null != intent)
		{
			// onStartCommand runs on the main thread before the intent is queued, so the flags are
			// set while a load or expand may still be running on the worker; the cancel intent
			// itself then reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL_LOADEXPAND.equals(intent.getAction()))
			{
				cancelled = true;
				if (fileLoader != null)
					fileLoader.loadMode = PlaylistLoader.LoadMode.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// Stop the service.
				stopSelf();
			}
		}
		
	    // The superclass queues the intent for onHandleIntent and returns the restart mode.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 * 
	 */
	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader's mode is left unchanged; otherwise a loader that is
		// still loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING)
		{
			if (fileLoader != null)
			{
				if (fileLoader.isLoading() || fileLoader.isSaving())
				{
					fileLoader.loadMode = PlaylistLoader.LoadMode.CANCELLED;
				}
			}
		}

		// An expander that is running or pending is cancelled whatever the status.
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Opens the file, checks its age against the limit, and reads the playlist only if it is
	 * fresh; each outcome is recorded with updateStatus and null is returned on any failure.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
	{
		Playlist playlist 	= 	null;
		fileLoader		 	= 	new PlaylistLoader();
		
		if (null != fileLoader)
		{
			try 
			{
				// Taken before open, so time spent opening does not count toward the file's age.
				long timeNow 	=  System.currentTimeMillis();
				
				fileLoader.open(this, fileName);
				
				if (!fileLoader.hasFailed() && !fileLoader.isCancelled())
				{
					long age = timeNow - fileLoader.timestamp;
					
					// With a limit of 1000 and a timestamp 5000 ms before now, age is 5000, so the
					// result is STALE and null is returned; a timestamp in the future gives a
					// negative age and is also stale.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
					{
						updateStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileLoader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (fileLoader.hasFailed())
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException fnfe) 
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) 
			{
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Writes the playlist through a new loader and broadcasts SAVED, or sets ERROR_SAVING and
	 * broadcasts an error when input is missing or the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (null == playlist || null == filename || "".equals(filename))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			updateStatus(PlaylistStatus.SAVING);
			
			// Replaces the field, so onDestroy sees the saving loader rather than one left from an
			// earlier load.
			fileLoader	= 	new PlaylistLoader(playlist);
			if (null != fileLoader)
			{
				try 
				{
					fileLoader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILE_NAME, filename);
					
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException ioe) 
				{
					ioe.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the field and the stored preference in step; the field supplies EXTRA_STATUS for
	 * broadcasts, and the preference serves readStatus.
	 */
	private void updateStatus(PlaylistStatus nextStatus)
	{
		status = nextStatus;
		
		SharedPreferences sharedPreferences = getSharedPreferences(MANAGER_PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		if (null != sharedPreferences)
		{
			SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
			if (null != preferenceEditor)
			{
				preferenceEditor.putString(PREF_STATUS, nextStatus.name());
				// commit() writes synchronously, so a readStatus call right after this returns
				// sees the new value.
				preferenceEditor.commit();
			}
		}
	}
	
	/**
	 * Always includes the current status; the file name and playlist id are added only when not
	 * null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent errorIntent = new Intent();

		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null)
			errorIntent.putExtra(EXTRA_FILE_NAME, fileName);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	public static String getActionPrefix()
	{
		return PREFIX_INTENT_ACTION;
	}

	/**
	 * Returns the last status stored by updateStatus, or UNKNOWN when none was stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(MANAGER_PREFERENCE_FILE_KEY, 
				                                              				Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		if (null != sharedPreferences)
		{
			// Values are written with name(), so valueOf maps them back to the same constant.
			if (sharedPreferences.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, 
										        			   PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True only for the two in-progress states; a finished, failed or cancelled status returns
	 * false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Lets other code set the playlist that later expand and save requests use, without loading a
	 * file.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		Audio553972_PlaylistManager.currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return Audio553972_PlaylistManager.currentPlaylist;
	}
}
