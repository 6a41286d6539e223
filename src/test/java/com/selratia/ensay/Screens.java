/*
 * Test scaffolding shared by ScreenTest and ScreenRunner. The constructor starts the stub server,
 * resets the cache registry, records every HTTP URL the app asks for, and binds real AudioService
 * and AudioCacheService instances so that bindService reaches them. start registers media info for
 * a screen's sources and then runs the activity; idle then alternates between draining the main
 * looper and delivering started-service intents until both are empty. The static helpers lay out
 * the window, bring rows into view and read or click them. close must be called at the end, since
 * the services and receivers would otherwise outlive the test.
 */
package com.selratia.ensay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.selratia.ensay.stub.StubServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * What the screen tests and the start command share: the stub server, the media info the device
 * would read from a screen's sources, the shared services bound as on the device, and a loop that
 * runs the main looper and the started services until all is done.
 */
final class Screens {
    /**
     * Captures the url attribute of each enclosure in the feed's XML, one match per episode.
     */
    private static final Pattern ENCLOSURE = Pattern.compile("<enclosure url=\"([^\"]+)\"");
    /**
     * Maps ID3v2.3 frame ids to MediaMetadataRetriever keys; frames with other ids are skipped by
     * register.
     */
    private static final Map<String, Integer> TAGS = new HashMap<>();

    static {
        TAGS.put("TIT2", MediaMetadataRetriever.METADATA_KEY_TITLE);
        TAGS.put("TPE1", MediaMetadataRetriever.METADATA_KEY_ARTIST);
        TAGS.put("TALB", MediaMetadataRetriever.METADATA_KEY_ALBUM);
        TAGS.put("TYER", MediaMetadataRetriever.METADATA_KEY_YEAR);
        TAGS.put("TLEN", MediaMetadataRetriever.METADATA_KEY_DURATION);
    }

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /** Every URL the app asked for over HTTP, in order. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One instance per service class, reused for every start command to it and destroyed in close.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Every started screen's controller, in start order; controller() returns the last one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** Robolectric lists a bind among the started services; these are skipped. */
    private final List<Intent> binds = new ArrayList<>();
    /**
     * Increases by one for every delivered start command, as the system's start ids do.
     */
    private int startId;

    Screens() throws IOException {
        StubServer.start(8000);
        // The shared cache index outlives a test in its static registry; each test starts without it.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // HttpURLConnection asks the default ResponseCache before each request; returning null
        // from get lets the request go to the server, and from put stores nothing.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                Screens.this.requests.add(uri.toString());
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background tasks run at once, their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A bundled track is known by its place in the app's package, as the device knows it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Bound before any screen starts, so the screen's bindService calls find these instances.
        this.audio = this.bind(AudioService.class, new Intent("com.selratia.ensay.audio.action.START"));
        this.cache = this.bind(AudioCacheService.class, new Intent());
    }

    /**
     * Builds and creates the service, then registers its binder for the intent and component so
     * that a bind returns this instance. The intent is recorded so that deliver skips it when
     * Robolectric lists the bind as a started service.
     */
    private <T extends Service> T bind(Class<T> type, Intent intent) {
        T service = Robolectric.buildService(type).create().get();
        ComponentName name = new ComponentName(this.app, type);
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent.setComponent(name), name,
                service.onBind(intent));
        if (type == AudioService.class) {
            // A screen also binds with its PLAY intent.
            shadowOf(this.app).setComponentNameAndServiceForBindService(name, service.onBind(intent));
        }
        this.services.put(type, service);
        this.binds.add(intent);
        return service;
    }

    /** Starts the screen and runs until its playlist is listed. */
    <T extends Activity> T start(Class<T> screen) throws IOException {
        this.registerMedia(screen.getSimpleName());
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        this.screens.add(controller);
        this.idle();
        return controller.get();
    }

    /** The controller of the screen started last, to take it through its lifecycle. */
    ActivityController<?> controller() {
        return this.screens.get(this.screens.size() - 1);
    }

    /**
     * Closes the started screens and the services. Left open, they keep their receivers on the
     * static local broadcast manager and would act on the next test's broadcasts.
     */
    void close() {
        for (ActivityController<?> controller : this.screens) {
            // Each screen goes through pause and stop before destroy, the order the lifecycle
            // requires.
            controller.pause().stop().destroy();
        }
        for (Service service : this.services.values()) {
            service.onDestroy();
        }
    }

    /** Runs the main looper and the services the app started until nothing is left to do. */
    void idle() {
        // A cap of 1000 rounds catches an app that keeps starting services forever; a normal run
        // ends after a few rounds.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(this.app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // One intent per round, so whatever it posts to the main looper runs before the next
            // intent is taken.
            this.deliver(intent);
        }
        throw new AssertionError("the app does not come to rest");
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        for (Intent bind : this.binds) {
            if (bind.filterEquals(intent)) {
                return;
            }
        }
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
                return;
            }
            Service service = this.services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                this.services.put(type, service);
            }
            service.onStartCommand(intent, 0, ++this.startId);
        } catch (ClassNotFoundException e) {
            // A started intent naming a class that does not exist fails the test.
            throw new AssertionError(e);
        }
    }

    /** The media info and tags of each source in the screen's playlist arrays. */
    private void registerMedia(String screen) throws IOException {
        Resources res = this.app.getResources();
        String[] files = res.getStringArray(res.getIdentifier(screen + "_track_files", "array", this.app.getPackageName()));
        String[] types = res.getStringArray(res.getIdentifier(screen + "_track_types", "array", this.app.getPackageName()));
        // For Audio553962, substring(5) drops the five letters of Audio, so the folder is
        // Audio553962/playlist_996974_841869_553962.
        String folder = screen + "/playlist_996974_841869_" + screen.substring(5);
        for (int i = 0; i < files.length; i++) {
            if ("ASSET".equals(types[i])) {
                try (AssetFileDescriptor fd = this.app.getAssets().openFd(folder + "/" + files[i])) {
                    // Registered under the asset's descriptor and offset, using the same transform
                    // as the player, so that the app finds these tags for this asset.
                    register(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                            read(this.app.getAssets().open(folder + "/" + files[i])));
                }
            } else if ("LIVE_STREAM".equals(types[i])) {
                // A duration of -1 registers the stream with no fixed length.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(-1, 0));
            } else if ("PODCAST_FEED".equals(types[i])) {
                // The feed is fetched from the stub server, and each episode URL found in it is
                // registered as a remote file.
                Matcher episode = ENCLOSURE.matcher(new String(read(new URL(files[i]).openStream()), StandardCharsets.UTF_8));
                while (episode.find()) {
                    registerRemote(episode.group(1));
                }
            } else {
                registerRemote(files[i]);
            }
        }
    }

    /** A remote file plays from its URL or, once downloaded, from its copy in the cache folder. */
    private static void registerRemote(String url) throws IOException {
        // Downloads the file's bytes once and registers them under both the URL and the cache path
        // the app uses once the file has been downloaded.
        byte[] b = read(new URL(url).openStream());
        register(DataSource.toDataSource(url), b);
        register(DataSource.toDataSource(AudioCacheMap.EMPTY.createPath(url)), b);
    }

    /** Registers a file's ID3v2.3 text tags and its length (TLEN) as the device would read them. */
    private static void register(DataSource source, byte[] b) {
        int duration = 0;
        // The tag size is a syncsafe integer of four 7-bit bytes after the 10-byte header; bytes
        // 0,0,2,1 give 2<<7 | 1 = 257, so frames end at 267.
        int end = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | b[9] & 0x7f);
        // Stops at padding, which is a zero byte where a frame id would start, or when a whole
        // 10-byte frame header no longer fits.
        for (int p = 10; p + 10 <= end && b[p] != 0; ) {
            // ID3v2.3 frame sizes are plain big-endian 32-bit values, not syncsafe, and do not
            // include the 10-byte frame header.
            int size = (b[p + 4] & 0xff) << 24 | (b[p + 5] & 0xff) << 16 | (b[p + 6] & 0xff) << 8 | b[p + 7] & 0xff;
            Integer key = TAGS.get(new String(b, p, 4, StandardCharsets.ISO_8859_1));
            if (key != null) {
                // The first byte of a text frame selects its encoding: 0 is ISO-8859-1, 1 is
                // UTF-16 with a byte-order mark, and any other value is treated as UTF-8.
                Charset charset = b[p + 10] == 0 ? StandardCharsets.ISO_8859_1 : b[p + 10] == 1 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8;
                // Skips the encoding byte, so the text is size-1 bytes long; NUL terminators and
                // surrounding spaces are removed.
                String value = new String(b, p + 11, size - 1, charset).replace("\0", "").trim();
                ShadowMediaMetadataRetriever.addMetadata(source, key, value);
                if (key == MediaMetadataRetriever.METADATA_KEY_DURATION) {
                    duration = Integer.parseInt(value);
                }
            }
            p += 10 + size;
        }
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    private static byte[] read(InputStream in) throws IOException {
        // Closes the stream even if a read fails, so callers can pass freshly opened streams.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The row at position as the screen draws it, scrolled into view. */
    static View row(Activity screen, int position) {
        // The RecyclerView only binds rows that are laid out, so the row is scrolled into view and
        // the window laid out before its holder is looked up.
        list(screen).scrollToPosition(position);
        layout(screen);
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lays the screen's window out at the size of the display. */
    static View layout(Activity screen) {
        View root = screen.getWindow().getDecorView();
        DisplayMetrics display = screen.getResources().getDisplayMetrics();
        // EXACTLY specs force the decor view to the display size, since in tests nothing else
        // measures the window.
        root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, display.widthPixels, display.heightPixels);
        return root;
    }

    /** Long-presses the row and picks the context-menu entry with the given title. */
    static void contextItem(Activity screen, int position, String title) {
        // performLongClick returns false when nothing handles the long press, meaning the row has
        // no context menu.
        if (!row(screen, position).performLongClick()) {
            throw new AssertionError("no context menu on row " + position);
        }
        // The context menu shows as a platform AlertDialog whose list entries are the menu items.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by title text, so a title missing from the menu ends in the
            // AssertionError below.
            if (title.equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no entry " + title + " on row " + position);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The rows' titles. */
    static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        // Calls row for each position, so rows outside the screen are scrolled in and bound before
        // their titles are read.
        for (int i = 0; i < list(screen).getAdapter().getItemCount(); i++) {
            titles.add(text(row(screen, i), R.id.row_title));
        }
        return titles;
    }

    /** What the screen shows: its title, its rows and the now-playing text. */
    static String describe(Activity screen) {
        StringBuilder sb = new StringBuilder(screen.getTitle()).append('\n');
        for (int i = 0; i < list(screen).getAdapter().getItemCount(); i++) {
            View row = row(screen, i);
            // Each row prints as its 1-based number, padded to two places, then title, description
            // and cache state, for example " 1. Track One | ... | ...".
            sb.append(String.format("%2d. %s | %s | %s%n", i + 1, text(row, R.id.row_title),
                    text(row, R.id.row_description), text(row, R.id.row_cache_state)));
        }
        return sb.append("Now playing: ").append(text(screen.getWindow().getDecorView(), R.id.track_title)).toString();
    }
}
