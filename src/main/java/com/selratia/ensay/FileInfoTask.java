/*
 * Opens the path or URL with MediaMetadataRetriever in doInBackground, builds a TrackInfo from it
 * with TrackInfo.from, and hands the result to the listener in onPostExecute.
 */
package com.selratia.ensay;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track file. Executed with a local path or a remote file's URL.
 */
public class FileInfoTask extends ProgressTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A remote file needs the call that takes request headers.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Release runs whether or not reading succeeded, so the retriever is freed on both
                // paths.
                retriever.release();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        this.listener.onTrackInfo(info);
    }
}
