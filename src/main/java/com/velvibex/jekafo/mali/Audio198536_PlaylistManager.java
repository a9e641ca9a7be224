/*
 * Runs playlist loading, expanding and saving as queued background work. Each request intent is
 * handled in turn on the service's worker thread by onHandleIntent, which calls loadPlaylist or
 * savePlaylist, or builds an expanded playlist from string-array resources. Results pass through
 * the static currentPlaylist: a load or expand replaces it, and a save writes it out. Every step
 * records a PlaylistStatus through writeStatus, in both the volatile field and shared preferences,
 * so readStatus and the static helpers can report progress to other components, and outcomes are
 * announced by broadcasts. A cancel intent is caught in onStartCommand on the main thread and
 * flags the running loader or builder.
 */
package com.velvibex.jekafo.mali;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio198536_PlaylistManager extends IntentService
{
    /**
     * Set on the main thread by a cancel intent and read by the worker thread, hence volatile.
     */
    private                           volatile boolean              cancelRequested ;
    /**
     * Holds the most recent loader, which loadPlaylist creates for reading and savePlaylist
     * replaces with one for writing; cancel handling and onDestroy reach it through this field
     * from the main thread.
     */
    private                           volatile Playlist.PlaylistLoader      loader ;
    /**
     * Builder from the latest expand request; it stays null until the first expand builds one.
     */
    private                           volatile Playlist.PlaylistBuilder         expander ;
    /**
     * In-memory copy of the last status passed to writeStatus; broadcastError and the not-loaded
     * broadcast report its name, and onDestroy checks it.
     */
    private                           volatile PlaylistStatus       status          = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives the service instance: load and expand replace it, expand
     * reads it as its source, and save writes it.
     */
    private   static                  Playlist currentPlaylist = null;

    /**
     * Preferences file that stores the persisted status under the key STATUS.
     */
    private static final  String PREFS_NAME     = "com.velvibex.jekafo.mali.Audio198536.PlaylistManager" ;

    private static final  String ACTION_LOAD    = "com.velvibex.jekafo.mali.Audio198536.PlaylistManager.action.LOAD" ;
    private static final  String ACTION_EXPAND  = "com.velvibex.jekafo.mali.Audio198536.PlaylistManager.action.EXPAND" ;
    private static final  String ACTION_SAVE    = "com.velvibex.jekafo.mali.Audio198536.PlaylistManager.action.SAVE" ;
    private static final  String ACTION_CANCEL  = "com.velvibex.jekafo.mali.Audio198536.PlaylistManager.action.CANCEL" ;

    private static final  String EXTRA_FILENAME                    = "com.velvibex.jekafo.mali.PlaylistManager.extra.FILENAME" ;
    private static final  String EXTRA_MAX_AGE_MILLISECS           = "com.velvibex.jekafo.mali.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
    private static final  String EXTRA_STATUS                      = "com.velvibex.jekafo.mali.PlaylistManager.extra.STATUS" ;
    private static final  String EXTRA_FILES_RES_ID                = "com.velvibex.jekafo.mali.PlaylistManager.extra.FILES_RES_ID";
    private static final  String EXTRA_TITLES_RES_ID               = "com.velvibex.jekafo.mali.PlaylistManager.extra.TITLES_RES_ID";
    private static final  String EXTRA_DESCRIPTIONS_RES_ID         = "com.velvibex.jekafo.mali.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final  String EXTRA_TRACK_TYPES_RES_ID          = "com.velvibex.jekafo.mali.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final  String EXTRA_SAVE_AFTER_EXPANDING        = "com.velvibex.jekafo.mali.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final  String EXTRA_PLAYLIST_ID                 = "com.velvibex.jekafo.mali.PlaylistManager.extra.PLAYLIST_ID" ;

    /**
     * Broadcasts are sent with CATEGORY_DEFAULT and carry EXTRA_FILENAME, EXTRA_PLAYLIST_ID or
     * EXTRA_STATUS, as each case below sets.
     */
    private static final  String BROADCAST_PLAYLIST_NOT_LOADED     = "com.velvibex.jekafo.mali.Audio198536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ;
    private static final  String BROADCAST_PLAYLIST_LOADED         = "com.velvibex.jekafo.mali.Audio198536.PlaylistManager.broadcast.PLAYLIST_LOADED"     ;
    private static final  String BROADCAST_PLAYLIST_EXPANDED       = "com.velvibex.jekafo.mali.Audio198536.PlaylistManager.broadcast.PLAYLIST_EXPANDED"   ;
    private static final  String BROADCAST_PLAYLIST_SAVED          = "com.velvibex.jekafo.mali.Audio198536.PlaylistManager.broadcast.PLAYLIST_SAVED"      ;
    private static final  String BROADCAST_ERROR                   = "com.velvibex.jekafo.mali.Audio198536.PlaylistManager.broadcast.ERROR"               ;


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist )
    {
        Audio198536_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by writeStatus, so any component with a ContextWrapper can query
     * progress without holding the service, and returns UNKNOWN when nothing has been stored yet.
     * A stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        return;
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress the loader is left running so the write can finish; in any
        // other state a pending or running load is told to cancel.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }
        }

        // The builder is cancelled whatever the status, as long as it is running or pending.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is handled here rather than in onHandleIntent() so that it takes effect
        // immediately instead of waiting in the queue behind the tasks it cancels.


        if (intent != null)
        {
            String action = intent.getAction();

            // Only cancel is acted on here. Every intent, cancel included, is still passed to
            // super and so is also queued for onHandleIntent, where the cancel branch does
            // nothing.
            if (ACTION_CANCEL.equals(action))
            {
                cancelRequested = true;

                if (loader != null)
                {
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Requests that the service stop; onDestroy then also cancels any loader or
                // builder still running or pending.
                stopSelf();
            }
        }

        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Written before any work begins so isLoading reports true while the file is read.
                writeStatus( PlaylistStatus.LOADING );

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default age limit used when the caller gives none; a value of zero or less turns
                // off the staleness check in loadPlaylist.
                long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                Playlist playlist = null;

                if (filename == null || "".equals(filename))
                {
                    writeStatus( PlaylistStatus.ERROR_LOADING);
                    broadcastError( filename, null );
                }
                else
                {
                    playlist = loadPlaylist( filename, maxAge);

                    // A cancel seen after loading wins over the result: even a playlist that was
                    // read is discarded and reported as CANCELLED_LOADING.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        writeStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null);
                    }
                    else if (playlist != null) // success
                    {
                        Intent loadedIntent;

                        if (playlist != null)
                        {
                            loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The loaded playlist becomes the shared current playlist before the
                            // broadcast goes out, so receivers can fetch it with
                            // getCurrentPlaylist.
                            Audio198536_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(loadedIntent);
                        }
                    }
                    else // fail
                    {
                        // Reached when loadPlaylist returned null without a cancel. The status
                        // extra tells why, for example STALE when the file is older than maxAge or
                        // NOT_FOUND when it does not exist.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name() );
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename );
                        sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                String playlistId = "";
                int     filesResId=0, titlesResId=0, descriptionsResId=0, trackTypesResId=0;
                String filename = "";
                Playlist expandedPlaylist = null;
                writeStatus(PlaylistStatus.EXPANDING );
                boolean saveAfterExpanding = false;

                // Expansion works on the current playlist, so something must have set it first;
                // otherwise the request ends in ERROR_EXPANDING with no ids in the error
                // broadcast.
                Playlist originalPlaylist = Audio198536_PlaylistManager.currentPlaylist;

                if (originalPlaylist != null)
                {
                    playlistId = originalPlaylist.id;
                    // Each of these extras must name a string-array resource; the four arrays are
                    // handed together to addTracks.
                    filesResId         = intent.getIntExtra(EXTRA_FILES_RES_ID,             0);
                    titlesResId        = intent.getIntExtra(EXTRA_TITLES_RES_ID,            0 );
                    descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,      0 );
                    trackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,       0 );
                    filename           = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the save extra is set and the filename is not the
                    // empty string.
                    saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false );

                    if (cancelRequested)
                    {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, originalPlaylist.id );
                    }
                    else if (originalPlaylist != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            // The builder is stored in the field before it runs so a cancel
                            // arriving on the main thread can reach it.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);

                            if (expander != null)
                            {
                                String[] files        = res.getStringArray(filesResId       );
                                String[] titles       = res.getStringArray(titlesResId      );
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes   = res.getStringArray(trackTypesResId  );

                                // Source fields are copied from the original so the expanded
                                // playlist keeps its origin.
                                expander.type = originalPlaylist.sourceType;
                                expander.kind = originalPlaylist.sourceKind;
                                expander.name = originalPlaylist.sourceName;
                                expander.url  = originalPlaylist.sourceUrl ;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked first so a cancel seen before building is not reported a second
                    // time.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // already reported above
                    }
                    else if (expander != null && expander.isCancelled())
                    {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlistId);
                    }
                    else if (expandedPlaylist != null) // success
                    {
                        writeStatus( PlaylistStatus.EXPANDED );
                        Intent expandedIntent;

                        if (expandedPlaylist != null)
                        {
                            expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the expanded playlist replaces the current one
                            // before receivers are told.
                            Audio198536_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                            sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // Runs after the expanded broadcast, so receivers first see EXPANDED
                            // and then SAVED or an error from savePlaylist.
                            savePlaylist( expandedPlaylist, filename );
                        }
                    }
                    else // fail
                    {
                        writeStatus( PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, playlistId);
                    }
                }
                else
                {
                    writeStatus( PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is written before savePlaylist runs so isSavingOrExpanding reports it at
                // once; savePlaylist itself checks for a missing playlist or filename.
                writeStatus(PlaylistStatus.SAVING );
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio198536_PlaylistManager.currentPlaylist, filename );
            }
            else if (ACTION_CANCEL.equals(action)) // handled in onStartCommand()
            {

            }
        }
    }

    /**
     * Opens the file and reads it only when its modification time is within maxAge of the moment
     * just before opening. Returns null for a stale, missing, failed or cancelled file, setting
     * the status to STALE, NOT_FOUND or ERROR_LOADING for the first three; a cancel writes no
     * status here and is caught by the caller. Example: with maxAge 86400000 and a file modified
     * 90000000 ms ago, the age exceeds the limit and STALE is written.
     */
    private Playlist loadPlaylist(String filename, long maxAge )
    {
        long modificationTime;
        long ageMilliseconds;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    modificationTime = loader.lastModified; // note this is UNIX time (WRT 1970)
                    ageMilliseconds  = now - modificationTime;

                    // A negative age, meaning a modification time later than now, is also treated
                    // as stale.
                    if (maxAge > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAge))
                    {
                        writeStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        playlist = loader.read(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed())
                {
                    writeStatus( PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught ahead of its parent IOException so a missing
                // file gets its own status.
                writeStatus( PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                writeStatus( PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it and announces SAVED with the filename.
     * If either argument is missing or the write throws IOException, it writes ERROR_SAVING and
     * reports through broadcastError.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if( playlist == null || filename == null || "".equals( filename ) )
        {
            writeStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
        else
        {
            writeStatus( PlaylistStatus.SAVING );

            // Replacing the loader field means a cancel or onDestroy now targets this writer,
            // though onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader( playlist );

            if( loader != null )
            {
                try
                {
                    loader.write( this, filename );
                    writeStatus( PlaylistStatus.SAVED );
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename );
                    sendBroadcast( savedIntent );
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    writeStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError( filename, null );
                }
            }
        }
    }

    /**
     * Updates the field and the preferences file together. commit writes synchronously, so the new
     * value is stored before any broadcast that follows, and a receiver calling readStatus sees
     * it.
     */
    private void writeStatus(PlaylistStatus taskStatus)
    {
        status = taskStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("STATUS", taskStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers write the failing status first; the filename
     * and playlist id are added only when they are not null.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR );
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if( filename != null )
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if( playlistId != null )
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId );
        }

        sendBroadcast(errorIntent);
    }

    public Audio198536_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio198536_PlaylistManager");
        return;
    }

    static boolean isExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading( ContextWrapper context )
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading, so this is true while either task runs.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
    }

    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus(context);
        // True during a save and also during an expand, since an expand may end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
    }
};
