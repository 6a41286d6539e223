/*
 * Loads a playlist file, expands the current playlist from string-array resources, and saves it
 * again, all on the IntentService worker thread, one request at a time. Each step writes a
 * PlaylistStatus both to a field and to private shared preferences, so other components can poll
 * it through readStatus and the is… helpers. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. The loaded or expanded playlist is kept in a static field,
 * which EXPAND and SAVE then read, so a LOAD must succeed before either is useful. CANCEL bypasses
 * the queue: onStartCommand handles it on the main thread while a request may still be running.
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

/**
 * PlaylistManager Service.
 *
 * Service used to load, save and expand a playlist. Requests are handled
 * one at a time. The current state is kept in the shared preferences and
 * results are reported with local broadcasts.
 */
public class Audio553966_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, so it is ready before any intent reaches onHandleIntent; the broadcasts it
     * sends stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives one service instance and is still there for the next EXPAND
     * or SAVE request in the same process.
     */
    private static Playlist currentPlaylist = null;
    private static final String PACKAGE_NAME_PREFIX = "com.selratia.ensay.Audio553966";
    private static final String CLASS_NAME_PREFIX = "PlaylistManager";
    /**
     * Action and broadcast names use this prefix, which includes the class tag; extras use
     * EXTRA_PREFIX instead.
     */
    private static final String INTENT_PREFIX = PACKAGE_NAME_PREFIX + "." + CLASS_NAME_PREFIX + ".";
    // Extras use a prefix without the "Audio553966" part
    private static final String EXTRA_PREFIX = "com.selratia.ensay." + CLASS_NAME_PREFIX + ".";
    /**
     * Same string as INTENT_PREFIX without its trailing dot; used as the shared-preferences file
     * name that holds the status.
     */
    private static final String PREFS_NAME = PACKAGE_NAME_PREFIX + "." + CLASS_NAME_PREFIX;
    private static final String PREF_STATUS = "STATUS";

    private static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String LOAD = INTENT_PREFIX + "action.LOAD";
    private static final String EXPAND = INTENT_PREFIX + "action.EXPAND";
    private static final String SAVE = INTENT_PREFIX + "action.SAVE";
    private static final String CANCEL = INTENT_PREFIX + "action.CANCEL";
    private static final String ERROR = INTENT_PREFIX + "broadcast.ERROR";
    private static final String PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * The loader, expander, status and cancelled fields are volatile because the worker thread
     * writes them while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Never cleared by this class, so once CANCEL arrives every later check in this instance
     * reports cancellation; a new instance starts at false.
     */
    private volatile boolean cancelled = false;


    /**
     * Create a new LOAD Intent for the given playlist file, accepting a
     * saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, 
                Audio553966_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A limit of 0 turns off the age check in loadPlaylist, whereas an intent without this
        // extra gets the one-day default in onHandleIntent.
        intent.putExtra(MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    public Audio553966_PlaylistManager() {
        super("Audio553966_PlaylistManager");
    }

    /**
     * Returns the read playlist only when the file opened, was not cancelled or failed, and passed
     * the age check; every other path returns null and leaves the reason in status. A cancelled
     * loader that has not failed sets no status here, and the LOAD handler turns that into
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open so the time spent opening does not add to the computed age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);                
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // A non-positive limit disables the check. A negative age (timestamp in the
                    // future) also counts as stale. Example: limit 86400000 and a timestamp
                    // 90000000 ms old gives age > limit, so STALE and null, which onHandleIntent
                    // reports as PLAYLIST_NOT_LOADED with STATUS "STALE".
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status written by setStatus, falling back to UNKNOWN when nothing has been stored
     * yet. The stored string must match a PlaylistStatus constant name, because valueOf rejects
     * anything else.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, 
                MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String statusString = settings.getString(PREF_STATUS, status.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Lets receivers build filters for the action and broadcast names; extra keys do not start
     * with this prefix.
     */
    public static String getActionPrefix() {
        return INTENT_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts PLAYLIST_SAVED,
     * or broadcasts an error if that fails.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an empty filename is reported as ERROR_SAVING with no save
        // attempted; the error broadcast omits FILENAME when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader, so a later CANCEL or onDestroy acts on this save's loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent msgIntent = new Intent();
                msgIntent.setAction(PLAYLIST_SAVED);
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                msgIntent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(msgIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running load is marked cancelled unless the status is SAVING, so a save the worker is
     * still writing is left alone. A running or pending expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(FILENAME);
            // defaults to one day
            long maxAgeMillis = 
                    intent.getLongExtra(MAX_AGE_MILLISECS, 
                            86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked first, so a cancelled request reports CANCELLED_LOADING even
            // if a playlist was read. The expander is included because a CANCEL may arrive while a
            // load is running.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(PLAYLIST_LOADED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    msgIntent.putExtra(FILENAME, filename);
                    msgIntent.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(msgIntent);
                }
            } else {
                Intent msgIntent = new Intent();
                msgIntent.setAction(PLAYLIST_NOT_LOADED);
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                msgIntent.putExtra(STATUS, status.name());
                msgIntent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(msgIntent);
            }
        } else if (EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            Playlist expandedPlaylist = null;
            // All four ids must be supplied; a missing extra gives 0, which is not a valid
            // resource id for getStringArray.
            int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(FILENAME);
            // Saving needs the flag and a non-empty filename. If the filename extra is absent,
            // null passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources res;
                if (playlist != null  && 
                        ((res = getResources()) != null)) {
                    // Builds the expanded playlist under the same id and name, copying location
                    // and sort order from the current one; only the items come from the four
                    // resource arrays.
                    expander = new Playlist.PlaylistExpander(
                            playlist.id, playlist.name);
                    if (expander != null) {
                        String[] itemFilePaths = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(
                                descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.filePath = playlist.filePath;
                        expander.rootFolder = playlist.rootFolder;
                        expander.folder = playlist.folder;
                        expander.sortOrder = playlist.sortOrder;
                        expandedPlaylist = expander.expand(itemFilePaths, titles,
                                descriptions, trackTypes).build();
                    }
                }
            }
            // A cancelled expander wins over a result that was built, so no PLAYLIST_EXPANDED is
            // sent after a cancel.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before currentPlaylist is replaced and
                // before the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(PLAYLIST_EXPANDED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    msgIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(msgIntent);
                }
                // Runs only after the success broadcast, so listeners see PLAYLIST_EXPANDED before
                // PLAYLIST_SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the last successful LOAD or EXPAND stored; with none, savePlaylist
            // reports an error.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(FILENAME);
            savePlaylist(playlist, filename);
        } else if (CANCEL.equals(action)) {
            // cancelling is done in onStartCommand
            ;
        }
    }

    /**
     * Persisted as well as held in the field so readStatus, isExpanding and the others see it from
     * outside this service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the stored status is current before any broadcast that
        // follows it.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the value most recently set, so callers must call setStatus before
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }



    /**
     * These helpers read the persisted status rather than the field, so they work from any context
     * without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the whole service, so requests still queued behind the current one are not
                // handled.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
