/*
 * Tests, under Robolectric, that SetRingtoneService makes an audio item the device's default
 * ringtone and answers with a local broadcast. Each test builds an item (a packaged asset track, a
 * downloaded episode held in the audio cache, or an asset that does not exist) and passes it to
 * setRingtone. That helper runs the service on the test thread and returns the broadcast actions
 * it heard. On success the test also reads the bytes behind the default ringtone URI and compares
 * them with the source audio.
 */
package com.selratia.ensay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Sent as the audio-folder extra and also used to open the expected asset track1.mp3, so both
     * must name the same asset directory.
     */
    private static final String FOLDER = "Audio553962/playlist_996974_841869_553962";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the intent a screen sends for the track and returns the broadcasts that answer it. */
    private List<String> setRingtone(AudioItem item) {
        // Filled by the receiver in delivery order; the caller compares its toString, so a missing
        // or extra broadcast changes the result.
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.selratia.ensay.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.selratia.ensay.SetRingtoneService.ERROR");
        // An intent matches only if the filter holds every category the intent carries, so
        // broadcasts that carry the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(this.app, SetRingtoneService.class);
        intent.putExtra("com.selratia.ensay.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.selratia.ensay.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.selratia.ensay.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the service's intent handling on the test thread, so the work has
        // finished when this call returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers ordinary broadcasts through a handler on the main looper,
        // so the receiver hears nothing until the looper is idled.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then closes it, so two sources
     * can be compared as whole byte arrays.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void anAssetTrackBecomesTheRingtone() throws IOException {
        // Builds the playlist from four parallel string-array resources; the test expects its
        // first item to be track1.mp3 in FOLDER.
        Playlist playlist = new Playlist.PlaylistExpander(this.app).addTracks(this.app, R.array.Audio553962_track_files,
                R.array.Audio553962_track_titles, R.array.Audio553962_track_descriptions, R.array.Audio553962_track_types).build();

        // A list with exactly this one action prints as this string, so an ERROR, a second
        // broadcast or no broadcast all fail here.
        assertEquals("[com.selratia.ensay.SetRingtoneService.RINGTONE_SET]", this.setRingtone(playlist.getItem(0)).toString());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_RINGTONE);
        assertArrayEquals(read(this.app.getAssets().open(FOLDER + "/track1.mp3")), read(this.app.getContentResolver().openInputStream(ringtone)));
    }

    @Test
    public void aDownloadedTrackIsReadFromItsCachedFile() throws IOException {
        AudioItem episode = new AudioItem("Episode", "", "http://localhost:8000/offline/episode.mp3", AudioItem.TrackType.REMOTE_FILE);
        // Static, so it is set before the map creates a path and then holds for every later use of
        // the class in this JVM.
        AudioCacheMap.directory = this.app.getFilesDir().getPath();
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        cacheMap.setPath(episode.uri, cacheMap.createPath(episode.uri));
        // Nothing listens on port 8000 in this test, so a RINGTONE_SET answer carrying these three
        // bytes shows the service read the cached file, not the URL.
        cacheMap.setDownloaded(episode.uri, true);
        byte[] audio = {1, 2, 3};
        try (OutputStream out = new FileOutputStream(cacheMap.getPath(episode.uri))) {
            out.write(audio);
        }
        AudioCacheService.registerCacheMap("audio_cache.dat", cacheMap);
        try {
            assertEquals("[com.selratia.ensay.SetRingtoneService.RINGTONE_SET]", this.setRingtone(episode).toString());
        } finally {
            // Cleared in finally because the registration is static and would otherwise leak this
            // map into later tests, even when the assertion fails.
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_RINGTONE);
        assertArrayEquals(audio, read(this.app.getContentResolver().openInputStream(ringtone)));
    }

    @Test
    public void aTrackWhoseAudioCannotBeReadAnswersError() {
        // No asset of this name exists in FOLDER, so the service cannot open the audio and must
        // answer with exactly one ERROR and no RINGTONE_SET.
        AudioItem missing = new AudioItem("Gone", "", "missing.mp3", AudioItem.TrackType.ASSET);

        assertEquals("[com.selratia.ensay.SetRingtoneService.ERROR]", this.setRingtone(missing).toString());
    }
}
