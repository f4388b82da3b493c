package com.mivorio.dev547329.app554478;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio104978_PlaylistManager extends IntentService {
	// There is a need for thread safety so we can cancel the thread processing
	// an intent when we destroy the service.
	private volatile boolean cancelled; // set to true if an intent to cancel loading or expanding is received
	private volatile Playlist.PlaylistLoader loader; // set in loadPlaylist() and savePlaylist() to allow onDestroy() to cancel loading
	private volatile Playlist.PlaylistExpander expander; // set in intent handler in onHandleIntent() to allow onDestroy() to cancel expanding
	/**
	 * The status is mirrored into shared preferences by setStatus() so that other components can
	 * read it through readStatus().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This is shared across service instances and read by other components through
	 * getLoadedPlaylist().
	 */
	private static Playlist loadedPlaylist; // the last loaded or expanded playlist is kept in memory

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

	/**
	 * EXPANDING counts as loading here and as saving in isSaving(), because an expand can be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// Cancel is handled here rather than in onHandleIntent() because IntentService runs
			// queued intents one at a time. A cancel intent would otherwise wait until the job it
			// is meant to stop had finished.
			if (ACTION_CANCEL.equals(action)) {
				// this should come from a different thread, so need to ensure thread safety
				cancelled = true;
				if (loader != null) {
					// currently loading
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// or currently expanding
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent() ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// ensure that loading or expanding is stopped, don't interrupt saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// Only a loader that is still running or pending is cancelled. A loader that has
			// finished is left as it is.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	public Audio104978_PlaylistManager() {
		super("Audio104978_PlaylistManager"); //$NON-NLS-1$
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// This is checked after the load returns because a cancel arrives on another
					// thread while loadPlaylist() is still running.
					if (cancelled || (loader != null && loader.isCancelled())
									|| (expander != null && expander.isCancelled())) {
						// we can get to here if the PlaylistManager was destroyed while loading or expanding
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
					if(playlist == null) {
						// playlist wasn't loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					} else {
						// playlist was loaded into the static variable and broadcast
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// now set loadedPlaylist and broadcast when we know it isn't null
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// make sure that we save the reference to the playlist being expanded in case we change loadedPlaylist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = playlist != null ? playlist.id : null;
				if (playlist != null) {
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// only save after expanding if the filename isn't an empty string
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This is a cancel that arrived before the expander existed, so there is
					// nothing to cancel yet.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before expand() starts so that
							// onStartCommand() and onDestroy() can cancel it midway.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								expander.settings = playlist.settings;
								expander.metadata = playlist.metadata;
								expander.options = playlist.options;
								expander.extras = playlist.extras;
								expandedPlaylist = expander.expand(files, titles, descs, types).build();
							}
						}
					}

					// This is checked after expand() because cancellation can interrupt it from
					// another thread.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast so that
							// receivers read the expanded one.
							loadedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the expanded broadcast, so status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// loadedPlaylist may be null here. savePlaylist() turns that into an ERROR_SAVING
				// broadcast.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	// saves the playlist and broadcasts the result
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// During a save the loader field points at the saving loader. onDestroy() checks
			// SAVING status so that it leaves this loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					// The return skips the error broadcast that follows.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent loading is not counted in the
				// file's age.
				long currentTimeMs = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves playlist null, with CANCELLED_LOADING or ERROR_LOADING.
				if(!loader.isCancelled() && !loader.isFailed()) {
					// Example: with maxAge 86400000 (one day), a file saved 90000000 ms ago is
					// stale. A timestamp in the future gives a negative age and is also treated as
					// stale.
					long ageMs = currentTimeMs - loader.timestamp;
					if(maxAgeMillis > 0 && (ageMs < 0 || ageMs > maxAgeMillis) ) {
						// we need to set the status here because null is returned sometimes when the playlist expires and we finish handling the intent
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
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

	// Broadcast that there was an error.
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the current field, so setStatus() must be called before broadcastError().
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// store the status in the shared preferences so that readStatus() can read it
        SharedPreferences pref = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(pref != null) {
        	SharedPreferences.Editor editor = pref.edit();
        	if(editor != null) {
        		editor.putString(SHARED_PREF_STATUS, status.name());
        		// commit() applies the change before returning, so a readStatus() call made right
        		// afterwards sees the new status.
        		editor.commit();
        	}
        }
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(pref != null && pref.contains(SHARED_PREF_STATUS)) {
        	// The stored name must match a PlaylistStatus constant, because valueOf() throws
        	// IllegalArgumentException for any other string.
        	status = PlaylistStatus.valueOf(pref.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

	/**
	 * setStatus() and readStatus() must use the same preferences file and key.
	 */
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev547329.app554478.Audio104978.PlaylistManager"; //$NON-NLS-1$
	private static final String SHARED_PREF_STATUS = "STATUS"; //$NON-NLS-1$

	// Actions
	private static final String ACTION_LOAD = "com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_EXPAND = "com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_SAVE = "com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	private static final String ACTION_CANCEL = "com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
	// Parameters
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	private static final String EXTRA_FILENAME = "com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_STATUS = "com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	// Broadcast Intent actions
	// Broadcast with EXTRA_FILENAME after loadedPlaylist is set to the loaded playlist.
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	// Broadcast with EXTRA_STATUS and EXTRA_FILENAME of the playlist that wasn't loaded.
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	// Broadcast with EXTRA_FILENAME.
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	// Broadcast with EXTRA_PLAYLIST_ID of the playlist that was expanded
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	// Broadcast with EXTRA_STATUS and the filename or playlist ID if known.
	static final String BROADCAST_ERROR = "com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$

}
