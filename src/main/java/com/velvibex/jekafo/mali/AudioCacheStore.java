/*
 * Contract that AudioCacheMap fulfils. Setters keyed by URL change one field of an entry, getters
 * read it back, and setListener registers a callback that is told about status changes.
 */
package com.velvibex.jekafo.mali;

/** The audio cache: per URL, a CacheItem with its status, progress, local path and downloaded flag. */
public interface AudioCacheStore {

    /**
     * AudioCacheMap calls it from setStatus, passing the entry's key as file.
     */
    interface CacheStatusListener {
        void onStatusChanged(String file, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String key);

    String getCacheDirPath();

    void setListener(CacheStatusListener listener);

    void setProgress(String key, int progress);

    void setProgressStatus(String key, int progress, CacheItem.CacheStatus status);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setLocalPath(String key, String localPath);

    void setDownloaded(String key, boolean downloaded);

    boolean hasItem(String key);

    /** Downloaded, with a stored path. */
    boolean isCached(String key);

    CacheItem.CacheStatus getStatus(String key);

    String getLocalPath(String key);

    String getFileName(String key);

    /** A new path for the URL's download inside the cache folder. */
    String generatePath(String key);
}
