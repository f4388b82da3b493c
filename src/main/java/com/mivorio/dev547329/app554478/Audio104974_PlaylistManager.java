/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Progress is kept in the status field and also committed
 * to private SharedPreferences, so other components can read it through the static getStatus
 * helpers. The playlist produced by a load or an expansion is kept in a static field; EXPAND and
 * SAVE both work on that field, so a LOAD must come first. A CANCEL request is acted on at once in
 * onStartCommand by flagging the active loader and expander, which the worker checks once loading
 * or expanding returns.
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

public class Audio104974_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; the same field holds the loader for both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio104974_PlaylistManager() {
		super("Audio104974_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored constant name
	 * back to the enum.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager",
                Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains("STATUS")) {
			res = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return res;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both report true during
	 * an expansion.
	 */
	static boolean isLoading(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit writes synchronously before returning, so a getStatus call made right after this sees
	 * the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager",
                Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker, so cancelling here takes effect during a running job.
			if("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
                if (loader != null) {
                    // The loader state is set directly; loadPlaylist checks isCancelled after load
                    // returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super and later reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME");

                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);

				Playlist playlist = null;
				
				// A null or empty filename fails straight away with ERROR_LOADING; an empty name
				// is still put in the error broadcast, a null one is not.
				if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Any of the three cancellation sources wins over the load result; the expander
				// may be left over from an earlier EXPAND in this service instance.
				if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if(playlist != null) {
						if(playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before sending, so receivers can fetch it
							// with getCurrentPlaylist; the status stays FRESH from loadPlaylist.
							setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// CANCELLED_LOADING replaces whatever status loadPlaylist left.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist unexpanded = getCurrentPlaylist();
				Playlist playlist = null;
				if (unexpanded != null) {
					final String sourceId = unexpanded.id;
					// Resource ids default to 0, and Resources.getStringArray throws for an id
					// that does not exist, so callers must supply all four.
					final int fileTemplatesResId = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID",
							0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
                    final String expandedPlaylistFile = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a non-empty name; a null name passes this check
					// but savePlaylist then ends with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(expandedPlaylistFile) && intent.getBooleanExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					} else if (unexpanded != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									unexpanded.id,
									unexpanded.name);

							if (expander != null) {
								final String[] fileTemplates = resources
										.getStringArray(fileTemplatesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// These are shared by reference with the source playlist.
								expander.settings = unexpanded.settings;
								expander.metadata = unexpanded.metadata;
								expander.options = unexpanded.options;
								expander.extras = unexpanded.extras;


								playlist = expander.expand(fileTemplates, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so a playlist built after a cancel is never
					// reported as expanded.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);						
						if(playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// Saving runs after the broadcast, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, expandedPlaylistFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME");

				// With no loaded playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

    /**
     * Returns null on any failure, leaving the reason in status: CANCELLED_LOADING, ERROR_LOADING,
     * STALE or NOT_FOUND.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not add to the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // For example, with the one-day default and a stored timestamp 90,000,000 ms
                // before now, the age exceeds 86,400,000 and the result is STALE; a timestamp in
                // the future gives a negative age, which is also STALE, and a max age of zero or
                // less turns the check off.
                final long ageMillis = now - loader.timestamp;
                if (maxAgeMillis > 0L &&
                        (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks its own inputs, so every caller gets either PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a CANCEL during saving flags this save loader instead
            // of an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (final IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The current status name is included so receivers can tell which step failed and why.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING; the expander is cancelled whenever
		// it is pending or running.
		if(status != PlaylistStatus.SAVING ) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
}
