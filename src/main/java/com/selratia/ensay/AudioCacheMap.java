/*
 * Keeps the cache index as a ConcurrentHashMap from key to CacheItem. Lookups never add entries,
 * while setters go through addItem, which creates one on demand. write and read store the whole
 * map as tab-separated lines. merge folds another map in and removes a replaced entry's file when
 * the new entry names a different file. Entries keep bare file names, which are joined with the
 * static directory when a path is asked for.
 */
package com.selratia.ensay;

import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache index: one CacheItem per track URI (the key). Status changes are reported to
 * statusListener. The downloaded files lie in one folder, and each entry holds its file's name.
 */
public class AudioCacheMap {

    /**
     * Told by merge after it tries to delete a replaced entry's file. It receives the key, the
     * full path and whether File.delete succeeded.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /** A map that holds nothing, shared by all holders. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The folder of the downloaded files; AudioCacheService sets it when it is created. */
    static String directory;

    DeleteListener deleteListener;
    StatusListener statusListener;

    /**
     * ConcurrentHashMap lets write iterate while other threads change entries, without a
     * ConcurrentModificationException. A null key throws.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String key) {
        return this.items.containsKey(key);
    }

    /** The entry for key, or an empty item (not added) when there is none. */
    public CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Setters that must record something use this; getItem never adds an entry.
     */
    private CacheItem addItem(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(key, item);
        }
        return item;
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * The entry is updated before the listener is told, so a listener that calls getStatus sees
     * the new state.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        addItem(key).state = status;
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        addItem(key).downloaded = downloaded;
    }

    /** Only an entry has a resume position; a key without one is left out. */
    public void setProgress(String key, int progress) {
        CacheItem item = this.items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /** True when the entry's file was downloaded; whether it is still there is the caller's check. */
    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /** The full path of the entry's file, or "" when it has none. */
    public String getPath(String key) {
        // Example: directory /d and fileName ab.mp3 give /d/ab.mp3.
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    /** Records the file of the entry; only its name is kept, as it lies in the cache folder. */
    public void setPath(String key, String path) {
        // Example: /d/ab.mp3 is stored as ab.mp3. Any folder part is dropped, even one other than
        // directory.
        addItem(key).fileName = new File(path).getName();
    }

    /** A path in the cache folder named after the URI: the hex of its hash and its extension. */
    public String createPath(String uri) {
        // toHexString writes a negative hash as eight hex digits in two's complement, so the name
        // has no minus sign. A URI with no extension that MimeTypeMap can find gets the bare hex
        // name.
        String name = Integer.toHexString(uri.hashCode());
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension.length() > 0) {
            name += "." + extension;
        }
        return new File(directory, name).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Adds other's entries; they replace this map's entries for the same keys. When the new entry
     * names another file, the replaced entry's downloaded file belongs to no entry and is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // put returns the replaced entry. A key new to this map gives null, and then no file
            // is touched.
            CacheItem old = this.items.put(entry.getKey(), entry.getValue());
            String fileName = entry.getValue().fileName;
            // Example: the old entry was downloaded as ab.mp3 and the new entry names cd.mp3, so
            // ab.mp3 is removed. The file is kept when the names match, when either name is empty,
            // or when the old entry was not downloaded.
            if (old != null && old.downloaded && old.fileName.length() > 0
                    && fileName.length() > 0 && !old.fileName.equals(fileName)) {
                File file = new File(directory, old.fileName);
                // Nothing is deleted when no deleteListener is set.
                if (file.exists() && this.deleteListener != null) {
                    this.deleteListener.onDeleted(entry.getKey(), file.getPath(), file.delete());
                }
            }
        }
    }

    /** One line per entry: key, state, downloaded, progress and file name, separated by tabs. */
    void write(File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.downloaded + "\t"
                        + item.progress + "\t" + item.fileName + "\n");
            }
        }
    }

    void read(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields. An entry with no file name ends in a
                // tab and still gives five fields, the last one empty.
                String[] fields = line.split("\t", -1);
                CacheItem item = CacheItem.empty();
                // An unknown state, a bad number or a short line throws a RuntimeException and
                // ends the read. Entries from earlier lines stay in the map.
                item.state = CacheItem.CacheState.valueOf(fields[1]);
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.fileName = fields[4];
                // An entry from the file replaces one with the same key; other existing entries
                // stay.
                this.items.put(fields[0], item);
            }
        }
    }
}
