/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each status is stored in private SharedPreferences so the static readers can report progress to
 * other components. Outcomes go out as local broadcasts carrying the status name, filename or
 * playlist id. A successful LOAD or EXPAND becomes the static current playlist, which EXPAND
 * builds from and SAVE writes out, and EXPAND can go on to save. CANCEL is caught in
 * onStartCommand on the main thread, so it can flag and cancel the running loader or expander
 * mid-job.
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

public class Audio553962_PlaylistManager extends IntentService {
    /**
     * Preference key under which setStatus stores, and readStatus reads, the PlaylistStatus
     * constant name.
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Last status set by this instance; broadcastError and the NOT_LOADED broadcast copy its name,
     * so setStatus must run before them. Volatile because onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;
    /**
     * Loader of the current load or save; volatile because CANCEL and onDestroy change its mode
     * from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by CANCEL and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * Static and shared across instances: LOAD and EXPAND replace it on success, EXPAND reads it
     * as its source and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    public Audio553962_PlaylistManager() {
        super(Audio553962_PlaylistManager.class.getSimpleName());
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
        // saved playlist of any age.
        Intent intent = new Intent("com.selratia.ensay.Audio553962.PlaylistManager.action.LOAD", null, ctx, Audio553962_PlaylistManager.class);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Common prefix of every action and broadcast string this service uses.
     */
    public static String getActionPrefix() {
        return "com.selratia.ensay.Audio553962.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return Audio553962_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio553962_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the status last persisted by setStatus, which may come from another instance or an
     * earlier run; gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.selratia.ensay.Audio553962.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(KEY_STATUS)) result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, result.name()));
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = Audio553962_PlaylistManager.readStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = Audio553962_PlaylistManager.readStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return Audio553962_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist or null. Null comes with STALE, NOT_FOUND or ERROR_LOADING, or with
     * status left at LOADING when the loader reports cancellation, which onHandleIntent then turns
     * into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started. A timestamp in the future gives a negative age, which counts as stale.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with now at 10,000,000 and a stored timestamp of 9,000,000, age is
                    // 1,000,000 ms, within a maximum of 86,400,000, so reading goes on; a maximum
                    // of 500,000 would give STALE.
                    long age = now - this.loader.timestamp;
                    // A maximum age of zero or less accepts a playlist of any age
                    if(maxAgeInMilliseconds > 0L && (age < 0L || age > maxAgeInMilliseconds)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return result;
                    }

                    result = this.loader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent publishes the playlist as current
                    // and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                } else if(this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes a playlist through a new loader wrapping it, then broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException gives ERROR_SAVING
     * and an ERROR broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        // Replacing the field lets CANCEL reach the save, while onDestroy leaves it alone as long
        // as status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if(this.loader == null) return;
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction("com.selratia.ensay.Audio553962.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(i);
        } catch(IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; the service's onCreate runs before any intent reaches
        // onHandleIntent.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // Marks an active load as cancelled when the service is destroyed, but not while status is
        // SAVING, so a save is allowed to go on.
        if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }

        if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so
     * CANCEL can stop a job that is already running. The CANCEL intent is still passed on and
     * later reaches onHandleIntent, which matches no action for it.
     */
    public int onStartCommand(Intent i, int flags, int startId) {
        if(i != null && "com.selratia.ensay.Audio553962.PlaylistManager.action.CANCEL".equals(i.getAction())) {
            this.cancelled = true;
            if(this.loader != null) this.loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            if(this.expander != null) this.expander.cancel();
            this.stopSelf();
        }

        return super.onStartCommand(i, flags, startId);
    }

    /**
     * Called on the worker thread for one queued intent at a time; each action first sets LOADING,
     * EXPANDING or SAVING so readers see the job while it runs.
     */
    protected void onHandleIntent(Intent i) {
        if(i == null) return;
        String action = i.getAction();
        if("com.selratia.ensay.Audio553962.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = i.getStringExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age defaults to 86,400,000 ms, which is 24 hours.
            long maxAge = i.getLongExtra("com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading, so a cancelled job reports CANCELLED_LOADING
            // even if a playlist was read.
            if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                if(loadedPlaylist != null) {
                    if(loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.selratia.ensay.Audio553962.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist gets the new one.
                        Audio553962_PlaylistManager.currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                    }

                    return;
                }

                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.selratia.ensay.Audio553962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is the one loadPlaylist left, telling receivers whether the file was
                // STALE, NOT_FOUND or failed to load.
                notLoadedIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(notLoadedIntent);
                return;
            }

            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
            return;

        } if("com.selratia.ensay.Audio553962.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist source = Audio553962_PlaylistManager.getCurrentPlaylist();
            if(source == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            String sourcePlaylistId = source.id;
            int filesResId = i.getIntExtra("com.selratia.ensay.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = i.getIntExtra("com.selratia.ensay.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = i.getIntExtra("com.selratia.ensay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = i.getIntExtra("com.selratia.ensay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String outputFilename = i.getStringExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME");
            // A missing filename extra is null, which passes the empty-string test; savePlaylist
            // then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(outputFilename) && i.getBooleanExtra("com.selratia.ensay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;
            // A CANCEL that arrived earlier ends the job here, before any resources are read.
            if(this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, source.id);
                return;

            } else {
                Resources r = this.getResources();
                if(r != null) {
                    this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                    if(this.expander != null) {
                        this.expander.description = source.description;
                        this.expander.artworkUrl = source.artworkUrl;
                        this.expander.author = source.author;
                        this.expander.copyright = source.copyright;
                        expandedPlaylist = this.expander.expand(r.getStringArray(filesResId), r.getStringArray(titlesResId), r.getStringArray(descriptionsResId), r.getStringArray(trackTypesResId)).build();
                    }
                }
            }

            // Cancellation is tested before the null result, so a cancelled expansion is reported
            // as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if(this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, sourcePlaylistId);

            } else if(expandedPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, sourcePlaylistId);

            } else {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if(expandedPlaylist != null) {
                    Intent expansionSuccessIntent = new Intent();
                    expansionSuccessIntent.setAction("com.selratia.ensay.Audio553962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expansionSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio553962_PlaylistManager.currentPlaylist = expandedPlaylist;
                    expansionSuccessIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcaster.sendBroadcast(expansionSuccessIntent);
                }

                // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers see EXPANDED
                // first and then SAVED or ERROR_SAVING.
                if(saveAfterExpanding) this.savePlaylist(expandedPlaylist, outputFilename);
            }

            return;

        } if("com.selratia.ensay.Audio553962.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
            // missing.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio553962_PlaylistManager.currentPlaylist, i.getStringExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME"));
            return;

        }
        // CANCEL is handled in onStartCommand
    }

    /**
     * commit writes synchronously, so readStatus calls from other components see the new value
     * once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences("com.selratia.ensay.Audio553962.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String sourcePlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.selratia.ensay.Audio553962.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) errorIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", filename);
        if(sourcePlaylistId != null) errorIntent.putExtra("com.selratia.ensay.PlaylistManager.extra.PLAYLIST_ID", sourcePlaylistId);
        this.broadcaster.sendBroadcast(errorIntent);
    }
}
