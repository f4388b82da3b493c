/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, chosen by the intent action, and reports each outcome as a broadcast. The playlist that
 * was last loaded or expanded is kept in a static field, and later EXPAND and SAVE requests work
 * on it; with none set, they end in ERROR_EXPANDING or ERROR_SAVING. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static readStatus helpers can
 * report progress to other components. A CANCEL intent is caught in onStartCommand on the main
 * thread, which flags the active loader or expander and stops the service.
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

public class Audio104972_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared through getCurrentPlaylist and
	 * setCurrentPlaylist; this class replaces it only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last value passed to saveStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * intent read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL in onStartCommand; it is checked after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;

	public Audio104972_PlaylistManager() {
		super("Audio104972_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the file loaded and is no older than maxAgeMilliSecs;
	 * otherwise it returns null, and the reason has been saved as the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			Playlist result = null;
			PlaylistStatus newStatus = null;

			try {
				// Taken before the load, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long ageMilliSecs = now - playlistLoader.timestamp;

					// A max age of zero or less turns the check off. With the default 86400000 and
					// a file stamped two hours earlier, the age is 7200000, so the playlist is
					// FRESH. A timestamp later than now gives a negative age and counts as STALE.
					if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
						result = playlistLoader.createPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
					} else {
						newStatus = PlaylistStatus.STALE;
					}
				} else {
					newStatus = playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			// a loader that stopped early gives CANCELLED_LOADING or ERROR_LOADING
			if (newStatus != null) {
				saveStatus(newStatus);
			}
			
			return result;
		}

		return null;
	}
	
	/**
	 * Reads the value that saveStatus wrote to the same preferences file, so it works from any
	 * context in the app. It gives UNKNOWN if nothing was saved; valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences savedPrefs = context.getSharedPreferences("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager", Context.MODE_PRIVATE);
		if (savedPrefs != null) {
			if (savedPrefs.contains("STATUS")) {
		    	String statusString = savedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		    	status = PlaylistStatus.valueOf(statusString);
		    }
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * On success it broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			// onDestroy also checks for SAVING, and while it is set it leaves this loader
			// uncancelled.
			saveStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					saved = true;
					saveStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
					
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		
		// Reached both for rejected arguments and for failed writes.
		if (!saved) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set first so that broadcasts on the same thread use the new value; commit
	 * writes synchronously, so readStatus sees the value once this returns.
	 */
	private void saveStatus(PlaylistStatus status) {
		this.status = status;
    	SharedPreferences savedPrefs = getSharedPreferences("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager", Context.MODE_PRIVATE);
    	if (savedPrefs != null) {
	    	SharedPreferences.Editor editor = savedPrefs.edit();
	    	if (editor != null) {
	    		editor.putString("STATUS", status.name());
	    		editor.commit();
	    	}
    	}
	}
	
	/**
	 * Carries the current status field; the filename and playlist id extras are added only when
	 * non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(intent);
	}

	/**
	 * Because these read the persisted status, they report the last saved value even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not touched; otherwise a pending or running loader is marked
		// CANCELLED by setting its state directly.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.action.LOAD".equals(action)) {
				saveStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the caller gives no max age.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename == null || "".equals(filename)) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist result = loadPlaylist(filename, maxAgeMilliSecs);

				// Checked after the load, so a CANCEL that arrives during the load overrides its
				// result.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// On success the status stays FRESH, as saved by loadPlaylist.
				if (result != null) {
					if (result != null) {
						Intent loadIntent = new Intent();
						loadIntent.setAction("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before the broadcast, so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = result;

						loadIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(loadIntent);
					}
				} else {
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Holds what loadPlaylist saved (NOT_FOUND, STALE or ERROR_LOADING).
					errorIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS", status.name());
					errorIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(errorIntent);
				}

			} else if ("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.action.EXPAND".equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);

				// Read once into a local, so a later setCurrentPlaylist cannot swap it during the
				// expansion.
				Playlist playlistData = currentPlaylist;
				if (playlistData == null) {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistData.id;

				// Resource ids of the four string arrays that supply the tracks; each defaults to
				// 0 when absent.
				int filesResId = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String filename = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME");
				// Saving happens only if requested and the filename is not empty; a null filename
				// passes this test, and savePlaylist then records ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist result = null;

				if (cancelled) {
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistData.id);
					return;
				} else if (playlistData != null) {
					Resources resources = getResources();
					if (resources != null) {

						// The new expander takes the id and name, and the next lines carry over
						// the other playlist fields; only the track data comes from the resource
						// arrays.
						playlistExpander = new Playlist.PlaylistExpander(playlistData.id, playlistData.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId );
							String[] titles = resources.getStringArray(titlesResId );
							String[] descriptions = resources.getStringArray(descriptionsResId );
							String[] trackTypes = resources.getStringArray(trackTypesResId );

							playlistExpander.settings = playlistData.settings;
							playlistExpander.metadata = playlistData.metadata;
							playlistExpander.options = playlistData.options;
							playlistExpander.extras = playlistData.extras;

							result = playlistExpander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during expansion drops the result, so currentPlaylist keeps the
				// unexpanded playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (result != null) {
					saveStatus(PlaylistStatus.EXPANDED);

					if (result != null) {
						Intent expandIntent = new Intent();
						expandIntent.setAction("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before both the broadcast and the optional save; the status
						// then moves on to SAVING, then SAVED or ERROR_SAVING.
						currentPlaylist = result;

						expandIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.PLAYLIST_ID", result.id);
						sendBroadcast(expandIntent);
					}

					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; with no current playlist it records
				// ERROR_SAVING.
				saveStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);

			} else if ("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy; the CANCEL intent still passes to super and later reaches
		// onHandleIntent, where it does nothing.
		if (intent != null && "com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	    	cancelled = true;

	    	if (playlistLoader != null) {
	    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	
	    	if (playlistExpander != null) {
	    		playlistExpander.cancel();
	    	}
	    	
	    	// Stopping the service triggers onDestroy, which cancels anything still pending.
	    	stopSelf();
    	}
        
        return super.onStartCommand(intent, flags, startId);
    }

}
