/*
 * Fixed cache switches: each method returns true, so cache, cleanup and queueing are always on,
 * and the private constructor allows no instances.
 */
package com.velvibex.jekafo.mali;

/** The audio cache's settings. */
final class CachePrefs {

    private CachePrefs() {
    }

    static boolean isCacheEnabled() {
        return true;
    }

    /** A downloaded mark is kept only while its file exists. */
    static boolean isCleanupEnabled() {
        return true;
    }

    /** Queued items are downloaded one after another. */
    static boolean isQueueEnabled() {
        return true;
    }
}
