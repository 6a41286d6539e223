/*
 * Holds one screen's track list and a cursor into it, plus two helpers that produce Playlists.
 * PlaylistExpander builds one from resource string arrays, fetching podcast RSS feeds into episode
 * items. PlaylistLoader saves a Playlist to a private JSON file and reads it back. next, previous
 * and shuffle move currentIndex. Every lookup by index returns null outside the list, so -1 means
 * no current track. The loader and expander expose their progress through volatile flags that
 * other threads poll.
 */
package com.selratia.ensay;

import android.content.Context;
import android.content.res.Resources;
import android.util.JsonReader;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * The tracks of one screen, with the current index and the play modes. Assets are found under
 * folder in the app's assets.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public List<AudioItem> tracks = new ArrayList<AudioItem>();
    /** Metadata the PlaylistManagers copy into their expanders; nothing fills them yet. */
    public String title, description, author, category, copyright, artworkUrl, imageUrl, imagePath, basePath, filePath, rootFolder, sortOrder, source, version, searchUrl, searchFilter, searchQuery, searchOptions, mediaSequence, targetDuration, encryptionAllowed, files, titles, descriptions, trackTypes;
    /**
     * setCurrentIndex does no range check, so any value may be stored. getCurrentItem then returns
     * null for it.
     */
    private int currentIndex = -1;

    /** A hook the screens call before comparing playlists; there is nothing to check. */
    static void validate() {
    }

    /** True when an entry needs work off the main thread: a podcast feed to fetch. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // The loop stops at the shorter array. An unknown type name makes valueOf throw
        // IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PODCAST_FEED) return true;
        }
        return false;
    }

    public int size() {
        return this.tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.tracks.size();
    }

    public AudioItem getItem(int index) {
        return this.isValidIndex(index) ? this.tracks.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = this.getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public int indexOf(AudioItem item) {
        // Tracks are identified by uri alone. With duplicate uris the first match wins, and a null
        // uri never matches.
        return item != null ? this.indexOfUri(item.uri) : -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < this.tracks.size(); i++) {
            if (uri != null && uri.equals(this.tracks.get(i).uri)) return i;
        }
        return -1;
    }

    /** Steps back, from the first track to the last. */
    public void previous() {
        if (this.tracks.isEmpty()) return;
        // With 3 tracks, index 0 (or -1) goes to 2, and index 2 goes to 1.
        this.currentIndex = this.currentIndex > 0 ? this.currentIndex - 1 : this.tracks.size() - 1;
    }

    /**
     * Steps on. A completed track repeats under ONE_TRACK; after the last track the list starts
     * again, except when a track completed with repeat OFF: then there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (this.tracks.isEmpty()) return false;
        // Under ONE_TRACK, a completion leaves the index unchanged and returns true, so the same
        // track plays again. A MANUAL advance ignores ONE_TRACK.
        if (reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK && this.isValidIndex(this.currentIndex)) return true;
        // From -1 this moves to the first track.
        if (this.currentIndex + 1 < this.tracks.size()) {
            this.currentIndex++;
            return true;
        }
        // With 3 tracks at index 2, a COMPLETED advance under OFF returns false and the index
        // stays 2. ALL_TRACKS, ONE_TRACK with no valid current track, or a MANUAL advance wrap to
        // 0.
        if (reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.OFF) return false;
        this.currentIndex = 0;
        return true;
    }

    /** Reorders the tracks; the current track stays current. */
    public void shuffle() {
        // The current item is taken before the reorder and located again afterwards. With no valid
        // current track the index is left unchanged.
        AudioItem current = this.getCurrentItem();
        Collections.shuffle(this.tracks);
        if (current != null) this.currentIndex = this.tracks.indexOf(current);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Sameness rests on id only. A playlist with a null id is never the same as any playlist,
        // itself included.
        return other != null && this.id != null && this.id.equals(other.id);
    }

    public boolean matches(Object other) {
        // Reference identity only.
        return this == other;
    }

    public boolean hasSameTracks(Playlist other) {
        // Order matters: tracks are compared pairwise by position with AudioItem.matches.
        if (other == null || other.size() != this.size()) return false;
        for (int i = 0; i < this.tracks.size(); i++) {
            if (!this.tracks.get(i).matches(other.tracks.get(i))) return false;
        }
        return true;
    }

    /**
     * Reads and writes a playlist file in the app's files dir: a JSON object whose first member,
     * the header, is the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoadMode { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a thread polling isLoading, hasFailed and the others sees changes made by
         * the thread doing the I/O.
         */
        public volatile LoadMode loadMode;
        /** When the file was saved, in epoch milliseconds; set by open. */
        public long timestamp;
        private final Playlist playlist;
        private String filename;

        public PlaylistLoader() {
            this.playlist = null;
            // A loader made without a playlist is for reading, and one made with a playlist (next
            // constructor) is for saving.
            this.loadMode = LoadMode.LOADING;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            this.loadMode = LoadMode.SAVING;
        }

        /** Reads the header only. A missing file throws FileNotFoundException. */
        public void open(Context context, String filename) throws IOException {
            // Remembered for readPlaylist, so open must come first.
            this.filename = filename;
            JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                reader.beginObject();
                // Only the first member is checked. Any other first member sets FAILED without
                // throwing, and a non-numeric timestamp makes nextLong throw. On success loadMode
                // stays LOADING until readPlaylist.
                if (reader.hasNext() && "timestamp".equals(reader.nextName())) {
                    this.timestamp = reader.nextLong();
                } else {
                    this.loadMode = LoadMode.FAILED;
                }
            } finally {
                reader.close();
            }
        }

        /** Reads the whole file named by open. */
        public Playlist readPlaylist(Context context) throws IOException {
            InputStream in = context.openFileInput(this.filename);
            try {
                // The \A delimiter makes the whole stream a single token, so the full file becomes
                // one string.
                JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                Playlist result = new Playlist();
                // save's put of a null value drops the key (org.json), so a null field comes back
                // as null through optString's fallback.
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                // A missing "tracks" array throws JSONException, which leaves as IOException.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("title", null), t.optString("description", null), t.optString("uri", null), AudioItem.TrackType.valueOf(t.getString("type")));
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    result.tracks.add(item);
                }
                // Set only after every track parsed.
                this.loadMode = LoadMode.DONE;
                return result;
            } catch (JSONException ex) {
                throw new IOException(ex);
            } finally {
                in.close();
            }
        }

        public void save(Context context, String filename) throws IOException {
            try {
                // Android's JSONObject keeps insertion order, so "timestamp" is written as the
                // first member, as open requires.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", this.playlist.id).put("name", this.playlist.name).put("folder", this.playlist.folder);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : this.playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description).put("uri", item.uri).put("album", item.album).put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                this.loadMode = LoadMode.DONE;
            } catch (JSONException ex) {
                throw new IOException(ex);
            }
        }

        public boolean isCancelled() {
            return this.loadMode == LoadMode.CANCELLED;
        }

        public boolean hasFailed() {
            return this.loadMode == LoadMode.FAILED;
        }

        public boolean isLoading() {
            return this.loadMode == LoadMode.LOADING;
        }

        public boolean isSaving() {
            return this.loadMode == LoadMode.SAVING;
        }
    }

    /**
     * Makes a Playlist from the four parallel string arrays of a screen (same index, one track).
     * expand turns each podcast feed into its episodes; after a failure build returns null.
     */
    public static class PlaylistExpander {
        /** The screen's class name. */
        public String id;
        /** The asset folder of the screen, which also names the playlist. */
        public String name;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> tracks = new ArrayList<AudioItem>();
        /** Metadata the PlaylistManagers copy from the source playlist. */
        public String folder, title, description, author, category, copyright, artworkUrl, imageUrl, imagePath, basePath, filePath, rootFolder, sortOrder, source, version, searchUrl, searchFilter, searchQuery, searchOptions, mediaSequence, targetDuration, encryptionAllowed, files, titles, descriptions, trackTypes;
        /**
         * started becomes true once expand begins, and running is true only while it runs.
         * cancelled may be set from any thread, and failed records an exception in expand.
         */
        private volatile boolean started, running, cancelled, failed;

        public PlaylistExpander(Context context) {
            // The playlist id becomes the context's class name, and the name is left null.
            this(context.getClass().getName(), null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks as they stand in the arrays, with no fetching. */
        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            String[] f = res.getStringArray(files);
            String[] t = res.getStringArray(titles);
            String[] d = res.getStringArray(descriptions);
            String[] tt = res.getStringArray(types);
            // Counts by the files array, so the other three arrays must be at least as long.
            for (int i = 0; i < f.length; i++) {
                this.tracks.add(new AudioItem(t[i], d[i], f[i], AudioItem.TrackType.valueOf(tt[i])));
            }
            return this;
        }

        /** Adds the tracks, fetching each podcast feed for its episodes. Runs on a worker thread. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.started = true;
            this.running = true;
            // Works on a copy that starts with the tracks already added. this.tracks is replaced
            // only when the loop ends without an exception, so a failure leaves it as it was.
            List<AudioItem> result = new ArrayList<AudioItem>(this.tracks);
            try {
                // Cancellation is checked between entries and, inside fetchEpisodes, between
                // parser events. A cancelled run still stores its partial list, but build then
                // returns null.
                for (int i = 0; i < files.length && !this.cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.PODCAST_FEED) {
                        this.fetchEpisodes(files[i], result);
                    } else {
                        result.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
                this.tracks = result;
            } catch (IOException | XmlPullParserException | IllegalArgumentException ex) {
                ex.printStackTrace();
                this.failed = true;
            } finally {
                this.running = false;
            }
            return this;
        }

        /** Adds one REMOTE_FILE item per <item> of the RSS feed, from its enclosure url. */
        private void fetchEpisodes(String feedUrl, List<AudioItem> result) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // Any status other than 200 fails the whole expansion through expand's catch.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException(feedUrl + ": HTTP " + connection.getResponseCode());
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML itself.
                parser.setInput(connection.getInputStream(), null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !this.cancelled; event = parser.next()) {
                    // getName is null for text events, and the literal-first equals calls tolerate
                    // that.
                    String tag = parser.getName();
                    // title, description and enclosure are read only while an item is open.
                    // Channel-level titles, before or after the items, are therefore skipped.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE_FILE);
                    } else if (event == XmlPullParser.START_TAG && episode != null && "title".equals(tag)) {
                        episode.title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && episode != null && "description".equals(tag)) {
                        episode.description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && episode != null && "enclosure".equals(tag)) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // An item without an enclosure url is dropped.
                        if (episode != null && episode.uri != null) result.add(episode);
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public Playlist build() {
            // Returns null after a failure or cancel even if some tracks were gathered.
            if (this.failed || this.cancelled) return null;
            Playlist result = new Playlist();
            result.id = this.id;
            result.name = this.name;
            // The folder takes the expander's name, so assets are looked up under the screen's
            // folder.
            result.folder = this.name;
            result.shuffleMode = this.shuffleMode;
            result.repeatMode = this.repeatMode;
            result.tracks.addAll(this.tracks);
            return result;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public boolean isRunning() {
            return this.running;
        }

        /** Made but not yet expanding. */
        public boolean isPending() {
            return !this.started;
        }
    }
}
