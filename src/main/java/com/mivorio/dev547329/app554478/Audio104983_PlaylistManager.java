/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. A successful load or expand stores its result in the
 * static current playlist, which a later expand or save then reads, so expanding needs a loaded
 * playlist first. Every status change goes through setStatus into shared preferences, so other
 * components can poll it with readStatus and the is... helpers. A cancel request is caught in
 * onStartCommand on the main thread; it sets a flag and stops the loader and expander, and the
 * worker checks them when its work finishes.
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

public class Audio104983_PlaylistManager extends IntentService {
	
	// Action indicating that the playlist manager should load the playlist from
	// the file specified.
	public static final String ACTION_LOAD = "com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND = "com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL = "com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum age in milliseconds of a loaded playlist; zero or a negative value turns the age
	 * check off in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource ids of four string arrays (files, titles, descriptions, track types) that expand
	 * passes to the expander in that order; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Read only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_ERROR = "com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries the status enum name on error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS";
	
	private static final String PREFS = "com.mivorio.dev547329.app554478.Audio104983.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker sets it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
	 * worker is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel request in onStartCommand; the worker reads it after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio104983_PlaylistManager() {
		super("Audio104983_PlaylistManager");
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		if (readStatus(context) == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel any current operation if we can.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty filename still
				// goes LOADING then ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation from any of the three sources wins over the result: a loaded
					// playlist is dropped, not made current, and CANCELLED_LOADING replaces the
					// status loadPlaylist set, even FRESH.
					if (this.cancelled == true ||
							(this.loader != null && this.loader.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast that loading is complete.
								final Intent completeIntent = new Intent();
								completeIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out, so receivers calling
								// getCurrentPlaylist see the new playlist.
								Audio104983_PlaylistManager.setCurrentPlaylist(playlist);
								completeIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(completeIntent);
							}
						}
						else {
							// Broadcast that the playlist could not be loaded.
							final Intent completeIntent = new Intent();
							completeIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is STALE, NOT_FOUND or ERROR_LOADING.
							completeIntent.putExtra(EXTRA_STATUS, status.name());
							completeIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(completeIntent);
						}
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				
				// Expansion works on the previously loaded playlist; with none, it reports
				// ERROR_EXPANDING with neither filename nor id.
				playlist = Audio104983_PlaylistManager.getCurrentPlaylist();
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// Kept aside because playlist may be set to null below, and the error broadcasts
				// still need the id.
				String playlistId = playlist.id;
				
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test, since "".equals(null) is false, so the save
				// flag is still read; savePlaylist then rejects the null filename with
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				// A cancel that arrived before this point stops the expansion before any resources
				// are read.
				if (this.cancelled == true) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					playlist = null;
					return;
				}
				else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources == null) {
							playlist = null;
						}
						else {
							// The expander starts from the current playlist's id and name, takes
							// its settings, metadata, options and extras, and builds a new
							// playlist from the four arrays.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (this.expander == null) {
								playlist = null;
							}
							else {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								this.expander.settings = playlist.settings;
								this.expander.metadata = playlist.metadata;
								this.expander.options = playlist.options;
								this.expander.extras = playlist.extras;
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// A cancel during expansion outranks a built playlist, and the current playlist
				// stays as it was.
				if (expander != null && expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else {
					if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							// Broadcast that loading & expanding is complete.
							final Intent completeIntent = new Intent();
							completeIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio104983_PlaylistManager.setCurrentPlaylist(playlist);
							completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(completeIntent);
						}
						
						// The save runs only after the EXPANDED status and broadcast, so status
						// moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = null;
				
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				playlist = Audio104983_PlaylistManager.getCurrentPlaylist();
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing.
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued; a cancel intent is still passed to
	 * super, so it is queued and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, as soon as they arrive, instead of
		// waiting in the intent queue behind the running action.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				// Cancel any current operation if we can.
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Asks the system to stop the service; onDestroy then repeats the cancellation of
				// the loader and expander.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A null playlist or a null or empty filename skips saving and broadcasts ERROR_SAVING with
	 * that filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a cancel or onDestroy now finds this saving loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (this.loader == null) {
				return;
			}
			else {
				try {
					// SAVED is set only after save returns; an IOException falls through to
					// ERROR_SAVING.
					this.loader.save(this, filename);
					
					this.setStatus(PlaylistStatus.SAVED);
					
					// Broadcast that saving is complete.
					final Intent completeIntent = new Intent();
					completeIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
					completeIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(completeIntent);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		
		if (error == true) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns a playlist only when the status ends up FRESH; otherwise returns null with STALE,
	 * NOT_FOUND, CANCELLED_LOADING or ERROR_LOADING stored.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
				// Taken before loading starts, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// Not cancelled during loading?
				if (loader.isCancelled() == false &&
						loader.isFailed() == false) {
					
					// Example: maxAge 86400000 and a timestamp two hours old gives age 7200000, so
					// FRESH; a timestamp in the future gives a negative age, so STALE; maxAge 0
					// always gives FRESH.
					long age = now - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.createPlaylist(this);
						
						this.setStatus(PlaylistStatus.FRESH);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else {
					this.setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Updates the field and the preference together; commit writes at once, so readStatus
	 * elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent completeIntent = new Intent();
		completeIntent.setAction(BROADCAST_ERROR);
		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		completeIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			completeIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(completeIntent);
	}
	
	
}
