/*
 * Runs playlist load, expand and save requests one at a time on a background worker. Each step's
 * outcome is written both to a status field and to private shared preferences, and is reported
 * through broadcasts. A successful load or expansion is kept in a static field that package code
 * reads. Cancel requests skip the queue: onStartCommand handles them on arrival, flagging the
 * running loader or expander, and the worker code checks those flags once each step returns.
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

public class Audio104989_PlaylistManager extends IntentService {
	private static final String LOG_TAG = "Audio104989_PlaylistManager";
	private static final String CONFIG_PREFIX = "com.mivorio.dev547329.app554478.Audio104989.PlaylistManager";
	private static final String BROADCAST_PREFIX = CONFIG_PREFIX + ".broadcast.";
	private static final String ACTION_PREFIX = CONFIG_PREFIX + ".action.";
	/**
	 * This prefix lacks the Audio104989 segment that actions and broadcasts carry, so extra keys
	 * sit in their own namespace.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev547329.app554478.PlaylistManager.extra.";
	
	public static final String BROADCAST_ERROR_MSG = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * EXTRA_ERROR_FILENAME and EXTRA_FILENAME build the same string, as do the two playlist-id
	 * keys, so a receiver can read either name with the same key.
	 */
	public static final String EXTRA_ERROR_STATUS_NAME = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_ERROR_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_ERROR_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * The shared preferences file is named after the config prefix.
	 */
	private static final String PREF_FILE = CONFIG_PREFIX;
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * broadcastError reads this field, so setStatus must run before broadcastError for the
	 * broadcast to carry the new status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander are kept in fields so onStartCommand and onDestroy can reach the
	 * work that onHandleIntent is running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Nothing in this class clears this flag, so once a cancel arrives it stays set for this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Load and expand replace this only when they produce a playlist. Save reads it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio104989_PlaylistManager() {
		super(LOG_TAG);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Otherwise the stored enum name is mapped
	 * back through valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if( pref != null ) {
	        if( pref.contains(PREF_STATUS) ) {
				status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Updates the current playlist.
	 * @param pl Playlist object.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here. isSaving counts it too, because an expansion can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		// Cancel is handled here, on the main thread, because onHandleIntent only takes queued
		// intents one at a time. A cancel queued behind a long load would arrive after that load
		// had already finished.
		if( intent != null && (action = intent.getAction()) != null ) {
			if( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if( playlistLoader != null ) {
					// Abort any running load.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if( playlistExpander != null ) {
					// Stop any running expansion.
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// that is still running or pending.
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed on to the queue. A queued cancel does
		// nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so static readers such as getStatus see the new value
		// before any broadcast that follows.
		SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if( pref != null ) {
			SharedPreferences.Editor editor = pref.edit();
			if( editor != null ) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle their
	 * absence.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR_MSG);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_STATUS_NAME, status.name());
		if( fileName != null ) {
			intent.putExtra(EXTRA_ERROR_FILENAME, fileName);
		}
		if( playlistId != null ) {
			intent.putExtra(EXTRA_ERROR_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so its file write can finish. The expander is
		// still cancelled below.
		if( status != PlaylistStatus.SAVING ) {
			// Always let the files finish writing to disk.
			if( playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()) ) {
				// Stop any loads that are running.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if( playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()) ) {
			// Stop any running expansion.
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the load succeeded and the data is fresh enough. The status is
	 * set for every outcome.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if( playlistLoader != null ) {
			try {
				// The time is taken before loading starts, so load time does not count toward the
				// data's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long ageMilliSecs = now - playlistLoader.timestamp;
					// A maxAge of zero or less disables the age check. For example, with a one-day
					// limit of 86400000 and data saved two hours ago, the age is 7200000, which
					// gives FRESH. A timestamp in the future gives a negative age and so STALE,
					// which returns null.
					if( maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs) ) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					// Loading has been cancelled or has failed.
					setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				playlist = null;
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
			playlist = null;
		}
		return playlist;
	}
	
	/**
	 * Succeeds only with a playlist and a non-empty file name. Any other input, or an IOException,
	 * leads to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if( playlist != null && fileName != null && !"".equals(fileName) ) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so onDestroy sees the saving loader alongside the
			// SAVING status.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if( playlistLoader == null ) {
				return;
			}
			boolean errorOccurred = false;
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				errorOccurred = true;
			}
			
			if( !errorOccurred ) {
				// Notify the client that the playlist has been saved.
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(intent);
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The platform may redeliver a null intent. There is nothing to act on in that case.
		if( intent == null ) {
			return;
		}
		final String action = intent.getAction();
		if( ACTION_LOAD.equals(action) ) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// If no maximum age is given, a one-day limit applies.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // by default one day in milliseconds
			if( fileName != null && !"".equals(fileName) ) {
				Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
				// Cancellation takes priority over any result. An expander left over from an
				// earlier cancelled expansion also sends the request down this path.
				if( cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if( playlist != null ) {
					if( playlist != null ) {
						Intent msgIntent = new Intent();
						msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						msgIntent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(msgIntent);
					}
				} else {
					Intent msgIntent = new Intent();
					msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers why nothing was loaded, for example STALE,
					// NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING.
					msgIntent.putExtra(EXTRA_ERROR_STATUS_NAME, status.name());
					msgIntent.putExtra(EXTRA_ERROR_FILENAME, fileName);
					sendBroadcast(msgIntent);
				}
			} else {
				// Error.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
		} else if( ACTION_EXPAND.equals(action) ) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist left by an earlier load or expansion.
			Playlist inputPlaylist = currentPlaylist;
			if( inputPlaylist == null ) {
				// Nothing to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = inputPlaylist.id;
			Playlist playlist = null;
			// Each resource id defaults to 0, which names no resource, so callers must supply all
			// four arrays.
			final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes the empty check. With the save flag set, savePlaylist then
			// rejects it, giving ERROR_SAVING after the expanded broadcast.
			boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if( !cancelled ) {
				if( inputPlaylist != null ) {
					Resources resources = getResources();
					if( resources != null ) {
						// Expand the files into a full playlist.
						playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
						if( playlistExpander != null ) {
							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist keeps the source playlist's settings,
							// metadata, options and extras. Only the tracks come from the resource
							// arrays.
							playlistExpander.settings = inputPlaylist.settings;
							playlistExpander.metadata = inputPlaylist.metadata;
							playlistExpander.options = inputPlaylist.options;
							playlistExpander.extras = inputPlaylist.extras;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			} else {
				// Expansion has been cancelled.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// The expander may be cancelled from onStartCommand while expand runs. That is checked
			// here, after it returns.
			if( playlistExpander != null && playlistExpander.isCancelled() ) {
				// Expansion has been cancelled.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if( playlist != null ) {
				setStatus(PlaylistStatus.EXPANDED);

				if( playlist != null ) {
					Intent msgIntent = new Intent();
					msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast goes
					// out, so receivers that call getCurrentPlaylist see it.
					currentPlaylist = playlist;
					msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					sendBroadcast(msgIntent);
				}
				// Possibly save the playlist to file.
				if( saveAfterExpanding ) {
					// The save runs after the expanded broadcast, so receivers get
					// PLAYLIST_EXPANDED before any saved or error message.
					savePlaylist(playlist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if( ACTION_SAVE.equals(action) ) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current. With none loaded, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if( ACTION_CANCEL.equals(action) ) {
			// Cancellation is handled in onStartCommand.
		}
	}
}
