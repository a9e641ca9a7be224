/*
 * Fetches /7.html from the stream URL's host on a background thread, strips the HTML tags and
 * splits the text into seven comma-separated fields, the last of which is the title. Any I/O or
 * parse failure stores the URL in failedUrl and returns null. onPostExecute then runs on the main
 * thread, calls onError first and lets the base class pass the result, null included, to
 * onMetadata.
 */
package com.velvibex.jekafo.mali;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's SHOUTcast status line, /7.html on the stream's host: current listeners,
 * status, peak, max, unique listeners, bitrate and song title. A page that cannot be read is
 * reported through onError with the stream URL, then delivered as null.
 */
public class HtmlMetadataTask extends MetadataTask<String> {

    /** Code for a status page that cannot be read. */
    static final int ERROR_UNREADABLE = -1;

    public interface Listener {
        void onMetadata(IcecastMetadata metadata);

        default void onError(String url, int code) {
        }
    }

    private String failedUrl;

    public HtmlMetadataTask(final Listener listener) {
        super(listener);
    }

    @Override
    protected IcecastMetadata doInBackground(final String... urls) {
        try {
            final URL stream = new URL(urls[0]);
            // An absolute path replaces the stream URL's path but keeps its scheme, host and port.
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // SHOUTcast serves the status line to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Bounds the connect and each read to 5 s, so a silent server ends in the error path
            // instead of stalling the task.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            final StringBuilder page = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),
                    StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator between them.
                    page.append(line);
                }
            } finally {
                connection.disconnect();
            }
            // The limit of 7 keeps commas inside the title: "5,1,9,100,4,128,A, B" gives fields[6]
            // = "A, B" and bitrate 128.
            final String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            final IcecastMetadata metadata = new IcecastMetadata(fields[6]);
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (final IOException | RuntimeException e) {
            failedUrl = urls[0];
            return null;
        }
    }

    @Override
    protected void onPostExecute(final IcecastMetadata metadata) {
        // failedUrl is set on the worker and read here after AsyncTask has handed the result over
        // to the main thread.
        if (failedUrl != null) {
            listener.onError(failedUrl, ERROR_UNREADABLE);
        }
        super.onPostExecute(metadata);
    }
}
