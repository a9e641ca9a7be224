/*
 * Downloads queued requests one at a time on the IntentService worker, copying FROM_URI to TO_PATH
 * and announcing each stage with a broadcast whose action is the BROADCAST prefix plus the stage
 * name. A cancel acts in two places: onStartCommand runs on the main thread as soon as an intent
 * arrives and marks the URI in the shared cancelled set, and the copy loop on the worker checks
 * and consumes that mark before each write. Cancel intents themselves still reach onHandleIntent
 * later and are dropped there.
 */
package com.velvibex.jekafo.mali;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. A response whose type is in UNACCEPTABLE_MIME_TYPES is refused. The CANCEL
 * action stops the download of its FROM_URI at once.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.velvibex.jekafo.mali.extra.";
    private static final String BROADCAST = "com.velvibex.jekafo.mali.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.velvibex.jekafo.mali.FileDownloader.action.CANCEL";

    /**
     * Written by the main thread and read by the worker, hence the synchronized set.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs before the intent is queued behind the current download, so a cancel can stop
        // a copy already in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A cancel recorded before this download begins is discarded here, so only a cancel that
        // arrives during the copy stops it.
        cancelled.remove(fromUri);
        final File target = new File(toPath);
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                final String type = connection.getContentType();
                final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared, so "audio/mpeg;
                // charset=x" is checked as "audio/mpeg". The thrown IOException ends in the ERROR
                // broadcast carrying its message.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                    throw new IOException(getString(R.string.error_unacceptable_type, type));
                }
                sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra(EXTRA + "TO_PATH", toPath));
                // The result of mkdirs is not checked; if the folder still cannot be made,
                // FileOutputStream throws an IOException that leads to ERROR.
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        // remove both tests and consumes the mark, so one cancel stops one
                        // download. The stream is closed before the partial file is deleted, and
                        // the return skips DOWNLOADED while the finally block still disconnects.
                        if (cancelled.remove(fromUri)) {
                            out.close();
                            target.delete();
                            sendBroadcast(broadcast("CANCELLED", fromUri));
                            return;
                        }
                        out.write(buffer, 0, count);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Reached only once the stream is exhausted; AUTOPLAY is copied from the request and
            // defaults to false.
            sendBroadcast(broadcast("DOWNLOADED", fromUri).putExtra(EXTRA + "TO_PATH", toPath)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
        } catch (final IOException e) {
            // Deletes any partial file, so a failed download leaves nothing at TO_PATH.
            target.delete();
            sendBroadcast(broadcast("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    /**
     * Every broadcast carries FROM_URI and the default category, so a receiver can tell which
     * download it concerns.
     */
    private Intent broadcast(final String name, final String fromUri) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", fromUri);
    }
}
