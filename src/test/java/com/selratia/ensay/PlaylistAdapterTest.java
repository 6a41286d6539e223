/*
 * Checks which context-menu groups PlaylistAdapter offers for a remote-file row as its cache state
 * and playback state change. menuGroups builds a two-row list once and registers this test's cache
 * map under the shared index name. On each call it rebinds the rows, long-presses row 1 and
 * returns the group ids in order. The tests change the cache entry or the playlist between calls
 * and compare the lists.
 */
package com.selratia.ensay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The cache entries a row's context menu gets for each cache and playback state. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    private static final String URI = "http://localhost:8000/episodes/episode1.mp3";
    /**
     * The map is built with null and registered in menuGroups, so the adapter reads this test's
     * entries; tearDown clears the registration for later tests.
     */
    private final AudioCacheMap cache = new AudioCacheMap(null);
    private final Playlist playlist = new Playlist();
    private RecyclerView recycler;

    @After
    public void tearDown() {
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** The group ids of the menu a long press on row 1 (the remote file) builds. */
    private String menuGroups() {
        // The list and adapter are built only on the first call; later calls reuse them, so state
        // changed between calls shows up in the same views.
        if (recycler == null) {
            playlist.tracks.add(new AudioItem("Song", "", "track1.mp3", AudioItem.TrackType.ASSET));
            playlist.tracks.add(new AudioItem("Episode", "", URI, AudioItem.TrackType.REMOTE_FILE));
            AudioCacheService.registerCacheMap("audio_cache.dat", cache);
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            recycler = new RecyclerView(activity);
            recycler.setLayoutManager(new LinearLayoutManager(activity));
            activity.setContentView(recycler);
            // The screen's own entry: track info (group 6).
            recycler.setAdapter(new PlaylistAdapter(activity, null,
                    (menu, position) -> menu.add(6, position, 0, "Track info"), playlist,
                    R.layout.audio_list_row_audio553962));
        }
        // Rebinding and idling make the row's menu reflect the cache and playlist state as it is
        // now.
        recycler.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(recycler.getContext());
        recycler.getLayoutManager().findViewByPosition(1).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every entry's item id is the row's position, 1, so only the group ids differ between
            // entries.
            assertEquals(1, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }

    @Test
    public void notDownloadedOffersDownloadAndStream() {
        assertEquals("[6, 11, 12, 15]", menuGroups());
        cache.setStatus(URI, CacheItem.CacheState.QUEUED);
        // Once queued, the row offers group 13 in place of 11 and 12.
        assertEquals("[6, 13, 15]", menuGroups());
    }

    @Test
    public void downloadedOffersPlayRestartDelete() {
        cache.setDownloaded(URI, true);
        assertEquals("[6, 14, 18, 19]", menuGroups());
        // Making row 1 current and setting Playing replaces group 14 with 16 and 17; when paused,
        // 14 returns alongside 17.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        assertEquals("[6, 16, 17, 18, 19]", menuGroups());
        playlist.playbackState = AudioService.PlaybackState.Paused;
        assertEquals("[6, 14, 17, 18, 19]", menuGroups());
    }
}
