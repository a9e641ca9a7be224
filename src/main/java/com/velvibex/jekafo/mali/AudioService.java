/*
 * Bound Service: onBind returns a ServiceBinder built with this instance, clients hand over a
 * Playlist through setPlaylist, and they drive playback with the intents named by getPlayAction()
 * and its siblings. onStartCommand routes each action. play() releases the old MediaPlayer, builds
 * a new one per track and prepares it asynchronously, and onPrepared starts it. On completion,
 * Playlist.advance picks the next track. Every state change goes through setState, which also
 * mirrors the state into playlist.playbackState.
 */
package com.velvibex.jekafo.mali;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is handed with MediaPlayer: a local track from the app's
 * assets, anything else from its URL. It reports its state, position, title and errors as
 * broadcasts. Positions and durations are in milliseconds, -1 while unknown.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.velvibex.jekafo.mali.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.velvibex.jekafo.mali.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.velvibex.jekafo.mali.audio.action.STOP";
    private static final String ACTION_PREV = "com.velvibex.jekafo.mali.audio.action.PREV";
    private static final String ACTION_NEXT = "com.velvibex.jekafo.mali.audio.action.NEXT";
    private static final String EXTRA = "com.velvibex.jekafo.mali.extra.";
    private static final String BROADCAST = "com.velvibex.jekafo.mali.broadcast.";

    /** Reset by every screen that hands over a playlist; the track to play comes with PLAY. */
    int playlistIndex;

    private Playlist playlist;
    /**
     * Copied from the playlist in setPlaylist; setRepeatMode writes both this field and the
     * playlist's.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** With auto-play, the end of the list under repeat OFF starts it again from its first track. */
    private boolean autoPlay;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer. Duration, position and seeking need
     * a prepared MediaPlayer, so they check this flag.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private String trackTitle;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent leaves action null, so no branch runs.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            // Resumes instead of restarting only when paused on the same current index and that
            // index still holds the item that was playing. Otherwise the track is rebuilt from the
            // start; a missing TRACK_INDEX extra means 0, and negative indexes map to 0.
            if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)
                    && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index < 0 ? 0 : index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.currentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // NEXT plays only when advance returns true; otherwise playback is left as it is.
            if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.currentIndex());
            }
        }
        // With START_NOT_STICKY, a service killed by the system is not recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void play(final int index) {
        // An invalid index or a missing playlist stops playback and broadcasts Stopped instead of
        // throwing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // The old player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // An item whose title is null or "" shows its URL instead, both in broadcasts and in error
        // text.
        trackTitle = (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.url;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isLocalAsset()) {
                // The asset descriptor is closed as soon as setDataSource returns, which
                // MediaPlayer allows for this call.
                try (AssetFileDescriptor fd = getAssets().openFd(currentItem.assetPath(playlist.folder))) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(currentItem.url);
            }
            // Listeners see TRACK_CHANGED, then the Preparing state, then the new title, all
            // before preparation starts; onPrepared later moves the state to Playing.
            sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
            setState(PlaybackState.Preparing);
            sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA + "NOW_PLAYING_TEXT", trackTitle));
            player.prepareAsync();
        } catch (final IOException | RuntimeException e) {
            fail(getString(R.string.error_playing_track, trackTitle));
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void fail(final String message) {
        // Stopping first means receivers get STATE_CHANGED with Stopped before ERROR.
        stop();
        sendBroadcast(new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // PLAYER_TYPE is always PlayerType.STREAM's ordinal, and only the Paused state carries the
        // current item.
        final Intent intent = new Intent(BROADCAST + "STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        if (newState == PlaybackState.Paused) {
            intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.currentIndex());
        } else if (playlist != null && autoPlay && playlist.size() > 0) {
            play(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        fail(getString(R.string.error_playing_track, trackTitle));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(final MediaPlayer mediaPlayer) {
        sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "SEEK_POSITION", mediaPlayer.getCurrentPosition()));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands over the playlist to play from; playback does not start. */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** A track is loaded; its position and duration may still be unknown. */
    public boolean hasTrack() {
        return currentItem != null && player != null;
    }

    public int getDuration() {
        // Returns -1 before onPrepared and after the player is released.
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(final int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** Nothing is loaded or playing. */
    public boolean isIdle() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from the app's assets. */
    public boolean isStreaming() {
        // True only while Playing, for REMOTE and LIVE items alike.
        return isPlaying() && currentItem != null && !currentItem.isLocalAsset();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Falls back to SEQUENTIAL while no playlist is set.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * These action getters let clients build command intents without copying the strings.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
