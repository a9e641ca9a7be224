/*
 * Holds an ordered track list with a current index that starts at -1, meaning no track, and moves
 * through advance, previous and shuffle under the repeat mode. PlaylistBuilder builds a playlist
 * from parallel resource arrays and expands playlist-type entries by downloading and parsing their
 * M3U files. PlaylistLoader saves a playlist as JSON in private storage and loads it back. Both
 * helpers keep a PENDING, RUNNING, DONE state in volatile fields and check a cancel flag inside
 * their read loops, so another thread can poll their progress or stop them.
 */
package com.velvibex.jekafo.mali;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A screen's list of tracks with its current track, shuffle and repeat modes. Local tracks are
 * assets under the playlist's folder, the part of its id before the first '/'.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** A user's next, or the end of the track being played. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The track type whose file is a playlist (M3U) listing further tracks. */
    static final String PLAYLIST_TYPE = "playlist";

    public String id;
    public String title;
    /**
     * This is null when the id has no '/' after its first character.
     */
    public String folder;
    public String ownerName;
    public String description;
    public String category;
    public String language;
    public String author;
    public String coverImage;
    public String sourceType;
    public String sourceKind;
    public String sourceName;
    public String sourceUrl;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list passed in is kept, not copied; the builder hands over a fresh copy, and shuffle
     * reorders this list in place.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex stores any value unchecked, and current() then
     * returns null for one out of range.
     */
    private int currentIndex = -1;

    Playlist(final List<AudioItem> items) {
        this.items = items;
    }

    /** True when a track type names a playlist file, which has to be expanded on a worker. */
    public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
        final String[] types = context.getResources().getStringArray(typesRes);
        final String[] files = context.getResources().getStringArray(filesRes);
        // The loop stops at the end of the shorter array, so a playlist type beyond the end of the
        // files array is not counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PLAYLIST_TYPE.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Called before a playlist is compared with the service's; there is nothing to prepare. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null for an index out of range. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    public AudioItem current() {
        return getItem(currentIndex);
    }

    public String urlAt(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Returns the first item whose matches() accepts the argument, or -1 when none does.
     */
    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Objects.equals lets a null url find the first item whose url is null.
     */
    public int indexOfUrl(final String url) {
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. At the end the list wraps under ALL_TRACKS and otherwise stays on
     * the last track; a track's end under ONE_TRACK stays on the same track. Returns whether there
     * is a track to play.
     */
    public boolean advance(final AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // When a track ends under ONE_TRACK, the index stays put so the same track plays again. A
        // MANUAL advance skips this and moves on, and so does a playlist with no valid current
        // index.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this moves to 0, so the first advance of a fresh playlist selects its first
        // track. With 3 tracks at index 2, ALL_TRACKS wraps to 0 and returns true, while OFF or
        // ONE_TRACK stays at 2 and returns false.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous track; at the start the list wraps under ALL_TRACKS. */
    public void previous() {
        // From 0 or -1, ALL_TRACKS jumps to the last track and any other mode settles on 0. An
        // empty list leaves the index as it is.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else if (!items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /** Reorders the tracks in place; the current track stays current. */
    public void shuffle() {
        // The current item is taken before the reorder and found again through the list's
        // equals-based indexOf. With no current track the index stays as it was, and shuffleMode
        // is not consulted.
        final AudioItem current = current();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** True when the other playlist is this one, perhaps as reloaded: both have the same id. */
    public boolean isSameAs(final Playlist other) {
        // Two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order and the same current track. */
    public boolean isEqualTo(final Playlist other) {
        // currentIndex is compared too, so the same tracks with a different current track are not
        // equal.
        return isSameAs(other) && hasSameTracks(other) && currentIndex == other.currentIndex;
    }

    /** The same tracks in the same order. */
    public boolean hasSameTracks(final Playlist other) {
        // A null playlist or a different length fails at once; otherwise the tracks are compared
        // position by position with matches().
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from the four parallel track arrays. An entry of the playlist type is
     * replaced by the tracks its M3U file lists.
     */
    public static class PlaylistBuilder {

        /**
         * The state is PENDING from construction, RUNNING once addTracks starts and DONE only when
         * build is called; addTracks never sets DONE itself.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;

        public String id;
        public String title;
        public String ownerName;
        public String type;
        public String kind;
        public String name;
        public String url;
        public String description;
        public String category;
        public String language;
        public String author;
        public String coverImage;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile, so another thread can poll isPending and isRunning while addTracks runs on a
         * worker.
         */
        private volatile int state = PENDING;
        /**
         * Checked between tracks and between M3U lines, so a cancel takes effect after the current
         * track or line, not in the middle of a read.
         */
        private volatile boolean cancelled;
        /**
         * Set when any M3U file cannot be read; build then returns null even though other tracks
         * were added.
         */
        private boolean failed;

        public PlaylistBuilder(final Context context) {
        }

        public PlaylistBuilder(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(final Context context, final int filesRes, final int titlesRes,
                                             final int descriptionsRes, final int typesRes) {
            final Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                                         final String[] types) {
            state = RUNNING;
            // files sets the count. A shorter titles or descriptions array gives "" for the
            // missing entries, and a missing type becomes "", which streamType maps to LOCAL.
            for (int i = 0; i < files.length && !cancelled; i++) {
                final String trackType = i < types.length ? types[i] : "";
                if (PLAYLIST_TYPE.equals(trackType)) {
                    // The M3U file is read on the calling thread, so addTracks must not run on the
                    // main thread when any entry is a playlist.
                    try {
                        readM3u(files[i]);
                    } catch (final IOException e) {
                        // Tracks added before the failure stay in items, but failed makes build
                        // return null.
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "", streamType(trackType)));
                }
            }
            return this;
        }

        /** Adds each entry of the M3U file at the URL; #EXTINF gives the next entry's title. */
        private void readM3u(final String m3uUrl) throws IOException {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(m3uUrl).openStream(),
                    StandardCharsets.UTF_8))) {
                String entryTitle = "";
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    // "#EXTINF:-1,Radio" gives the title "Radio" and marks the next entry live;
                    // "#EXTINF:215,Song" gives "Song" and not live. With no comma the title is "".
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        live = line.startsWith("#EXTINF:-1");
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : "";
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A line without "://" is a local path. A line with it is LIVE if the
                        // preceding #EXTINF started with -1, and REMOTE otherwise; other lines
                        // starting with # are skipped.
                        final boolean remote = line.contains("://");
                        items.add(new AudioItem(line, entryTitle, "", !remote ? AudioItem.StreamType.LOCAL
                                : live ? AudioItem.StreamType.LIVE : AudioItem.StreamType.REMOTE));
                        // Both are reset so that an entry without its own #EXTINF gets an empty
                        // title and is not live.
                        entryTitle = "";
                        live = false;
                    }
                }
            }
        }

        /**
         * The type is matched case-insensitively against the constant names, so "live" gives LIVE
         * and an empty or unknown type gives LOCAL. Locale.ROOT keeps the upper-casing the same
         * under every device locale.
         */
        private static AudioItem.StreamType streamType(final String trackType) {
            try {
                return AudioItem.StreamType.valueOf(trackType.toUpperCase(java.util.Locale.ROOT));
            } catch (final IllegalArgumentException e) {
                return AudioItem.StreamType.LOCAL;
            }
        }

        /** The playlist, or null when a playlist file could not be read. */
        public Playlist build() {
            // DONE is set even when build returns null for a failed read.
            state = DONE;
            if (failed) {
                return null;
            }
            // The items are copied, so a later addTracks call on this builder cannot change an
            // already built playlist.
            final Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            // "music/rock" gives the folder "music"; an id with no '/' or one that starts with '/'
            // gives null.
            playlist.folder = (id != null && id.indexOf('/') > 0) ? id.substring(0, id.indexOf('/')) : null;
            playlist.ownerName = ownerName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.sourceType = type;
            playlist.sourceKind = kind;
            playlist.sourceName = name;
            playlist.sourceUrl = url;
            playlist.description = description;
            playlist.category = category;
            playlist.language = language;
            playlist.author = author;
            playlist.coverImage = coverImage;
            return playlist;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Writes a whole playlist as JSON to a file in the app's private files, and reads it back with
     * the time the file was written.
     */
    public static class PlaylistLoader {

        public enum LoaderCancelMode { NONE, CANCEL }

        private static final int PENDING = 0, RUNNING = 1, DONE = 2;

        /**
         * volatile, so another thread can set CANCEL while open is reading; open checks it after
         * each buffer.
         */
        public volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE;
        /** When the file was written, in milliseconds since 1970. */
        public long lastModified;

        /**
         * This is null with the no-argument constructor, which leaves only open and read to use.
         */
        private final Playlist playlist;
        private volatile int state = PENDING;
        /**
         * Set by open when the file is not valid JSON; json then stays null.
         */
        private boolean failed;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(final Context context, final String fileName) throws IOException {
            state = RUNNING;
            // A missing file throws FileNotFoundException, which reaches the caller; only JSON
            // errors are turned into failed.
            try (InputStream in = context.openFileInput(fileName)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                // A cancel stops the copy after the current buffer and leaves json null and
                // lastModified unchanged.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (!isCancelled()) {
                    // All bytes are collected before one decode, so a multi-byte UTF-8 character
                    // split across two buffers still decodes intact.
                    json = new JSONObject(bytes.toString("UTF-8"));
                    lastModified = context.getFileStreamPath(fileName).lastModified();
                }
            } catch (final JSONException e) {
                failed = true;
            } finally {
                // DONE is set on success, on a JSON failure, on a cancel and on an I/O exception
                // alike.
                state = DONE;
            }
        }

        public Playlist read(final Context context) throws IOException {
            try {
                // This requires an earlier open that succeeded and was not cancelled, since json
                // is null otherwise.
                final JSONArray tracks = json.getJSONArray("tracks");
                final List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    // A missing or unknown streamType throws, and the catch turns it into an
                    // IOException, so one bad track fails the whole read. The optional string
                    // fields fall back to null.
                    final AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.StreamType.valueOf(track.getString("streamType")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                final Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.ownerName = json.optString("ownerName", null);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.language = json.optString("language", null);
                loaded.author = json.optString("author", null);
                loaded.coverImage = json.optString("coverImage", null);
                loaded.sourceType = json.optString("sourceType", null);
                loaded.sourceKind = json.optString("sourceKind", null);
                loaded.sourceName = json.optString("sourceName", null);
                loaded.sourceUrl = json.optString("sourceUrl", null);
                // source, shuffleMode, repeatMode and currentIndex are required; a missing or
                // unknown value fails the read.
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The stored index is restored without being checked against the track count.
                loaded.currentIndex = json.getInt("currentIndex");
                return loaded;
            } catch (final JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void write(final Context context, final String fileName) throws IOException {
            state = RUNNING;
            try {
                final JSONObject out = new JSONObject();
                // JSONObject.put with a null value removes the key, so null fields are simply left
                // out, and read's optString default turns them back into null.
                out.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                        .put("ownerName", playlist.ownerName).put("description", playlist.description)
                        .put("category", playlist.category).put("language", playlist.language)
                        .put("author", playlist.author).put("coverImage", playlist.coverImage)
                        .put("sourceType", playlist.sourceType).put("sourceKind", playlist.sourceKind)
                        .put("sourceName", playlist.sourceName).put("sourceUrl", playlist.sourceUrl)
                        .put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex);
                final JSONArray tracks = new JSONArray();
                for (final AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year)
                            .put("streamType", item.streamType.name()));
                }
                out.put("tracks", tracks);
                // The JSON is complete before the file is opened, so a JSON error leaves the old
                // file untouched; MODE_PRIVATE replaces any earlier contents.
                try (FileOutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    file.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (final JSONException e) {
                throw new IOException(e);
            } finally {
                state = DONE;
            }
        }

        public boolean isCancelled() {
            return cancelMode == LoaderCancelMode.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isPending() {
            return state == PENDING;
        }
    }
}
