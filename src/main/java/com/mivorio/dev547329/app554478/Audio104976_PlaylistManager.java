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
 * Loads, expands and saves playlists.
 * 
 * Note: the loading/expansion/saving status is stored in a shared preference.
 */
public class Audio104976_PlaylistManager extends IntentService 
{
	// Broadcasts
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.broadcast.ERROR";
	
	// Actions used by intents
	private static final String ACTION_CANCEL = "com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.action.SAVE";
	
	// Intent extras used by broadcasts and intents
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The playlist that was last loaded or expanded.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Used to stop expansion when cancelling.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Used to stop loading/saving when cancelling.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The status of the currently in-progress operation.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Indicates that the user has requested that loading/expanding be cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates an IntentService to manage playlists.
	 */
	public Audio104976_PlaylistManager() {
		// This name is given to the worker thread that runs onHandleIntent.
		super("Audio104976_PlaylistManager");
	}

	/**
	 * Gets the last loaded or expanded playlist.
	 * 
	 * @return
	 *   A reference to the last loaded or expanded playlist.
	 *   This may be null if a playlist was not loaded or expanded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads a playlist from a file if it exists.
	 * 
	 * @param filename
	 *   The name of the file containing the playlist.
	 * @param maxAge
	 *   If this is greater than zero, the file's timestamp is compared to
	 *   the current system time using this value.
	 *   If the file is older than the current time minus this value, the playlist is 
	 *   not loaded.
	 * @return
	 *   The loaded playlist or null if an error was encountered.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		PlaylistStatus error;
		// Kept in a field so onStartCommand and onDestroy can cancel a read in progress.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {					
				// If the file is too old, don't load it
				long now = System.currentTimeMillis();
				// The file is read first, and its timestamp is checked before the playlist is
				// built. now is taken before the read.
				loader.load(this, filename);
				// On cancel or a failed read, CANCELLED_LOADING or ERROR_LOADING is set and null is
				// returned. The caller checks for cancellation itself.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of 0 or less disables the check. A timestamp in the future
					// (negative age) counts as stale. Example: with maxAge 86400000, a file 25
					// hours old is STALE.
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {						
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
				// Returns before the catch-only setStatus, so success or STALE is not overwritten.
				return result;
			} catch (FileNotFoundException e) {
				error = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}
			
			// Only reached through an exception: a missing file gives NOT_FOUND and other I/O
			// errors give ERROR_LOADING.
			setStatus(error);
		}
		
		return result;
	}
	
	/**
	 * Reads the playlist manager's status from its preferences.
	 * 
	 * @param context
	 *   The context to use.
	 * @return
	 *   The playlist manager's status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) { 
		// UNKNOWN when nothing has been stored. valueOf throws if the stored text is not a
		// PlaylistStatus name.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Must use the same preferences file and key as setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev547329.app554478.Audio104976.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	
		return result;
	}
	
	/**
	 * Sets the last loaded or expanded playlist.
	 * 
	 * @param playlist
	 *   A reference to the last loaded or expanded playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Saves a playlist to a file.
	 * 
	 * @param playlist
	 *   The playlist to save.
	 * @param filename
	 *   The name of the file that should contain the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					
					// Notify listeners
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		
		// An IOException or invalid input both report ERROR_SAVING, with the filename, which may
		// be null.
		if (!saved) {			
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast the error
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Saves the playlist manager's status to a preference.
	 * 
	 * @param status
	 *   The playlist manager's new status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit() writes synchronously,
		// so readStatus in other components sees the new value at once.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev547329.app554478.Audio104976.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts a message telling listeners that an error has occurred.
	 * 
	 * @param filename
	 *   The name of the file being loaded or saved when the error occurred or null if
	 *   there is no filename.
	 * @param playlistId
	 *   The ID of the playlist involved or null if there is none.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this, so the broadcast carries the failure status.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Gets a value indicating whether the specified playlist manager is currently expanding a
	 * playlist.
	 * 
	 * @param context
	 *   The context to use.
	 * @return
	 *   True if the playlist manager is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets a value indicating whether the specified playlist manager is currently loading a
	 * playlist.
	 * 
	 * @param context
	 *   The context to use.
	 * @return
	 *   True if the playlist manager is loading or expanding a playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING also counts as loading.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gets a value indicating whether the specified playlist manager is currently saving a
	 * playlist.
	 * 
	 * @param context
	 *   The context to use.
	 * @return
	 *   True if the playlist manager is saving or expanding a playlist.
	 */
	static boolean isSaving(ContextWrapper context) {
		// EXPANDING also counts as saving, because an expansion may save afterwards.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A loader that is writing is not cancelled while SAVING, so a save in progress can finish.
	 */
	@Override
	public void onDestroy() {
		// Cancel anything in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String filename;
			Intent broadcast;
			
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				if (filename != null && !"".equals(filename)) {				
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation wins even if a playlist was read: an error is broadcast and
					// currentPlaylist is left unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						// The user requested that the operations be cancelled					
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast the error
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only by a successful load.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);								
								sendBroadcast(broadcast);
							}
						} else {
							// Broadcast that no playlist was loaded
							broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left, e.g. STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
		
				// Expansion works on the playlist from an earlier LOAD or from setCurrentPlaylist.
				// With none, ERROR_EXPANDING is reported with no ids.
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {	
					// All four array IDs must be supplied. The default 0 is not a valid resource
					// ID, and getStringArray throws Resources.NotFoundException for it.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);			
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
								
					// Expand the playlist
					Playlist playlist = null;
					// A cancel received before this intent started skips expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast the error
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						if (loadedPlaylist != null) {							
							Resources res = getResources();
							if (res != null) {
								// Kept in a field so onStartCommand and onDestroy can cancel the
								// expansion.
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
								String[] fileNames;
								String[] titleList;
								String[] descriptions;
								String[] trackTypes;
								if (expander != null) {
									fileNames = res.getStringArray(filesId);
									titleList = res.getStringArray(titlesId);
									descriptions = res.getStringArray(descriptionsId);
									trackTypes = res.getStringArray(trackTypesId);
									expander.settings = loadedPlaylist.settings;
									expander.metadata = loadedPlaylist.metadata;
									expander.options = loadedPlaylist.options;
									expander.extras = loadedPlaylist.extras;
									playlist = expander.expand(fileNames, titleList, descriptions, trackTypes).build();										
								}
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						// The user requested that the operations be cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast the error
						broadcastError(null, loadedPlaylist.id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							if (playlist != null) {
								broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);								
								sendBroadcast(broadcast);
							}
							
							// The save runs after the EXPANDED broadcast, so the status moves on
							// to SAVING and then SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// Broadcast the error
							broadcastError(null, loadedPlaylist.id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing -- the cancelled flag is set to true when the request to stop
				// the service is received and onStartCommand() is called
			}
		}
	}	
	
	/**
	 * Runs on the main thread, while onHandleIntent runs one queued intent at a time on the worker
	 * thread. So a cancel is acted on here, and the shared fields are volatile.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// If cancel were handled only in onHandleIntent, it would run after the current job
			// had finished.
			if (ACTION_CANCEL.equals(action)) {
				// Stop the job that's currently in progress
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// Stop the service once the cancel command is processed
				stopSelf();
			}
		}
		// The intent is still queued by super, so CANCEL also reaches onHandleIntent, where it is
		// ignored.
		return super.onStartCommand(intent, flags, startId);
	}
}
