/*
 * Checks the playback controls on every screen in SCREENS. Each screen gets a fresh Host, so
 * stored modes, the playlist file and the AudioService start anew. Tests act through views and
 * menu items, then call Host.run so service intents and main-thread updates complete. Host.play
 * moves play time against the 3000 ms tracks that Host reports, and the assertions read both the
 * screen's views and the shared AudioService.
 */
package com.velvibex.jekafo.mali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Every screen-level playback and playlist test loops over these three screens.
     */
    static final Class<?>[] SCREENS = {Audio198536.class, Audio198537.class, Audio200355.class};

    static Activity open(final Host host, final Class<?> screen) {
        return host.open(screen.asSubclass(Activity.class));
    }

    static View row(final Activity activity, final int index) {
        // The RecyclerView's first child is a container whose children are the rows, so index
        // counts rows within that container.
        return ((ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    static String rowTitle(final Activity activity, final int index) {
        return ((TextView) row(activity, index).findViewById(R.id.title)).getText().toString();
    }

    static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(final Host host, final Activity activity, final int id) {
        activity.findViewById(id).performClick();
        // run() settles the service work the click started before the caller asserts anything.
        host.run();
    }

    static void playRow(final Host host, final Activity activity, final int index) {
        row(activity, index).performClick();
        host.run();
    }

    @Test
    public void tappingATrackPlaysIt() {
        for (final Class<?> screen : SCREENS) {
            final Host host = new Host();
            final Activity activity = open(host, screen);
            playRow(host, activity, 0);
            // The screen name is the failure message, so a failure shows which screen broke.
            assertEquals(screen.getSimpleName(), rowTitle(activity, 0), text(activity, R.id.track_title));
            assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            // 2000 ms of play time into the 3000 ms track.
            Host.play(2000);
            final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
            // The bar's maximum is the track length in milliseconds.
            assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
            // Progress is only required to pass 1000, because the bar updates on its own schedule.
            assertTrue(seekBar.getProgress() >= 1000);
            assertEquals("0:03", text(activity, R.id.time_total));
            // The expected text is built from the bar itself, so progress 2345 gives "0:02"; the
            // "0:0" prefix holds for any time under 10 s.
            assertEquals("0:0" + seekBar.getProgress() / 1000, text(activity, R.id.time_current));
        }
    }

    @Test
    public void pauseBlinksThePlayResumesAndStopResets() {
        for (final Class<?> screen : SCREENS) {
            final Host host = new Host();
            // The controller is kept so the test can pause, stop and restart the screen later.
            final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
            host.run();
            final Activity activity = controller.get();
            playRow(host, activity, 1);
            Host.play(1000);
            click(host, activity, R.id.pause);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(AudioService.PlaybackState.Paused, host.audio.getPlaybackState());
            // 600 ms into the pause the time is hidden, and 500 ms later it shows again: while
            // paused, the time blinks.
            Host.play(600);
            assertEquals(screen.getSimpleName(), View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
            Host.play(500);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

            click(host, activity, R.id.play);
            assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
            // Resuming keeps the same track.
            assertEquals(rowTitle(activity, 1), host.audio.getTrackTitle());
            Host.play(1000);
            // While playing, the time stays shown.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

            shadowOf(activity).clickMenuItem(R.id.stop);
            host.run();
            assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
            // Stopping resets both the bar and the time to zero.
            assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
            assertEquals("0:00", text(activity, R.id.time_current));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

            // The blink stops while the screen is out of sight and starts again when it comes back.
            playRow(host, activity, 1);
            click(host, activity, R.id.pause);
            // While the screen is stopped, the time's visibility stays where it was left.
            controller.pause().stop();
            final int left = activity.findViewById(R.id.time_current).getVisibility();
            Host.play(600);
            assertEquals(screen.getSimpleName(), left, activity.findViewById(R.id.time_current).getVisibility());
            // After the screen comes back, two readings 500 ms apart must differ, which shows the
            // blink has restarted.
            controller.restart().start().resume();
            host.run();
            Host.play(600);
            final int shown = activity.findViewById(R.id.time_current).getVisibility();
            Host.play(500);
            assertNotEquals(shown, activity.findViewById(R.id.time_current).getVisibility());
        }
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheRepeatMode() {
        for (final Class<?> screen : SCREENS) {
            final Host host = new Host();
            final Activity activity = open(host, screen);
            playRow(host, activity, 0);
            // next and prev move the playing track one row each way.
            click(host, activity, R.id.next);
            assertEquals(rowTitle(activity, 1), text(activity, R.id.track_title));
            click(host, activity, R.id.prev);
            assertEquals(rowTitle(activity, 0), text(activity, R.id.track_title));

            // Running 3100 ms, past the end of track 0, moves playback to row 1 under the initial
            // repeat mode.
            Host.play(Host.TRACK_MILLIS + 100);
            assertEquals(screen.getSimpleName(), rowTitle(activity, 1), host.audio.getTrackTitle());

            // One click sets ONE_TRACK, so the end of row 1 replays it and playback carries on.
            click(host, activity, R.id.indicator_repeat);
            assertEquals(screen.getSimpleName(), Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
            Host.play(Host.TRACK_MILLIS + 100);
            assertEquals(rowTitle(activity, 1), host.audio.getTrackTitle());
            assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());

            // A second click sets ALL_TRACKS, so the end of the last row wraps to row 0.
            click(host, activity, R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
            playRow(host, activity, host.audio.getPlaylist().size() - 1);
            Host.play(Host.TRACK_MILLIS + 100);
            assertEquals(rowTitle(activity, 0), host.audio.getTrackTitle());
        }
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() {
        for (final Class<?> screen : SCREENS) {
            final Host host = new Host();
            final Activity activity = open(host, screen);
            playRow(host, activity, 1);
            final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
            // Calls the listener as a user drag would, with fromUser true, moving to 2000 ms.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
            Host.idle();
            assertTrue(screen.getSimpleName(), host.audio.getPosition() >= 2000);
            // 2000 ms shown as m:ss.
            assertEquals("0:02", text(activity, R.id.time_current));
        }
    }

    @Test
    public void shareTellsWhatIsPlaying() {
        for (final Class<?> screen : SCREENS) {
            final Host host = new Host();
            final Activity activity = open(host, screen);
            // The row is chosen per screen. The expected text adds the URL only when the current
            // item is a radio stream, so the check holds for either kind.
            final int live = screen == Audio198536.class ? 3 : screen == Audio200355.class ? 0 : 1;
            playRow(host, activity, live);
            shadowOf(activity).clickMenuItem(R.id.share);
            // Share opens an ACTION_SEND activity that carries the text.
            final Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            final AudioItem item = host.audio.getCurrentItem();
            final String expected = "Listening to " + item.title + (item.isRadioStream() ? " " + item.url : "");
            assertEquals(screen.getSimpleName(), expected, share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void aPlayerErrorShowsAsTheTrackTitle() {
        for (final Class<?> screen : SCREENS) {
            final Host host = new Host();
            // Replaces the provider the Host set, so every track fails 500 ms in.
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
                info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                return info;
            });
            final Activity activity = open(host, screen);
            playRow(host, activity, 0);
            // 1000 ms is past the scheduled error.
            Host.play(1000);
            // The error puts "Unable to play " and the row title in place of the title, and
            // playback ends Stopped.
            assertEquals(screen.getSimpleName(), "Unable to play " + rowTitle(activity, 0), text(activity, R.id.track_title));
            assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
        }
    }
}
