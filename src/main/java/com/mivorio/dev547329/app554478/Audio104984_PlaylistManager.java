/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a broadcast. The current status is held in a volatile field and
 * also written to private SharedPreferences, so that the static getStatus and is* checks can read
 * it through any ContextWrapper. The playlist that was loaded or expanded is kept in the static
 * currentPlaylist, which expand and save then read, so those actions need an earlier load or a
 * call to setCurrentPlaylist. ACTION_CANCEL is handled in onStartCommand on the main thread, where
 * it marks the active loader and expander as cancelled. The worker thread checks those marks after
 * each step.
 */
package com.mivorio.dev547329.app554478;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio104984_PlaylistManager extends IntentService {
    /**
     * Actions that onHandleIntent dispatches on. CANCEL takes effect in onStartCommand, because
     * onHandleIntent only sees it after the running request has finished.
     */
    static final String ACTION_LOAD = "com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.action.CANCEL";

    // ID of the playlist an expand or error broadcast refers to.
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.PLAYLIST_ID";

    // File to load the playlist from or save it to.
    static final String EXTRA_FILENAME = "com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME";

    // Maximum age (in milliseconds) of a saved playlist that is still loaded.
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // String array resources used to expand a playlist.
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Each of these resource IDs is read with a default of 0 in the expand branch and passed to
     * getStringArray.
     */
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Whether to save the playlist once it has been expanded.
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Status of the service at the time a failure is broadcast.
    static final String EXTRA_STATUS = "com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS";

    /**
     * LOADED and SAVED carry EXTRA_FILENAME. NOT_LOADED carries EXTRA_STATUS and EXTRA_FILENAME.
     * EXPANDED carries EXTRA_PLAYLIST_ID.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Sent when an operation fails or is cancelled.
    static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.broadcast.ERROR";

    // Filename of our preferences file.
    private static final String PREFS_FILENAME = "com.mivorio.dev547329.app554478.Audio104984.PlaylistManager";
    /**
     * Holds the PlaylistStatus constant name that setStatus writes and getStatus parses with
     * valueOf.
     */
    private static final String PREFS_KEY = "STATUS";

    // Current status of PlaylistManager service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Current loaded playlist.
    private static Playlist currentPlaylist = null;

    // Store for the current load or save operation.
    private volatile Playlist.PlaylistLoader storage = null;

    // PlaylistExpander for the current expand operation.
    private volatile Playlist.PlaylistExpander expander = null;

    // Set to true when we receive ACTION_CANCEL.
    private volatile boolean cancelled = false;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio104984_PlaylistManager() {
        super("Audio104984_PlaylistManager");
    }

    /**
     * The field is static, so every instance of the service and every caller in the process share
     * the same playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the volatile field, so it works without a service
     * instance. It returns UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * EXPANDING also counts as loading here, because an expand likewise produces a new current
     * playlist.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers install a playlist that a later ACTION_EXPAND or ACTION_SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop an unfinished load; a running save is left alone.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled whenever it is pending or running, whatever the status. Only
        // the loader check above spares a save.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, and IntentService queues intents so that only one runs at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 60*60*24*1000 = 86,400,000 ms, which is one day. The L
                // suffix keeps the product a long.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000L);
                // A null or empty filename skips loading and is reported through broadcastError
                // with status ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

                    // We're done, review and handle results.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // We didn't complete the operation.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Carries the filename but no playlist ID, because nothing was loaded.
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // Send a broadcast intent to notify caller receiver of success.
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sendBroadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist. The status stays FRESH, as
                            // set in loadPlaylist.
                            currentPlaylist = loadedPlaylist;
                            successIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(successIntent);
                        }
                    } else {
                        // Send a broadcast intent to notify caller receiver of failure.
                        Intent failureIntent = new Intent();
                        failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here was set by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING. It is FRESH if createPlaylist returned null.
                        failureIntent.putExtra(EXTRA_STATUS, status.name());
                        failureIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(failureIntent);
                    }
                } else {
                    // This runs when the filename is null or empty, so the error broadcast may
                    // carry no filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local snapshot, so a setCurrentPlaylist call from another thread cannot
                // swap the playlist in the middle of the expand.
                final Playlist barePlaylist = currentPlaylist;
                if (barePlaylist != null) {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final String barePlaylistId = (barePlaylist != null) ? barePlaylist.id : null;
                    // The flag holds only when the extra is true and the filename is not "". A
                    // null filename still passes this test, and savePlaylist then reports it as
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // The flag is set by an ACTION_CANCEL that arrived earlier through
                    // onStartCommand.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, (barePlaylist != null) ? barePlaylist.id : null);
                        return;
                    } else if (barePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand and onDestroy can cancel it while it is working.
                            expander = new Playlist.PlaylistExpander((barePlaylist != null) ? barePlaylist.id : null,
                                    (barePlaylist != null) ? barePlaylist.name : null);
                            if (expander != null) {
                                // The four arrays are passed to expand together. The expander also
                                // receives the settings, metadata, options and extras of the bare
                                // playlist, so the expanded playlist keeps them.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionResId);
                                final String[] types = resources.getStringArray(typesResId);
                                expander.settings = (barePlaylist != null) ? barePlaylist.settings : null;
                                expander.metadata = (barePlaylist != null) ? barePlaylist.metadata : null;
                                expander.options = (barePlaylist != null) ? barePlaylist.options : null;
                                expander.extras = (barePlaylist != null) ? barePlaylist.extras : null;
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // The expander may have been cancelled from onStartCommand or onDestroy while
                    // expand was running.
                    if (expander != null && expander.isCancelled()) {
                        // We didn't complete the operation.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, barePlaylistId);
                    } else if (expandedPlaylist != null) {
                        // The status becomes EXPANDED before the broadcast. If a save follows, the
                        // status then moves on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // Send a broadcast intent to notify caller receiver of success.
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the bare one, so a later ACTION_SAVE
                            // writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(successIntent);
                        }
                        // The save runs on the same worker thread, and it starts only after the
                        // EXPANDED broadcast has been sent.
                        if (saveAfterExpanding) {
                            // Save the expanded playlist to the store.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, barePlaylistId);
                    }
                } else {
                    // No playlist is current, so there is no ID to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. savePlaylist reports a null playlist or a
                // missing filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this one reads the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS holds the status in effect at the time of the call, so callers set the status
     * before calling this. The filename and ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        // Send a broadcast intent to notify caller receiver of failure.
        Intent failureIntent = new Intent();
        failureIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
        failureIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            failureIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            failureIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        sendBroadcast(failureIntent);
    }

    /**
     * The loader is assigned to the field before load starts, so a cancel from onStartCommand can
     * mark it while it runs.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        storage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (storage != null) {
            try {
                // Check for the file first...
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled or failed load gives CANCELLED_LOADING or ERROR_LOADING.
                if (storage.isCancelled() || storage.isFailed()) {
                    playlist = null;
                    setStatus(storage.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                } else {
                    // For example, with now = 100,000, timestamp = 40,000 and max age 86,400,000,
                    // the age is 60,000, which is within the limit, so the playlist is created. A
                    // negative age, from a timestamp in the future, counts as stale. A max age of
                    // 0 or less turns the age check off.
                    long age = now - storage.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Too old.
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // If createPlaylist returns null, the status is still set to FRESH, and
                        // the caller broadcasts NOT_LOADED with FRESH.
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Reports success with SAVED and a SAVED broadcast. It reports failure with ERROR_SAVING and
     * an error broadcast that carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so stopping the service
        // does not cut the write short.
        setStatus(PlaylistStatus.SAVING);
        // This replaces any loader left over from an earlier load, so a later cancel or onDestroy
        // acts on this save.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            // Send a broadcast intent to notify caller receiver of success.
            Intent successIntent = new Intent();
            successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
            successIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(successIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the main thread before the intent is queued. That is why a cancel can reach a
     * request the worker is already handling.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stops the service, after which onDestroy cancels any expander that is still
                // pending or running.
                stopSelf();
            }
        }
        // super queues every intent, including ACTION_CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
