/*
 * Opens the first URL with MediaMetadataRetriever and turns its tags into one IcecastMetadata
 * line, or into null.
 */
package com.velvibex.jekafo.mali;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL. */
public class StreamInfoTask extends MetadataTask<String> {

    public StreamInfoTask(final HtmlMetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    protected IcecastMetadata doInBackground(final String... urls) {
        // try-with-resources closes the retriever, and close can throw IOException; that, or any
        // runtime failure from an unreachable or unreadable source, gives null.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // Only urls[0] is read, and the empty header map adds no request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (final IOException | RuntimeException e) {
            return null;
        }
    }

    /** The artist, title, album and year tags that are set, joined by " - "; null when none is. */
    static IcecastMetadata readTags(final MediaMetadataRetriever retriever) {
        final StringBuilder tags = new StringBuilder();
        for (final int key : new int[]{MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR}) {
            final String value = retriever.extractMetadata(key);
            if (value != null && value.length() > 0) {
                // The separator goes only between values. For example, artist "A", no title, album
                // "B" and an empty year give "A - B".
                tags.append(tags.length() > 0 ? " - " : "").append(value);
            }
        }
        return tags.length() > 0 ? new IcecastMetadata(tags.toString()) : null;
    }
}
