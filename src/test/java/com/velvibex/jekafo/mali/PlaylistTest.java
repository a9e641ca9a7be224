/*
 * Tests playlists at two levels. At the screen level it uses the three screens and their playlist
 * managers, with the local server supplying the expandable playlist. At the class level it uses
 * Playlist, its builder, its loader and AudioItem directly, building small local playlists with
 * tracks(). Screen tests run on a Host, change the static Host.PAGES entries only inside
 * try/finally so later tests see the shipped pages, and read rows, status and preferences once
 * Host.run has settled.
 */
package com.velvibex.jekafo.mali;

import static com.velvibex.jekafo.mali.PlaybackTest.click;
import static com.velvibex.jekafo.mali.PlaybackTest.open;
import static com.velvibex.jekafo.mali.PlaybackTest.row;
import static com.velvibex.jekafo.mali.PlaybackTest.rowTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each row as "title / description", for example "Mix one / " when the description is empty.
     */
    private static List<String> rows(final Activity activity) {
        final List<String> rows = new ArrayList<>();
        // Rows sit in the RecyclerView's first child, as PlaybackTest.row expects.
        final int count = ((android.view.ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildCount();
        for (int i = 0; i < count; i++) {
            rows.add(rowTitle(activity, i) + " / " + ((TextView) row(activity, i).findViewById(R.id.description)).getText());
        }
        return rows;
    }

    /** A playlist of n local tracks, named by their number. */
    static Playlist tracks(final int count, final Playlist.RepeatMode repeatMode) {
        // Each track gets "i.wav" as its URL, title and description; every caller passes 3, the
        // length of the stream type array.
        final String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = i + ".wav";
        }
        // The part of the id before '/' becomes the playlist folder, as the save test shows with
        // "Audio1/list".
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Test/list", "Test");
        builder.repeatMode = repeatMode;
        return builder.addTracks(files, files, files, new String[]{"local", "local", "local"}).build();
    }

    @Test
    public void eachScreenListsItsTracks() {
        final Host host = new Host();
        // Audio198537 and Audio200355 show fixed lists, with descriptions.
        assertEquals(Arrays.asList("Low tone / A low tone", "High tone / A high tone", "Remote song / An audio file from the server"),
                rows(host.open(Audio198537.class)));
        assertEquals(Arrays.asList("Local radio / The live stream", "Jingle / The station jingle", "Remote song / An audio file from the server"),
                rows(host.open(Audio200355.class)));
        // Audio198536 shows Intro followed by the three #EXTINF entries of the served
        // /playlist.m3u, with empty descriptions.
        assertEquals(Arrays.asList("Intro / A short opening tone", "Mix one / ", "Mix song / ", "Mix radio / "), rows(host.open(Audio198536.class)));
    }

    @Test
    public void theExpandablePlaylistIsExpandedSavedReloadedAndRefreshed() {
        final Host host = new Host();
        final Activity first = host.open(Audio198536.class);
        // The first open expands the served playlist and saves it.
        assertEquals(PlaylistStatus.SAVED, Audio198536_PlaylistManager.readStatus(first));
        assertEquals("Mix one", rowTitle(first, 1));
        final File saved = first.getFileStreamPath("Audio198536_playlist.json");
        // The Host deleted this file at start, so its presence shows the save happened.
        assertTrue(saved.exists());

        final String m3u = Host.PAGES.get("/playlist.m3u");
        // The server now offers a changed playlist.
        Host.PAGES.put("/playlist.m3u", m3u.replace("Mix one", "Mix two"));
        try {
            // A freshly saved file is loaded as it is, so the change is not seen.
            assertEquals("Mix one", rowTitle(host.open(Audio198536.class), 1));

            // Aging the file by 25 hours (90,000,000 ms) makes the next open expand again, which
            // picks up "Mix two".
            assertTrue(saved.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
            assertEquals("Mix two", rowTitle(host.open(Audio198536.class), 1));

            Host.PAGES.put("/playlist.m3u", m3u.replace("Mix one", "Mix three"));
            final Activity screen = host.open(Audio198536.class);
            // Refresh expands anew even though the saved file is fresh.
            shadowOf(screen).clickMenuItem(R.id.refresh);
            host.run();
            assertEquals("Mix three", rowTitle(screen, 1));
            assertEquals(PlaylistStatus.SAVED, Audio198536_PlaylistManager.readStatus(screen));
        } finally {
            // PAGES is static, so the shipped playlist is put back for later tests.
            Host.PAGES.put("/playlist.m3u", m3u);
        }
    }

    @Test
    public void aScreenReopensAtTheRowItWasLeftOn() {
        final Host host = new Host();
        final String m3u = Host.PAGES.get("/playlist.m3u");
        // 40 entries named "Mix 0" to "Mix 39", all pointing at mix1.wav.
        final StringBuilder entries = new StringBuilder("audio/x-mpegurl\n#EXTM3U\n");
        for (int i = 0; i < 40; i++) {
            entries.append("#EXTINF:3,Mix ").append(i).append("\nmix1.wav\n");
        }
        Host.PAGES.put("/playlist.m3u", entries.toString());
        try {
            final ActivityController<Audio198536> left = Robolectric.buildActivity(Audio198536.class).setup();
            host.run();
            // Scrolls the list to row 20 before the screen is destroyed.
            left.get().findViewById(R.id.recycler).scrollTo(0, row(left.get(), 20).getTop());
            left.pause().stop().destroy();

            final Activity again = host.open(Audio198536.class);
            // Row 20 is "Mix 19" because row 0 is the Intro track.
            assertEquals("Mix 19", rowTitle(again, 20));
            assertTrue(row(again, 20).getTop() > 0);
            // The reopened list is scrolled to where row 20 starts.
            assertEquals(row(again, 20).getTop(), again.findViewById(R.id.recycler).getScrollY());
        } finally {
            Host.PAGES.put("/playlist.m3u", m3u);
        }
    }

    @Test
    public void aBrokenSavedPlaylistAndACancelledExpansionEachEndInOneStatus() throws Exception {
        final Host host = new Host();
        for (final String screen : new String[]{"Audio198536", "Audio198537", "Audio200355"}) {
            // Action prefix for this screen. The preferences file that holds STATUS has the same
            // name without the final dot, for example
            // "com.velvibex.jekafo.mali.Audio198537.PlaylistManager".
            final String prefix = "com.velvibex.jekafo.mali." + screen + ".PlaylistManager.";
            // The manager's class name is the screen name joined with "_PlaylistManager".
            final Service manager = host.service("com.velvibex.jekafo.mali." + screen + "_PlaylistManager");
            final SharedPreferences status = host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0);
            // A file whose content is not a playlist.
            try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
                out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
            }
            // handle runs the load on this thread, so STATUS is final when it returns.
            Host.handle(manager, new Intent(prefix + "action.LOAD").putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME", "broken.json"));
            assertEquals(screen, "ERROR_LOADING", status.getString("STATUS", null));

            // A valid three-track playlist, written by the loader, loads as FRESH.
            new Playlist.PlaylistLoader(tracks(3, Playlist.RepeatMode.OFF)).write(host.app, "saved.json");
            Host.handle(manager, new Intent(prefix + "action.LOAD").putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME", "saved.json"));
            assertEquals("FRESH", status.getString("STATUS", null));
            // The cancel is delivered before the expansion runs, so the expansion ends cancelled.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
            // Counting the broadcasts first isolates the ones the expansion sends.
            final int before = shadowOf(host.app).getBroadcastIntents().size();
            Host.handle(manager, new Intent(prefix + "action.EXPAND"));
            assertEquals(screen, "CANCELLED_EXPANDING", status.getString("STATUS", null));
            final List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
            // Exactly one broadcast, an ERROR, reports the cancelled expansion.
            assertEquals(1, sent.size() - before);
            assertEquals(prefix + "broadcast.ERROR", sent.get(before).getAction());
        }
    }

    @Test
    public void aLongPressOffersTheTrackActions() {
        for (final Class<?> screen : PlaybackTest.SCREENS) {
            final Host host = new Host();
            final Activity activity = open(host, screen);
            // performLongClick returns true only when a listener consumed the press.
            assertTrue(row(activity, 1).performLongClick());
            Host.idle();
            // The actions appear as the list of the latest dialog.
            final ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            final List<Object> items = new ArrayList<>();
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                items.add(menu.getAdapter().getItem(i).toString());
            }
            assertEquals(screen.getSimpleName(), Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                    "Set as alarm sound", "Share"), items);
        }
    }

    @Test
    public void shuffleAndRepeatAreSwitchedShownAndKept() {
        for (final Class<?> screen : PlaybackTest.SCREENS) {
            final Host host = new Host();
            final Activity activity = open(host, screen);
            final ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
            final ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
            // The shuffle indicator's tint while shuffle is off, used as the reference for both on
            // and off.
            final int off = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();

            // A click turns shuffle on, says so in a toast and changes the tint.
            click(host, activity, R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
            assertNotEquals(screen.getSimpleName(), off, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());
            // The menu item turns shuffle off and brings back the off tint.
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
            assertEquals(off, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());

            // Repeat-one shows the repeat-one icon; a click from there moves to repeat-all, with
            // its own icon and toast.
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            click(host, activity, R.id.indicator_repeat);
            assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // Shuffle goes back on before reopening, so both modes must survive.
            click(host, activity, R.id.indicator_shuffle);

            // Reopening the screen with the same Host keeps both modes in the shared AudioService
            // and shows shuffle as on.
            final Activity next = open(host, screen);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
            assertNotEquals(off, ((PorterDuffColorFilter) ((ImageButton) next.findViewById(R.id.indicator_shuffle)).getColorFilter()).getColor());
        }
    }

    @Test
    public void nextAndPreviousMoveTheCurrentTrackWhenNothingPlaysIt() {
        for (final Class<?> screen : PlaybackTest.SCREENS) {
            final Host host = new Host();
            // The playlist is set before the screen opens, with nothing playing.
            host.audio.setPlaylist(tracks(3, Playlist.RepeatMode.OFF));
            final Activity activity = open(host, screen);
            click(host, activity, R.id.next);
            click(host, activity, R.id.next);
            // After two presses of next the marker is on row 1, and one prev moves it to row 0,
            // all without starting playback.
            assertEquals(screen.getSimpleName(), View.VISIBLE, row(activity, 1).findViewById(R.id.current).getVisibility());
            assertEquals(View.INVISIBLE, row(activity, 0).findViewById(R.id.current).getVisibility());
            click(host, activity, R.id.prev);
            assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.current).getVisibility());
            assertFalse(host.audio.isPlaying());
        }
    }

    @Test
    public void advanceAndPreviousAtBothEndsFollowTheRepeatMode() {
        final Playlist off = tracks(3, Playlist.RepeatMode.OFF);
        // OFF: previous at the first track stays put, and advance at the last returns false for
        // both reasons without moving.
        off.previous();
        assertEquals(0, off.currentIndex());
        off.setCurrentIndex(2);
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        assertFalse(off.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.currentIndex());

        final Playlist one = tracks(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK: a track end replays the same index, but a manual advance moves on, and it
        // stops at the end without wrapping.
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.currentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.currentIndex());
        assertFalse(one.advance(Playlist.AdvanceReason.MANUAL));

        final Playlist all = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS: a track end at the last index wraps to 0, and previous at 0 wraps back to
        // the last.
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.currentIndex());
        all.previous();
        assertEquals(2, all.currentIndex());
    }

    @Test
    public void shuffleKeepsTheSameTracksAndTheCurrentOne() {
        final Playlist playlist = tracks(3, Playlist.RepeatMode.OFF);
        // A second, unshuffled list to compare against.
        final Playlist original = tracks(3, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        // The track that was current stays current after shuffling.
        assertEquals("1.wav", playlist.current().url);
        final List<String> urls = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            urls.add(playlist.getItem(i).url);
            assertTrue(original.indexOf(playlist.getItem(i)) >= 0);
        }
        // Three distinct URLs, all found in the original, so no track was lost or duplicated.
        assertEquals(3, new java.util.HashSet<>(urls).size());
        // isSameAs holds for the same tracks in whatever order shuffle left them.
        assertTrue(playlist.isSameAs(original));
    }

    @Test
    public void aSavedPlaylistReadsBackWithEveryField() throws Exception {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio1/list", "List");
        builder.ownerName = "Owner";
        builder.type = "t";
        builder.kind = "k";
        builder.name = "n";
        builder.url = "u";
        builder.description = "d";
        builder.category = "c";
        builder.language = "l";
        builder.author = "a";
        builder.coverImage = "i";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        final Playlist playlist = builder.addTracks(new String[]{"a.wav", "http://h/s"}, new String[]{"A", "S"},
                new String[]{"first", "second"}, new String[]{"local", "live"}).build();
        // Tags set on an item after build must be saved too.
        playlist.getItem(0).album = "Al";
        playlist.getItem(0).artist = "Ar";
        playlist.getItem(0).year = "2001";
        playlist.setCurrentIndex(1);
        // Writes the playlist as test.json; a new loader then opens it and reads it back.
        new Playlist.PlaylistLoader(playlist).write(RuntimeEnvironment.getApplication(), "test.json");

        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open runs before read and fills lastModified, which here must be within a minute of now.
        loader.open(RuntimeEnvironment.getApplication(), "test.json");
        assertTrue(Math.abs(System.currentTimeMillis() - loader.lastModified) < 60000);
        final Playlist read = loader.read(RuntimeEnvironment.getApplication());
        assertTrue(read.isEqualTo(playlist));
        // folder comes from the part of the id before '/', and the builder's type, kind, name and
        // url read back as the source fields.
        assertEquals(Arrays.asList("Audio1/list", "List", "Audio1", "Owner", "t", "k", "n", "u", "d", "c", "l", "a", "i"),
                Arrays.asList(read.id, read.title, read.folder, read.ownerName, read.sourceType, read.sourceKind, read.sourceName,
                        read.sourceUrl, read.description, read.category, read.language, read.author, read.coverImage));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
        final AudioItem first = read.getItem(0);
        assertEquals(Arrays.asList("a.wav", "A", "first", "Al", "Ar", "2001"),
                Arrays.asList(first.url, first.title, first.description, first.album, first.artist, first.year));
        // The "local" stream type reads back as a local asset, and "live" reads back as a live
        // stream.
        assertTrue(first.isLocalAsset());
        assertTrue(read.getItem(1).streamType.isLive());
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        final AudioItem item = new AudioItem("http://h/s.wav", "T", "D", AudioItem.StreamType.REMOTE);
        item.album = "Al";
        item.artist = "Ar";
        item.year = "1999";
        final Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the written data.
        parcel.setDataPosition(0);
        final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.isSameItem(item, copy));
        assertEquals(Arrays.asList("D", "Al", "Ar", "1999"), Arrays.asList(copy.description, copy.album, copy.artist, copy.year));
        // A REMOTE item is downloadable and does not match the empty item.
        assertTrue(copy.isDownloadable());
        assertFalse(copy.matches(AudioItem.empty()));
    }
}
