/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by intents whose
 * action strings all start with getActionPrefix(). Each step records its progress through
 * setStatus, which keeps a field and a shared-preferences copy, so static helpers such as
 * readStatus can answer from other components. Results go out as local broadcasts. A successful
 * load or expand also replaces the static currentPlaylist, which later EXPAND and SAVE intents act
 * on, so an expand needs a prior load or setCurrentPlaylist call. CANCEL is handled in
 * onStartCommand on the main thread, because queued intents only reach onHandleIntent one at a
 * time.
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

public class Audio553964_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it survives across service instances and is visible to other components through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio553964_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio553964_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent. When the max-age extra is absent, onHandleIntent falls back
     * to one day, so only intents built here skip the age check.
     */
    static Intent createLoadIntent(Context ctx, String fileName)
    {
        Intent result = new Intent(getActionPrefix() + "action.LOAD", null, ctx,
            Audio553964_PlaylistManager.class);
        result.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", fileName);

        // a max age of 0 disables the staleness check
        result.putExtra("com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns null on every non-success path, with the reason left in status. A loader that is
     * cancelled but not failed sets no status, so status stays LOADING. Example: with maxAgeMillis
     * 86,400,000 and a file written 90,000,000 ms ago, age exceeds the limit and the result is
     * STALE. A timestamp in the future gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null)
        {
            try
            {
                // Time is taken before open(), so the time spent opening the file is not counted
                // in the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!(loader.isCancelled() || loader.hasFailed()))
                {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 &&
                        (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none has been written yet.
     * The value outlives the service, so the last status stays readable after it stops. valueOf
     * throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            ctx.getSharedPreferences(
                "com.selratia.ensay.Audio553964.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(s);
            }
        }
        return result;
    }

    /**
     * Action and broadcast names are this prefix plus a suffix. Extra keys use their own fixed
     * prefix instead.
     */
    public static String getActionPrefix()
    {
        return "com.selratia.ensay.Audio553964.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty file name ends as ERROR_SAVING with an error broadcast.
     * The playlist is wrapped in a loader that is held in the field, so onDestroy and CANCEL can
     * reach it. onDestroy leaves it alone while status is SAVING.
     */
    private void savePlaylist(Playlist p, String fileName)
    {
        if (p == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null)
        {
            return;
        }
        try
        {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is set first, then written with commit(), which blocks until stored, so a
     * readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        SharedPreferences prefs =
            getSharedPreferences(
                "com.selratia.ensay.Audio553964.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which operation failed, so callers must
     * call setStatus first. File name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.selratia.ensay.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Each of these helpers rereads the persisted status rather than the field, so it works
     * without a running instance.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus ps = readStatus(ctx);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus ps = readStatus(ctx);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so every broadcast finds this
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running load is marked cancelled unless status is SAVING, so a save in progress is
        // left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one queued intent at a time.
        if (intent == null)
        {
            return;
        }
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action))
        {
            // LOADING is persisted first so isLoadingOrExpanding reports true during the load.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME");
            final long oneDayMilliseconds = 24 * 60 * 60 * 1000;
            long maxAgeMillis = intent.getLongExtra("com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS", oneDayMilliseconds);
            if (fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist result = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation is checked after the load, so even a playlist that loaded fine is
            // discarded and reported as CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (result != null)
            {
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before sending, so receivers calling getCurrentPlaylist already see the
                // new playlist.
                currentPlaylist = result;
                broadcast.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", fileName);
                broadcast.putExtra("com.selratia.ensay.PlaylistManager.extra.PLAYLIST_ID", result.id);
                broadcastManager.sendBroadcast(broadcast);
            }
            else
            {
                Intent notLoaded = new Intent();
                notLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The status says why: STALE, NOT_FOUND or ERROR_LOADING.
                notLoaded.putExtra("com.selratia.ensay.PlaylistManager.extra.STATUS", status.name());
                notLoaded.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(notLoaded);
            }
        }
        else if ((getActionPrefix() + "action.EXPAND").equals(action))
        {
            // EXPANDING is persisted before the null check, so a missing playlist moves the status
            // straight from EXPANDING to ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist != null)
            {
                playlistId = playlist.id;
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist result = null;
            int filesResId = intent.getIntExtra("com.selratia.ensay.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.selratia.ensay.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.selratia.ensay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.selratia.ensay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME");
            // A null file name passes this test, so with the flag set savePlaylist is still called
            // and reports ERROR_SAVING.
            boolean save = !"".equals(fileName) && intent.getBooleanExtra("com.selratia.ensay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null)
            {
                Resources res = getResources();
                if (res != null)
                {
                    // The expander is kept in the field so onStartCommand and onDestroy can cancel
                    // it mid-expansion.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                    if (expander != null)
                    {
                        final String[] f = res.getStringArray(filesResId);
                        final String[] t = res.getStringArray(titlesResId);
                        final String[] d = res.getStringArray(descriptionsResId);
                        final String[] tt = res.getStringArray(trackTypesResId);
                        // The expander gets the playlist's existing lists before expand
                        // receives the resource arrays.
                        expander.files = playlist.files;
                        expander.titles = playlist.titles;
                        expander.descriptions = playlist.descriptions;
                        expander.trackTypes = playlist.trackTypes;

                        // expand() receives the four resource arrays and build() produces the new
                        // playlist.
                        result = expander.expand(f, t, d, tt).build();
                    }
                }
            }
            // Cancellation during expansion takes priority over any result build() returned.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (result != null)
            {
                // EXPANDED is set before AudioService is notified. A following save then moves the
                // status on to SAVING and SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(result);
                if (result != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = result;
                    broadcast.putExtra("com.selratia.ensay.PlaylistManager.extra.PLAYLIST_ID", result.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                if (save)
                {
                    savePlaylist(result, fileName);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ((getActionPrefix() + "action.SAVE").equals(action))
        {
            // Set here as well as in savePlaylist, so a null playlist or file name still passes
            // briefly through SAVING before ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, fileName);
        }
        else if ((getActionPrefix() + "action.CANCEL").equals(action))
        {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can reach a load or expansion
     * already running on the worker thread. super still queues the intent, and onHandleIntent
     * ignores it. stopSelf leads to onDestroy, which repeats the cancellation checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
