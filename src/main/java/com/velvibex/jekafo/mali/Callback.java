/*
 * A single-method listener that callers implement to receive a track's tags.
 */
package com.velvibex.jekafo.mali;

/** Receives a track's tags on the main thread; null when there are none. */
interface Callback {
    void onTrackInfo(TrackInfo trackInfo);
}
