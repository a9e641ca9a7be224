/*
 * Plain mutable holder of three tag strings, each null until set.
 */
package com.velvibex.jekafo.mali;

/** A track's artist, album and year tags. */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
