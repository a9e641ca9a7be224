/*
 * Runs playlist work on a background worker: it loads a playlist file if the file is recent
 * enough, rebuilds the current playlist by adding tracks from string-array resources, and saves
 * the current playlist to a file. The playlist being worked on lives in a static field that other
 * code reads and sets directly. Each step records its status twice, in a field and in shared
 * preferences, so the static query methods can report progress without a service instance. Results
 * go out as broadcasts. A CANCEL intent is caught in onStartCommand, which flags the running
 * loader and builder so that the worker thread stops.
 */
package com.velvibex.jekafo.mali;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio200355_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of the service and by the rest of the package; onHandleIntent
	 * replaces it only after a load or expansion succeeds.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * onHandleIntent sets it on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistStorage;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError reads it for the STATUS extra, so
	 * callers set the status before reporting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio200355_PlaylistManager() {
		super("Audio200355_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the file opened, was not cancelled and is young enough.
	 * Otherwise it returns null, and the status already set explains why.
	 */
	private Playlist loadPlaylist(String fileName, long acceptableAgeMilliSecs) {
		Playlist p = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				long currentTimeMilliSecs = System.currentTimeMillis();
				playlistStorage.open(this, fileName);
				// If the load is cancelled, the status is left as the caller set it (LOADING) and
				// null is returned. A file that is not a playlist is an ERROR_LOADING.
				if (playlistStorage.isCancelled() == false && playlistStorage.hasFailed() == false) { 
					// Measured from when the load began, so the time spent opening the file does
					// not count toward the age.
					long fileAge = currentTimeMilliSecs - playlistStorage.lastModified;
					// With the one-day default (86,400,000 ms), a file written two hours ago has
					// age 7,200,000, so it is read and marked FRESH. A file dated in the future
					// gets a negative age and is STALE. A limit of zero or less turns off the age
					// check.
					if (acceptableAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= acceptableAgeMilliSecs)) {
						p = playlistStorage.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else setStatus(PlaylistStatus.STALE);
				} else if (playlistStorage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Lets other components read the progress without the service; it returns UNKNOWN if no status
	 * was ever stored. valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.velvibex.jekafo.mali.Audio200355.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				s = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name skips the write and reports ERROR_SAVING. An
	 * IOException during the write also falls through to that error path, and only success returns
	 * early.
	 */
	private void savePlaylist(Playlist p, String fileName) {
		if (p != null && fileName != null && "".equals(fileName) == false) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistLoader(p);
			if (playlistStorage == null) {
				return;
			}
			try {
				playlistStorage.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME", fileName);
				this.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this one sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences("com.velvibex.jekafo.mali.Audio200355.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String id) {
		Intent intent = new Intent();
		intent.setAction("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null ) intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME", fileName);
		if (id != null) intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.PLAYLIST_ID", id);
		this.sendBroadcast(intent);
	}
	
	/**
	 * These checks read the persisted status, so they reflect the most recent step of any
	 * instance, even one that has finished.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A save in progress is left to finish, but a pending or running load is switched to cancel
	 * mode. Any expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null && (playlistStorage.isPending()  || playlistStorage.isRunning())) {
				playlistStorage.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if ("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.action.LOAD".equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					String fileName = intent.getStringExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME");
					// When the extra is absent, the maximum age is one day.
					long acceptableAgeMilliSecs = intent.getLongExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
					if (fileName != null && "".equals(fileName) == false) {
						Playlist loadedPlaylist = this.loadPlaylist(fileName, acceptableAgeMilliSecs);
						// The service flag and the flags on the loader and builder are all
						// checked, since a CANCEL can arrive on the main thread at any time while
						// the load runs.
						if (cancelled == false && (playlistStorage == null || playlistStorage.isCancelled() == false) && (playlistExpander == null || playlistExpander.isCancelled() == false)) {
							if (loadedPlaylist != null) {
								if (loadedPlaylist != null) {
						            Intent broadcast = new Intent();
						            broadcast.setAction("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.broadcast.PLAYLIST_LOADED");
						            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						            currentPlaylist = loadedPlaylist;
						            broadcast.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME", fileName);
						            sendBroadcast(broadcast);
								}
							} else {
								Intent broadcast = new Intent();
								broadcast.setAction("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The status tells receivers why nothing was loaded: STALE,
								// NOT_FOUND or ERROR_LOADING.
								broadcast.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.STATUS", status.name());
								broadcast.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME", fileName);
					            sendBroadcast(broadcast);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(fileName, null);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(fileName, null);
					}
				} else if ("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.action.EXPAND".equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Takes a snapshot so that a call to setCurrentPlaylist from elsewhere does
					// not change the source partway through the expansion.
					Playlist p = currentPlaylist;
					if (p != null) {
						String playlistId = p.id;
						int filesArrayResourceId = intent.getIntExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILES_RES_ID", 0);
						int titlesArrayResourceId = intent.getIntExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descriptionsArrayResourceId = intent.getIntExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int trackTypesArrayResourceId = intent.getIntExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						String fileName = intent.getStringExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME");
						boolean saveAfterExpanding = false;
						// A null file name also passes this test; in that case savePlaylist later
						// reports ERROR_SAVING.
						if ("".equals(fileName) == false) {
							saveAfterExpanding = intent.getBooleanExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						}
						Playlist expandedPlaylist = null;
						if (cancelled == false) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							if (p != null) {
								Resources r = this.getResources();
								if (r != null) {
									// The builder takes the id and title, then copies the
									// remaining metadata from the current playlist. addTracks
									// receives the four resource arrays as parallel lists.
									playlistExpander = new Playlist.PlaylistBuilder(p.id, p.title);
									if (playlistExpander != null) {
										files = r.getStringArray(filesArrayResourceId);
										titles = r.getStringArray(titlesArrayResourceId);
										descriptions = r.getStringArray(descriptionsArrayResourceId);
										trackTypes = r.getStringArray(trackTypesArrayResourceId);
										playlistExpander.description = p.description;
										playlistExpander.author = p.author;
										playlistExpander.category = p.category;
										playlistExpander.coverImage = p.coverImage;
										expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
									}  
								}
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, p.id);
						}
						// Cancellation is checked before success, so a builder cancelled partway
						// never publishes its result, even if build returned one.
						if (status == PlaylistStatus.CANCELLED_EXPANDING) {
							// already reported above
						} else if (playlistExpander != null && playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
					            Intent broadcast = new Intent();
					            broadcast.setAction("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					            currentPlaylist = expandedPlaylist;
					            broadcast.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					            sendBroadcast(broadcast);
							}
							// Saving happens after the EXPANDED broadcast, so receivers learn of
							// the new playlist before any SAVED or error broadcast.
							if (saveAfterExpanding) this.savePlaylist(expandedPlaylist, fileName);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if ("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.action.SAVE".equals(action)) {
					// SAVE always writes the static current playlist; the intent carries only the
					// file name.
					setStatus(PlaylistStatus.SAVING);
					Playlist currentPlaylist = Audio200355_PlaylistManager.currentPlaylist;
					String fileName = intent.getStringExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME");
					this.savePlaylist(currentPlaylist, fileName);
				} else if ("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.action.CANCEL".equals(action)) {
					// Cancellation is handled in onStartCommand
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while a
		// LOAD or EXPAND is still running. The CANCEL intent itself is then queued, and
		// onHandleIntent ignores it.
		if (intent != null && ("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistStorage != null) playlistStorage.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			if (playlistExpander != null) playlistExpander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
