/*
 * Runs the app's audio cache as an Android service that holds one AudioCache object and answers
 * AudioCache calls from it, returning empty defaults when it is null. Work that touches files goes
 * to other services: AudioCacheLoader, AudioCacheSaver and FileDownloader are started with
 * intents, and their result broadcasts come back to three receivers. Those receivers update the
 * cache and send this service's own AudioCache broadcasts. The loadingFile and savingFile names
 * stop the same file from being loaded or saved twice at once and filter out results meant for
 * other files. pendingFile lets a switch to another cache file wait until the current one has been
 * saved. onCreate must run first, because it attaches the status listener and registers the
 * receivers; onDestroy unregisters them and saves the loaded file.
 */
package com.mivorio.dev547329.app554478;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev547329.app554478.CacheItem.CacheState;
import com.mivorio.dev547329.app554478.AudioCache.CacheStatusListener;

import java.io.File;
import java.util.ArrayList;

/**
 * A service that acts as the app's audio cache. It delegates every AudioCache call to the
 * current cache object and hands loading, saving and downloading to separate services, tracking
 * their results through broadcasts. BroadcastReceivers registered this way run on the main thread,
 * so the fields here are updated there.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Set only when a LOADED result matches loadingFile. switchToCacheFile reads it to decide
     * whether a save must come first, and onDestroy saves under this name. While it is empty,
     * switchToCacheFile loads directly and the save in onDestroy is skipped.
     */
    private String loadedFile = ""; // name recently loaded
    /**
     * Set by switchToCacheFile while the current cache is saved, and consumed when the save ends or
     * the load starts.
     */
    private String pendingFile = ""; // name to be loaded as soon as able
    /**
     * Null until onCreate resets it to "". loadCache compares against it to drop a repeat request,
     * and the loader receiver compares against it to ignore results for any other file.
     */
    private String loadingFile; // name of cache being loaded
    /**
     * Set to true when a load is started, and cleared on each matched loader result and in
     * onDestroy.
     */
    private boolean loading; // true if AudioCacheLoader is working
    /**
     * The save-side counterpart of loadingFile: saveCache skips a name equal to it, and the saver
     * receiver acts only on results whose FILENAME equals it.
     */
    private String savingFile; // name of cache being saved
    private boolean saving; // true if AudioCacheSaver is working
    /**
     * Starts as a fresh map, is replaced by the map parcelled in a LOADED result and is set to
     * null in onDestroy. Every use in this class checks it for null first or runs inside the check
     * of an enclosing method. saveCache casts it to AudioCacheMap in order to parcel it.
     */
    private AudioCache cache = new AudioCacheMap(); // cache of items
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The single external listener. It is called after the status broadcast for each change the
     * cache reports, and setListener replaces it.
     */
    private CacheStatusListener listener;
    private final Handler handler = new Handler();

    /**
     * Generic error broadcast with an empty FILE extra. It is used for loader and saver errors and
     * for download errors that carry no message, so receivers cannot tell which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev547329.app554478.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev547329.app554478.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Unlike the error broadcast, this one names the file, under the FILENAME key rather than
     * FILE.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev547329.app554478.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev547329.app554478.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    /**
     * Sends the status as its enum name string (for example "DOWNLOADING"), so a receiver can map
     * it back with CacheState.valueOf.
     */
    final void broadcastStatus(String name, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev547329.app554478.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev547329.app554478.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev547329.app554478.extra.FILE", name);
        sendBroadcast(intent);
    }

    /**
     * Every branch acts only when FILENAME equals loadingFile, so a late result for an earlier or
     * other file changes nothing. Every matched branch clears loading and loadingFile, so the same
     * name can be requested again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev547329.app554478.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.FILENAME");
                // A null FILENAME extra is rejected here before equals, so a malformed broadcast
                // is ignored instead of throwing.
                if (file != null && file.equals(loadingFile)) {
                    loadedFile = file;
                    // The loaded map replaces the whole cache object, so the listener attached in
                    // onCreate stays on the old object and a new one must be attached below. If
                    // the extra is absent, cache becomes null, gets no listener, and the
                    // delegating getters fall back to their empty defaults.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev547329.app554478.extra.AUDIO_CACHE");
                    // Clearing a matching pendingFile stops a later save result from starting a
                    // reload of the file that has just loaded.
                    if (file.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    if (cache != null) cache.setListener(new CacheStatusListener() {
                        @Override
                        public final void onStatusChanged(String name, CacheState state) {
                            broadcastStatus(name, state);
                            if (listener != null) {
                                listener.onStatusChanged(name, state);
                            }
                        }
                    });
                    // The relayed LOADED broadcast is sent only after the new cache and its
                    // listener are in place, so a client that reacts to it by querying this
                    // service sees the loaded items.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev547329.app554478.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev547329.app554478.extra.FILENAME", file);
                    sendBroadcast(broadcast);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev547329.app554478.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.FILENAME");
                // A cancelled load leaves cache and loadedFile unchanged, so the previously loaded
                // cache stays active.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev547329.app554478.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.FILENAME");
                // The error is relayed through broadcastError, so the failing file name is not
                // passed on.
                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * All three outcomes (saved, cancelled, error) end the save and then start any pending load,
     * so a switch goes ahead even when the save fails. For example, with "a" loaded,
     * switchToCacheFile("b") sets pendingFile to "b" and saves "a"; on any result for "a",
     * loadCache("b") runs here.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev547329.app554478.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev547329.app554478.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev547329.app554478.extra.FILENAME", file);
                    sendBroadcast(broadcast);
                    saving = false;
                    savingFile = "";
                    // Start AudioCacheLoader if there is a file name to load
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        // loadCache clears a matching pendingFile itself only when it starts a
                        // load. This line also clears it when loadCache returned early, for
                        // example when cache is null or "b" is already loading, so the name is not
                        // retried on the next save.
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev547329.app554478.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    saving = false;
                    savingFile = "";
                    // Start AudioCacheLoader if there is a file name to load
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev547329.app554478.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    // Start AudioCacheLoader if there is a file name to load
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Maps FileDownloader broadcasts onto the cache item keyed by FROM_URI. A URI that is empty or
     * not in the current cache is dropped, which covers downloads requested before a different
     * cache file was loaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This branch has no return, but each later check tests a different action string, so
            // none of them matches and the method ends after it.
            if ("com.mivorio.dev547329.app554478.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.hasItem(uri))
                    return;
                String path = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.TO_PATH");
                cache.setStatus(uri, CacheState.DOWNLOADING);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev547329.app554478.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", uri);
                broadcast.putExtra("com.mivorio.dev547329.app554478.extra.TO_PATH", path);
                sendBroadcast(broadcast);
            }

            if ("com.mivorio.dev547329.app554478.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;
                if (!cache.hasItem(uri))
                    return;
                String path = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.TO_PATH");
                cache.setDownloaded(uri, true);
                cache.setStatus(uri, CacheState.DOWNLOADED);
                // AUTOPLAY is read with a false default and passed on unchanged in the relayed
                // DOWNLOADED broadcast, together with the source URI and target path.
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", false);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev547329.app554478.AudioCache.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", uri);
                broadcast.putExtra("com.mivorio.dev547329.app554478.extra.TO_PATH", path);
                broadcast.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", autoPlay);
                sendBroadcast(broadcast);
                return;
            }

            // A cancelled download only updates the item's status; no AudioCache broadcast is sent
            // here.
            if ("com.mivorio.dev547329.app554478.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    cache.setStatus(uri, CacheState.CANCELLED);
                }
                return;
            }

            if ("com.mivorio.dev547329.app554478.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.hasItem(uri))
                    return;
                cache.setStatus(uri, CacheState.ERROR);
                // With a non-empty message, the ERROR broadcast carries the URI in FILE together
                // with the message; otherwise the generic one with an empty FILE is sent.
                String errorMsg = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.ERROR_MESSAGE");
                if (errorMsg == null || errorMsg.length() <= 0)
                    broadcastError();
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev547329.app554478.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev547329.app554478.extra.FILE", uri);
                    broadcast.putExtra("com.mivorio.dev547329.app554478.extra.ERROR_MESSAGE", errorMsg);
                    sendBroadcast(broadcast);
                }
            }
        }
    }


    /**
     * Parcels the entire current cache to AudioCacheSaver together with the target file name.
     * Nothing is done for an empty or null name, a null cache, or a name equal to savingFile.
     * savingFile is set before startService so that the saver's result broadcast can be matched by
     * the receiver.
     */
    private void saveCache(String file) {
        if (file != null && file.length() > 0 && cache != null) {
            // Don't attempt to save a cache being saved
            if (file.equals(savingFile))
                return;
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.mivorio.dev547329.app554478.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.mivorio.dev547329.app554478.extra.FILENAME", file);
            saving = true;
            savingFile = file;
            startService(intent);
        }
    }

    /**
     * Sends only the file name; the loaded map comes back in the LOADED broadcast and replaces
     * cache there. A non-null cache is required even though it is about to be replaced, so no load
     * starts after onDestroy has nulled it.
     */
    final void loadCache(String file) {
        if (file != null && file.length() > 0 && cache != null) {
            // Don't attempt to load a cache being loaded
            if (file.equals(loadingFile))
                return;
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev547329.app554478.extra.FILENAME", file);
            loading = true;
            loadingFile = file;
            startService(intent);
            // Clearing a matching pendingFile here, after the load has started, keeps a later save
            // result from starting the same load a second time.
            if (file.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    // Return the binder when bound
    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder is constructed with this service on each bind.
        return new ServiceBinder<>(this);
    }

    // Return true so onRebind is called when clients bind again
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Attaches the status listener before registering the receivers. Each receiver is created only
     * while its field is null, which avoids a second registration, and the matching saving or
     * loading state is reset with it. A cache that is null or identical to the AudioCacheMap.EMPTY
     * placeholder is replaced first, so the listener is never attached to the shared placeholder.
     */
    @Override
    public void onCreate() {

        // Replace a missing or placeholder cache with a fresh one
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Capture cache status changes
        cache.setListener(new CacheStatusListener() {
            @Override
            public final void onStatusChanged(String name, CacheState status) {
                // Broadcast any change
                broadcastStatus(name, status);
                // Notify listener of any changes
                if (listener != null) {
                    listener.onStatusChanged(name, status);
                }
            }
        });

        // Register a receiver that receives broadcasts about downloads
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev547329.app554478.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev547329.app554478.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, intentFilter);
        }

        // Register a receiver that receives a broadcast when cache is saved
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev547329.app554478.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                saving = false;
                savingFile = "";
            }
        }

        // Register a receiver that receives a broadcast when cache is loaded
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev547329.app554478.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    // Register a receiver that only accepts broadcasts from this app
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Context.RECEIVER_NOT_EXPORTED is defined from API 33 (TIRAMISU); older devices use the
        // overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The receivers are unregistered first, so no loader, saver or download result reaches a
     * service that is being torn down. When saverReceiver was registered, savingFile has just been
     * reset to "", so the duplicate-save guard in saveCache cannot skip the final save. That save
     * has to run before cache is set to null, because saveCache requires a non-null cache in order
     * to parcel it. After that, the getters return their empty defaults.
     */
    @Override
    // Destroy service
    public void onDestroy() {
        // Unregister receivers
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        saveCache(loadedFile);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Every action returns START_NOT_STICKY. START and SET_ITEM only return; starting the service
     * with START is enough to bring it through onCreate.
     */
    @Override
    // Handles the START, SAVE_CACHE, LOAD_CACHE, SET_ITEM, DOWNLOAD and DELETE actions
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.mivorio.dev547329.app554478.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.mivorio.dev547329.app554478.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.FILENAME");
            // An absent or empty FILENAME falls back to the same default file name for both save
            // and load.
            if (file == null || file.length() == 0)
                file = "com.mivorio.dev547329.app554478_cache.dat";
            saveCache(file);
            return START_NOT_STICKY;
        }

        if (action.equals("com.mivorio.dev547329.app554478.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.FILENAME");
            if (file == null || file.length() == 0)
                file = "com.mivorio.dev547329.app554478_cache.dat";
            loadCache(file);
            return START_NOT_STICKY;
        }

        if (action.equals("com.mivorio.dev547329.app554478.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.mivorio.dev547329.app554478.AudioCache.action.DOWNLOAD")) {
            String name = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev547329.app554478.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", false);
            download(name, overwrite, autoplay);
            return START_NOT_STICKY;
        }

        if (action.equals("com.mivorio.dev547329.app554478.AudioCache.action.DELETE")) {
            String name = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.FROM_URI");
            deleteItem(name);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    // Download to path obtained from original name
    // Broadcasts ALREADY_IN_CACHE if the file is already present
    public final boolean download(final String name, boolean overwrite,
                                  boolean autoplay) {
        if (cache != null && name != null && name.length() > 0) {
            if (!overwrite && cache.isCached(name)) {
                String path = cache.getPath(name);
                // An item marked as cached whose file is missing from disk falls through and is
                // downloaded again.
                if ((new File(path)).exists()) {
                    cache.setStatus(name, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev547329.app554478.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", name);
                    intent.putExtra("com.mivorio.dev547329.app554478.extra.TO_PATH", path);
                    intent.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // Don't proceed if caching is disabled
            if (!CachePrefs.isCacheEnabled()) {
                return false;
            }
            cache.setStatus(name, CacheState.QUEUED);

            // The result of mkdirs is ignored; it also returns false when the directory already
            // exists.
            new File(cache.getCachePath()).mkdirs();

            // Use unique temp name
            String path = cache.generatePath(name);
            cache.setPath(name, path);

            Intent intent = new Intent(AudioCacheService.this,
                    FileDownloader.class);
            intent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", name);
            intent.putExtra("com.mivorio.dev547329.app554478.extra.TO_PATH",
                    cache.getPath(name));
            // Only accept audio content
            intent.putExtra("com.mivorio.dev547329.app554478.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", autoplay);
            // The downloader always receives OVERWRITE as false. The overwrite argument only
            // decides whether the already-in-cache shortcut above is skipped.
            intent.putExtra("com.mivorio.dev547329.app554478.extra.OVERWRITE", false);
            ArrayList<String> invalidMimeTypes = new ArrayList<String>();
            invalidMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev547329.app554478.extra.UNACCEPTABLE_MIME_TYPES",
                    invalidMimeTypes);
            startService(intent);
            return true;
        }
        return false;
    }

    /**
     * Each getter here answers from the current cache and falls back to an empty item, "", false
     * or CacheState.NONE while cache is null, for example after onDestroy.
     */
    @Override
    public final CacheItem getItem(String name) {
        if (cache != null)
            return cache.getItem(name);
        return CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        if (cache != null)
            return cache.getCachePath();
        return "";
    }

    @Override
    public final boolean hasItem(String name) {
        if (cache != null)
            return cache.hasItem(name);
        return false;
    }

    @Override
    public final boolean isCached(String name) {
        if (cache != null)
            return cache.isCached(name);
        return false;
    }

    @Override
    public final CacheState getStatus(String name) {
        if (cache != null)
            return cache.getStatus(name);
        return CacheState.NONE;
    }


    @Override
    public final String getPath(String name) {
        if (cache != null)
            return cache.getPath(name);
        return "";
    }

    @Override
    public final String getLocalName(String name) {
        if (cache != null)
            return cache.getLocalName(name);
        return "";
    }

    @Override
    public final String generatePath(String name) {
        if (cache != null)
            return cache.generatePath(name);
        return "";
    }

    /**
     * Each setter here does nothing while cache is null, so updates made after onDestroy are lost
     * without notice.
     */
    @Override
    public final void setProgressStatus(String name, int progress, CacheState status) {
        if (cache != null)
            cache.setProgressStatus(name, progress, status);
    }

    @Override
    public final void setStatus(String name, CacheState status) {
        if (cache != null)
            cache.setStatus(name, status);
    }

    @Override
    public final void setPath(String name, String path) {
        if (cache != null)
            cache.setPath(name, path);
    }

    @Override
    public final void setDownloaded(String name, boolean status) {
        if (cache != null)
            cache.setDownloaded(name, status);
    }

    @Override
    public final void setProgress(String name, int progress) {
        if (cache != null)
            cache.setProgress(name, progress);
    }

    // Switches to the given cache file, saving the current one first if another is loaded
    public final void switchToCacheFile(String name) {
        if (name.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                loadCache(name);
            } else {
                if (!name.equals(loadedFile)) {
                    pendingFile = name;
                    saveCache(loadedFile);
                } else {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Sends CANCEL to FileDownloader only for an item whose status is DOWNLOADING; an item in any
     * other state is left alone. The item's CANCELLED status is set later, when the downloader's
     * CANCELLED broadcast reaches the receiver above.
     */
    public final void cancelDownload(String name) {
        if (cache != null && name != null && name.length() > 0) {
            CacheState status = cache.getStatus(name);
            if (status != CacheState.QUEUED) {
                if (status == CacheState.DOWNLOADING) {
                    Intent cancel = new Intent("com.mivorio.dev547329.app554478.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    cancel.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", name);
                    startService(cancel);
                }
            }
        }
    }

    // Deletes the cached file of an item
    public final boolean deleteItem(final String name) {
        if (cache == null || name == null || name.length() <= 0 || !CachePrefs.isCacheEnabled() ||
                !cache.isCached(name)) {
            return false;
        }
        final String path = cache.getPath(name);
        if (path != null && path.length() > 0) {
            if ((new File(path)).exists()) {
                FileDeleter.DeleteCallback onDelete = new FileDeleter.DeleteCallback() {
                    @Override
                    public final void onDeleted(boolean deleted) {
                        if (deleted) {
                            cache.setDownloaded(name, false);
                            cache.setStatus(name, CacheState.READY);
                            Intent intent = new Intent();
                            intent.setAction("com.mivorio.dev547329.app554478.AudioCache.broadcast.DELETED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", name);
                            intent.putExtra("com.mivorio.dev547329.app554478.extra.TO_PATH", path);
                            sendBroadcast(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setAction("com.mivorio.dev547329.app554478.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.mivorio.dev547329.app554478.extra.FILE", name);
                            intent.putExtra("com.mivorio.dev547329.app554478.extra.ERROR_MESSAGE",
                                    getString(R.string.unable_to_delete_file, path));
                            sendBroadcast(intent);
                        }
                    }
                };
                FileDeleter deleter = new FileDeleter(onDelete);
                deleter.execute(path);
                return true;
            }
            cache.setDownloaded(name, false);
            cache.setStatus(name, CacheState.READY);
        }
        return true;
    }

    /**
     * Only one listener is kept: a new call replaces the previous one, and null stops the
     * notifications while the status broadcasts continue.
     */
    @Override
    public final void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }
}
