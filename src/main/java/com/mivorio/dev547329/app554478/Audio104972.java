/*
 * Keeps this screen's playlist in step with its manager service and shows a chosen track's info
 * through two managed dialogs. onCreate asks for a load, a not-loaded broadcast leads to expansion
 * from resource arrays, and onStop saves; the manager's static current playlist carries the list
 * both ways. A track info request sets pendingItem and shows the progress dialog, and that
 * dialog's onPrepareDialog starts the loader held in infoTask. Each ending replaces the progress
 * dialog, either with the info dialog filled from the trackInfo fields or with a toast. lastBadUri
 * stops a failed live stream from being fetched again.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Screen that lists the playlist tracks and shows a track's info from its row's context menu. The
 * playlist is loaded, expanded and saved by Audio104972_PlaylistManager; the track info is looked
 * up through HttpInfoTask, AssetInfoTask and RemoteCacheTask with the nested helpers
 * StatusCallback, TrackInfoCallback, ShowInfoTask and ToastTask. The screen plays nothing: its
 * player controls stay in their stub.
 */
public class Audio104972 extends MivorioActivity
                implements PlaylistAdapter.ContextMenuListener {

    ///////////////////////////////////////////////////////////////////////////
    // Member variables

    private Playlist playlist;

    /**
     * Static, so every instance of this screen shares one checker. isParentReachable is its only
     * user here.
     */
    private static MivorioActivity.ActivityParentChecker parentChecker =
						new MivorioActivity.ActivityParentChecker();

    /**
     * Ids of the legacy managed dialogs. onCreateDialog builds each one once, and onPrepareDialog
     * refills it every time it is shown, until removeDialog drops it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * A no-argument Handler binds to the thread that creates the activity, so every posted dialog
     * change runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rows come from the playlist through a PlaylistAdapter, which refreshPlaylistView sets when
     * the first playlist arrives.
     */
    private RecyclerView recyclerView;

    /**
     * Non-null only between onStart and onStop; onStop sets it back to null after unregistering
     * it.
     */
    private PlaylistManagerReceiver playlistReceiver;

    ///////////////////////////////////////////////////////////////////////////
    // Parent classes

    @Override
    public String[] getParentClassNamesArray() {
	return getResources().getStringArray(
	    R.array.activity_000_classes
	);
    }

    @Override
    protected boolean isParentReachable() {
	return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
	return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
	return getString(R.string.Audio104972_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
	return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
	return true;
    }

    @Override
    protected boolean isDetailActivity() {
	return false;
    }

    @Override
    protected void setContentView() {
	setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
	// No player controls to colour.
    }

    ///////////////////////////////////////////////////////////////////////////
    // Activity lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setToolbarTitle(R.string.Audio104972_activity_title);

	// Playlist recyclerview
	recyclerView =
	    (RecyclerView)findViewById(R.id.recycler);
	// A fixed size tells RecyclerView that row changes do not resize the list view itself, which
	// lets it skip some relayouts.
	recyclerView.setHasFixedSize(true);
	recyclerView.setLayoutManager(new LinearLayoutManager(this));

	// The list is loaded from file with a 24 hour maximum age, unless the manager is still
	// loading or expanding it for an earlier instance; the rows come with its broadcast.
	if (!Audio104972_PlaylistManager.isLoadingOrExpanding(this)) {
	    loadPlaylist(86400000L);
	}
    }

    @Override
    protected void onStart() {
	super.onStart();

	// The null check keeps a second onStart from registering a second receiver.
	if (playlistReceiver == null) {
	    IntentFilter filter = new IntentFilter();
	    // The three outcomes the manager broadcasts: loaded, not loaded and expanded.
	    // PlaylistManagerReceiver handles each of them.
	    filter.addAction("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    filter.addAction("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    filter.addAction("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    playlistReceiver = new PlaylistManagerReceiver();
	    registerAppReceiver(playlistReceiver, filter);
	}
    }

    @Override
    protected void onStop() {
	super.onStop();

	// The list is written back unless the manager is saving or expanding it.
	if (playlist != null &&
	    !Audio104972_PlaylistManager.isSavingOrExpanding(this)) {
	    savePlaylist();
	}

	if (playlistReceiver != null) {
	    // Cleared so that the next onStart registers a fresh receiver.
	    unregisterReceiver(playlistReceiver);
	    playlistReceiver = null;
	}
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();

	// The lookup task and pending item are dropped on destroy.
	if (infoTask != null) {
	    infoTask.cancel(true);
	    infoTask = null;
	}
	pendingItem = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Menus

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
	// A position outside the list or a null item adds no entry, so the menu then offers no track
	// info choice.
	if (playlist != null && playlist.isValidIndex(position)) {
	    AudioItem audioItem = playlist.getItem(position);

	    if (audioItem != null) {
		menu.setHeaderTitle(audioItem.title);
		// The action is the group id and the track position the item id. Group 6 is track info;
		// onContextItemSelected decodes the same numbers.
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	    }
	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
	// Entries from other groups did not come from this screen and go to the base activity
	// unchanged.
	if (item.getGroupId() != 6) {
	    return super.onContextItemSelected(item);
	}

	// Track info
	if (playlist != null) {
	    // The item id is the row position that onCreateItemContextMenu stored. A null item leaves
	    // nothing pending and shows no dialog.
	    AudioItem audioItem = playlist.getItem(item.getItemId());

	    if (audioItem != null) {
		pendingItem = audioItem;
		// Showing this dialog leads to onPrepareDialog, which starts the actual lookup for
		// pendingItem.
		showDialog(DIALOG_GETTING_TRACK_INFO);
	    }
	}
	// True is returned even when nothing was shown, so the selection always counts as handled
	// here.
	return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
	switch (id) {
	case DIALOG_TRACK_INFO:
		// Kept in a field because onPrepareDialog fills this same view each time the reused dialog
		// is shown.
		trackInfoView =
		    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

		return new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
						int clickedButton) {
				// OK and cancel both clear showingTrackInfo, and onPrepareDialog fills the view
				// only while that flag is true.
				showingTrackInfo = false;
			    }
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog) {
				showingTrackInfo = false;
			    }
			})
			.create();
	case DIALOG_GETTING_TRACK_INFO:
	    ProgressDialog progressDialog = new ProgressDialog(this);
	    progressDialog.setMessage(getString(R.string.getting_track_info));
	    progressDialog.setIndeterminate(true);
	    progressDialog.setOnCancelListener(
		new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
			// Cancelling abandons a running lookup and drops the dialog so it is rebuilt next
			// time.
			if (infoTask != null) {
			    infoTask.cancel(true);
			    infoTask = null;
			    pendingItem = null;
			    removeDialog(DIALOG_GETTING_TRACK_INFO);
			}
		    }
		});
	    return progressDialog;
	 default:

	    return super.onCreateDialog(id);
	}
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);

	if (id == DIALOG_TRACK_INFO) {
	    // trackInfoView stays null until onCreateDialog has built the track info dialog for the
	    // first time.
	    if (showingTrackInfo && trackInfoView != null) {
		// The title falls back to track_has_no_title; each other section is hidden, heading and
		// divider included, when its value is null or empty.
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
		    (trackInfoTitle == null || trackInfoTitle.length() <= 0)
			? getString(R.string.track_has_no_title) : trackInfoTitle);
		showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
				     trackInfoShoutcast);
		showTrackInfoSection(R.id.description_heading, R.id.description_line,
				     R.id.description_text, trackInfoDescription);

		final ScrollView scroll = (ScrollView)
		    trackInfoView.findViewById(R.id.scrollview);
		// Posted so the scroll runs after the dialog content has been laid out.
		scroll.post(new Runnable() {
		    @Override
		    public void run() {
			// Every lookup ending sets trackInfoScrollY to 0, so a newly chosen item opens at the
			// top.
			scroll.scrollTo(0, trackInfoScrollY);
		    }
		});
	    }
	} else if (id == DIALOG_GETTING_TRACK_INFO) {
	    // Copied into a final local so the listeners below keep the item even after pendingItem is
	    // cleared.
	    final AudioItem getInfoItem = pendingItem;

	    if (getInfoItem != null) {
		// For live streams, the status page is fetched only when the URI differs from
		// lastBadUri. Otherwise the dialog opens at once with the title and description.
		if (getInfoItem.type.isLiveStream()) {
		    // isNewLastBad is also false for a null uri, so a live item without a uri goes
		    // straight to title and description.
		    if (isNewLastBad(getInfoItem.uri)) {
			// Built with getInfoItem, so the result is shown for the item that started the fetch
			// even if pendingItem changes later.
			final StatusCallback statusListener = new StatusCallback(this, getInfoItem);
			HttpInfoTask metadataTask = new HttpInfoTask(
				new InfoLoader.Callback() {
			    @Override
			    public void onResult(String html, ItemResult result) {
				// ItemResult.none() is one shared empty result compared by identity. Any other
				// result, even one with empty fields, counts as a success.
				if (result != ItemResult.none()) {
				    // Success goes through handleItemResult, which clears infoTask and pendingItem
				    // and posts the dialog swap.
				    statusListener.onTrackSelected(result);
				    return;
				}
				// A page that could not be read (-1) or parsed (-3): the stream's URI is kept in
				// lastBadUri, so it is not fetched again, and the progress dialog ends with a toast.
				statusListener.onError(getInfoItem.uri, (html == null) ? -1 : -3);
				infoTask = null;
				pendingItem = null;
				// Posted rather than run, so the progress dialog is removed on the handler's
				// thread.
				handler.post(new ToastTask(Audio104972.this));
			    }
			});
			// Stored before execute so that the progress dialog's cancel and onDestroy can reach
			// the running fetch.
			infoTask = metadataTask;
			metadataTask.execute(new String[]{getInfoItem.uri});
			// The progress dialog stays up until the callback posts one of its endings.
			return;
		    }
		    // A uri equal to lastBadUri is not fetched. Posting delays the dialog swap until this
		    // prepare call has returned.
		    handler.post(new ShowInfoTask(this, getInfoItem));
		    return;
		}

		// Assets and remote items both end in TrackInfoCallback, with tags or with null.
		TrackInfoListener tagListener =
			new TrackInfoCallback(this, getInfoItem);

		if (getInfoItem.isAsset()) {
		    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
		    // Set before openFd so the catch below has a reference to clear if the asset cannot be
		    // opened.
		    infoTask = assetTask;
		    try {
			String uri = getInfoItem.uri;
			// With no playlist, Playlist.DEFAULT_FOLDER is used. A null or empty folder leaves the
			// uri as the whole asset path.
			String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
			// Asset paths are relative to the playlist folder when one is set. For example, folder
			// "audio" and uri "a.mp3" give "audio/a.mp3".
			String path = (folder != null && !"".equals(folder))
				? folder + "/" + uri : uri;
			// openFd throws an IOException for a missing asset and for a compressed one.
			// AssetInfoTask closes the descriptor once it has read the tags.
			assetTask.execute(new AssetFileDescriptor[]{
				getAssets().openFd(path)});
			return;
		    } catch (IOException e) {
			// If the asset cannot be opened, the progress dialog is replaced through the
			// handler by the info dialog with the title and description.
			e.printStackTrace();
			infoTask = null;
			pendingItem = null;
			handler.post(new ShowInfoTask(this, getInfoItem));
			return;
		    }
		}

		// Items that are neither live nor assets are read through RemoteCacheTask.
		RemoteCacheTask remoteTask = new RemoteCacheTask(tagListener);
		infoTask = remoteTask;
		// Remote items pass the uri unchanged, and TrackInfoCallback ends the lookup when
		// RemoteCacheTask reports.
		remoteTask.execute(new String[]{getInfoItem.uri});
	    } else {
		// No pending item, for example after a cancel, just removes the progress dialog and
		// reports the error.
		handler.post(new ToastTask(this));
	    }
	}
    }

    private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
	// A null or empty value hides heading, line and text together; any non-empty value shows all
	// three.
	int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;

	trackInfoView.findViewById(headingId).setVisibility(visibility);
	trackInfoView.findViewById(lineId).setVisibility(visibility);
	TextView text = (TextView) trackInfoView.findViewById(textId);
	// The text is set even when the section is hidden, and a null value leaves the TextView empty.
	text.setText(value);
	text.setVisibility(visibility);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Playlist input/output

    private void expandPlaylist() {
	// The action and the component both name the manager service. The extras name the four
	// resource arrays and the file to write.
	final Intent intent =
	    new Intent("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.action.EXPAND",
		    null, getApplicationContext(),
		    Audio104972_PlaylistManager.class);

	// Basic playlist information, staged in the manager before the intent is sent. The intent
	// itself only carries resource ids and the file name.
	Playlist.PlaylistExpander expander =
	    new Playlist.PlaylistExpander(this);
	expander.internalKey =
	    "Audio104972/playlist_554478_547329_104972";
	expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	expander.parentClass = getClass().getName();
	// Every later expand or save replaces this staged list with its own.
	Audio104972_PlaylistManager.setCurrentPlaylist(expander.create());

	intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio104972_track_files);
	intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio104972_track_titles);
	intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio104972_track_descriptions);
	intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio104972_track_types);
	intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME",
			"Audio104972_playlist.json");

	// Save after expanding
	intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

	// The expanded list comes back as PLAYLIST_EXPANDED, and the receiver then reads the manager's
	// current playlist.
	startService(intent);
    }

    /**
     * onCreate passes 86,400,000 ms as the age limit, which reaches the manager as the
     * MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
	final Intent intent =
	    new Intent("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.action.LOAD",
		    null, this,
		    Audio104972_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME",
			"Audio104972_playlist.json");
	intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillisecs);
	// The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled by
	// PlaylistManagerReceiver.
	startService(intent);
    }

    /**
     * Called only from onStop, and only when a playlist has been received.
     */
    private void savePlaylist() {
	final Intent intent =
	    new Intent("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.action.SAVE",
		    null, this, Audio104972_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME",
			"Audio104972_playlist.json");
	// The playlist is staged before the SAVE intent reaches the manager.
	Audio104972_PlaylistManager.setCurrentPlaylist(playlist);
	startService(intent);
    }

    /**
     * An inner, non-static class, so it can assign this activity's playlist and call its private
     * methods.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();

	    // Loaded and expanded are handled alike: the list is read from the manager's static
	    // current playlist, not from the intent.
	    if ("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.broadcast.PLAYLIST_LOADED"
			.equals(action) ||
		"com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			.equals(action)) {
		Playlist loadedList =
		    Audio104972_PlaylistManager.getCurrentPlaylist();

		// A null current playlist leaves the screen and its rows as they were.
		if (loadedList != null) {
		    playlist = loadedList;
		    refreshPlaylistView();
		}
	    } else if ("com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			.equals(action)) {
		// If nothing could be loaded, the list is built from the resources instead.
		expandPlaylist();
	    }
	}
    }

    private void refreshPlaylistView() {
	// The cast holds because this method is the only place an adapter is set, and it always sets a
	// PlaylistAdapter.
	PlaylistAdapter adapter =
	    (PlaylistAdapter) recyclerView.getAdapter();

	// The adapter is created once. Later refreshes only swap its playlist. A row tap does
	// nothing: the screen plays nothing.
	if (adapter == null) {
	    recyclerView.setAdapter(
	        new PlaylistAdapter(
		    this,
		    null,
		    this,
		    playlist,
		    R.layout.audio_list_row_audio104971));
	} else {
	    adapter.setPlaylist(playlist);
	}
    }

    ///////////////////////////////////////////////////////////////////////////
    // Track information

    boolean showingTrackInfo;

    /**
     * Written by the lookup endings and read by onPrepareDialog. An empty string hides that
     * section of the dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll applied after the info dialog is laid out. Every ending sets it to 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * The item whose info was asked for. It is set before the progress dialog shows, read when
     * that dialog is prepared, and null otherwise.
     */
    AudioItem pendingItem;

    /**
     * Read by isNewLastBad before each live fetch, and written only by StatusCallback.onError.
     */
    volatile String lastBadUri;

    /**
     * The running lookup, if any. The progress dialog's cancel and onDestroy cancel it, and the
     * endings set it to null.
     */
    InfoLoader infoTask;

    // The steps of the tags and fallback helpers (TrackInfoCallback, ShowInfoTask): the running
    // lookup, the pending item and the dialog's scroll are cleared.
    void clearInfoTask() {
	infoTask = null;
    }

    void clearPendingItem() {
	pendingItem = null;
    }

    void resetTrackInfoScroll() {
	trackInfoScrollY = 0;
    }

    /**
     * True when the URI is non-null and differs from lastBadUri.
     */
    private boolean isNewLastBad(String uri) {
	// Example: while lastBadUri is null every non-null uri counts as new; after a failure on uri
	// U, only U returns false.
	return (uri != null && !uri.equals(lastBadUri));
    }

    private void setTrackInfo(AudioItem item, ItemResult result) {
	String shoutcast;

	// Compared by identity with the shared empty result, which means "no metadata".
	if (result != null && result != ItemResult.none()) {
	    String eol = System.getProperty("line.separator");

	    // Example: item title "Radio" and song title "Song" give "Radio", two line separators,
	    // then "Song".
	    trackInfoTitle = (result.getSongTitle().length() > 0)
		    ? item.title + eol + eol + result.getSongTitle()
		    : item.title;

	    // Builds five lines: online or offline status, current and unique listeners, peak,
	    // maximum, and bitrate.
	    shoutcast =
		getString((result.online != 0) ?
		    R.string.metadata_status_online :
		    R.string.metadata_status_offline
		) + eol + getString(
			    R.string.metadata_current_listeners,
			    Integer.valueOf(result.currentListeners),
			    Integer.valueOf(result.uniqueListeners)) + eol +
		getString(R.string.metadata_peak_listeners,
			  Integer.valueOf(result.peakListeners)) + eol +
		getString(R.string.metadata_max_listeners,
			  Integer.valueOf(result.maxListeners)) + eol +
		getString(R.string.metadata_bitrate,
			  Integer.valueOf(result.bitrate));
	} else {
	    // A null or empty result keeps the plain item title and an empty shoutcast text, which
	    // hides that section.
	    trackInfoTitle = item.title;
	    shoutcast = "";
	}

	trackInfoShoutcast = shoutcast;
	// Stream metadata has no tag fields, so artist, album and year are blanked. Their sections
	// then hide in onPrepareDialog.
	trackInfoArtist = "";
	trackInfoAlbum = "";
	trackInfoYear = "";
	trackInfoDescription = item.description;
    }

    /**
     * The live stream's status, read by HttpInfoTask and passed on by StatusCallback, replaces the
     * progress dialog by the info dialog.
     */
    void handleItemResult(final AudioItem item, final ItemResult result) {
	// Task state is cleared at once. The dialog work goes through handler, which was created with
	// the activity, so it runs on that thread.
	infoTask = null;
	pendingItem = null;

	handler.post(new Runnable() {
	    @Override
	    public void run() {
		// Removed rather than only dismissed, so the next lookup gets a freshly built progress
		// dialog.
		removeDialog(DIALOG_GETTING_TRACK_INFO);

		// The fields must be written before showDialog, because onPrepareDialog copies them into
		// the view.
		setTrackInfo(item, result);

		trackInfoScrollY = 0;

		showingTrackInfo = true;
		showDialog(DIALOG_TRACK_INFO);
	    }
	});
    }

    /**
     * Passes fetch results to the activity along with the item that was captured when the fetch
     * began.
     */
    static final class StatusCallback implements ItemSearch.ItemListener {
      final Audio104972 owner;
      
      final AudioItem item;
      
      StatusCallback(Audio104972 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
      }
      
      @Override
      public final void onTrackSelected(ItemResult result) {
        // handleItemResult posts the swap, so the dialog work runs on the activity's handler
        // thread.
        this.owner.handleItemResult(this.item, result);
      }
      
      @Override
      public final void onError(String uri, int status) {
        // Only statuses -3 and -1 keep the failing stream's URI in lastBadUri. Other statuses are
        // ignored.
        if (status == -3 || status == -1)
          this.owner.lastBadUri = uri; 
      }
    }

    /**
     * Ends a tag lookup for one item. It calls removeDialog and showDialog directly instead of
     * posting them through the handler, and it clears pendingItem only after all fields are
     * written.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
      final Audio104972 owner;
      
      final AudioItem item;
      
      TrackInfoCallback(Audio104972 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
      }
      
      @Override
      public final void onMetadataLoaded(TrackInfo trackInfo) {
        // DIALOG_GETTING_TRACK_INFO is removed before DIALOG_TRACK_INFO is shown. Title and
        // description always come from the item.
        this.owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
        this.owner.clearInfoTask();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
          this.owner.trackInfoArtist = trackInfo.artist;
          this.owner.trackInfoAlbum = trackInfo.album;
          this.owner.trackInfoYear = trackInfo.year;
        } else {
          this.owner.trackInfoArtist = "";
          this.owner.trackInfoAlbum = "";
          this.owner.trackInfoYear = "";
        } 
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.clearPendingItem();
        this.owner.showDialog(DIALOG_TRACK_INFO);
      }
    }

    /**
     * Posted for live streams whose uri matches lastBadUri and for assets that cannot be opened;
     * either way the dialog shows only title and description.
     */
    static final class ShowInfoTask implements Runnable {
      final Audio104972 owner;
      
      final AudioItem item;
      
      ShowInfoTask(Audio104972 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
      }
      
      @Override
      public final void run() {
        // Gives the same result as a null trackInfo: title and description come from the item, the
        // other fields are cleared, and DIALOG_TRACK_INFO is shown.
        this.owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
        this.owner.clearInfoTask();
        this.owner.clearPendingItem();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(DIALOG_TRACK_INFO);
      }
    }

    /**
     * Posted when a live fetch fails, and when the progress dialog is prepared with no pending
     * item.
     */
    static final class ToastTask implements Runnable {
      final Audio104972 owner;
      
      ToastTask(Audio104972 owner) {
        this.owner = owner;
      }
      
      @Override
      public final void run() {
        this.owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
        // Dismisses the progress dialog before the toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
