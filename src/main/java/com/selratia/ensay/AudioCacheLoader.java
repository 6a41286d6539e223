/*
 * Runs on the IntentService worker thread. It looks up the file in the app's files folder, reads
 * it into a new map, registers that map, then sends one local broadcast. The reply is built as
 * LOADED up front, and on failure only its action changes, so every outcome carries the same
 * extras.
 */
package com.selratia.ensay;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME (in the app's files folder), registers its map with
 * AudioCacheService.registerCacheMap under that name, then reports LOADED, FILE_NOT_FOUND or
 * ERROR. Each report carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selratia.ensay.extra.FILENAME");
        Intent result = new Intent("com.selratia.ensay.AudioCacheLoader.broadcast.LOADED").putExtras(intent);
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result.setAction("com.selratia.ensay.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } else {
            // A fresh map with no delete listener. It is registered only when read finishes
            // without an exception; a malformed line throws a RuntimeException, which counts as
            // ERROR.
            AudioCacheMap map = new AudioCacheMap(null);
            try {
                map.read(file);
                AudioCacheService.registerCacheMap(filename, map);
            } catch (IOException | RuntimeException e) {
                result.setAction("com.selratia.ensay.AudioCacheLoader.broadcast.ERROR");
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
