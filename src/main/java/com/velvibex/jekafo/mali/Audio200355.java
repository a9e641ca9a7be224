/*
 * Shows one audio playlist as a RecyclerView list with toolbar music controls, and drives a bound
 * AudioService through start intents and direct calls. The playlist is either built at once from
 * string-array resources or, when expandable, loaded and expanded by Audio200355_PlaylistManager,
 * whose results come back as broadcasts to PlaylistManagerReceiver. AudioServiceReceiver copies
 * playback state into the seek bar, time labels, play/pause buttons and a blinking paused
 * indicator. Long-press menu actions set a track as ringtone, notification or alarm sound after a
 * write-settings then storage permission chain, share track text, show a track-info dialog filled
 * by background metadata tasks, or manage cached downloads.
 */
package com.velvibex.jekafo.mali;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for the toolbar controls and the row-click and
 * row-menu listener for AudioListAdapter, so refreshPlaylistAdapter passes `this` for all three
 * roles and every callback lands in the methods below.
 */
public class Audio200355 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioItemClickListener, AudioListAdapter.AudioItemContextMenuListener {
    // constants for handling permission requests
    private static final int RC_READ_EXT_STORAGE_REQUEST_SET_RINGTONE = 1;
    /**
     * Request codes 1 to 3 do double duty: they are the permission request codes and also choose
     * the sound type in requestStoragePermission and onRequestPermissionsResult (1 ringtone, 2
     * notification, 3 alarm). They must stay distinct from each other and from the settings-screen
     * code 50.
     */
    private static final int RC_READ_EXT_STORAGE_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int RC_READ_EXT_STORAGE_REQUEST_SET_ALARM_SOUND = 3;

    // constant for Write Settings permission
    private static final int RC_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Dialog ids for the managed showDialog flow: showing DIALOG_GETTING_TRACK_INFO makes
     * onPrepareDialog start the metadata fetch, and its result is shown through DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean defaultEnabled = true;

    // navigation helper instance
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    // variables for handling permission requests
    private int pendingRequestCode = -1;
    /**
     * A value of -1 in both fields means no operation is pending. pendingRequestType holds the
     * playlist position of the track to set, because the permission and settings-screen callbacks
     * only carry the request code; every cancel, denial and completion path resets both to -1.
     */
    private int pendingRequestType = -1;

    // flag that indicates whether non-configuration instance has been retained
    private boolean retainingInstance;

    // type of audio player
    private PlayerType playerType = PlayerType.STREAM;

    // playlist
    private Playlist playlist;

    // bound service state
    private boolean serviceBound = false;
    /**
     * serviceBinding is true from bindService until onStop, covering the gap before
     * onServiceConnected; onStart checks both flags so it never binds twice, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBinding = false;

    // audio service
    private AudioService audioService;

    // media cache service
    private AudioCacheService cacheService;
    /**
     * Set only by cacheServiceConnection; while cacheService is null the cache task skips its work
     * and the download and delete menu actions fall back to start intents for AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheStore cacheStore;

    // background task that updates the cache state of the tracks
    private UpdateCacheStateTask cacheStateTask;

    // toast and status text view reference
    private Toast toast = null;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing, and is
     * saved under "StatusText" so the title survives recreation; the service receiver compares it
     * with the no_track string.
     */
    private String statusText;
    /**
     * The view fields are looked up lazily and cached; setting one to null forces a fresh
     * findViewById on next use, which playTrack and onStop rely on.
     */
    private TextView trackTitleView;

    // color filters to show active/inactive state
    private int activeColor = -536870913;
    /**
     * Both colors start with the same fixed value and are replaced in applyThemeColors; the
     * shuffle and repeat indicators use activeColor when a mode is on and inactiveColor when it is
     * off.
     */
    private int inactiveColor = -536870913;

    // toolbar color
    private int toolbarColor;

    // blinking status
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label; blinkVisible starts false, so the ticks go hidden,
     * shown, hidden and so on. Code that stops the timer also sets the label VISIBLE, since it may
     * have stopped on a hidden tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView stays null until setCurrentTimeText first looks it up, so early
            // ticks do nothing and leave the flag unchanged.
            if (currentTimeView != null) {
                // show or hide the current time for a blinking indicator
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // toggle blink flag
                blinkVisible = !blinkVisible;
            }
        }
    });

    // flags for context menu items
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags decide which entries onCreateContextMenu adds and whether onContextItemSelected
     * acts on them; shareMenuVisible instead controls the share action in the options menu.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    // flag: do we need any Refresh options in the action bar?
    private boolean needRefreshAction;
    /**
     * needRefreshAction decides whether the options menu keeps its refresh item,
     * playlistExpandable whether the list is loaded through the playlist manager, and
     * refreshAnimating records an animation requested before the refresh item existed. All three
     * are saved and restored across recreation.
     */
    private boolean playlistExpandable;
    private boolean refreshAnimating;

    // flag: are we showing the track info dialog?
    boolean showingTrackInfo;
    /**
     * The track-info fields hold the dialog text so onPrepareDialog can fill the view again and
     * the dialog can be rebuilt after recreation; a null or empty field hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // metadata task to get track info
    AudioItem pendingTrackInfoItem;
    /**
     * pendingTrackInfoItem is non-null while a metadata fetch is under way; it is saved as a
     * parcelable so a recreated activity knows a fetch was pending, and both fields are cleared
     * when the result arrives or the progress dialog is cancelled.
     */
    MetadataTask trackInfoTask;

    // URL of the last stream whose status page could not be read
    volatile String lastErrorHtml;

    // our recycler view
    protected RecyclerView recyclerView;

    // list layout manager
    protected LinearLayoutManager layoutManager;

    // flag: play the first track once the service is available
    private boolean refreshOnResume;

    // refresh menu item
    private MenuItem refreshMenuItem;

    /**
     * -1 means not yet resolved; onCreate replaces it with the app accent color, which is later
     * passed to AppInfo.getLabel for the share text fallback.
     */
    int themeAccent = -1;
    private int lastRotation = -1;

    /**
     * Inflated once in onCreateDialog and kept, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * Handler used to post work to the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Binding starts in onStart or playTrack; on connect the activity takes the service from the
     * binder's reference and then syncs the seek bar, blinking indicator, playlist and mode
     * indicators with it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // get the service
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service, so the cast only holds for services
            // that return a ServiceBinder.
            Audio200355.this.audioService = (AudioService) binder.serviceReference.get();
            Audio200355.this.serviceBound = true;

            // be sure to immediately update the UI with current information
            updateSeekBar();

            // get the state of the service
            if (Audio200355.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // set the blinking indicator
                if (blinkTimer != null) {
                    // A service that was paused before the activity came back resumes the blinking
                    // time label, matching what AudioServiceReceiver does on a Paused broadcast.
                    blinkTimer.start();
                }
            }

            // set the playlist in the service, but do NOT play
            if ((playlist != null) && (audioService != null)) {
                // An empty service gets our playlist. If the service already holds a playlist that
                // isSameAs ours, the activity adopts the service's object instead, so current
                // index and playback state are shared with what is playing. In both cases playback
                // is not started.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Index 0 and autoplay off hand the list over without starting playback;
                    // playTrack and the play button send the actual play intents.
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // From here on the activity and the service share one Playlist object, so
                    // changes to its current index or modes are seen by both.
                    playlist = servicePlaylist;
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);

                    // refresh the adapter to reflect the current item
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    // The adapter may be missing if the list was never built, for example while an
                    // expandable playlist is still loading.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // When refreshOnResume is set, the first track plays as soon as the service is
                // available, and the flag is cleared so this happens once.
                if (refreshOnResume) {
                    // just play the first track
                    playTrack(0);
                    refreshOnResume = false;
                }
            }

            // set the indicators to the current state
            updateShuffleIndicator(getShuffleMode());
            // getShuffleMode and getRepeatMode read the saved preferences first, so the indicators
            // show the stored choice rather than whatever mode the service holds.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays set until onDestroy
            // clears it.
            Audio200355.this.serviceBound = false;
        }
    };

    /**
     * On connect the cache service loads its state from the per-activity cache file; on disconnect
     * the cache store reference is dropped with the bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio200355.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio200355.this.cacheServiceBound = true;
            // The file name is fixed per activity, so each audio screen keeps its own cache state
            // file.
            Audio200355.this.cacheService.loadCache("Audio200355_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio200355.this.cacheServiceBound = false;
            // cacheService itself is not cleared here, so code that checks it for null can still
            // see the old reference after a disconnect.
            Audio200355.this.cacheStore = null;
        }
    };

    // updates the seek bar and current time once per second while playing
    private Runnable seekUpdater = new Runnable() {
        // Posted by updateSeekBar and reposts itself every 1000 ms while the service reports
        // playing; once playback stops it stops rescheduling until updateSeekBar posts it again.
        @Override
        public final void run() {
            // Both the service and the seek bar must be present; onStop clears seekBar, so a tick
            // after onStop does nothing and ends the chain.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar is given -1, which ProgressBar
                    // clamps to its minimum, and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Using the seek bar's postDelayed ties the tick to the view's message
                        // queue, so it runs on the main thread where views may be touched.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

	@Override
    public void onSaveInstanceState(Bundle outState) {
        // The base call saves view and managed-dialog state; the keys below must match those read
        // back in onCreate.
        super.onSaveInstanceState(outState);

        // save the pending track info item, if any
        if (pendingTrackInfoItem != null) {
            // A pending item tells the recreated activity that a track-info fetch was under way,
            // so onCreate sets autoShowTrackInfo.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // save the last error URL
        outState.putString("LastBad7Html", lastErrorHtml);

        // save track info dialog state and contents
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read while the dialog is showing; otherwise the last stored
        // trackInfoScrollY is not written to the bundle and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The dialog text is saved even when hidden, because it costs little and onPrepareDialog
        // only uses it while showingTrackInfo is true.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // save list state
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        // The refresh animation flag is saved under the key for starting progress when the action
        // is ready, so the animation resumes once the new menu exists.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Get label to identify activity in tracking software.
     *
     * @return Current activity title for tracking.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Both analytics getters return fixed values: the localized activity title and the type
        // "Audio".
        return getString(R.string.Audio200355_activity_title);
    }

    /**
     * Get activity type for tracking.
     *
     * @return Activity type for tracking.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Get whether we should control the window background color.
     *
     * @return true if we should set the window background color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        // do not handle color, we will let the default prevail
        return false;
    }

    /**
     * Get array of parent class names.
     *
     * @return Activity hierarchy.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, so the navigation hierarchy
        // can change without code changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Get whether this is a detail activity.
     *
     * @return True if detail activity; false if top-level.
     */
    @Override
    protected boolean isDetailActivity() {
        return false; // this is a top-level activity
    }

    /**
     * Get whether parent is reachable.
     *
     * @return True if parent is reachable; false otherwise.
     */
    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static ParentChecker for the "material" layout.
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Get whether to display a toolbar for this activity.
     *
     * @return True if activity should show a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true; // activity displays a toolbar.
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Check whether the Write Settings permission is granted. This is required
     * for saving a new ringtone.
     */
    private boolean canWriteSettings() {
        // Defaults to true because before API 23 the write-settings permission is granted at
        // install time and there is nothing to check.
        boolean isGranted = true;

        // Settings.System.canWrite exists only from API 23, so the version check must come first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isGranted = Settings.System.canWrite(this);
        }

        return isGranted;
    }

    /**
     * Ask the user to grant the Write Settings permission.
     */
    private void requestWriteSettingsPermission(int requestRingtoneOrSound, int contextItemId) {
        // The pending request is stored before leaving the app, because the system settings screen
        // returns through onActivityResult with only code 50 and no track information.
        pendingRequestCode = requestRingtoneOrSound;
        pendingRequestType = contextItemId;

        String message = getString(R.string.write_settings_permission_request);

        // OK opens the system write-settings screen for this app; Cancel, any other button and a
        // back-press cancel all clear the pending request so a later result cannot act on a stale
        // track.
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case AlertDialog.BUTTON_POSITIVE: {
                    // show the request dialog
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the settings screen directly on this app's entry
                    // rather than the full app list.
                    intent.setData(Uri.parse("package:com.velvibex.jekafo.mali"));
                    // The result arrives in onActivityResult under code 50, which re-checks
                    // canWriteSettings and then continues with the storage step.
                    startActivityForResult(intent, RC_WRITE_SETTINGS_REQUEST);
                }
                break;

                // Negative and unknown button values fall through to the same reset as a cancel.
                case AlertDialog.BUTTON_NEGATIVE:
                    // fall-through
                default:
                    // cancel
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog without a button counts as a cancel.
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Request the WRITE_EXTERNAL_STORAGE permission if needed, then set the sound.
     */
    private void requestStoragePermission(int requestRingtoneOrSound, int contextItemId) {
        // The pending values are written first because every path below that leaves the method,
        // either a rationale dialog or the system permission prompt, ends in an asynchronous
        // callback that needs them.
        pendingRequestCode = requestRingtoneOrSound;
        pendingRequestType = contextItemId;

        // Only WRITE_EXTERNAL_STORAGE is checked; if it is already granted the sound is set
        // immediately in the else branch.
        if (ContextCompat.checkSelfPermission(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // explain why the permission is needed before requesting it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A rationale is shown when the user denied the permission before; only OK goes on
                // to the system prompt.
                final String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            // pendingRequestCode equals the requestRingtoneOrSound passed in, so
                            // the grant result returns under the same code 1, 2 or 3.
                            ActivityCompat.requestPermissions(Audio200355.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;

                        case AlertDialog.BUTTON_NEGATIVE:
                            // fall-through
                        default:
                            // cancel the operation
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            }

            // No explanation needed, we can request the permission.
            else {
                // The system prompt reports back to onRequestPermissionsResult, which maps the
                // code to a sound type and uses pendingRequestType as the track position.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestRingtoneOrSound);
            }
        }

        // the permission is already granted
        else {
            // call the appropriate method if request type is known
            switch (requestRingtoneOrSound) {
            // Code to type mapping: for example code 2 with position 5 sets track 5 as the
            // notification sound. Other codes fall through without action and only reset the
            // pending values.
            case RC_READ_EXT_STORAGE_REQUEST_SET_RINGTONE:
                setAsRingtoneOrSound(contextItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case RC_READ_EXT_STORAGE_REQUEST_SET_NOTIFICATION_SOUND:
                setAsRingtoneOrSound(contextItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case RC_READ_EXT_STORAGE_REQUEST_SET_ALARM_SOUND:
                setAsRingtoneOrSound(contextItemId, RingtoneManager.TYPE_ALARM);
                break;
            // no default
            }

            // reset pending information
            pendingRequestCode = -1;
            // The pending values are cleared only on this synchronous path; the asynchronous paths
            // clear them in their own callbacks.
            pendingRequestType = -1;
        }
    }

    /**
     * Starts the playlist manager service to load the saved JSON playlist; maxAgeMillis is passed
     * on as the oldest saved copy to accept. The manager answers with a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand the playlist from
     * resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // start the load operation in an IntentService
        Intent intent = new Intent("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.action.LOAD", null, this, Audio200355_PlaylistManager.class);
        // The same file name is used by expandPlaylist and savePlaylist, so load, expand and save
        // all work on one file.
        intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME", "Audio200355_playlist.json");
        intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // startService returns at once; the list is filled only when the broadcast arrives.
        startService(intent);
    }

    /**
     * Check if a URL differs from the last one whose status page could not be read.
     *
     * @param html the URL to check
     *
     * @return true if the URL is not null and differs from the last error URL.
     */
    private boolean isNewErrorHtml(String html) {
        // Returns false for a null URL and for the URL last recorded in lastErrorHtml. For
        // example, after one failed status read of a stream, a second track-info request for the
        // same URL skips the network fetch and shows the dialog without stream status.
        return (html != null) && (!html.equals(lastErrorHtml));
    }

    /** The steps the track info helper classes hand on to. */
    void clearTrackInfoTask() {
        // Clears the running task and the pending item together, so the progress dialog's cancel
        // listener finds nothing to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        // Sets the track-info scroll offset back to the top for the next dialog.
        trackInfoScrollY = 0;
    }

    /**
     * Show track information.
     */
    void showTrackInfo(final AudioItem item, final IcecastMetadata metadata) {
        // May be called from a metadata task callback, so all view and dialog work is posted to
        // the handler created with the activity on the main thread. The task fields are cleared
        // first so a late cancel of the progress dialog does not try to cancel a finished task.
        final Audio200355 me = this;

        // clear the pending track info item
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // show the track info on the main thread
        if (handler != null) {
            // Without the handler nothing is shown and the progress dialog stays up; the handler
            // field is final and set when the activity is constructed.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // remove the "Getting Track Info" dialog
                    me.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // create the full description
                    String fullDescription;
                    // The check compares references with IcecastMetadata.empty(), so only that
                    // exact object counts as no metadata; any other object, even one with empty
                    // values, takes the detailed branch.
                    if ((metadata != null) && (metadata != IcecastMetadata.empty())) {
                    	String lineSep = System.getProperty("line.separator");

                        // With a stream title the dialog title gets two line breaks and the title;
                        // for example "Radio One" with stream title "Song X" becomes "Radio One",
                        // a blank line, then "Song X".
                        if (metadata.getStreamTitle().length() > 0) {
                            fullDescription = item.title + lineSep + lineSep + metadata.getStreamTitle();
                        }
                        else {
                            fullDescription = item.title;
                        }
                        trackInfoTitle = fullDescription;

                        // The status section is built line by line: online or offline, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, each
                        // from a format resource with the metadata number.
                        String status = (metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        status += lineSep + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
                        status += lineSep + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
                        status += lineSep + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
                        status += lineSep + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                        trackInfoShoutcast = status;
                    }
                    else {
                        // Without metadata the status section is set to an empty string, which
                        // onPrepareDialog treats as hidden.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // set the other fields of the track info dialog
                    trackInfoArtist = "";
                    // Artist, album and year are always blank here, so those sections stay hidden;
                    // only the title, status and the item's description can appear.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // show the track information
                    showingTrackInfo = true;
                    // The fields must be set before showDialog, because onPrepareDialog reads them
                    // to fill the view; showingTrackInfo true is also what makes onPrepareDialog
                    // fill it at all.
                    showDialog(DIALOG_TRACK_INFO);

                    // the result of this check is not used
                    isNewErrorHtml(item.url);
                }
            });
        }
    }

    /**
     * Update the shuffle indicator for the given shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // enable or disable shuffle indicator
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        // The button may not exist if the music controls stub did not inflate. SEQUENTIAL and
        // unknown modes reset the icon and use the inactive tint; SHUFFLE only changes the tint to
        // the active color.
        if (shuffleButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Update the shuffle mode for the playlist and service.
     *
     * @param shuffleMode the shuffle mode (SHUFFLE, SEQUENTIAL)
     * @param message optional message, or null if none needed
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message) {
        // update the playlist
        if (this.playlist != null) {
            // The activity's playlist takes the mode and is reshuffled each time shuffle is
            // switched on.
            this.playlist.shuffleMode = shuffleMode;
            // if we need to shuffle, shuffle the playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's playlist is updated separately because it may be a different object from
        // ours.
        Playlist pl = null;
        if (this.audioService != null) {
            pl = this.audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            // shuffle the service's playlist too, unless it has the same tracks as ours
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When hasSameTracks reports the service's list matches ours, for example the same
                // object adopted in onServiceConnected, it was already shuffled above and is not
                // shuffled a second time.
                if ((this.playlist == null) || !pl.hasSameTracks(this.playlist)) {
                    pl.shuffle();
                }
            }
        }

        // update the indicators
        updateShuffleIndicator(shuffleMode);

        // save the shuffle mode
        final SharedPreferences settings = getSharedPreferences("com.velvibex.jekafo.mali.AudioActivity", MODE_PRIVATE);
        // The shared preferences file is the same one getShuffleMode and getRepeatMode read, so
        // the saved mode wins over playlist and service modes on the next read.
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The mode is stored as its enum name; getShuffleMode parses it with valueOf,
                // which throws for an unknown name, so enum constants must not be renamed without
                // migrating stored values.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());

                // commit the edits!
                editor.commit();
            }
        }

        // show the message, if any
        if ((message != null) && (message.length() > 0)) {
            // Menu-driven changes pass null and show no toast; indicator clicks pass a message.
            showToast(message);
        }
    }

    /**
     * Update the repeat indicator for the given repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // enable or disable repeat indicator
        ImageView repeatIndicatorView = findViewById(R.id.indicator_repeat);
        // OFF and unknown modes show the plain repeat icon with the inactive tint; ONE_TRACK
        // switches to the repeat-one icon and ALL_TRACKS keeps the plain icon, both ending with
        // the active tint.
        if (repeatIndicatorView != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicatorView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                final int colorPrimary = ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary);
                repeatIndicatorView.setColorFilter(colorPrimary);
                repeatIndicatorView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Method to update the repeat mode for the playlist and service.
     *
     * @param repeatMode the repeat mode (OFF, ONE_TRACK, ALL_TRACKS)
     * @param message optional message, or null if none needed
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
        // update the repeat mode on the audioService and playlist
        if (this.audioService != null) {
            // The service gets the mode through its setter while the playlist field is written
            // directly; when both share one Playlist object, as after onServiceConnected, both
            // writes reach the same list.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // update the indicator
        updateRepeatIndicator(repeatMode);

        // save the repeat mode
        final SharedPreferences settings = getSharedPreferences("com.velvibex.jekafo.mali.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name, like the shuffle mode, and parsed back with valueOf in
                // getRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());

                // commit the edits!
                editor.commit();
            }
        }

        // show the message, if any
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Show a confirmation dialog with OK and Cancel buttons.
     *
     * @param prompt the localized prompt string
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the `which` value; the
        // cancel listener covers back-press and outside taps.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Update the button to show the appropriate Pause/Play state given whether we
     * are currently playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service is playing and holds our playlist; for example,
        // while the service plays another screen's playlist, this screen shows Play.
        boolean showPause;
        // check if we are playing this playlist
        if (isPlaying && isPlayingThisPlaylist()) {
            showPause = true;
        }
        else {
            showPause = false;
        }

        // The buttons are cached lazily so this works whether or not
        // setupToolbarMusicControlButtons has run.
        if (playButton == null) {
        	playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
            	playButton.setVisibility(View.GONE);
            }
            else {
            	playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
        	pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
            	pauseButton.setVisibility(View.VISIBLE);
            }
            else {
            	pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check whether the audio service is using this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist that isSameAs ours, whether it is playing,
        // paused or stopped; many callers combine it with a separate playing check.
        return (this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Get the shuffle mode from the saved settings, the playlist or the service.
     *
     * @return the shuffle mode (SHUFFLE, SEQUENTIAL)
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // get the shuffle mode
        Playlist.ShuffleMode shuffleMode = null;

        // get the shuffle mode from the settings
        SharedPreferences settings = getSharedPreferences("com.velvibex.jekafo.mali.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // The stored name defaults to SEQUENTIAL and valueOf either returns a constant or
            // throws, so the playlist and service fallbacks below only run when the preferences
            // object is null.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // if we did not get the shuffle mode from the settings, default to the playlist's shuffle mode
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            // if we don't have a Playlist object yet, try the AudioService
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            // if that didn't work either, default to SEQUENTIAL
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        // return the shuffle mode
        return shuffleMode;
    }

    /**
     * Method to show a toast with the given message.
     *
     * @param message the toast message
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // if needed, create the toast
            if (this.toast == null) {
                // One Toast is created and reused, so a quick second message replaces the first
                // instead of queuing behind it.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            // if we were able to create a toast, set the text and show it
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Get the repeat mode from the saved settings, the playlist or the service.
     *
     * @return the repeat mode (OFF, ONE_TRACK, ALL_TRACKS)
     */
    private Playlist.RepeatMode getRepeatMode() {
        // get the repeat mode
        Playlist.RepeatMode repeatMode = null;

        // get the repeat mode from the settings
        SharedPreferences settings = getSharedPreferences("com.velvibex.jekafo.mali.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // Defaults to OFF; as with shuffle, the fallbacks only run when the preferences object
            // is null.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // if we did not get the repeat mode from the settings, default to the playlist's repeat mode
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            // if we don't have a Playlist object yet, try the AudioService
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            // if that didn't work either, default to OFF
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        // return the repeat mode
        return repeatMode;
    }

    /**
     * Apply the current theme colors.
     *
     * @param toolbarColor the toolbar text color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int toolbarColor) {
        //
        // initialize the active and inactive colors
        //

        // toolbar
        if (toolbarColor == -1) {
            // -1 means take the color from the toolbar theme; a theme id of 0 means the attribute
            // is unset, and activeColor then keeps its previous value.
            int themeId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, themeId);
                this.activeColor = ThemeUtils.getToolbarColor(themedContext);
            }
        }
        else {
            this.activeColor = toolbarColor;
        }
        // The inactive color starts equal to the active one and is then derived from the toolbar
        // theme as a secondary color of activeColor, so without a toolbar theme both colors stay
        // the same.
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, themeId);
            this.inactiveColor = ThemeUtils.readSecondaryColor(themedContext, this.activeColor);
        }

        ImageView imageView;

        // Transport buttons and time labels always use the active color; the indicators start
        // inactive and are later retinted by updateShuffleIndicator and updateRepeatIndicator.
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Called from onCreate and again from onToolbarSwatchReady, so the indicator tints are
        // reset here and must be reapplied by the update methods if a mode is on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
    }

    /**
     * Set the given track as ringtone, notification sound or alarm sound.
     */
    private void setAsRingtoneOrSound(int ringtoneContextItemIndex, int ringtoneType) {
        // check that external storage is mounted
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // simply warn the user it couldn't be set
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else {
            // The index is a playlist position, taken either from the context menu item id or from
            // pendingRequestType after a permission round trip; an invalid position gives a null
            // item and the could-not-get-item toast.
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(ringtoneContextItemIndex)) {
                    item = playlist.getItem(ringtoneContextItemIndex);
                }
                else {
                    item = null;
                }

                // if we got the item, set it as the ringtone
                if (item != null) {
                    // check if this is a live stream
                    if (item.streamType.isLive()) {
                        // Live streams have no fixed file, so they are rejected with a toast
                        // naming the requested sound type.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // can still be set on devices without a phone radio.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
					    // The actual copy and registration happen in SetRingtoneService; the
					    // intent carries the item, the playlist folder for locating local assets
					    // and the RingtoneManager type.
					    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					    ringtoneIntent.putExtra("com.velvibex.jekafo.mali.SetRingtoneService.AUDIO_ITEM", item);
					    ringtoneIntent.putExtra("com.velvibex.jekafo.mali.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					    ringtoneIntent.putExtra("com.velvibex.jekafo.mali.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					    startService(ringtoneIntent);
					}
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony, so the ringtone option is only
        // hidden when the service exists and reports PHONE_TYPE_NONE.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Get the name for the given ringtone, notification, or alarm sound type.
     */
    private String getTypeName(int ringtoneType) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, so callers must pass one of the constants used in
        // requestStoragePermission.
        String typeName;

        switch(ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Play the item with the given ID.
     */
    private void playTrack(int trackId) {
        // trackId is a list position. The playlist's current index changes even if nothing plays
        // because the adapter or service is missing.
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }

        // prepare to play it
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is fetched through the adapter only to confirm that the position exists in what
        // the list shows.
        AudioItem item = (adapter != null) ? adapter.getItem(trackId) : null;
        if ((item != null) && (this.audioService != null)) {
            // set the queue index and autoplay mode
            this.audioService.setPlaylist(playlist);
            this.audioService.playlistIndex = 0;

            // do NOT go into autoplay mode; simply stop at the end
            this.audioService.setAutoPlay(false);

            // start the service (which will play the given item when the play intent is sent)
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // The service reads the track index extra to decide which item of the playlist to
            // play.
            intent.putExtra("com.velvibex.jekafo.mali.extra.TRACK_INDEX", trackId);
            startService(intent);

            // reset the track title view
            Audio200355.this.trackTitleView = null;

            // be sure this activity has the current progress and status
            if (!this.serviceBound) {
                // bind the service so we get current information immediately
                this.serviceBinding = true;
                // The same play intent is used to bind; serviceBinding keeps onStart from binding
                // a second time, and onServiceConnected refreshes the seek bar once connected.
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // When already bound the seek bar is refreshed at once; the track title is filled
                // because trackTitleView was just cleared.
                updateSeekBar();
            }
        }
    }

    /**
     * Get the analytics event name for this activity type.
     */
    private static String getAnalyticsEventName() {
        // Returns "audio_event", the lowercase type followed by "_event".
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Set the current time text.
     */
    private void setCurrentTimeText(String currentText) {
        // get the current time text view
        if (this.currentTimeView == null) {
            // The label is looked up on first use; the blink timer also relies on this field being
            // set here.
            this.currentTimeView = findViewById(R.id.time_current);
        }

        // set the current time to the given text
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentText);
        }
    }

    /**
     * Set the track title and remember it as the status text.
     */
    private void setTrackTitle(String title) {
    	// The text is stored before the view is checked, so the status survives even when the
    	// title view is absent.
    	this.statusText = title;
        // get the track title view
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
		}

        // set the title to the given text
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Set the total time text.
     */
    private void setTotalTimeText(String totalText) {
        // get the total text view
        if (this.totalTimeView == null) {
            // Looked up on first use and cached like the other time label.
            this.totalTimeView = findViewById(R.id.time_total);
        }

        // set the total to the given text
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalText);
        }
    }

    /**
     * Expand the playlist.
     */
    private void expandPlaylist() {
        // start the expand operation in an IntentService
        Intent intent = new Intent("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio200355_PlaylistManager.class);
        // The manager receives an empty playlist carrying only id, source, modes and owner; it
        // fills it from the four resource arrays given below. setCurrentPlaylist must run before
        // startService so the service finds the builder's result.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio200355/playlist_672314_580972_200355";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerName = getClass().getName();

        // The playlist is handed over through a static slot in the manager class, not through the
        // intent; the receivers read it back with getCurrentPlaylist.
        Audio200355_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four arrays are read by index, so the files, titles, descriptions and track types
        // must have matching lengths and order.
        intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILES_RES_ID", R.array.Audio200355_track_files);
        intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio200355_track_titles);
        intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio200355_track_descriptions);
        intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio200355_track_types);
        intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME", "Audio200355_playlist.json");
        // Saving after expanding writes the result to the same JSON file that loadPlaylist reads,
        // so the next start can load instead of expand.
        intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // After starting the service the refresh animation starts, or is queued if the menu item
        // does not exist yet; PLAYLIST_EXPANDED or an expanding error stops it.
        startService(intent);

        // start animation of the refresh menu item
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and afterwards only swaps in the current playlist, then
     * restores the scroll position and handles a pending play-first-track request.
     */
    private void refreshPlaylistAdapter() {
        // if we have a recycler view defined, get its adapter and swap the playlist
        if (recyclerView != null) {
	        // create the audio list adapter for our list of tracks
	    	if (recyclerView.getAdapter() == null) {
		        // The activity is passed as context, row click listener and row context-menu
		        // listener.
		        AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio200355);
				recyclerView.setAdapter(adapter);
			}
			else {
				// give the adapter the current playlist
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

	        // restore the scroll position
	        SharedPreferences settings = getPreferences(MODE_PRIVATE);
	        if (settings != null) {
	            // The "listIndex" value is written by saveListState into the activity's private
	            // preferences, which is a different file from the shared file that holds the
	            // shuffle and repeat modes.
	            int listIndex = settings.getInt("listIndex", 0);
	            if (layoutManager != null) {
	                layoutManager.scrollToPosition(listIndex);
	            }
	        }

	        // if the flag says we need to play the first track, do so when the
	        // service is preparing, or paused on another playlist
	        if (this.refreshOnResume && (this.playlist != null) && (this.audioService != null)) {
				// The first track is played only when the service is preparing, or paused on
				// another playlist; in every other case the flag is still cleared so the request
				// does not repeat.
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isPreparing() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrack(0);
				}
				this.refreshOnResume = false;
			}
        }
    }

    /**
     * Save the list scroll position and playlist state in the preferences.
     */
    private void saveListState() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example a row taller than the screen, so -1 is stored as 0 to keep scrollToPosition
        // valid.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Playback state is stored by enum name and the current index as a
                        // position, -1 when there is none.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // finishes pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Give the service the new playlist, keeping the current track where possible.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Gives the service the freshly loaded playlist while keeping the track it is on. Callers
        // assign this.playlist before calling, so this.playlist and newPlaylist are normally the
        // same object here.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list isEqualTo ours, no index work is needed. Otherwise the
                // method continues only when the service's list isSameAs the new one; a service
                // holding an unrelated playlist is left untouched.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // get the index of the current track
                    int savedIndex = servicePlaylist.currentIndex();
                    // The service's saved index is trusted only if its item matches the service's
                    // current item. Otherwise the current item is searched in the new list by
                    // item, then by URL; for example a track at index 3 in the old list that moved
                    // to index 5 gives savedIndex 5.
                    if ((savedIndex == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(savedIndex), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();

                        // find the current item in the new playlist
                        if (curItem != null) {
                            savedIndex = newPlaylist.indexOf(curItem);

                            // if we didn't find it, check by URL
                            if (savedIndex == -1) {
                                savedIndex = newPlaylist.indexOfUrl(curItem.url);
                            }
                        }
                        else {
                            savedIndex = -1;
                        }
                    }

                    // set the current index of the new playlist to reflect the current track
                    if (newPlaylist.isValidIndex(savedIndex)) {
                        // An index that was not found (-1) or is out of range leaves the new
                        // playlist's current index unchanged.
                        newPlaylist.setCurrentIndex(savedIndex);
                    }
                }

                // set the playlist's play state from the AudioService
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // set the playlist in the service, but DO NOT play
            audioService.setPlaylist(newPlaylist);
            // The service gets the new list without starting playback, as in onServiceConnected.
            audioService.playlistIndex = 0;
        }
    }

    /**
     * Play the clicked track.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);

            // send the "play_<activity>" event
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Stop the refreshing animation.
     */
    private void stopRefreshAnimation() {
        // Collapsing the refresh item's action view ends its animation; the flag is cleared so
        // onCreateOptionsMenu does not restart it.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Create a context menu for the item at the given position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id is the row position, which
        // onContextItemSelected uses as the playlist index. For example, a long-press on row 4
        // adds the ringtone entry as group 1, id 4.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            // get the audio item
            final AudioItem item = playlist.getItem(position);

            // create the context menu options
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track-info entry; it is only added when the item exists, while
                // the sound and share entries are added for any valid position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // don't show the ringtone menu item if we don't have telephony
                if (hasTelephony()) {
                    // The ringtone entry is left out on devices without telephony, matching the
                    // check in setAsRingtoneOrSound.
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        // The base activity calls this to set the layout, which must contain the recycler, music
        // controls stub and seek bar ids used later.
        setContentView(R.layout.audio_main);
    }

    private void startRefreshAnimation() {
        // With the menu item present the animation starts now; without it, refreshAnimating
        // records the request and onCreateOptionsMenu starts the animation once the item exists.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        }
        else {
            this.refreshAnimating = true;
        }
    }

    void updateSeekBar() {
	    // The seek bar is looked up on every call. It is enabled and filled only while the service
	    // holds our playlist; otherwise it is disabled and keeps its last values.
	    this.seekBar = findViewById(R.id.seekbar);

	    if (this.seekBar != null) {
	        // if the service is available and it is playing this list, then get its status
	        if ((this.audioService != null) && isPlayingThisPlaylist()) {
	            // set the seek bar to reflect the current status of the playing track
	            this.seekBar.setEnabled(true);

	            // if the service is loaded, update the total time and current time
	            if (this.audioService.hasTrack()) {
	                // update the total time and current time
	                this.seekBar.setMax(this.audioService.getDuration());
	            	// The title is only written when the cached view reference is null, which
	            	// happens after playTrack or onStop clear it; otherwise the receivers keep it
	            	// current.
	            	if (this.trackTitleView == null) {
			            Audio200355.this.setTrackTitle(this.audioService.getTrackTitle());
	            	}

	                // -1 from the service means no position yet, shown as 0 progress and 0:00.
	                int seekPosition = this.audioService.getPosition();
	                if (seekPosition != -1) {
	                    this.seekBar.setProgress(seekPosition);
	                    setCurrentTimeText(TimeFormatter.format(seekPosition));
	                }
	                else {
	                    this.seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
	                }

	                // A duration of -1 shows 0:00 as the total time.
	                int totalTrackTime = this.audioService.getDuration();
	                if (totalTrackTime != -1) {
	                    setTotalTimeText(TimeFormatter.format(totalTrackTime));
	                }
	                else {
	                	setTotalTimeText("0:00");
	                }

	                // if the service is playing, schedule a runnable to update the seek bar
	                if (this.audioService.isPlaying()) {
	                    // The once-a-second updater is started only while playing; a paused track
	                    // shows a fixed position.
	                    this.seekBar.postDelayed(this.seekUpdater, 1000L);
	                }
	            }
	            else {
	                this.seekBar.setProgress(0);
	            }

	            // The listener is set again on every call and replaces the previous one, so only
	            // one seek listener is ever active.
	            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                @Override
	                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
	                    // update position in song, if the user dragged the seek bar
	                    if (fromUser && (Audio200355.this.audioService != null)) {
	                        // A drag always moves the label, but the service only seeks while it
	                        // holds our playlist; the fromUser check keeps programmatic progress
	                        // updates from seeking.
	                        if (isPlayingThisPlaylist()) {
	                            // seek to the new position in the song
	                            Audio200355.this.audioService.seekTo(progress);
	                        }

	                        // update the current time to reflect the seeking position
	                        setCurrentTimeText(TimeFormatter.format(progress));
	                    }
	                }

	                @Override
	                public final void onStartTrackingTouch(SeekBar bar) {
	                    // do nothing
	                }

	                @Override
	                public final void onStopTrackingTouch(SeekBar bar) {
	                    // do nothing
	                }
	            });

	            // update the Play/Pause button
	            updatePlayPauseButtons(Audio200355.this.audioService.isPlaying());
	        }
	        else {
	            // A disabled bar cannot be dragged, so no seek can reach a service that is on
	            // another playlist.
	            this.seekBar.setEnabled(false);
	        }
	    }
	}

    /**
     * Hands the current playlist to the manager through the same static slot, then asks it to
     * write the JSON file; the manager answers with PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.action.SAVE", null, this, Audio200355_PlaylistManager.class);
        intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME", "Audio200355_playlist.json");
        Audio200355_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Wires all toolbar controls to onClick; this must run after the music controls stub is
     * inflated in onCreate or the lookups find nothing.
     */
    private void setupToolbarMusicControlButtons() {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
	}

    /**
     * Builds share text from an item: the title, then artist, album and year in parentheses
     * separated by commas, then the URL for radio streams. For example title "Song", artist "A"
     * and year "1999" give "Song (A, 1999)" before formatting with listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                // get the audio item data
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // start with the title
                nowPlayingText += item.title;

                // build the metadata info string
                if (hasArtist || hasAlbum || hasYear) {
                    // The parentheses are added only when at least one of artist, album or year is
                    // non-empty, so a bare title has no trailing "()".
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // if this is a radio stream, append the URL
                if (item.isRadioStream()) {
                    // The URL is separated by a space only when text precedes it.
                    if (nowPlayingText.length() > 0) {
                        // separate this from previous text
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            }
            else if (item.url != null && item.url.length() > 0) {
                // Without a title, the item's URL is used on its own.
                nowPlayingText = item.url;
            }
        }

        // The result is always passed through the listening_to format, even when no text was
        // built.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * Handle event broadcast from PlaylistManager service.
     */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    /**
	     * Receive callback for action dispatched by filters
	     */
		@Override
		public void onReceive(Context context, Intent intent) {
	        // Reattaching gives the service our playlist object again at the end of a load or
	        // expansion; it defaults to true and is cleared in the cases below.
	        boolean reattachService = true;

	        // get the action of this event
	        String action = intent.getAction();

	        // Broadcasted when the PlaylistManager has finished loading a saved playlist.
			if ("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // reattach only if the service has no playlist or the same playlist as ours
	            if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
	                // Reattach is skipped when there is no service, or when the service holds a
	                // non-null playlist that is not isSameAs ours, so a service playing another
	                // screen's list keeps it.
	                reattachService = false;
	            }

				// get the playlist, which was updated with new metadata
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The saved modes are read before the field is replaced and then applied to the
				// loaded playlist, so preferences override whatever modes the saved file held.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
		        // The manager leaves the loaded playlist in its static slot; a null here means
		        // nothing usable was loaded and the UI is left as it was.
		        Playlist updatedPlaylist = Audio200355_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
		            playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is updated before the adapter refresh so the list can reflect
					// which track the service is on.
					updateServicePlaylist(playlist);

			        // refresh the playlist to reflect whether it is the current playlist
			        refreshPlaylistAdapter();

			        // refresh currently selected shuffle and repeat mode
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// save the playlist with the new metadata
					savePlaylist();

					// The playlist was just saved above, so the file holds the metadata the load
					// added.
					if (reattachService) {
						// reattach the playlist to the service
			            audioService.setPlaylist(playlist);
			            audioService.playlistIndex = 0;
					}

					// update the seek bar to reflect the current status of the media player
					updateSeekBar();

			        // if the service is paused on this playlist, start the blinking indicator
			        if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
			            // Matches onServiceConnected: a paused service on this playlist shows the
			            // blinking time label.
			            if (blinkTimer != null) {
			                blinkTimer.start();
			            }
			        }
				}
			}
			else if ("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, or one older than the allowed age, so the list is rebuilt
				// from resources; that also starts the refresh animation.
				expandPlaylist();
			}
			else if ("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            // reattach only if the service has no playlist or the same playlist as ours
	            if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
	                // Same reattach rule as for a loaded playlist.
	                reattachService = false;
	            }

				// get the playlist, which was updated with new metadata
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
		        Playlist updatedPlaylist = Audio200355_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
		            playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

			        // refresh the playlist to reflect whether it is the current playlist
			        refreshPlaylistAdapter();

			        // refresh currently selected shuffle and repeat mode
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (reattachService) {
						// reattach the playlist to the service
			            audioService.setPlaylist(playlist);
			            audioService.playlistIndex = 0;
					}
				}
				// The animation stops even when no playlist came back, so a failed expansion does
				// not leave it spinning.
				stopRefreshAnimation();
			}
			else if ("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// we don't need to do anything here
			}
			else if ("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is a PlaylistStatus name; valueOf throws for any other string,
				// so the manager must send exact constant names.
				String statusText = intent.getStringExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.STATUS");
				if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        // stop the refresh animation
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
				}
			}
		}
	}

	/**
	 * Handle event broadcast from AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Show or hide various indicators based on service state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    /**
	     * Receive callback for action dispatched by filters
	     */
		@Override
		public void onReceive(Context context, Intent intent) {
	        // get the action of this event
	        String action = intent.getAction();

	        // check if the action pertains to our playlist...
			if (isPlayingThisPlaylist()) {
				// Broadcasted when the AudioService's player state changes.
				if ("com.velvibex.jekafo.mali.broadcast.STATE_CHANGED".equals(action)) {
					// get the state and the player type
					String playerStateName = intent.getStringExtra("com.velvibex.jekafo.mali.extra.STATE");
					intent.getIntExtra("com.velvibex.jekafo.mali.extra.PLAYER_TYPE", 0);

					// set the seek bar and associated widgets as needed for the new state
					AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
					// Everything in this receiver runs only while isPlayingThisPlaylist holds, so
					// broadcasts about another screen's playlist leave this UI alone. The state
					// extra must be an exact PlaybackState name, since valueOf throws for null or
					// unknown strings.
					switch (playerState) {
					// Stopped resets the bar and label, shows Play, stops the blink with the label
					// visible, and blanks the title unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkTimer != null && currentTimeView != null) {
						    blinkTimer.stop();
						    currentTimeView.setVisibility(View.VISIBLE);
						}
						// Comparing with no_track keeps the "no track" message in place instead of
						// replacing it with a blank title.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							Audio200355.this.setTrackTitle("");
						}
						break;
					// Preparing shows the service's track title and the Pause button before audio
					// starts, so the user can pause a slow load.
					case Preparing:
						if (audioService != null) {
							Audio200355.this.setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Playing calls updateSeekBar, which sets the new duration and starts the
					// once-a-second updater.
					case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows Play and starts the blinking time label; the blink is stopped
					// by Stopped, Preparing, Playing or onStop.
					case Paused:
						updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                    }

					// refresh list in case it represents the item whose state changed
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// notifyDataSetChanged redraws every row, since the changed item is not
					// identified.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.velvibex.jekafo.mali.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Position updates default to 0 when the extra is missing.
						int position = intent.getIntExtra("com.velvibex.jekafo.mali.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.velvibex.jekafo.mali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.velvibex.jekafo.mali.extra.NOW_PLAYING_TEXT");
					// An empty or missing text shows no_track. While the service is stopped, a
					// non-empty text is blanked unless the title already reads no_track.
					if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
					    if (audioService != null) {
					        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							    if ((Audio200355.this.statusText != null) && !Audio200355.this.statusText.equals(getString(R.string.no_track))) {
									nowPlayingText = "";
								}
							}
						}
					}
					else {
						nowPlayingText = getString(R.string.no_track);
					}

					// Both paths go through setTrackTitle, so statusText stays in step with the
					// view.
					Audio200355.this.setTrackTitle(nowPlayingText);
				}
				else if ("com.velvibex.jekafo.mali.broadcast.TRACK_CHANGED".equals(action)) {
				    // do nothing
				}
				else if ("com.velvibex.jekafo.mali.broadcast.ERROR".equals(action)) {
					// Service errors replace the track title with the error message; a missing
					// message leaves the title unchanged.
					String errorMessage = intent.getStringExtra("com.velvibex.jekafo.mali.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
					    Audio200355.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Updates the cache state of the tracks in the background.
	 */
	final class UpdateCacheStateTask extends AsyncTask {
	    // our activity
	    Audio200355 activity;

		/**
		 * Update the cache state of each track.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
    		// Runs off the main thread and walks the playlist, matching each track's cache entry
    		// with the service's state, then returns whether any cache entry changed so
    		// onPostExecute can refresh the list.
    		boolean autoClean;
            boolean autoDownload;
            boolean updatedList = false;

            // Nothing happens without a playlist and a cache service; the result is then false and
            // the list is not refreshed.
            if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
	            // get the latest cache preferences
	            autoClean = CachePrefs.isCleanupEnabled();
	            // The clean-up and queue settings are read once per run, so a change during the
	            // run takes effect on the next one.
	            autoDownload = CachePrefs.isQueueEnabled();

                AudioItem currentItem = null;
                boolean isSamePlaylist;

	            // With a service, statuses are matched against its current item; without one, only
	            // the clean-up of missing downloads runs in the else branch.
	            if (this.activity.audioService != null) {
	                isSamePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());

	                if (isSamePlaylist) {
	                    currentItem = this.activity.audioService.getCurrentItem();
    	            }
	                else {
	                    // When the service holds another playlist, AudioItem.empty() is used as
	                    // the current item and isSamePlaylist is false, so no track here is
	                    // treated as current.
	                    currentItem = AudioItem.empty();
	                }

    	            final int playlistSize = this.activity.playlist.size();

                    AudioItem item;

    	            // Cancellation is checked once per track, so cancel(true) from onStop ends the
    	            // loop at the next item.
    	            for (int i = 0; i < playlistSize; i++) {
                        // check if we have been cancelled
                        if (isCancelled()) {
                            break;
                        }

                        // get the URL of the item
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
							final String url = item.url;

	                        // The match with the current item decides both whether a stale PLAYING
	                        // or STREAMING status is reset and whether this track gets the live
	                        // status below.
	                        boolean matchedCurrent = item.matches(currentItem);

							// first, check the cached status of the item
							if (this.activity.cacheService.hasItem(url)) {
								final CacheItem cacheItem = this.activity.cacheService.getItem(url);

								// with clean-up on, clear the downloaded flag unless the file is known to exist locally
								if (autoClean && cacheItem.downloaded && !this.activity.hasMediaFile(url)) {
                                    // With clean-up on, an entry marked downloaded whose local
                                    // file no longer exists is marked not downloaded.
                                    this.activity.cacheService.setDownloaded(url, false);
                                    updatedList = true;
								}

								// check if the item needs to be downloaded
								final CacheItem.CacheStatus status = cacheItem.status;
								// Queued items are downloaded only when auto-download is on, the
								// item is downloadable and it is not a live stream.
								if (autoDownload && (status == CacheItem.CacheStatus.QUEUED)) {
								    if (!item.isDownloadable()) {
								        // do nothing; item does not need downloading
								    }
								    else if (item.streamType.isLive()) {
								        // do nothing; item should not be prefetched
								    }
								    else {
										this.activity.cacheService.download(item.url, false, false);
									}
								}

                                // if we aren't playing this one, change the status
                                else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && (!isSamePlaylist || !matchedCurrent)) {
                                    // A PLAYING or STREAMING status on a track the service is not
                                    // on is left over from earlier playback and is set to STOPPED.
                                    this.activity.cacheService.setStatus(url,CacheItem.CacheStatus.STOPPED);
									updatedList = true;
								}
							}

                            // now, check if this is the current track
							if (isSamePlaylist && matchedCurrent) {
								// The current track gets STREAMING or PLAYING while the service
								// plays, or PAUSED while it is paused; a stopped service leaves
								// the status as set above.
								if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url,CacheItem.CacheStatus.STREAMING);
                                        updatedList = true;
                                    }
									else {
                                        this.activity.cacheService.setStatus(url,CacheItem.CacheStatus.PLAYING);
                                        updatedList = true;
                                    }
								}
								else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(url,CacheItem.CacheStatus.PAUSED);
                                    updatedList = true;
								}
							}
						}
					}
				}
				else {
				    // Without a service only the downloaded flags are checked, using the same rule
				    // as the branch above.
				    final int playlistSize = this.activity.playlist.size();

                    AudioItem item;

                    for (int i = 0; i < playlistSize; i++) {
                        // check if we have been cancelled
                        if (isCancelled()) {
                            break;
                        }

                        // get the URL of the item
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
	                        final String url = item.url;
	                        // with clean-up on, clear the downloaded flag unless the file is known to exist locally
	                        if (autoClean && this.activity.cacheService.hasItem(url) && this.activity.cacheService.getItem(url).downloaded
	                                && !this.activity.hasMediaFile(url)) {
                                this.activity.cacheService.setDownloaded(url, false);
                                updatedList = true;
	                        }
                        }
                    }
                }
            }

			// The flag is boxed because the task is declared with raw Object types.
			return new Boolean(updatedList);
    	}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Finished updating status, so refresh the list.
		 *
		 * @param result flag indicating if the list was updated or not
		 */
		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread; the list is redrawn only when the task was not cancelled
			// and something changed.
			Boolean updatedList = (Boolean) result;

			// update list
			if (!isCancelled() && updatedList) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
			}
		}
	}

    /**
     * False for a null or empty URL or when there is no cache service; otherwise the cache service
     * maps the URL to a local path and the file's existence decides.
     */
    private boolean hasMediaFile(final String urlString) {
        // return a flag indicating if the cached file exists
        return (this.cacheService != null) && (urlString != null) && (urlString.length() > 0)
                && new File(this.cacheService.getLocalPath(urlString)).exists();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code from the settings screen is not used; canWriteSettings is checked again,
        // and on success the pending operation resumes with the storage permission step.
        if (requestCode == RC_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a cancel earlier in the flow has already
                // cleared them.
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    // try again (which will request the storage permission if necessary)
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        // The base class is called for every request code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // call super method
        super.onBackPressed();
    }

    @Override
	public void onClick(View view) {
        // Play, pause and stop act only through the service; previous and next fall back to moving
        // the local playlist cursor when the service is on another list.
        if (view != null) {
        	int viewId = view.getId();
        	if (viewId == R.id.play) {
				if (this.audioService != null) {
			        // Play always hands our playlist to the service first, so pressing Play
			        // switches the service to this screen's list.
			        this.audioService.setPlaylist(this.playlist);
			        this.audioService.playlistIndex = 0;

				    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				    // The current index of our playlist is sent as the track to play, or 0 when
				    // there is no playlist.
				    intent.putExtra("com.velvibex.jekafo.mali.extra.TRACK_INDEX", (this.playlist != null ? this.playlist.currentIndex() : 0));
				    intent.putExtra("com.velvibex.jekafo.mali.extra.PLAYER_TYPE", 0);

				    startService(intent);

		            // send the "play_<activity>" event
		            getAnalyticsEventName();
		            getActivityTitleForAnalytics();
				}
        	}
        	else if (viewId == R.id.pause) {
				// Pause and stop send intents even when the service is on another playlist, so
				// they act on whatever it is playing.
				if (this.audioService != null) {
			        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				    startService(intent);
				}
  			}
        	else if (viewId == R.id.stop) {
				if (this.audioService != null) {
			        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				    startService(intent);
				}
        	}
        	else if (viewId == R.id.prev) {
				// When the service holds our list it moves to the previous track; otherwise only
				// the local cursor moves and the list is redrawn to show the new current row.
				if (isPlayingThisPlaylist()) {
					// send an intent to the service
					Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				else if (this.playlist != null) {
					this.playlist.previous();

					// refresh the adapter to update the currently playing indicator
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
        	}
        	else if (viewId == R.id.next) {
				// Same rule as previous: the service skips when it holds our list, else the local
				// cursor advances with a manual reason.
				if (isPlayingThisPlaylist()) {
					// send an intent to the service
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);

					// refresh the adapter to update the currently playing indicator
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
        	}
        	else if (viewId == R.id.indicator_shuffle) {
			    // Shuffle toggles between the two modes, read from the saved preferences through
			    // getShuffleMode.
			    Playlist.ShuffleMode shuffleMode = getShuffleMode();
			    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
		            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			    }
			    else {
		            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			    }
        	}
        	else if (viewId == R.id.indicator_repeat) {
			    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
			    // toast.
			    Playlist.RepeatMode repeatMode = getRepeatMode();
			    switch (repeatMode) {
			    case OFF:
		            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
			        break;
			    case ONE_TRACK:
		            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
			        break;
			    case ALL_TRACKS:
		            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
			        break;
			    default:
		            break;
			    }
        	}
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The menu item's id is the playlist position and its group id the action, as set in
        // onCreateContextMenu; an id of -1 goes straight to the base class.
        boolean processed = false;

        int resourceId = item.getItemId();
        if (resourceId != -1) {
            switch (item.getGroupId()) {
            // Sound entries check the write-settings permission first; requestStoragePermission
            // then handles storage and sets the sound, while requestWriteSettingsPermission stores
            // the request and resumes it from onActivityResult.
            case 1: {
                if (ringtoneMenuEnabled) {
                    // set as ringtone; this requires WRITE_SETTINGS so if we don't have
                    // that permission, request it
                    if (canWriteSettings()) {
                        // we have the required permission, so check the storage permission next
                        requestStoragePermission(RC_READ_EXT_STORAGE_REQUEST_SET_RINGTONE, resourceId);
                    }
                    else {
                        // we don't have the required permission; request it
                        requestWriteSettingsPermission(RC_READ_EXT_STORAGE_REQUEST_SET_RINGTONE, resourceId);
                    }
                }
                // The entry counts as handled even when the flag is off, so the base class never
                // sees these groups.
                processed = true;
            }
            break;

            case 2: {
                if (notificationMenuEnabled) {
                    // set as notification sound; this requires WRITE_SETTINGS so if we don't have
                    // that permission, request it
                    if (canWriteSettings()) {
                        // we have the required permission, so check the storage permission next
                        requestStoragePermission(RC_READ_EXT_STORAGE_REQUEST_SET_NOTIFICATION_SOUND, resourceId);
                    }
                    else {
                        // we don't have the required permission; request it
                        requestWriteSettingsPermission(RC_READ_EXT_STORAGE_REQUEST_SET_NOTIFICATION_SOUND, resourceId);
                    }
                }
                processed = true;
            }
            break;

            case 3: {
                if (alarmMenuEnabled) {
                    // set as alarm sound; this requires WRITE_SETTINGS so if we don't have
                    // that permission, request it
                    if (canWriteSettings()) {
                        // we have the required permission, so check the storage permission next
                        requestStoragePermission(RC_READ_EXT_STORAGE_REQUEST_SET_ALARM_SOUND, resourceId);
                    }
                    else {
                        // we don't have the required permission; request it
                        requestWriteSettingsPermission(RC_READ_EXT_STORAGE_REQUEST_SET_ALARM_SOUND, resourceId);
                    }
                }
                processed = true;
            }
            break;

            // Share builds text from the long-pressed item, not from what is playing, and sends it
            // as a plain-text SEND intent.
            case 4: {
                if (shareMenuEnabled) {
                    // send the share Intent
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem emailItem = playlist.getItem(resourceId);
                        if (emailItem != null) {
                            String text = buildNowPlayingText(emailItem);
                            if (text.length() == 0) {
                                // The app label is used only if the built text is empty.
                                text = getString(R.string.listening_to, AppInfo.getLabel(this, this.themeAccent));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // start the sharing activity
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                processed = true;
            }
            break;

        	// Track info only records the item and shows the progress dialog; onPrepareDialog for
        	// DIALOG_GETTING_TRACK_INFO starts the fetch.
        	case 6: {
	            if (playlist != null) {
	                final AudioItem trackInfoItem = playlist.getItem(resourceId);
					if (trackInfoItem != null) {
						trackInfoItem.streamType.isLive();

						// show the progress dialog
					    pendingTrackInfoItem = trackInfoItem;
					    showDialog(DIALOG_GETTING_TRACK_INFO);
					}
	            }
                processed = true;
        	}
			break;

        	// Group 11 downloads with autoplay requested; through the cache service directly when
        	// connected, otherwise through a DOWNLOAD start intent.
        	case 11: {
                if (playlist != null) {
	                final AudioItem downloadItem = playlist.getItem(resourceId);
					if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.streamType.isLive()) {
						if (this.cacheService != null) {
							this.cacheService.download(downloadItem.url, false, true);
						}
						else {
						    Intent downloadIntent = new Intent("com.velvibex.jekafo.mali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velvibex.jekafo.mali.extra.FROM_URI", downloadItem.url);
                            downloadIntent.putExtra("com.velvibex.jekafo.mali.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}

			            // send the "download_<activity>" event
			            getAnalyticsEventName();
			            getActivityTitleForAnalytics();
					}
	            }
            	processed = true;
            }
			break;

        	// Group 12 is the same download without autoplay.
        	case 12: {
                if (playlist != null) {
	                final AudioItem downloadItem = playlist.getItem(resourceId);
					if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.streamType.isLive()) {
						if (this.cacheService != null) {
							this.cacheService.download(downloadItem.url, false, false);
						}
						else {
						    Intent downloadIntent = new Intent("com.velvibex.jekafo.mali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velvibex.jekafo.mali.extra.FROM_URI", downloadItem.url);
                            downloadIntent.putExtra("com.velvibex.jekafo.mali.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
	            }

            	processed = true;
            }
			break;

        	// Cancelling a download needs a connected cache service; without one nothing happens.
        	case 13: {
                if ((playlist != null) && (this.cacheService != null)) {
	                final AudioItem cancelItem = playlist.getItem(resourceId);
                    // cancel the download
                    if (cancelItem != null) {
                        this.cacheService.cancelDownload(cancelItem.url);
                    }
		        }

            	processed = true;
            }
			break;

            // Groups 14 and 15 both play the long-pressed track.
            case 14: {
                playTrack(resourceId);

                // send the "play_<activity>" event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                processed = true;
            }
            break;

            case 15: {
                playTrack(resourceId);

                // send the "play_<activity>" event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                processed = true;
            }
            break;

            // Pause applies only when the long-pressed row is the current track of a service that
            // holds our playlist; other rows do nothing.
            case 16: {
				if ((this.audioService != null) && (this.playlist != null)
				        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(resourceId)) {
					this.audioService.playlistIndex = 0;
					this.audioService.setAutoPlay(false);

			        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				    startService(intent);
				}
				processed = true;
            }
            break;

            // Stop uses the same current-track rule as pause.
            case 17: {
				if ((this.audioService != null) && (this.playlist != null)
				        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(resourceId)) {
					this.audioService.playlistIndex = 0;
					this.audioService.setAutoPlay(false);

			        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				    startService(intent);
				}
				processed = true;
            }
            break;

            // Rewind seeks the service to 0 when the row is its current track and also clears the
            // stored progress in the cache; other rows only reset the cache progress, and without
            // a cache service nothing changes.
            case 18: {
				if ((this.audioService != null) && (this.playlist != null)) {
				    boolean updated;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(resourceId)) {
						// reset the current index
						this.audioService.playlistIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);

						// reset progress
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.urlAt(resourceId), 0);
						}
						updated = true;
					}
					else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.urlAt(resourceId), 0);
						updated = true;
					}
					else {
						updated = false;
					}

					// refresh the list
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				processed = true;
            }
            break;

            // Delete removes the cached copy through the cache service, or through a DELETE start
            // intent when it is not connected.
            case 19: {
                if (playlist != null) {
                    // get the item
	                AudioItem deleteItem = playlist.getItem(resourceId);
                    if (deleteItem != null) {
                        // delete the item
                        if (cacheService != null) {
    						cacheService.deleteItem(deleteItem.url);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.velvibex.jekafo.mali.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.velvibex.jekafo.mali.extra.FROM_URI", deleteItem.url);
                            startService(deleteIntent);
                        }
					}
				}

                processed = true;
            }
			break;

            default:
                // Unknown groups are handed to the base class.
                processed = super.onContextItemSelected(item);
                break;
            }
        }
        else {
            // handle unknown resource id's by calling the superclass
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// call the super-class method
        super.onCreate(savedInstanceState);

        // set the toolbar title
        setToolbarTitle(R.string.Audio200355_activity_title);

        // setup the Toolbar Music Controls
		ViewStub toolbarMusicControlsStub = findViewById(R.id.music_controls);
		// The stub may be absent from the layout; when present the music controls are inflated
		// into it, and an inflated id of -1 keeps the layout's own root id.
		if (toolbarMusicControlsStub != null) {
	        toolbarMusicControlsStub.setLayoutResource(R.layout.music_controls);
	        toolbarMusicControlsStub.setInflatedId(-1);
	        View inflated = toolbarMusicControlsStub.inflate();
	        if (inflated == null) {
	        	toolbarMusicControlsStub.setVisibility(View.GONE);
	        }
		}
		// Must follow the stub inflation, because the buttons it wires live in the inflated
		// layout.
		setupToolbarMusicControlButtons();

        //
        // set up the track list
        //
        this.recyclerView = findViewById(R.id.recycler);
        // The layout must contain the recycler view; a missing one throws here.
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(Audio200355.this);
        this.recyclerView.setLayoutManager(Audio200355.this.layoutManager);

        // default theme colors
        if (this.themeAccent == -1) {
            // The accent color is resolved once; -1 means it has not been set yet.
            this.themeAccent = AppInfo.getAccentColor(Audio200355.this);
        }

        // get whether to show track info
        boolean autoShowTrackInfo = false;

        // Restores dialog, status and menu state saved by onSaveInstanceState; the managed dialogs
        // themselves are restored by the framework.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            // A pending item means a fetch was under way; autoShowTrackInfo then lowers the
            // playlist load's maximum age.
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                autoShowTrackInfo = true;
            }

            // restore the track info dialog's contents
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Restoring the title through setTrackTitle writes it to the view at once.
                setTrackTitle(this.statusText);
            }

            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //
        // Add the Playlist (an expandable playlist is loaded by the playlist
        // manager, and this activity gets the result by broadcast)
        //

        // we aren't refreshing on resume
        this.refreshOnResume = false;

        // If the manager is already loading or expanding, no new request is started; the receivers
        // registered in onStart pick up its broadcast. An expandable playlist is loaded with a
        // maximum age of 86,400,000 ms (24 hours), or 0 when a track-info dialog is pending.
        if (!Audio200355_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(Audio200355.this, R.array.Audio200355_track_types, R.array.Audio200355_track_files);

			// if the playlist is expandable, we need to check it for needing to be expanded
			if (this.playlistExpandable) {
				// we need to toggle the menu items
				this.needRefreshAction = true;

				// start the task to load the playlist
				Audio200355.this.loadPlaylist(!this.showingTrackInfo && !autoShowTrackInfo ? (24 * 60 * 60 * 1000L) : 0L);
			}
			else {
		        // A playlist that is not expandable is built synchronously from the resource
		        // arrays with the saved modes and shown right away.
		        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio200355.this);
				builder.id = "Audio200355/playlist_672314_580972_200355";
				builder = builder.withResources(Audio200355.this, R.array.Audio200355_track_files, R.array.Audio200355_track_titles, R.array.Audio200355_track_descriptions, R.array.Audio200355_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.ownerName = getClass().getName();
                // Built before refreshPlaylistAdapter because the adapter takes this.playlist.
                this.playlist = builder.build();

				// refresh the adapter
				refreshPlaylistAdapter();
			}
        }
        else {
			// The expandable flags are recomputed only on a fresh start; after recreation the
			// restored values are kept.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(Audio200355.this, R.array.Audio200355_track_types, R.array.Audio200355_track_files);

				// we need to toggle the menu items
				this.needRefreshAction = this.playlistExpandable;
			}

			// if we are already expanding, start the refresh animation
			if (Audio200355_PlaylistManager.isExpanding(this)) {
				// Only an expansion, not a plain load, shows the refresh animation.
				startRefreshAnimation();
			}
		}

    	// set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad
	    AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	    // get the current display parameters
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	// The display rotation is recorded for later comparison; getDefaultDisplay may return null
    	// and is checked.
    	if (display != null) {
    	    this.lastRotation = display.getRotation();
    	}

		// -1 makes applyThemeColors take colors from the toolbar theme; onToolbarSwatchReady later
		// applies colors from the toolbar palette.
		applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        AlertDialog.Builder alertBuilder;
        ProgressDialog progressDialog;

        switch (id) {
        case DIALOG_TRACK_INFO: {
        	// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
        	// reach its children.
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(R.string.track_info_dialog_title);
            alertBuilder.setView(this.trackInfoView);
            // OK and cancel both clear showingTrackInfo so the dialog is not reopened after
            // recreation.
            alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // reset the track info flag
                    showingTrackInfo = false;
                }
            });
            alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // reset the track info flag
                    showingTrackInfo = false;
                }
            });

            dialog = alertBuilder.create();
        }
        break;

    	case DIALOG_GETTING_TRACK_INFO: {
    	    // The progress dialog spins with no fixed length while a metadata task runs.
    	    progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
            // Cancelling stops the running task and clears the pending item; when no task is
            // running only the default dismissal happens.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
            		if (trackInfoTask != null) {
                        // cancel the track info task
            	    	trackInfoTask.cancel(true);

            	    	// erase the task and item pointer
            	    	trackInfoTask = null;
            	    	pendingTrackInfoItem = null;

                        // remove the progress dialog
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
            		}
                }
            });

            dialog = progressDialog;
    	}
		break;

		default: {
		    // Unknown ids go to the base class.
		    dialog = super.onCreateDialog(id);
		}
		break;
        }

        return dialog;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu holds share, refresh and the shuffle and repeat submenus; items are
        // removed rather than hidden when not wanted.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

    	// customize the share button
        if (this.shareMenuVisible) {
            // With share visible it is forced into the toolbar as a share icon; otherwise it is
            // removed.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
	            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
	                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                	shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // check if we should show the refresh action or not
        if (this.needRefreshAction) {
            // The refresh item is kept so the animation can be started or stopped later; a request
            // made before the menu existed starts here.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // start the animation that was requested before the menu existed
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            // Removing the item and clearing the field makes later animation requests only set
            // refreshAnimating.
            menu.removeItem(R.id.refresh);
        }

        // The base class's overload takes the inflater and adds its own items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // call the super-class method
    	super.onDestroy();

        // cleanup the metadata task and item pointer
		if (this.trackInfoTask != null) {
	    	// A running metadata task is cancelled so it does not show a dialog on a destroyed
	    	// activity.
	    	this.trackInfoTask.cancel(true);
	    	this.trackInfoTask = null;
		}
        pendingTrackInfoItem = null;

        // nullify the service
        this.audioService = null;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        // processed false hands the item to the base class as well; refresh saves the list
        // position and expands the playlist again.
        boolean processed = true;

        switch (item.getItemId()) {
		// handle the "Share" menu item
		case R.id.share: {
		    // Share prefers the service's current track; the title is skipped when it is empty or
		    // the no_track text, and radio streams append their URL.
		    String nowPlayingText = "";
		    if ((this.audioService != null) && this.audioService.hasTrack()) {
		        String title = this.audioService.getTrackTitle();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }
		        AudioItem currentItem = this.audioService.getCurrentItem();
		        if ((currentItem != null) && currentItem.isRadioStream()) {
                    if (nowPlayingText.length() > 0) {
                        // separate this from previous text
                        nowPlayingText += " ";
                    }
		            nowPlayingText += currentItem.url;
		        }
    		}
    		else if ((playlist != null) && (playlist.currentIndex() != -1)) {
		        // get the current track
		        AudioItem currentItem = playlist.current();
		        // Without a loaded service track, the current item of our playlist is used through
		        // buildNowPlayingText.
		        nowPlayingText = buildNowPlayingText(currentItem);
    		}
	        // With no text at all, the share text falls back to listening to the app's label.
	        if (nowPlayingText.length() == 0) {
	            nowPlayingText = getString(R.string.listening_to, AppInfo.getLabel(this, this.themeAccent));
	        }

	        Intent sendIntent = new Intent();
	        sendIntent.setAction("android.intent.action.SEND");
	        sendIntent.setType("text/plain");
	        sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);

	        startActivity(sendIntent);

        }
        break;

    	// Stop acts on whatever the service is playing, like the toolbar stop.
    	case R.id.stop: {
			if (this.audioService != null) {
		        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
			    startService(stopIntent);
			}
        }
        break;

    	// handle the "Refresh" ActionBar menu item
        case R.id.refresh: {
            // save the list scroll position in the preferences
            saveListState();

            // expand the playlist (this will refresh it in the process)
            Audio200355.this.expandPlaylist();

            // send the "refresh_<activity>" event
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        break;

        // handle the Shuffle ON menu item
        case R.id.shuffle_mode_on: {
            // Shuffle items return false so the base class also sees them after the mode is saved.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = false;
        }
        break;

        // handle the Shuffle OFF menu item
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processed = false;
        }
        break;

        // handle the repeat OFF menu item
        case R.id.repeat_mode_off: {
            // Repeat items are handled only when a playlist exists; otherwise they go to the base
            // class.
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                processed = false;
            }
        }
        break;

        // handle the repeat ONE menu item
        case R.id.repeat_mode_single: {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                processed = false;
            }
        }
        break;

        // handle the repeat ALL menu item
        case R.id.repeat_mode_all: {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                processed = false;
            }
        }
        break;

        // handle the go-to-current menu item
        case R.id.goto_current_track: {
            // Go-to-current always shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        break;

        default:
            // handle unknown resource id's by calling the superclass
            processed = false;
            break;
        }

        // true only when this method handled the item; every other case asks the base class.
        return !processed ? super.onOptionsItemSelected(item) : true;
    }

	/**
	* Called as part of the activity lifecycle when an activity is going into
	* the background, but has not (yet) been killed.
	*/
    @Override
	protected void onPause()
    {
        // call the superclass method first
        super.onPause();

        // save the list scroll position in the preferences
        saveListState();

        // reset the retained instance flag until it is retained
        this.retainingInstance = false;
    }

    /**
     * Fills the track-info view from the saved fields, or for the progress dialog starts the right
     * metadata task for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO: {
		    // The view is filled only while the dialog is meant to show; an empty title shows the
		    // track_has_no_title text.
		    if (this.showingTrackInfo && (this.trackInfoView != null)) {
				// title and description
                TextView titleTextView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
					if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                		titleTextView.setText(this.trackInfoTitle);
                	}
	                else {
          	            titleTextView.setText(getString(R.string.track_has_no_title));
	                }
                }

				// artist
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together, so
                // an empty field leaves no empty heading behind.
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                	if (artistHeadingView != null) {
                		artistHeadingView.setVisibility(View.VISIBLE);
                	}
                	if (artistLineView != null) {
                		artistLineView.setVisibility(View.VISIBLE);
                	}
                	if (artistTextView != null) {
                    	artistTextView.setText(this.trackInfoArtist);
                		artistTextView.setVisibility(View.VISIBLE);
                	}
                }
                else {
                	if (artistHeadingView != null) {
                		artistHeadingView.setVisibility(View.GONE);
                	}
                	if (artistLineView != null) {
                		artistLineView.setVisibility(View.GONE);
                	}
                	if (artistTextView != null) {
                		artistTextView.setVisibility(View.GONE);
                	}
                }

				// album
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                	if (albumHeadingView != null) {
                		albumHeadingView.setVisibility(View.VISIBLE);
                	}
                	if (albumLineView != null) {
                		albumLineView.setVisibility(View.VISIBLE);
                	}
                	if (albumTextView != null) {
                    	albumTextView.setText(this.trackInfoAlbum);
                    	albumTextView.setVisibility(View.VISIBLE);
                	}
                }
                else {
                	if (albumHeadingView != null) {
                		albumHeadingView.setVisibility(View.GONE);
                	}
                	if (albumLineView != null) {
                		albumLineView.setVisibility(View.GONE);
                	}
                	if (albumTextView != null) {
                		albumTextView.setVisibility(View.GONE);
                	}
			    }

				// year
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                	if (yearHeadingView != null) {
                		yearHeadingView.setVisibility(View.VISIBLE);
                	}
                	if (yearLineView != null) {
                		yearLineView.setVisibility(View.VISIBLE);
                	}
                	if (yearTextView != null) {
                    	yearTextView.setText(this.trackInfoYear);
                    	yearTextView.setVisibility(View.VISIBLE);
                	}
                }
                else {
                	if (yearHeadingView != null) {
                		yearHeadingView.setVisibility(View.GONE);
                	}
                	if (yearLineView != null) {
                		yearLineView.setVisibility(View.GONE);
                	}
                	if (yearTextView != null) {
                		yearTextView.setVisibility(View.GONE);
                	}
				}

				// shoutcast status
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                	if (shoutcastHeadingView != null) {
                		shoutcastHeadingView.setVisibility(View.VISIBLE);
                	}
                	if (shoutcastLineView != null) {
                		shoutcastLineView.setVisibility(View.VISIBLE);
                	}
                	if (shoutcastTextView != null) {
                    	shoutcastTextView.setText(this.trackInfoShoutcast);
                    	shoutcastTextView.setVisibility(View.VISIBLE);
                	}
                }
                else {
                	if (shoutcastHeadingView != null) {
                		shoutcastHeadingView.setVisibility(View.GONE);
                	}
                	if (shoutcastLineView != null) {
                		shoutcastLineView.setVisibility(View.GONE);
                	}
                	if (shoutcastTextView != null) {
                		shoutcastTextView.setVisibility(View.GONE);
                	}
			    }

				// description
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                	if (descriptionHeadingView != null) {
                		descriptionHeadingView.setVisibility(View.VISIBLE);
                	}
                	if (descriptionLineView != null) {
                		descriptionLineView.setVisibility(View.VISIBLE);
                	}
                	if (descriptionTextView != null) {
                    	descriptionTextView.setText(this.trackInfoDescription);
                		descriptionTextView.setVisibility(View.VISIBLE);

                		// restore the scroll position
						final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
						// The scroll is restored in a posted runnable so it runs after the view
						// has been laid out and has a height to scroll within.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio200355.this.trackInfoScrollY);
								}
							});
						}
                	}
                }
                else {
                	if (descriptionHeadingView != null) {
                		descriptionHeadingView.setVisibility(View.GONE);
                	}
                	if (descriptionLineView != null) {
                		descriptionLineView.setVisibility(View.GONE);
                	}
                	if (descriptionTextView != null) {
                		descriptionTextView.setVisibility(View.GONE);
                	}
			    }
		    }
        }
		break;

        case DIALOG_GETTING_TRACK_INFO: {
            // The pending item is read once, and both paths below keep it set until showTrackInfo
            // clears it.
            final AudioItem trackInfoItem = pendingTrackInfoItem;
		    if (trackInfoItem != null) {
		        final Audio200355 me = this;
		    	// Live streams get an Icecast status lookup, unless that URL already failed; a
		    	// failed URL goes straight to showTrackInfo with empty metadata.
		    	if (trackInfoItem.streamType.isLive()) {
	    	        if (this.isNewErrorHtml(trackInfoItem.url)) {
					    this.pendingTrackInfoItem = trackInfoItem;
					    HtmlMetadataTask.Listener listener = new HtmlMetadataTask.Listener() {
					        @Override
					        public void onMetadata(IcecastMetadata metadata) {
					        	// remember a stream whose status page could not be read
					        	if ((metadata == null) || (metadata == IcecastMetadata.empty())) {
					        		// A null or empty result records the URL as failed, so the
					        		// next request for it skips the lookup.
					        		me.lastErrorHtml = trackInfoItem.url;
					        	}
					    		me.showTrackInfo(trackInfoItem, metadata);
					        }
					    };

					    // execute the task to get the stream's status
					    HtmlMetadataTask task = new HtmlMetadataTask(listener);
					    // The task is stored so the progress dialog's cancel and onDestroy can
					    // stop it.
					    this.trackInfoTask = task;
						task.execute(new String[]{trackInfoItem.url});
					}
					else {
					    showTrackInfo(trackInfoItem, IcecastMetadata.empty());
					}
				}
				else {
				    this.pendingTrackInfoItem = trackInfoItem;
				    HtmlMetadataTask.Listener listener = new HtmlMetadataTask.Listener() {
				        @Override
				        public void onMetadata(IcecastMetadata metadata) {
					    	me.showTrackInfo(trackInfoItem, metadata);
				        }
				    };

				    // Bundled assets are read locally from an AssetFileDescriptor; anything else
				    // is read from the stream by StreamInfoTask.
				    if (trackInfoItem.isLocalAsset()) {
					    LocalInfoTask task = new LocalInfoTask(listener);
					    this.trackInfoTask = task;

					    try {
					        // open the local file
						    String url = trackInfoItem.url;
		            	    // a dialog restored before the playlist is loaded again has no folder
		            	    String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when set; for example folder
                            // "tracks" and url "a.mp3" give "tracks/a.mp3", while a null or empty
                            // folder uses the URL unchanged.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;

						    // extract the description using an AsyncTask
			                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
	                    }
	                    catch (IOException ex) {
		                    // If the asset cannot be opened, the task fields are cleared and the
		                    // dialog is still shown, with empty metadata.
		                    ex.printStackTrace();
		                    trackInfoTask = null;
		                    this.pendingTrackInfoItem = null;
					        if (handler != null) {
					            handler.post(new Runnable() {
					                @Override
					                public final void run() {
					                    me.showTrackInfo(trackInfoItem, IcecastMetadata.empty());
					                }
					            });
					        }
	                    }
                    }
                    else {
	                    StreamInfoTask task = new StreamInfoTask(listener);
	                    this.trackInfoTask = task;

					    // read the track info from the stream using an AsyncTask
		                task.execute(new String[]{trackInfoItem.url});
		            }
				}
			}
		    else if (handler != null) {
		        // With no pending item, for example after the fetch already finished, the progress
		        // dialog is removed in a posted runnable.
		        handler.post(new Runnable() {
		            @Override
		            public final void run() {
		                removeDialog(DIALOG_GETTING_TRACK_INFO);
		            }
		        });
		    }
        }
		break;

        default:
            // do nothing
            break;
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem menuItem;

		// set the check marks for shuffle mode
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The submenu entry matching the saved shuffle mode is checked; anything other
                // than SEQUENTIAL checks the "on" entry.
                menuItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (menuItem != null) {
	            	menuItem.setChecked(true);
                }
            }
        }

		// set the check marks for repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int repeatModeResourceId;
        	    Playlist.RepeatMode repeatMode = this.getRepeatMode();
        	    // Unknown repeat modes check the "off" entry.
        	    switch (repeatMode) {
        	    case OFF:
                    repeatModeResourceId = R.id.repeat_mode_off;
        	        break;
        	    case ONE_TRACK:
                    repeatModeResourceId = R.id.repeat_mode_single;
        	        break;
        	    case ALL_TRACKS:
                    repeatModeResourceId = R.id.repeat_mode_all;
        	        break;
        	    default:
                    repeatModeResourceId = R.id.repeat_mode_off;
                    break;
        	   }

                menuItem = subMenu.findItem(repeatModeResourceId);
                if (menuItem != null) {
	            	menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code back to a sound type and uses pendingRequestType as the track
     * position; a cancelled request returns empty result arrays and does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestRingtoneOrSound, String permissions[], int[] grantResults)
    {
        switch (requestRingtoneOrSound) {
            case RC_READ_EXT_STORAGE_REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted; set as ringtone
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case RC_READ_EXT_STORAGE_REQUEST_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted; set as notification sound
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case RC_READ_EXT_STORAGE_REQUEST_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted; set as alarm sound
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            // Other request codes go to the base class.
            default: {
                // handle unknown request codes by calling the super-class method
            	super.onRequestPermissionsResult(requestRingtoneOrSound, permissions, grantResults);
            }
            break;
        }

        // reset the pending operation
        pendingRequestCode = -1;
        // The pending values are cleared after every result, granted or not.
        pendingRequestType = -1;
    }

	@Override
    protected void onRestart() {
        super.onRestart();

        // if the playlist is expandable, check the state
        if (this.playlistExpandable) {
            // Only an expandable playlist is checked; EXPANDED re-expands from resources, SAVED
            // reloads with a maximum age of 86,400,000 ms, and other states leave the list as it
            // is.
            AdManager.onRestart();
            PlaylistStatus status = Audio200355_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
				// expand the playlist (this will refresh it in the process)
				Audio200355.this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
				// load the playlist, with a maximum age of 24 hours
				Audio200355.this.loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // call the super-class method
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set the activity to "retaining" mode when the device is rotated.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being kept; onPause resets the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        // call the superclass method first
        super.onResume();
    }

    @Override
	protected void onStart() {
        // call the superclass method first
        super.onStart();

        // get the type for the audio player
        this.playerType = PodcastPreferences.getPlayerType(this);

        // bind to the Audio service so we can check/get the service's state
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService so a second onStart before connect does not bind
            // again.
            this.serviceBinding = true;

            // create an intent to start or bind to the service
            Intent intent = new Intent("com.velvibex.jekafo.mali.audio.action.START", null, this, AudioService.class);
            // The start action with player type 0 binds with BIND_AUTO_CREATE, which creates the
            // service if needed.
            intent.putExtra("com.velvibex.jekafo.mali.extra.PLAYER_TYPE", 0);

            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // (re-)register the audio service receiver to receive state change notifications
        if (this.audioServiceReceiver == null) {
            // The receivers are registered in onStart and unregistered in onStop; a null field
            // means not registered, so each is registered once per start.
            IntentFilter filter = new IntentFilter("com.velvibex.jekafo.mali.broadcast.STATE_CHANGED");
            filter.addAction("com.velvibex.jekafo.mali.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvibex.jekafo.mali.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvibex.jekafo.mali.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvibex.jekafo.mali.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // (re-)register the ringtone receiver
        if (this.ringtoneReceiver == null) {
            // Listens for the set-ringtone service's success and error broadcasts.
            IntentFilter filter = new IntentFilter("com.velvibex.jekafo.mali.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvibex.jekafo.mali.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // this is our ringtone receiver object
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // (re-)register the playlist manager receiver to receive playlist loading notifications
        if (this.playlistReceiver == null) {
            // Listens for all five playlist manager broadcasts, which carry this activity's action
            // prefix.
            IntentFilter filter = new IntentFilter("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvibex.jekafo.mali.Audio200355.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // this is our playlist manager receiver object
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }

        // update the UI with current information
        updateSeekBar();
    }

    /**
     * Non-null while registered; onStop unregisters it and clears the field.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receive callback for completed set ringtone action dispatched by filters.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get the action of this event
            String action = intent.getAction();
            if (!"com.velvibex.jekafo.mali.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velvibex.jekafo.mali.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Non-null while registered, like the other receiver fields.
     */
    private PlaylistManagerReceiver playlistReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	@Override
	protected void onStop() {
        // call the superclass method first
        super.onStop();

        // save the playlist if it is expandable and isn't already being expanded or saved
        if (this.playlistExpandable && !Audio200355_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved on stop unless the manager is already saving or
            // expanding.
            savePlaylist();
        }

        // terminate the UpdateCacheStateTask task
        if (this.cacheStateTask != null) {
            // The cache task checks isCancelled per track, so cancel(true) ends its loop early.
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }

        // unbind from the service, also when the bind has not connected yet
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind that has not connected yet, so a later connect cannot
            // arrive on a stopped activity.
            unbindService(this.audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // stop blinking; onServiceConnected starts it again if the service is still paused
        if (this.blinkTimer != null) {
            // onServiceConnected starts the blink again on the next start if the service is still
            // paused.
            this.blinkTimer.stop();
        }

        // unregister the receivers
        if (this.audioServiceReceiver != null) {
            // Unregistering here pairs with the registration in onStart; the fields are cleared so
            // onStart registers again.
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        // terminate our playlist manager receiver
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // clear GUI component references
        this.trackTitleView = null;
        // The seek bar and title references are cleared so the seek updater stops and the next
        // updateSeekBar looks them up again.
        this.seekBar = null;

        // stop any refresh animations
        stopRefreshAnimation();
    }

	/**
	 * Apply the toolbar colors to the music controls.
	 *
     * @param barColor The primary color value, or -1 if none.
     * @param complementColor The complement color value.
	 */
	@Override
	protected void onToolbarSwatchReady(int barColor, int complementColor) {
	    // -1 means the palette gave no bar color; the music controls keep their background but the
	    // complement color is still applied.
	    if (barColor != -1) {
            // save the new toolbar color
            this.toolbarColor = barColor;

            // update the music controls' background color
            LinearLayout main = findViewById(R.id.music_controls);
            // The music controls root keeps the stub's id because onCreate sets the inflated id to
            // -1.
            if (main != null) {
                main.setBackgroundColor(this.toolbarColor);
            }
        }

	    // apply the theme colors
	    applyThemeColors(complementColor);
	}
}
