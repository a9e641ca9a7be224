/*
 * Holds one URL's cache state as plain mutable fields, starting at status NONE, progress 0, an
 * empty local path and not downloaded.
 */
package com.velvibex.jekafo.mali;

/** What the audio cache knows of one URL. */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public String localPath = "";
    public boolean downloaded;

    /** An item the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
