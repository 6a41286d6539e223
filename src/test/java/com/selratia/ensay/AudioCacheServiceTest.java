/*
 * Exercises AudioCacheService through its start intents, much as the screens' context menus send
 * them. The helper send calls onStartCommand directly. The helper run then drains every service
 * the code under test started and hands each intent to a fresh worker instance, or to the one
 * shared downloader. A local receiver records each cache broadcast by its short name. Each test
 * then checks the service's cache entries, the files on disk and the foreground state. setUp
 * clears both registered cache maps and makes AsyncTasks run inline, so every test starts from an
 * empty in-memory cache.
 */
package com.selratia.ensay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.selratia.ensay.stub.StubServer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The cache service driven as the screens drive it, with its workers run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The episode URL the StubServer serves on port 8000; most tests download it.
     */
    private static final String EPISODE = "http://localhost:8000/episodes/episode1.mp3";
    /**
     * Index file names: the shared index and one screen's own index, merged into the shared one by
     * the last test.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String SCREEN = "Audio553962_cache.dat";
    /**
     * Prefix of every action and broadcast; intents are built as this prefix plus "action." or
     * "broadcast." plus a name.
     */
    private static final String ACTION = "com.selratia.ensay.AudioCache.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Started services that are not cache workers, such as an autoplay intent, collected in start
     * order.
     */
    private final List<Intent> others = new ArrayList<>();
    /**
     * Every service built by newService, destroyed in tearDown so none outlives its test.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * One downloader instance serves all of a test's download intents, so a cancel it receives is
     * still known when the download intent arrives later.
     */
    private FileDownloader downloader;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        StubServer.start(8000);
        // Registering null clears any map left by an earlier test, so each service reads its index
        // from disk or starts empty.
        AudioCacheService.registerCacheMap(SHARED, null);
        AudioCacheService.registerCacheMap(SCREEN, null);
        // Robolectric's paused AsyncTasks would otherwise wait; running them inline keeps each
        // step finished before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(ACTION + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and the 10 characters of "broadcast.", so the action ACTION +
                // "broadcast.DOWNLOADED" is recorded as "DOWNLOADED".
                broadcasts.add(intent.getAction().substring(ACTION.length() + 10));
            }
        }, filter);
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        service = newService();
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
    }

    /** A new service, bound as a screen binds it. */
    @SuppressWarnings("unchecked")
    private AudioCacheService newService() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        // Binding is what hands out the service object; the binder's serviceRef gives the test the
        // same instance the screens would use.
        IBinder binder = services.get(services.size() - 1).get().onBind(new Intent());
        return ((ServiceBinder<AudioCacheService>) binder).serviceRef.get();
    }

    /** Sends an intent as the screens' context menu does. */
    private void send(String action, String uri, PendingIntent autoplay) {
        Intent intent = new Intent(ACTION + "action." + action, null, app, AudioCacheService.class);
        intent.putExtra("com.selratia.ensay.extra.FROM_URI", uri);
        // The boolean flag is true only when a PendingIntent is given, so null means no autoplay
        // extra is set.
        intent.putExtra("com.selratia.ensay.extra.AUTOPLAY", autoplay != null);
        intent.putExtra("com.selratia.ensay.extra.AUTOPLAY_INTENT", autoplay);
        // Called directly rather than through the system, so the request runs at once and any
        // workers it starts wait in the started-services queue until run drains them.
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs the started workers in order; other started services are kept in others. */
    private void run() {
        // Idling first delivers whatever the main thread has queued, so services started from
        // posted work are in the queue before draining begins.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Download intents with an action go through onStartCommand; those without one go
            // straight to onHandleIntent, as the system would do on the worker thread.
            if (name.equals(FileDownloader.class.getName()) && intent.getAction() != null) {
                downloader.onStartCommand(intent, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                downloader.onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                // Each loader, saver and updater intent gets a newly created worker, so no state
                // carries over between them.
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            } else {
                others.add(intent);
            }
            // Idling after every worker delivers its broadcasts and posted follow-ups before the
            // next started service is taken, keeping the order the device would see.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private File cachedFile() {
        // Resolves the entry's stored file name to its path, so the entry for EPISODE must already
        // exist.
        return new File(service.getCachedFilePath(service.getCacheItem(EPISODE).fileName));
    }

    @Test
    public void downloadStoresTheFileAndSendsTheAutoplayIntent() {
        Intent play = new Intent("com.selratia.ensay.audio.action.PLAY").setClassName(app, "com.selratia.ensay.AudioService");
        // The PendingIntent targets AudioService by name; when the cache fires it, Robolectric
        // records a started service, and run puts it in others.
        send("DOWNLOAD", EPISODE, PendingIntent.getService(app, 1, play, 0));
        run();
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(service.isDownloaded(EPISODE));
        assertTrue(service.getCacheItem(EPISODE).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(EPISODE).state);
        // The downloaded file's length must match the byte count the StubServer serves for this
        // episode.
        assertEquals(8496, cachedFile().length());
        assertEquals("com.selratia.ensay.audio.action.PLAY", others.get(0).getAction());
        // Once the download finishes, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void secondDownloadIsAlreadyInCache() {
        send("DOWNLOAD", EPISODE, null);
        run();
        send("DOWNLOAD", EPISODE, null);
        run();
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        // Answering from the cache starts no download, so the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadStartedBeforeTheCacheFileIsSetIsKept() {
        send("DOWNLOAD", EPISODE, null);
        // The index file is chosen only after the download request is queued; the download must
        // still land in that index and be saved under SHARED.
        service.setCache(SHARED);
        run();
        assertTrue(service.getCacheItem(EPISODE).downloaded);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(app.getFileStreamPath(SHARED).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        send("DOWNLOAD", EPISODE, null);
        run();
        File file = cachedFile();
        send("DELETE", EPISODE, null);
        // The delete must remove both the file on disk and the entry's downloaded flag.
        run();
        assertTrue(broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(EPISODE).downloaded);
    }

    @Test
    public void cancelledDownloadEndsCancelled() {
        send("DOWNLOAD", EPISODE, null);
        // Taking the download intent off the queue keeps run from executing it, so the cancel
        // reaches the service while the download is still pending.
        Intent download = shadowOf(app).getNextStartedService();
        service.cancelDownload(EPISODE);
        run();
        // The held intent runs only after the cancel, so the downloader starts work on a request
        // that is already cancelled and must leave no file behind.
        downloader.onHandleIntent(download);
        run();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(EPISODE).state);
        assertFalse(cachedFile().exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeEndsInError() {
        String feed = "http://localhost:8000/feed.xml";
        // A feed URL is a type the cache refuses, so the entry goes to ERROR and no file appears
        // at the path getFilePath gives.
        send("DOWNLOAD", feed, null);
        run();
        assertTrue(broadcasts.contains("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(feed).state);
        assertFalse(new File(service.getFilePath(feed)).exists());
    }

    @Test
    public void screenIndexIsSavedMergedIntoTheSharedOneAndLoaded() {
        // The index is set before downloading, so the finished download is saved to the screen's
        // own index file.
        service.setCache(SCREEN);
        send("DOWNLOAD", EPISODE, null);
        run();
        assertTrue(app.getFileStreamPath(SCREEN).exists());
        String fileName = service.getCacheItem(EPISODE).fileName;

        // Dropping the in-memory SCREEN map and starting a new service forces the merge to read
        // the screen's index from its file.
        AudioCacheService.registerCacheMap(SCREEN, null);
        services.remove(0).destroy();
        service = newService();
        service.setCache(SHARED);
        // The merge copies the screen's entries into SHARED, then deletes the screen's file and
        // clears its registered map, as the asserts below check.
        service.mergeAndDelete(SCREEN);
        run();
        assertTrue(service.getCacheItem(EPISODE).downloaded);
        assertFalse(app.getFileStreamPath(SCREEN).exists());
        assertNull(AudioCacheService.getCacheMap(SCREEN));

        services.remove(0).destroy();
        // Destroying the service can start workers, so run executes any worker the destroyed
        // service started before SHARED is dropped from memory.
        run();
        // With SHARED cleared from memory, the next setCache must load the index from disk, which
        // sends LOADED and restores the same file name.
        AudioCacheService.registerCacheMap(SHARED, null);
        service = newService();
        service.setCache(SHARED);
        run();
        assertTrue(broadcasts.contains("LOADED"));
        assertEquals(fileName, service.getCacheItem(EPISODE).fileName);
        assertTrue(cachedFile().exists());
    }
}
