/*
 * Runs the same user-level tests against every listed screen class. Each test gets a fresh
 * Screens, which starts the stub server, binds the shared AudioService and AudioCacheService and
 * starts the screen; tearDown closes all of it. Tests act only through views, option menus,
 * context menus and intents, then call Screens.idle so that the main looper and any started
 * services finish before the asserts. Rows are addressed by their position in ROWS: row 0 is a
 * bundled asset, row 2 the live stream, and rows 3 and 4 the feed's episodes.
 */
package com.selratia.ensay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each job of a screen, through the screen's views, menus and intents only, so that every screen
 * in the list passes the same tests.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The stub server's live stream, which is row 2's source; tests make it fail through
     * ShadowMediaPlayer.addException.
     */
    private static final String STREAM = "http://localhost:8000/stream";
    /**
     * Recorded in Screens.requests whenever the screen expands its podcast feed, on start and on
     * refresh.
     */
    private static final String FEED = "http://localhost:8000/feed.xml";
    /**
     * Expected row titles in order; the last two only appear once the feed has been expanded into
     * episodes.
     */
    private static final List<String> ROWS = Arrays.asList("Track One", "Track Two", "Stub Radio",
            "Stub Episode One", "Stub Episode Two");

    /**
     * Every test runs once per class below; "{0}" puts the class into the test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio553962.class},
                {Audio553963.class},
                {Audio553964.class},
                {Audio553965.class},
                {Audio553966.class},
                {Audio553967.class},
                {Audio553968.class},
                {Audio553969.class},
                {Audio553970.class},
                {Audio553971.class},
                {Audio553972.class},
        });
    }

    private final Class<? extends Activity> type;
    private Screens screens;
    private Activity screen;

    /**
     * Called by the parameterized runner with one class from screens().
     */
    public ScreenTest(Class<? extends Activity> type) {
        this.type = type;
    }

    /**
     * A new Screens per test, so services, the recorded requests and the cache registry never
     * carry over between tests.
     */
    @Before
    public void setUp() throws IOException {
        this.screens = new Screens();
        this.screen = this.screens.start(this.type);
    }

    @After
    public void tearDown() {
        // Without this, a screen's receivers would stay on the static broadcast manager and act in
        // the next test.
        this.screens.close();
    }

    private String text(int id) {
        // Searches the whole decor view, so ids inside the now-playing area are found as well as
        // those in the rows.
        return Screens.text(this.screen.getWindow().getDecorView(), id);
    }

    private boolean visible(int id) {
        return this.screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        this.screen.findViewById(id).performClick();
        // Idling lets the service's state changes and their broadcasts reach the views before the
        // test reads them.
        this.screens.idle();
    }

    /**
     * Builds a fresh menu and runs create and then prepare, as the framework does, so checked
     * states set in onPrepareOptionsMenu show up.
     */
    private Menu options(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) {
        // Sends the item straight to the screen's handler, as a tap on that entry would.
        this.screen.onOptionsItemSelected(this.options(this.screen).findItem(id));
        this.screens.idle();
    }

    private void contextItem(int position, int title) {
        // Matches the entry by its localised title, looked up from the string resource.
        Screens.contextItem(this.screen, position, this.screen.getString(title));
        this.screens.idle();
    }

    /**
     * Returns null when the view is hidden, so a test can tell a hidden field from an empty one;
     * this fails if the latest dialog is not showing.
     */
    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? Screens.text(dialog.getWindow().getDecorView(), id) : null;
    }

    /** The user's answer in the system's "modify system settings" screen. */
    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package: MODE_ERRORED acts as a
        // refusal and MODE_ALLOWED as a grant.
        AppOpsManager appOps = (AppOpsManager) this.screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.screen.getPackageName(), mode);
    }

    private AudioItem item(int position) {
        // Returns the adapter's own item, so tests that change its uri or title change what later
        // clicks and menus use.
        return ((PlaylistAdapter) Screens.list(this.screen).getAdapter()).getItem(position);
    }

    @Test
    public void startsAndListsItsPlaylistExpandedFromTheFeed() {
        // The expected title comes from a resource named after the class, for example
        // Audio553962_activity_title.
        assertEquals(this.screen.getString(this.screen.getResources().getIdentifier(
                this.type.getSimpleName() + "_activity_title", "string", this.screen.getPackageName())),
                this.screen.getTitle().toString());
        assertEquals(ROWS, Screens.titles(this.screen));
        assertTrue(this.screens.requests.contains(FEED));
        assertEquals(this.screen.getString(R.string.no_track), this.text(R.id.track_title));
    }

    @Test
    public void playPauseNextPreviousAndSeekGoThroughTheService() {
        this.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, this.screens.audio.getPlaybackState());
        assertEquals("Track One", this.text(R.id.track_title));
        assertTrue(this.visible(R.id.pause));
        assertFalse(this.visible(R.id.play));

        this.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, this.screens.audio.getPlaybackState());
        assertTrue(this.visible(R.id.play));
        this.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, this.screens.audio.getPlaybackState());

        this.click(R.id.next);
        assertEquals("Track Two", this.text(R.id.track_title));
        this.click(R.id.prev);
        assertEquals("Track One", this.text(R.id.track_title));

        SeekBar seekBar = (SeekBar) this.screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 1000 ms would (fromUser true); the service should
        // then report 1 second and the view 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        this.screens.idle();
        assertEquals(1, this.screens.audio.getCurrentPosition() / 1000);
        assertEquals("0:01", this.text(R.id.time_current));
    }

    @Test
    public void thePausedTimeStopsBlinkingWhenTheScreenStops() {
        this.click(R.id.play);
        this.click(R.id.pause);
        // Pausing and then stopping the screen after pausing playback must leave the current time
        // shown, not toggling.
        this.screens.controller().pause().stop();
        for (int i = 0; i < 2; i++) {
            // Checked after each of two half-second steps of the main looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(this.visible(R.id.time_current));
        }
    }

    @Test
    public void aScreenStoppedBeforeItsPlaybackServiceConnectsUnbindsIt() {
        List<ServiceConnection> bound = shadowOf(this.screens.app).getBoundServiceConnections();
        int before = bound.size();
        // Built directly rather than through Screens.start, so nothing idles between start and
        // stop and the service connection has not been made yet when the screen stops.
        ActivityController<? extends Activity> other = Robolectric.buildActivity(this.type).create().start();
        other.stop();
        // The count of bound connections must drop back to what it was before the second screen
        // started.
        assertEquals(before, bound.size());
        other.destroy();
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() {
        // Makes preparing the live stream throw, so selecting row 2 ends in the Stopped state with
        // the error text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        Screens.row(this.screen, 2).performClick();
        this.screens.idle();
        assertEquals(AudioService.PlaybackState.Stopped, this.screens.audio.getPlaybackState());
        assertEquals(this.screen.getString(R.string.unable_to_play_track, "Stub Radio"), this.text(R.id.track_title));
        assertTrue(this.visible(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreAppliedAndRemembered() throws IOException {
        this.option(R.id.shuffle_mode_on);
        this.option(R.id.repeat_mode_all);
        // The preference file and keys the screen is expected to write the chosen modes to.
        SharedPreferences prefs = this.screen.getSharedPreferences("com.selratia.ensay.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.screens.audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.screens.audio.getRepeatMode());

        // A second instance of the same screen class must read the saved modes back and check the
        // matching menu items.
        Menu menu = this.options(this.screens.start(this.type));
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStatusLine() {
        this.contextItem(2, R.string.audio_context_menu_track_info);
        // The stub server's status page supplies the song line and the listener counts used below.
        assertEquals("Stub Radio\n\nStub Artist - Stub Song", this.dialogText(R.id.title_text));
        assertTrue(this.dialogText(R.id.shoutcast_text).contains(
                this.screen.getString(R.string.metadata_current_listeners, 12, 8)));
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsNotFetchedAgain() {
        // Points row 2 at a path whose status page the stub server fails to serve.
        this.item(2).uri = "http://localhost:8000/nostatus/stream";
        this.contextItem(2, R.string.audio_context_menu_track_info);
        assertTrue(this.screens.requests.contains("http://localhost:8000/nostatus/7.html"));
        assertEquals("Stub Radio", this.dialogText(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();

        // Clearing the record means any request made by the second lookup would show up here.
        this.screens.requests.clear();
        this.contextItem(2, R.string.audio_context_menu_track_info);
        assertEquals("Stub Radio", this.dialogText(R.id.title_text));
        assertNull(this.dialogText(R.id.shoutcast_text));
        // A second info request for the same stream must not ask for the failed status page again.
        assertTrue(this.screens.requests.isEmpty());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // The artist, album and year come from the ID3 tags that Screens.register read out of the
        // bundled file.
        this.contextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Ensay Test Artist", this.dialogText(R.id.artist_text));
        assertEquals("Ensay Samples", this.dialogText(R.id.album_text));
        assertEquals("2020", this.dialogText(R.id.year_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        this.contextItem(3, R.string.audio_context_menu_track_info);
        assertEquals("Stub Podcaster", this.dialogText(R.id.artist_text));
        assertEquals("Stub Podcast", this.dialogText(R.id.album_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsTitle() {
        // An asset name that cannot be opened, so no tags are available and only the title is
        // shown.
        this.item(0).uri = "missing.mp3";
        this.contextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Track One", this.dialogText(R.id.title_text));
        assertNull(this.dialogText(R.id.artist_text));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissions() {
        // No default ringtone at first, so the not-null check at the end shows that this flow set
        // one.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.screen, RingtoneManager.TYPE_RINGTONE));
        // Refusing write-settings first makes the screen send the user to the system settings
        // screen after the confirm dialog.
        this.writeSettings(AppOpsManager.MODE_ERRORED);
        this.contextItem(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        this.screens.idle();
        Intent settings = shadowOf(this.screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        this.writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returns from the settings screen with the permission now allowed; the screen then asks
        // for storage access.
        shadowOf(this.screen).receiveResult(settings, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(this.screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(this.screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant the way the framework would after the permission dialog.
        this.screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        this.screens.idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(this.screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamIsNotSetAsRingtone() {
        shadowOf(this.screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.contextItem(2, R.string.audio_context_menu_ringtone);
        // A stream has no file, so the screen is expected to show a toast naming the ringtone kind
        // instead.
        assertEquals(this.screen.getString(R.string.unable_to_set_live_stream, this.screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() {
        // Sharing from the context menu sends the chosen row's title followed by its URL.
        this.contextItem(2, R.string.audio_context_menu_share);
        assertEquals(this.screen.getString(R.string.listening_to, "Stub Radio " + STREAM),
                shadowOf(this.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Plays row 1, so the Share option then sends the title of the track that is playing.
        Screens.row(this.screen, 1).performClick();
        this.screens.idle();
        this.option(R.id.share);
        Intent share = shadowOf(this.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(this.screen.getString(R.string.listening_to, "Track Two"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // Changing the item in place shows that refresh rebuilds the rows from the feed rather
        // than keeping the old items.
        this.item(3).title = "Changed";
        this.screens.requests.clear();
        this.option(R.id.refresh);
        assertTrue(this.screens.requests.contains(FEED));
        assertEquals(ROWS, Screens.titles(this.screen));
    }

    private String cacheState(int position) {
        View state = Screens.row(this.screen, position).findViewById(R.id.row_cache_state);
        // Returns null when the row's state view is hidden, as it is for a row with no download.
        return state.getVisibility() == View.VISIBLE ? Screens.text(state, R.id.row_cache_state) : null;
    }

    @Test
    public void aDownloadFromTheContextMenuEndsWithTheRowCachedOrClearedWhenCancelled() throws Exception {
        // Row 4's download runs on the downloader's thread from a server that sends its headers,
        // then waits: it is cancelled while it runs.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Bounds accept, so the test fails instead of hanging if the download never connects.
            server.setSoTimeout(5000);
            this.item(4).uri = "http://localhost:" + server.getLocalPort() + "/episode2.mp3";
            // Uses Screens.contextItem directly because idle would run the download on this thread
            // and block on the socket before the test reaches accept.
            Screens.contextItem(this.screen, 4, this.screen.getString(R.string.cache_download));
            Intent download = shadowOf(this.screens.app).getNextStartedService();
            // The download runs on its own thread, so the cancel can be sent to this same instance
            // while the download is in progress.
            FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
            Thread running = new Thread(() -> downloader.onHandleIntent(download));
            running.start();
            try (Socket client = server.accept()) {
                // Headers only: the download starts and then waits for body bytes that do not
                // come.
                client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // Polls for up to 500 steps of 10 ms, about 5 seconds, running the main looper so
                // the progress broadcast reaches the row.
                for (int i = 0; i < 500 && this.cacheState(4) == null; i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                assertEquals(this.screen.getString(R.string.cache_state_downloading), this.cacheState(4));
                Screens.contextItem(this.screen, 4, this.screen.getString(R.string.cache_cancel_download));
                // The cancel intent is handed to the running instance, since a new IntentService
                // instance would not see the download in progress.
                downloader.onStartCommand(shadowOf(this.screens.app).getNextStartedService(), 0, 1);
                // One more byte lets the downloader's read return so that it can act on the
                // cancel.
                client.getOutputStream().write(new byte[1]);
                running.join(5000);
            }
        }
        this.screens.idle();
        // A cancelled download must leave the row with no cache state at all.
        assertNull(this.cacheState(4));

        // Row 3 goes through the normal path to the stub server and must end up marked as cached.
        this.contextItem(3, R.string.cache_download);
        assertEquals(this.screen.getString(R.string.cache_state_cached), this.cacheState(3));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndResumesWhereItStopped() {
        // Offline: the episode's URL cannot be played, its downloaded file can.
        ShadowMediaPlayer.addException(DataSource.toDataSource(this.item(3).uri), new IOException("offline"));
        this.contextItem(3, R.string.cache_download);
        this.contextItem(3, R.string.cache_play);
        assertTrue(this.screens.audio.isPlaying());
        assertFalse(this.screens.audio.isStreaming());
        // Advancing the clock by 800 ms lets the playback position reach at least 800 before the
        // pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        this.contextItem(3, R.string.cache_pause);
        int position = this.screens.audio.getCurrentPosition();
        assertTrue(position >= 800);

        // Playing another row first shows that the resume position was saved with the cached item,
        // not held by the player.
        Screens.row(this.screen, 0).performClick();
        this.screens.idle();
        this.contextItem(3, R.string.cache_play);
        assertTrue(this.screens.audio.getCurrentPosition() >= position);

        Screens.row(this.screen, 0).performClick();
        this.screens.idle();
        // After a reset, playing again must start below the saved position.
        this.contextItem(3, R.string.cache_reset_position);
        this.contextItem(3, R.string.cache_play);
        assertTrue(this.screens.audio.isPlaying());
        assertTrue(this.screens.audio.getCurrentPosition() < position);
    }

    @Test
    public void downloadAndPlayWaitsForItsPlaylistWhenTheManagerMustExpandItAgain() {
        // Puts another playlist into the service and deletes the saved playlist file, so the
        // screen must expand its playlist again before it can play row 4.
        this.screens.audio.setPlaylist(new Playlist.PlaylistExpander("other", "other").build());
        assertTrue(this.screen.getFileStreamPath(this.type.getSimpleName() + "_playlist.json").delete());
        this.contextItem(4, R.string.cache_download_and_play);
        assertTrue(this.screens.audio.isPlaying());
        // The playlist id is expected to be the screen's full class name.
        assertEquals(this.type.getName(), this.screens.audio.getPlaylist().id);
        assertEquals(this.item(4).uri, this.screens.audio.getCurrentItem().uri);
    }

    @Test
    public void aCachedTrackRestartsFromTheBeginningAndIsDeletedFromTheContextMenu() {
        this.contextItem(3, R.string.cache_download);
        CacheItem cached = this.screens.cache.getCacheItem(this.item(3).uri);
        // A made-up saved position, so the reset below has something to clear.
        cached.progress = 5000;
        this.contextItem(3, R.string.cache_reset_position);
        assertEquals(0, cached.progress);
        this.contextItem(3, R.string.cache_delete);
        // Deleting keeps an entry in the cache index but marks it as not downloaded.
        assertFalse(this.screens.cache.getCacheItem(this.item(3).uri).downloaded);
        assertNull(this.cacheState(3));
    }
}
