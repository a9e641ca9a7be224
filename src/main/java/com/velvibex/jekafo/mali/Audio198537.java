/*
 * Runs a playlist screen: a list of audio tracks with play, pause, previous, next, shuffle and
 * repeat controls that drive a bound AudioService through start-service intents. The playlist is
 * either built directly from string-array resources or, when those resources are expandable,
 * loaded and expanded by the Audio198537_PlaylistManager service, whose results come back as
 * broadcasts handled by PlaylistManagerReceiver. Long-pressing a row opens a context menu that can
 * set a track as ringtone, notification or alarm sound through SetRingtoneService after a
 * write-settings and storage permission chain, share it, manage cached downloads, or show a
 * track-info dialog filled by background metadata tasks. The fields playlist, audioService and the
 * pending-request pair are shared by almost every method. onStart binds the service and registers
 * three receivers, and onStop must undo both, so the two lifecycle methods stay paired.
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
 * Serves as the click listener for the transport buttons and as the row-click and row-context-menu
 * listener for the AudioListAdapter, which refreshList builds with this activity in all three
 * roles.
 */
public class Audio198537 extends AndromoActivity implements View.OnClickListener,
   AudioListAdapter.AudioItemClickListener, AudioListAdapter.AudioItemContextMenuListener {
   private View trackInfoView;
   private static boolean firstLaunch = true;
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   /**
    * When true, the next moment a playlist and a connected service are both present
    * (onServiceConnected or refreshList) plays track 0 and clears the flag; onCreate resets it to
    * false.
    */
   private boolean refreshPending = false;
   private Playlist playlist = null;
   /**
    * Sound-type code of a set-as request in progress: 1 ringtone, 2 notification, 3 alarm, the
    * same numbers as the context-menu groups and the runtime permission request codes; -1 means
    * nothing is pending.
    */
   private int pendingRequestType = -1;
   /**
    * Playlist row index of the pending set-as request, kept across the rationale dialog, the
    * permission prompt and the write-settings screen; -1 means none.
    */
   private int pendingRequestTrack = -1;
   private boolean cacheServiceBound = false;
   /**
    * Set only by cacheServiceConnection; while it is null, downloads and deletes are sent to
    * AudioCacheService as start-service intents instead of direct calls.
    */
   private AudioCacheService audioCacheService;
   private AudioCacheStore cacheObserver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistCacheTask cacheTask;
   private SeekBar seekBar;
   private TextView titleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType streamMode = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Decided in onCreate by Playlist.isExpandable; when true the playlist is owned by the playlist
    * manager service, is saved to file in onStop and reloaded in onRestart. It is also kept in the
    * saved-instance bundle.
    */
   private boolean playlistExpandable = false;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set when showRefreshIcon runs before the options menu exists, so that onCreateOptionsMenu can
    * expand the refresh item once refreshMenuItem is found.
    */
   private boolean startProgressWhenReady = false;
   /**
    * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when this
    * is false.
    */
   private boolean needRefreshAction = false;
   private MenuItem refreshMenuItem;
   /**
    * True between onRetainCustomNonConfigurationInstance and the following onPause.
    */
   private boolean retainingInstance = false;
   /**
    * -1 means not resolved yet; onCreate fills it from the app accent color, and it is passed to
    * AppInfo.getLabel for share fallbacks.
    */
   private int themeColor = -1;
   /**
    * These flags gate which context-menu entries are offered and which selections are acted on;
    * the share flag is checked in both places.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   private int displayRotation = -1;
   
   /**
    * Static, so one checker is shared by every instance of this activity.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   @Override
   protected boolean isParentReachable() {
      // Reachability is asked of the shared checker with this activity and the key "material".
      return parentChecker.isReachable(this, "material");
   }
   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio198537_activity_title);
   }
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }
   /**
    * Tints for the control icons and labels; applyThemeColors overwrites both from the toolbar
    * theme or a palette swatch, and the shuffle and repeat icon updates read them afterwards.
    */
   private int primaryColor = 0xdfffffff;
   private int secondaryColor = 0xdfffffff;
   @Override
   protected boolean isToolbarEnabled() { return true; }
   @Override
   protected boolean getHandleCustomWindowColor() { return false; }
   @Override
   protected boolean isDetailActivity() { return false; }
   /**
    * A negative index is ignored, so a row that no longer has an adapter position cannot start
    * playback.
    */
   @Override
   public void onItemClick(int index) {
      if (index >= 0) {
         playTrackAt(index);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }
   @Override
   public void onCreateContextMenu(ContextMenu menu, int index) {
      if (playlist != null && playlist.isValidIndex(index)) {
         AudioItem audioItem = playlist.getItem(index);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // A ringtone entry is offered only on devices with a phone radio, matching the check
         // repeated in setAsSoundType.
         if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }
   }
   /**
    * Answers true when the TelephonyManager cannot be obtained, so only a device that reports
    * PHONE_TYPE_NONE is treated as lacking telephony.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }
   /**
    * Second step of a set-as request, after write-settings access is granted. It records the
    * request, then either applies it at once when storage write permission is held, shows a
    * rationale dialog whose OK button raises the system prompt, or raises the prompt directly. The
    * permission request code is the sound type, so onRequestPermissionsResult knows which
    * RingtoneManager type to apply.
    */
   private void requestSetAsPermission(int permissionType, int trackIndex) {
      pendingRequestType = permissionType;
      pendingRequestTrack = trackIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            DialogInterface.OnClickListener dialogListener =
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // -1 and -2 are the values of DialogInterface.BUTTON_POSITIVE and
                     // BUTTON_NEGATIVE; the same listener is installed for both buttons by
                     // showPermissionDialog.
                     switch (which) {
                        case -1:  // positive button
                           // The request code reuses the stored type, so the result comes back to
                           // onRequestPermissionsResult under 1, 2 or 3.
                           ActivityCompat.requestPermissions(Audio198537.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestType);
                           break;
                        case -2:  // negative button
                        default:
                           // Declining clears the pending pair so a later settings return or
                           // permission result cannot replay this request.
                           pendingRequestType = -1;
                           pendingRequestTrack = -1;
                           break;
                     }
                  }
               };
            DialogInterface.OnCancelListener cancelListener =
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingRequestType = -1;
                     pendingRequestTrack = -1;
                  }
               };
            showPermissionDialog(getString(R.string.file_save_permission_request),
               dialogListener, cancelListener);
         } else {
            ActivityCompat.requestPermissions(this,
               new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
               permissionType);
         }
      } else  {
         setPermission(permissionType, trackIndex);
      }
   }
   /**
    * One listener serves both buttons and tells them apart by the which argument; back-press or
    * outside touch goes to the cancel listener instead.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener,
                                     DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, dialogListener)
         .setNegativeButton(android.R.string.cancel, dialogListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }
   /**
    * Maps the request codes 1, 2 and 3 onto RingtoneManager types; any other code applies nothing,
    * but the pending pair is cleared in every case.
    */
   private void setPermission(int permissionType, int trackIndex) {
      switch (permissionType) {
         case 1:
            setAsSoundType(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setAsSoundType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setAsSoundType(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
      }
      pendingRequestType = -1;
      pendingRequestTrack = -1;
   }
   /**
    * Builds the lower-cased type name plus a suffix, giving "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }
   /**
    * Only the three RingtoneManager types are accepted; any other value throws, so callers must
    * pass one of TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
    */
   private String getSoundTypeName(int soundType) {
      String soundTypeName;
      switch (soundType) {
         case RingtoneManager.TYPE_RINGTONE:
            soundTypeName = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeName = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            soundTypeName = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      return soundTypeName;
   }
   /**
    * Performs the set-as request after the permission chain. Checks run in order: external storage
    * mounted, a playlist present, a valid row, the item not a live stream, and telephony present
    * when a ringtone is asked for. Each failure shows a long toast; success hands the item, the
    * playlist folder and the type to SetRingtoneService, whose outcome is broadcast back to
    * SetRingtoneReceiver.
    */
   private void setAsSoundType(int index, int soundType) {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         AudioItem toBeRingtone = null;
         if (playlist != null) {
            if (playlist.isValidIndex(index)) {
               toBeRingtone = playlist.getItem(index);
            }
            if (toBeRingtone != null) {
               // A live stream has no fixed file to copy, so the sound-type name is inserted into
               // the refusal message.
               if (toBeRingtone.streamType.isLive()) {
                  Toast.makeText(Audio198537.this, getString(R.string.unable_to_set_live_stream,
                     getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                     .show();
               } else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                  Toast.makeText(Audio198537.this, R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG)
                     .show();
               } else {
                  final Intent intent = new Intent(Audio198537.this, SetRingtoneService.class);
                  intent.putExtra("com.velvibex.jekafo.mali.SetRingtoneService.AUDIO_ITEM", toBeRingtone);
                  intent.putExtra("com.velvibex.jekafo.mali.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.velvibex.jekafo.mali.SetRingtoneService.RINGTONE_TYPE", soundType);
                  startService(intent);
               }
            } else {
               Toast.makeText(Audio198537.this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG)
                  .show();
            }
         } else {
            Toast.makeText(Audio198537.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
               .show();
         }
      } else {
         Toast.makeText(Audio198537.this, getString(R.string.unable_to_set_no_external_storage,
            getSoundTypeName(soundType)), Toast.LENGTH_LONG)
            .show();
      }
   }
   /**
    * Request code 50 is the system write-settings screen opened by requestWriteSettingsPermission.
    * Its resultCode is not consulted; access is rechecked with canWriteSettings, and on success
    * the stored request continues to the storage-permission step, otherwise the pending pair is
    * dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            // Both halves must be set; a request cleared by a cancel in the meantime is not
            // resumed.
            if (pendingRequestType != -1 && pendingRequestTrack != -1) {
               requestSetAsPermission(pendingRequestType, pendingRequestTrack);
            }
         } else {
            pendingRequestType = -1;
            pendingRequestTrack = -1;
         }
      }
      // The base activity still receives every result, including code 50.
      super.onActivityResult(requestCode, resultCode, data);
   }
   /**
    * Write-settings access is a special grant only from API 23 (M) onward; older devices always
    * pass this step.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(Audio198537.this);
      } else {
         return true;
      }
   }
   /**
    * First step of a set-as request when write-settings access is missing: stores the request and
    * asks the user to open the system settings page for this app. The answer returns through
    * onActivityResult under request code 50.
    */
   private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
      pendingRequestType = permissionType;
      pendingRequestTrack = trackIndex;
      DialogInterface.OnClickListener dialogListener =
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case -1:  // positive button
                     Intent permissionIntent =
                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package URI selects this application's own entry in the write-settings
                     // screen.
                     permissionIntent.setData(Uri.parse("package:com.velvibex.jekafo.mali"));
                     startActivityForResult(permissionIntent, 50);
                     break;
                  case -2:  // negative button
                  default:
                     pendingRequestType = -1;
                     pendingRequestTrack = -1;
                     break;
               }
            }
         };
      DialogInterface.OnCancelListener cancelListener =
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingRequestType = -1;
               pendingRequestTrack = -1;
            }
         };
      showPermissionDialog(getString(R.string.write_settings_permission_request),
         dialogListener, cancelListener);
   }
   /**
    * Decodes the group id as the action and the item id as the playlist row. Groups 1 to 3 enter
    * the two-step permission chain, 4 shares, 6 opens track info, 11 and 12 download, 13 cancels a
    * download, 14 and 15 play, 16 and 17 pause or stop, 18 rewinds, 19 deletes a cached copy. An
    * item id of -1 or an unknown group is passed to the base class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled = true;
      AudioItem audioItem;
      int index = item.getItemId();
      if (index != -1) {
         switch(item.getGroupId()) {
            case 1:
               if (ringtoneEnabled) {
                  // Without write-settings access the request goes to the settings screen first;
                  // with it, straight to the storage-permission step.
                  if (canWriteSettings()) {
                     requestSetAsPermission(1, index);
                  } else {
                     requestWriteSettingsPermission(1, index);
                  }
               }
               break;
            case 2:
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     requestSetAsPermission(2, index);
                  } else {
                     requestWriteSettingsPermission(2, index);
                  }
               }
               break;
            case 3:
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     requestSetAsPermission(3, index);
                  } else {
                     requestWriteSettingsPermission(3, index);
                  }
               }
               break;
            case 4:
               Intent shareIntent = null;
               if (shareEnabled) {
                  if (playlist != null) {
                     audioItem = playlist.getItem(index);
                     if (audioItem != null) {
                        // The share text comes from describeTrack; the app-label fallback is used
                        // only when that text is empty.
                        String message = describeTrack(audioItem);
                        if (message.length() == 0) {
                           message = getString(R.string.listening_to,
                              AppInfo.getLabel(Audio198537.this, themeColor));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                     } else {
                        Toast.makeText(Audio198537.this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG)
                           .show();
                     }
                  } else {
                     Toast.makeText(Audio198537.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
                  }
                  if (shareIntent != null) {
                     startActivity(shareIntent);
                  }
               }
               break;
            // Stores the item for onPrepareDialog, which reads trackInfoItem to choose and start
            // the metadata task behind the progress dialog.
            case 6:
               audioItem = null;
               if (playlist != null) {
                  audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     audioItem.streamType.isLive();
                     trackInfoItem = audioItem;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;
            // Only downloadable, non-live items are fetched. Case 11 passes true where case 12
            // passes false, matching the AUTOPLAY extra each sends when the cache service is not
            // bound.
            case 11:
               if (playlist != null) {
                  audioItem = playlist.getItem(index);
                  if (audioItem != null
                     && audioItem.isDownloadable() && !audioItem.streamType.isLive())
                  {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url, false, true);
                     } else {
                        final Intent downloadIntent =
                           new Intent("com.velvibex.jekafo.mali.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.velvibex.jekafo.mali.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.velvibex.jekafo.mali.extra.AUTOPLAY", true);
                        startService(downloadIntent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;
            case 12:
               if (playlist != null) {
                  audioItem = playlist.getItem(index);
                  if (audioItem != null
                     && audioItem.isDownloadable() && !audioItem.streamType.isLive())
                  {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url, false, false);
                     } else {
                        final Intent downloadIntent =
                           new Intent("com.velvibex.jekafo.mali.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.velvibex.jekafo.mali.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.velvibex.jekafo.mali.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     }
                  }
               }
               break;
            case 13:
               // Cancelling needs the bound cache service; there is no intent fallback for this
               // action.
               if (playlist != null && audioCacheService != null) {
                  audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.url);
                  }
               }
               break;
            case 14:
               playTrackAt(index);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            case 15:
               playTrackAt(index);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            // Acts only when the service is playing this same playlist and the row is the
            // playlist's current index; otherwise the pause request is silently skipped.
            case 16:
               if (audioService != null && playlist != null) {
                  final boolean serviceMatches = playlist.isSameAs(audioService.getPlaylist())
                     && playlist.isCurrentIndex(index);
                  if (serviceMatches) {
                     audioService.playlistIndex = 0;
                     audioService.setAutoPlay(false);
                     Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        Audio198537.this, audioService.getClass());
                     startService(pauseIntent);
                  }
               }
               break;
            case 17:
               if (audioService != null && playlist != null) {
                  final boolean serviceMatches = playlist.isSameAs(audioService.getPlaylist())
                     && playlist.isCurrentIndex(index);
                  if (serviceMatches) {
                     audioService.playlistIndex = 0;
                     audioService.setAutoPlay(false);
                     Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        Audio198537.this, audioService.getClass());
                     startService(stopIntent);
                  }
               }
               break;
            // Rewinds a track. When the service plays this track it seeks to 0 and the cached
            // progress is reset; for any other track only the cached progress is reset. The list
            // is redrawn only if one of these happened, so the row's progress display updates.
            case 18:
               if (audioService != null && playlist != null) {
                  final boolean serviceMatches =
                     playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                  boolean modified = false;
                  if (serviceMatches) {
                     audioService.playlistIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.urlAt(index), 0);
                     }
                     modified = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.urlAt(index), 0);
                     modified = true;
                  }
                  if (modified) {
                     RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            // With no bound cache service the delete is delivered to AudioCacheService as an
            // intent.
            case 19:
               if (playlist != null) {
                  audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.url);
                     } else {
                        final Intent deleteIntent =
                           new Intent("com.velvibex.jekafo.mali.AudioCache.action.DELETE",
                              null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.velvibex.jekafo.mali.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                     }
                  }
               }
               break;
            default:
               handled = super.onContextItemSelected(item);
         }
      } else {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }
   /**
    * Builds the share text. With a title, up to three details follow in parentheses, e.g. title
    * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a radio stream also appends
    * its URL after a space. Without a title the URL alone is used. The result is always passed
    * through the listening_to format string, even for a null item.
    */
   private String describeTrack(AudioItem audioItem) {
      String description = "";
      if (audioItem != null) {
         if (audioItem.title != null && audioItem.title.length() > 0) {
            description = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
               description += " (";
               if (hasArtist) {
                  description += artist;
                  if (hasAlbum) {
                     description += ", " + album;
                  }
                  if (hasYear) {
                     description += ", " + year;
                  }
               } else if (hasAlbum) {
                  description += album;
                  if (hasYear) {
                     description += ", " + year;
                  }
               } else if (hasYear) {
                  description += year;
               }
               description += ")";
            }
            if (audioItem.isRadioStream()) {
               if (description.length() > 0) {
                  description += " ";
               }
               description += audioItem.url;
            }
         } else if (audioItem.url != null && audioItem.url.length() > 0) {
            description = audioItem.url;
         }
      }
      return getString(R.string.listening_to, description);
   }
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio198537_activity_title);
      ViewStub controlsStub = findViewById(R.id.music_controls);
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         // -1 is View.NO_ID, so the inflated layout root keeps the id from its own layout file
         // rather than taking one from the stub.
         controlsStub.setInflatedId(-1);
         if (controlsStub.inflate() == null) {
            // The controls could not be inflated; hide the stub
            controlsStub.setVisibility(View.GONE);
         }
      }
      // The null checks keep any button reference already held; findViewById is only called when
      // the field is empty.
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
      // recyclerView is used without a null check by refreshList, playTrackAt and the receivers,
      // so the layout must contain this id.
      recyclerView = findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (themeColor == -1) {
         themeColor = AppInfo.getAccentColor(Audio198537.this);
      }
      boolean justOpenedTheDialog = false;
      // A non-null item for track info means a metadata fetch or dialog was under way before
      // recreation; justOpenedTheDialog then forces a fresh playlist load below.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
         lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
         AudioItem gettingAudioItem = savedInstanceState.getParcelable(BUNDLE_FOR_TRACK_INFO);
         if (gettingAudioItem != null) {
            trackInfoItem = gettingAudioItem;
            justOpenedTheDialog = true;
         }
         trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACKINFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACKINFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACKINFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(BUNDLE_TRACKINFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACKINFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACKINFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACKINFO_SCROLLY, 0);
         statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
         // Restoring statusText through setTrackTitle puts the last status message back in the
         // title view.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
         needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
      }
      refreshPending = false;
      // When the playlist manager is already loading or expanding, no new request is sent; its
      // broadcast will deliver the playlist to PlaylistManagerReceiver.
      if (!Audio198537_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio198537_track_types, R.array.Audio198537_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            long maxAgeMillis;
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, the same value onRestart passes; a showing or
            // restored track-info dialog passes 0 instead.
            if (showingTrackInfo || justOpenedTheDialog) {
               maxAgeMillis = 0;
            } else {
               maxAgeMillis = 24 * 60 * 60 * 1000;  // update playlist if it's over 24 hours old
            }
            loadPlaylist(maxAgeMillis);
         } else {
            // Non-expandable playlists are built synchronously from the file, title, description
            // and type arrays, with the persisted shuffle and repeat modes, and shown at once.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = PLAYLIST_KEY;
            Playlist.PlaylistBuilder trackBuilder =
               builder.withResources(this,
                                  R.array.Audio198537_track_files,
                                  R.array.Audio198537_track_titles,
                                  R.array.Audio198537_track_descriptions,
                                  R.array.Audio198537_track_types);
            trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            trackBuilder.shuffleMode = getShuffleMode();
            trackBuilder.repeatMode = getRepeatMode();
            trackBuilder.ownerName = getClass().getName();
            playlist = trackBuilder.build();
            refreshList();
         }
      } else {
         // Only on first creation is expandability decided here; after recreation the bundled
         // value is kept.
         if (savedInstanceState == null) {  // first time
            playlistExpandable =
               Playlist.isExpandable(this, R.array.Audio198537_track_types, R.array.Audio198537_track_files);
            needRefreshAction = playlistExpandable;
         }
         // Re-shows the refresh progress for an expansion still running, deferred through
         // startProgressWhenReady if the menu is not built yet.
         if (Audio198537_PlaylistManager.isExpanding(this)) {
            showRefreshIcon();
         }
      }
      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.showContentAd(Audio198537.this, (LinearLayout)findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
      applyThemeColors(-1);
   }
   /**
    * Binds to the audio service and registers the broadcast receivers
    * for the audio service, the ringtone service and the playlist manager.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.streamMode = PodcastPreferences.getPlayerType(this);
      // serviceBinding stays true from the bind call until onStop clears it, so a restart while
      // the connection is still pending does not bind a second time.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         // Connects to the audio service to communicate with it.
         final Intent startIntent = new Intent("com.velvibex.jekafo.mali.audio.action.START", null, Audio198537.this, AudioService.class);
         // PLAYER_TYPE 0 is the same value the play button sends.
         startIntent.putExtra("com.velvibex.jekafo.mali.extra.PLAYER_TYPE", 0);
         bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      /*
       * Because communication with the audio service is not immediate, we
       * listen for broadcast messages from AudioService to tell us when the player
       * state has changed and so on.
       */

      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.velvibex.jekafo.mali.broadcast.STATE_CHANGED");
         filter.addAction("com.velvibex.jekafo.mali.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.velvibex.jekafo.mali.broadcast.POSITION_CHANGED");
         filter.addAction("com.velvibex.jekafo.mali.broadcast.TRACK_CHANGED");
         filter.addAction("com.velvibex.jekafo.mali.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.velvibex.jekafo.mali.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.velvibex.jekafo.mali.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Without a connected service this disables the seek bar; onServiceConnected calls it again
      // once the service is available.
      updateSeekBar();
   }
   @Override
   public void onSaveInstanceState(Bundle state) {
      super.onSaveInstanceState(state);
      if (trackInfoItem != null) {
         state.putParcelable(BUNDLE_FOR_TRACK_INFO, trackInfoItem);
      }
      state.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
      state.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
         if (trackInfoScrollView != null) {
            trackInfoScrollY = trackInfoScrollView.getScrollY();
            state.putInt(BUNDLE_TRACKINFO_SCROLLY, trackInfoScrollY);
         }
      }
      state.putString(BUNDLE_TRACKINFO_TITLE, trackInfoTitle);
      state.putString(BUNDLE_TRACKINFO_ALBUM, trackInfoAlbum);
      state.putString(BUNDLE_TRACKINFO_ARTIST, trackInfoArtist);
      state.putString(BUNDLE_TRACKINFO_YEAR, trackInfoYear);
      state.putString(BUNDLE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
      state.putString(BUNDLE_TRACKINFO_DESCRIPTION, trackInfoDescription);
      state.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
      state.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
      state.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      state.putString(BUNDLE_STATUS_TEXT, statusText);
   }
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }
   @Override
   protected void onUserLeaveHint() {
   }
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the activity is being recreated for a configuration change; onPause resets it.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   /**
    * The bound AudioService, taken from the binder returned when binding to the service.
    */
   private AudioService audioService;

   /**
    * On connection the service reference is taken from the binder. An empty service is given this
    * playlist; a service already holding an equivalent playlist has its instance adopted as
    * playlist, and the adapter is switched to it, so the list shows the service's current index
    * and state. A deferred first play runs afterwards, and the icons are redrawn from the stored
    * modes.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         ServiceBinder serviceBinder = (ServiceBinder) binder;
         audioService = (AudioService) serviceBinder.serviceReference.get();
         serviceBound = true;
         updateSeekBar();
         // A paused service makes the current-time label blink again, since onStop stopped the
         // timer.
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
               blinkTimer.start();
            }
         }
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playlistIndex = 0;
               audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(servicePlaylist)) {
               playlist = servicePlaylist;
               audioService.playlistIndex = 0;
               audioService.setAutoPlay(false);
               AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
            if (refreshPending) {
               playTrackAt(0);
               refreshPending = false;
            }
         }
         // Make sure we update with the correct repeat/shuffle mode
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      @Override
      public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };
   /**
    * When connected, the cache service loads the records from "Audio198537_cache.dat";
    * disconnecting clears the bound flag and cacheObserver but leaves audioCacheService set.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
         cacheServiceBound = true;
         audioCacheService.loadCache("Audio198537_cache.dat");
      }
      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         cacheObserver = null;
      }
   };
   /**
    * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt binds again
    * only while this is false.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;

   /**
    * Mirrors service broadcasts into the controls. Every action is ignored unless the service is
    * playing this screen's playlist, so events from another playlist leave this screen untouched.
    * STATE_CHANGED resets or enables controls and the blink timer per state and then redraws the
    * list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (isPlayingPlaylist()) {
            if ("com.velvibex.jekafo.mali.broadcast.STATE_CHANGED".equals(action)) {
               String stateName = intent.getStringExtra("com.velvibex.jekafo.mali.extra.STATE");
               intent.getIntExtra("com.velvibex.jekafo.mali.extra.PLAYER_TYPE", 0);
               // valueOf throws for a missing state extra or a name that is not a PlaybackState
               // constant.
               final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                  stateName);
               switch (state) {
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
                     // Stopping blanks the title, except when it already shows the no-track text.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                     break;
                  case Playing:
                     // updateSeekBar rereads duration and position and restarts the one-second
                     // progress updates.
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;
                  case Paused:
                     updatePlayPauseButtons(false);
                     if (blinkTimer != null) {
                        blinkTimer.start();
                     }
                     break;
                  // A preparing track shows its title and the pause button right away, with the
                  // position reset to 0:00.
                  case Preparing:
                     if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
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
                  default:
                     break;
               }
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.velvibex.jekafo.mali.broadcast.POSITION_CHANGED".equals(action)) {
               // Position updates are dropped while the seek bar reference is null, as after
               // onStop until updateSeekBar finds it again.
               if (seekBar != null) {
                  int position = intent.getIntExtra("com.velvibex.jekafo.mali.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
            } else if ("com.velvibex.jekafo.mali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String title = intent.getStringExtra("com.velvibex.jekafo.mali.extra.NOW_PLAYING_TEXT");
               // An empty text shows the no-track string; a non-empty text arriving while the
               // service is stopped is blanked, unless the title already reads no-track.
               if (title == null || title.length() == 0) {
                  title = getString(R.string.no_track);
               } else if (audioService != null
                  && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  title = "";
               }
               setTrackTitle(title);
            } else if ("com.velvibex.jekafo.mali.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.velvibex.jekafo.mali.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra(
                  "com.velvibex.jekafo.mali.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                  setTrackTitle(errorMessage);
               }
            }
         }
      }
   }

   /**
    * A file counts as cached only when the cache service is bound, the URI is non-empty and the
    * service's local path exists on disk.
    */
   private boolean cachedFileExists(String uri) {
      return audioCacheService != null && uri != null && uri.length() > 0
         && new File(audioCacheService.getLocalPath(uri)).exists();
   }

   /**
    * Background pass over the host's playlist that brings cache records in line with files on disk
    * and with the player: it clears stale downloaded flags, restarts queued downloads when
    * queueing is on, and marks the playing item as PLAYING, STREAMING or PAUSED while resetting
    * other playing marks to STOPPED. It reads everything through host, which must be set before
    * execute, and returns whether any record changed.
    */
   final class PlaylistCacheTask extends AsyncTask {
      Audio198537 host;
      @Override
      protected Object doInBackground(Object[] params) {
         boolean dirty = false;
         if (host.playlist != null && host.audioCacheService != null) {
            boolean cleanup = CachePrefs.isCleanupEnabled();
            boolean queue = CachePrefs.isQueueEnabled();
            if (host.audioService != null) {
               boolean playingPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
               // When another playlist is playing, the empty item is compared instead, so no row
               // counts as current.
               AudioItem audioItem = playingPlaylist
                  ? host.audioService.getCurrentItem()
                  : AudioItem.empty();
               final int count = host.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = host.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.url;
                     boolean isCurrentItem = item.matches(audioItem);
                     if (host.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = host.audioCacheService.getItem(uri);
                        // The downloaded flag survives only when cleanup is enabled and the file
                        // exists; e.g. with cleanup off, every record marked downloaded is reset
                        // to false.
                        if (cacheItem.downloaded && !(cleanup && host.cachedFileExists(uri))) {
                           host.audioCacheService.setDownloaded(uri, false);
                           dirty = true;
                        }
                        CacheItem.CacheStatus status = cacheItem.status;
                        // Queued items resume only when queueing is enabled, and only if
                        // downloadable and not live, the same test the download menu entries use.
                        if (queue && status == CacheItem.CacheStatus.QUEUED) {
                           if (item.isDownloadable() && !item.streamType.isLive()) {
                              host.audioCacheService.download(item.url, false, false);
                           }
                        } else if (status == CacheItem.CacheStatus.PLAYING
                           || status == CacheItem.CacheStatus.STREAMING)
                        {
                           // Items marked as playing that aren't the current item are stale
                           if (!playingPlaylist || !isCurrentItem) {
                              host.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                              dirty = true;
                           }
                        }
                     }
                     // The current item's status follows the player even if it had no cache record
                     // before this pass.
                     if (playingPlaylist && isCurrentItem) {
                        if (host.audioService.isPlaying()) {
                           if (host.audioService.isStreaming()) {
                              host.audioCacheService.setStatus(uri,
                                 CacheItem.CacheStatus.STREAMING);
                              dirty = true;
                           } else {
                              host.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                              dirty = true;
                           }
                        } else if (host.audioService.isPaused()) {
                           host.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                           dirty = true;
                        }
                     }
                  }
               }
            } else {
               // Without a player only the downloaded flags are reconciled; playback statuses are
               // left as they are.
               final int count = host.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = host.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.url;
                     if (host.audioCacheService.hasItem(uri)
                        && host.audioCacheService.getItem(uri).downloaded
                        && !(cleanup && host.cachedFileExists(uri)))
                     {
                        host.audioCacheService.setDownloaded(uri, false);
                        dirty = true;
                     }
                  }
               }
            }
         }
         return new Boolean(dirty);
      }
      @Override
      protected void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if (!isCancelled()) {
            if (changed) {
               if (host.recyclerView != null) {
                  RecyclerView recycler = host.recyclerView;
                  RecyclerView.Adapter adapter = recycler.getAdapter();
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
   }

   @Override
   protected void onStop() {
      super.onStop();
      if (playlistExpandable && !Audio198537_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylistToFile();
      }
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      if (serviceBound || serviceBinding) {
         // Unbind from the audio service while the activity is in the background, also when the
         // bind has not connected yet.
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      // onServiceConnected starts the blink again if the service is still paused.
      if (blinkTimer != null) {
         blinkTimer.stop();
      }
      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      // Clearing titleView also makes the next updateSeekBar rewrite the title from the service.
      titleView = null;
      seekBar = null;
      hideRefreshIcon();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
   }
   @Override
   protected void onResume() {
      super.onResume();
   }
   @Override
   protected void onPause() {
      super.onPause();
      // Stores the list scroll position and playback cursor each time the screen leaves the
      // foreground.
      saveListPosition();
      retainingInstance = false;
   }
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdManager.onRestart();
         PlaylistStatus status = Audio198537_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }
   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }
   /**
    * Ids for the legacy managed dialogs: the track-info sheet and the indeterminate progress shown
    * while metadata is fetched.
    */
   final static int DIALOG_TRACKINFO = 2;
   final static int DIALOG_GETTING_TRACK_INFO = 3;
   /**
    * URL for which an HTML metadata fetch is skipped; isNewBadHtml compares against it, and it is
    * kept in the saved bundle.
    */
   volatile String lastBadHtml;
   private static final String BUNDLE_FOR_TRACK_INFO = "GettingTrackInfo";
   private static final String BUNDLE_TRACKINFO_TITLE = "TrackInfoTitle";
   private static final String BUNDLE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
   private static final String BUNDLE_TRACKINFO_ALBUM = "TrackInfoAlbum";
   private static final String BUNDLE_TRACKINFO_ARTIST = "TrackInfoArtist";
   private static final String BUNDLE_TRACKINFO_YEAR = "TrackInfoYear";
   private static final String BUNDLE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String BUNDLE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
   private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
   private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
   private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String BUNDLE_STATUS_TEXT = "StatusText";
   private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   private static final String PLAYLIST_KEY = "Audio198537" + "/playlist_672314_580972_198537";
   /**
    * Track-info state: showTrackInfo writes these on the UI thread, onPrepareDialog reads them to
    * fill the sheet, and they survive recreation through the bundle.
    */
   boolean showingTrackInfo = false;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched or shown; non-null across recreation reopens the progress
    * dialog path.
    */
   AudioItem trackInfoItem;
   MetadataTask trackInfoTask;
   /**
    * Last text passed to setTrackTitle, saved so the title survives recreation.
    */
   String statusText;
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACKINFO) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  textView.setText(trackInfoTitle);
               } else {
                  textView.setText(getString(R.string.track_has_no_title));
               }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // Scrolling is posted so it runs after the new description text is laid out; an
                  // earlier scroll would be clamped to the old content height.
                  final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(
                        new Runnable()
                        {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        }
                     );
                  }
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == DIALOG_GETTING_TRACK_INFO) {
         // A null item means nothing to fetch; the progress dialog is then removed and an error
         // toast shown.
         final AudioItem gettingInfoForItem = trackInfoItem;
         if (gettingInfoForItem != null) {
            // A non-live local asset is read through an AssetFileDescriptor, any other non-live
            // URL by StreamInfoTask; a live URL gets an HTML metadata fetch only when it differs
            // from lastBadHtml, else the sheet opens with empty metadata.
            if (!gettingInfoForItem.streamType.isLive()) {
               trackInfoItem = gettingInfoForItem;
               HtmlMetadataTask.Listener callback = new HtmlMetadataTask.Listener() {
                  @Override
                  public void onMetadata(IcecastMetadata result) {
                     showTrackInfo(gettingInfoForItem, result);
                  }
               };
               if (gettingInfoForItem.isLocalAsset()) {
                  LocalInfoTask task = new LocalInfoTask(callback);
                  trackInfoTask = task;
                  try {
                     String uri = gettingInfoForItem.url;
                     // A dialog restored before the playlist is loaded again has no folder.
                     String folder = playlist != null ? playlist.folder : null;
                     String assetPath;
                     if (folder != null && !"".equals(folder)) {
                        // E.g. folder "music" and URL "a.mp3" open the asset "music/a.mp3"; an
                        // empty or null folder opens the URL as an asset path on its own.
                        assetPath = folder + '/' + uri;
                     } else {
                        assetPath = uri;
                     }
                     AssetFileDescriptor assetFD = getAssets().openFd(assetPath);
                     task.execute(assetFD);
                  } catch (IOException e) {
                     e.printStackTrace();
                     trackInfoTask = null;
                     trackInfoItem = null;
                     if (handler != null) {
                        handler.post(
                           new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 String error = getString(R.string.error_not_found, gettingInfoForItem.url);
                                 Toast.makeText(Audio198537.this, error, Toast.LENGTH_LONG).show();
                              }
                           }
                        );
                     }
                  }
               } else {
                  StreamInfoTask task = new StreamInfoTask(callback);
                  trackInfoTask = task;
                  task.execute(gettingInfoForItem.url);
               }
            } else if (isNewBadHtml(gettingInfoForItem.url)) {
               trackInfoItem = gettingInfoForItem;
               HtmlMetadataTask.Listener callback = new HtmlMetadataTask.Listener() {
                  @Override
                  public void onMetadata(IcecastMetadata result) {
                     showTrackInfo(gettingInfoForItem, result);
                  }
               };
               HtmlMetadataTask task = new HtmlMetadataTask(callback);
               trackInfoTask = task;
               task.execute(gettingInfoForItem.url);
            } else {
               showTrackInfo(gettingInfoForItem, IcecastMetadata.empty());
            }
         } else {
            if (handler != null) {
               handler.post(
                  new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio198537.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
               );
            }
         }
      }
   }
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      AlertDialog.Builder dialogBuilder;
      switch (id) {
         case DIALOG_TRACKINFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialogBuilder = new AlertDialog.Builder(Audio198537.this);
            dialogBuilder.setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(
               android.R.string.ok,
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                     showingTrackInfo = false;
                  }
               }
            )
               .setOnCancelListener(
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                     showingTrackInfo = false;
                  }
               }
            )
            ;
            dialog = dialogBuilder.create();
            break;
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(Audio198537.this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                     if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  }
               }
            );
            break;
         default:
            dialog = null;
      }
      // Ids this activity does not handle are passed to the base class.
      return dialog != null ? dialog : super.onCreateDialog(id);
   }
   /**
    * Answers false for a null URL or one equal to lastBadHtml, and true otherwise.
    */
   private boolean isNewBadHtml(String html) {
      return (html != null) && !html.equals(lastBadHtml);
   }
   /** The steps the track info helper classes hand on to. */
   void clearTrackInfoTask() {
      trackInfoTask = null;
      trackInfoItem = null;
   }

   /**
    * Sets the saved scroll offset of the description back to the top.
    */
   void resetTrackInfoScroll() {
      trackInfoScrollY = 0;
   }

   /**
    * Callback target of every metadata task, and possibly called off the UI thread: it clears the
    * task fields at once and posts the rest. The posted step replaces the progress dialog with the
    * info sheet, e.g. title "Radio" with stream title "Song" becomes "Radio", two line breaks,
    * "Song". Metadata that is null or the same object as IcecastMetadata.empty() leaves the stream
    * section blank. Artist, album and year are always emptied, so those sections stay hidden.
    */
   void showTrackInfo(final AudioItem audioItem, final IcecastMetadata icecastMetadata) {
      trackInfoTask = null;
      trackInfoItem = null;
      if (handler != null) {
         handler.post(
            new Runnable() {
               @Override
               public void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  if (icecastMetadata != null && icecastMetadata != IcecastMetadata.empty()) {
                     String endl = System.getProperty("line.separator");
                     String streamTitle = icecastMetadata.getStreamTitle();
                     if (streamTitle.length() > 0) {
                        trackInfoTitle = audioItem.title + endl + endl
                           + streamTitle;
                     } else {
                        trackInfoTitle = audioItem.title;
                     }
                     // The stream section is five lines: online or offline, current and unique
                     // listeners, peak, maximum and bitrate, joined with the platform line
                     // separator.
                     trackInfoShoutcast = (icecastMetadata.online != 0
                        ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline))
                        + endl
                        + getString(R.string.metadata_current_listeners,
                        icecastMetadata.currentListeners,
                        icecastMetadata.uniqueListeners)
                        + endl
                        + getString(R.string.metadata_peak_listeners,
                        icecastMetadata.peakListeners)
                        + endl
                        + getString(R.string.metadata_max_listeners,
                        icecastMetadata.maxListeners)
                        + endl
                        + getString(R.string.metadata_bitrate, icecastMetadata.bitrate);
                  } else {
                     trackInfoTitle = audioItem.title;
                     trackInfoShoutcast = "";
                  }
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = audioItem.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACKINFO);
                  isNewBadHtml(audioItem.url);
               }
            }
         );
      }
   }
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareMenuEnabled) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            showRefreshIcon();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            item = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (repeatMode) {
               case OFF: id = R.id.repeat_mode_off; break;
               case ONE_TRACK: id = R.id.repeat_mode_single; break;
               case ALL_TRACKS: id = R.id.repeat_mode_all; break;
            }
            item = submenu.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch (item.getItemId()) {
         case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio198537.this, audioService.getClass());
               startService(stopIntent);
            }
            break;
         case R.id.share:
            String message = "";
            // Share text: the service's current title when it is not the no-track text, plus the
            // URL for a radio stream; otherwise the playlist's current track through
            // describeTrack; otherwise the app label.
            if (audioService != null && audioService.hasTrack()) {
               String currentTrackName = audioService.getTrackTitle();
               if (currentTrackName != null
                  && currentTrackName.length() > 0 && !currentTrackName.equals(getString(R.string.no_track)))
               {
                  message = getString(R.string.listening_to, currentTrackName);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.isRadioStream()) {
                  if (message.length() > 0) {
                     message += ' ';
                  }
                  message += audioItem.url;
               }
            } else if (playlist != null && playlist.currentIndex() != -1) {
               message = describeTrack(playlist.current());
            }
            if (message.length() == 0) {
               message = getString(R.string.listening_to,
                  AppInfo.getLabel(Audio198537.this, themeColor));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
               handled = false;
            }
            break;
         case R.id.goto_current_track:
            Toast.makeText(Audio198537.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         default:
            handled = false;
      }
      if (!handled) {
         handled = super.onOptionsItemSelected(item);
      }
      return handled;
   }
   /**
    * Moves the playlist cursor, hands the whole playlist to the service and asks it to play the
    * row. The item is read from the adapter only to confirm the row exists, so an adapter-less
    * list plays nothing. Clearing titleView makes updateSeekBar rewrite the title; an unbound
    * service is bound with the same intent so the controls catch up on connection.
    */
   private void playTrackAt(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
      if (audioItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playlistIndex = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(),
            null,
            Audio198537.this,
            audioService.getClass());
         intent.putExtra("com.velvibex.jekafo.mali.extra.TRACK_INDEX", index);
         startService(intent);
         titleView = null;
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            updateSeekBar();
         }
      }
   }
   /**
    * Re-finds the seek bar each call. It is enabled only when the service plays this playlist;
    * then the maximum, position and labels come from the service, with -1 shown as "0:00", and
    * progressRunnable is scheduled one second ahead while playing. User drags seek the service and
    * update the current-time label.
    */
   void updateSeekBar() {
      seekBar = findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null) {
                   setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                   seekBar.setProgress(position);
                   setCurrentTimeText(TimeFormatter.format(position));
                } else {
                   seekBar.setProgress(0);
                   setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                   setTotalTimeText(TimeFormatter.format(duration));
                } else {
                   setTotalTimeText("0:00");
                }
                boolean playing = audioService.isPlaying();
                if (playing) {
                   seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                   @Override
                   public void onStartTrackingTouch(SeekBar seekBar) {
                   }
                   @Override
                   public void onStopTrackingTouch(SeekBar seekBar) {
                   }
                   @Override
                   public void onProgressChanged(SeekBar seekBar, int progress, boolean userInput) {
                      // Only user drags seek; progress set by code from broadcasts or the runnable
                      // arrives with userInput false.
                      if (userInput && audioService != null) {
                         if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                         }
                         setCurrentTimeText(TimeFormatter.format(progress));
                      }
                   }
                }
            );
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
         } else {
            seekBar.setEnabled(false);
         }
      }
   }
   /**
    * These lookups run lazily, so calls made before the views exist or after onStop cleared a
    * reference retry findViewById.
    */
   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }
   private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }
   /**
    * statusText is stored even when no title view is found, so the text is still saved in the
    * bundle.
    */
   private void setTrackTitle(String text) {
      statusText = text;
      if (titleView == null) {
         titleView = findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(text);
      }
   }
   /**
    * Exactly one of play or pause is visible; with no matching playlist the play button shows,
    * whatever state the service reports.
    */
   private void updatePlayPauseButtons(boolean playing) {
      // The pause button is only shown while this activity's playlist is playing
      boolean showPause = playing && isPlayingPlaylist();
      if (playButton == null) {
         playButton = findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }
   /**
    * Toggles the current-time label on and off. It runs while paused, and
    * is stopped on play, prepare and stop.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(
      new Runnable() {
         @Override
         public void run() {
            if (currentTimeView != null) {
               if (blinkVisible) {
                  currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  currentTimeView.setVisibility(View.INVISIBLE);
               }
               blinkVisible = !blinkVisible;
            }
         }
      }
   );
   /**
    * Flips on each blink tick, alternating the label between visible and invisible.
    */
   private boolean blinkVisible = false;
   /**
    * Created on the thread that builds the activity; metadata callbacks post dialog work through
    * it.
    */
   private final Handler handler = new Handler();
   /**
    * Updates the seek bar and current-time label, then reschedules itself one second later while
    * the service keeps playing; once playback stops the chain ends until updateSeekBar starts it
    * again.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int pos = audioService.getPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormatter.format(pos));
               } else {
                  seekBar.setProgress(pos);
                  setCurrentTimeText("0:00");
               }
               boolean playing = audioService.isPlaying();
               if (playing) {
                  seekBar.postDelayed(this, 1000);
               }
            }
         }
      }
   };
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playlistIndex = 0;
               Intent playIntent = new Intent(audioService.getPlayAction(),
                  null,
                  Audio198537.this,
                  audioService.getClass());
               int index = (playlist != null) ? playlist.currentIndex() : 0;
               playIntent.putExtra("com.velvibex.jekafo.mali.extra.TRACK_INDEX", index);
               playIntent.putExtra("com.velvibex.jekafo.mali.extra.PLAYER_TYPE", 0);
               startService(playIntent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               Intent pauseIntent = new Intent(audioService.getPauseAction(),
                  null,
                  Audio198537.this,
                  audioService.getClass());
               startService(pauseIntent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(),
                  null,
                  Audio198537.this,
                  audioService.getClass());
               startService(stopIntent);
            }
         } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
               Intent prevIntent = new Intent(audioService.getPrevAction(),
                  null,
                  Audio198537.this,
                  audioService.getClass());
               startService(prevIntent);
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(Audio198537.this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG)
                  .show();
            }
         } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
               Intent nextIntent = new Intent(audioService.getNextAction(),
                  null,
                  Audio198537.this,
                  audioService.getClass());
               startService(nextIntent);
            } else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(Audio198537.this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG)
                  .show();
            }
         } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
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
            }
         }
      }
   }
   private void refreshList() {
      // The first call creates the adapter with this activity as its three listeners; later calls
      // swap the playlist into the existing adapter. The list then scrolls to the row saved by
      // saveListPosition. A deferred first play starts only when the service is preparing, or is
      // paused on a different playlist.
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio198537));
         } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
            }
         }
         if (refreshPending) {
            if (playlist != null && audioService != null) {
               boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
               boolean playerIsWaiting = audioService.isPreparing()
                  || (audioService.isPaused() && !playingSamePlaylist);
               if (playerIsWaiting) {
                  playTrackAt(0);
               }
               refreshPending = false;
            }
         }
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                          int[] grantResults)
   {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSoundType(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSoundType(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSoundType(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequestType = -1;
      pendingRequestTrack = -1;
   }
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if ("com.velvibex.jekafo.mali.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.velvibex.jekafo.mali.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }
   /**
    * Hands the new playlist to the audio service, carrying over the current track
    * and playback state when the service is playing an equivalent playlist.
    */
   private void updateServicePlaylist(Playlist newPlaylist) {
      // Only when the service already holds a playlist that differs from this one does the new
      // playlist inherit its current track: the service's cursor is kept if it still points at the
      // playing item, else the item is found by identity and then by URL. E.g. the service playing
      // "b.mp3" at index 1 while the new list has it at index 3 moves the new cursor to 3. A
      // service playlist with another identity is left untouched by the early return.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // The callers assign playlist the new playlist before calling, so this compares the
            // service's list with the incoming one.
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               int index = servicePlaylist.currentIndex();
               if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     index = newPlaylist.indexOf(item);
                     if (index == -1) {
                        index = newPlaylist.indexOfUrl(item.url);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // Carrying over the playback state keeps the new playlist's row markers consistent
            // with the player.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playlistIndex = 0;
      }
   }
   /**
    * Receives results from the playlist manager service. A loaded or expanded playlist replaces
    * the current one, takes the stored repeat and shuffle modes, is passed to the service and
    * shown; a loaded one is also saved and restarts the blink when paused. A failed load starts an
    * expansion, and an expansion error only stops the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the playlist is replaced: the service counts as using this screen's
            // playlist when it has none or an equivalent one.
            boolean isServicePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuf = getShuffleMode();
            Playlist newPlaylist = Audio198537_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuf;
               updateServicePlaylist(playlist);
               refreshList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               savePlaylistToFile();
               if (isServicePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playlistIndex = 0;
               }
               updateSeekBar();
               if (audioService != null) {
                  if (isPlayingPlaylist()) {
                     if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                           blinkTimer.start();
                        }
                     }
                  }
               }
            }
         } else if ("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         } else if ("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean isServicePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuf = getShuffleMode();
            Playlist newPlaylist = Audio198537_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuf;
               updateServicePlaylist(playlist);
               refreshList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               if (isServicePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playlistIndex = 0;
               }
            }
            // The refresh progress ends even when no expanded playlist was delivered.
            hideRefreshIcon();
         } else if ("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // valueOf throws for a name that is not a PlaylistStatus constant.
               // Only an expansion error stops the refresh progress. Other error statuses are
               // ignored here.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideRefreshIcon();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }
   /**
    * Seeds the manager with an empty playlist carrying this screen's id, modes and owner, then
    * asks it to expand the four resource arrays and save the result to
    * "Audio198537_playlist.json". Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
    * broadcast arrives.
    */
   private void expandPlaylist() {
      final Intent intent =
         new Intent("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.action.EXPAND",
                    null,
                    getApplicationContext(),
                    Audio198537_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = PLAYLIST_KEY;
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerName = getClass().getName();
      Audio198537_PlaylistManager.setLoadedPlaylist(builder.build());
      intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILES_RES_ID",
                      R.array.Audio198537_track_files);
      intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio198537_track_titles);
      intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio198537_track_descriptions);
      intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio198537_track_types);
      intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME",
                      "Audio198537_playlist.json");
      intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshIcon();
   }
   /**
    * Expands the refresh action view as a progress indicator, or records the wish until the menu
    * is built.
    */
   private void showRefreshIcon() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      } else {
         // The menu isn't ready yet; show the progress once it is
         startProgressWhenReady = true;
      }
   }
   private void hideRefreshIcon() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }
   /**
    * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the age limit is
    * passed through unchanged.
    */
   private void loadPlaylist(long maxAgeMillis) {
      final Intent intent =
         new Intent("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.action.LOAD",
                    null,
                    Audio198537.this,
                    Audio198537_PlaylistManager.class);
      intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME",
                      "Audio198537_playlist.json");
      intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }
   /**
    * The manager reads the playlist from its static slot, so it is set before the save intent is
    * sent.
    */
   private void savePlaylistToFile() {
      final Intent intent =
         new Intent("com.velvibex.jekafo.mali.Audio198537.PlaylistManager.action.SAVE",
                    null,
                    Audio198537.this,
                    Audio198537_PlaylistManager.class);
      intent.putExtra("com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME",
                      "Audio198537_playlist.json");
      Audio198537_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   }
   /**
    * Reads the mode from the shared "PLAYLIST_MODE" preference, defaulting to SEQUENTIAL. valueOf
    * throws for an unknown name rather than returning null, so the playlist and service fallbacks
    * are reached only when no preferences object is returned.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getSharedPreferences("com.velvibex.jekafo.mali.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(modeName);
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }
   /**
    * Applies the mode to this playlist and to the service's playlist, shuffling each when SHUFFLE
    * is chosen. The service list is not shuffled again when it holds the same tracks as this one,
    * as when onServiceConnected adopted the service's instance. The mode is committed
    * synchronously and an optional toast is shown.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = (audioService != null)
         ? audioService.getPlaylist()
         : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIcon(mode);
      SharedPreferences prefs = getSharedPreferences("com.velvibex.jekafo.mali.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }
   /**
    * One Toast is reused, so rapid toggles replace the text on screen instead of queuing several
    * toasts.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }
   /**
    * SEQUENTIAL and unknown modes reset the drawable and tint it with secondaryColor; SHUFFLE only
    * changes the tint to primaryColor and keeps the current drawable.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         switch (mode) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
   /**
    * Same lookup as getShuffleMode, using the "REPEAT_MODE" key with OFF as the default.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getSharedPreferences("com.velvibex.jekafo.mali.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(modeName);
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else if (audioService != null) {
            mode = audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }
   /**
    * Applies the mode to the service and the playlist, redraws the icon, commits the choice and
    * shows the optional toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIcon(mode);
      SharedPreferences prefs = getSharedPreferences("com.velvibex.jekafo.mali.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView repeatView = findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         // ONE_TRACK and ALL_TRACKS both end tinted with primaryColor in SRC_IN mode and differ
         // only in drawable; OFF and unknown modes use secondaryColor.
         switch (mode) {
            case OFF:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(ThemeUtils.resolveColorAttr(Audio198537.this, R.attr.colorPrimary));
               repeatView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
   /**
    * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION, e.g. an
    * empty list), together with the playlist's playback state and current index in this activity's
    * private preferences.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == RecyclerView.NO_POSITION) {
            position = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", position);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.currentIndex());
               }
               editor.commit();
            }
         }
      }
   }
   /**
    * True only when the service is connected and its playlist is equivalent to this screen's; most
    * control updates depend on it.
    */
   private boolean isPlayingPlaylist() {
      return audioService != null
         && playlist != null
         && playlist.isSameAs(audioService.getPlaylist())
      ;
   }
   /**
    * A palette color of -1 takes the primary color from the toolbar theme style (a style id of 0
    * means none resolved, leaving the current value); any other value is used directly. The
    * secondary color starts equal to the primary and is replaced from the theme when it resolves.
    * Play, pause, previous, next and the time and title labels use the primary color; shuffle and
    * repeat use the secondary.
    */
   private void applyThemeColors(int paletteColor) {
      if (paletteColor == -1) {
         int styleResId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
         if (styleResId != 0) {
            this.primaryColor = ThemeUtils.getToolbarColor(ThemeUtils.createThemedContext(this, styleResId));
         }
      } else {
         this.primaryColor = paletteColor;
      }
      this.secondaryColor = this.primaryColor;
      int styleResId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
      if (styleResId != 0) {
         this.secondaryColor = ThemeUtils.readSecondaryColor(ThemeUtils.createThemedContext(this, styleResId), this.primaryColor);
      }
      ImageView button = findViewById(R.id.play);
      if (button != null) {
         button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      button = findViewById(R.id.pause);
      if (button != null) {
         button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(this.primaryColor);
      }
      textView = findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(this.primaryColor);
      }
      button = findViewById(R.id.prev);
      if (button != null) {
         button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      button = findViewById(R.id.next);
      if (button != null) {
         button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      button = findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      button = findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      textView = findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(this.primaryColor);
      }
   }
   /**
    * Last toolbar color reported by onToolbarSwatchReady; it also paints the control bar
    * background.
    */
   private int toolbarColor;
   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
      if (toolbarColor != -1) {
         this.toolbarColor = toolbarColor;
         LinearLayout controls = findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }
      applyThemeColors(swatchColor);
   }
}
