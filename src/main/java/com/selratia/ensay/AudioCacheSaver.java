/*
 * Each request runs on the IntentService worker thread, one after another, and the service stops
 * itself once the queue is empty. The foreground notification is posted in onCreate, before the
 * first request, because a service started with startForegroundService must do that promptly.
 */
package com.selratia.ensay;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files folder, then reports SAVED or ERROR with FILENAME. It is started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    /** Notification ids are the app's, not the service's: 1 is AudioService's, 2 AudioCacheUpdater's. */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String filename = intent.getStringExtra("com.selratia.ensay.extra.FILENAME");
        // Unlike AudioCacheLoader's reply, this one carries only FILENAME, not the request's other
        // extras.
        Intent result = new Intent("com.selratia.ensay.AudioCacheSaver.broadcast.SAVED");
        result.putExtra("com.selratia.ensay.extra.FILENAME", filename);
        try {
            // The whole registered map is written, replacing the file's previous contents.
            AudioCacheService.getCacheMap(filename).write(getFileStreamPath(filename));
        } catch (IOException e) {
            // Only an IOException turns the reply into ERROR; FILENAME is kept either way.
            result.setAction("com.selratia.ensay.AudioCacheSaver.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
