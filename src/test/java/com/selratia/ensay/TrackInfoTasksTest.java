/*
 * Runs MetadataFetchTask against StubServer and checks each field it parses from the status line.
 * The listener stores either the DownloadResult or a "url code" string in results. await then
 * polls until the expected number of answers has arrived.
 */
package com.selratia.ensay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.selratia.ensay.stub.StubServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // Polls at most 200 times at 25 ms, about five seconds. The loop stops early once enough
        // results arrive, and the assertion after it also fails if more arrive than expected.
        for (int i = 0; i < 200 && results.size() < count; i++) {
            Thread.sleep(25);
            // The task hands its result to the main looper, which Robolectric runs only when
            // idled, so each round idles it.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, results.size());
    }

    @Test
    public void streamStatusLineIsParsed() throws Exception {
        // Returns quietly if a server is already running or another StubServer holds the port, so
        // repeated calls across tests are harmless.
        StubServer.start(8000);
        // The expected values below come from STATUS_LINE, which the stub serves at /7.html, not
        // at /stream.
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
}
