/*
 * Keeps one MediaPlayer for the current track of the held Playlist. Commands arrive as intents in
 * onStartCommand. A PLAY for a playlist the service does not hold is parked until a manager hands
 * that playlist over through the static hooks, which post it to the main thread. prepareTrack
 * builds the player and prepares it asynchronously; onPrepared seeks and starts it, and
 * onCompletion moves on through the playlist. Every state change goes through setPlaybackState,
 * which broadcasts it and refreshes the notification. Downloaded tracks play from their cached
 * file and record their position in the map registered under CACHE_FILE.
 */
package com.selratia.ensay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: bundled assets from the playlist's folder, remote files and
 * live streams by URL, a downloaded remote file from its cached copy. The screens drive it with
 * intents and read its state through the binder; it reports over LocalBroadcastManager and keeps a
 * foreground notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * prepareTrack moves to Preparing and onPrepared moves on to Playing. pause moves Playing or
     * Preparing to Paused, and playing the same prepared track again moves Paused back to Playing.
     * stop, an error or a null track end in Stopped.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.selratia.ensay.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.selratia.ensay.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.selratia.ensay.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.selratia.ensay.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.selratia.ensay.audio.action.NEXT";

    /**
     * Read by handlePlay; PLAYER_TYPE is also sent back with every state broadcast.
     */
    private static final String EXTRA_TRACK_INDEX = "com.selratia.ensay.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.selratia.ensay.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.selratia.ensay.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.selratia.ensay.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app get them.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.selratia.ensay.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.selratia.ensay.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.selratia.ensay.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.selratia.ensay.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.selratia.ensay.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.selratia.ensay.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.selratia.ensay.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.selratia.ensay.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.selratia.ensay.extra.ERROR_MESSAGE";

    /**
     * The launch extras the screens read: the track to play once bound (-1 = none) and the
     * notification flag.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Created in onCreate on Android O and later, with low importance so the notification makes no
     * sound.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /**
     * One id serves both startForeground and notify, so the paused notification replaces the
     * foreground one and a single cancel removes either.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The shared cache index, whose entries keep where a downloaded track stopped. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The running instance, so the playlist managers' static hooks reach it.
     */
    private static volatile AudioService instance;

    /**
     * Errors since a screen last reset the count; the screens set it to 0 whenever they hand over
     * a list or send a command.
     */
    public int errorCount;

    /**
     * Read on the screens' CacheSyncTask threads as well, hence volatile.
     */
    private volatile Playlist playlist;
    /**
     * Set in prepareTrack and never cleared, so it names the last track loaded even after a stop
     * or an error. saveProgress uses its uri as the cache key.
     */
    private volatile AudioItem currentItem;
    /** The downloaded file currentItem plays from, or null when it streams or is an asset. */
    private volatile String cachedPath;
    /**
     * The id of the playlist currentItem was loaded from: assets of different playlists share uris.
     */
    private String currentPlaylistId;
    private volatile PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Non-null from prepareTrack until releasePlayer; each track gets a new MediaPlayer instead of
     * a reset one.
     */
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer. Every call that needs a ready player (resume,
     * position, duration, seek) checks it first.
     */
    private boolean prepared;
    private String nowPlayingText = "";
    /**
     * Comes from the last PLAY intent, or 0 when that intent had none. It is only sent back in
     * state broadcasts.
     */
    private int playerType;

    /**
     * A PLAY for a playlist the service did not hold: its id and track wait here until a manager
     * hands the playlist over. autoPlay false drops the wait.
     */
    private boolean autoPlay;
    /**
     * Cleared once the playlist arrives. A second PLAY for another playlist overwrites both
     * fields.
     */
    private String waitingPlaylistId;
    private int waitingTrackIndex;

    /**
     * Bound to the main looper, so playlists delivered from worker threads are taken on the same
     * thread that runs onStartCommand.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    public static void onPlaylistLoaded(final Playlist playlist) {
        AudioService.deliverPlaylist(playlist);
    }

    /**
     * The manager hands over the expanded list, then saves it.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        AudioService.deliverPlaylist(playlist);
    }

    /**
     * Called on a manager's worker thread; the service takes the playlist on the main thread.
     */
    private static void deliverPlaylist(final Playlist playlist) {
        // instance is read once into a local, so onDestroy clearing it cannot fall between the
        // check and the post.
        final AudioService service = AudioService.instance;
        // With no running service or a null playlist, nothing happens and the playlist is not kept
        // for later.
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The playlist is used only if a PLAY is waiting for its id; otherwise it is
                    // ignored.
                    service.takeWaitingPlaylist(playlist);
                }
            });
        }
    }

    /**
     * The downloaded file of a remote track in the shared cache index, or null when it has none or
     * the file is gone.
     */
    static String getCachedPath(final AudioItem item) {
        // Null until an index is registered under CACHE_FILE, and in that case no track counts as
        // cached.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
        // Example: a REMOTE_FILE whose entry is downloaded as ab.mp3, with folder /d, gives
        // /d/ab.mp3. An asset, a live stream or an entry that was not downloaded gives an empty
        // path, and so null.
        final String path = cacheMap != null && item.isCacheable() && cacheMap.isCached(item.uri) ? cacheMap.getPath(item.uri) : "";
        // A file removed from disk while its entry still says downloaded also gives null, so the
        // track is played from its uri instead.
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.handler = new Handler(Looper.getMainLooper());
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(AudioService.NOTIFICATION_CHANNEL,
                    this.getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // instance is published last, after the handler exists, so deliverPlaylist never posts to
        // a null handler.
        AudioService.instance = this;
    }

    @Override
    public void onDestroy() {
        // The check leaves instance alone if it already points at another service.
        if (AudioService.instance == this) {
            AudioService.instance = null;
        }
        // releasePlayer saves the loaded track's position before the player is released.
        this.releasePlayer();
        super.onDestroy();
    }

    /**
     * The screens bind with START or with a PLAY intent; either way they get the binder.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent is treated as no action.
        final String action = intent != null ? intent.getAction() : null;
        if (AudioService.ACTION_PLAY.equals(action)) {
            this.handlePlay(intent);
        } else if (AudioService.ACTION_PAUSE.equals(action)) {
            this.pause();
        } else if (AudioService.ACTION_STOP.equals(action)) {
            this.stop();
        } else if (AudioService.ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS always prepares whatever item previous() leaves current, from its start.
            if (this.playlist != null) {
                this.playlist.previous();
                this.prepareTrack(this.playlist.getCurrentItem());
            }
        } else if (AudioService.ACTION_NEXT.equals(action)) {
            if (this.playlist != null) {
                // A false from next() stops playback and ends the service.
                if (this.playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    this.prepareTrack(this.playlist.getCurrentItem());
                } else {
                    this.stop();
                }
            }
        }
        // START_NOT_STICKY means the system does not restart the service after killing it, so a
        // waiting PLAY is lost.
        return START_NOT_STICKY;
    }

    private void handlePlay(final Intent intent) {
        // Set before the playlist check, so even a PLAY that has to wait changes the type that
        // later state broadcasts carry.
        this.playerType = intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        final int index = intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        final String playlistId = intent.getStringExtra(AudioService.EXTRA_PLAYLIST_ID);
        // Example: while playlist A is held, a PLAY for B with index 3 waits for B. A PLAY for A,
        // or one with no id, plays index 3 of A at once.
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            // The playlist is not in memory: the manager loads it, and onPlaylistLoaded or
            // onPlaylistExpanded hands it over.
            this.autoPlay = true;
            this.waitingPlaylistId = playlistId;
            this.waitingTrackIndex = index;
            this.sendLoadIntent(intent.getParcelableExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT));
            return;
        }
        this.playTrack(index);
    }

    private void sendLoadIntent(final PendingIntent loadIntent) {
        // Without a load intent the wait stays open, with autoPlay true, until the playlist
        // arrives some other way or a screen calls setAutoPlay(false).
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (final PendingIntent.CanceledException e) {
                // No load will come.
                this.autoPlay = false;
            }
        }
    }

    private void takeWaitingPlaylist(final Playlist list) {
        if (this.autoPlay && list.id != null && list.id.equals(this.waitingPlaylistId)) {
            // The wait is cleared before playing, so a second hand-over of the same list does not
            // restart the track.
            this.autoPlay = false;
            this.waitingPlaylistId = null;
            this.setPlaylist(list);
            this.playTrack(this.waitingTrackIndex);
        }
    }

    /**
     * Plays the playlist's track at index, or its first track when no track is current (index -1).
     * The loaded track itself resumes when paused and goes on when playing.
     */
    private void playTrack(int index) {
        final Playlist list = this.playlist;
        // With no playlist, or an empty one, nothing happens, not even a state change.
        if (list == null || list.size() == 0) {
            return;
        }
        // An index that isValidIndex rejects falls back to 0.
        if (!list.isValidIndex(index)) index = 0;
        // The current index moves even when the loaded track is only resumed.
        list.setCurrentIndex(index);
        final AudioItem item = list.getItem(index);
        // The same track means prepared, the same uri and the same playlist id. A Playing track is
        // left alone. A track still Preparing is not yet prepared, so it is prepared again from
        // scratch.
        if (this.prepared && AudioItem.areSame(item, this.currentItem) && list.id != null && list.id.equals(this.currentPlaylistId)) {
            if (this.playbackState == PlaybackState.Paused) {
                this.player.start();
                this.setPlaybackState(PlaybackState.Playing);
            }
            return;
        }
        this.prepareTrack(item);
    }

    private void prepareTrack(final AudioItem item) {
        // Released first, so the old player's position is saved under the old currentItem and
        // cachedPath before they are overwritten below.
        this.releasePlayer();
        if (item == null) {
            this.setPlaybackState(PlaybackState.Stopped);
            return;
        }
        this.currentItem = item;
        // The cache is checked once per track, so a download that finishes during playback is only
        // used at the next prepare.
        this.cachedPath = AudioService.getCachedPath(item);
        this.currentPlaylistId = this.playlist != null ? this.playlist.id : null;
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.player.setOnSeekCompleteListener(this);
        // The title and TRACK_CHANGED go out before the Preparing state, so receivers learn of the
        // new track first.
        this.setNowPlayingText(item.title != null ? item.title : "");
        this.broadcast(new Intent(AudioService.BROADCAST_TRACK_CHANGED));
        this.setPlaybackState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                final String folder = this.playlist != null ? this.playlist.folder : null;
                // Example: folder music and uri a.mp3 open music/a.mp3; a null or empty folder
                // opens a.mp3 directly.
                final String fileName = folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri;
                final AssetFileDescriptor descriptor = this.getAssets().openFd(fileName);
                this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer does not depend on this descriptor staying open once setDataSource
                // has returned, so it can be closed here.
                descriptor.close();
            } else {
                this.player.setDataSource(this.cachedPath != null ? this.cachedPath : item.uri);
            }
            // Preparation finishes later in onPrepared, or fails through onError.
            this.player.prepareAsync();
        } catch (final IOException | RuntimeException e) {
            // Errors thrown during setup, such as a missing asset, end here; errors during
            // preparation arrive through onError.
            this.onPlaybackError();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        this.prepared = true;
        // A downloaded track starts where it stopped.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
        // Only a track playing from its cached file resumes. The position comes from its cache
        // entry, where pause, release and completion store it.
        if (this.cachedPath != null && cacheMap != null) {
            // The seek finishes asynchronously, and onSeekComplete then broadcasts the resulting
            // position.
            mp.seekTo(cacheMap.getItem(this.currentItem.uri).progress);
        }
        // A PAUSE while preparing leaves the prepared track paused.
        if (this.playbackState == PlaybackState.Preparing) {
            mp.start();
            this.setPlaybackState(PlaybackState.Playing);
        }
    }

    /**
     * The playlist's next() applies the repeat mode: the same track for ONE_TRACK, a wrap for
     * ALL_TRACKS, false at the end for OFF. Shuffle is the playlist's own order.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        // releasePlayer saves the end position first, and saveProgress(0) after it overwrites
        // that. The order must stay this way, or the end position would win.
        this.releasePlayer();
        // Played to its end, a downloaded track starts from the beginning next time.
        this.saveProgress(0);
        if (this.playlist != null && this.playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            this.prepareTrack(this.playlist.getCurrentItem());
        } else {
            this.stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        this.onPlaybackError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(final MediaPlayer mp) {
        final Intent intent = new Intent(AudioService.BROADCAST_POSITION_CHANGED);
        intent.putExtra(AudioService.EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        this.broadcast(intent);
    }

    private void onPlaybackError() {
        // After an error the service neither moves to the next track nor stops itself; it simply
        // stays in Stopped.
        this.errorCount++;
        final AudioItem item = this.currentItem;
        this.releasePlayer();
        this.setPlaybackState(PlaybackState.Stopped);
        final Intent intent = new Intent(AudioService.BROADCAST_ERROR);
        intent.putExtra(AudioService.EXTRA_ERROR_MESSAGE, this.getString(R.string.unable_to_play_track,
                item != null && item.title != null ? item.title : ""));
        this.broadcast(intent);
    }

    private void pause() {
        // The position is saved at the moment of pausing, so a cached track resumes there even if
        // the service ends.
        if (this.playbackState == PlaybackState.Playing) {
            this.player.pause();
            this.saveProgress(this.player.getCurrentPosition());
            this.setPlaybackState(PlaybackState.Paused);
        } else if (this.playbackState == PlaybackState.Preparing) {
            // No player call is made here; onPrepared then sees Paused and does not start the
            // track.
            this.setPlaybackState(PlaybackState.Paused);
        }
    }

    private void stop() {
        this.releasePlayer();
        this.setPlaybackState(PlaybackState.Stopped);
        // stopSelf ends the service only once no screen is bound; currentItem is kept.
        this.stopSelf();
    }

    /**
     * Keeps where a downloaded track stands as its cache entry's resume position.
     */
    private void saveProgress(final int position) {
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
        // Streams and assets have no cachedPath and keep no position, and setProgress ignores a
        // key that has no entry. The position stays in memory until the map is next written.
        if (this.cachedPath != null && cacheMap != null) {
            cacheMap.setProgress(this.currentItem.uri, position);
        }
    }

    /**
     * A stop, another track or the end of the service leaves the loaded track where it stands.
     */
    private void releasePlayer() {
        if (this.player != null) {
            // An unprepared player has no usable position, so nothing is saved for it.
            if (this.prepared) {
                this.saveProgress(this.player.getCurrentPosition());
            }
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
    }

    private void setPlaybackState(final PlaybackState state) {
        this.playbackState = state;
        if (this.playlist != null) {
            // Keeps the playlist's own copy in step, so code that reads the playlist sees the same
            // state.
            this.playlist.playbackState = state;
        }
        final Intent intent = new Intent(AudioService.BROADCAST_STATE_CHANGED);
        intent.putExtra(AudioService.EXTRA_STATE, state.name());
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, this.playerType);
        this.broadcast(intent);
        this.updateNotification();
    }

    private void setNowPlayingText(final String text) {
        this.nowPlayingText = text;
        final Intent intent = new Intent(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(AudioService.EXTRA_NOW_PLAYING_TEXT, text);
        this.broadcast(intent);
    }

    private void broadcast(final Intent intent) {
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Foreground while preparing or playing, a plain notification while paused, none when
     * stopped. A tap opens the playlist's screen (its id is the screen's class name).
     */
    private void updateNotification() {
        final NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (this.playbackState == PlaybackState.Stopped) {
            // stopForeground(true) removes the foreground notification; cancel also removes the
            // plain one that a pause leaves behind.
            this.stopForeground(true);
            notificationManager.cancel(AudioService.NOTIFICATION_ID);
            return;
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, AudioService.NOTIFICATION_CHANNEL)
                .setSmallIcon(this.playbackState == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(this.nowPlayingText)
                .setContentText(this.getString(R.string.app_name))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        final Playlist list = this.playlist;
        if (list != null && list.id != null) {
            final Intent intent = new Intent().setClassName(this, list.id);
            // -1: the screen shows the playing track and starts none itself.
            intent.putExtra(AudioService.EXTRA_AUTO_PLAY_TRACK, -1);
            intent.putExtra(AudioService.EXTRA_FROM_NOTIFICATION, true);
            // NEW_TASK is needed because a service is not an activity; SINGLE_TOP reuses a running
            // instance of the screen that is on top instead of stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (this.playbackState == PlaybackState.Paused) {
            // stopForeground(false) leaves the notification up, and notify replaces it with one
            // that is not ongoing, so the user can dismiss it while paused.
            this.stopForeground(false);
            notificationManager.notify(AudioService.NOTIFICATION_ID, builder.build());
        } else {
            // Marked ongoing while preparing or playing, so it cannot be swiped away.
            this.startForeground(AudioService.NOTIFICATION_ID, builder.setOngoing(true).build());
        }
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The track loaded last, or null before the first; it stays after a stop.
     */
    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public PlaybackState getPlaybackState() {
        return this.playbackState;
    }

    /**
     * The loaded track's title, or the no_track text when none is loaded.
     */
    public String getNowPlayingText() {
        // While a track is still preparing this returns no_track, because prepared is false.
        return this.isTrackLoaded() ? this.nowPlayingText : this.getString(R.string.no_track);
    }

    public boolean isTrackLoaded() {
        return this.prepared;
    }

    /**
     * In milliseconds; -1 when no track is loaded.
     */
    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    /**
     * In milliseconds; -1 when no track is loaded.
     */
    public int getCurrentPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    public void seekTo(final int position) {
        if (this.prepared) {
            // Ignored before the track is prepared; onSeekComplete broadcasts a finished seek.
            this.player.seekTo(position);
        }
    }

    public boolean isPlaying() {
        return this.playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.playbackState == PlaybackState.Stopped;
    }

    /**
     * True while the loaded track comes over the network rather than from the app's assets or the
     * cache.
     */
    public boolean isStreaming() {
        final AudioItem item = this.currentItem;
        // A cached remote track does not count as streaming, and PODCAST_FEED items are never
        // remote.
        return item != null && item.isRemote() && this.cachedPath == null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF here, and SEQUENTIAL below, are returned when no playlist is held.
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * false drops a PLAY that waits for its playlist; the screens call it when the user acts.
     */
    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The action getters let screens build command intents while the constants stay private.
     */
    public String getPlayAction() {
        return AudioService.ACTION_PLAY;
    }

    public String getPauseAction() {
        return AudioService.ACTION_PAUSE;
    }

    public String getStopAction() {
        return AudioService.ACTION_STOP;
    }

    public String getPreviousAction() {
        return AudioService.ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return AudioService.ACTION_NEXT;
    }
}
