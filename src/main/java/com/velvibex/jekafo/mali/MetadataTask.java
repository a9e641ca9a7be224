/*
 * Subclasses do their reading in doInBackground and return IcecastMetadata; onPostExecute then
 * passes it, null included, to the listener on the main thread.
 */
package com.velvibex.jekafo.mali;

import android.os.AsyncTask;

/**
 * Reads a track's metadata off the main thread and hands it to the listener on the main thread.
 * A cancelled task delivers nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, IcecastMetadata> {

    /**
     * Package-private, so subclasses can also call onError on it.
     */
    final HtmlMetadataTask.Listener listener;

    MetadataTask(final HtmlMetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(final IcecastMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
