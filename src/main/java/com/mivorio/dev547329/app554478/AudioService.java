/*
 * Owns one MediaPlayer and moves it through load, prepare, start, pause and reset in step with a
 * PlaybackState field. Commands arrive as start intents, while a bound screen reads state and
 * position and sets the playlist, repeat mode and restore flag. Every state change goes through
 * setState, which mirrors it into the playlist and broadcasts it. load puts the state at
 * Preparing, onPrepared starts only if that state still holds, completion loads the next track or
 * stops, and stopping or failing also calls stopSelf.
 */
package com.mivorio.dev547329.app554478;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer. Screens bind to it to read its state and start it with
 * the play, pause, stop, previous and next actions. It reports each change by an implicit
 * broadcast in CATEGORY_DEFAULT. Everything here runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.mivorio.dev547329.app554478.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev547329.app554478.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev547329.app554478.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev547329.app554478.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev547329.app554478.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev547329.app554478.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev547329.app554478.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.mivorio.dev547329.app554478.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev547329.app554478.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev547329.app554478.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev547329.app554478.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev547329.app554478.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev547329.app554478.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev547329.app554478.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev547329.app554478.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev547329.app554478.broadcast.ERROR";

    /**
     * Where (ms) the next prepared track starts. It is used once and then goes back to 0.
     */
    public int startPosition = 0;

    /**
     * When true, an explicit stop keeps the stopped track's position in startPosition, so the
     * next play starts there.
     */
    private boolean restorePosition = false;

    private MediaPlayer player;
    private boolean prepared; // the player holds currentItem ready to start
    private AudioItem currentItem; // the item loaded in the player, null when stopped
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder built around this instance, through which a client calls the
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    // Handles the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // A missing TRACK_INDEX extra arrives as -1, which play treats as an invalid index.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Previous and next do nothing until a playlist has been set.
            if (playlist != null) {
                playlist.previous();
                changeTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                changeTrack();
            }
        }
        // If the process is killed the service is not recreated, so playback does not come back by
        // itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Clearing prepared keeps getDuration and getPosition from reading the released player.
        prepared = false;
        currentItem = null;
        super.onDestroy();
    }

    //region Actions

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    //endregion

    //region Playlist and position

    public Playlist getPlaylist() {
        return playlist;
    }

    // The new list takes over the current playback state. A track already loaded plays on.
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The service's state is pushed into the new list rather than read from it, so
            // whatever state the list carried is overwritten.
            playlist.state = state;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the getters report OFF and SEQUENTIAL, and setRepeatMode is ignored.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRestorePosition(boolean restorePosition) {
        this.restorePosition = restorePosition;
    }

    // Seeks the loaded track; with none ready yet, the track being loaded starts there instead.
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            sendBroadcast(intent);
        } else {
            // Example: seekTo(30000) while preparing stores 30000; onPrepared seeks there and sets
            // startPosition back to 0. While stopped, the value waits for the next load.
            startPosition = ms;
        }
    }

    // Both in ms; -1 while no track is ready
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    //endregion

    //region State

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    // True when the loaded item is a live stream
    public boolean isStreaming() {
        // A stopped service has no current item, so it is never streaming.
        return currentItem != null && currentItem.type.isLiveStream();
    }

    // True once the loaded track is prepared, so its duration and position are known
    public boolean isTrackLoaded() {
        return prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null || currentItem.title == null) {
            return "";
        }
        return currentItem.title;
    }

    //endregion

    //region Playback

    /**
     * Plays the given track of the playlist. A request for the track already loaded resumes it
     * when paused and leaves it alone otherwise. An invalid index (-1, or no index sent) resumes
     * a paused track, or else plays the playlist's current track (the first when it has none).
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Examples: paused with index -1 resumes the track; stopped with current index 2 loads
        // track 2; stopped with no valid current index loads track 0.
        if (!playlist.isValidIndex(index)) {
            if (state != PlaybackState.Stopped) {
                resume();
                return;
            }
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) {
                index = 0;
            }
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // A PLAY for the track already loaded resumes it instead of reloading, so its position is
        // kept.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            resume();
            return;
        }
        load(item);
    }

    // Starts a paused track again. A pause that came while preparing is undone, so the track
    // starts when ready.
    private void resume() {
        if (state == PlaybackState.Paused) {
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
        }
    }

    private void pause() {
        // Paused and Stopped are left as they are.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared sees the state and does not start
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (restorePosition && prepared) {
            // Read before unload resets the player, which would lose the position.
            startPosition = player.getCurrentPosition();
        }
        unload();
        stopSelf();
    }

    // After previous or next: the new current track plays unless playback is stopped.
    private void changeTrack() {
        int index = playlist.getCurrentIndex();
        // When stopped, only the index moves and screens hear of the new track; nothing loads. An
        // invalid index after the move also only sends the broadcast.
        if (state == PlaybackState.Stopped || !playlist.isValidIndex(index)) {
            sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            return;
        }
        load(playlist.getItem(index));
    }

    // Opens the item in the player and prepares it; onPrepared starts it.
    private void load(AudioItem item) {
        // The player is made once and reused, with this service as all three listeners.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // reset returns the player to idle, which setDataSource needs, whatever it was doing
        // before.
        player.reset();
        // Cleared before the new source is set, so duration and position read -1 until onPrepared.
        prepared = false;
        currentItem = item;
        try {
            if (item.isAsset()) {
                // Assets come from the playlist's folder in the APK assets; the descriptor can be
                // closed once setDataSource has returned.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // fail resets the player and broadcasts Stopped and the error, so an item that cannot
            // be opened never reaches Preparing.
            fail("Unable to open " + item.uri);
            return;
        }

        // Screens hear of the new track and its title before the Preparing state.
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(intent);
        setState(PlaybackState.Preparing);
        // prepareAsync returns at once; onPrepared runs later on the main thread when the source
        // is ready.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // startPosition is spent once either way; 0 skips the seek.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        // A pause while preparing leaves the track ready but not started
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    // The playlist's repeat mode picks the next track; past the end it stops.
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a playlist, or when next leaves no valid index, playback stops and the service
        // stops itself.
        if (playlist != null) {
            playlist.next(Playlist.AdvanceMode.AUTOMATIC);
            int index = playlist.getCurrentIndex();
            if (playlist.isValidIndex(index)) {
                // load sets Preparing, so the next track starts on its own when prepared.
                load(playlist.getItem(index));
                return;
            }
        }
        unload();
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Unable to play " + currentItem.uri + " (" + what + ", " + extra + ")");
        // Handled, so onCompletion is not called as well
        return true;
    }

    // Stops on an error. The error goes out after the state, so a screen that clears its title
    // on Stopped still shows the message.
    private void fail(String message) {
        unload();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
        stopSelf();
    }

    // Empties the player and moves to Stopped
    private void unload() {
        if (player != null) {
            player.reset();
        }
        prepared = false;
        currentItem = null;
        // Goes through setState, so Stopped is mirrored and broadcast even when the state was
        // already Stopped.
        setState(PlaybackState.Stopped);
    }

    //endregion

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's state equal to getPlaybackState after every change.
            playlist.state = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Only the streaming player (PlayerType.STREAM, 0) exists
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
