/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome with a local broadcast. onHandleIntent picks the work by
 * action: LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a new
 * playlist from the current one plus four string-array resources, and SAVE writes the current
 * playlist. Each status change is kept in a field and written to SharedPreferences, so the static
 * is...() helpers can read it from other components. The current playlist is a static field shared
 * by the handlers and by callers of getCurrentPlaylist and setCurrentPlaylist. CANCEL is caught in
 * onStartCommand on the main thread, which flags the loader and expander and stops the service.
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

public class Audio553970_PlaylistManager extends IntentService {
	/**
	 * These fields are written on the worker thread and read on the main thread in
	 * onStartCommand() and onDestroy(), hence volatile. Nothing resets cancelled once CANCEL
	 * has set it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Broadcasts report this field; readStatus reads only the copy in SharedPreferences that
	 * setStatus writes.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the loaded or expanded playlist outlives the service instance and EXPAND and SAVE
	 * can use it in a later intent.
	 */
	private static Playlist currentPlaylist;
	
	
	public Audio553970_PlaylistManager() {
		super("Audio553970_PlaylistManager");
	}

	/**
	 * Creates an intent for the "load" action.
	 * @param context A non-null Context object.
	 * @param filename The filename of the playlist to load.
	 * @return A non-null intent for loading a playlist in the background.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The action string must match the one onHandleIntent compares against, or the intent is
		// ignored.
		Intent intent = new Intent("com.selratia.ensay.Audio553970.PlaylistManager.action.LOAD", null, context, Audio553970_PlaylistManager.class);
		
		intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", filename);
		
		// A max age of 0 turns off the age check in loadPlaylist, which applies only when
		// maxAgeMillis > 0; without this extra, onHandleIntent uses one day.
		intent.putExtra("com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable or the load is cancelled. If the
	 * loader is cancelled, the status is left as the caller set it; a failed one gives
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p=null;
		
		// Kept in the field so onStartCommand and onDestroy can set it to CANCELLED while open()
		// or readPlaylist() runs.
		loader=new Playlist.PlaylistLoader();
		
		if( loader != null ) {
			try {
				// Read before open(), so the age is measured from the start of the request.
				long currentTime=System.currentTimeMillis();
				
				loader.open( this, filename );
				
				if( !loader.isCancelled() ) {
					if( !loader.hasFailed() ) {
						// For example, currentTime 100000 and timestamp 40000 give an age of 60000
						// ms.
						long fileAge=currentTime-loader.timestamp; // timestamp is the epoch time of when the file was saved.
						
						// A negative age means the saved time is later than the clock, which also
						// counts as stale; with the one-day default, 86400000 ms, a file saved 25
						// hours ago (90000000 ms) is STALE.
						if( maxAgeMillis > 0L && ( fileAge < 0L || fileAge > maxAgeMillis ) ) {
							p=null;
							
							setStatus(PlaylistStatus.STALE);
						}
						else {
							p=loader.readPlaylist(this);
						
							setStatus(PlaylistStatus.FRESH);
							
							AudioService.onPlaylistLoaded(p);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// The status stays LOADING here; onHandleIntent sees loader.isCancelled() and
					// reports CANCELLED_LOADING.
					p=null;
				}
			}
			catch( FileNotFoundException fnfe ) {
				p=null;
				
				setStatus(PlaylistStatus.NOT_FOUND);
				
				// Ignore. The error is reported through the status variable.
			}
			catch( IOException ioe ) {
				p=null;
				
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;

		String STATUS="STATUS";
		
		// The preferences name and the STATUS key must match the ones setStatus writes.
		final SharedPreferences prefs = context.getSharedPreferences( "com.selratia.ensay.Audio553970.PlaylistManager", MODE_PRIVATE );
		
		if( prefs != null && prefs.contains(STATUS) ) {
			String statusStr=prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}
	
	/**
	 * Every action and broadcast string used here begins with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.selratia.ensay.Audio553970.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and the error
		// broadcast.
		if( p != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a later CANCEL flags this save loader; onDestroy
			// leaves it alone while status is SAVING.
			loader=new Playlist.PlaylistLoader(p);
			
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent=new Intent();
				
				broadcastIntent.setAction( "com.selratia.ensay.Audio553970.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

				broadcastIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", filename);
				
				broadcastManager.sendBroadcast(broadcastIntent);
				
				// Returns so that the error path below runs only on invalid input or an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename,null);
	}
	
	private void setStatus(PlaylistStatus s) {
		status=s;

		final SharedPreferences prefs = getSharedPreferences( "com.selratia.ensay.Audio553970.PlaylistManager", MODE_PRIVATE );
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();

			if( edit != null ) {
				final String STATUS="STATUS";
		
				edit.putString(STATUS, s.name());
			
				// commit() writes to disk before returning, so the stored status is current once
				// setStatus returns.
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent=new Intent();
		
		broadcastIntent.setAction( "com.selratia.ensay.Audio553970.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

		// Sends the field as it is at the time of the call, so each caller sets the status first.
		broadcastIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.STATUS", status.name());
		
		if( filename != null ) {
			broadcastIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", filename);
		}
		
		if( playlistId != null ) {
			broadcastIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
	
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, so they need no running service; the value stays until
	 * the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast path needs this manager; onCreate runs before any onHandleIntent call.
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not flagged, so onDestroy does not cancel a save.
		if( status != PlaylistStatus.SAVING && loader != null && ( loader.isLoading() || loader.isSaving() ) ) {
			loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED; // To tell the playlist loader to cancel.
		}
		
		if( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			String action=intent.getAction();
			
			if ("com.selratia.ensay.Audio553970.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename=intent.getStringExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME");
				// The default is 1000 * 3600 * 24 = 86400000 ms, one day, used when the extra is
				// absent.
				long maxAgeMillis=intent.getLongExtra("com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 3600L * 24L);
				
				if( filename != null && !"".equals(filename) ) {
					Playlist p=loadPlaylist(filename,maxAgeMillis);
					
					// Checked after loadPlaylist returns, so a cancelled request reports
					// CANCELLED_LOADING even when a playlist was read.
					if( ( cancelled || ( loader != null && loader.isCancelled() ) ) || ( expander != null && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
						return;
					}
					
					if( p != null ) {
						if( p != null ) {
							Intent broadcastIntent=new Intent();
							
							broadcastIntent.setAction( "com.selratia.ensay.Audio553970.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							// Set before the broadcast, so receivers that call getCurrentPlaylist()
							// get this playlist.
							currentPlaylist=p;

							broadcastIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.PLAYLIST_ID", p.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent=new Intent();
						
						broadcastIntent.setAction( "com.selratia.ensay.Audio553970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status here can be STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			}
			else if ("com.selratia.ensay.Audio553970.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist;
				// without one it reports ERROR_EXPANDING with no ids.
				Playlist basePlaylist=getCurrentPlaylist();
				String basePlaylistId=null;
				Playlist expandedPlaylist=null;
				
				if( basePlaylist != null ) {
					basePlaylistId=basePlaylist.id;
					
					// Each of the four ids defaults to 0; they must name string-array resources
					// for getStringArray below.
					int filesResId=intent.getIntExtra("com.selratia.ensay.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId=intent.getIntExtra("com.selratia.ensay.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrsResId=intent.getIntExtra("com.selratia.ensay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId=intent.getIntExtra("com.selratia.ensay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename=intent.getStringExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME");
					
					boolean saveAfterExpand=intent.getBooleanExtra("com.selratia.ensay.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
					
					// Only an empty name turns saving off; a null name reaches savePlaylist, which
					// then reports ERROR_SAVING.
					if( "".equals(filename) ) {
						saveAfterExpand=false;
					}
					
					// The flag is read before any resource is loaded, so a CANCEL that came first
					// stops the work early.
					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,basePlaylist.id);
						return;
					}
					else if( basePlaylist != null ) {
						Resources res=getResources();
						
						if( res != null ) {
							// Kept in the field so onStartCommand can call cancel() while expand()
							// runs.
							expander=new Playlist.PlaylistExpander(basePlaylist.id,basePlaylist.name);
						
							if( expander != null ) {
								String[] filesArray=res.getStringArray(filesResId);
								String[] titlesArray=res.getStringArray(titlesResId);
								String[] descrsArray=res.getStringArray(descrsResId);
								String[] trackTypesArray=res.getStringArray(trackTypesResId);
							
								expander.author=basePlaylist.author;
								expander.imageUrl=basePlaylist.imageUrl;
								expander.description=basePlaylist.description;
								expander.category=basePlaylist.category;
								
								expandedPlaylist=expander.expand(filesArray, titlesArray, descrsArray, trackTypesArray).build();
							}
						}
					}
				
					// A cancel during expand() wins over a built playlist, which is then neither
					// stored nor broadcast.
					if( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,basePlaylistId);
						return;
					}
					
					if( expandedPlaylist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if( expandedPlaylist != null ) {
							Intent broadcastIntent=new Intent();
							
							broadcastIntent.setAction( "com.selratia.ensay.Audio553970.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							// As in LOAD, it is set before the broadcast so receivers that call
							// getCurrentPlaylist() get the expanded playlist.
							currentPlaylist=expandedPlaylist;
							
							broadcastIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Runs after the EXPANDED broadcast, so the status goes EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						if( saveAfterExpand ) {
							savePlaylist(expandedPlaylist,filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,basePlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if ("com.selratia.ensay.Audio553970.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME"));
				
			} else if ("com.selratia.ensay.Audio553970.PlaylistManager.action.CANCEL".equals(action)) {
				// Ignore. This is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null ) {
			String action=intent.getAction();
			
			if( "com.selratia.ensay.Audio553970.PlaylistManager.action.CANCEL".equals(action) ) {
				// onStartCommand runs on the main thread as soon as CANCEL arrives, not after the
				// intents ahead of it in the queue. The flag is never reset, so a later LOAD or
				// EXPAND handled by this instance reports cancellation.
				cancelled=true;
				
				if( loader != null ) {
					loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED; // To tell the playlist loader to cancel.
				}
				
				if( expander != null ) {
					expander.cancel();
				}
				
				// stopSelf() takes no start id, so it stops the service even if other intents were
				// queued.
				stopSelf();
			}
		}
		
		// The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
