/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports results through broadcasts and a status name committed to private
 * SharedPreferences. onHandleIntent dispatches the LOAD, EXPAND and SAVE actions. LOAD goes
 * through loadPlaylist and stores the result in the static currentPlaylist. EXPAND and SAVE read
 * that static playlist, so they need an earlier LOAD or setCurrentPlaylist call, and EXPAND can
 * chain into savePlaylist. CANCEL is handled in onStartCommand on the main thread, which reaches
 * the running loader or expander through volatile fields. onDestroy cancels any unfinished work
 * except a save.
 */
package com.mivorio.dev547329.app554478;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio104986_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with any code calling
     * getCurrentPlaylist or setCurrentPlaylist; no locking guards it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set to true only by a CANCEL request and never reset, so it affects only the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader store;
    /**
     * In-memory copy of the last value setStatus wrote; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read their STATUS extra from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio104986_PlaylistManager() {
        super("Audio104986_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null on a cancelled, failed, stale, missing or unreadable file. Each case sets its
     * own status; cancel and fail give CANCELLED_LOADING and ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that a CANCEL arriving during load can mark
        // this loader cancelled.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before the load, so the file's age is measured from when
                // loading began.
                long now_millisecs = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled() || store.isFailed()) {
                    setStatus(store.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // A non-positive maximum age accepts a saved playlist of any age
                if (((max_age_millisecs <= 0) || (((now_millisecs - store.timestamp) >= 0) && ((now_millisecs - store.timestamp) <= max_age_millisecs)))) {
                    // Reached for an age from zero to the maximum, inclusive: with a one-day
                    // maximum of 86,400,000 ms, a file saved 3,600,000 ms ago passes, while a
                    // timestamp later than now gives a negative age and is reported as STALE.
                    playlist = store.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached only after a caught exception, so the result is still null here.
        return playlist;
    }
    
    /**
     * Reads the status that setStatus committed, possibly from another component. The stored
     * string must be a PlaylistStatus constant name for valueOf; setStatus writes name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status;
        status = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one in setStatus, or this will always read UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The contains check makes a status that was never written read as UNKNOWN.
            status = (prefs.contains("STATUS")) ?
                        PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
                    : PlaylistStatus.UNKNOWN;
        }
        return (status);
    }
    
    /**
     * These helpers read the committed status, so they show the last state written by any instance
     * of the service in this app.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * through a new PlaylistLoader and sends PLAYLIST_SAVED on success, or ERROR_SAVING and an
     * ERROR broadcast when save throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before writing so that onDestroy leaves this loader alone instead of
        // cancelling a write in progress.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader from any earlier LOAD, so a later CANCEL targets this save.
        store = new Playlist.PlaylistLoader(playlist);
        if (store != null) {
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only when save threw.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * commit writes synchronously, so the status is stored before the caller's next step, such as
     * a broadcast, and another component's getStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the status field, so callers run setStatus first, and every call
     * site does. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
        if (playlist_id != null)
            broadcast.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        sendBroadcast(broadcast);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // During a save the loader is not cancelled; the expander check below runs in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((store != null) && (store.isPending() || store.isRunning()))
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is published before the filename is checked, so an invalid request
                // briefly shows LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day.
                long max_age_millisecs = intent.getLongExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                // Checked again after the load because a CANCEL can arrive on the main thread
                // while the load runs. The expander field may still hold one from an earlier
                // EXPAND on this instance.
                if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is set before the broadcast so receivers can fetch
                        // it with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of the static playlist, so a replacement by another thread does
                // not change this run.
                Playlist current = currentPlaylist;
                Playlist expanded_playlist = null;
                String playlist_id = null;
                if (current != null)
                    playlist_id = current.id;
                // Missing resource-id extras default to zero.
                int res_id_files = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID", 0);
                int res_id_titles = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID", 0);
                int res_id_descriptions = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int res_id_track_types = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME");
                // Saving requires the flag and a filename other than the empty string; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean save_after_expanding = (!("".equals(filename))) && intent.getBooleanExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // With no current playlist there is no id to report, so the error carries neither
                // a filename nor an id.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expanding so that onStartCommand and
                        // onDestroy can cancel it during expand.
                        this.expander = new Playlist.PlaylistExpander(playlist_id, current.name);
                        if (expander != null) {
                            String[] locations = res.getStringArray(res_id_files);
                            String[] titles = res.getStringArray(res_id_titles);
                            String[] descriptions = res.getStringArray(res_id_descriptions);
                            String[] track_types = res.getStringArray(res_id_track_types);
                            // Settings, metadata, options and extras are copied over so the
                            // expanded playlist keeps those of the current one.
                            expander.settings = current.settings;
                            expander.metadata = current.metadata;
                            expander.options = current.options;
                            expander.extras = current.extras;
                            // The four arrays are passed side by side, one from each resource id
                            // in the intent.
                            expanded_playlist = expander.expand(locations, titles, descriptions, track_types).build();
                        }
                    }
                }
                // Cancellation is checked after expand returns, so a cancelled run reports
                // CANCELLED_EXPANDING even if a playlist was built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }
                if (expanded_playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expanded_playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded_playlist;
                        broadcast.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
                        sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast, so the status moves on later
                    // from EXPANDED to SAVED or ERROR_SAVING.
                    if (save_after_expanding)
                        savePlaylist(expanded_playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }
            } else if ("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or a bad filename ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.action.CANCEL".equals(action)); // cancelling is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (store != null)
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Ends the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
