/*
 * Drives AudioCacheService through its start-command actions against the local test server, then
 * checks statuses, files on disk and the broadcasts it sends. Each command goes to the service
 * directly, and Host.run then delivers whatever the service started, so downloads finish before
 * the assertions. The cancel test instead runs the downloader on its own thread, so the cancel can
 * arrive mid-transfer.
 */
package com.velvibex.jekafo.mali;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String SONG = "http://localhost:8000/song.wav";

    private final Host host = new Host();
    /**
     * Taken from the Host's service map, so intents the cache starts for AudioCacheService reach
     * this same instance.
     */
    private final AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class.getName());

    /**
     * Returns the action suffixes of the cache's broadcasts, leaving out status changes;
     * "...AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED". Robolectric keeps every broadcast
     * since the test began, so the list grows across commands.
     */
    private List<String> cacheBroadcasts() {
        final List<String> actions = new ArrayList<>();
        for (final Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith("com.velvibex.jekafo.mali.AudioCache.broadcast.")
                    && !intent.getAction().endsWith("STATUS_CHANGE")) {
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    private void command(final String action, final String extra, final String value) {
        cache.onStartCommand(new Intent("com.velvibex.jekafo.mali.AudioCache.action." + action)
                .putExtra("com.velvibex.jekafo.mali.extra." + extra, value), 0, 1);
        // Drains the main looper and the started services, so the action's work is done on return.
        host.run();
    }

    @Test
    public void aDownloadLandsInTheCacheFolderOnce() throws Exception {
        command("DOWNLOAD", "FROM_URI", SONG);
        final File file = new File(cache.getLocalPath(SONG));
        // The cache folder is "audio" under java.io.tmpdir, and the file holds exactly the body
        // served for /song.wav.
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "audio").getPath(), file.getParent());
        assertArrayEquals("RIFF-song".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(SONG));
        assertTrue(cache.getItem(SONG).downloaded);
        command("DOWNLOAD", "FROM_URI", SONG);
        // The second request finds the file already there and sends only ALREADY_IN_CACHE.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), cacheBroadcasts());
    }

    @Test
    public void aWebPageIsRefusedAndACancelStopsTheDownload() throws Exception {
        Host.PAGES.put("/page", "text/html; charset=utf-8\n<html></html>");
        // The page is served as text/html, which the cache refuses with a single ERROR.
        command("DOWNLOAD", "FROM_URI", "http://localhost:8000/page");
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus("http://localhost:8000/page"));
        assertEquals(List.of("ERROR"), cacheBroadcasts());

        final String slow = "http://localhost:8000/slow.wav";
        // A "slow" entry of 40 KB arrives as 40 parts sent 50 ms apart, about 2 s in all, which
        // leaves time to cancel.
        Host.PAGES.put("/slow.wav", "slow\n" + "x".repeat(40 * 1024));
        cache.download(slow, false, false);
        // The intent the cache started, taken here before host.run could deliver it.
        final Intent download = shadowOf(host.app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Runs the download on a separate thread, as an IntentService worker would, so this thread
        // stays free to cancel it.
        final Thread worker = new Thread(() -> Host.handle(downloader, download));
        worker.start();
        assertTrue(Host.waitFor(() -> cache.getStatus(slow) == CacheItem.CacheStatus.DOWNLOADING, 5000));
        cache.cancelDownload(slow);
        // The cancel intent goes straight to the running downloader; host.run would route it to a
        // different instance from the service map.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        worker.join(5000);
        // Delivers the results the worker posted to the main thread.
        Host.idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(slow));
        assertFalse(new File(cache.getLocalPath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheItemIsReadyAgain() {
        command("DOWNLOAD", "FROM_URI", SONG);
        final File file = new File(cache.getLocalPath(SONG));
        command("DELETE", "FROM_URI", SONG);
        // Deletion finishes asynchronously, so the test polls until the item is READY.
        assertTrue(Host.waitFor(() -> cache.getStatus(SONG) == CacheItem.CacheStatus.READY, 5000));
        assertFalse(file.exists());
        assertFalse(cache.getItem(SONG).downloaded);
        assertTrue(cacheBroadcasts().contains("DELETED"));

        // The service may be gone by the time a deletion reports back.
        command("DOWNLOAD", "FROM_URI", SONG);
        // The service is destroyed right after deleteItem accepts. The file must still disappear,
        // and idling must not fail on the late report.
        assertTrue(cache.deleteItem(SONG));
        cache.onDestroy();
        assertTrue(Host.waitFor(() -> !file.exists(), 5000));
        Host.idle();
    }

    @Test
    public void aSavedCacheLoadsBackAndSwitchingSavesTheFirstAndLoadsTheSecond() {
        command("DOWNLOAD", "FROM_URI", SONG);
        command("SAVE_CACHE", "FILENAME", "first.dat");
        assertTrue(cacheBroadcasts().contains("SAVED"));

        // A second instance built outside the Host map, so it starts with nothing in memory and
        // only first.dat can supply SONG.
        final AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        loaded.onStartCommand(new Intent("com.velvibex.jekafo.mali.AudioCache.action.LOAD_CACHE")
                .putExtra("com.velvibex.jekafo.mali.extra.FILENAME", "first.dat"), 0, 1);
        host.run();
        assertTrue(loaded.isCached(SONG));
        assertEquals(cache.getLocalPath(SONG), loaded.getLocalPath(SONG));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.getStatus(SONG));

        // second.dat holds nothing, so switching to it empties the cache; switching back restores
        // SONG, which shows first.dat still holds it.
        loaded.switchCache("second.dat");
        host.run();
        assertFalse(loaded.hasItem(SONG));
        loaded.switchCache("first.dat");
        host.run();
        assertTrue(loaded.isCached(SONG));
    }
}
