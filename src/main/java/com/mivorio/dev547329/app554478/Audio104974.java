/*
 * Keeps this screen's list in step with its manager service: onCreate asks for a load, a
 * not-loaded broadcast leads to expansion from resource arrays, and onStop saves. The manager's
 * static current playlist carries the list both ways. Track info uses legacy managed dialogs.
 * Choosing the menu entry sets pendingItem and shows the progress dialog, and that dialog's
 * preparation starts a loader held in infoLoader. Each ending clears the loader and the pending
 * item, then swaps the progress dialog for the info dialog filled from the trackInfo fields, or
 * for a toast. lastBadUri stops repeat fetches of a live stream that failed.
 */
package com.mivorio.dev547329.app554478;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * The Audio Library screen: its playlist, loaded or expanded through Audio104974_PlaylistManager,
 * and track info from a row's context menu through its helpers ItemLoadCallback (live stream),
 * ItemInfoCallback (tags), ItemPrepareTask (title and description only) and TrackInfoErrorTask
 * (the error toast). It has no player: a row tap does nothing.
 */
public class Audio104974 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener
{
	/**
	 * Load, expand and save all name this file, so they read and write the same list.
	 */
	private static final String PLAYLIST_FILENAME = "Audio104974_playlist.json";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day: a saved list older than this is expanded
	 * again.
	 */
	final static long DAY_MS = 24L * 60 * 60 * 1000;

	/** The context menu's group id is the action; its item id is the row. */
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;

	/**
	 * Managed dialog ids: 2 is the track info dialog and 3 the progress dialog shown during a
	 * lookup. Both are package-visible.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GET_TRACK_INFO = 3;

	protected RecyclerView recyclerView;
	private Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Bound to the thread that creates the activity. The lookup endings post their dialog changes
	 * through it.
	 */
	private final Handler handler = new Handler();
	private static MivorioActivity.ActivityParentChecker parentChecker = new MivorioActivity.ActivityParentChecker();

	/**
	 * Written by setTrackInfo and the helpers before the info dialog shows, and read in
	 * onPrepareDialog. An empty value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The scroll the info dialog restores when its description shows; it is 0 after every lookup
	 * ending.
	 */
	int trackInfoScrollY;

	// Set while the track info dialog is showing, cleared when dismissed
	boolean showingTrackInfo;

	/**
	 * Inflated once in onCreateDialog and null until the info dialog is first built.
	 */
	View trackInfoView;

	// The live stream whose status page failed last; it is not fetched again
	volatile String lastBadUri;

	/**
	 * Set before the progress dialog shows, and cleared by each ending, by the progress dialog's
	 * cancel and by onDestroy.
	 */
	AudioItem pendingItem;
	/**
	 * The running loader, if any. The progress dialog's cancel and onDestroy cancel it.
	 */
	InfoLoader infoLoader;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio104974_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// While the playlist manager is still loading, no second load is started; the result
		// arrives through PlaylistManagerReceiver.
		if (!Audio104974_PlaylistManager.isLoading(this))
			loadPlaylist(DAY_MS);
	} // onCreate()

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (playlistReceiver == null)
		{
			// The Audio104974 prefix in each action keeps another screen's manager broadcasts out
			// of this receiver.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			registerAppReceiver(playlistReceiver, filter);
		}
	} // onStart()

	@Override
	protected void onStop()
	{
		super.onStop();
		// Skipped while a save is already running.
		if ((playlist != null) && !Audio104974_PlaylistManager.isSaving(this))
			savePlaylist();
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	} // onStop()

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The loader is asked to stop, so a late result does not try to show a dialog for this
		// activity.
		if (infoLoader != null)
		{
			infoLoader.cancel(true);
			infoLoader = null;
		}
		pendingItem = null;
	} // onDestroy()

	private void loadPlaylist(long i_maxAgeMs)
	{
		// The result returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; onCreate passes DAY_MS as
		// the age limit.
		final Intent loadIntent = new Intent("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.action.LOAD", null, this, Audio104974_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS", i_maxAgeMs);
		startService(loadIntent);
	}

	/**
	 * The manager expands the list it is handed, an empty one with this screen's key, from the four
	 * resource arrays, and saves it.
	 */
	private void expandPlaylist()
	{
		// Built with the application context. The staged expander, not the intent, carries the
		// key, expand mode and parent class.
		final Intent expandIntent = new Intent("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio104974_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.internalKey = "Audio104974/playlist_554478_547329_104974";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.parentClass = getClass().getName();
		// Staged before startService, so the list is already in place when the manager takes the
		// intent.
		Audio104974_PlaylistManager.setCurrentPlaylist(expander.create());

		expandIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID", R.array.Audio104974_track_files);
		expandIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio104974_track_titles);
		expandIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio104974_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio104974_track_types);
		expandIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
	}

	private void savePlaylist()
	{
		final Intent saveIntent = new Intent("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.action.SAVE", null, this, Audio104974_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Staged as the manager's current playlist before the SAVE intent is sent.
		Audio104974_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/** The adapter is created once; later calls only swap its playlist. */
	private void refreshList()
	{
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, null, this, playlist, R.layout.audio_list_row_audio104969));
		else
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		// A position outside the list or a null item adds no entry, so the menu offers no track
		// info choice.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				// Example: the row at position 4 gives group 6 and item id 4, and
				// onContextItemSelected reads 4 back as the playlist index.
				contextMenu.add(CONTEXT_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist position; -1 marks an entry this activity did not add.
		final int index = item.getItemId();
		if ((index == -1) || (item.getGroupId() != CONTEXT_GROUP_TRACK_INFO))
			return super.onContextItemSelected(item);
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				// pendingItem must be set before showDialog, because onPrepareDialog reads it to
				// start the lookup.
				pendingItem = audioItem;
				showDialog(DIALOG_GET_TRACK_INFO);
			}
		}
		// True even when no playlist or item was found, so the selection counts as handled and
		// nothing shows.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The view is kept in a field so onPrepareDialog can fill it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear showingTrackInfo, and onPrepareDialog fills
							// the view only while that flag is set.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the running lookup, forgets the
						// pending item and removes the dialog, so the next request builds a new one.
						if (infoLoader != null)
						{
							infoLoader.cancel(true);
							infoLoader = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	} // onCreateDialog(int)

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// The fields are copied only after a lookup ending has set showingTrackInfo and the
			// view has been built.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				// Each view lookup is null-checked, so if an id is absent from the layout the
				// other sections still fill.
				if (text != null)
					text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				// The scroll is restored only when the description section shows; otherwise the
				// dialog keeps whatever scroll it had.
				if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription))
				{
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Posted so it runs after the dialog's layout pass has measured
								// the content.
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO)
		{
			// Copied to a final local so the anonymous callback below keeps this item after
			// pendingItem is cleared.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream whose last fetch failed is not fetched again; the dialog opens
					// with the title and description only.
					if (isNewUri(item.uri))
					{
						pendingItem = item;
						final ItemLoadCallback listener = new ItemLoadCallback(this, item);
						final HttpInfoTask loader = new HttpInfoTask(new InfoLoader.Callback()
						{
							@Override
							public void onResult(String html, ItemResult result)
							{
								// ItemResult.none() is one shared empty result compared by
								// identity. Any other result counts as a successful status read.
								if (result != ItemResult.none())
								{
									// ItemLoadCallback passes the result on with the item it was
									// built with.
									listener.onTrackSelected(result);
									return;
								}
								// An unreadable (-1) or unparsable (-3) page: the stream's uri is
								// kept in lastBadUri, and the progress dialog ends with a toast.
								listener.onError(item.uri, (html == null) ? -1 : -3);
								// Both are cleared before the error task is posted, so nothing is
								// pending when the toast appears.
								infoLoader = null;
								pendingItem = null;
								handler.post(new TrackInfoErrorTask(Audio104974.this));
							}
						});
						// Stored before execute so that the progress dialog's cancel and onDestroy
						// can reach the running fetch.
						infoLoader = loader;
						loader.execute(new String[]{ item.uri });
					}
					else
						handler.post(new ItemPrepareTask(this, item));
				}
				else
				{
					pendingItem = item;
					// Assets and remote items share ItemInfoCallback, which ends the lookup with
					// the tags read or with null.
					final TrackInfoListener listener = new ItemInfoCallback(this, item);
					if (item.isAsset())
					{
						final AssetInfoTask loader = new AssetInfoTask(listener);
						// Stored before openFd so the catch can clear it if the asset cannot be
						// opened.
						infoLoader = loader;
						try
						{
							String filename = item.uri;
							// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
							// Asset paths are relative to the playlist's asset folder when one is
							// set.
							if ((folder != null) && !"".equals(folder))
								filename = folder + "/" + filename;
							// The descriptor carries the track's start offset and length for
							// AssetInfoTask, which closes it after reading. A missing or
							// compressed asset throws, and the catch handles it.
							loader.execute(new AssetFileDescriptor[]{ getAssets().openFd(filename) });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the dialog still opens with the title
							// and description. The call is posted so it runs after this prepare
							// call returns.
							e.printStackTrace();
							infoLoader = null;
							pendingItem = null;
							handler.post(new ItemPrepareTask(this, item));
						}
					}
					else
					{
						final RemoteCacheTask loader = new RemoteCacheTask(listener);
						infoLoader = loader;
						// Remote items pass the uri unchanged to RemoteCacheTask.
						loader.execute(new String[]{ item.uri });
					}
				}
			}
			else
			{
				// With nothing to look up, the progress dialog is removed, with a toast, after
				// this prepare call returns.
				handler.post(new TrackInfoErrorTask(this));
			}
		}
	} // onPrepareDialog(int, Dialog)

	/**
	 * Shows a section of the info dialog, its heading, line and text, when its text is not empty,
	 * and hides it otherwise. Returns whether it shows.
	 */
	private boolean showSection(int headingId, int lineId, int textId, String value)
	{
		// A null or empty value hides heading, line and text together.
		final boolean show = (value != null) && (value.length() > 0);
		final int visibility = show ? View.VISIBLE : View.GONE;
		View view = trackInfoView.findViewById(headingId);
		if (view != null)
			view.setVisibility(visibility);
		view = trackInfoView.findViewById(lineId);
		if (view != null)
			view.setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		if (text != null)
		{
			// Text is set only when the section shows, so a hidden section keeps its earlier text,
			// unseen.
			if (show)
				text.setText(value);
			text.setVisibility(visibility);
		}
		// onPrepareDialog uses this result to decide whether to restore the scroll.
		return show;
	}

	/**
	 * Returns false for a null uri and for the uri whose last info fetch failed; true otherwise.
	 */
	private boolean isNewUri(String uri)
	{
		// Example: while lastBadUri is null every non-null uri counts as new; after a failure on
		// uri U, only U returns false.
		return (uri != null) && !uri.equals(lastBadUri);
	}

	/**
	 * Fills the fields the track info dialog shows from a live stream's status: the title gets the
	 * stream's song title after a blank line, and the shoutcast text lists server status,
	 * listeners and bitrate on separate lines. A null or empty result keeps only the item's title
	 * and description.
	 */
	private void setTrackInfo(final AudioItem item, final ItemResult result)
	{
		// These defaults cover a null or empty result: the plain item title and no shoutcast text,
		// which hides that section.
		String title = item.title, shoutcast = "";
		// The empty result is compared by reference.
		if ((result != null) && (result != ItemResult.none()))
		{
			final String newline = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0)
				title = item.title + newline + newline + result.getSongTitle();
			// Five lines: online or offline status, current with unique listeners, peak, maximum
			// and bitrate. The int arguments are autoboxed for formatting.
			shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
				getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
				getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
				getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
				getString(R.string.metadata_bitrate, result.bitrate);
		}
		trackInfoTitle = title;
		// Stream status carries no tags, so for a live stream these three sections always hide.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = shoutcast;
		trackInfoDescription = item.description;
	} // setTrackInfo()

	/**
	 * A live stream's status, from ItemLoadCallback. The loader and pending item are cleared at
	 * once; the dialog work is posted to the handler created with the activity, so it runs on that
	 * thread.
	 */
	static void showTrackInfo(final Audio104974 audio, final AudioItem item, final ItemResult result)
	{
		audio.infoLoader = null;
		audio.pendingItem = null;
		audio.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The progress dialog is removed before the info dialog is filled and shown.
				// Scrolling starts at the top for a new item.
				audio.removeDialog(DIALOG_GET_TRACK_INFO);
				// setTrackInfo runs before showDialog, because onPrepareDialog copies the fields
				// it writes.
				audio.setTrackInfo(item, result);
				audio.trackInfoScrollY = 0;
				audio.showingTrackInfo = true;
				audio.showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	/** The lookup has ended: there is no running loader to cancel. */
	static void clearInfoLoader(final Audio104974 audio)
	{
		audio.infoLoader = null;
	}

	/** A new item's info opens at the top. */
	static void resetTrackInfoScroll(final Audio104974 audio)
	{
		audio.trackInfoScrollY = 0;
	}

	/** The item's info is shown: nothing is pending any more. */
	static void clearPendingItem(final Audio104974 audio)
	{
		audio.pendingItem = null;
	}

	@Override
	protected void onToolbarSwatchReady(int i_mainBackColor, int i_titleTextColor)
	{
		// Nothing to colour: the screen has no player controls.
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio104974_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
				|| "com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The list is taken from the manager's static current playlist, not from the
				// intent. A null one leaves the screen unchanged.
				final Playlist newPlaylist = Audio104974_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					refreshList();
				}
			}
			else if ("com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When nothing could be loaded, the list is expanded from the resource arrays
				// instead.
				expandPlaylist();
			}
		} // onReceive(Context, Intent)
	} // class PlaylistManagerReceiver
}
