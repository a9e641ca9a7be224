/*
 * Robolectric tests for the track info dialog opened from entry 0 of a row's context menu on each
 * audio screen. infoShown picks that entry, expects a ProgressDialog first, then waits for the
 * info dialog and joins its title with each visible field using " | ". Local and remote tracks get
 * their tags from metadata registered in ShadowMediaMetadataRetriever under the data source string
 * the app will use. Live streams take theirs from the status pages in Host.PAGES. Two tests hold
 * back or drop the background task to check cancelling and recreating the activity while the info
 * is being fetched.
 */
package com.velvibex.jekafo.mali;

import static com.velvibex.jekafo.mali.PlaybackTest.open;
import static com.velvibex.jekafo.mali.PlaybackTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The dialog splits lines with the platform line separator, so the expected strings are built
     * with it.
     */
    private static final String LS = System.getProperty("line.separator");

    /** Row indexes of each screen's local track, remote file and live stream. */
    private static final int[][] ROWS = {{0, 2, 3}, {0, 2, -1}, {1, 2, 0}};

    /** Picks an entry of the row's context menu; returns the dialog it shows at once. */
    static Dialog pickFromContextMenu(final Activity activity, final int index, final int menuItem) {
        // The long click shows the context menu as an AlertDialog. After the item click, the
        // latest dialog is whatever the entry opened, or still the menu if it opened nothing.
        row(activity, index).performLongClick();
        Host.idle();
        final ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(null, menuItem, menuItem);
        return ShadowDialog.getLatestDialog();
    }

    /** The track info dialog's visible texts once it shows, or null when none shows. */
    private static String infoShown(final Activity activity, final int index) {
        final Dialog progress = pickFromContextMenu(activity, index, 0);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The info dialog is recognised by having a title_text view. If none appears within the
        // wait, null is returned instead of failing here.
        if (!Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 5000)) {
            return null;
        }
        final Dialog info = ShadowDialog.getLatestDialog();
        final StringBuilder shown = new StringBuilder(text(info, R.id.title_text));
        // Hidden fields are left out, so the result keeps this order with only the shown fields;
        // for example, a stream with no status page gives "title | description".
        for (final int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            if (info.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.append(" | ").append(text(info, id));
            }
        }
        return shown.toString();
    }

    private static String text(final Dialog dialog, final int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String item(final Activity activity, final int index, final int id) {
        return ((TextView) row(activity, index).findViewById(id)).getText().toString();
    }

    /**
     * Metadata is keyed by the exact data source string, so it is only found if the app reads from
     * that same source.
     */
    private static void tag(final String source, final String artist, final String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
    }

    @Test
    public void aLocalTrackShowsItsTags() throws IOException {
        // Data sources set from a file descriptor are turned into "asset@" plus the offset. The
        // tags registered under the asset's start offset inside the packaged file then match what
        // the app reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int s = 0; s < 3; s++) {
            final Host host = new Host();
            final Activity activity = open(host, PlaybackTest.SCREENS[s]);
            final int index = ROWS[s][0];
            final String path = PlaybackTest.SCREENS[s].getSimpleName() + "/" + host.audio.getPlaylist().getItem(index).url;
            try (AssetFileDescriptor asset = activity.getAssets().openFd(path)) {
                tag("asset@" + asset.getStartOffset(), "Tone Maker", "Tone");
            }
            final String shown = infoShown(activity, index);
            // The shown text is the failure message, so a mismatch prints what the dialog held.
            assertTrue(shown, shown.startsWith(item(activity, index, R.id.title) + LS + LS + "Tone Maker - Tone - 2017 | "));
            assertTrue(shown.endsWith(" | " + item(activity, index, R.id.description)));
        }
    }

    @Test
    public void theRemoteFileShowsTheTagsReadFromItsUrl() {
        // Registered once, keyed by URL, so every screen's remote row reads the same tags.
        tag("http://localhost:8000/song.wav", "Server Band", "Song");
        for (int s = 0; s < 3; s++) {
            final Host host = new Host();
            final Activity activity = open(host, PlaybackTest.SCREENS[s]);
            final int index = ROWS[s][1];
            final String shown = infoShown(activity, index);
            assertTrue(shown, shown.startsWith(item(activity, index, R.id.title) + LS + LS + "Server Band - Song - 2017 | "));
        }
    }

    @Test
    public void aLiveStreamShowsItsStatusPage() {
        // s += 2 visits screens 0 and 2, skipping screen 1, which has no live stream row.
        for (int s = 0; s < 3; s += 2) {
            final Host host = new Host();
            final Activity activity = open(host, PlaybackTest.SCREENS[s]);
            final int index = ROWS[s][2];
            assertTrue(infoShown(activity, index).startsWith(item(activity, index, R.id.title) + LS + LS + "Night Song | Online" + LS
                    + "Listeners: 4 (3 unique)" + LS + "Peak listeners: 9" + LS + "Max listeners: 100" + LS + "Bitrate: 128 kbps"));
        }
    }

    @Test
    public void aLiveStreamWithoutAStatusPageShowsTitleAndDescriptionOnly() {
        // Host.PAGES is shared by all tests, so the removed status page is put back in finally
        // even when an assertion fails.
        final String page = Host.PAGES.remove("/7.html");
        try {
            for (int s = 0; s < 3; s += 2) {
                final Host host = new Host();
                final Activity activity = open(host, PlaybackTest.SCREENS[s]);
                final int index = ROWS[s][2];
                final String description = item(activity, index, R.id.description);
                // Without a status page only the title shows, plus " | description" when the row
                // has a non-empty description.
                assertEquals(item(activity, index, R.id.title) + (description.isEmpty() ? "" : " | " + description), infoShown(activity, index));
            }
        } finally {
            Host.PAGES.put("/7.html", page);
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() {
        final List<Runnable> background = new ArrayList<>();
        // Background work is queued in the list instead of run, so the task can be run by hand
        // after the dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        for (int s = 0; s < 3; s++) {
            final Host host = new Host();
            final Activity activity = open(host, PlaybackTest.SCREENS[s]);
            final Dialog progress = pickFromContextMenu(activity, ROWS[s][0], 0);
            progress.cancel();
            Host.idle();
            // Each pass removes its one queued task, so the list holds exactly the task started by
            // this screen.
            assertEquals(1, background.size());
            // Running the task after the cancel must not lead to an info dialog, which the
            // title_text check below confirms.
            background.remove(0).run();
            Host.idle();
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null);
        }
    }

    @Test
    public void turningTheScreenWhileTrackInfoIsFetchedBeforeThePlaylistIsBackDoesNotCrash() {
        // Background tasks are dropped, so the info fetch never completes across the recreate.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        final Host host = new Host();
        final ActivityController<Audio198536> controller = Robolectric.buildActivity(Audio198536.class).setup();
        host.run();
        pickFromContextMenu(controller.get(), ROWS[0][0], 0);
        // Recreating as on rotation; the activity comes back while the earlier fetch is still
        // pending.
        controller.recreate();
        // Android shows the saved progress dialog again while the playlist is still being loaded.
        controller.get().showDialog(3);
        // Lets the playlist come back; row 0's title shows the recreated screen filled its list
        // without crashing.
        host.run();
        assertEquals("Intro", PlaybackTest.rowTitle(controller.get(), 0));
    }
}
