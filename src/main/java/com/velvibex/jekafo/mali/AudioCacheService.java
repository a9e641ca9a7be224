/*
 * Runs an Android service that holds an in-memory map of audio cache items and coordinates three
 * helper services: FileDownloader fetches items, AudioCacheSaver writes the map to a file, and
 * AudioCacheLoader reads a map back. Requests arrive as onStartCommand intents or as direct calls
 * from bound clients. Results come back as broadcasts to three inner receivers registered in
 * onCreate, which update item state and re-broadcast AudioCache events. Switching cache files is
 * ordered through pendingFile: the current file is saved first, and the new file is loaded only
 * once the saver reports a result. Every status change in the map becomes a STATUS_CHANGE
 * broadcast and also goes to one optional listener.
 */
package com.velvibex.jekafo.mali;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by delegating each store call to the current cache field. Each
 * delegate null-checks that field because onDestroy sets it to null.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this service instance in a new ServiceBinder.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * loadedFile starts empty, so the first switchCache loads directly. savingFile and loadingFile
     * name the file whose saver or loader result is still awaited, and results for any other name
     * are ignored. pendingFile is the file to load once the current save finishes.
     */
    private String loadedFile = "", savingFile, loadingFile, pendingFile = "";
    /**
     * These flags are set true when a save or load starts and false whenever savingFile or
     * loadingFile is reset.
     */
    private boolean saving, loading;
    /**
     * Starts as a fresh map, is replaced by the parcelled map on each LOADED broadcast, and is set
     * to null in onDestroy.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    /**
     * The single external listener, called after the STATUS_CHANGE broadcast for the same change.
     */
    private AudioCacheStore.CacheStatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        // A null cache or the shared EMPTY instance is swapped for a new map before the listener
        // is attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Fans each status change out twice, first as a broadcast and then to the external
        // listener. The same wrapper is attached again whenever a loaded map replaces this one.
        cache.setListener(new AudioCacheStore.CacheStatusListener() {
            @Override
            public void onStatusChanged(String file, CacheItem.CacheStatus status) {
                broadcastStatus(file, status);
                if (listener != null) listener.onStatusChanged(file, status);
            }
        });
        // Each receiver is created and registered only while its field is null, and onDestroy
        // unregisters it and nulls the field again.
        if (downloaderReceiver == null) {
            // Matches the four downloader result actions. The DEFAULT category is added because
            // the senders attach that category, as this class does to its own broadcasts.
            IntentFilter downloadIntentFilter =
                    new IntentFilter("com.velvibex.jekafo.mali.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.velvibex.jekafo.mali.FileDownloader.broadcast.DOWNLOADING");
            downloadIntentFilter.addAction("com.velvibex.jekafo.mali.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.velvibex.jekafo.mali.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerPrivateReceiver(downloaderReceiver, downloadIntentFilter);
            }
        }
        // Matches the saver's three result actions. The save state is reset once the receiver is
        // registered.
        if (saverReceiver == null) {
            IntentFilter savedIntentFilter =
                    new IntentFilter("com.velvibex.jekafo.mali.AudioCacheSaver.broadcast.SAVED");
            savedIntentFilter.addAction("com.velvibex.jekafo.mali.AudioCacheSaver.broadcast.CANCELLED");
            savedIntentFilter.addAction("com.velvibex.jekafo.mali.AudioCacheSaver.broadcast.ERROR");
            savedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerPrivateReceiver(saverReceiver, savedIntentFilter);
                saving = false;
                savingFile = "";
            }
        }
        // Matches the loader's three result actions. The load state is reset once the receiver is
        // registered.
        if (loaderReceiver == null) {
            IntentFilter loadedIntentFilter =
                    new IntentFilter("com.velvibex.jekafo.mali.AudioCacheLoader.broadcast.LOADED");
            loadedIntentFilter.addAction("com.velvibex.jekafo.mali.AudioCacheLoader.broadcast.CANCELLED");
            loadedIntentFilter.addAction("com.velvibex.jekafo.mali.AudioCacheLoader.broadcast.ERROR");
            loadedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerPrivateReceiver(loaderReceiver, loadedIntentFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From TIRAMISU on, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Earlier
     * releases use the two-argument form.
     */
    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The steps run in order: receivers are unregistered and savingFile is cleared, then the
     * loaded map is saved, then the cache is dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFile here keeps startSave below from skipping loadedFile because a
            // save of that same name was still in flight.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Must run while cache is still non-null, because startSave does nothing without a cache.
        // No receiver is left to hear the saver's result, and an empty loadedFile saves nothing.
        startSave(loadedFile);
        // Detaching the listener stops the map from calling back into this destroyed service.
        // After this, every delegating method returns its default.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are compared as exact strings. START, SET_ITEM and any unknown action do nothing
        // beyond returning the start mode.
        final String action = intent.getAction();

        if (action.equals("com.velvibex.jekafo.mali.AudioCache.action.START")) {
            // nothing to do for START
        } else if (action.equals("com.velvibex.jekafo.mali.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.velvibex.jekafo.mali.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name.
            if (file == null || file.length() == 0) {
                file = "com.velvibex.jekafo.mali_cache.dat";
            }
            // Saves the current map under the given name without changing loadedFile.
            startSave(file);
        } else if (action.equals("com.velvibex.jekafo.mali.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.velvibex.jekafo.mali.extra.FILENAME");
            if (file == null || file.length() == 0) {
                file = "com.velvibex.jekafo.mali_cache.dat";
            }
            // Starts the loader directly, skipping switchCache's save-first step, so unsaved
            // changes in the current map are replaced once LOADED arrives.
            loadCache(file);
        } else if (action.equals("com.velvibex.jekafo.mali.AudioCache.action.SET_ITEM")) {
            // nothing to do for SET_ITEM
        } else if (action.equals("com.velvibex.jekafo.mali.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.velvibex.jekafo.mali.extra.FROM_URI");
            // Both flags default to false when the extra is absent.
            final boolean overwrite = intent.getBooleanExtra("com.velvibex.jekafo.mali.extra.OVERWRITE", false),
                    autoplay = intent.getBooleanExtra("com.velvibex.jekafo.mali.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.velvibex.jekafo.mali.AudioCache.action.DELETE")) {
            // DELETE takes the item key from the FROM_URI extra.
            final String item = intent.getStringExtra("com.velvibex.jekafo.mali.extra.FROM_URI");
            deleteItem(item);
        }

        // START_NOT_STICKY means the system does not recreate the service only to redeliver a
        // command after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public final CacheItem getItem(String key) {
        // After onDestroy this returns CacheItem.empty() instead of touching a null map.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheStatusListener listener) {
        // Replaces any earlier listener. Passing null stops the callbacks, but the broadcasts
        // continue.
        this.listener = listener;
    }
    @Override
    public final void setProgress(String key, int progress) {
        if (cache != null) cache.setProgress(key, progress);
    }
    @Override
    public final void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null) cache.setProgressStatus(key, progress, status);
    }
    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) cache.setStatus(key, status);
    }
    @Override
    public final void setLocalPath(String key, String localPath) {
        if (cache != null) cache.setLocalPath(key, localPath);
    }
    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) cache.setDownloaded(key, downloaded);
    }

    /**
     * Returns false when there is no cache, the URI is null or empty, or a download is needed
     * while caching is disabled. It returns true when a download was queued or the item was
     * already present. For example, with overwrite false and an item that is cached and whose file
     * exists, no download runs and ALREADY_IN_CACHE is sent. If that file was removed from disk,
     * the item is downloaded again.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // getLocalPath is consulted only once isCached is true, because of short-circuit
                // evaluation.
                if (overwrite || !cache.isCached(fromUri) || !(new File(cache.getLocalPath(fromUri))).exists()) {
                    if (CachePrefs.isCacheEnabled()) {
                        // QUEUED is set before the downloader starts. The downloader receiver
                        // later moves the item to DOWNLOADING, then DOWNLOADED, CANCELLED or
                        // ERROR.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                        (new File(cache.getCacheDirPath())).mkdirs();
                        final String savePath = cache.generatePath(fromUri);
                        // The generated path is stored first, and TO_PATH is then read back from
                        // the cache so the downloader and the map hold the same path.
                        cache.setLocalPath(fromUri, savePath);
                        final Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.velvibex.jekafo.mali.extra.FROM_URI", fromUri);
                        downloadIntent.putExtra("com.velvibex.jekafo.mali.extra.TO_PATH", cache.getLocalPath(fromUri));
                        downloadIntent.putExtra("com.velvibex.jekafo.mali.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.velvibex.jekafo.mali.extra.AUTOPLAY", autoplay);
                        // The caller's overwrite flag only decides here whether to queue a
                        // download. The downloader itself is always told false.
                        downloadIntent.putExtra("com.velvibex.jekafo.mali.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.velvibex.jekafo.mali.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        this.startService(downloadIntent);
                    } else {
                        return false;
                    }
                } else {
                    // The cached branch does not consult CachePrefs, so already present items are
                    // reported even while caching is disabled.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    final String savePath = cache.getLocalPath(fromUri);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.velvibex.jekafo.mali.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.velvibex.jekafo.mali.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.velvibex.jekafo.mali.extra.TO_PATH", savePath);
                    broadcastIntent.putExtra("com.velvibex.jekafo.mali.extra.AUTOPLAY", autoplay);
                    // The stored path and the caller's autoplay flag go out with the broadcast, so
                    // receivers get the same extras as on a finished download.
                    this.sendBroadcast(broadcastIntent);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Broadcasts an action indicating that an AudioCache status has changed
     *
     * @param file   the service key
     * @param status the new status of the cache item
     */
    final void broadcastStatus(final String file, final CacheItem.CacheStatus status) {
        final Intent statusChangeIntent = new Intent();
        // The status travels as its enum name, so receivers must convert it back with valueOf.
        statusChangeIntent.setAction("com.velvibex.jekafo.mali.AudioCache.broadcast.STATUS_CHANGE");
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusChangeIntent.putExtra("com.velvibex.jekafo.mali.extra.STATUS", status.name());
        statusChangeIntent.putExtra("com.velvibex.jekafo.mali.extra.FILE", file);
        sendBroadcast(statusChangeIntent);
    }

    /**
     * A generic error with an empty FILE extra, used when no message or key is available to
     * report.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.velvibex.jekafo.mali.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvibex.jekafo.mali.extra.FILE", "");
        sendBroadcast(intent);
    }

    // receives broadcasts from the FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch acts only on keys the current map already holds, so results for unknown
            // keys are dropped. Because the receivers are unregistered before cache is set to
            // null, cache is non-null here.
            String action = intent.getAction();

            // This check stands apart from the else-if chain below, but an intent carries one
            // action, so at most one branch runs.
            if ("com.velvibex.jekafo.mali.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.velvibex.jekafo.mali.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.hasItem(key)) {
                    final String path = intent.getStringExtra("com.velvibex.jekafo.mali.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.velvibex.jekafo.mali.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // the download is complete
                final String key = intent.getStringExtra("com.velvibex.jekafo.mali.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.hasItem(key)) {
                    final String path = intent.getStringExtra("com.velvibex.jekafo.mali.extra.TO_PATH");
                    // The item is flagged as downloaded before its status becomes DOWNLOADED, so
                    // it is already marked by the time that change is reported.
                    cache.setDownloaded(key, true);
                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                    // Echoes the autoplay flag the downloader returns, which came from the
                    // original DOWNLOAD request.
                    final boolean autoplay = intent.getBooleanExtra("com.velvibex.jekafo.mali.extra.AUTOPLAY", false);
                    broadcastDownloaded(key, path, autoplay);
                }
            } else if ("com.velvibex.jekafo.mali.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.velvibex.jekafo.mali.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.hasItem(key)) {
                    cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                }
            } else if ("com.velvibex.jekafo.mali.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.velvibex.jekafo.mali.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.hasItem(key)) {
                    cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                    final String errorMessage = intent.getStringExtra("com.velvibex.jekafo.mali.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is sent in the FILE extra. Otherwise the
                    // generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.velvibex.jekafo.mali.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.velvibex.jekafo.mali.extra.FILE", errorMessage);
                        sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles saver results only for the file named in savingFile, which ignores results from a
     * save whose slot a later save took over. SAVED, CANCELLED and ERROR each clear the save state
     * and then start any pending load, which completes switchCache. For example, with loadedFile
     * "a.dat" and pendingFile "b.dat", a SAVED result for "a.dat" starts loading "b.dat".
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvibex.jekafo.mali.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.velvibex.jekafo.mali.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastSaved(file);
                    saving = false;
                    savingFile = "";
                    // The pending file is loaded even when the save was cancelled or failed, so a
                    // switch always goes ahead.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        // Also clears pendingFile when loadCache skipped it because that same file
                        // was already loading.
                        pendingFile = "";
                    }
                }
            } else if ("com.velvibex.jekafo.mali.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.velvibex.jekafo.mali.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.velvibex.jekafo.mali.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.velvibex.jekafo.mali.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * These lookups, like the delegates above, return false, NONE or "" after onDestroy has nulled
     * the map.
     */
    @Override
    public final boolean hasItem(String key) { return cache != null ? cache.hasItem(key) : false; }

    @Override
    public final boolean isCached(String path) { return cache != null ? cache.isCached(path) : false; }

    @Override
    public final CacheItem.CacheStatus getStatus(String key) { return cache != null ? cache.getStatus(key) : CacheItem.CacheStatus.NONE; }

    @Override
    public final String getLocalPath(String key) { return cache != null ? cache.getLocalPath(key) : ""; }
    @Override
    public final String getFileName(String key) { return cache != null ? cache.getFileName(key) : ""; }
    @Override
    public final String generatePath(String key) { return cache != null ? cache.generatePath(key) : ""; }

    /**
     * Ignores null or empty names and does nothing without a cache. It also skips a file that is
     * already loading, but it allows reloading the file already in use. Starting a different file
     * replaces loadingFile, so the earlier loader's result no longer matches and is ignored.
     */
    final void loadCache(String file) {
        if (file != null && file.length() > 0) {
            if (cache != null && !file.equals(loadingFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.velvibex.jekafo.mali.extra.FILENAME", file);
                loading = true;
                loadingFile = file;
                this.startService(intent);

                // A pending switch to this file is now satisfied by this load.
                if (file.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Handles loader results only for the file named in loadingFile. LOADED replaces the whole map
     * with the parcelled one carried by the intent. CANCELLED and ERROR only report the outcome
     * and clear the load state, leaving the current map in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velvibex.jekafo.mali.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.velvibex.jekafo.mali.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    // loadedFile changes only here, so switchCache and onDestroy save under the
                    // name of the last successful load.
                    loadedFile = file;
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.velvibex.jekafo.mali.extra.AUDIO_CACHE");
                    if (file.equals(pendingFile)) pendingFile = "";
                    // The new map needs the same fan-out listener as the one set in onCreate.
                    // Without it, status changes would stop producing broadcasts and callbacks.
                    cache.setListener(new CacheStatusListener() {
                        @Override
                        public void onStatusChanged(String file, CacheItem.CacheStatus status) {
                            broadcastStatus(file, status);
                            if (listener != null) listener.onStatusChanged(file, status);
                        }
                    });
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.velvibex.jekafo.mali.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.velvibex.jekafo.mali.extra.FILENAME", file);
                    sendBroadcast(loadedIntent);
                    // The load state is cleared after LOADED is broadcast, so a loadCache call
                    // made from a LOADED handler for the same file is still skipped as in
                    // progress.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.velvibex.jekafo.mali.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.velvibex.jekafo.mali.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.velvibex.jekafo.mali.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.velvibex.jekafo.mali.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * If no file is loaded yet, newFile is loaded at once. If a different file is loaded, newFile
     * is parked in pendingFile and the loaded file is saved, and the saver receiver starts the
     * load afterwards. Asking for the file already loaded cancels any pending switch. If a save of
     * the loaded file is already running, startSave skips it and that save's result starts the
     * pending load.
     */
    public final void switchCache(String newFile) {
        if (newFile.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                loadCache(newFile);
            } else if (!newFile.equals(loadedFile)) {
                pendingFile = newFile;
                startSave(loadedFile);
            } else {
                pendingFile = "";
            }
        }
    }

    /**
     * Cancels a download, if it is in progress
     *
     * @param fromUri the fromUri used to identify the download to be cancelled
     */
    public final void cancelDownload(final String fromUri) {
        // Only an item in DOWNLOADING gets a CANCEL request. Items that are QUEUED, finished or
        // unknown are left unchanged. A successful cancel comes back as a CANCELLED broadcast,
        // which sets the item's status.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED) {
                // queued downloads are left alone
            } else if (status == CacheItem.CacheStatus.DOWNLOADING) {
                final Intent intent = new Intent("com.velvibex.jekafo.mali.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.velvibex.jekafo.mali.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Marks an downloaded item as "deleted" and deletes the corresponding
     * file from local storage in the background
     *
     * @param fromUri the fromUri to be deleted
     */
    public final boolean deleteItem(final String fromUri) {
        // Returns false when there is no cache or key, caching is disabled, or the item is not
        // cached. Otherwise it returns true, which includes an empty stored path, where nothing
        // changes. When the file exists, true means only that the deletion has started.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (CachePrefs.isCacheEnabled()) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getLocalPath(fromUri);
                    if (path != null && path.length() > 0) {
                        if ((new File(path)).exists()) {
                            // Runs after the background task finishes. On success the item goes
                            // back to not downloaded and READY, and DELETED is sent. On failure
                            // only an error broadcast is sent.
                            final DeleteFileTask.DeleteCallback deleteCallback = new DeleteFileTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // onDestroy may have cleared the cache while the file was
                                        // being deleted.
                                        if (cache != null) {
                                            cache.setDownloaded(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                        }
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        // The error text comes from a string resource with the
                                        // file path formatted into it.
                                        final String errorMessage = getString(R.string.unable_to_delete_file, path);
                                        broadcastError(fromUri, errorMessage);
                                    }
                                }
                            };
                            new DeleteFileTask(deleteCallback).execute(path);
                        } else {
                            // The file is already gone, so the state is reset at once and no
                            // DELETED broadcast is sent.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Sends a broadcast indication a downloaded has been successfully deleted
     * @param key the url from which the file was downloaded
     * @param path the path to which the deleted file was saved
     */
    private void broadcastDeleted(final String key, final String path) {
        // Carries the item key and the path of the removed file.
        final Intent intent = new Intent();
        intent.setAction("com.velvibex.jekafo.mali.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvibex.jekafo.mali.extra.FROM_URI", key);
        intent.putExtra("com.velvibex.jekafo.mali.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Sends a broadcast indication a downloaded has been successfully downloaded
     * @param key the url from which the file was downloaded
     * @param path the path to which the downloaded file was saved
     * @param autoplay whether this item was queued to autoplay
     */
    private void broadcastDownloaded(final String key, final String path, final boolean autoplay) {
        // Sent after the item is marked as downloaded, with the downloader's path and autoplay
        // flag.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.velvibex.jekafo.mali.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.velvibex.jekafo.mali.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.velvibex.jekafo.mali.extra.TO_PATH", path);
        broadcastIntent.putExtra("com.velvibex.jekafo.mali.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(final String key, final String path) {
        // Reports the path the downloader writes to, as given in its DOWNLOADING broadcast.
        final Intent intent = new Intent();
        intent.setAction("com.velvibex.jekafo.mali.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvibex.jekafo.mali.extra.FROM_URI", key);
        intent.putExtra("com.velvibex.jekafo.mali.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Sends a broadcast indicating an error has occurred
     * @param key the URL of the file
     * @param error the error message, if applicable
     */
    private void broadcastError(final String key, final String error) {
        // Unlike the downloader-error path, this form puts the message in ERROR_MESSAGE and the
        // item key in FILE.
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.velvibex.jekafo.mali.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.velvibex.jekafo.mali.extra.ERROR_MESSAGE", error);
        errorIntent.putExtra("com.velvibex.jekafo.mali.extra.FILE", key);
        sendBroadcast(errorIntent);
    }

    private void broadcastSaved(String file) {
        // Sent only for a SAVED result that matches savingFile.
        final Intent intent = new Intent();
        intent.setAction("com.velvibex.jekafo.mali.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvibex.jekafo.mali.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    /**
     * Ignores null or empty names and does nothing without a cache. It skips a name already being
     * saved. A different name replaces savingFile, so the earlier save's result is then ignored.
     * The cast requires the current cache to be an AudioCacheMap so it can go into the intent as a
     * parcelable.
     */
    private void startSave(String newFile) {
        if (newFile != null && newFile.length() > 0) {
            if (cache != null && !newFile.equals(savingFile)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.velvibex.jekafo.mali.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                intent.putExtra("com.velvibex.jekafo.mali.extra.FILENAME", newFile);
                saving = true;
                savingFile = newFile;
                this.startService(intent);
            }
        }
    }

    /**
     * Shared by saver and loader cancellations, so receivers can tell them apart only by the
     * FILENAME extra.
     */
    final void broadcastCancelled(String file) {
        final Intent intent = new Intent();
        intent.setAction("com.velvibex.jekafo.mali.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvibex.jekafo.mali.extra.FILENAME", file);
        sendBroadcast(intent);
    }
}
