/*
 * A record of stream statistics with public mutable counters and a fixed title. The HTML task
 * fills every counter, and one shared instance stands for no data.
 */
package com.velvibex.jekafo.mali;

/**
 * What a stream's SHOUTcast status line, or a track's tags, tell about it.
 */
public class IcecastMetadata {

    /**
     * Shared by every caller of empty(), so a change to its public counters is seen by all of
     * them.
     */
    private static final IcecastMetadata EMPTY = new IcecastMetadata("");

    public int currentListeners;
    /** Non-zero while the stream is up. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String streamTitle;

    IcecastMetadata(final String streamTitle) {
        this.streamTitle = streamTitle;
    }

    /** The one instance that stands for "nothing known". */
    public static IcecastMetadata empty() {
        return EMPTY;
    }

    /** The song title, or the track's tags; never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
