package com.mivorio.dev547329.app554478;

import android.app.IntentService;
import android.content.res.Resources;

/**
 * IntentService handles queued intents one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread. The status is mirrored into SharedPreferences so the static
 * getters can read it without a service instance.
 */
public class Audio104986_PlaylistManager extends IntentService {
    /**
     * Holds the last loaded or expanded playlist. It is static, so it outlives this service and is
     * shared with anything calling getCurrentPlaylist or setCurrentPlaylist.
     */
    private static com.mivorio.dev547329.app554478.Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread writes them and onStartCommand or
     * onDestroy read them on the main thread. cancelled is never reset, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile com.mivorio.dev547329.app554478.Playlist.PlaylistExpander expander;
    private volatile com.mivorio.dev547329.app554478.Playlist.PlaylistLoader store;
    private volatile com.mivorio.dev547329.app554478.PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio104986_PlaylistManager() {
        super("Audio104986_PlaylistManager");
    }
    
    static com.mivorio.dev547329.app554478.Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null on a cancelled, failed, stale, missing or unreadable file. Each case sets its
     * own status; cancel and fail give CANCELLED_LOADING and ERROR_LOADING.
     */
    private com.mivorio.dev547329.app554478.Playlist loadPlaylist(java.lang.String filename, long max_age_millisecs) {
        com.mivorio.dev547329.app554478.Playlist p = null;
        // The loader is published in the field before open so that a CANCEL arriving on the main
        // thread can mark it cancelled mid-load.
        store = new com.mivorio.dev547329.app554478.Playlist.PlaylistLoader();
        if (store != null) {
            try {
                long now_millisecs = java.lang.System.currentTimeMillis();
                store.load((android.content.Context)this, filename);
                if (store.isCancelled() || store.isFailed()) {
                    setStatus(store.isCancelled() ? com.mivorio.dev547329.app554478.PlaylistStatus.CANCELLED_LOADING : com.mivorio.dev547329.app554478.PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // A non-positive maximum age accepts a saved playlist of any age
                if (((max_age_millisecs <= 0) || (((now_millisecs - store.timestamp) >= 0) && ((now_millisecs - store.timestamp) <= max_age_millisecs)))) {
                    p = store.createPlaylist((android.content.Context)this);
                    setStatus(com.mivorio.dev547329.app554478.PlaylistStatus.FRESH);
                    return p;
                } else {
                    setStatus(com.mivorio.dev547329.app554478.PlaylistStatus.STALE);
                    return null;
                }
            }
            catch (java.io.FileNotFoundException e) {
                setStatus(com.mivorio.dev547329.app554478.PlaylistStatus.NOT_FOUND);
            }
            catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(com.mivorio.dev547329.app554478.PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    
    /**
     * Reads the status that setStatus committed, possibly from another component. The stored
     * string must be a PlaylistStatus constant name for valueOf; setStatus writes name(). Mode 0
     * is MODE_PRIVATE.
     */
    static com.mivorio.dev547329.app554478.PlaylistStatus getStatus(android.content.ContextWrapper context) {
        com.mivorio.dev547329.app554478.PlaylistStatus status;
        status = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager", 0);
        if (prefs != null) {
            status = (prefs.contains("STATUS")) ?
                        PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
                    : PlaylistStatus.UNKNOWN;
        }
        return (status);
    }
    
    static boolean isExpanding(android.content.ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * A null playlist or a null or empty filename never reaches the loader. It reports
     * ERROR_SAVING with whatever filename was given, which may be null.
     */
    private void savePlaylist(com.mivorio.dev547329.app554478.Playlist playlist, java.lang.String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(com.mivorio.dev547329.app554478.PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(com.mivorio.dev547329.app554478.PlaylistStatus.SAVING);
        store = new com.mivorio.dev547329.app554478.Playlist.PlaylistLoader(playlist);
        if (store != null) {
            try {
                store.save((android.content.Context)this, filename);
                setStatus(com.mivorio.dev547329.app554478.PlaylistStatus.SAVED);
                android.content.Intent i = new android.content.Intent();
                i.setAction("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory("android.intent.category.DEFAULT");
                i.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
                return;
            }
            catch (java.io.IOException e) {
                e.printStackTrace();
            }
            setStatus(com.mivorio.dev547329.app554478.PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    static void setCurrentPlaylist(com.mivorio.dev547329.app554478.Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * commit() writes synchronously, so getStatus sees the new value as soon as this returns. It
     * must run before broadcastError, which reports the status field.
     */
    private void setStatus(com.mivorio.dev547329.app554478.PlaylistStatus status) {
        this.status = status;
        android.content.SharedPreferences prefs = getSharedPreferences("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager", 0);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(java.lang.String filename, java.lang.String playlist_id) {
        android.content.Intent i = new android.content.Intent();
        i.setAction("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        // The receiver gets the status from the most recent setStatus, so callers set the error
        // status first.
        i.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
        if (playlist_id != null)
            i.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        sendBroadcast(i);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // While SAVING, the loader's state is left alone so an in-progress write is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((store != null) && (store.isPending() || store.isRunning()))
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        if (intent != null) {
            java.lang.String action = intent.getAction();
            if ("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(com.mivorio.dev547329.app554478.PlaylistStatus.LOADING);
                java.lang.String filename = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, or one
                // day.
                long max_age_millisecs = intent.getLongExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(com.mivorio.dev547329.app554478.PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                com.mivorio.dev547329.app554478.Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                // A cancel takes precedence over a successful load, and the loaded playlist is
                // then discarded.
                if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(com.mivorio.dev547329.app554478.PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        android.content.Intent i = new android.content.Intent();
                        i.setAction("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        i.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                } else {
                    android.content.Intent i = new android.content.Intent();
                    i.setAction("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory("android.intent.category.DEFAULT");
                    // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    i.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                }
            } else if ("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(com.mivorio.dev547329.app554478.PlaylistStatus.EXPANDING);
                // Reads the shared playlist once, so a concurrent setCurrentPlaylist cannot change
                // it partway through.
                Playlist current = currentPlaylist;
                com.mivorio.dev547329.app554478.Playlist python_playlist = null;
                java.lang.String playlist_id = null;
                if (current != null)
                    playlist_id = current.id;
                // All four ids must name string-array resources for getStringArray. The default 0
                // names none.
                int res_id_files = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID", 0);
                int res_id_titles = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID", 0);
                int res_id_descriptions = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int res_id_track_types = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                java.lang.String filename = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, but savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean save_after_expanding = (!("".equals(filename))) && intent.getBooleanExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (current == null) {
                    setStatus(com.mivorio.dev547329.app554478.PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((java.lang.String)null, (java.lang.String)null);
                    return;
                }
                if (cancelled) {
                    setStatus(com.mivorio.dev547329.app554478.PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((java.lang.String)null, playlist_id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist_id, current.name);
                        if (expander != null) {
                            java.lang.String[] locations = res.getStringArray(res_id_files);
                            java.lang.String[] titles = res.getStringArray(res_id_titles);
                            java.lang.String[] descriptions = res.getStringArray(res_id_descriptions);
                            java.lang.String[] track_types = res.getStringArray(res_id_track_types);
                            expander.settings = current.settings;
                            expander.metadata = current.metadata;
                            expander.options = current.options;
                            expander.extras = current.extras;
                            Playlist.PlaylistExpander exp = expander;
                            String[] sources = locations;
                            String[] titles2 = titles;
                            String[] descriptions2 = descriptions;
                            String[] types = track_types;
                            python_playlist = exp.expand(sources, titles2, descriptions2, types).build();
                        }
                    }
                }
                // A cancel seen after expanding discards the result and leaves currentPlaylist
                // unchanged.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(com.mivorio.dev547329.app554478.PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((java.lang.String)null, playlist_id);
                    return;
                }
                if (python_playlist != null) {
                    setStatus(com.mivorio.dev547329.app554478.PlaylistStatus.EXPANDED);
                    if (python_playlist != null) {
                        android.content.Intent i = new android.content.Intent();
                        i.setAction("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the shared one before the broadcast and
                        // before any save.
                        currentPlaylist = python_playlist;
                        i.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.PLAYLIST_ID", python_playlist.id);
                        sendBroadcast(i);
                    }
                    if (save_after_expanding)
                        savePlaylist(python_playlist, filename);
                } else {
                    setStatus(com.mivorio.dev547329.app554478.PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((java.lang.String)null, playlist_id);
                    return;
                }
            } else if ("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(com.mivorio.dev547329.app554478.PlaylistStatus.SAVING);
                java.lang.String filename = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current when this intent is handled. A null playlist
                // yields ERROR_SAVING.
                savePlaylist(com.mivorio.dev547329.app554478.Audio104986_PlaylistManager.getCurrentPlaylist(), filename);
            } else if ("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.action.CANCEL".equals(action)); // cancelling is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        if (intent != null) {
            java.lang.String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, because onHandleIntent would only reach
            // it after the running intent finishes.
            if ("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (store != null)
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // super is still called for CANCEL, so that intent is also queued and then ignored in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
