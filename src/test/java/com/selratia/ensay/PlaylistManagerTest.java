/*
 * Runs one set of tests against each screen's generated PlaylistManager, Audio553962 through
 * Audio553972, reaching the static methods by reflection because each manager is a separate class.
 * handle invokes onHandleIntent directly, then runs the main looper so the local broadcasts are
 * delivered, and returns the last one. setUp clears the manager's static current playlist, so no
 * playlist is carried over between tests. Each test checks the broadcast action, its STATUS extra,
 * the status readStatus reports and the playlist file under the app's files directory.
 */
package com.selratia.ensay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.selratia.ensay.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Drives each screen's PlaylistManager with the intents the screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.selratia.ensay.PlaylistManager.extra.";
    private static final long ONE_DAY = 86400000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> result = new ArrayList<Object[]>();
        // Eleven parameter sets, one per screen number from 553962 to 553972.
        for (int n = 553962; n <= 553972; n++) result.add(new Object[] {"Audio" + n});
        return result;
    }

    private final String screen;
    private final String file;
    private Class<? extends IntentService> managerClass;
    private IntentService manager;
    private Context context;
    private final List<Intent> received = new ArrayList<Intent>();

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        this.file = screen + "_playlist.json";
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(8000);
    }

    @Before
    public void setUp() throws Exception {
        this.context = RuntimeEnvironment.getApplication();
        // The manager class is found by its generated name, "com.selratia.ensay." + screen +
        // "_PlaylistManager".
        this.managerClass = Class.forName("com.selratia.ensay." + this.screen + "_PlaylistManager").asSubclass(IntentService.class);
        this.manager = Robolectric.buildService(this.managerClass).create().get();
        // The current playlist is static and would otherwise survive from the previous test.
        this.call("setCurrentPlaylist", null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(this.prefix() + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                PlaylistManagerTest.this.received.add(intent);
            }
        }, filter);
    }

    private Object call(String name, Playlist arg) throws Exception {
        // Names starting with "set" are static methods taking a Playlist; all others take no
        // arguments; null is the receiver because every method called is static.
        if (name.startsWith("set")) return this.managerClass.getDeclaredMethod(name, Playlist.class).invoke(null, arg);
        return this.managerClass.getDeclaredMethod(name).invoke(null);
    }

    private String prefix() throws Exception {
        return (String) this.call("getActionPrefix", null);
    }

    private Intent intent(String action) throws Exception {
        return new Intent(this.prefix() + "action." + action, null, this.context, this.managerClass);
    }

    /** Runs one request as the worker thread would, then delivers the broadcasts. */
    private Intent handle(Intent intent) throws Exception {
        Method m = this.managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is not public, so it is made accessible before the call.
        m.setAccessible(true);
        m.invoke(this.manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if the request sent no broadcast, which fails the test.
        return this.received.get(this.received.size() - 1);
    }

    private void assertBroadcast(String broadcast, Intent intent) throws Exception {
        assertEquals(this.prefix() + "broadcast." + broadcast, intent.getAction());
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) this.managerClass.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, this.context);
    }

    private int array(String suffix) {
        // Looks up the screen's array by name; getIdentifier returns 0 when no such resource
        // exists.
        return this.context.getResources().getIdentifier(this.screen + "_track_" + suffix, "array", this.context.getPackageName());
    }

    /** The track-less seed a screen builds before EXPAND. */
    private Playlist seed() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this.context);
        expander.id = "com.selratia.ensay." + this.screen;
        // The folder name ends in the screen's number; "Audio553962".substring(5) gives "553962".
        expander.name = this.screen + "/playlist_996974_841869_" + this.screen.substring(5);
        return expander.build();
    }

    private Intent loadIntent(long maxAge) throws Exception {
        return this.intent("LOAD").putExtra(EXTRA + "FILENAME", this.file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expandIntent() throws Exception {
        // EXPAND carries the four array ids, the file name, and a flag to save the expanded
        // playlist to that file.
        return this.intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", this.array("files")).putExtra(EXTRA + "TITLES_RES_ID", this.array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", this.array("descriptions")).putExtra(EXTRA + "TRACK_TYPES_RES_ID", this.array("types"))
                .putExtra(EXTRA + "FILENAME", this.file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandFetchesTheFeedAndSaves() throws Exception {
        Playlist seed = this.seed();
        this.call("setCurrentPlaylist", seed);
        // A PLAY that waits for this playlist is answered by the expand.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The PLAY asks for index 4 of the seed's id before the seed has any tracks; after the
        // expand the service must hold the expanded playlist and be playing its fifth track.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.onStartCommand(new Intent("com.selratia.ensay.audio.action.PLAY").putExtra("com.selratia.ensay.extra.PLAYLIST_ID", seed.id)
                .putExtra("com.selratia.ensay.extra.TRACK_INDEX", 4), 0, 1);
        Intent expanded = this.handle(this.expandIntent());
        assertBroadcast("PLAYLIST_SAVED", expanded);
        // The first broadcast is PLAYLIST_EXPANDED and the last is PLAYLIST_SAVED, so expanding is
        // reported before saving.
        assertBroadcast("PLAYLIST_EXPANDED", this.received.get(0));
        assertEquals(seed.id, this.received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = (Playlist) this.call("getCurrentPlaylist", null);
        // The feed in the shipped playlist is expanded into its two episodes after the two assets
        // and the stream.
        assertEquals(Arrays.asList("track1.mp3", "track2.mp3", "http://localhost:8000/stream", "http://localhost:8000/episodes/episode1.mp3",
                "http://localhost:8000/episodes/episode2.mp3"), Arrays.asList(playlist.getUri(0), playlist.getUri(1), playlist.getUri(2), playlist.getUri(3), playlist.getUri(4)));
        assertEquals(5, playlist.size());
        assertEquals("Stub Episode Two", playlist.getItem(4).title);
        assertTrue(playlist.getItem(4).isCacheable());
        assertEquals(seed.name, playlist.folder);
        assertTrue(new File(this.context.getFilesDir(), this.file).exists());
        assertEquals(PlaylistStatus.SAVED, this.status());
        assertSame(playlist, audio.getPlaylist());
        assertEquals("Stub Episode Two", audio.getNowPlayingText());
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        Playlist playlist = this.seed();
        playlist.tracks.add(new AudioItem("Episode", "About it", "http://localhost:8000/episodes/episode1.mp3", AudioItem.TrackType.REMOTE_FILE));
        this.call("setCurrentPlaylist", playlist);
        // The saved file must be written under the app's files directory with the given name.
        Intent saved = this.handle(this.intent("SAVE").putExtra(EXTRA + "FILENAME", this.file));
        assertBroadcast("PLAYLIST_SAVED", saved);
        assertTrue(new File(this.context.getFilesDir(), this.file).exists());

        // Clearing the current playlist makes the LOAD rebuild it from the file rather than reuse
        // the object in memory.
        this.call("setCurrentPlaylist", null);
        Intent loaded = this.handle(this.loadIntent(ONE_DAY));
        assertBroadcast("PLAYLIST_LOADED", loaded);
        assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = (Playlist) this.call("getCurrentPlaylist", null);
        assertTrue(current.isSamePlaylist(playlist) && current.hasSameTracks(playlist));
        assertEquals(playlist.folder, current.folder);
        assertEquals(AudioItem.TrackType.REMOTE_FILE, current.getItem(0).type);
        // A file written just now is within the one-day maximum, so it counts as FRESH.
        assertEquals(PlaylistStatus.FRESH, this.status());
    }

    @Test
    public void missingFileIsNotLoaded() throws Exception {
        Intent result = this.handle(this.loadIntent(ONE_DAY));
        // No file was written in this test, so the load reports NOT_FOUND.
        assertBroadcast("PLAYLIST_NOT_LOADED", result);
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void staleFileIsNotLoaded() throws Exception {
        FileOutputStream out = this.context.openFileOutput(this.file, 0);
        // The timestamp is two days old, past the one-day limit passed below.
        out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 2 * ONE_DAY) + ",\"id\":\"x\",\"tracks\":[]}").getBytes("UTF-8"));
        out.close();
        Intent result = this.handle(this.loadIntent(ONE_DAY));
        assertBroadcast("PLAYLIST_NOT_LOADED", result);
        assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));
        // A stale file is not loaded, so no current playlist is set.
        assertNull(this.call("getCurrentPlaylist", null));
        // A maximum age of zero accepts a file of any age, as createLoadIntent asks.
        assertBroadcast("PLAYLIST_LOADED", this.handle(this.loadIntent(0L)));
    }

    @Test
    public void fileWithoutHeaderIsNotLoaded() throws Exception {
        FileOutputStream out = this.context.openFileOutput(this.file, 0);
        // The file has tracks but no timestamp, and it is rejected with ERROR_LOADING rather than
        // loaded as fresh.
        out.write("{\"id\":\"x\",\"tracks\":[]}".getBytes("UTF-8"));
        out.close();
        // On PLAYLIST_NOT_LOADED the screens expand the playlist afresh.
        Intent result = this.handle(this.loadIntent(ONE_DAY));
        assertBroadcast("PLAYLIST_NOT_LOADED", result);
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, this.status());
    }

    @Test
    public void cancelStopsAnExpand() throws Exception {
        Playlist seed = this.seed();
        this.call("setCurrentPlaylist", seed);
        // CANCEL goes through onStartCommand, not onHandleIntent, so it takes effect before the
        // queued EXPAND runs.
        this.manager.onStartCommand(this.intent("CANCEL"), 0, 1);
        this.handle(this.expandIntent());
        assertBroadcast("ERROR", this.received.get(0));
        assertEquals("CANCELLED_EXPANDING", this.received.get(0).getStringExtra(EXTRA + "STATUS"));
        // A cancelled expand sends only its ERROR broadcast: no PLAYLIST_EXPANDED and no
        // PLAYLIST_SAVED.
        assertEquals(1, this.received.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, this.status());
        // The current playlist stays the seed object, and no file is written.
        assertSame(seed, this.call("getCurrentPlaylist", null));
        assertFalse(new File(this.context.getFilesDir(), this.file).exists());
    }

    @Test
    public void requestsWithoutFilenameOrPlaylistFail() throws Exception {
        // LOAD with no file name fails with ERROR_LOADING.
        Intent result = this.handle(this.intent("LOAD"));
        assertBroadcast("ERROR", result);
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
        // setUp cleared the current playlist, so EXPAND has nothing to expand and fails with
        // ERROR_EXPANDING.
        result = this.handle(this.expandIntent());
        assertBroadcast("ERROR", result);
        assertEquals("ERROR_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
        // SAVE has a file name but no current playlist, so it fails with ERROR_SAVING.
        result = this.handle(this.intent("SAVE").putExtra(EXTRA + "FILENAME", this.file));
        assertBroadcast("ERROR", result);
        assertEquals("ERROR_SAVING", result.getStringExtra(EXTRA + "STATUS"));
    }
}
