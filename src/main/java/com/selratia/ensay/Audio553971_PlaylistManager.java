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

// Perform playlist operations (load, save, expand, cancel) as requested in an IntentService

public class Audio553971_PlaylistManager extends IntentService {
   // Action Strings for the Actions supported by this IntentService.
   private static final String ACTION_LOAD = "com.selratia.ensay.Audio553971." +
      "PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.selratia.ensay.Audio553971." +
      "PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.selratia.ensay.Audio553971." +
      "PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.selratia.ensay.Audio553971." +
      "PlaylistManager.action.CANCEL";
   // Extra Strings passed to supported actions
   private static final String EXTRA_FILENAME = "com.selratia.ensay." +
      "PlaylistManager.extra.FILENAME";
   private static final String EXTRA_PLAYLIST_ID = "com.selratia.ensay." +
      "PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.ensay." +
      "PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = "com.selratia.ensay." +
      "PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.selratia.ensay." +
      "PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.ensay." +
      "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.ensay." +
      "PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.ensay." +
      "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS = "com.selratia.ensay." +
      "PlaylistManager.extra.STATUS";
   // Action Strings for the results broadcast by this IntentService
   private static final String BROADCAST_PLAYLIST_LOADED = "com.selratia." +
      "ensay.Audio553971.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selratia." +
      "ensay.Audio553971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.selratia." +
      "ensay.Audio553971.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.selratia." +
      "ensay.Audio553971.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR = "com.selratia." +
      "ensay.Audio553971.PlaylistManager.broadcast.ERROR";
   // The most recently loaded, created or expanded playlist.
   // Note that this is global, static, non-volatile data.
   private static Playlist currentPlaylist = null;
   // The object used by the PlaylistManager to load/save Playlists from / to files
   private volatile Playlist.PlaylistLoader playlistStore;
   // The object used by the PlaylistManager to expand Playlists
   private volatile Playlist.PlaylistExpander expander;
   // Status of the most recent PlaylistManager action.
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   // Set when a request is received from another component to cancel the
   // most recent action, so that we can clean up properly.
   private volatile boolean cancelled;
   // The object used to broadcast all of the results of the playlist operations.
   private LocalBroadcastManager broadcaster;

   // Need to provide a default constructor for the registered Service
   // to be created (or IntentService will throw an exception when the
   // Service is started).
   public Audio553971_PlaylistManager() {
      // The name given to IntentService names its worker thread.
      super("Audio553971_PlaylistManager");
   }

   // Default maximum age of a loaded Playlist when the load Intent doesn't give one.
   private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
   // Build an Intent that asks this service to load the given Playlist file.
   static Intent createLoadIntent(final Context c, final String loadFile) {
      // Explicit Intent aimed at this class. The max age of 0 below turns off the staleness check
      // in loadPlaylist, so DEFAULT_MAX_AGE_MILLISECS only applies to load Intents that leave the
      // extra out.
      Intent result = new Intent(ACTION_LOAD, null, c,
         Audio553971_PlaylistManager.class);
      // The filename of the Playlist resource file to load
      result.putExtra(EXTRA_FILENAME, loadFile);
      // The time (in milliseconds) of the the maximum age of the Playlist
      // to automatically accept and load as-is
      result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return result;
   }
   /**
    * Returns null when loading is cancelled, fails, is stale, the file is missing, or an
    * IOException occurs. On cancel the status is left as it was, which is LOADING when called
    * from onHandleIntent; a failure gives ERROR_LOADING. AudioService is told only about a fresh
    * playlist.
    */
   private Playlist loadPlaylist(final String loadFile, final long maxAgeMilliSecs) {
      Playlist result = null;

      try {
         playlistStore = new Playlist.PlaylistLoader();
         if (playlistStore != null) {
            // Time when loading starts
            long loadTime = System.currentTimeMillis();
            // Load the Playlist from the file
            playlistStore.open(this, loadFile);
            result = null;
            // Stop here if loading was cancelled or failed, returning null
            // just as if we couldn't load the playlist
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
               if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
               return null;
            }

            // Age of the loaded Playlist when loading started
            long loadTimeDelta = loadTime - playlistStore.timestamp;
            // See if the loaded Playlist is too old, in which case don't return it.
            if (maxAgeMilliSecs > 0 && (loadTimeDelta < 0 ||
               loadTimeDelta > maxAgeMilliSecs)) {

               // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms before
               // loadTime, the delta exceeds the limit, so the playlist is STALE. A timestamp
               // later than loadTime gives a negative delta and is also STALE. A max age of 0 or
               // less skips this check.
               setStatus(PlaylistStatus.STALE);

               return result;
            }

            // Build the Playlist from the loaded data
            result = playlistStore.readPlaylist(this);
            // FRESH is recorded before AudioService receives the playlist.
            setStatus(PlaylistStatus.FRESH);

            // Hand the newly loaded Playlist to the AudioService
            AudioService.onPlaylistLoaded(result);
         }
      }
      catch (FileNotFoundException e) {
         // This is caught ahead of its superclass IOException, so a missing file reports NOT_FOUND
         // rather than ERROR_LOADING.
         setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return result;
   }

   // Read the current status from the shared preferences.
   // Called by other components checking on whether a playlist operation is in progress.
   static PlaylistStatus readStatus(final ContextWrapper c) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;

      // The preferences name is getActionPrefix() minus its trailing dot,
      // "com.selratia.ensay.Audio553971.PlaylistManager". setStatus must use the same name, or this
      // reads a different file.
      SharedPreferences sharedPreferences = c.getSharedPreferences(
         getActionPrefix().substring(0, getActionPrefix().length() - 1),
         Context.MODE_PRIVATE);

      // valueOf throws IllegalArgumentException if the stored string no longer matches a
      // PlaylistStatus constant.
      if (sharedPreferences != null) {
         // If the status preference hasn't been set, report it as unknown
         result = sharedPreferences.contains("STATUS") ?
            PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
               PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
      }

      return result;
   }

   public static String getActionPrefix() {
      // This is everything before "action" in ACTION_LOAD, trailing dot included:
      // "com.selratia.ensay.Audio553971.PlaylistManager.".
      return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("action"));
   }

   // Convenience method for AudioService to directly set the static
   // currentPlaylist to whatever Playlist it's using.
   static void setCurrentPlaylist(final Playlist p) {
      currentPlaylist = p;
   }

   // Save the given Playlist to the specified filename
   private void savePlaylist(final Playlist p, final String saveFile) {
      // If what we're trying to get at is non-null and a valid filename at this point...
      if (p != null && saveFile != null && !"".equals(saveFile)) {
         setStatus(PlaylistStatus.SAVING);

         playlistStore = new Playlist.PlaylistLoader(p);
         if (playlistStore == null) {
            return;
         }
         try {
            playlistStore.save(this, saveFile);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, saveFile);

            broadcaster.sendBroadcast(broadcastIntent);

            // Returning here skips the ERROR_SAVING report below.
            return;
         }
         catch (IOException e) {
            e.printStackTrace();
         }
      }

      // Reached for a null playlist, a null or empty filename, or an IOException. saveFile may be
      // null, in which case no filename extra is sent.
      setStatus(PlaylistStatus.ERROR_SAVING);
      // Broadcast another error
      broadcastError(saveFile, null);
   }

   // Record the status of the most recent action, also in the shared
   // preferences so that other components can read it.
   private void setStatus(final PlaylistStatus status) {
      // The field is set first because broadcastError reads it. commit() writes synchronously, so
      // readStatus in another component sees the new value once this returns.
      this.status = status;

      SharedPreferences sharedPreferences = getSharedPreferences(
         getActionPrefix().substring(0, getActionPrefix().length() - 1),
         Context.MODE_PRIVATE);

      if (sharedPreferences != null) {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   // Broadcast an error response.  Called internally whenever something goes wrong.
   private void broadcastError(final String currentFileName,
      final String currentPlaylistId) {

      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status comes from the field, so every caller runs setStatus before this.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());

      if (currentFileName != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, currentFileName);
      }
      if (currentPlaylistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
      }

      broadcaster.sendBroadcast(broadcastIntent);
   }

   // Access the most recently loaded playlist by this class.
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   // Convenience methods for other components who need to know whether the service is
   // in the middle of expanding, loading or saving playlists.
   static boolean isExpanding(final ContextWrapper c) {
      return readStatus(c) == PlaylistStatus.EXPANDING;
   }
   static boolean isLoadingOrExpanding(final ContextWrapper c) {
      final PlaylistStatus current = readStatus(c);
      // EXPANDING counts as both loading and saving, since an expand request may end in a save.
      return (current == PlaylistStatus.LOADING ||
         current == PlaylistStatus.EXPANDING);
   }
   static boolean isSavingOrExpanding(final ContextWrapper c) {
      final PlaylistStatus current = readStatus(c);
      return (current == PlaylistStatus.SAVING ||
         current == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate() {
      super.onCreate();

      // broadcaster is set here, before any onHandleIntent call can use it.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   // Make sure any currently running file operations and expanders are cancelled.
   @Override
   public void onDestroy() {
      // A save in progress is left running. Other pending or running file work and the expander
      // are cancelled.
      if (status != PlaylistStatus.SAVING && playlistStore != null &&
         (playlistStore.isLoading() || playlistStore.isSaving())) {
         playlistStore.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
      }
      if (expander != null && (expander.isRunning() ||
         expander.isPending())) {
         expander.cancel();
      }
      // Send a superclass.onDestroy as the last thing.
      super.onDestroy();
   }

   // Handle incoming Intents in the background thread.  This is where the heavy-lifting
   // of the service is done.  Intents are handled one at a time.
   @Override
   protected void onHandleIntent(final Intent workIntent) {
      // Runs on the worker thread, one Intent at a time. A cancel arrives through onStartCommand
      // on the main thread and only sets the volatile flags checked here.
      if (workIntent != null) {
         final String requestAction = workIntent.getAction();
         // If we've been asked to load a Playlist specified by the request parameters
         if (ACTION_LOAD.equals(requestAction)) {
            // LOADING is recorded before the filename is checked, so readers see it even for a bad
            // request.
            setStatus(PlaylistStatus.LOADING);
            // Get the filename param for the raw Playlist to load
            final String loadFileName = workIntent.getStringExtra(EXTRA_FILENAME);
            // Get the maximum age in milliseconds for the cached raw playlist
            final long maxAgeMilliSecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
               DEFAULT_MAX_AGE_MILLISECS);

            // If there's a valid filename specified
            if (loadFileName != null && !"".equals(loadFileName)) {
               // Delegate loading of the playlist to loadPlaylist
               Playlist loadedPlaylist = loadPlaylist(loadFileName, maxAgeMilliSecs);
               // If the playlist hasn't been cancelled and still look okay
               if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                  (expander == null || !expander.isCancelled())) {
                  // If we got an actual playlist back
                  if (loadedPlaylist != null) {
                     // currentPlaylist changes only here on load. Cancelled, stale or failed loads
                     // keep the previous one.
                     if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = loadedPlaylist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, loadFileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                           loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                     }
                  }
                  // No playlist was returned
                  else {
                     // The status sent is STALE, NOT_FOUND or ERROR_LOADING.
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Include the result of loading so the client can decide
                     // what to try next
                     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME, loadFileName);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
               }
               // Broadcast a cancelled message
               else {
                  // A cancel flag set at any point discards a loaded playlist, and currentPlaylist
                  // is not updated.
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  // Broadcast another error
                  broadcastError(loadFileName, null);
               }
            }
            // Bad file name specified, broadcast an error
            else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               // Broadcast another error
               broadcastError(loadFileName, null);
            }
         }
         // If we've been asked to expand a playlist that's already been loaded
         else if (ACTION_EXPAND.equals(requestAction)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Get the most-recently loaded raw playlist passed in previously using
            // the ACTION_LOAD Intent
            final Playlist rawPlaylist = currentPlaylist;
            // Expansion starts from currentPlaylist, which a successful expand replaces. A second
            // EXPAND therefore works from the expanded playlist.
            if (rawPlaylist != null) {
               final String currentPlaylistId = rawPlaylist.id;
               Playlist expandedPlaylist = null;

               // Resource ids of the string arrays describing the tracks
               int filesResourceId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               // A missing id extra leaves 0, and Resources.getStringArray(0) throws
               // Resources.NotFoundException, which is not caught here.
               int titlesResourceId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResourceId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                  0);
               int trackTypesResourceId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                  0);

               // If the playlist needs to be saved after expanding, get the filename to
               // save it to now.
               // Note that if this filename is blank, the playlist will still be
               // expanded, but not saved.
               final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes the empty-string test, and savePlaylist then reports
               // ERROR_SAVING.
               final boolean saveAfterExpanding = (!"".equals(filename)) &&
                  workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // If the expansion has been cancelled, we don't want to load any more files
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  // Broadcast another error
                  broadcastError(null, rawPlaylist.id);
                  return;
               }
               else if (rawPlaylist != null) {
                  Resources r = getResources();

                  // Make sure we have a valid Resources instance to read the
                  // track arrays from.
                  if (r != null) {
                     expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
                     if (expander != null) {
                        // Read the string arrays describing the tracks
                        final String[] fileResourceNames = r.getStringArray(filesResourceId);
                        final String[] titleResourceNames = r.getStringArray(titlesResourceId);
                        final String[] descResourceNames = r.getStringArray(
                           descriptionsResourceId);
                        final String[] typeResourceNames = r.getStringArray(
                           trackTypesResourceId);

                        // Carry the raw playlist's settings over to the expander.
                        expander.version = rawPlaylist.version;
                        expander.mediaSequence = rawPlaylist.mediaSequence;
                        expander.targetDuration = rawPlaylist.targetDuration;
                        expander.encryptionAllowed = rawPlaylist.encryptionAllowed;

                        // Expand the track arrays into a new Playlist
                        expandedPlaylist = expander.expand(fileResourceNames,
                           titleResourceNames, descResourceNames, typeResourceNames).build();
                     }
                  }
               }

               // If the expander was cancelled, report it
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  // Broadcast another error
                  broadcastError(null, currentPlaylistId);
               }
               // If the expanded playlist looks okay, broadcast it and save it if requested.
               else if (expandedPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the expanded playlist. currentPlaylist is switched to it
                  // just below.
                  AudioService.onPlaylistExpanded(expandedPlaylist);

                  // Broadcast the result playlist to the listeners.
                  if (expandedPlaylist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     currentPlaylist = expandedPlaylist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                        expandedPlaylist.id);

                     broadcaster.sendBroadcast(broadcastIntent);
                  }

                  // If we've been asked to save the newly expanded playlist to the
                  // specified filename
                  if (saveAfterExpanding) {
                     // The save runs after the EXPANDED broadcast. A failed save overwrites
                     // EXPANDED with ERROR_SAVING.
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               // No playlist was returned, must have failed
               else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  // Broadcast another error
                  broadcastError(null, currentPlaylistId);
               }
            }
            // No playlist loaded to expand
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               // Broadcast another error
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(requestAction)) {
            setStatus(PlaylistStatus.SAVING);

            // savePlaylist sets SAVING again and reports ERROR_SAVING if nothing is loaded or the
            // filename is null or empty.
            savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(requestAction)) {
            // Do nothing.  Cancellation is handled in onStartCommand.
         }
      }
   }

   // If an Intent requesting that processing stop arrives, cancel the playlist
   // operation in progress.
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      // Called on the main thread for every start, before the Intent is queued, so a cancel
      // reaches the flags while onHandleIntent is still busy.
      if (intent != null &&
         ACTION_CANCEL.equals(intent.getAction())) {

         cancelled = true;
         if (playlistStore != null) {
            playlistStore.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
         }
         if (expander != null) {
            expander.cancel();
         }
         // Stop the service since it's no longer needed
         stopSelf();
      }
      // The CANCEL Intent is still queued and reaches onHandleIntent, which ignores it. stopSelf()
      // without a start id does not wait for other queued Intents.
      return super.onStartCommand(intent, flags, startId);
   }
}
