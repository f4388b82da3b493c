/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * into a static cache. EXPAND rebuilds the cached playlist from four string-array resources and
 * may then save it. SAVE writes the cached playlist to a file. Every step records a PlaylistStatus
 * both in a volatile field and in a private SharedPreferences file, which the static helpers read,
 * and each outcome is announced by a broadcast carrying the filename, playlist id or status name.
 * CANCEL acts on the main thread in onStartCommand by flagging the current loader or expander, and
 * the worker checks those flags after each job.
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

//a service that can load, expand or save a playlist
public class Audio104969_PlaylistManager extends IntentService {
	
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Every failure and cancellation uses this one action, and EXTRA_STATUS tells them apart.
	 */
	public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.broadcast.ERROR";
	
	/**
	 * This field is static, so the playlist outlives the service instance, which IntentService
	 * stops once its queue drains. LOAD and EXPAND replace it; EXPAND and SAVE read it.
	 */
	private static Playlist cachedPlaylist = null;
	
	public static final String ACTION_LOAD = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS";
    
    public static final String STATUS_METADATA_NAME = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager";
    /**
     * The stored value is the PlaylistStatus constant's name().
     */
    private static final String METADATA_KEY_PLAYLIST_STATUS = "STATUS";
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * This flag is only ever set to true, so once CANCEL arrives, later LOAD or EXPAND jobs in the
	 * same service instance report a cancellation.
	 */
	private volatile boolean cancelRequested = false;
	private volatile Playlist.PlaylistExpander expander = null;
	
	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}
	
	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
	 * if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(STATUS_METADATA_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(METADATA_KEY_PLAYLIST_STATUS)) {
			return PlaylistStatus.valueOf(
				prefs.getString(METADATA_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name())
			);
		}
		
		return status;
		
	}
	
	/**
	 * These helpers report the last status written to preferences, which persist beyond this
	 * service instance and its process.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio104969_PlaylistManager() {
		// This name is given to the worker thread.
		super("Audio104969_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// attempt to cancel any in-progress LOAD, but leave a SAVE alone so the file is not corrupted
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// attempt to cancel any in-progress EXPAND
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs before the intent is queued, so a cancel takes effect while a long job is
			// still running. stopSelf() then ends the service, and IntentService's onDestroy
			// discards intents still waiting in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();			
			}
		}
		// The superclass queues every intent, CANCEL included; onHandleIntent treats CANCEL as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
				if (ACTION_LOAD.equals(action)) {
					writeStatus(PlaylistStatus.LOADING);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The default is 86,400,000 ms, one day.
					long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));
					if (filename == null || "".equals(filename)) {
						writeStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
					else {
						Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
						//if a cancel was initiated when loadPlaylist was running
						if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
							writeStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
						else {
							//if the user did not cancel and we managed to find and load the playlist
							if (playlist != null) {
								if (playlist != null) {
							        Intent broadcastIntent = new Intent();
							        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							        // The cache is filled before the broadcast, so receivers can
							        // read it through getCachedPlaylist(). The status stays FRESH
							        // as set by loadPlaylist.
							        cachedPlaylist = playlist;
							        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							        sendBroadcast(broadcastIntent);
								}
								return;
							}
							else {
						        Intent broadcastIntent = new Intent();
						        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // The status here comes from loadPlaylist, such as STALE,
						        // NOT_FOUND or ERROR_LOADING.
						        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						        sendBroadcast(broadcastIntent);
							}
						}
					}
				}
				else if (ACTION_EXPAND.equals(action)) {
					writeStatus(PlaylistStatus.EXPANDING);
					
					// EXPAND needs a playlist already in the cache, from an earlier LOAD or from
					// setCachedPlaylist.
					Playlist playlistToExpand = getCachedPlaylist();
					if (playlistToExpand == null) {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);					}
					else {
						String playlistId = playlistToExpand.id;
						// All four ids must name string-array resources, since each one is passed
						// to getStringArray.
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filenameForSave = intent.getStringExtra(EXTRA_FILENAME);
						// Saving requires the boolean extra, and an empty filename turns it off. A
						// missing filename still passes this test, and savePlaylist then reports
						// ERROR_SAVING.
						boolean saveAfterExpanding = !"".equals(filenameForSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						
						Playlist expandedPlaylist = null;
						//if a cancel was initiated, skip the expand
						if (cancelRequested) {
							writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistToExpand.id);
							return;
						}
						else if (playlistToExpand != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander is kept in a field so onStartCommand or onDestroy
								// can cancel it while expand() runs.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.settings = playlistToExpand.settings;
									expander.metadata = playlistToExpand.metadata;
									expander.options = playlistToExpand.options;
									expander.extras = playlistToExpand.extras;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
						
						//if a cancel was initiated when expander was running
						if (expander != null && expander.isCancelled()) {
							writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
						else {
							if (expandedPlaylist != null) {
								writeStatus(PlaylistStatus.EXPANDED);
								if (expandedPlaylist != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The expanded playlist replaces the cache before the
									// broadcast, and the optional save writes this same object.
									setCachedPlaylist(expandedPlaylist);
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
									sendBroadcast(broadcastIntent);
								}
								if (saveAfterExpanding) {
									savePlaylist(expandedPlaylist, filenameForSave);
								}
							}
							else {
								writeStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						}
					}
				}
				else if (ACTION_SAVE.equals(action)) {
					// SAVE writes whatever is in the cache. A null cache or an empty filename ends
					// in ERROR_SAVING.
					writeStatus(PlaylistStatus.SAVING);
					Playlist playlist = getCachedPlaylist();
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(playlist, filename);
				}
				else if (ACTION_CANCEL.equals(action)) {
					// cancelling is done in onStartCommand
				}
		}
	}
	
	/**
	 * The broadcast carries the current status field, so each caller runs writeStatus first to put
	 * the right status in EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit() writes synchronously, so the stored status is on disk before the next step runs.
	 */
	private void writeStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences playlistInfo = getSharedPreferences(STATUS_METADATA_NAME, Context.MODE_PRIVATE);
		if (playlistInfo != null) {
			SharedPreferences.Editor editor = playlistInfo.edit();
			if (editor != null) {
				editor.putString(METADATA_KEY_PLAYLIST_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				writeStatus(PlaylistStatus.SAVING);
				// This replaces the loader field. With status SAVING, onDestroy leaves it running.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						writeStatus(PlaylistStatus.SAVED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
					catch (IOException ex) {
						ex.printStackTrace();
						writeStatus(PlaylistStatus.ERROR_SAVING);					
						broadcastError(filename, null);
					}
				}
				}
			else {
				writeStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		//playlist was null and shouldn't be
		else {
			writeStatus(PlaylistStatus.ERROR_SAVING);					
			broadcastError(filename, null);
		}
		
		
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough, and null otherwise. The
	 * current time is taken before loading starts. Example: with the one-day default, a file
	 * stamped two hours earlier has an age of 7,200,000 ms and counts as FRESH, while a timestamp
	 * in the future gives a negative age and counts as STALE. A maximum age of zero or less turns
	 * off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				// FileNotFoundException is caught before the broader IOException, so a missing
				// file gives NOT_FOUND rather than ERROR_LOADING.
				loader.load(this, filename);
		//continue only if the load was neither cancelled nor failed
				if (!loader.isCancelled() && !loader.isFailed()) {
		//if maxAgeMilliseconds is not positive, don't check file age
					long fileAge = now - loader.timestamp;
					if (maxAgeMilliseconds <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliseconds) ) {
						//build our playlist object
						playlist = loader.createPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					}
					else {
						//the file was too old
						writeStatus(PlaylistStatus.STALE);
					}
				}
				else {
					// This branch tells a cancelled load apart from one that failed without
					// throwing.
					writeStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			}
		    catch (FileNotFoundException ex) {
		    	writeStatus(PlaylistStatus.NOT_FOUND);
		    }		    
			catch (IOException ex) {
				ex.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);					
			}
		}
		// Null covers the STALE, NOT_FOUND, cancelled and error cases.
		return playlist;
	}
}
