/*
 * IntentService that turns a FILENAME extra into a broadcast. The file is read whole into memory,
 * decoded as UTF-8 and parsed by AudioCacheMap.fromJson. The reply carries FILENAME back so
 * receivers can match it to their request, and on LOADED it also carries AUDIO_CACHE.
 */
package com.velvibex.jekafo.mali;

import android.app.IntentService;
import android.content.Intent;
import android.os.FileUtils;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map from the app's private file FILENAME and reports LOADED with it, or ERROR. A file
 * not written yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.velvibex.jekafo.mali.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String file = intent.getStringExtra(EXTRA + "FILENAME");
        final Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", file);
        try (FileInputStream in = openFileInput(file)) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileUtils.copy(in, bytes);
            result.putExtra(EXTRA + "AUDIO_CACHE", AudioCacheMap.fromJson(bytes.toString("UTF-8")));
        } catch (final FileNotFoundException e) {
            result.putExtra(EXTRA + "AUDIO_CACHE", new AudioCacheMap());
        } catch (final IOException | JSONException | RuntimeException e) {
            sendBroadcast(result.setAction("com.velvibex.jekafo.mali.AudioCacheLoader.broadcast.ERROR"));
            return;
        }
        sendBroadcast(result.setAction("com.velvibex.jekafo.mali.AudioCacheLoader.broadcast.LOADED"));
    }
}
