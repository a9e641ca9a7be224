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
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor fd = files[0]) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return StreamInfoTask.readTags(retriever);
        } catch (final IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (final IOException e) {
                // nothing left to release
            }
        }
    }
}
