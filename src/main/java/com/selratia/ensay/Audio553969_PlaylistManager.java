/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Progress is kept in a volatile status field and mirrored into
 * private SharedPreferences, so the static helpers can read it from other components. The loaded
 * or expanded playlist lives in a static field shared across instances; EXPAND and SAVE act on
 * whatever it holds, so a LOAD or setCurrentPlaylist has to come first. Cancellation arrives
 * through onStartCommand on the main thread, which flags and cancels the loader or expander that
 * the worker thread is using.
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

public class Audio553969_PlaylistManager extends IntentService {
	/**
	 * Written by a LOAD or EXPAND that ends without being cancelled, and by setCurrentPlaylist;
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The loader, cancelled flag and expander are volatile because the worker thread writes them
	 * and onStartCommand and onDestroy read them on the main thread. Nothing here resets
	 * cancelled, so once it is set, later intents handled by the same instance also see it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Stays UNKNOWN until the first setStatus; broadcastError sends whatever value it holds.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio553969_PlaylistManager() {
		super("Audio553969_PlaylistManager");
	}


	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.selratia.ensay.Audio553969.PlaylistManager.action.LOAD", null, context, Audio553969_PlaylistManager.class);
		intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist. A LOAD intent that lacks this
		// extra gets the one-day default of 86400000 ms instead.
		intent.putExtra("com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or an exception, setting a matching status in
	 * every case except cancel. Only a successful read sets FRESH.
	 */
	private Playlist loadPlaylist(String filename, final long maxAge_milliseconds) {
		Playlist playlist = null;

		// Load playlist
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before open, so the file's age is measured from when this call
				// started.
				final long now = System.currentTimeMillis();
				this.loader.open(this, filename);

				// Check if cancelled or failed
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// A cancel returns null without setting a status, so the status stays at
					// whatever the caller set (LOADING for the LOAD action).
					if (this.loader.hasFailed())
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Check age
				final long age = now - this.loader.timestamp;
				// Example: with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds the
				// limit and the result is STALE. A timestamp in the future gives a negative age
				// and is also treated as stale.
				if (maxAge_milliseconds > 0 && (age < 0 || age > maxAge_milliseconds)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = this.loader.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);

				// Notify the audio service
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Needs a non-null playlist and a non-empty filename. Otherwise, or when save throws,
		// control falls through to the ERROR_SAVING path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets a CANCEL reach this save. onDestroy skips the loader
			// while status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				// Broadcast playlist saved to other app components
				Intent saved = new Intent();
				saved.setAction("com.selratia.ensay.Audio553969.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);

				saved.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", filename);

				this.broadcastManager.sendBroadcast(saved);
				// Returning here keeps a successful save from reaching the error path.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Playlist or filename is invalid, or saving failed
		this.setStatus(PlaylistStatus.ERROR_SAVING);

		// Broadcast error
		this.broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// commit writes synchronously on the worker thread, so readStatus in another component
		// sees the new value once this returns.
		final SharedPreferences preferences = this.getSharedPreferences("com.selratia.ensay.Audio553969.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences("com.selratia.ensay.Audio553969.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// Only enum names are stored, so valueOf gets a name it knows. If the key is absent,
			// the result is UNKNOWN.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.selratia.ensay.Audio553969.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);

		// Callers set the status before calling this, because the broadcast reports it. Filename
		// and id are added only when non-null.
		error.putExtra("com.selratia.ensay.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null)
			error.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			error.putExtra("com.selratia.ensay.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() {
		return Audio553969_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers use the persisted status, not an instance field, so they work without a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		// Common prefix of every action and broadcast name used here.
		return "com.selratia.ensay.Audio553969.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is loading or saving is marked cancelled unless status is SAVING, so a
		// save in progress is left to finish.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}

		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions. Expanding may optionally
	 * save the expanded playlist to the file specified (if any).
	 * @param intent the intent containing what to do
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or an unknown action does nothing.
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD
			if ("com.selratia.ensay.Audio553969.PlaylistManager.action.LOAD".equals(action)) {
				// Set status
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME");
				final long maxAge_milliseconds = intent.getLongExtra(
						"com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// Invalid filename
				if (filename == null || "".equals(filename)) {
					// Set status
					this.setStatus(PlaylistStatus.ERROR_LOADING);

					// Broadcast error
					this.broadcastError(filename, null);
					return;
				}

				// Any of three things counts as a cancel: the flag set by onStartCommand, a
				// cancelled loader, or a cancelled expander left from an earlier EXPAND in the
				// same instance.
				Playlist playlist = this.loadPlaylist(filename, maxAge_milliseconds);

				// If nothing was cancelled, then broadcast the result.
				if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
						&& (this.expander == null || !this.expander.isCancelled())) {
					// If playlist loaded, then broadcast appropriate message
					if (playlist != null) {
						// Broadcast playlist loaded
						if (playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction("com.selratia.ensay.Audio553969.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);

							// Set current playlist
							Audio553969_PlaylistManager.currentPlaylist = playlist;

							loaded.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", filename);
							loaded.putExtra("com.selratia.ensay.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(loaded);
						}
					} else {
						// Broadcast playlist not loaded
						Intent notLoaded = new Intent();
						notLoaded.setAction("com.selratia.ensay.Audio553969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);

						// The status here is the one loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoaded.putExtra("com.selratia.ensay.PlaylistManager.extra.STATUS", this.status.name());
						notLoaded.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(notLoaded);
					}
				} else {
					// Set status
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);

					// Broadcast Playlist Load Cancelled
					this.broadcastError(filename, null);
				}
			}
			// EXPAND
			else if ("com.selratia.ensay.Audio553969.PlaylistManager.action.EXPAND".equals(action)) {
				// Set status
				this.setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the shared playlist. If none is set, it ends in ERROR_EXPANDING
				// with no filename or id.
				final Playlist playlist = Audio553969_PlaylistManager.currentPlaylist;
				String playlistId = null;

				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when absent; all four must name string-array
					// resources for getStringArray below.
					final int filesResourceId = intent.getIntExtra("com.selratia.ensay.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.selratia.ensay.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResourceId = intent.getIntExtra("com.selratia.ensay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResourceId = intent.getIntExtra("com.selratia.ensay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME");
					// A missing filename is null, not empty, so it passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra("com.selratia.ensay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;

					// Check if cancelled
					if (this.cancelled) {
						// Set status
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast error
						this.broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Check if properly initialized
						Resources res = this.getResources();
						if (res != null) {
							// The expander is stored in the field so onStartCommand can cancel it
							// while expand runs.
							this.expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (this.expander != null) {
								// Get expanding arrays
								String[] files = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descs = res.getStringArray(descsResourceId);
								String[] types = res.getStringArray(typesResourceId);

								// Set search fields
								this.expander.searchUrl = playlist.searchUrl;
								this.expander.searchFilter = playlist.searchFilter;
								this.expander.searchQuery = playlist.searchQuery;
								this.expander.searchOptions = playlist.searchOptions;

								expandedPlaylist = this.expander
										.expand(files, titles, descs, types)
										.build();
							}
						}
					} else {
						expandedPlaylist = null;
					}

					// If expander not null and cancelled, then set status to
					// CANCELLED_EXPANDING and finish
					if (this.expander != null && this.expander.isCancelled()) {
						// Set status
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast error
						this.broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						// Set status
						this.setStatus(PlaylistStatus.EXPANDED);

						// Notify the audio service
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast playlist expanded
						if (expandedPlaylist != null) {
							Intent expanded = new Intent();
							expanded.setAction("com.selratia.ensay.Audio553969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);

							// Set current playlist
							Audio553969_PlaylistManager.currentPlaylist = expandedPlaylist;

							expanded.putExtra("com.selratia.ensay.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(expanded);
						}

						// Optionally save the playlist
						if (save)
							this.savePlaylist(expandedPlaylist, filename);
					} else {
						// Set status
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);

						// Broadcast error
						this.broadcastError(null, playlistId);
					}

				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}

			}
			// SAVE
			else if ("com.selratia.ensay.Audio553969.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; setting it here first means even an invalid
				// filename is recorded as SAVING before the error.
				this.setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME");
				// Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = Audio553969_PlaylistManager.currentPlaylist;

				// Save expanded items to file
				this.savePlaylist(playlist, filename);
			}
			// CANCEL
			else if ("com.selratia.ensay.Audio553969.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is processed in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL can stop work already running on
	 * the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Process cancellation
		if (intent != null && "com.selratia.ensay.Audio553969.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels the loader and expander again
			// if they are still active.
			this.stopSelf();
		}
		// CANCEL is still passed to super, so it is queued like any intent and reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
