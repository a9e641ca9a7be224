/*
 * Runs the audio playlist screen. It shows the tracks in a RecyclerView, has a transport bar with
 * play, pause, previous, next, shuffle and repeat buttons and a seek bar, and offers context
 * actions on each track. Playback runs in AudioService, which the activity binds in onStart and
 * unbinds in onStop. The service's STATE_CHANGED, POSITION_CHANGED and text broadcasts update the
 * controls only while it plays this activity's playlist. The playlist comes either straight from
 * string-array resources or, when expandable, from Audio198536_PlaylistManager, whose load, expand
 * and save results arrive as broadcasts that replace the shared playlist field and reconcile it
 * with the service's copy. Shuffle and repeat modes persist in shared preferences, track metadata
 * is fetched by background tasks behind a progress dialog, and setting a track as a system sound
 * first passes through the write-settings and storage permission steps.
 */
package com.velvibex.jekafo.mali;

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
import android.graphics.PorterDuff;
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
 * One activity is the view side of three collaborators: AudioService for playback,
 * Audio198536_PlaylistManager for building and persisting the playlist, and AudioListAdapter for
 * rows. The adapter reports row clicks and context-menu requests back through the two listener
 * interfaces. The playlist field is shared state read by nearly every method, and it can be
 * swapped for a new instance by a broadcast or by the service connection. Code that keeps a
 * reference to it across those events should read the field again.
 */
public class Audio198536 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.AudioItemClickListener, AudioListAdapter.AudioItemContextMenuListener {

    // Dialog ids
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids passed to showDialog. The track-info flow always opens PROGRESS_DIALOG
     * first, whose onPrepareDialog starts the metadata load. showTrackInfoDialog then removes it
     * and opens TRACK_INFO_DIALOG with the fetched fields.
     */
    static final int PROGRESS_DIALOG = 3;

    // Permission request codes
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * These codes are passed to ActivityCompat.requestPermissions and come back in
     * onRequestPermissionsResult, where each one picks the RingtoneManager type for
     * setSystemSound. They are also stored in permissionRequestCode while a request is in flight.
     */
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches it to resume the pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Context-menu group ids select the action in onContextItemSelected, while the menu item id
     * carries the playlist index of the row. Because of this, one id space can serve every row.
     * onCreateContextMenu adds the ringtone, notification, alarm, share and track-info groups.
     */
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_PAUSE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_MARK_UNPLAYED = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    private static boolean initialized = true;

    // Parent activity search
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Private fields
    private String statusText;
    /**
     * Root view of the track-info dialog, set when onCreateDialog inflates it. onPrepareDialog
     * fills its fields, and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    private boolean cacheBound;
    /**
     * True when Playlist.isExpandable reports that the tracks must be built by the playlist
     * manager rather than read directly from resources. It enables the refresh action, the save in
     * onStop and the reload check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshPlaylistView or onServiceConnected starts track 0 and clears the
     * flag. onCreate resets it to false.
     */
    private boolean startPlaybackPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a refresh animation that was requested before the options menu existed.
     * onCreateOptionsMenu replays it once the refresh item is found. It is kept in the saved state
     * so a rotation during expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect.
     * bindRequested is set as soon as bindService is called, so a second onStart before the
     * connection arrives does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches that decide which context-menu entries and menu actions appear. Each one is
     * also checked again when its context action runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused-state blink. Each blinkTimer tick applies it to the current-time text
     * and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * One Toast instance reused by showToast, so repeated mode messages update a single toast
     * instead of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Service instance taken from the binder in playerConnection. It is null until the first
     * connection and after onDestroy, so every use is guarded.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Playlist currently shown. It is built from resources in onCreate, replaced by
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts, and replaced by the service's own instance
     * in onServiceConnected when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Background cache sync. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Each receiver field is non-null only while that receiver is registered. onStart registers it
     * when the field is null, and onStop unregisters it and nulls the field, so the pair never
     * registers twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheStore cacheStatusLoader;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int toolbarColor;
    /**
     * -1 means no sound request is pending. Otherwise these hold the request code and row index
     * across the confirmation dialog, the settings screen and the permission callback, which all
     * run later and asynchronously.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Starting values only. applyThemeColor replaces both in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Created with the thread that constructs the activity, so runnables posted from metadata
     * tasks run on the UI thread, where dialogs may be shown or removed.
     */
    private final Handler handler = new Handler();

    // Audio track info display fields
    int themeColor = -1;
    /**
     * True while the track-info dialog is open. OK and cancel clear it, and it is saved so
     * onCreate can ask the playlist load for a zero max age when a dialog is being restored.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info text. It is captured in onSaveInstanceState and reapplied
     * by a posted scrollTo in onPrepareDialog, and showTrackInfoDialog resets it to 0 for a new
     * track.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog. showTrackInfo fills these fields, they are saved and
     * restored with the instance state, and any empty one hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched. It is saved under "GettingTrackInfo" so a recreated
     * activity can restart the load, and it is cleared when the load finishes, fails or is
     * cancelled.
     */
    AudioItem pendingInfoItem;
    MetadataTask infoTask;
    /**
     * Compared by isNewHtml against a stream URL and restored from the saved state. It is volatile
     * because metadata callbacks may come from outside the UI thread.
     */
    volatile String lastBadHtml;

    // Audio playlist
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * View references looked up lazily on first use. onStop nulls trackTitleView and seekBar so
     * they are found again after the activity returns.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * The refresh menu item when the options menu kept it, otherwise null. startRefreshAnimation
     * falls back to the startProgressWhenReady flag while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Display rotation captured in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio198536_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from a string-array resource rather than
        // code, so the navigation parents can be changed without editing this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared static ParentChecker with the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set activity title
        setToolbarTitle(R.string.Audio198536_activity_title);

        // Playback controls
        final ViewStub stub = findViewById(R.id.music_controls);
        // The stub swaps itself for the music_controls layout. An inflated id of -1 lets the
        // inflated root keep its own layout id. The stub is hidden if inflation produced no view,
        // and each control below is null-checked for the same reason.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            final View buttons = stub.inflate();
            if (buttons == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons may already be cached, so they are looked up only when still null. This
        // keeps one reference each, which updatePlayPauseButtons later toggles.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Playlist
        this.recyclerView = this.findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip relayout when the
        // adapter is notified.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Theme color
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getAccentColor(this);
        }

        // Track info dialog, playlist progress
        boolean gettingTrackInfo = false;
        // These keys mirror onSaveInstanceState. A non-null "GettingTrackInfo" item means a
        // metadata load was in progress, and the managed progress dialog's prepare step restarts
        // it from pendingInfoItem.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (this.pendingInfoItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text immediately avoids a blank title until the service reports
            // again.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Playlist
        this.startPlaybackPending = false;
        // If the manager is idle, an expandable playlist is requested from it. The max age is 0
        // when a track-info dialog is showing or pending, and 86400000 ms (one day) otherwise. A
        // plain playlist is built synchronously from the four string arrays and shown at once.
        if (!Audio198536_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio198536_track_types, R.array.Audio198536_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                final long maxAgeMillisecs = (this.showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                final Playlist.PlaylistBuilder resourceBuilder = new Playlist.PlaylistBuilder(this);
                resourceBuilder.id = "Audio198536/playlist_672314_580972_198536";
                final Playlist.PlaylistBuilder builder = resourceBuilder.withResources(this, R.array.Audio198536_track_files,
                        R.array.Audio198536_track_titles, R.array.Audio198536_track_descriptions,
                        R.array.Audio198536_track_types);
                // The resource build takes shuffle and repeat from preferences, so a fresh
                // playlist starts in the last chosen modes.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = this.getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is already loading, the playlist arrives later through
            // PlaylistManagerReceiver. The expandable flags are recomputed only on a fresh start,
            // because after recreation they were restored from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio198536_track_types, R.array.Audio198536_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // During expansion the spinner is restarted. The menu usually does not exist yet at
            // this point, so this normally just sets startProgressWhenReady for
            // onCreateOptionsMenu.
            if (Audio198536_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Audio
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad
        final LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);

        // Save display orientation
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Set default theme colors
        this.applyThemeColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save track info dialog state
        if (this.pendingInfoItem != null) {
            // "GettingTrackInfo" is written only while a load is pending. When it is absent,
            // getParcelable in onCreate yields null and no load is resumed.
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the previously stored trackInfoScrollY is kept.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        // Playlist
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state. onPause clears the mark again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save playback position
        savePlaybackPosition();

        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Get player type from preferences
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind the service if needed
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.velvibex.jekafo.mali.audio.action.START", null, this, AudioService.class);
            // Binding uses the service's START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            intent.putExtra("com.velvibex.jekafo.mali.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        // Service broadcasts are registered here, while onStop unregisters them, so UI updates
        // arrive only while the activity is visible.
        if (this.audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.velvibex.jekafo.mali.broadcast.STATE_CHANGED");
            filter.addAction("com.velvibex.jekafo.mali.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvibex.jekafo.mali.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvibex.jekafo.mali.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvibex.jekafo.mali.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.velvibex.jekafo.mali.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvibex.jekafo.mali.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.velvibex.jekafo.mali.Audio198536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvibex.jekafo.mali.Audio198536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvibex.jekafo.mali.Audio198536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvibex.jekafo.mali.Audio198536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvibex.jekafo.mali.Audio198536.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Before the service connects this only disables the seek bar, because updateSeekBar
        // requires audioService.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (this.playlistExpandable && !Audio198536_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Both flags are reset so the next onStart binds again. A bind still in progress, or one
        // whose service disconnected, is released too.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        // onServiceConnected starts the blink again if the service is still paused.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }

        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so updateSeekBar and setTrackTitle look them up again. With
        // trackTitleView null, the next updateSeekBar copies the service's track title.
        this.trackTitleView = null;
        this.seekBar = null;

        // The spinner is collapsed here. A restart that is still expanding triggers it again
        // through onRestart or a later broadcast.
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Check if the playlist was refreshed
        if (this.playlistExpandable) {
            AdManager.onRestart();
            final PlaylistStatus playlistStatus = Audio198536_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int hexColor) {
        // A swatch colour of -1 means no palette colour was found, so the controls keep their
        // background. The hex colour is still passed on, and applyThemeColor treats -1 as 'use the
        // theme'.
        if (color != -1) {
            this.toolbarColor = color;
            final LinearLayout controlsLayout = this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(hexColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultIntent) {
        // Return path from the system write-settings screen. If the grant now holds and a sound
        // request is pending, the flow continues to the storage-permission step. If the user came
        // back without granting, the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionItemIndex != -1)) {
                    requestStoragePermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /*
     *  Property update methods - UI thread
     */

    private void setTrackTitle(final String value) {

        // The text is kept in statusText as well as shown, so it survives recreation through the
        // saved state and can be compared with R.string.no_track in the receivers.
        this.statusText = value;

        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(value);
        }
    }

    private void setCurrentTime(final String value) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(value);
        }
    }

    private void setTotalTime(final String value) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(value);
        }
    }

    private boolean isNewHtml(final String html) {
        // True only for a non-null value that differs from lastBadHtml. For example, lastBadHtml
        // "x" with url "x" gives false, and a null url always gives false.
        return ((html != null) && !html.equals(this.lastBadHtml));
    }

    private void showTrackInfo(final AudioItem item, final IcecastMetadata metadata) {
        // Metadata is used only if it exists and is not the IcecastMetadata.empty() instance,
        // compared by reference. A stream title is appended after a blank line, so item "Radio"
        // with stream title "Song" becomes "Radio", two line separators, then "Song". Artist,
        // album and year are always cleared here, so onPrepareDialog hides those rows.
        if ((metadata != null) && (metadata != IcecastMetadata.empty())) {
            final String ls = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                this.trackInfoTitle = item.title + ls + ls + metadata.getStreamTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            final StringBuilder builder = new StringBuilder();
            // A non-zero online value counts as online. The listener, peak, maximum and bitrate
            // lines are then formatted from the metadata, one per line.
            if (metadata.online != 0) {
                builder.append(this.getString(R.string.metadata_status_online));
            } else {
                builder.append(this.getString(R.string.metadata_status_offline));
            }
            builder.append(ls);
            builder.append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(ls);
            builder.append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(ls);
            builder.append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(ls);
            builder.append(this.getString(R.string.metadata_bitrate, metadata.bitrate));
            this.trackInfoShoutcast = builder.toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    void updateSeekBar() {
        // The seek bar is looked up again on each call because onStop nulls it. It is enabled only
        // while the bound service plays this playlist. The maximum becomes the service duration,
        // and a position or duration of -1 is shown as "0:00". The one-second progressRunnable is
        // started only when the service is playing.
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getTrackTitle());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only drags by the user move playback, and
                // only while this playlist is the one playing. The time text follows the drag
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // Once the seek bar is enabled, the play or pause button is brought in line with
                // the service state.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private String getSoundTypeName(final int type) {
        // Maps a RingtoneManager type to its label for error toasts. setSystemSound only passes
        // RINGTONE, NOTIFICATION or ALARM, and any other type throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void savePlaylist() {
        // The playlist object is handed over through
        // Audio198536_PlaylistManager.setCurrentPlaylist rather than the intent. The same file
        // name is used by load and expand, so all three work on one file. Completion comes back as
        // PLAYLIST_SAVED, which the receiver ignores.
        final Intent intent = new Intent("com.velvibex.jekafo.mali.Audio198536.PlaylistManager.action.SAVE", null, this, Audio198536_PlaylistManager.class);
        intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME", "Audio198536_playlist.json");
        Audio198536_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void loadPlaylist(final long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED, which installs the playlist, or with
        // PLAYLIST_NOT_LOADED, which makes the receiver start an expansion. The max age is passed
        // through unchanged for the manager to apply.
        final Intent intent = new Intent("com.velvibex.jekafo.mali.Audio198536.PlaylistManager.action.LOAD", null, this, Audio198536_PlaylistManager.class);
        intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME", "Audio198536_playlist.json");
        intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void expandPlaylist() {
        // An empty playlist shell with the fixed id, modes and owner is registered first. The
        // manager then fills it from the four resource arrays and saves it, because
        // SAVE_AFTER_EXPANDING is true. The application context is used so the request does not
        // depend on this activity instance. PLAYLIST_EXPANDED or ERROR_EXPANDING later stops the
        // spinner.
        final Intent intent = new Intent("com.velvibex.jekafo.mali.Audio198536.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio198536_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio198536/playlist_672314_580972_198536";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio198536_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILES_RES_ID", R.array.Audio198536_track_files);
        intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio198536_track_titles);
        intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio198536_track_descriptions);
        intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio198536_track_types);
        intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME", "Audio198536_playlist.json");
        intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // With a refresh item present, expanding its action view shows the spinner. Without one,
        // the request is recorded for onCreateOptionsMenu, which calls back here once the item
        // exists.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            // The options menu has not been created yet
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
        // restart a finished spinner.
        this.startProgressWhenReady = false;
    }

    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            // The adapter is created once. Later calls only swap its playlist, so the RecyclerView
            // keeps its adapter and the rows rebind.
            if (this.recyclerView.getAdapter() == null) {
                final AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio198536);
                this.recyclerView.setAdapter(adapter);
            } else {
                final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // The scroll is restored from "listIndex" written by savePlaybackPosition, defaulting
            // to the top (0).
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // Pending playback starts from track 0 only if the service is idle, or paused on a
            // different playlist. In every case the flag is then cleared, so the request never
            // fires twice.
            if (this.startPlaybackPending && (this.playlist != null) && (this.audioService != null)) {
                final boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isIdle() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    // Start playback from the first track
                    playTrack(0);
                }
                this.startPlaybackPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name is read with SEQUENTIAL as default. valueOf throws
        // IllegalArgumentException on an unknown stored name and never returns null, so the
        // fallback chain below runs only if getSharedPreferences returned null.
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.velvibex.jekafo.mali.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same pattern as getShuffleMode: the stored name defaults to OFF, and valueOf either
        // yields a constant or throws, so the fallbacks apply only without preferences.
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.velvibex.jekafo.mali.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved. When none is fully visible, NO_POSITION
            // becomes 0. commit writes synchronously, so the value is on disk before the activity
            // can be killed after onPause.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private String buildTrackLabel(final AudioItem item) {
        // Builds "title (album, artist, year)" with only the parts present, plus the stream URL
        // for radio items. For example, "Song", album "A", no artist, year "1999" gives "Song (A,
        // 1999)". An empty title falls back to the URL, and a null item to "". The result is
        // wrapped in R.string.listening_to.
        String title = "";
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRadioStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                title = (((item.url != null) && (item.url.length() > 0)) ? item.url : "");
            }
        }
        return getString(R.string.listening_to, title);
    }

    private boolean isPlayingCurrentPlaylist() {
        // False whenever the service is unbound or no playlist is loaded. Otherwise
        // Playlist.isSameAs decides, so the receivers and buttons act on the service only for this
        // playlist.
        boolean isPlayingCurrentPlaylist = false;
        if ((this.audioService != null) && (this.playlist != null)) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            isPlayingCurrentPlaylist = this.playlist.isSameAs(servicePlaylist);
        }
        return isPlayingCurrentPlaylist;
    }

    private void playTrack(final int index) {
        // The playlist cursor is moved first so the adapter highlights the row. The service is
        // then given this playlist and told to play the index. With no adapter item or no service,
        // only the cursor moves.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        final AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playlistIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.velvibex.jekafo.mali.extra.TRACK_INDEX", index);
            this.startService(intent);
            // The title view is nulled so the next updateSeekBar copies the new track title from
            // the service. If the activity is not bound yet, it binds with the same play intent
            // and onServiceConnected refreshes the bar.
            this.trackTitleView = null;

            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }

    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Update display
        final boolean isPlayingCurrentSource = (isPlaying && isPlayingCurrentPlaylist());

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingCurrentSource) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingCurrentSource) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Brings the loaded playlist in line with the playlist held by the audio service
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        // Callers assign the loaded playlist to the playlist field just before calling, so both
        // names refer to one object. If the service holds a different playlist (isSameAs false),
        // it is left alone. Otherwise the service's current track is located in the loaded copy:
        // first by its own index, then by item, then by URL. The loaded copy takes the service's
        // playback state and replaces the service playlist.
        if ((this.audioService != null) && (loadedPlaylist != null)) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.currentIndex();
                    // The service index is trusted only if the item at that index matches the
                    // service's current item. For example, after a reorder index 3 may point
                    // elsewhere, so the item is looked up again, and -1 is kept when nothing
                    // matches.
                    if ((currentIndex == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        // Find the service's current track in the loaded playlist
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that stayed -1 or fell outside the loaded playlist leaves its
                    // cursor unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                loadedPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playlistIndex = 0;
        }
    }


    /*
     *  Audio track info
     */

    @SuppressWarnings("ResourceAsColor")
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs are created once per id and reused until removeDialog. The track-info
        // dialog inflates trackInfoView, and both OK and cancel clear showingTrackInfo so it is
        // not restored. Cancelling the progress dialog stops the task and removes the dialog so
        // the next showDialog builds it again.
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case PROGRESS_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @SuppressWarnings("ResourceType")
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs on every showDialog. Each of the artist, album, year, stream and description rows
        // (heading, divider and text) is shown only when its string is non-empty. The title falls
        // back to R.string.track_has_no_title.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                // Title
                TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                // Artist
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Album
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Year
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast metadata
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Description line
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // Preparing the progress dialog is what starts the metadata load for pendingInfoItem.
            // Live streams use HtmlMetadataTask only when isNewHtml accepts the URL, and otherwise
            // open the dialog with empty metadata at once. Local assets are read through an asset
            // file descriptor, and other tracks use StreamInfoTask. Every path ends in
            // showTrackInfoDialog or in removal of the progress dialog.
            final AudioItem item = this.pendingInfoItem;
            if (item != null) {
                if (item.streamType.isLive()) {
                    if (isNewHtml(item.url)) {
                        // Loading stream metadata
                        this.pendingInfoItem = item;
                        final HtmlMetadataTask.Listener adapter = new HtmlMetadataTask.Listener() {
                            public void onMetadata(final IcecastMetadata metadata) {
                                showTrackInfoDialog(item, metadata);
                            }
                        };
                        final HtmlMetadataTask htmlTask = new HtmlMetadataTask(adapter);
                        this.infoTask = htmlTask;
                        htmlTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfoDialog(item, IcecastMetadata.empty());
                    }
                } else {
                    // Loading track metadata
                    this.pendingInfoItem = item;
                    final HtmlMetadataTask.Listener adapter = new HtmlMetadataTask.Listener() {
                        public void onMetadata(final IcecastMetadata metadata) {
                            showTrackInfoDialog(item, metadata);
                        }
                    };
                    if (item.isLocalAsset()) {
                        final LocalInfoTask localInfoTask = new LocalInfoTask(adapter);
                        this.infoTask = localInfoTask;
                        try {
                            final String filename = item.url;
                            // A dialog restored before the playlist is loaded again has no folder.
                            final String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // A non-empty folder is prefixed to the asset name, so folder "tracks"
                            // and url "a.mp3" open "tracks/a.mp3". A null or empty folder opens
                            // "a.mp3".
                            final String filePath = ((folder != null) && !"".equals(folder)) ? folder + "/" + filename : filename;
                            localInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filePath)});
                        } catch (final IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // the dialog removal is posted, so it runs after the current
                            // showDialog call has finished preparing this dialog.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(adapter);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // The pending info item has been released
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    void showTrackInfoDialog(final AudioItem item, final IcecastMetadata metadata) {
        // The task fields are cleared immediately so a save or cancel does not see a finished
        // load. The UI work is posted through the handler so it runs on the main thread: remove
        // the spinner, fill the strings, reset the scroll, then open the track-info dialog.
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    showTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /** The steps the track info helper classes hand on to. */
    void clearTrackInfoTask() {
        // Clearing both fields stops onSaveInstanceState from saving the item and makes a restored
        // progress dialog remove itself.
        infoTask = null;
        pendingInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    private void showToast(final String value) {
        // Null or empty text shows nothing. Otherwise one shared Toast gets the new text and is
        // shown again.
        if ((value != null) && (value.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(value);
                this.toast.show();
            }
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // The same listener is attached to OK and Cancel, so callers tell them apart by the which
        // value (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside tap goes to the cancel
        // listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onClick(final View view) {
        // Play gives the service this playlist and starts at the current index, or 0 without a
        // playlist. Previous and next go to the service only while it plays this playlist.
        // Otherwise they just move the local cursor and repaint the rows. Shuffle toggles, and
        // repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with the next mode read from
        // preferences.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playlistIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.velvibex.jekafo.mali.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
                    intent.putExtra("com.velvibex.jekafo.mali.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Example: stored mode OFF sets ONE_TRACK with the "repeating current song" toast.
                // A second tap sets ALL_TRACKS, and a third sets OFF again.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index) {
        // An invalid index leaves the menu empty. Each entry uses its action as group id and the
        // row index as item id, which onContextItemSelected decodes. The ringtone entry also
        // requires a device with telephony.
        if ((this.playlist != null) && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     *  Receivers
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Both results from SetRingtoneService are received but need no reaction here.
            final String action = intent.getAction();
            if ("com.velvibex.jekafo.mali.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to report
            } else if ("com.velvibex.jekafo.mali.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to report
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The forceUpdate test runs before playlist is replaced, so it compares the service
            // playlist with the previous one. Preferred modes are read first, then applied to the
            // newly loaded playlist, overriding what the file stored. A loaded playlist is
            // reconciled, shown and saved again with those modes. It is pushed to the service when
            // the service had none or the same one. Finally the bar is refreshed and the paused
            // blink resumes.
            final String action = intent.getAction();
            if ("com.velvibex.jekafo.mali.Audio198536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean forceUpdate = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio198536_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the loaded playlist and the playlist loaded by the service
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (forceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    updateSeekBar();

                    // Blink the time text if paused
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.velvibex.jekafo.mali.Audio198536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built again from resources. That request
                // later returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.velvibex.jekafo.mali.Audio198536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as PLAYLIST_LOADED, without the extra save, because the
                // manager was asked to save after expanding. The spinner stops whether or not a
                // playlist came back.
                final boolean forceUpdate = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio198536_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the loaded playlist and the playlist loaded by the service
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (forceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.velvibex.jekafo.mali.Audio198536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.velvibex.jekafo.mali.Audio198536.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws on
                // an unknown name. Only ERROR_EXPANDING needs handling, to stop the spinner.
                final String status = intent.getStringExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /*
     *  Service connections
     */

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service instance is read from the binder's reference. Seek bar and blink are
            // brought in line with its state first, then the playlists are reconciled. An empty
            // service takes this playlist without auto-play. The same playlist is replaced by the
            // service's instance so index and state come from playback. A different playlist
            // leaves both untouched.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Synchronize the loaded playlist and the playlist loaded by the service
            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service playlist in case it changed
                        playlist = servicePlaylist;

                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A playback request made before the service was bound starts track 0 now and is
                // cleared.
                if (startPlaybackPending) {
                    // Start playback from the first track
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag drops. bindRequested stays set, so onStart does not bind again
            // until onStop has unbound and reset both flags.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Once connected, the cache service is pointed at this activity's cache file, and
            // cacheBound is set.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio198536_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheStatusLoader = null;
        }
    };

    /*
     *  Options and context menus
     */

    /**
     * Called when the activity's options menu is created
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The share item is pinned to the toolbar when enabled and removed otherwise. The refresh
        // item is kept only when the playlist can be refreshed, and a spinner requested earlier is
        // replayed now that the item exists. When refresh is removed, refreshMenuItem is nulled so
        // startRefreshAnimation only records the request.
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called right before the activity's options menu is displayed
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu opens. It ticks the shuffle and repeat submenu items that match
        // the modes stored in preferences, so the menu and the button indicators agree.
        if (menuItem != null) {
            final SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                final int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            final SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF: {
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    }
                    default: {
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when an options menu item is selected
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Refresh saves the list position before rebuilding the playlist. Share prefers the
        // service's track title, unless it is the "no track" text, and adds the stream URL for
        // radio. Without a service track it labels the playlist's current item. Shuffle items
        // report false, so the superclass also sees them. Repeat items count as handled only when
        // a playlist exists.
        boolean eventHandled = false;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                eventHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;
            case R.id.refresh:
                // Expand a new playlist file
                savePlaybackPosition();
                expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                eventHandled = true;
                break;
            case R.id.share: {
                String trackLabel = "";
                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    final String audioTitle = this.audioService.getTrackTitle();
                    if ((audioTitle != null) && (audioTitle.length() > 0) && !audioTitle.equals(this.getString(R.string.no_track))) {
                        trackLabel = this.getString(R.string.listening_to, audioTitle);
                    }
                    final AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRadioStream()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += ' ';
                        }
                        trackLabel += audioItem.url;
                    }
                } else if ((this.playlist != null) && (this.playlist.currentIndex() != -1)) {
                    final AudioItem audioItem = this.playlist.current();
                    trackLabel = this.buildTrackLabel(audioItem);
                }
                if (trackLabel.length() == 0) {
                    trackLabel = this.getString(R.string.listening_to, AppInfo.getLabel(this, this.themeColor));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                this.startActivity(shareIntent);
                eventHandled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                eventHandled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                eventHandled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;
            }
            default: {
                eventHandled = false;
                break;
            }
        }
        if (!eventHandled) {
            eventHandled = super.onOptionsItemSelected(item);
        }
        return eventHandled;
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        // SHUFFLE only recolours the current drawable to the active colour. Other modes reset the
        // icon and use the inactive colour.
        final ImageButton indicator = this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        // Both the local and the service playlist get the new mode. The service copy is shuffled
        // separately only when hasSameTracks does not match it to the local one. The mode is then
        // written to preferences, so getShuffleMode, the menu and new playlists pick it up. Menu
        // callers pass a null message, so no toast appears.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (this.audioService != null ? this.audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.hasSameTracks(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getSharedPreferences("com.velvibex.jekafo.mali.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the
        // active colour, while OFF and unknown modes show the plain repeat icon in the inactive
        // colour.
        final ImageView indicator = this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // The service is updated first so the next track change uses the new mode. The local
        // playlist, the indicator and the "REPEAT_MODE" preference follow.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getSharedPreferences("com.velvibex.jekafo.mali.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Called when a context menu item is selected
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row index set in onCreateContextMenu, and -1 goes to the superclass.
        // The sound actions check write-settings access first, and only then storage permission.
        // Download actions call the cache service directly when it is bound, otherwise they send
        // an intent. Pause and stop act only on the current row of the playlist the service is
        // playing.
        boolean eventHandled = false;
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case GROUP_SET_RINGTONE: {
                    if (this.ringtoneEnabled) {
                        // Write-settings access comes first. If it is missing, the settings screen
                        // is opened and onActivityResult continues to requestStoragePermission
                        // after the user returns.
                        if (this.canWriteSettings()) {
                            requestStoragePermission(SET_RINGTONE_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, index);
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case GROUP_SET_NOTIFICATION: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            requestStoragePermission(SET_NOTIFICATION_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, index);
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case GROUP_SET_ALARM: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            requestStoragePermission(SET_ALARM_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, index);
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case GROUP_SHARE: {
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String trackLabel = this.buildTrackLabel(audioItem);
                                if (trackLabel.length() == 0) {
                                    trackLabel = this.getString(R.string.listening_to, AppInfo.getLabel(this, this.themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Share the track
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case GROUP_DOWNLOAD_AND_PLAY: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        // Only downloadable, non-live items are queued. The third download
                        // argument, like the AUTOPLAY extra, is true here and false for a plain
                        // download.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.url, false, true);
                            } else {
                                final Intent intent = new Intent("com.velvibex.jekafo.mali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvibex.jekafo.mali.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.velvibex.jekafo.mali.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventKey();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case GROUP_DOWNLOAD: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.url, false, false);
                            } else {
                                final Intent intent = new Intent("com.velvibex.jekafo.mali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvibex.jekafo.mali.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.velvibex.jekafo.mali.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case GROUP_CACHE_CANCEL: {
                    if ((this.playlist != null) && (this.cacheService != null)) {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case GROUP_CACHE_DELETE: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem.url);
                            } else {
                                final Intent intent = new Intent("com.velvibex.jekafo.mali.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvibex.jekafo.mali.extra.FROM_URI", audioItem.url);
                                this.startService(intent);
                            }
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case GROUP_TRACK_INFO: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.streamType.isLive();
                            // Opening PROGRESS_DIALOG after setting pendingInfoItem is what starts
                            // the load, because onPrepareDialog reads the item.
                            this.pendingInfoItem = audioItem;
                            this.showDialog(PROGRESS_DIALOG);
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case GROUP_MARK_UNPLAYED: {
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean refreshList;
                        // Marking the current track unplayed also rewinds the service to 0. Any
                        // row's cache progress is reset when the cache service is bound. The list
                        // repaints only if one of these happened.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playlistIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.urlAt(index), 0);
                            }
                            refreshList = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.urlAt(index), 0);
                            refreshList = true;
                        } else {
                            refreshList = false;
                        }
                        if (refreshList) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    eventHandled = true;
                    break;
                }
                case GROUP_PLAY: {
                    this.playTrack(index);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    eventHandled = true;
                    break;
                }
                case GROUP_PLAY_PAUSE: {
                    this.playTrack(index);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    eventHandled = true;
                    break;
                }
                case GROUP_PAUSE: {
                    if ((this.audioService != null) && (this.playlist != null)
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playlistIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    eventHandled = true;
                    break;
                }
                case GROUP_STOP: {
                    if ((this.audioService != null) && (this.playlist != null)
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playlistIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    eventHandled = true;
                    break;
                }
                default: {
                    eventHandled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            eventHandled = super.onContextItemSelected(item);
        }
        return eventHandled;
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            // Play the track
            playTrack(index);
            getEventKey();
            this.getActivityTitleForAnalytics();
        }
    }

    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // Only a manager reporting PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, counts as lacking
        // telephony. A missing manager is treated as having it.
        return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void applyThemeColor(final int themeColor) {
        // -1 takes the active colour from the toolbar theme, or keeps the current value if the
        // theme attribute does not resolve. The inactive colour is the theme's secondary colour
        // with the active colour as default. Shuffle and repeat start inactive, and their update
        // methods recolour them when a mode is on.
        if (themeColor == -1) {
            final int themeId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getToolbarColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            this.activeColor = themeColor;
        }
        this.inactiveColor = this.activeColor;
        final int themeId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.readSecondaryColor(ThemeUtils.createThemedContext(this, themeId), this.activeColor);
        }

        // Update control and indicator colors
        final ImageView playIcon = this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevIcon = this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    private void setSystemSound(final int itemIndex, final int mode) {
        // External storage must be mounted and the index valid. Live streams cannot become a
        // system sound, and a ringtone also needs telephony. Otherwise SetRingtoneService receives
        // the item, the playlist folder and the type, and reports back through
        // SetRingtoneReceiver.
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            final Playlist playlist = this.playlist;
            if (playlist != null) {
                // Get the selected audio item
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(Audio198536.this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(mode)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!this.hasTelephony() && (mode == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Audio198536.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Set the selected file as the specified sound
                            final Intent intent = new Intent(Audio198536.this, SetRingtoneService.class);
                            intent.putExtra("com.velvibex.jekafo.mali.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.velvibex.jekafo.mali.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.velvibex.jekafo.mali.SetRingtoneService.RINGTONE_TYPE", mode);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio198536.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio198536.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio198536.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(mode)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings grant, so writing is always
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestStoragePermission(final int requestCode, final int itemIndex) {
        // The pending code and index are stored first because every branch may finish in a later
        // callback. A denied permission either shows a rationale dialog or asks the system
        // directly. An already granted permission sets the sound at once and clears the pending
        // state.
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Request the permission after showing an explanation
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio198536.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case SET_RINGTONE_PERMISSION_REQUEST: {
                    setSystemSound(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION_PERMISSION_REQUEST: {
                    setSystemSound(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM_PERMISSION_REQUEST: {
                    setSystemSound(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionItemIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        // The pending request is kept while the user confirms. OK opens the system write-settings
        // page for this package with WRITE_SETTINGS_REQUEST, and Cancel or back clears it.
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemIndex;

        // Request the permission after showing an explanation
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velvibex.jekafo.mali"));
                        Audio198536.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        // The sound is set only if the first result is a grant. An empty grantResults array, as
        // from an interrupted request, counts as a denial. The pending state is cleared after the
        // switch, because setSystemSound reads permissionItemIndex first.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    /*
     * Blink timer - Paused state
     */

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Flips the current-time text on each tick. blinkVisible starts false, so the first
            // tick hides the text and the next one shows it. Nothing happens until currentTimeView
            // has been looked up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /*
     * Seekbar update
     */

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the service position once a second and reschedules itself only while the
            // service is playing. A pause or stop ends the chain, and updateSeekBar restarts it. A
            // nulled seekBar after onStop also stops it.
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /*
     *  Generic preparation and query methods
     */

    private static String getEventKey() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns service broadcasts into control updates. Every action is ignored unless the service is
     * bound and playing this playlist, so broadcasts about another playlist leave the screen
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.velvibex.jekafo.mali.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra("com.velvibex.jekafo.mali.extra.STATE");
                    intent.getIntExtra("com.velvibex.jekafo.mali.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be present and name a PlaybackState constant. Enum.valueOf
                    // throws NullPointerException on a missing extra and IllegalArgumentException
                    // on an unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the pause button, stops any pause blink and leaves the
                        // time text visible. It also resets the bar and time to zero before the
                        // new track reports its position.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);

                            // Make sure that the time text is visible in case the Paused state caused it to flash
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Stopped: {
                            // On stop, the seek bar may have been nulled by onStop, so it is
                            // looked up again. The title is cleared unless it already reads the
                            // "no track" text.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            // Make sure that the time text is visible in case the Paused state caused it to flash
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if ((Audio198536.this.statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }
                        case Playing: {
                            // Playing re-runs updateSeekBar, which sets the duration and restarts
                            // the one-second progress polling.
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            // Make sure that the time text is visible in case the Paused state caused it to flash
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);

                            // Blink the time text to reflect the paused state
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;
                        }
                        default:
                            break;
                    }

                    // Repaint all visible tracks
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velvibex.jekafo.mali.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0 and moves the bar to the start.
                        final int seekPosition = intent.getIntExtra("com.velvibex.jekafo.mali.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.velvibex.jekafo.mali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.velvibex.jekafo.mali.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the "no track" string. Non-empty text that arrives while
                    // the service is stopped, with a title already shown, clears the title
                    // instead.
                    if ((title != null) && (title.length() != 0)) {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }
                    setTrackTitle(title);
                } else if ("com.velvibex.jekafo.mali.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.velvibex.jekafo.mali.broadcast.ERROR".equals(action)) {
                    final String text = intent.getStringExtra("com.velvibex.jekafo.mali.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the UI thread. The activity field must be set
     * before execute, because doInBackground dereferences it without a check. Cancellation in
     * onStop is checked between items and again before repainting.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio198536 activity;

        @Override
        protected void onPostExecute(final Object result) {
            // The background result is a Boolean saying whether any cache entry changed. The rows
            // are repainted only then, and only if the task was not cancelled.
            boolean anyChange = (Boolean) result;
            if (!this.isCancelled()) {
                if (anyChange) {
                    if (this.activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(final Object[] parameters) {
            // Synchronize the cache item states with the playlist
            boolean anyChange = false;
            // For each playlist item with a cache entry, downloaded items have their local file
            // checked. QUEUED items start downloading when queuing is enabled, and PLAYING or
            // STREAMING entries become STOPPED unless they are the service's current item. The
            // current item then gets STREAMING, PLAYING or PAUSED from the service. Without a
            // service, only the file check runs.
            if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
                final boolean cleanup = CachePrefs.isCleanupEnabled();
                final boolean queue = CachePrefs.isQueueEnabled();
                if (this.activity.audioService != null) {
                    final Playlist audioServicePlaylist = this.activity.audioService.getPlaylist();
                    final boolean isPlayingCurrentPlaylist = this.activity.playlist.isSameAs(audioServicePlaylist);
                    // With another playlist playing, AudioItem.empty() stands in for the current
                    // item. An item can then count as current only when this playlist is the one
                    // playing.
                    final AudioItem currentAudioItem = (isPlayingCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int itemCount = this.activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean isCurrentPlayingItem = item.matches(currentAudioItem);
                            if (this.activity.cacheService.hasItem(url)) {
                                final CacheItem itemInfo = this.activity.cacheService.getItem(url);
                                if (itemInfo.downloaded) {
                                    // Make sure the cache item really still exists locally
                                    final boolean fileExists = (cleanup && ((this.activity.cacheService != null) && (url != null) && (url.length() > 0) && new File(this.activity.cacheService.getLocalPath(url)).exists()));
                                    if (!fileExists) {
                                        this.activity.cacheService.setDownloaded(url, false);
                                        anyChange = true;
                                    }
                                }
                                final CacheItem.CacheStatus status = itemInfo.status;
                                if (queue && (status == CacheItem.CacheStatus.QUEUED)) {
                                    // Start the next download
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        this.activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING)
                                        || (status == CacheItem.CacheStatus.STREAMING)) {
                                    // See if the item is playing now
                                    if (!isPlayingCurrentPlaylist || !isCurrentPlayingItem) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        anyChange = true;
                                    }
                                }
                            }
                            if (isPlayingCurrentPlaylist && isCurrentPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                        anyChange = true;
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                        anyChange = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    anyChange = true;
                                }
                            }
                        }
                    }
                } else {
                    final int itemCount = this.activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (this.activity.cacheService.hasItem(url)) {
                                final CacheItem itemInfo = this.activity.cacheService.getItem(url);
                                if (itemInfo.downloaded) {
                                    // Make sure the cache item really still exists locally
                                    final boolean fileExists = (cleanup && ((this.activity.cacheService != null) && (url != null) && (url.length() > 0) && new File(this.activity.cacheService.getLocalPath(url)).exists()));
                                    if (!fileExists) {
                                        this.activity.cacheService.setDownloaded(url, false);
                                        anyChange = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(anyChange);
        }
    }


}
