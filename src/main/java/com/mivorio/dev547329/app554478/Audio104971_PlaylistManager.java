/*
 * Loads, expands and saves a playlist on the service's worker thread and keeps the result in a
 * static current-playlist slot. Progress is reported through a status that is stored both in a
 * field and in private SharedPreferences, so other components can poll it through the static
 * helpers. onHandleIntent dispatches on the action: LOAD reads a file and checks its age, EXPAND
 * rebuilds the current playlist from four string-array resources and may chain into a save, and
 * SAVE writes the current playlist. Outcomes are announced by broadcasts. CANCEL is caught in
 * onStartCommand on the main thread, so it can flag the running loader or expander while queued
 * work is still in progress.
 */
package com.mivorio.dev547329.app554478;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio104971_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance for as long as the process lives. A successful
	 * LOAD or EXPAND replaces it, as does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the last status, used for broadcast extras and read by onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, fails or is stale. On cancellation, or on failure
	 * without an exception, the status becomes CANCELLED_LOADING or ERROR_LOADING.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
		Playlist r = null;
		// Stored in the field rather than a local so onStartCommand and onDestroy can mark this
		// loader cancelled while load runs.
		loader = new Playlist.PlaylistLoader();
		if( loader != null ) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				// With the default maxAge of 86,400,000 ms and a file timestamp 90,000,000 ms old,
				// elapsed exceeds the limit, the status becomes STALE and null is returned. A
				// negative elapsed (a timestamp in the future) is also treated as stale, and
				// maxAge of 0 or less turns the check off.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if( ! loader.isCancelled() && ! loader.isFailed() ) {
					long elapsed = now - loader.timestamp;
					if( maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						r = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return r;
	}

	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus r = null;
		// Reads the persisted value, so it reflects the last status set by any instance of the
		// service. It falls back to UNKNOWN when nothing has been stored yet.
		SharedPreferences statusPrefs = cw.getSharedPreferences("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager", Context.MODE_PRIVATE);
		if( statusPrefs != null && statusPrefs.contains("STATUS") )
			r = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		else
			r = PlaylistStatus.UNKNOWN;
		return r;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// Any path that does not reach success = true falls through to ERROR_SAVING and an error
		// broadcast: a null playlist, a null or empty filename, or an IOException from save.
		if( playlist != null && filename != null && ! "".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if( loader != null ) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bi = new Intent();
					bi.setAction("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bi);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if( ! success ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is set first so that broadcastError, called right after, reports the new
		// status. commit writes synchronously, so the stored value is in place before the next
		// step runs.
		SharedPreferences statusPrefs = getSharedPreferences("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager", Context.MODE_PRIVATE);
		if( statusPrefs != null ) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if( editor != null ) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent bi = new Intent();
		bi.setAction("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before, so callers must call setStatus before
		// broadcasting.
		bi.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS", status.name());
		if( filename != null )
			bi.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
		if( playlistId != null )
			bi.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(bi);
	}

	static boolean isExpanding(ContextWrapper cw) {
		// These helpers read the persisted status, so any ContextWrapper can query progress
		// without holding a service instance.
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio104971_PlaylistManager() {
		super("Audio104971_PlaylistManager");
	}

	/**
	 * Volatile because these fields are written on the worker thread and read on the main thread
	 * in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING so a write in progress is not cut short.
		// Otherwise, a pending or running loader is marked cancelled by setting its state
		// directly.
		if( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if( expander != null && (expander.isPending() || expander.isRunning()) ) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if( "com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.action.LOAD".equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME");
				// The default max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if( filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylistFile(filename, maxAgeMillisecs);
				// Checked after loading because a CANCEL may arrive during the load. This replaces
				// any status loadPlaylistFile set. The expander field may still hold the expander
				// from an earlier EXPAND handled by this instance.
				if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if( loadedPlaylist != null ) {
					currentPlaylist = loadedPlaylist;
					Intent bi = new Intent();
					bi.setAction("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.broadcast.PLAYLIST_LOADED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bi);
				} else {
					Intent bi = new Intent();
					bi.setAction("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS", status.name());
					bi.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bi);
				}
			} else if( "com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.action.EXPAND".equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Works on a local copy, so a later change to currentPlaylist does not affect this
				// expansion.
				Playlist pl = currentPlaylist;
				if( pl == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String id = pl.id;
				int filesId = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME");
				// Only an empty string disables saving at this point. A missing filename still
				// passes here and is then rejected inside savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// A CANCEL handled before this intent leaves cancelled set, so every later EXPAND
				// on this instance stops here.
				if( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else {
					if( pl != null ) {
						Resources res = getResources();
						if( res != null ) {
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if( expander != null ) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								// Settings, metadata, options and extras are carried over from the
								// source playlist. Only the track data comes from the four
								// resource arrays.
								expander.settings = pl.settings;
								expander.metadata = pl.metadata;
								expander.options = pl.options;
								expander.extras = pl.extras;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// The expander can be cancelled from onStartCommand while expand is running.
				if( expander != null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if( expandedPlaylist != null ) {
					// EXPANDED is set before the broadcast. If a save follows, the status moves on
					// to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					if( expandedPlaylist != null ) {
						currentPlaylist = expandedPlaylist;
						Intent bi = new Intent();
						bi.setAction("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						bi.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(bi);
					}
					if( saveAfterExpanding ) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if( "com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.action.SAVE".equals(action) ) {
				// savePlaylist sets SAVING again itself. Here it only covers the time before that
				// call.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME"));
			} else if( "com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.action.CANCEL".equals(action) ) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind the running work. super still queues the
		// intent, which later reaches the empty CANCEL branch.
		if( intent != null && "com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
			// The flag is never cleared, so it stays set for the rest of this instance's life.
			cancelled = true;
			if( loader != null ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if( expander != null ) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
