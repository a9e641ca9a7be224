/*
 * Opens an asset's byte range in MediaMetadataRetriever on a worker thread. It hands the tags read
 * by StreamInfoTask.readTags to the listener through MetadataTask, and any failure delivers null.
 */
package com.velvibex.jekafo.mali;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track in the app's assets; the task closes the file descriptor. */
public class LocalInfoTask extends MetadataTask<AssetFileDescriptor> {

    public LocalInfoTask(final HtmlMetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    protected IcecastMetadata doInBackground(final AssetFileDescriptor... files) {
        // try-with-resources closes the descriptor and releases the retriever whether reading
        // succeeds or throws.
        try (AssetFileDescriptor fd = files[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The offset and length are needed because an asset descriptor can point into a larger
            // file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return StreamInfoTask.readTags(retriever);
        } catch (final IOException | RuntimeException e) {
            return null;
        }
    }
}
