/*
 * Reads tags on the task's background step. MediaMetadataRetriever reads the byte range that the
 * descriptor covers inside the packaged file, the result is turned into a TrackInfo, and
 * onPostExecute hands it to the listener, which is fixed at construction.
 */
package com.selratia.ensay;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track. Executed with the asset's descriptor, which it closes.
 */
public class AssetInfoTask extends ProgressTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release runs before close. An IOException from close is swallowed, so the result
                // above is still returned.
                retriever.release();
                descriptor.close();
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
