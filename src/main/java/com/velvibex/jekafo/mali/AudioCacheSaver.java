/*
 * IntentService that mirrors AudioCacheLoader. It takes the parcelled AudioCacheMap from
 * AUDIO_CACHE, writes its toJson text as UTF-8, and always answers with one broadcast that carries
 * FILENAME but no map.
 */
package com.velvibex.jekafo.mali;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Writes the AUDIO_CACHE map to the app's private file FILENAME, then reports SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.velvibex.jekafo.mali.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String file = intent.getStringExtra(EXTRA + "FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
        try (FileOutputStream out = openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
        } catch (final IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        sendBroadcast(new Intent("com.velvibex.jekafo.mali.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", file));
    }
}
