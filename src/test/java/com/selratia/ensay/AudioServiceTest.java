/*
 * Plays the shipped Audio553962 playlist through AudioService with Robolectric's media player
 * shadow, where every source is a one-second track. The helper send delivers each action as a
 * start command and then runs the main looper. The helper playLastToItsEnd advances the clock past
 * the track's end. A local receiver records each state, now-playing text and error broadcast as
 * one string, so the tests can check both the order of events and the service's getters. The
 * Playlist object is shared with the service, so the tests also read the current index and
 * playback state straight from it.
 */
package com.selratia.ensay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.selratia.ensay.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The screen class the notification's tap intent must open; it is also the playlist id passed
     * to the expander.
     */
    private static final String ID = "com.selratia.ensay.Audio553962";
    /**
     * The stream URL in the shipped playlist, the third track at index 2.
     */
    private static final String STREAM = "http://localhost:8000/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast is recorded as "<last action segment> <extra>", for example "STATE_CHANGED
     * Playing".
     */
    private final List<String> heard = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Every source is a one-second track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter("com.selratia.ensay.broadcast.STATE_CHANGED");
        filter.addAction("com.selratia.ensay.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.selratia.ensay.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // For "com.selratia.ensay.broadcast.STATE_CHANGED", the text after the last dot is
                // "STATE_CHANGED", and the STATE extra is appended; errors append the message, and
                // now-playing changes append the text.
                AudioServiceTest.this.heard.add(action.substring(action.lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra(action.endsWith("STATE_CHANGED") ? "com.selratia.ensay.extra.STATE"
                        : action.endsWith("ERROR") ? "com.selratia.ensay.extra.ERROR_MESSAGE" : "com.selratia.ensay.extra.NOW_PLAYING_TEXT"));
            }
        }, filter);
        Intent start = new Intent("com.selratia.ensay.audio.action.START", null, this.app, AudioService.class);
        // The service is built with a START intent, so it is in its started state before any test
        // action arrives.
        this.controller = Robolectric.buildService(AudioService.class, start).create();
        this.service = this.controller.get();
    }

    /** Audio553962's shipped playlist, its feed expanded: two assets, the stream, two episodes. */
    private Playlist shippedPlaylist() throws IOException {
        // The feed in the shipped playlist is fetched from the StubServer on port 8000 while the
        // playlist is expanded.
        StubServer.start(8000);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Audio553962/playlist_996974_841869_553962");
        android.content.res.Resources res = this.app.getResources();
        // The four string arrays are passed to expand in the order the expander takes them; build
        // turns the expanded result into a Playlist.
        return expander.expand(res.getStringArray(R.array.Audio553962_track_files), res.getStringArray(R.array.Audio553962_track_titles),
                res.getStringArray(R.array.Audio553962_track_descriptions), res.getStringArray(R.array.Audio553962_track_types)).build();
    }

    /** Sends an action as the screens do and runs what it posts. */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, this.app, this.service.getClass());
        // A negative index sends no TRACK_INDEX extra, as for the pause, next, previous and stop
        // actions.
        if (trackIndex >= 0) {
            intent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", trackIndex);
        }
        this.controller.withIntent(intent).startCommand(0, 1);
        // Preparing and completion are posted to the main looper, so idling runs them before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playAt(Playlist playlist, int index) {
        // The playlist's current index is set before the service receives the playlist, and the
        // same index is sent with PLAY.
        playlist.setCurrentIndex(index);
        this.service.setPlaylist(playlist);
        this.send(this.service.getPlayAction(), index);
    }

    @Test
    public void playPlaysTheAssetAndShowsANotificationThatOpensItsScreen() throws IOException {
        this.playAt(this.shippedPlaylist(), 0);

        // A play sends three broadcasts in this order: the now-playing text first, then Preparing,
        // then Playing.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED Track One, STATE_CHANGED Preparing, STATE_CHANGED Playing]", this.heard.toString());
        assertTrue(this.service.isTrackLoaded());
        assertEquals("Track One", this.service.getNowPlayingText());
        assertEquals(1000, this.service.getDuration());
        Intent tap = shadowOf(shadowOf(this.service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(ID, tap.getComponent().getClassName());
        // The tap intent carries -1 for AutoPlayTrack and the fromNotification flag.
        assertEquals(-1, tap.getIntExtra("AutoPlayTrack", 0));
        assertTrue(tap.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumeNextPreviousAndStop() throws IOException {
        Playlist playlist = this.shippedPlaylist();
        this.playAt(playlist, 0);

        this.send(this.service.getPauseAction(), -1);
        assertTrue(this.service.isPaused());
        // PLAY after PAUSE must leave the service playing again.
        this.send(this.service.getPlayAction(), 0);
        assertTrue(this.service.isPlaying());
        // Next moves both the service and the shared playlist from index 0 to index 1.
        this.send(this.service.getNextAction(), -1);
        assertEquals("Track Two", this.service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        this.send(this.service.getPreviousAction(), -1);
        assertEquals("Track One", this.service.getNowPlayingText());
        this.send(this.service.getStopAction(), -1);
        assertTrue(this.service.isStopped());
        assertFalse(this.service.isTrackLoaded());
        // Stopping also writes the Stopped state into the shared playlist object.
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    private void playLastToItsEnd(Playlist playlist, Playlist.RepeatMode repeatMode) {
        playlist.repeatMode = repeatMode;
        this.playAt(playlist, playlist.size() - 1);
        // 1100 ms is 100 ms past the one-second track, so its completion has fired before the test
        // checks the repeat mode's effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws IOException {
        Playlist playlist = this.shippedPlaylist();
        this.playLastToItsEnd(playlist, Playlist.RepeatMode.OFF);
        // With repeat off, the end of the last track stops the service.
        assertTrue(this.service.isStopped());

        this.playLastToItsEnd(playlist, Playlist.RepeatMode.ONE_TRACK);
        assertTrue(this.service.isPlaying());
        // ONE_TRACK replays the same last index rather than moving on.
        assertEquals(playlist.size() - 1, playlist.getCurrentIndex());

        // The mode is changed on the service while the replayed track runs; the next end then
        // wraps from the last track to index 0, "Track One".
        this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(this.service.isPlaying());
        assertEquals("Track One", this.service.getNowPlayingText());
    }

    @Test
    public void aSourceThatFailsBroadcastsError() throws IOException {
        // Robolectric throws this IOException when the stream URL is set as a data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
        // Index 2 is the stream, so the failing source is the one that gets played.
        this.playAt(this.shippedPlaylist(), 2);

        assertTrue(this.service.isStopped());
        assertEquals("ERROR Unable to play Stub Radio", this.heard.get(this.heard.size() - 1));
        // A single failed source raises errorCount by exactly one.
        assertEquals(1, this.service.errorCount);
    }
}
