/*
 * Parcelable track record with public mutable fields. The constructor fills url, title,
 * description and streamType, and album, artist and year are set afterwards. StreamType decides
 * how a track is handled: isLocalAsset() is true only for LOCAL, isDownloadable() only for REMOTE
 * and isRadioStream() only for LIVE.
 */
package com.velvibex.jekafo.mali;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a file in the app's assets, a remote audio file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; each is named in lower case in the track_types arrays. */
    public enum StreamType {
        LOCAL, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, StreamType.LOCAL);

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public StreamType streamType;

    public AudioItem(final String url, final String title, final String description, final StreamType streamType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    /** The placeholder for "no item"; no real item matches it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameItem(final AudioItem first, final AudioItem second) {
        // Returns false when first is null; otherwise matches() decides.
        return first != null && first.matches(second);
    }

    public boolean matches(final AudioItem other) {
        // An item is identified by stream type, url and title; description, album, artist and year
        // are ignored. Objects.equals lets two null urls or two null titles match.
        return other != null && streamType == other.streamType && Objects.equals(url, other.url)
                && Objects.equals(title, other.title);
    }

    /** Streams show their URL beside the title. */
    public boolean isRadioStream() {
        return streamType.isLive();
    }

    public boolean isLocalAsset() {
        return streamType == StreamType.LOCAL;
    }

    public boolean isDownloadable() {
        return streamType == StreamType.REMOTE;
    }

    /** A local track's path in the assets, under its playlist's folder when it has one. */
    public String assetPath(final String folder) {
        // Folder "music" with url "a.mp3" gives "music/a.mp3"; a null or empty folder gives
        // "a.mp3".
        return (folder != null && folder.length() > 0) ? folder + "/" + url : url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The write order must match the reads in CREATOR: url, title, description, album, artist,
        // year, then the stream type by name.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(streamType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Java evaluates arguments left to right, so the first three reads land in url, title
            // and description. streamType is passed as null and filled in after album, artist and
            // year, so the reads keep the write order.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
