/*
 * Robolectric tests for the context menu that sets a track as the ringtone, notification or alarm
 * sound, or shares it, run once on each audio screen in PlaybackTest.SCREENS. Every run opens a
 * fresh Host and activity, then picks a menu entry through pickFromContextMenu. Menu entries 1, 2
 * and 3 set the ringtone, notification and alarm sounds, and entry 4 shares. Host.idle settles the
 * main thread after each UI step, and host.run lets the background copy finish before the stored
 * default sound is checked.
 */
package com.velvibex.jekafo.mali;

import static com.velvibex.jekafo.mali.PlaybackTest.open;
import static com.velvibex.jekafo.mali.TrackInfoTest.pickFromContextMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /** Each screen's local track and live stream rows; -1 for none. */
    private static final int[][] ROWS = {{0, 3}, {0, -1}, {1, 0}};
    /**
     * Indexed by t in the first test, so menu entry 1 + t sets TYPES[t]. For example, t = 2 picks
     * entry 3, the alarm.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package. MODE_ERRORED makes the app
     * send the user to the system settings screen, and MODE_ALLOWED lets it go on.
     */
    private static void allowWriteSettings(final Activity activity, final int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                activity.getPackageName(), mode);
    }

    /**
     * Reads the whole packaged asset so it can be compared byte for byte with the copy the app
     * saved; try-with-resources closes the stream.
     */
    private static byte[] asset(final Activity activity, final String path) throws Exception {
        try (InputStream in = activity.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    /**
     * Runs 3 screens × 3 sound types = 9 passes, each with its own Host and activity so no
     * permission state carries over.
     */
    @Test
    public void aLocalTrackBecomesEachDefaultSoundThroughThePermissionSteps() throws Exception {
        // Mounted storage gets past the storage check, which the third test shows refusing when
        // storage is removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int s = 0; s < 3; s++) {
            for (int t = 0; t < 3; t++) {
                final Host host = new Host();
                final Activity activity = open(host, PlaybackTest.SCREENS[s]);
                // Both permissions start withheld, so the flow must go through the confirmation
                // dialog, then the settings screen, then the runtime permission request, in that
                // order.
                allowWriteSettings(activity, AppOpsManager.MODE_ERRORED);
                shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                pickFromContextMenu(activity, ROWS[s][0], 1 + t);
                Host.idle();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                Host.idle();
                // The positive button must have launched the write-settings screen for a result.
                final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
                // The op is switched to allowed before the result comes back, so the state the
                // activity sees after returning from settings is granted.
                allowWriteSettings(activity, AppOpsManager.MODE_ALLOWED);
                shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
                // The runtime request only exists once the settings result has been handled; its
                // request code is echoed back so the activity matches the answer to its request.
                final int request = shadowOf(activity).getLastRequestedPermission().requestCode;
                // Granted in the shadow as well, so a permission check agrees with the granted
                // result passed next.
                shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                activity.onRequestPermissionsResult(request, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new int[]{PackageManager.PERMISSION_GRANTED});
                host.run();

                final AudioItem item = host.audio.getPlaylist().getItem(ROWS[s][0]);
                // The default URI for TYPES[t] must open to the same bytes as the asset under the
                // screen's simple class name plus the item's url.
                final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[t]);
                try (InputStream copy = activity.getContentResolver().openInputStream(sound)) {
                    assertArrayEquals(asset(activity, PlaybackTest.SCREENS[s].getSimpleName() + "/" + item.url), copy.readAllBytes());
                }
            }
        }
    }

    @Test
    public void aRefusedPermissionSetsNothing() {
        // No app op or permission is set up here, so picking the notification entry must reach a
        // runtime permission request, whose request code is read back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (final Class<?> screen : PlaybackTest.SCREENS) {
            final Host host = new Host();
            final Activity activity = open(host, screen);
            pickFromContextMenu(activity, 1, 2);
            Host.idle();
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
            host.run();
            // Robolectric starts with no default notification sound, so null shows that nothing
            // was written after the denial.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        }
    }

    @Test
    public void liveStreamsMissingStorageAndPhonelessRingtonesAreRefused() {
        for (int s = 0; s < 3; s++) {
            final Host host = new Host();
            final Activity activity = open(host, PlaybackTest.SCREENS[s]);
            // The permission is granted up front so that only the live-stream, storage and phone
            // checks can refuse.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // The second screen has no live stream row (-1), so the alarm refusal is only checked
            // on the others.
            if (ROWS[s][1] >= 0) {
                pickFromContextMenu(activity, ROWS[s][1], 3);
                assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
            }
            // With storage removed, the notification entry must stop at a toast and start no
            // service.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            pickFromContextMenu(activity, ROWS[s][0], 2);
            assertEquals("No external storage to save the notification sound to", ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(activity.getApplication()).peekNextStartedService());

            // Without a phone the ringtone entry is dropped, so the notification entry moves up
            // from position 2 to position 1.
            shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            PlaybackTest.row(activity, ROWS[s][0]).performLongClick();
            Host.idle();
            final ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals("Set as notification sound", menu.getAdapter().getItem(1).toString());
            // Switched back to GSM before the next screen is opened, so later passes see the full
            // menu again.
            shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
    }

    @Test
    public void shareSendsTheListeningToText() {
        final String[] expected = {"Listening to Mix radio http://localhost:8000/stream", "Listening to High tone",
                "Listening to Local radio http://localhost:8000/stream"};
        for (int s = 0; s < 3; s++) {
            final Host host = new Host();
            final Activity activity = open(host, PlaybackTest.SCREENS[s]);
            // Uses the live stream row where there is one (screen 0 → row 3, screen 2 → row 0),
            // and row 1 on screen 1. Streams add their URL after the title, and the screen 1 row
            // gives only "Listening to" plus the title.
            final int index = s == 1 ? 1 : ROWS[s][1];
            pickFromContextMenu(activity, index, 4);
            final Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(expected[s], share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
