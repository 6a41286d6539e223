/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each step in two ways: a status value written to SharedPreferences and local
 * broadcasts. LOAD reads a named file and rejects copies older than a maximum age. EXPAND builds a
 * larger playlist from the static current playlist plus four resource string arrays. SAVE writes
 * the current playlist to a file. The active loader and expander are kept in volatile fields so
 * that a CANCEL intent, seen in onStartCommand on the main thread, can flag them while
 * onHandleIntent is still working.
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

public class Audio553968_PlaylistManager extends IntentService
{
	/**
	 * Replaced by each load or save and read from the main thread by CANCEL and onDestroy, hence
	 * volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status written, and the value that error and not-loaded
	 * broadcasts report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and not cleared anywhere in this class, so it stays set for the life of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio553968_PlaylistManager()
	{
		super("Audio553968_PlaylistManager");
	}
	
	/**
	 * A maximum age of 0 makes loadPlaylist accept any saved copy; without this extra,
	 * onHandleIntent would default to 86400000 ms, one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent fresh = new Intent(
			"com.selratia.ensay.Audio553968.PlaylistManager.action.LOAD",
			null, context, Audio553968_PlaylistManager.class
		);
		fresh.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", filename);
		fresh.putExtra("com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return fresh;
	}
	
	/**
	 * Every action and broadcast name starts with this prefix; the extra keys use the shorter
	 * prefix without Audio553968.
	 */
	public static String getActionPrefix()
	{
		return "com.selratia.ensay.Audio553968.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * commit() writes synchronously, so readStatus called right after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		// The field is set before the preferences write, so broadcasts from this instance report
		// the new status even if no preferences are returned.
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(
			"com.selratia.ensay.Audio553968.PlaylistManager", MODE_PRIVATE
		);
		if(settings!=null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if(editor!=null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError (final String fn, final String id)
	{
		final Intent fail = new Intent();
		fail.setAction("com.selratia.ensay.Audio553968.PlaylistManager.broadcast.ERROR");
		fail.addCategory(Intent.CATEGORY_DEFAULT);
		fail.putExtra("com.selratia.ensay.PlaylistManager.extra.STATUS", status.name());
		if(fn!=null)
			fail.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", fn);
		if(id!=null)
			fail.putExtra("com.selratia.ensay.PlaylistManager.extra.PLAYLIST_ID", id);
		broadcastManager.sendBroadcast(fail);
	}
	
	/**
	 * Returns UNKNOWN until some status has been stored. valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences states = context.getSharedPreferences(
			"com.selratia.ensay.Audio553968.PlaylistManager", MODE_PRIVATE
		);
		if(states!=null && states.contains("STATUS"))
			status = PlaylistStatus.valueOf(states.getString("STATUS", status.name()));
		return status;
	}
	
	/**
	 * These checks read the persisted status, not a field, so components that only hold a context
	 * can see progress without reaching the service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads only the header first, so a stale file is rejected without reading the whole playlist.
	 * Returns null when stale, missing, failed or cancelled. After a cancelled header read, the
	 * status is left unchanged; a failed one gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String fn, final long oldest)
	{
		Playlist loaded = null;
		final long now;
		long age = 0L;
		// The loader is stored in the field before open, so CANCEL can set its loadMode during the
		// read.
		if((loader = new Playlist.PlaylistLoader())!=null)
		{
			try
			{
				// now is taken before the file is opened, so the age is measured from the start of
				// the read.
				now = System.currentTimeMillis();
				loader.open(this, fn);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with oldest 86400000 and a timestamp 1000 ms before now, age is
					// 1000 and the file is read. With a timestamp in the future, age is negative
					// and the file is STALE unless oldest is 0 or less.
					age = now-loader.timestamp;
					// a non-positive maximum age accepts any saved copy
					if(oldest<=0L || (age>=0L && age<=oldest))
					{
						// FRESH is stored and AudioService is told before returning; the
						// PLAYLIST_LOADED broadcast comes later, from onHandleIntent.
						loaded = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					}
					else
					{
						loaded = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException x)
			{
				loaded = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException x)
			{
				x.printStackTrace();
				loaded = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	private void savePlaylist(final Playlist playlist, final String fn)
	{
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast that carries fn.
		if(playlist!=null && fn!=null && !"".equals(fn))
		{
			setStatus(PlaylistStatus.SAVING);
			if((loader = new Playlist.PlaylistLoader(playlist))==null)
				return;
			try
			{
				// Only a successful save returns early; an IOException falls through to
				// ERROR_SAVING below.
				loader.save(this, fn);
				setStatus(PlaylistStatus.SAVED);
				final Intent saved = new Intent();
				saved.setAction("com.selratia.ensay.Audio553968.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", fn);
				broadcastManager.sendBroadcast(saved);
				return;
			}
			catch (IOException x)
			{
				x.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fn, null);
	}
	
	@Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
    	// Runs on the main thread for each start request before the intent is queued, so CANCEL
    	// takes effect during a long onHandleIntent. The intent is still handed to super
    	// afterwards, which queues it; onHandleIntent then does nothing for it.
    	if(intent!=null)
    	{
	    	final String action = intent.getAction();
	        if("com.selratia.ensay.Audio553968.PlaylistManager.action.CANCEL".equals(action))
	        {
	        	cancelled = true;
	        	if(loader!=null)
					loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				if(expander!=null)
					expander.cancel();
	        	stopSelf();
	        }
    	}
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy()
    {
    	// Work still running on the worker thread is flagged when the service is torn down. The
    	// loader is left alone while the status is SAVING.
    	if(status!=PlaylistStatus.SAVING && loader!=null && (loader.isLoading() || loader.isSaving()))
    		loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
    	if(expander!=null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent!=null)
        {
	        final String action = intent.getAction();
	        if("com.selratia.ensay.Audio553968.PlaylistManager.action.LOAD".equals(action))
	        {
	        	// LOADING is stored first, so isLoadingOrExpanding reports true to other
	        	// components during the whole read.
	        	setStatus(PlaylistStatus.LOADING);
	        	final String fn = intent.getStringExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME");
	        	final long oldest = intent.getLongExtra("com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	        	if(fn==null || "".equals(fn))
	        	{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(fn, null);
	        		return;
	        	}
	        	final Playlist loaded = loadPlaylist(fn, oldest);
	        	// Any one cancel signal turns the result into CANCELLED_LOADING, even when a
	        	// playlist was read. The signals are the flag, the loader's mode, or an expander
	        	// cancelled by an earlier EXPAND in this instance.
	        	if(!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled()))
	        	{
	        		if(loaded!=null)
		        	{
	        			if(loaded!=null)
	        			{
	        				final Intent loadedIntent = new Intent();
	        				loadedIntent.setAction("com.selratia.ensay.Audio553968.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				// currentPlaylist is set before sending, so receivers that call
	        				// getCurrentPlaylist get the new playlist.
	        				currentPlaylist = loaded;
	        				loadedIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", fn);
	        				loadedIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
	        				broadcastManager.sendBroadcast(loadedIntent);
	        			}
	        			return;
		        	}
	        		// Not cancelled but nothing loaded: the STATUS extra carries the reason
	        		// loadPlaylist stored, such as STALE or NOT_FOUND.
	        		final Intent notLoadedIntent = new Intent();
        			notLoadedIntent.setAction(
        				"com.selratia.ensay.Audio553968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
    				);
        			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			notLoadedIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.STATUS", status.name());
        			notLoadedIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", fn);
        			broadcastManager.sendBroadcast(notLoadedIntent);
		        	return;
	        	}
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fn, null);
        		return;
	        }
	        if("com.selratia.ensay.Audio553968.PlaylistManager.action.EXPAND".equals(action))
	        {
	        	// Expansion works on currentPlaylist, so a LOAD must have succeeded first;
	        	// otherwise the outer else reports ERROR_EXPANDING with no id.
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist expandedPlaylist = null;
	        	final Playlist current = currentPlaylist; 
	        	if(current!=null)
	        	{
	        		final String id = current.id;
		        	// Callers must pass all four array ids. A missing extra gives 0, which is not
		        	// a valid resource id, so getStringArray would throw.
		        	int files_id			= intent.getIntExtra("com.selratia.ensay.PlaylistManager.extra.FILES_RES_ID", 0)
		        	,	titles_id			= intent.getIntExtra("com.selratia.ensay.PlaylistManager.extra.TITLES_RES_ID", 0)
		        	,	descriptions_id		= intent.getIntExtra("com.selratia.ensay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0)
		        	,	types_id			= intent.getIntExtra("com.selratia.ensay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		        	final String saveAs = intent.getStringExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME");
		        	// A save after expanding needs both a non-empty filename and the flag set to
		        	// true.
		        	final boolean saveAfter =
		        		   saveAs!=null && !"".equals(saveAs)
		        		&& intent.getBooleanExtra("com.selratia.ensay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		        	
		            // A CANCEL that arrived before expansion began ends the intent here, with
		            // nothing built.
		            if(cancelled)
		            {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, current.id);
		            	expandedPlaylist = null;
		            	return;
		            }
		            else
		            {
		            	final Resources res;
		            	if(current==null || (res = getResources())==null)
		            	{
		            		expandedPlaylist = null;
		            	}
		            	else
		            	{
		        	    	// Stored in the field so CANCEL can stop it. The expander starts from
		        	    	// the current playlist's fields and tracks, then appends tracks from
		        	    	// the four parallel resource arrays.
		        	    	if((expander = new Playlist.PlaylistExpander(current.id, current.name))!=null)
		        	        {
		        	    		final String[] files = res.getStringArray(files_id);
		        	    		final String[] titles = res.getStringArray(titles_id);
		        	    		final String[] descriptions = res.getStringArray(descriptions_id);
		        	    		final String[] types = res.getStringArray(types_id);
		        	    		expander.title = current.title;
		        	    		expander.author = current.author;
		        	    		expander.description = current.description;
		        	    		expander.tracks = current.tracks;
		        	    		expandedPlaylist = expander
		        	    			.expand(files, titles, descriptions, types)
		        	    				.build()
		        	    ;
		        	        }
		            	}
		        	}
		            // Cancellation is checked again after expand, so a playlist built while CANCEL
		            // arrived is discarded.
		            if(expander!=null && expander.isCancelled())
		            {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, id);
		            	return;
		            }
		            
		        	if(expandedPlaylist!=null)
		        	{
		        		// EXPANDED is stored and AudioService is told before the broadcast.
		        		setStatus(PlaylistStatus.EXPANDED);
		        		AudioService.onPlaylistExpanded(expandedPlaylist);
		        		if(expandedPlaylist!=null)
			        	{
		        			final Intent expandedIntent = new Intent();
		        			expandedIntent.setAction("com.selratia.ensay.Audio553968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Replacing currentPlaylist means a later SAVE or EXPAND works on the
		        			// expanded playlist.
		        			currentPlaylist = expandedPlaylist;
		        			expandedIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		        			broadcastManager.sendBroadcast(expandedIntent);
			        	}
		        		// The save runs after the broadcast, so the status moves on to SAVING and
		        		// then SAVED or ERROR_SAVING within this same intent.
		        		if(saveAfter)
		        			savePlaylist(expandedPlaylist, saveAs);
		        	}
		        	else
		        	{
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, id);
		        	}
	        	}
	        	else
	        	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        }
	        else if("com.selratia.ensay.Audio553968.PlaylistManager.action.SAVE".equals(action))
	        {
	        	// If there is no current playlist or the filename is missing, savePlaylist stores
	        	// ERROR_SAVING and broadcasts an error.
	        	setStatus(PlaylistStatus.SAVING);
	        	final Playlist current = currentPlaylist;
	        	final String saveAs = intent.getStringExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME");
	        	savePlaylist(current, saveAs);
	        }
	        else if("com.selratia.ensay.Audio553968.PlaylistManager.action.CANCEL".equals(action))
	        {
	        	// cancelling is handled in onStartCommand
	        }
	    }
    }
    
}
