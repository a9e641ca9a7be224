/*
 * Handles one intent per call. It builds a MediaStore audio row named after the last URL segment,
 * copies the track's bytes into it from the app assets or over the network, and makes that row the
 * default sound of the requested type. The outcome always goes out as exactly one broadcast, whose
 * action is PREFIX plus RINGTONE_SET or ERROR.
 */
package com.velvibex.jekafo.mali;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared storage folder for its sound type and makes it the default
 * sound of that type, then reports RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Namespace shared by the extra names read below and the result broadcast actions.
     */
    private static final String PREFIX = "com.velvibex.jekafo.mali.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra, the track becomes the ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            final String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            final String mimeType = URLConnection.guessContentTypeFromName(name);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Notification and alarm types go to their own standard folders; any other type value
            // lands in the ringtones folder.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert gives null when no row is created, and that ends in ERROR through the
            // IOException.
            if (uri == null) {
                throw new IOException("No media store entry for " + name);
            }
            // Both streams close before the default is changed, so the sound is fully written by
            // the time it is set.
            try (InputStream in = item.isLocalAsset() ? getAssets().open(item.assetPath(folder)) : new URL(item.url).openStream();
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                FileUtils.copy(in, out);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (final IOException | RuntimeException e) {
            // Runtime failures also end in ERROR, so the broadcast below is always sent.
            result = "ERROR";
        }
        // Receivers must match the DEFAULT category as well as the action.
        sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
