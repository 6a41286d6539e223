/*
 * Handles each request on the IntentService worker thread. It finds or builds the map, applies
 * three setters for the key, writes the whole map back and broadcasts the reply. Because requests
 * queue on that one thread, two updates from this service never interleave.
 */
package com.selratia.ensay;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records in the cache index file AUDIO_CACHE_FILENAME, one that is not in use,
 * that KEY was downloaded to PATH, and saves that file. The map registered under that name is
 * updated too, or else the file is read first. Reports SAVED or ERROR with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started with startForegroundService, so it runs
 * in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is the one AudioCacheService creates.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.app_name))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selratia.ensay.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selratia.ensay.extra.KEY");
        Intent result = new Intent("com.selratia.ensay.AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
        File file = getFileStreamPath(filename);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            // A fresh map is never registered, so the change reaches only the file. If no file
            // exists yet, the map starts empty and write creates the file.
            if (map == null) {
                map = new AudioCacheMap(null);
                if (file.exists()) {
                    map.read(file);
                }
            }
            // Example: PATH /d/ab.mp3 stores ab.mp3 for KEY. All three setters run before write,
            // so the saved line holds the file name, the downloaded flag and DOWNLOADED together.
            map.setPath(key, intent.getStringExtra("com.selratia.ensay.extra.PATH"));
            map.setDownloaded(key, true);
            // On the registered map this also tells its statusListener; a fresh map has no
            // listener.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
        } catch (IOException | RuntimeException e) {
            // The reply keeps every request extra and changes only its action.
            result.setAction("com.selratia.ensay.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
