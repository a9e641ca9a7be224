/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome by
 * broadcast. Each stage is also written to a private SharedPreferences "STATUS" key, which the
 * static readStatus helpers let other components poll. LOAD reads a fresh file into the static
 * loadedPlaylist, EXPAND builds a new playlist from that one plus string-array resources and can
 * save it, and SAVE writes loadedPlaylist out. EXPAND and SAVE therefore rely on an earlier LOAD,
 * EXPAND or setLoadedPlaylist. CANCEL is caught on the main thread in onStartCommand, which sets
 * the volatile fields that the worker checks after each step.
 */
package com.velvibex.jekafo.mali;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio198537_PlaylistManager extends IntentService {
	
	/**
	 * Set by a CANCEL intent in onStartCommand on the main thread and read by onHandleIntent on
	 * the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the most recent load or save; onStartCommand and onDestroy set its
	 * cancelMode from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, while EXPAND and
	 * SAVE read it.
	 */
	private static Playlist loadedPlaylist;
	
	
	public Audio198537_PlaylistManager() {
		super("Audio198537_PlaylistManager");
		
		// Only the in-memory value starts at UNKNOWN; the preferences keep whatever was last
		// committed.
		status = PlaylistStatus.UNKNOWN;
	}
	
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
	 * status stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the age is measured from when loading started.
				long curTime = System.currentTimeMillis();
				loader.open(this, fileName);
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					long age = curTime - loader.lastModified;
					// A maxAgeMillis of zero or less turns the age check off. With the default of
					// one day (86400000), a file modified 25 hours earlier has an age of 90000000,
					// which is greater, so it is STALE and never read. A negative age, from a
					// modification time in the future, is also treated as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status            = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs    = contextWrapper.getSharedPreferences("com.velvibex.jekafo.mali.Audio198537.PlaylistManager", Context.MODE_PRIVATE);
		// Returns UNKNOWN when nothing has been stored yet. Stored values come only from setStatus
		// writing status.name(), so valueOf maps them back to the enum.
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
		 	status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String outFileName) {
		final String OUT_FILE_NAME = outFileName;
		// A null playlist or a null or empty file name goes to the else branch, which reports
		// ERROR_SAVING; a null name is then left out of the error broadcast.
		if (playlist != null && OUT_FILE_NAME != null && ! "".equals(OUT_FILE_NAME)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader with a write-mode instance makes a later CANCEL target the save.
			// onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, OUT_FILE_NAME);
					setStatus      (PlaylistStatus.SAVED);
					Intent intent  = new Intent        ();
					intent.setAction                   ("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory                 (Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME", OUT_FILE_NAME);
				    sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus     (PlaylistStatus.ERROR_SAVING);
				    broadcastError(OUT_FILE_NAME, null);
				}
			}
		} else {
		    setStatus     (PlaylistStatus.ERROR_SAVING);
		    broadcastError(OUT_FILE_NAME, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status                   = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.velvibex.jekafo.mali.Audio198537.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit blocks until the value is written, which keeps the stored status in step
				// with the broadcast sent right after each call.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction                   ("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.broadcast.ERROR");
		intent.addCategory                 (Intent.CATEGORY_DEFAULT);
		// The STATUS extra comes from the field, so each caller in this class calls setStatus just
		// before this method.
		intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.STATUS", status.name());
		if (fileName   != null) intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME"   , fileName);
		if (playlistId != null) intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish on destroy; only a load is cancelled, while the
		// expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL can reach a load or
		// expand that is still running in onHandleIntent. The CANCEL intent itself is still queued
		// afterwards and reaches an empty branch there.
		if (intent != null) {
			final String ACTION = intent.getAction();
			if ("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.action.CANCEL".equals(ACTION)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// lataus tiedostosta
			if ("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.action.LOAD".equals(action)) {
				setStatus                 (PlaylistStatus.LOADING);
				final String   FILE_NAME  = intent.getStringExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME"            );
				// The default maximum age is one day in milliseconds.
				final long MAX_AGE_MILLIS = intent.getLongExtra  ("com.velvibex.jekafo.mali.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (FILE_NAME != null && ! "".equals(FILE_NAME)) {
					Playlist playlist = loadPlaylist(FILE_NAME, MAX_AGE_MILLIS);
					// Cancellation is checked only after loadPlaylist returns, because a cancelled
					// load returns null and leaves the status at LOADING. Any of the three flags
					// counts as a cancel.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus     (PlaylistStatus.CANCELLED_LOADING);
						broadcastError(FILE_NAME, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent intentBroadcast = new Intent        ();
								intentBroadcast.setAction                        ("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentBroadcast.addCategory                      (Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast, so receivers that
								// call getLoadedPlaylist get the new playlist.
								loadedPlaylist               = playlist;
								intentBroadcast.putExtra         ("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME"   , FILE_NAME);
								sendBroadcast                    (intentBroadcast);
							}
						} else {
							final Intent intentBroadcast = new Intent();
							intentBroadcast.setAction                        ("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentBroadcast.addCategory                      (Intent.CATEGORY_DEFAULT);
							// The status here is the one loadPlaylist left behind: STALE,
							// NOT_FOUND or ERROR_LOADING.
							intentBroadcast.putExtra         ("com.velvibex.jekafo.mali.PlaylistManager.extra.STATUS"     , status.name());
							intentBroadcast.putExtra         ("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME"   , FILE_NAME);
							sendBroadcast                    (intentBroadcast);
						}
					}
				} else {
					setStatus     (PlaylistStatus.ERROR_LOADING);
					broadcastError(FILE_NAME, null);
				}
			
			// laajennus resursseista
			} else if ("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist LOADED_PLAYLIST = loadedPlaylist;
				if (LOADED_PLAYLIST != null) {
					Playlist playlist                                 = null;
					final String SOURCE_PLAYLIST_ID                = LOADED_PLAYLIST.id;
					// Each of the four ids defaults to 0 and must name a string-array resource for
					// getStringArray to succeed.
					final int    FILES_RES_ID                      = intent.getIntExtra    ("com.velvibex.jekafo.mali.PlaylistManager.extra.FILES_RES_ID"       , 0);
					final int    TITLES_RES_ID                     = intent.getIntExtra    ("com.velvibex.jekafo.mali.PlaylistManager.extra.TITLES_RES_ID"      , 0);
					final int    DESCRIPTIONS_RES_ID               = intent.getIntExtra    ("com.velvibex.jekafo.mali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int    TRACK_TYPES_RES_ID                = intent.getIntExtra    ("com.velvibex.jekafo.mali.PlaylistManager.extra.TRACK_TYPES_RES_ID" , 0);
					final String FILE_NAME                         = intent.getStringExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME");
					// True only when SAVE_AFTER_EXPANDING is true and the name is not "". A null
					// FILE_NAME passes the first test, and savePlaylist then reports ERROR_SAVING.
					final boolean SHOULD_SAVE_EXPANDED_PLAYLIST    = ! "".equals(FILE_NAME) &&
					                                                 intent.getBooleanExtra        ("com.velvibex.jekafo.mali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus     (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, LOADED_PLAYLIST.id);
					} else {
						if (LOADED_PLAYLIST != null) {
							Resources res = getResources();
							if (res != null) {
								// The builder is seeded with the source's id and title and copies
								// its description, source, category and language. The tracks come
								// from the four parallel resource arrays.
								expander = new Playlist.PlaylistBuilder(LOADED_PLAYLIST.id, LOADED_PLAYLIST.title);
								if (expander != null) {
									final String[] files       = res.getStringArray(FILES_RES_ID);
									final String[] titles      = res.getStringArray(TITLES_RES_ID);
									final String[] descriptions      = res.getStringArray(DESCRIPTIONS_RES_ID);
									final String[] trackTypes = res.getStringArray(TRACK_TYPES_RES_ID);
									expander.description      = LOADED_PLAYLIST.description;
									expander.source           = LOADED_PLAYLIST.source;
									expander.category         = LOADED_PLAYLIST.category;
									expander.language         = LOADED_PLAYLIST.language;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// CANCELLED_EXPANDING here means the cancelled branch above has already
					// broadcast the error, so it is not reported twice.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported above
					} else if (expander != null && expander.isCancelled()) {
						setStatus     (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, SOURCE_PLAYLIST_ID);

					} else {
						
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								final Intent intentBroadcast = new Intent();
								intentBroadcast.setAction                         ("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								intentBroadcast.addCategory                       (Intent.CATEGORY_DEFAULT);
								// Replacing the loaded playlist with the expanded one makes a
								// later SAVE write the expanded version.
								loadedPlaylist               = playlist;
								intentBroadcast.putExtra    ("com.velvibex.jekafo.mali.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast                     (intentBroadcast);
							}
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							if (SHOULD_SAVE_EXPANDED_PLAYLIST) {
								savePlaylist(playlist, FILE_NAME);
							}
							
						} else {
							setStatus     (PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, SOURCE_PLAYLIST_ID);
						}
					}
				} else {
					setStatus     (PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
				
			// tallennus tiedostoon -- tallennetaan viimeksi ladattu tai laajennettu lista
			} else if ("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.action.SAVE".equals(action)) {
				// Setting SAVING here, before savePlaylist sets it again, makes onDestroy leave
				// the loader running even for input that savePlaylist will reject.
				setStatus                    (PlaylistStatus.SAVING);
				final String OUT_FILE_NAME = intent.getStringExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, OUT_FILE_NAME);
				
			// peruutus hoidetaan onStartCommandissa
			} else if ("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
}
