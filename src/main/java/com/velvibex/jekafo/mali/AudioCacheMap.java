/*
 * Keeps per-URL CacheItems in a LinkedHashMap, so entries iterate in the order their keys were
 * first written. Writers go through item(), which creates an entry on demand; readers go through
 * getItem(), which never inserts and falls back to CacheItem.empty(). The JSON built by toJson
 * serves both as the parcel form and as the file that AudioCacheSaver writes and AudioCacheLoader
 * reads back through fromJson.
 */
package com.velvibex.jekafo.mali;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache held in memory, written to files as JSON. Downloads go to the "audio" folder
 * under java.io.tmpdir, which Android points at the app's cache folder. Every status change
 * reaches the listener, which is not carried across a parcel.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheStatusListener listener;

    /**
     * Any setter called with an unknown key therefore adds a default CacheItem, and hasItem
     * reports it from then on.
     */
    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // The fallback is not stored, so hasItem stays false for the key.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        // Built anew on every call rather than stored.
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public void setListener(final CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(final String key, final int progress) {
        item(key).progress = progress;
    }

    @Override
    public void setProgressStatus(final String key, final int progress, final CacheItem.CacheStatus status) {
        // Progress is stored first, so a listener reacting to the status change already reads the
        // new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    @Override
    public void setStatus(final String key, final CacheItem.CacheStatus status) {
        item(key).status = status;
        // Only status changes notify; updates to progress, path and the downloaded flag are
        // silent.
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    @Override
    public void setLocalPath(final String key, final String localPath) {
        item(key).localPath = localPath;
    }

    @Override
    public void setDownloaded(final String key, final boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(final String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(final String key) {
        final CacheItem item = items.get(key);
        // Needs an existing entry, downloaded true and a non-empty path; an entry created by
        // setProgress alone is not cached.
        return item != null && item.downloaded && item.localPath.length() > 0;
    }

    @Override
    public CacheItem.CacheStatus getStatus(final String key) {
        return getItem(key).status;
    }

    @Override
    public String getLocalPath(final String key) {
        return getItem(key).localPath;
    }

    @Override
    public String getFileName(final String key) {
        return new File(getLocalPath(key)).getName();
    }

    @Override
    public String generatePath(final String key) {
        // Keeps the text after the last '/', or the whole key when there is none, and turns each
        // character other than a letter, digit, '.', '_' or '-' into '_'. For example, a key
        // ending in "/my song.mp3" gives "my_song.mp3". The hex form of the key's hashCode (eight
        // digits, "ffffffff" for -1) goes in front, so two URLs ending in the same name usually
        // get different files.
        final String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirPath(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    String toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("progress", item.progress)
                    .put("localPath", item.localPath).put("downloaded", item.downloaded));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(final String text) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap();
        final JSONObject json = new JSONObject(text);
        for (final Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            // Every field is required. A missing one makes getJSONObject, getString, getInt or
            // getBoolean throw JSONException, and an unknown status name makes valueOf throw
            // IllegalArgumentException.
            final JSONObject entry = json.getJSONObject(key);
            final CacheItem item = map.item(key);
            item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            item.localPath = entry.getString("localPath");
            item.downloaded = entry.getBoolean("downloaded");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        try {
            // The JSONException is wrapped in an unchecked exception because writeToParcel cannot
            // declare it.
            out.writeString(toJson());
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            try {
                return fromJson(in.readString());
            } catch (final JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
