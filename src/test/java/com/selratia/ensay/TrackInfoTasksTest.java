package com.selratia.ensay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.selratia.ensay.stub.StubServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private final List<Object> results = new ArrayList<>();

    private final MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
        @Override
        public void onResult(DownloadResult result) {
            results.add(result);
        }

        @Override
        public void onError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    /** Waits for the background work and runs the result delivery posted to the main looper. */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 200 && results.size() < count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, results.size());
    }

    @Test
    public void streamStatusLineIsParsed() throws Exception {
        StubServer.start(8000);
        new MetadataFetchTask(listener).execute("http://localhost:8000/stream");
        await(1);
        DownloadResult r = (DownloadResult) results.get(0);
        // STATUS_LINE is "12,1,30,100,8,32,Stub Artist - Stub Song": CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG
        assertEquals(12, r.currentListeners);
        assertEquals(1, r.status);
        assertEquals(30, r.peakListeners);
        assertEquals(100, r.maxListeners);
        assertEquals(8, r.uniqueListeners);
        assertEquals(32, r.bitrate);
        assertEquals("Stub Artist - Stub Song", r.getSongTitle());
    }

    @Test
    public void streamWithoutStatusPageReportsMinusOneThenEmptyResult() throws Exception {
        StubServer.start(8000);
        String url = "http://localhost:8000/nostatus/stream";
        new MetadataFetchTask(listener).execute(url);
        await(2);
        assertEquals(url + " -1", results.get(0));
        assertSame(DownloadResult.empty(), results.get(1));
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio553962/playlist_996974_841869_553962/track1.mp3");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new AssetInfoTask(info -> results.add(info)).execute(fd);
        await(1);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Song Artist Album 1999", info.title + " " + info.artist + " " + info.album + " " + info.year);
    }
}
