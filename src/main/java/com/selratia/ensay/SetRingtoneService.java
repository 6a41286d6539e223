/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent chooses the audio
 * source, and store registers a media-store row and copies the bytes into it. The returned content
 * uri then becomes the default sound of the requested type. Whatever the outcome, exactly one
 * local broadcast follows, RINGTONE_SET or ERROR, with no extras.
 */
package com.selratia.ensay;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's audio to the public ringtone, notification or alarm folder, registers it with
 * the media store and makes it the default sound of that type. The screens have already refused
 * live streams and checked storage and write-settings permissions.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.selratia.ensay.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.selratia.ensay.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.selratia.ensay.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.selratia.ensay.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.selratia.ensay.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    /**
     * RINGTONE_TYPE is a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER);
        // Without the extra, the type falls back to ringtone.
        final int type = intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = SetRingtoneService.BROADCAST_RINGTONE_SET;
        try {
            // An asset is read from folder + "/" + uri (the uri alone without a folder), a
            // downloaded track from its cached file, anything else from its URL.
            final String cachedPath = AudioService.getCachedPath(item);
            final InputStream in = item.isAsset()
                    ? this.getAssets().open(folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri)
                    : cachedPath != null ? new FileInputStream(cachedPath) : new URL(item.uri).openStream();
            final Uri uri;
            try {
                // The input is closed in the finally whether or not store succeeds.
                uri = this.store(in, item, type);
            } finally {
                in.close();
            }
            // A missing write-settings permission throws SecurityException here, which turns the
            // broadcast into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (final IOException | SecurityException e) {
            action = SetRingtoneService.BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Registers the copy, under the source's file name, and writes it. From Android Q on the media
     * store places the file in the type's folder; before, the file is written there by path.
     */
    private Uri store(final InputStream in, final AudioItem item, final int type) throws IOException {
        // Only 2 and 4 get their own folder, and every other type, 1 included, goes to Ringtones.
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy is named after the last path segment: "sounds/bell.mp3" gives "bell.mp3".
        final String name = new File(item.uri).getName();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For types 1, 2 and 4, exactly one of the three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The return value is not checked, and an existing folder is fine.
            dir.mkdirs();
            file = new File(dir, name);
            // Before Q, the DATA column tells the media store where the file is.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        final ContentResolver resolver = this.getContentResolver();
        final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null uri means nothing was registered, and the IOException turns the broadcast into
        // ERROR.
        if (uri == null) {
            throw new IOException("Not registered: " + name);
        }
        // Before Q the bytes go straight to the file path. From Q on they go through the resolver
        // into the row just inserted.
        final OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri);
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
        return uri;
    }
}
