/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and drives playback through a bound AudioService. The playlist is either built in place from
 * resource arrays or, when the track type and file arrays match in count, loaded, expanded and
 * saved by Audio104971_PlaylistManager, which replies through broadcasts. onStart binds the player
 * service and registers three receivers, and onStop undoes both and saves an expandable list; the
 * receivers and the service connection then push the loaded list into the service, redraw the rows
 * and update the seek bar and title. Shuffle and repeat modes are stored in shared preferences and
 * applied to both the activity's playlist and the service's playlist. Long-pressing a row opens a
 * context menu whose group id selects an action: track info fetched by background tasks into a
 * dialog, sharing, or setting a ringtone, notification or alarm sound after the write-settings and
 * storage permission steps.
 */
package com.mivorio.dev547329.app554478;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself three times to the PlaylistAdapter constructor in
 * refreshPlaylistView, so row clicks come back through onItemClick and row long-presses through
 * onCreateItemContextMenu.
 */
public class Audio104971 extends MivorioActivity
                implements View.OnClickListener,
                           PlaylistAdapter.ItemClickListener,
                           PlaylistAdapter.ContextMenuListener {

    ///////////////////////////////////////////////////////////////////////////
    // Member variables

    private Playlist playlist;
    /**
     * True when the track types array has as many entries as the track files array. In that case
     * the list comes from a saved JSON file through the playlist manager and is saved again in
     * onStop; otherwise it is built from resources in onCreate. Kept across rotation under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" key.
     */
    private static MivorioActivity.ActivityParentChecker parentChecker =
						new MivorioActivity.ActivityParentChecker();

    /**
     * Dialog ids for showDialog. The progress dialog is shown while a background task reads track
     * details, and showTrackInfo then removes it and shows the info dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, handled in onActivityResult. The storage
     * permission requests use the context-menu group ids 1 to 3 as their codes, so this value must
     * stay outside that range.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;

    ///////////////////////////////////////////////////////////////////////////
    // Parent classes

    @Override
    public String[] getParentClassNamesArray() {
	// Parent classes come from a resource array rather than being fixed in code.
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
	return getString(R.string.Audio104971_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
	return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
	return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Player Controls
    
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
	return "Audio".toLowerCase() + "_event";
    }

    ///////////////////////////////////////////////////////////////////////////
    // Activity lifecycle

    private static boolean firstLaunch = true;

    /**
     * True only when the activity starts without saved state. The first of onServiceConnected or
     * refreshPlaylistView that finds both a playlist and a bound service may start track 0, and
     * then clears this flag so the auto-start happens at most once per fresh launch.
     */
    private boolean pendingRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setToolbarTitle(R.string.Audio104971_activity_title);

	// Music controls
	final ViewStub controlsStub =
	    (ViewStub)findViewById(R.id.music_controls);

	// The stub is absent from layouts that have no controls area, hence the null check. With NO_ID
	// as the inflated id, the inflated root keeps the id given in its own layout.
	if (controlsStub != null) {
	    controlsStub.setLayoutResource(R.layout.music_controls);
	    controlsStub.setInflatedId(View.NO_ID);
	    View controlsView = controlsStub.inflate();
	    if (controlsView == null) controlsStub.setVisibility(View.GONE);
	}

	// Button listeners
	if (playButton == null) {
	    // Play and pause are cached in fields because updatePlayPauseButtons toggles their
	    // visibility on every state change; the other buttons only need a click listener and stay
	    // local.
	    playButton = (ImageButton) findViewById(R.id.play);
	}
	if (playButton != null) {
	    playButton.setOnClickListener(this);
	}
	if (pauseButton == null) {
	    pauseButton = (ImageButton) findViewById(R.id.pause);
	}
	if (pauseButton != null) {
	    pauseButton.setOnClickListener(this);
	}
	ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
	if (btnPrev != null) {
	    btnPrev.setOnClickListener(this);
	}
	ImageButton btnNext = (ImageButton) findViewById(R.id.next);
	if (btnNext != null) {
	    btnNext.setOnClickListener(this);
	}
	ImageButton btnShuffle =
	    (ImageButton) findViewById(R.id.indicator_shuffle);
	if (btnShuffle != null) {
	    btnShuffle.setOnClickListener(this);
	}
	ImageButton btnRepeat =
	    (ImageButton) findViewById(R.id.indicator_repeat);
	if (btnRepeat != null) {
	    btnRepeat.setOnClickListener(this);
	}

	// Playlist recyclerview
	recyclerView =
	    (RecyclerView)findViewById(R.id.recycler);
	// Row changes do not resize the RecyclerView, so layout passes can be skipped when the adapter
	// reports data changes.
	recyclerView.setHasFixedSize(true);
	recyclerView.setLayoutManager(
			layoutManager = new LinearLayoutManager(this)
	);

	// -1 means no value is set yet. The same value is passed to AppInfo.getAppName when share text
	// needs a fallback.
	if (accentColor == -1) {
	    accentColor = AppInfo.getAccentColor(this);
	}

	// Set when a track-info request was in progress when the activity was destroyed, which changes
	// the max age passed to loadPlaylist below.
	boolean restoredTrackInfo = false;

	// The keys read here are the ones written in onSaveInstanceState, and the two must stay in
	// step.
	if (savedInstanceState != null) {
	    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    lastBadUri = savedInstanceState.getString("LastBad7Html");

	    pendingItem =
		(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	    // A saved pendingItem means the progress dialog was up; the dialog framework shows it
	    // again and onPrepareDialog restarts the fetch for this item.
	    if (pendingItem != null) {
		restoredTrackInfo = true;
	    }

	    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	    statusText = savedInstanceState.getString("StatusText");
	    if (statusText != null) {
		// Shows the last status text again at once instead of waiting for the next broadcast from
		// the service.
		setTrackTitle(statusText);
	    }

	    startProgressWhenReady =
		savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    needsRefreshAction =
		savedInstanceState.getBoolean("NeedRefreshAction");
	    playlistExpandable =
		savedInstanceState.getBoolean("PlaylistIsExpandable");
	}

	// Marks a fresh launch; after rotation or other recreation the flag stays false so playback is
	// not restarted.
	pendingRefresh = (savedInstanceState == null);

	// When the manager is not loading or expanding, this activity decides the playlist source. An
	// expandable list is loaded from file, and the expander path for that comes from loadPlaylist
	// and expandPlaylist. Any other list is built in place from the resource arrays.
	if (!Audio104971_PlaylistManager.isLoadingOrExpanding(this)) {
	    // Example: five entries in each of the track types and track files arrays make this true;
	    // five files and four types make it false and the list is built in place.
	    playlistExpandable =
	        Playlist.numberOfTracksMatchesNumberOfTypes(this, R.array.Audio104971_track_types,
							R.array.Audio104971_track_files);

	    if (playlistExpandable) {
		needsRefreshAction = true;
		// && binds tighter than ?:, so the max age is 86,400,000 ms (one day) only when neither a
		// pending info request nor an open info dialog is restored; otherwise it is 0.
		loadPlaylist(
		    !restoredTrackInfo &&
		    !showingTrackInfo ? 86400000L :
				0L // Track info is being restored
		);
	    } else {
		// The expander gathers files, titles, descriptions and types from the resource arrays and
		// takes the saved shuffle and repeat modes; the internal key matches the one used by
		// expandPlaylist.
		Playlist.PlaylistExpander expander =
		    new Playlist.PlaylistExpander(this);
		expander.internalKey = "Audio104971/playlist_554478_547329_104971";
		expander = expander.addTrackDetailsFromResources(
					    this,
			R.array.Audio104971_track_files,
			R.array.Audio104971_track_titles,
			R.array.Audio104971_track_descriptions,
			R.array.Audio104971_track_types);
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.parentClass = getClass().getName();
		playlist = expander.create();
		refreshPlaylistView();
	    }
	} else {
	    // The manager is already busy, so this activity does not start another load. The finished
	    // list arrives later as a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast to the receiver
	    // registered in onStart.
	    if (savedInstanceState == null) {
		playlistExpandable =
		    Playlist.numberOfTracksMatchesNumberOfTypes(this,
			    R.array.Audio104971_track_types,
			    R.array.Audio104971_track_files);
		// Only a fresh launch recomputes this; after recreation the values restored from the
		// bundle are kept.
		needsRefreshAction = playlistExpandable;
	    }

	    if (Audio104971_PlaylistManager.isExpanding(this)) {
		// The options menu does not exist yet, so this only records startProgressWhenReady;
		// onCreateOptionsMenu then starts the spinner.
		showRefreshAction();
	    }
	}

	// Make the volume control keys change the right stream
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	AdManager.loadContentAd(this,
		   (LinearLayout)findViewById(R.id.contentAdLayout));

	Display display = ((WindowManager)getSystemService(
				    WINDOW_SERVICE)
				).getDefaultDisplay();

	if (display != null) {
	    // The rotation is read from the default display at creation time.
	    displayRotation = display.getRotation();
	}

	// -1 asks applyThemeColors to take the colors from the toolbar theme instead of a given title
	// color.
	applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

	// Saved only while a track-info request is in progress; onCreate reads its presence as the
	// sign that the request must be restored.
	if (pendingItem != null) {
	    outState.putParcelable("GettingTrackInfo", pendingItem);
	}

	outState.putString("LastBad7Html", lastBadUri);
	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read only while it is open; otherwise the last stored
        // trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
	    View scrollTrackInfo = trackInfoView.findViewById(R.id.scrollview);

    	    if (scrollTrackInfo != null) {
		trackInfoScrollY = scrollTrackInfo.getScrollY();
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    }
	}

	outState.putString("TrackInfoTitle", trackInfoTitle);
	outState.putString("TrackInfoAlbum", trackInfoAlbum);
	outState.putString("TrackInfoArtist", trackInfoArtist);
	outState.putString("TrackInfoYear", trackInfoYear);
	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	outState.putString("TrackInfoDescription", trackInfoDescription);

	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	outState.putBoolean("NeedRefreshAction", needsRefreshAction);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

	outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
	super.onResume();
    }

    @Override
    protected void onPause() {
	super.onPause();
	// Saves the list scroll position and player state when leaving the foreground, before the
	// activity can be stopped or killed.
	savePlaybackState();
	retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
	// Set when the framework keeps a non-configuration instance across a configuration change;
	// onPause resets it.
	retainedInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

	// Get player type
	playerType = PodcastPreferences.getPlayerType(this);

	// bindPending blocks a second bindService while the first connection has not arrived yet. Both
	// flags are reset in onStop, which unbinds a pending bind too.
	if (!serviceBound && !bindPending) {
	    bindPending = true;
	    // Binding uses a START action intent with player type 0; BIND_AUTO_CREATE creates the
	    // service if it is not running.
	    Intent svcIntent = new Intent(
			"com.mivorio.dev547329.app554478.audio.action.START", null,
			this, AudioService.class);

	    svcIntent.putExtra(
			"com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);

	    bindService(
			svcIntent, playerConnection, 
			Context.BIND_AUTO_CREATE);
	}

	// Receivers are created only when null, and onStop unregisters them and sets them back to
	// null, so each start and stop pair registers and unregisters each receiver once.
	if (serviceReceiver == null) {
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("com.mivorio.dev547329.app554478.broadcast.STATE_CHANGED");
	    filter.addAction("com.mivorio.dev547329.app554478.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    filter.addAction("com.mivorio.dev547329.app554478.broadcast.POSITION_CHANGED");
	    filter.addAction("com.mivorio.dev547329.app554478.broadcast.TRACK_CHANGED");
	    filter.addAction("com.mivorio.dev547329.app554478.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    serviceReceiver = new AudioServiceReceiver();

	    if (serviceReceiver != null) {
		registerAppReceiver(serviceReceiver, filter);
	    }
	}

	if (ringtoneReceiver == null) {
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_SET");
	    filter.addAction("com.mivorio.dev547329.app554478.SetRingtoneService.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    ringtoneReceiver = new SetRingtoneReceiver();

	    if (ringtoneReceiver != null) {
		registerAppReceiver(ringtoneReceiver, filter);
	    }
	}

	if (playlistReceiver == null) {
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    filter.addAction("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    filter.addAction("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    filter.addAction("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    filter.addAction("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    playlistReceiver = new PlaylistManagerReceiver();

	    if (playlistReceiver != null) {
		registerAppReceiver(playlistReceiver, filter);
	    }
	}

	// The service connection usually has not arrived yet, so this normally disables the seek bar;
	// onServiceConnected calls updateSeekBar again once the service is bound.
	updateSeekBar();
    }

    @Override
    protected void onStop() {
	super.onStop();

	// Saving is skipped while the manager is already saving or expanding, so a second save request
	// is not queued on top of a running job.
	if (playlistExpandable &&
	    !Audio104971_PlaylistManager.isSavingOrExpanding(this)) {
	    savePlaylist();
	}

	if (cacheTask != null) {
	    cacheTask.cancel(true);
	    cacheTask = null; // CacheSyncTask instances can't be restarted
	}

	// unbindService is also called for a bind that has not connected yet, so bindPending is
	// cleared together with serviceBound.
	if (serviceBound || bindPending) {
	    unbindService(playerConnection);
	    serviceBound = false;
	    bindPending = false;
	}

	if (serviceReceiver != null) {
	    unregisterReceiver(serviceReceiver);
	    serviceReceiver = null;
	}

	if (ringtoneReceiver != null) {
	    unregisterReceiver(ringtoneReceiver);
	    ringtoneReceiver = null;
	}

	if (playlistReceiver != null) {
	    unregisterReceiver(playlistReceiver);
	    playlistReceiver = null;
	}

	// Clearing titleView makes updateSeekBar set the title from the service again on the next
	// start, because it treats a null titleView as the cue to do so.
	titleView = null;
	seekBar = null;

	// Make sure the progress control doesn't keep running
	hideRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
	super.onDelayedAdLoad();

	AdManager.loadContentAd(this,
		   (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();

	// The info task may still be running; cancelling it with interruption keeps its callback from
	// working on a destroyed activity.
	if (infoTask != null) {
	    infoTask.cancel(true);
	    infoTask = null;
	}
	pendingItem = null;
	playerService = null;
    }

    @Override
    protected void onRestart() {
	super.onRestart();

	// Only an expandable list is reloaded on return. An EXPANDED status starts a fresh expansion,
	// a SAVED status loads the file if it is at most one day old, and any other status leaves the
	// list as it is.
	if (playlistExpandable) {
	    AdManager.reset();

	    PlaylistStatus status = Audio104971_PlaylistManager.getStatus(this);

	    if (status == PlaylistStatus.EXPANDED) {
		expandPlaylist();
	    } else if (status == PlaylistStatus.SAVED) {
		loadPlaylist(86400000L);
	    }
	}
    }

    @Override
    protected void onActivityResult(int requestCode,
				    int resultCode,
				    Intent data) {
	switch (requestCode) {
    	case REQUEST_WRITE_SETTINGS:
	    // Runs on return from the system write-settings screen. If the user granted the right, the
	    // remembered menu action continues to the storage-permission step; otherwise the pending
	    // values are cleared.
	    if (canWriteSettings()) {
		// Go back and request storage permission
		if (pendingRequestCode != -1 &&
		    pendingTrackIndex != -1) {
		    requestStoragePermissionThen(pendingRequestCode,
						 pendingTrackIndex);
		}
	    } else {
		// Permission not granted
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	    }
	    break;

	default:

	    break;
	}
        super.onActivityResult(requestCode, resultCode, data);
    }

    //---------------------------------------------------------------

    /**
     * Handles the music control buttons: play, pause, stop, previous,
     * next, shuffle and repeat.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            switch (view.getId()) {

            //---------------------
            case R.id.play:
                if (playerService != null) {
                    // The service takes this activity's playlist and starts from position 0. The
                    // track index is the playlist's current index, or 0 when there is no playlist.
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    Intent playTrack = new Intent(
                            playerService.getPlayAction(), null,
                            this,
                            playerService.getClass());
                    playTrack.putExtra("com.mivorio.dev547329.app554478.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playTrack.putExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE",
                            0);
                    startService(playTrack);

		    buildEventName();
		    getActivityTitleForAnalytics();
                }
                break;
            //---------------------
            case R.id.pause:
                if (playerService != null) {
                    Intent pausePlayer =
                        new Intent(playerService.getPauseAction(),
                            null, this, playerService.getClass());
                    startService(pausePlayer);
                }
                break;
            //---------------------
            case R.id.stop:
                if (playerService != null) {
                    Intent stopPlayer =
                        new Intent(playerService.getStopAction(),
                            null, this, playerService.getClass());
                    startService(stopPlayer);
                }
                break;
            //---------------------
            case R.id.prev:
                // When the service is playing this list, the previous action goes to the service;
                // otherwise only the local cursor moves back and the rows are redrawn so the
                // highlighted track changes.
                if (isPlaylistPlaying()) {
                    Intent prevTrack = new Intent(
                            playerService.getPreviousAction(),
                            null, this, playerService.getClass());
                    startService(prevTrack);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
		            Toast.LENGTH_LONG).show();
                    }
                }
                break;
            //---------------------
            case R.id.next:
                // Same split as for previous: the next action goes to the service when it plays
                // this list, otherwise the local cursor advances with MANUAL mode.
                if (isPlaylistPlaying()) {
                    Intent nextTrack = new Intent(
                            playerService.getNextAction(),
                            null, this, playerService.getClass());
                    startService(nextTrack);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
		            Toast.LENGTH_LONG).show();
                    }
                }
                break;
            //---------------------
            case R.id.indicator_shuffle:
		// The toggle reads the stored preference, not the playlist field, so it follows the last
		// mode set from either the buttons or the menu.
		if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
		    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
		        getString(R.string.audio_shuffle_is_on));
		} else {
		    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
		        getString(R.string.audio_shuffle_is_off));
		}
                break;
            //---------------------
            case R.id.indicator_repeat:
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                // showing a toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

		switch (repeatMode) {
		case OFF:
		    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
		        getString(R.string.repeating_current_song));
		    break;
		case ONE_TRACK:
		    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
		        getString(R.string.repeating_all_songs));
		    break;
		case ALL_TRACKS:
		    setRepeatMode(Playlist.RepeatMode.OFF,
		        getString(R.string.repeat_is_off));
		    break;
		default:
		    break;
		}
                break;
            //---------------------
            default:
                break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
	// A negative position, as a list may report for a row no longer attached, is ignored.
	if (position < 0) return;

	playTrackAt(position);

	buildEventName();
	getActivityTitleForAnalytics();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Menus

    private int pendingRequestCode = -1;	// Menu item ID, none = -1
    private int pendingTrackIndex = -1;		// Track index, none = -1

    @Override
    public void onBackPressed() {
	super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	// Prepare "Set shuffle mode" submenu

	MenuItem shuffleModeItem =
	    menu.findItem(R.id.shuffle_mode);
	// The checked radio items are set from the stored modes each time the menu is about to show,
	// so they match changes made with the toolbar buttons.
	SubMenu shuffleModeMenu = (shuffleModeItem != null)
		? shuffleModeItem.getSubMenu()
		: null;
	MenuItem modeItem = (shuffleModeMenu != null)
	    ? shuffleModeMenu.findItem(
		    (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on) : null;
	if (modeItem != null) modeItem.setChecked(true);

	// Prepare "Set repeat mode" submenu

	MenuItem repeatModeItem =
	    menu.findItem(R.id.repeat_mode);
	SubMenu repeatModeMenu = (repeatModeItem != null)
		? repeatModeItem.getSubMenu()
		: null;
	if (repeatModeMenu != null) {
	    Playlist.RepeatMode mode = getSavedRepeatMode();
	    // OFF, and any mode not listed below, checks the "off" item.
	    int itemId = R.id.repeat_mode_off;
	    switch (mode) {
	    case ONE_TRACK:
		itemId = R.id.repeat_mode_single;
		break;
	    case ALL_TRACKS:
		itemId = R.id.repeat_mode_all;
		break;
	    default:
		break;
	    }
	    modeItem = repeatModeMenu.findItem(itemId);
	    if (modeItem != null) modeItem.setChecked(true);
	}

	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is always shown as an action with its icon;
        // otherwise it is removed from the inflated menu.
        if (shareMenuShown) {
	    MenuItem shareItem = menu.findItem(R.id.share);
	    if (shareItem != null) {
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		if (shareItem != null) {
		    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}
	    }
	} else {
	    menu.removeItem(R.id.share);
	}

	// refreshItem is only kept when a refresh action is wanted. If showRefreshAction ran before
	// the menu existed, startProgressWhenReady replays it here.
	if (needsRefreshAction) {
	    refreshItem = menu.findItem(R.id.refresh);
	    if (startProgressWhenReady) {
		showRefreshAction();
	    }
	} else {
	    refreshItem = null;
	    menu.removeItem(R.id.refresh);
	}

        // The parent is given the same inflater and menu; the false argument is passed through as
        // the code stands.
        return super.onCreateOptionsMenu(getMenuInflater(),
					 menu,
					 false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
	boolean handled = false;

        switch (item.getItemId()) {
	case R.id.refresh:

	    // Saves the scroll position before expansion replaces the list, so refreshPlaylistView can
	    // return to it.
	    savePlaybackState();
	    expandPlaylist();

	    buildEventName();
	    getActivityTitleForAnalytics();

	    handled = true;
	    break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();

	    handled = true;
            break;
         case R.id.share:
            String musicInfo = "";

            // The share text comes from the service's now-playing text when a track is loaded,
            // skipping the no_track placeholder, then has the item's URI appended after a space
            // when the item has a web link.
            if (playerService != null && playerService.isTrackLoaded()) {
                String title = playerService.getNowPlayingText();

                // Add "Listening to [Audio Title]" message if needed
                if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                    musicInfo = getString(R.string.listening_to, title);
                }

                // Add stream URI if available
                AudioItem currentItem = playerService.getCurrentItem();

                if (currentItem != null && currentItem.hasWebLink()) {
                    if (musicInfo.length() > 0) musicInfo += " ";
                    musicInfo += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                musicInfo = buildNowPlayingText(playlist.getCurrentItem());
            }

            // When nothing else gave text, the app name is shared in the listening_to string.
            if (musicInfo.length() == 0) {
                musicInfo = getString(R.string.listening_to,
                    AppInfo.getAppName(this, accentColor));
            }

            Intent sendIntent = new Intent();

            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, musicInfo);

	    startActivity(sendIntent);

	    handled = true;
            break;
        case R.id.stop:
    	    if (playerService != null) {
		Intent stopPlayer =
		    new Intent(playerService.getStopAction(),
			    null, this, playerService.getClass());
		startService(stopPlayer);
	    }
	    handled = true;
	    break;
    	// The shuffle items leave handled false, so after the mode is applied the item is also
    	// passed to super.onOptionsItemSelected.
    	case R.id.shuffle_mode_off:
	    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    break;
    	case R.id.shuffle_mode_on:
	    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    break;
        case R.id.repeat_mode_off:
	    // Repeat changes from the menu need a playlist; without one nothing changes and the item
	    // falls through to super.
	    if (playlist != null) {
		setRepeatMode(Playlist.RepeatMode.OFF, null);
		handled = true;
	    }
	    break;
        case R.id.repeat_mode_single:
	    if (playlist != null) {
		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		handled = true;
	    }
	    break;
        case R.id.repeat_mode_all:
	    if (playlist != null) {
		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		handled = true;
	    }
	    break;
	default:
	    break;
        }

	// Items this activity did not handle are passed to the parent, and its result is returned.
	if (!handled) {
	    if (super.onOptionsItemSelected(item)) {
		// Activity performed this action
		return true;
	    } else {
		// Activity did not perform this action
		return false;
	    }
	}

	return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
	// Each menu item uses the row position as its item id and an action code as its group id;
	// onContextItemSelected decodes both. Invalid positions get no menu.
	if (playlist != null && playlist.isValidIndex(position)) {
	    // Show audio attributes as the header title
	    AudioItem audioItem = playlist.getItem(position);

	    if (audioItem != null) {
		menu.setHeaderTitle(audioItem.title);
		// Group 6 opens the track-info dialog for this row.
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	    } else {
		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }

	    // Only add ringtone if the device might be a phone
	    if (ringtoneEnabled && hasTelephony()) {
		menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	    }
	    if (notificationEnabled) {
		menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	    }
	    if (alarmEnabled) {
		menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	    }
	    if (shareEnabled) {
		menu.add(4, position, 0, R.string.audio_context_menu_share);			
	    }
	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
	// The item id is the track position
	int position = item.getItemId();

	// Item id -1 marks an item that this activity did not add with a row position.
	if (position == -1) {
	    // This item was not an audio entry: use the default menu
	    return super.onContextItemSelected(item);
	}

	int menuId = item.getGroupId();

	AudioItem audioItem = null;

	switch (menuId) {
	case 1:
	    if (ringtoneEnabled) {
		// Ringtone, notification and alarm all follow the same path: with write-settings access
		// the storage permission is checked next, otherwise the system settings screen is opened
		// first. The group id goes along as the request code.
		if (canWriteSettings()) {
		    requestStoragePermissionThen(1, position);
		} else {
		    requestWriteSettingsPermission(1, position);
		}
	    }
	    break;
	case 2:
	    if (notificationEnabled) {
		if (canWriteSettings()) {
		    requestStoragePermissionThen(2, position);
		} else {
		    requestWriteSettingsPermission(2, position);
		}
	    }
	    break;
	case 3:
	    if (alarmEnabled) {
		if (canWriteSettings()) {
		    requestStoragePermissionThen(3, position);
		} else {
		    requestWriteSettingsPermission(3, position);
		}
	    }
	    break;
	case 4:
	    if (shareEnabled) {
		// Shares one row's details without touching playback, with the same app-name fallback as
		// the toolbar share.
		String musicInfo = null;
		Intent sendIntent = null;

		if (playlist != null) {
		    audioItem = playlist.getItem(position);
		    if (audioItem != null) {
			musicInfo = buildNowPlayingText(audioItem);
			if (musicInfo.length() == 0) {
			    musicInfo =
				getString(R.string.listening_to,
				    AppInfo.getAppName(this, accentColor));
			}

			sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, musicInfo);
		    } else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
			    Toast.LENGTH_LONG).show();
		    }
		} else {
		    Toast.makeText(this, R.string.error_no_playlist,
			Toast.LENGTH_LONG).show();
		}

		if (sendIntent != null) {
		    startActivity(sendIntent);
		}
	    }
	    break;
	case 6: // Track info
	    if (playlist != null) {
		audioItem = playlist.getItem(position);

		if (audioItem != null) {
		    audioItem.type.isLiveStream();
		    // The item is kept in pendingItem before showDialog, because onPrepareDialog reads it
		    // to start the fetch.
		    pendingItem = audioItem;
		    showDialog(DIALOG_GETTING_TRACK_INFO);
		}
	    }
	    break;
	case 11: // Download and play
	    if (playlist != null) {
		AudioItem audio = playlist.getItem(position);
		if (audio != null &&
		    audio.isCacheable() &&
		    !audio.type.isLiveStream()) {

		    // Case 11 passes true as the last download argument where case 12 passes false,
		    // matching the AUTOPLAY extra each sends when the cache service is not bound. Live
		    // streams and items that are not cacheable are skipped.
		    if (cacheService != null) {
			cacheService.download(audio.uri, false, true);
		    } else {
			Intent cacheIntent = new Intent(
			    "com.mivorio.dev547329.app554478.AudioCache.action.DOWNLOAD", null,
			    getApplicationContext(), AudioCacheService.class);
			cacheIntent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI",
					     audio.uri);
			cacheIntent.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY",
					     true);
			startService(cacheIntent);
		    }

		    buildEventName();
		    getActivityTitleForAnalytics();
		}
	    }
	    break;
	case 12: // Download only
	    if (playlist != null) {
		AudioItem audio = playlist.getItem(position);
		if (audio != null &&
		    audio.isCacheable() &&
		    !audio.type.isLiveStream()) {

		    if (cacheService != null) {
			cacheService.download(audio.uri, false, false);
		    } else {
			Intent cacheIntent = new Intent(
			    "com.mivorio.dev547329.app554478.AudioCache.action.DOWNLOAD", null,
			    getApplicationContext(), AudioCacheService.class);
			cacheIntent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI",
					     audio.uri);
			cacheIntent.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY",
					     false);
			startService(cacheIntent);
		    }

		    return true;
		}
	    }
	    break;
	case 13: // Cancel download
	    // Cancelling needs the bound cache service; there is no intent path for it.
	    if (playlist != null && cacheService != null) {
		AudioItem audio = playlist.getItem(position);
		if (audio != null) {
		    cacheService.cancelDownload(audio.uri);
		    return true;
		}
	    }
	    break;
	// Case 14 falls through, so streaming and playing both start the row through playTrackAt.
	case 14: // Streaming: same as regular play
	case 15: // Play
	    playTrackAt(position);

	    buildEventName();
	    getActivityTitleForAnalytics();
	    break;
	case 16: // Pause
	    // Pause and stop from the menu act only when the service holds this list and the position
	    // is its current track. Position restore is switched off first.
	    if (playerService != null && playlist != null &&
		playlist.isSameAs(playerService.getPlaylist()) &&
		playlist.isCurrentTrack(position)) {
		// Position restore is turned off so that a later start does not resume from a stored
		// offset.
		playerService.startPosition = 0;
		playerService.setRestorePosition(false);
		Intent pausePlayer =
		    new Intent(playerService.getPauseAction(),
			    null, this, playerService.getClass());
		startService(pausePlayer);
	    }
	    break;
	case 17: // Stop
	    if (playerService != null && playlist != null &&
		playlist.isSameAs(playerService.getPlaylist()) &&
		playlist.isCurrentTrack(position)) {
		playerService.startPosition = 0;
		playerService.setRestorePosition(false);
		Intent stopPlayer =
		    new Intent(playerService.getStopAction(),
			    null, this, playerService.getClass());
		startService(stopPlayer);
	    }
	    break;
	case 18: // Reset position to beginning
	    if (playerService != null && playlist != null) {
		// Set when a progress position was cleared; the rows are then redrawn so their progress
		// display updates.
		boolean reset = false;

		// If the service is playing this list at this row, it is rewound and the cached progress is
		// cleared. Otherwise only the cached progress is cleared, which needs a bound cache service.
		if (playlist.isSameAs(playerService.getPlaylist()) &&
		    playlist.isCurrentTrack(position)) {
		    playerService.startPosition = 0;
		    playerService.setRestorePosition(false);
		    playerService.seekTo(0);
		    if (cacheService != null) {
			// The cached progress is also cleared when the cache service is bound, so the row and
			// the player agree on position 0.
			cacheService.setProgress(playlist.getCacheKey(position), 0);
		    }
		    reset = true;
		} else if (cacheService != null) {
		    // Adjust cache item progress position
		    cacheService.setProgress(
				playlist.getCacheKey(position), 0);
		    reset = true;
		}

		if (reset) {
		    final RecyclerView.Adapter adapter =
			    recyclerView.getAdapter();

		    if (adapter != null) {
			adapter.notifyDataSetChanged();
			return true;
		    }
		}
	    }
	    break;
	case 19: // Delete
	    if (playlist != null) {
		AudioItem audio = playlist.getItem(position);
		if (audio != null) {
		    // With the cache service bound the item is deleted directly; otherwise a DELETE intent
		    // starts the cache service to do it.
		    if (cacheService != null) {
			cacheService.deleteItem(audio.uri);
			return true;
		    } else {
			// Send to cache service, since it's not bound

			Intent deleteIntent = new Intent(
			    "com.mivorio.dev547329.app554478.AudioCache.action.DELETE", null,
			    getApplicationContext(), AudioCacheService.class);
			deleteIntent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI",
				    audio.uri);
			startService(deleteIntent);

		        return true;
		    }
		}
	    }
	    break;
        default:
	    return super.onContextItemSelected(item);
        }

        // Every group handled above ends here returning true, including when its conditions
        // stopped it from doing anything.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
	// onCreateDialog runs once per id until removeDialog; onPrepareDialog then fills the content
	// before each showing.
	switch (id) {
	case DIALOG_TRACK_INFO:
		LayoutInflater inflater =
		    LayoutInflater.from(this);

		// The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState can
		// read its scroll offset.
		trackInfoView =
		    inflater.inflate(R.layout.audio_track_info, null);

		return new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
						int clickedButton) {
				// Clearing the flag on OK or cancel stops onSaveInstanceState from asking for the
				// dialog to be restored.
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
	    // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
	    // request builds a new one. If no task is stored, the cancel changes nothing here.
	    progressDialog.setOnCancelListener(
		new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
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
	    // Filled only while showingTrackInfo is set, which showTrackInfo does before calling
	    // showDialog.
	    if (showingTrackInfo && trackInfoView != null) {

		// Title
		TextView tvTitle =  (TextView)
		    trackInfoView.findViewById(R.id.title_text);
		if (tvTitle != null) {
		    // A missing or empty title shows the track_has_no_title text instead of a blank line.
		    tvTitle.setText((trackInfoTitle == null ||
			trackInfoTitle.length() <= 0) ? 
			    getString(R.string.track_has_no_title)
				: trackInfoTitle);
		}

		// Artist
		View vArtistHeading =
		    trackInfoView.findViewById(R.id.artist_heading);
		View vArtistLine =
		    trackInfoView.findViewById(R.id.artist_line);
		TextView tvArtist = (TextView)
		    trackInfoView.findViewById(R.id.artist_text);

		// Each optional field (artist, album, year, source, description) shows its heading,
		// divider line and text only when non-empty, and hides all three otherwise. setTrackInfo
		// sets artist, album and year to empty strings, so those three groups are hidden after a
		// fetch.
		if (trackInfoArtist != null &&
		    trackInfoArtist.length() > 0) {
		    if (vArtistHeading != null) {
			vArtistHeading.setVisibility(View.VISIBLE);
		    }
		    if (vArtistLine != null) {
			vArtistLine.setVisibility(View.VISIBLE);
		    }
		    if (tvArtist != null) {
			tvArtist.setText(trackInfoArtist);
			tvArtist.setVisibility(View.VISIBLE);
		    }
		} else {
		    if (vArtistHeading != null) {
			vArtistHeading.setVisibility(View.GONE);
		    }
		    if (vArtistLine != null) {
			vArtistLine.setVisibility(View.GONE);
		    }
		    if (tvArtist != null) {
			tvArtist.setVisibility(View.GONE);
		    }
		}

		// Album
		View vAlbumHeading =
		    trackInfoView.findViewById(R.id.album_heading);
		View vAlbumLine =
		    trackInfoView.findViewById(R.id.album_line);
		TextView tvAlbum = (TextView)
		    trackInfoView.findViewById(R.id.album_text);

		if (trackInfoAlbum != null &&
		    trackInfoAlbum.length() > 0) {
		    if (vAlbumHeading != null) {
			vAlbumHeading.setVisibility(View.VISIBLE);
		    }
		    if (vAlbumLine != null) {
			vAlbumLine.setVisibility(View.VISIBLE);
		    }
		    if (tvAlbum != null) {
			tvAlbum.setText(trackInfoAlbum);
			tvAlbum.setVisibility(View.VISIBLE);
		    }
		} else {
		    if (vAlbumHeading != null) {
			vAlbumHeading.setVisibility(View.GONE);
		    }
		    if (vAlbumLine != null) {
			vAlbumLine.setVisibility(View.GONE);
		    }
		    if (tvAlbum != null) {
			tvAlbum.setVisibility(View.GONE);
		    }
		}

		// Year
		View vYearHeading =
		    trackInfoView.findViewById(R.id.year_heading);
		View vYearLine =
		    trackInfoView.findViewById(R.id.year_line);
		TextView tvYear = (TextView)
		    trackInfoView.findViewById(R.id.year_text);

		if (trackInfoYear != null &&
		    trackInfoYear.length() > 0) {
		    if (vYearHeading != null) {
			vYearHeading.setVisibility(View.VISIBLE);
		    }
		    if (vYearLine != null) {
			vYearLine.setVisibility(View.VISIBLE);
		    }
		    if (tvYear != null) {
			tvYear.setText(trackInfoYear);
			tvYear.setVisibility(View.VISIBLE);
		    }
		} else {
		    if (vYearHeading != null) {
			vYearHeading.setVisibility(View.GONE);
		    }
		    if (vYearLine != null) {
			vYearLine.setVisibility(View.GONE);
		    }
		    if (tvYear != null) {
			tvYear.setVisibility(View.GONE);
		    }
		}

		// Source (Shoutcast)
		View vShoutcastHeading =
		    trackInfoView.findViewById(R.id.shoutcast_heading);
		View vShoutcastLine =
		    trackInfoView.findViewById(R.id.shoutcast_line);
		TextView tvShoutcast = (TextView)
		    trackInfoView.findViewById(R.id.shoutcast_text);

		if (trackInfoShoutcast != null &&
		    trackInfoShoutcast.length() > 0) {
		    if (vShoutcastHeading != null) {
			vShoutcastHeading.setVisibility(View.VISIBLE);
		    }
		    if (vShoutcastLine != null) {
			vShoutcastLine.setVisibility(View.VISIBLE);
		    }
		    if (tvShoutcast != null) {
			tvShoutcast.setText(trackInfoShoutcast);
			tvShoutcast.setVisibility(View.VISIBLE);
		    }
		} else {
		    if (vShoutcastHeading != null) {
			vShoutcastHeading.setVisibility(View.GONE);
		    }
		    if (vShoutcastLine != null) {
			vShoutcastLine.setVisibility(View.GONE);
		    }
		    if (tvShoutcast != null) {
			tvShoutcast.setVisibility(View.GONE);
		    }
		}

		// Description
		View vDescriptionHeading =
		    trackInfoView.findViewById(R.id.description_heading);
		View vDescriptionLine =
		    trackInfoView.findViewById(R.id.description_line);
		TextView tvDescription = (TextView)
		    trackInfoView.findViewById(R.id.description_text);

		if (trackInfoDescription != null &&
		    trackInfoDescription.length() > 0) {
		    if (vDescriptionHeading != null) {
			vDescriptionHeading.setVisibility(View.VISIBLE);
		    }
		    if (vDescriptionLine != null) {
			vDescriptionLine.setVisibility(View.VISIBLE);
		    }
		    if (tvDescription != null) {
			tvDescription.setText(trackInfoDescription);
			tvDescription.setVisibility(View.VISIBLE);

			final ScrollView scroll = (ScrollView)
			    trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
			    // Posted so the scroll runs after the dialog has laid out its content; scrolling
			    // before layout would have no height to move in. The offset is 0 for a new dialog
			    // and the saved value after rotation.
			    scroll.post(new Runnable() {
				@Override
				public void run() {
				    scroll.scrollTo(0, trackInfoScrollY);
				}
			    });
			}
		    }
		} else {
		    if (vDescriptionHeading != null) {
			vDescriptionHeading.setVisibility(View.GONE);
		    }
		    if (vDescriptionLine != null) {
			vDescriptionLine.setVisibility(View.GONE);
		    }
		    if (tvDescription != null) {
			tvDescription.setVisibility(View.GONE);
		    }
		}
	    }
	} else if (id == DIALOG_GETTING_TRACK_INFO) {
	    // Picks how to read the details: live streams through an HTTP metadata task, packaged
	    // assets through an asset task, and anything else through RemoteCacheTask. Each task's
	    // callback later reaches showTrackInfo.
	    final AudioItem getInfoItem = pendingItem;

	    if (getInfoItem != null) {
		// For live streams, metadata is fetched only when the URI differs from lastBadUri.
		// Otherwise the dialog opens at once with an empty result.
		if (getInfoItem.type.isLiveStream()) {
		    if (isNewLastBad(getInfoItem.uri)) {
			pendingItem = getInfoItem;
			final Audio104971StatusCallback statusListener = new Audio104971StatusCallback(this, getInfoItem);
			HttpInfoTask metadataTask = new HttpInfoTask(
				new InfoLoader.Callback() {
			    @Override
			    public void onResult(String html, ItemResult result) {
				// The result is compared by identity with ItemResult.none(); any other result
				// counts as metadata and goes to the status callback.
				if (result != ItemResult.none()) {
				    statusListener.onTrackSelected(result);
				    return;
				}
				// A page that could not be read (-1) or parsed (-3): the stream's URI is kept in
				// lastBadUri, so it is not fetched again, and the progress dialog ends with a toast.
				statusListener.onError(getInfoItem.uri, (html == null) ? -1 : -3);
				infoTask = null;
				pendingItem = null;
				handler.post(new Audio104971ToastTask(Audio104971.this));
			    }
			});
			// Kept so that cancelling the progress dialog or destroying the activity can stop the
			// task.
			infoTask = metadataTask;
			metadataTask.execute(new String[]{getInfoItem.uri});
			return;
		    }
		    handler.post(new Audio104971ShowInfoTask(this, getInfoItem));
		    return;
		}

		pendingItem = getInfoItem;
		TrackInfoListener tagListener =
			new Audio104971TrackInfoCallback(this, getInfoItem);

		if (getInfoItem.isAsset()) {
		    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
		    infoTask = assetTask;
		    try {
			String uri = getInfoItem.uri;
			// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
			// leaves just "a.mp3". Without a playlist the default folder is used.
			String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
			String path = (folder != null && !"".equals(folder))
				? folder + "/" + uri : uri;
			// openFd throws IOException when the asset cannot be opened as a file descriptor,
			// which leads to the catch below.
			assetTask.execute(new AssetFileDescriptor[]{
				getAssets().openFd(path)});
			return;
		    } catch (IOException e) {
			// If the asset cannot be opened, the task state is cleared and the progress dialog is
			// replaced through the handler by the info dialog with the title and description.
			e.printStackTrace();
			infoTask = null;
			pendingItem = null;
			if (handler != null) {
			    handler.post(new Audio104971ShowInfoTask(this, getInfoItem));
			}
			return;
		    }
		}

		// Items that are neither live nor assets are read through RemoteCacheTask.
		RemoteCacheTask remoteTask = new RemoteCacheTask(tagListener);
		infoTask = remoteTask;
		// The remote task takes the URI and reports through the same tag listener as the asset
		// task.
		remoteTask.execute(new String[]{getInfoItem.uri});
	    } else {
		// The progress dialog was shown with no item to look up, so the toast task runs instead.
		if (handler != null) {
		    handler.post(new Audio104971ToastTask(this));
		}
	    }
	}
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
	setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean isDetailActivity() {
	return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
	// -1 means no swatch color; only a real color repaints the controls background. The title
	// color is always passed on to applyThemeColors.
	if (swatchColor != -1) {
	    toolbarColor = swatchColor;
	    LinearLayout controls =
		(LinearLayout) findViewById(R.id.music_controls);
	    if (controls != null) {
		controls.setBackgroundColor(toolbarColor);
	    }
	}
	applyThemeColors(titleColor);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Playlist input/output

    public void expandPlaylist() {
	// The playlist is handed to the manager through a static setter before the service starts, so
	// the manager can read it when the EXPAND intent arrives. The intent gives the resource array
	// ids to expand from, the JSON file name, and asks for a save afterwards; completion comes
	// back as PLAYLIST_EXPANDED.
	final Intent intent =
	    new Intent("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.action.EXPAND",
		    null, getApplicationContext(),
		    Audio104971_PlaylistManager.class);

	// Basic playlist information
	Playlist.PlaylistExpander expander =
	    new Playlist.PlaylistExpander(this);
	expander.internalKey =
	    "Audio104971/playlist_554478_547329_104971";
	expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	expander.shuffleMode =
	    getSavedShuffleMode();
	expander.repeatMode =
	    getSavedRepeatMode();
	expander.parentClass = getClass().getName();
	Audio104971_PlaylistManager.setCurrentPlaylist(expander.create());

	intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio104971_track_files);

	// Optional title, description and type arrays:

	intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio104971_track_titles);

	intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio104971_track_descriptions);

	intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio104971_track_types);

	intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME",
			"Audio104971_playlist.json");

	// Save after expanding
	intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

	startService(intent);

	showRefreshAction();
    }

    /**
     * The manager reads the JSON file and answers with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist. maxAgeMillisecs goes
     * along as the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
	final Intent intent =
	    new Intent("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.action.LOAD",
		    null, this,
		    Audio104971_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME",
			"Audio104971_playlist.json");
	intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillisecs);
	startService(intent);
    }

    /**
     * The list to save is handed over through the same static setter used by expandPlaylist, so it
     * must be set before the service handles the SAVE intent.
     */
    private void savePlaylist() {
	final Intent intent =
	    new Intent("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.action.SAVE",
		    null, this, Audio104971_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME",
			"Audio104971_playlist.json");
	Audio104971_PlaylistManager.setCurrentPlaylist(playlist);
	startService(intent);
    }

    /**
     * Moves the local cursor, then sends a play request for the item at that index. Nothing is
     * sent when the adapter has no item there or the service is not bound yet.
     */
    private void playTrackAt(int trackIndex) {
	if (playlist != null) {
	    playlist.setCurrentIndex(trackIndex);
	}

	// Play the track at the given index
	PlaylistAdapter adapter =
	    (PlaylistAdapter) recyclerView.getAdapter();
	AudioItem audioItem = (adapter != null)
		? adapter.getItem(trackIndex)
		: null;

	if (audioItem != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setRestorePosition(false);
            Intent playTrack = new Intent(
                    playerService.getPlayAction(), null,
                    this,
                    playerService.getClass());
            playTrack.putExtra("com.mivorio.dev547329.app554478.extra.TRACK_INDEX",
		    trackIndex);

	    startService(playTrack);

            // Cleared so the next updateSeekBar takes the new track's title from the service.
            titleView = null;

	    // When the service is not bound, binding is started with the play intent itself and the
	    // connection callback updates the seek bar.
	    if (!serviceBound) {
		bindPending = true;
		bindService(playTrack, playerConnection, 
			    Context.BIND_AUTO_CREATE);
		// (updateSeekBar called in playerConnection)
	    } else {
		// Player service already exists, so update it
		updateSeekBar();
	    }
	}
    }

    // Pushes a newly loaded playlist into the player service, keeping the
    // current track position if the service was playing a matching list.
    private void syncServicePlaylist(Playlist newList) {
	// At both call sites playlist has already been set to newList, so the matches and isSameAs
	// checks both compare the service's list with the new list. Example: the service plays an
	// equal list whose current item moved from index 2 to index 4 in newList; the index is found
	// again by item, or by URI, and newList continues at 4.
	if (playerService != null && newList != null) {
	    Playlist playing = playerService.getPlaylist();

	    if (playing != null) {
		Playlist.initialize();

		// When the service already holds this same list at the same track, no index recovery is
		// needed. A list that does not match newList is left alone, and the method returns without
		// handing over newList.
		if (!playing.matches(playlist)) {
		    if (!playing.isSameAs(newList)) {
			return;
		    }

		    int currentIndex = playing.getCurrentIndex();

		    // The stored index is trusted only if it is set and its item is the one the service
		    // reports as current; otherwise the service's item is looked up in newList.
		    if (currentIndex == -1 || !AudioItem.areSame(
				playing.getItem(currentIndex),
				playerService.getCurrentItem())) {
			AudioItem currentItem = playerService.getCurrentItem();

			if (currentItem != null) {
			    currentIndex = newList.indexOf(currentItem);
			    if (currentIndex == -1) {
				currentIndex = newList.indexOf(currentItem.uri);
			    }
			} else {
			    currentIndex = -1;
			}
		    }

		    if (newList.isValidIndex(currentIndex)) {
			newList.setCurrentIndex(currentIndex);
		    }
		}

		// The new list takes over the service's playback state, so savePlaybackState records the
		// real state.
		newList.state = playerService.getPlaybackState();
	    }

	    playerService.setPlaylist(newList);
	    playerService.startPosition = 0;
	}
    }

    ///////////////////////////////////////////////////////////////////////////
    // Track information

    private String buildNowPlayingText(AudioItem item) {
	// Example: title "Song" with artist "A" and year "1999" gives "Song (A, 1999)"; album "B"
	// alone gives "Song (B)"; no artist, album or year leaves "Song". The result is then wrapped
	// in listening_to.
	String text = "";

	if (item != null) {
	    String title = item.title;

	    if (title != null && title.length() > 0) {
		String artist = item.artist;
		String album = item.album;
		String year = item.year;

		boolean hasArtist = artist != null && artist.length() > 0;
		boolean hasAlbum = album != null && album.length() > 0;
		boolean hasYear = year != null && year.length() > 0;

		if (hasArtist || hasAlbum || hasYear) {
		    String details = title + " (";

		    if (hasArtist) {
			details = details + artist;
			if (hasAlbum) {
			    details = details + ", " + album;
			}
			if (hasYear) {
			    details = details + ", " + year;
			}
		    } else if (!hasAlbum) {
			if (hasYear) {
			    details = details + year;
			}
		    } else {
			details = details + album;
			if (hasYear) {
			    details = details + ", " + year;
			}
		    }

		    title = details + ")";
		}

		// Streams append their URI after a space. An item with no title falls back to its URI, or
		// to an empty text. A non-empty result is wrapped in listening_to.
		text = item.hasWebLink()
			? (title.length() > 0 ? title + " " : title) + item.uri
			: title;
	    } else {
		String uri = item.uri;
		if (uri != null && uri.length() > 0) {
		    text = item.uri;
		}
	    }
	}

	return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private void setTrackInfo(AudioItem item, ItemResult result) {
	String shoutcast;

	// Example: a result with song title "Live set" makes the title the item title, two line
	// separators and "Live set". The statistics block lists online or offline, current and unique
	// listeners, peak, maximum and bitrate on separate lines.
	if (result != null && result != ItemResult.none()) {
	    String eol = System.getProperty("line.separator");

	    trackInfoTitle = (result.getSongTitle().length() > 0)
		    ? item.title + eol + eol + result.getSongTitle()
		    : item.title;

	    shoutcast =
		getString((result.online != 0) ?
		    R.string.metadata_status_online :
		    R.string.metadata_status_offline
		) + eol + getString(
			    R.string.metadata_current_listeners,
			    result.currentListeners,
			    result.uniqueListeners) + eol +
		getString(R.string.metadata_peak_listeners,
			  result.peakListeners) + eol +
		getString(R.string.metadata_max_listeners,
			  result.maxListeners) + eol +
		getString(R.string.metadata_bitrate,
			  result.bitrate);
	} else {
	    trackInfoTitle = item.title;
	    shoutcast = "";
	}

	// Artist, album and year are always set to empty strings here, so onPrepareDialog hides those
	// rows.
	trackInfoShoutcast = shoutcast;
	trackInfoArtist = "";
	trackInfoAlbum = "";
	trackInfoYear = "";
	trackInfoDescription = item.description;
    }

    /**
     * Task callbacks may arrive off the main thread, so the dialog work is posted to the handler,
     * which was created on the main thread with the activity. The task fields are cleared at once
     * so a later cancel does not act on a finished task.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
	infoTask = null;
	pendingItem = null;

	if (handler != null) {
	    handler.post(new Runnable() {
		@Override
		public void run() {
		    removeDialog(DIALOG_GETTING_TRACK_INFO);

		    setTrackInfo(item, result);

		    trackInfoScrollY = 0;

		    showingTrackInfo = true;
		    showDialog(DIALOG_TRACK_INFO);

		    isNewLastBad(item.uri);
		}
	    });
	}
    }

    ///////////////////////////////////////////////////////////////////////////
    // Shuffle Mode

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
	// SHUFFLE only changes the tint to the active color; SEQUENTIAL and any other mode reset the
	// drawable and use the inactive color.
	ImageButton shuffleButton =
	    (ImageButton) findViewById(R.id.indicator_shuffle);

	if (shuffleButton != null) {
	    switch (mode) {
	    case SEQUENTIAL:
		shuffleButton.setImageDrawable(
		    getResources().getDrawable(
			R.drawable.ic_shuffle_black_24dp)
		);
		shuffleButton.setColorFilter(
		    inactiveColor, PorterDuff.Mode.SRC_IN);
		break;
	    case SHUFFLE:
		shuffleButton.setColorFilter(
		    activeColor, PorterDuff.Mode.SRC_IN);
		break;
	    default:
		shuffleButton.setImageDrawable(
		    getResources().getDrawable(
			R.drawable.ic_shuffle_black_24dp)
		);
		shuffleButton.setColorFilter(
		    inactiveColor, PorterDuff.Mode.SRC_IN);
		break;
	    }
	}
    }

    /**
     * When the service holds the same instance as the activity, that list is shuffled once; a
     * separate service list is shuffled on its own. The mode is then stored under "PLAYLIST_MODE"
     * with commit, which writes before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
				    String notification) {
	if (playlist != null) {
	    playlist.shuffleMode = mode;
	    if (mode == Playlist.ShuffleMode.SHUFFLE) {
	        playlist.shuffle();
	    }
	}

	Playlist serviceList = (playerService != null)
		? playerService.getPlaylist() : null;
	if (serviceList != null) {
	    serviceList.shuffleMode = mode;
	    if (mode == Playlist.ShuffleMode.SHUFFLE &&
		(playlist == null ||
		 !serviceList.isSameInstance(playlist))) {
		serviceList.shuffle();
	    }
	}

	updateShuffleIcon(mode);

	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
	        editor.putString("PLAYLIST_MODE", mode.name());
	        editor.commit();
	    }
	}

	if (notification != null && notification.length() > 0) {
	    showToast(notification);
	}
    }

    ///////////////////////////////////////////////////////////////////////////
    // Repeat Mode

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
	// ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in the
	// active color. In ALL_TRACKS the later SRC_IN filter replaces the primary-color filter, so
	// the icon ends in activeColor.
	ImageView repeatView =
	    (ImageView) findViewById(R.id.indicator_repeat);

	if (repeatView != null) {
	    switch (mode) {
	    case OFF:
		repeatView.setImageDrawable(getResources().getDrawable(
		    R.drawable.ic_repeat_black_24dp));
		repeatView.setColorFilter(
		    inactiveColor, PorterDuff.Mode.SRC_IN);
		break;
	    case ONE_TRACK:
		repeatView.setImageDrawable(getResources().getDrawable(
		    R.drawable.ic_repeat_one_black_24dp));
		repeatView.setColorFilter(
		    activeColor, PorterDuff.Mode.SRC_IN);
		break;
	    case ALL_TRACKS:
		repeatView.setImageDrawable(getResources().getDrawable(
		    R.drawable.ic_repeat_black_24dp));

		repeatView.setColorFilter(
		    ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

		repeatView.setColorFilter(
		    activeColor, PorterDuff.Mode.SRC_IN);
		break;
	    default:
		repeatView.setImageDrawable(getResources().getDrawable(
		    R.drawable.ic_repeat_black_24dp));
		repeatView.setColorFilter(
		    inactiveColor, PorterDuff.Mode.SRC_IN);
		break;
	    }
	}
    }
		
    /**
     * The mode is applied to the service, the local playlist, the icon and the "REPEAT_MODE"
     * preference, in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
				   String notification) {
	if (playerService != null) {
	    playerService.setRepeatMode(mode);
	}

	if (playlist != null) {
	    playlist.repeatMode = mode;
	}

	updateRepeatIcon(mode);

	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
	        editor.putString("REPEAT_MODE", mode.name());
	        editor.commit();
	    }
	}

	if (notification != null && notification.length() > 0) {
	    showToast(notification);
	}
    }

    private void updateModeIcons() {
	updateShuffleIcon(getSavedShuffleMode());
	updateRepeatIcon(getSavedRepeatMode());
    }

    ///////////////////////////////////////////////////////////////////////////
    // Confirmation dialogs

    private void showConfirmDialog(String prompt,
	    			   DialogInterface.OnClickListener listener,
				   DialogInterface.OnCancelListener cancelListener) {
	// The same click listener receives both buttons and tells them apart by the button constant it
	// is given; the cancel listener covers back and outside taps.
	new AlertDialog.Builder(this)
		.setMessage(prompt)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Player control display

    private void updatePlayPauseButtons(boolean isPlaying) {
	// Pause is shown only when the service is playing and the list it plays is this activity's;
	// otherwise play is shown.
	boolean forMedia = isPlaying && isPlaylistPlaying();

	if (playButton == null) {
	    playButton = (ImageButton) findViewById(R.id.play);
	}
	if (playButton != null) {
	    playButton.setVisibility(forMedia ? View.GONE : View.VISIBLE);
	}
	if (pauseButton == null) {
	    pauseButton = (ImageButton) findViewById(R.id.pause);
        }
	if (pauseButton != null) {
	    if (forMedia) {
		pauseButton.setVisibility(View.VISIBLE);
	    } else {
	    	pauseButton.setVisibility(View.GONE);
	    }
	}
    }

    private boolean isPlaylistPlaying() {
	// Every "is this activity's list playing" check goes through isSameAs() against the service's
	// current playlist. A null service or null playlist means false.
	return (playerService != null &&
		playlist != null &&
		playlist.isSameAs(playerService.getPlaylist()));
    }

    private void startBlinking() {
	if (blinker != null) {
	    blinker.start();
	}
    }

    private void stopBlinking() {
	// Forces the time view visible, because blinking may have stopped while it was hidden.
	if (blinker != null && currentTimeView != null) {
	    blinker.stop();
	    currentTimeView.setVisibility(View.VISIBLE);
	}
    }

    private void resetSeekBar() {
	if (seekBar == null) {
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
	}
	if (seekBar != null) {
	    seekBar.setProgress(0);
	}
	// Resets both the bar and the time text so a stopped player shows the start position.
	setCurrentTimeText("0:00");
    }

    private static String formatTime(int millis) {
	return TimeFormat.format(millis);
    }

    private static boolean tracePlayback() {
	return true;
    }

    private static boolean traceSeek() {
	return false;
    }

    private static boolean traceNowPlaying() {
	return true;
    }

    /**
     * Returns false, so the service connection and list handover turn position restore off.
     */
    private static boolean autoPlayEnabled() {
	return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Options menu

    private boolean shareMenuShown = true;

    private boolean retainedInstance;

    private MenuItem refreshItem;

    private LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;

    // Toggles the visibility of the current time while playback is paused
    private boolean blinkVisible = false;

    /**
     * Each tick flips the current-time view between visible and invisible, so a paused player
     * shows a blinking time. The Blinker decides the tick timing.
     */
    private Blinker blinker = new Blinker(new Runnable() {
	@Override
	public void run() {
	    if (currentTimeView != null) {
		currentTimeView.setVisibility(
			blinkVisible ? View.VISIBLE : View.INVISIBLE);
		blinkVisible = !blinkVisible;
	    }
	}
    });

    ///////////////////////////////////////////////////////////////////////////
    // Service connections

    private ServiceConnection playerConnection = new ServiceConnection () {

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
	    // The binder holds a reference to the service, which is read here to call it directly.
	    playerService = (AudioService) ((ServiceBinder)service).serviceRef.get();
	    serviceBound = true;

	    updateSeekBar();
	    traceSeek();

	    // If the service is paused, make sure the "now playing" time is blinking
	    if (playerService.getPlaybackState() ==
		    AudioService.PlaybackState.Paused) {
		startBlinking();
	    }

	    // Verify that playlist contained in service points to the same items
	    // as in the structure

	    if (playlist != null && playerService != null) {
		Playlist playerList = playerService.getPlaylist();

		// A service with a non-empty list that is the same as ours gives its instance to the
		// activity and adapter, so mode and cursor changes apply to one shared object. A service
		// with a different non-empty list is left alone; an empty or missing one receives this
		// activity's list.
		if (playerList != null && playerList.size() != 0) {
		    if (playlist.isSameAs(playerList)) {
			// Use the playlist the service is using
		    	playlist = playerList;

			playerService.startPosition = 0;
			playerService.setRestorePosition(autoPlayEnabled());
			autoPlayEnabled();

		        PlaylistAdapter adapter =
			    (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
			    adapter.setPlaylist(playerList);
			}
		    }
		} else {
		    // Load up service with this list
		    playerService.setPlaylist(playlist);
		    playerService.startPosition = 0;
		    playerService.setRestorePosition(autoPlayEnabled());
		}

		autoPlayEnabled();

		// On a fresh start, track 0 is played once the service is connected, if it is stopped or
		// paused on a different list.
		if (pendingRefresh) {
		    if (playerService.isStopped() ||
			(playerService.isPaused() && !playlist.isSameAs(playerService.getPlaylist()))) {
		        playTrackAt(0);
		    }

		    // Cleared whether or not track 0 was started, so a later connection cannot start it
		    // again.
		    pendingRefresh = false;
		}
	    }

	    // Icons follow the stored modes once the service is known.
	    updateModeIcons();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
	    // Only the flag is cleared; playerService keeps its last reference until onDestroy.
	    serviceBound = false;
	}
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    autoPlayEnabled();
	}
    }

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCache cache;

    private ServiceConnection cacheConnection =
	new ServiceConnection() {
	    @Override
	    public void onServiceConnected(
		    ComponentName className,
		    IBinder service) {

		// Switches the cache service to this activity's own cache file once connected.
		cacheService =
		    (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
		cacheBound = true;

		cacheService.switchToCacheFile(
				"Audio104971_cache.dat");
		autoPlayEnabled();
	    }

	    @Override
	    public void onServiceDisconnected(
		    ComponentName className) {

		cacheBound = false;
		cache = null;
		autoPlayEnabled();
	    }
	};

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * cache service gives for it.
     */
    private boolean isCached(String uri) {
	return cacheService != null && uri != null && uri.length() > 0
		&& new File(cacheService.getPath(uri)).exists();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Cache state synchronisation

    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

	/**
	 * Must be set before execute, since doInBackground reads the activity's playlist and services
	 * directly.
	 */
	Audio104971 activity;

	@Override
	protected Boolean doInBackground(Object... nothing) {
	    boolean notify = false;

	    // Brings the cache records in line with files on disk and with the player's current state;
	    // the returned flag tells onPostExecute whether the rows need redrawing.
	    if (activity.playlist != null && activity.cacheService != null) {
		boolean cacheEnabled =
		    CachePrefs.isAutoCacheEnabled();
		boolean downloadQueued =
		    CachePrefs.isAutoDeleteEnabled();

		if (activity.playerService != null) {
		    boolean playing =
			activity.playlist.isSameAs(activity.playerService.getPlaylist());
		    // When another list is playing, the empty item never matches a row, so no row is
		    // treated as current.
		    AudioItem current = playing ? activity.playerService.getCurrentItem()
					    : AudioItem.empty();
		    int size = activity.playlist.size();

		    for (int i = 0; i < size && !isCancelled(); i++) {
			AudioItem audio = activity.playlist.getItem(i);
			if (audio == null) continue;

			String uri = audio.uri;

			boolean currentItem = audio.isSameItem(current);

			if (activity.cacheService.hasItem(uri)) {
			    CacheItem cacheItem = activity.cacheService.getItem(uri);

			    // Clear the downloaded flag if the file is not available
			    if (cacheItem.isDownloaded &&
				!(cacheEnabled && activity.isCached(uri))) {
				activity.cacheService.setDownloaded(
							uri, false);
				notify = true;
			    }

			    CacheItem.CacheState state = cacheItem.state;
			    // With auto delete enabled, queued items are downloaded here, apart from live
			    // streams and items that are not cacheable. Otherwise a record left PLAYING or
			    // STREAMING for a row that is not the current track is set to STOPPED.
			    if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
				if (audio.isCacheable() && !audio.type.isLiveStream()) {
				    activity.cacheService.download(
							audio.uri, false, false);
				}
			    } else if ((state == CacheItem.CacheState.PLAYING ||
				       state == CacheItem.CacheState.STREAMING) &&
				       (!playing || !currentItem)) {
				activity.cacheService.setStatus(
							uri, CacheItem.CacheState.STOPPED);
				notify = true;
			    }
			}

			// Example: the current row while the service streams gets STREAMING; while it plays a
			// local file, PLAYING; while paused, PAUSED. A current row that is neither playing nor
			// paused is skipped.
			if (playing && currentItem) {
			    // Verify that the current item matches current state
			    CacheItem.CacheState state;
			    if (activity.playerService.isPlaying()) {
				if (activity.playerService.isStreaming()) {
				    state = CacheItem.CacheState.STREAMING;
				} else {
				    state = CacheItem.CacheState.PLAYING;
				}
			    } else {
				if (!activity.playerService.isPaused()) {
				    continue;
				}
				state = CacheItem.CacheState.PAUSED;
			    }

			    activity.cacheService.setStatus(uri, state);
			    notify = true;
			}
		    }
		} else {
		    // Without a player service only the downloaded flags are checked.
		    int size = activity.playlist.size();

		    for (int i = 0; i < size && !isCancelled(); i++) {
			AudioItem audio = activity.playlist.getItem(i);
			if (audio == null) continue;

			String uri = audio.uri;

			if (activity.cacheService.hasItem(uri) &&
			    activity.cacheService.getItem(uri).isDownloaded &&
			    !(cacheEnabled && activity.isCached(uri))) {
			    activity.cacheService.setDownloaded(uri, false);
			    notify = true;
			}
		    }
		}
	    }

	    return new Boolean(notify);
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    // A cancelled task does not touch the views, since onStop may have already run.
	    if (!isCancelled() && result && activity.recyclerView != null)
	    {
		RecyclerView.Adapter adapter =
		    activity.recyclerView.getAdapter();

		if (adapter != null) adapter.notifyDataSetChanged();
	    }
	}
    }

    private CacheSyncTask cacheTask;

    ///////////////////////////////////////////////////////////////////////////
    // Broadcast receivers

    public class AudioServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();

	    // Broadcasts are ignored unless the service is playing this activity's list, so another
	    // list's playback does not change these controls.
	    if (!isPlaylistPlaying()) return;

	    if ("com.mivorio.dev547329.app554478.broadcast.STATE_CHANGED".equals(action)) {
		String stateStr = intent.getStringExtra(
				    "com.mivorio.dev547329.app554478.extra.STATE");
		intent.getIntExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);

		// The state name is parsed with valueOf, which throws for a null or unknown name.
		switch (AudioService.PlaybackState.valueOf(stateStr)) {
		case Preparing:
		    if (playerService != null) {
			setTrackTitle(playerService.getNowPlayingText());
		    }
		    updatePlayPauseButtons(true);
		    stopBlinking();
		    if (seekBar != null) {
			seekBar.setProgress(0);
		    }
		    setCurrentTimeText("0:00");
		    break;
		case Stopped:
		    resetSeekBar();
		    updatePlayPauseButtons(false);
		    stopBlinking();
		    if (statusText != null &&
			!statusText.equals(getString(R.string.no_track))) {
			setTrackTitle("");
		    }
		    break;
		case Playing:
		    tracePlayback();
		    updateSeekBar();
		    updatePlayPauseButtons(true);
		    stopBlinking();
		    break;
		case Paused:
		    updatePlayPauseButtons(false);
		    startBlinking();
		    break;
		default:
		    break;
		}

		// Every state change redraws the rows, since they show each track's play state.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) adapter.notifyDataSetChanged();
	    } else if ("com.mivorio.dev547329.app554478.broadcast.POSITION_CHANGED".equals(action)) {
		if (seekBar != null) {
		    int position = intent.getIntExtra(
			    "com.mivorio.dev547329.app554478.extra.SEEK_POSITION", 0);
		    // The reported position is used both for the bar and for the formatted time text.
		    seekBar.setProgress(position);
		    setCurrentTimeText(formatTime(position));
		} else {
		    traceSeek();
		}
	    } else if ("com.mivorio.dev547329.app554478.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		traceNowPlaying();
		String nowPlayingText = intent.getStringExtra(
			"com.mivorio.dev547329.app554478.extra.NOW_PLAYING_TEXT");

		// Don't show Now Playing text at all unless it's relevant
		if (nowPlayingText == null || nowPlayingText.length() == 0) {
		    nowPlayingText = getString(R.string.no_track);
		} else if (playerService != null &&
		    playerService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
		    statusText != null &&
		    !statusText.equals(getString(R.string.no_track))) {
		    nowPlayingText = "";
		}
		setTrackTitle(nowPlayingText);
	    } else if ("com.mivorio.dev547329.app554478.broadcast.TRACK_CHANGED".equals(action)) {
		// Nothing to do
	    } else if ("com.mivorio.dev547329.app554478.broadcast.ERROR".equals(action)) {
		String error = intent.getStringExtra(
			"com.mivorio.dev547329.app554478.extra.ERROR_MESSAGE");

		if (error != null) setTrackTitle(error);
	    }
	}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if ("com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_SET".equals(action)) {
		// Do nothing yet
	    } else if ("com.mivorio.dev547329.app554478.SetRingtoneService.ERROR".equals(action)) {
		// Do nothing yet
	    }
	}
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();

	    if ("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.broadcast.PLAYLIST_LOADED"
			.equals(action)) {

		// Only hand the loaded list to the player if it was
		// already playing the same list
		boolean autoplay = true;
		// Autoplay is off when no service is bound or the service holds a different list; a
		// service with no list keeps it on.
		if (playerService == null ||
		    (playerService.getPlaylist() != null &&
		     !playerService.getPlaylist().isSameAs(playlist))) {
		    autoplay = false;
		}

		// Retrieve the current modes so that they can be preserved
		Playlist.RepeatMode repeatMode =
		    getSavedRepeatMode();
		Playlist.ShuffleMode shuffleMode =
		    getSavedShuffleMode();

		Playlist loadedList =
		    Audio104971_PlaylistManager.getCurrentPlaylist();

		if (loadedList != null) {
		    playlist = loadedList;
		    // The loaded list takes the stored modes, so modes changed while it was loading are
		    // not lost.
		    playlist.repeatMode = repeatMode;
		    playlist.shuffleMode = shuffleMode;

		    syncServicePlaylist(playlist);

		    refreshPlaylistView();

		    updateModeIcons();

		    // The loaded list is saved back right away through the playlist manager.
		    savePlaylist();

		    if (autoplay) {
			playerService.setPlaylist(playlist);
			playerService.startPosition = 0;
		    }

		    tracePlayback();
		    updateSeekBar();
		    traceSeek();

		    if (playerService != null && isPlaylistPlaying() &&
			playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
			startBlinking();
		    }

		    autoPlayEnabled();
		}
	    } else if ("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			.equals(action)) {
		// No saved list was usable, so the list is built again from the resources.
		expandPlaylist();
	    } else if ("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			.equals(action)) {
		boolean autoplay = true;
		if (playerService == null ||
		    (playerService.getPlaylist() != null &&
		     !playerService.getPlaylist().isSameAs(playlist))) {
		    autoplay = false;
		}

		// Retrieve the current modes so that they can be preserved
		Playlist.RepeatMode repeatMode =
		    getSavedRepeatMode();
		Playlist.ShuffleMode shuffleMode =
		    getSavedShuffleMode();

		Playlist loadedList =
		    Audio104971_PlaylistManager.getCurrentPlaylist();

		if (loadedList != null) {
		    playlist = loadedList;
		    playlist.repeatMode = repeatMode;
		    playlist.shuffleMode = shuffleMode;

		    syncServicePlaylist(playlist);

		    refreshPlaylistView();

		    updateModeIcons();

		    if (autoplay) {
			playerService.setPlaylist(playlist);
			playerService.startPosition = 0;
		    }

		    autoPlayEnabled();
		}

		// The spinner stops after expansion even when the manager returned no list.
		hideRefreshAction();
	    } else if ("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.broadcast.PLAYLIST_SAVED"
			.equals(action)) {
		// Nothing here
	    } else if ("com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.broadcast.ERROR"
			.equals(action)) {
		String statusString = intent.getStringExtra(
			"com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS");

		if (statusString != null) {
		    // The status name is parsed with valueOf, so it must be a PlaylistStatus constant.
		    // Only an expansion error stops the spinner; load and save errors change nothing here.
		    PlaylistStatus status =
			    PlaylistStatus.valueOf(statusString);
		    switch (status) {
		    case ERROR_EXPANDING:
			hideRefreshAction();
			break;
		    case ERROR_LOADING:
		    case ERROR_SAVING:
			break;
		    default:
			break;
		    }
		}
	    }
	}
    }

    /**
     * Creates the adapter the first time and afterwards only gives it the new list, then scrolls
     * to the index saved by savePlaybackState.
     */
    private void refreshPlaylistView() {
	if (recyclerView == null) return;

	PlaylistAdapter adapter =
	    (PlaylistAdapter) recyclerView.getAdapter();

	if (adapter == null) {
	    recyclerView.setAdapter(
	        new PlaylistAdapter(
		    this,
		    this,
		    this,
		    playlist,
		    R.layout.audio_list_row_audio104971));
	} else {
	    adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    if (adapter != null) {
		adapter.setPlaylist(playlist);
	    }
	}

	// This is the activity's own preference store from getPreferences, separate from the named
	// file used for shuffle and repeat modes.
	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	if (prefs != null) {
	    int listIndex =
		    prefs.getInt("listIndex", 0);
	    if (layoutManager != null) {
		layoutManager.scrollToPosition(listIndex);
	    }
	}

	// Same fresh-launch rule as in onServiceConnected; whichever runs first with both a list and a
	// service consumes pendingRefresh.
	if (pendingRefresh && playlist != null &&
	    playerService != null) {
	    boolean sameList = playlist.isSameAs(playerService.getPlaylist());

	    // On a fresh start, track 0 plays when the service is stopped, or is paused on a
	    // different list. pendingRefresh is then cleared in either case.
	    if (playerService.isStopped() ||
		(playerService.isPaused() && !sameList)) {
	        playTrackAt(0);
	    }

	    pendingRefresh = false;
	}
    }

    ///////////////////////////////////////////////////////////////////////////
    // Manage persisted activity state & preferences

    private SharedPreferences getPrefs()
    {
	// Shuffle and repeat modes are stored in this named file.
	return getSharedPreferences(
		"com.mivorio.dev547329.app554478.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
	SharedPreferences prefs = getPrefs();
	// The stored name is parsed with valueOf, defaulting to OFF when absent. The fallbacks below
	// run only when no preferences object is returned.
	Playlist.RepeatMode repeatMode =
	    (prefs != null)
		    ? Playlist.RepeatMode.valueOf(
			    prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()))
		    : null;

	if (repeatMode == null) {
	    if (playlist != null) {
		repeatMode = playlist.repeatMode;
	    } else if (playerService != null) {
		repeatMode = playerService.getRepeatMode();
	    } else {
		repeatMode = Playlist.RepeatMode.OFF;
	    }
	}

	return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
	SharedPreferences prefs = getPrefs();
	// Same pattern as the repeat mode, defaulting to SEQUENTIAL under the "PLAYLIST_MODE" key.
	Playlist.ShuffleMode shuffleMode =
	    (prefs != null)
		    ? Playlist.ShuffleMode.valueOf(
			    prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()))
		    : null;

	if (shuffleMode == null) {
	    if (playlist != null) {
		shuffleMode = playlist.shuffleMode;
	    } else if (playerService != null) {
		shuffleMode = playerService.getShuffleMode();
	    } else {
		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    }
	}

	return shuffleMode;
    }

    private void savePlaybackState() {
	if (layoutManager != null) {
	    // Uses the first fully visible row; NO_POSITION, as with an empty list, is stored as 0.
	    int listIndex =
		layoutManager.findFirstCompletelyVisibleItemPosition();

	    if (listIndex == RecyclerView.NO_POSITION) {
		listIndex = 0;
	    }

	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
	    	    editor.putInt("listIndex", listIndex);

		    // Save state of player and current track
		    if (playlist != null) {
			// Player state and current index are stored only when a playlist exists.
			editor.putString("playerState", playlist.state.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		    }

	    	    editor.commit();
		}
	    }
	}
    }

    /**
     * Without the menu item yet, the request is remembered in startProgressWhenReady and replayed in
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            // Replaces the refresh icon with the progress layout and clears the pending request.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            // Clearing the action view gives the refresh item its icon back.
            MenuItemCompat.setActionView(refreshItem, null);
        }
	startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
	boolean result = true;

	// Write-settings access needs a runtime check only from API 23; earlier versions treat it as
	// granted.
	if (Build.VERSION.SDK_INT >=
		Build.VERSION_CODES.M) {
	    result = Settings.System.canWrite(this);
	}
	return result;
    }

    private boolean hasTelephony() {
	TelephonyManager telManager =
	    (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	// A missing TelephonyManager is treated as a phone; PHONE_TYPE_NONE is the only answer that
	// counts as no telephony.
	return (telManager == null ||
		telManager.getPhoneType() !=
		    TelephonyManager.PHONE_TYPE_NONE);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Progress indicator

    private boolean startProgressWhenReady;
    /**
     * True for expandable lists; onCreateOptionsMenu keeps the refresh item only when it is set.
     */
    private boolean needsRefreshAction;

    ///////////////////////////////////////////////////////////////////////////
    // Track Information

    int accentColor = -1;

    /**
     * Set while the info dialog is open; saved and restored so the dialog comes back with its
     * content after rotation.
     */
    boolean showingTrackInfo;

    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * The item whose details are being fetched. It is saved in the instance state and cleared when
     * the fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Volatile so a value written from a background callback is seen by the main thread that reads
     * it in isNewLastBad.
     */
    volatile String lastBadUri;

    /**
     * The running info task, or null when none; kept so it can be cancelled from the progress
     * dialog or onDestroy.
     */
    InfoLoader infoTask;

    /**
     * True when the URI is non-null and differs from lastBadUri.
     */
    private boolean isNewLastBad(String uri) {
	return (uri != null && !uri.equals(lastBadUri));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Status display

    private boolean bindPending = false;

    private String statusText;
    private int toolbarColor;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * These starting values are replaced by applyThemeColors, which onCreate calls.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private void setTrackTitle(String status) {
	// The text is kept in statusText even when the title view is missing, so it can be saved and
	// restored.
	statusText = status;

	if (titleView == null) {
	    titleView = (TextView) findViewById(R.id.track_title);
	}

	if (titleView != null) {
	    titleView.setText(status);
	}
    }

    /**
     * One Toast is reused, so quick mode changes replace the shown text instead of queuing several
     * toasts.
     */
    private void showToast(String text) {
	if (text != null && text.length() > 0) {
	    if (toast == null) {
		toast = Toast.makeText(this, "",
					Toast.LENGTH_SHORT);
	    }
	    if (toast != null) {
		toast.setText(text);
		toast.show();
	    }
	}
    }

    ///////////////////////////////////////////////////////////////////////////
    // Player service state

    private boolean serviceBound = false;
    private AudioService playerService;

    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private void applyThemeColors(int color) {
	// -1 takes the active color from the toolbar theme's primary text color; any other value is
	// used as the active color directly.
	if (color == -1) {
	    int paletteTheme = ThemeUtils.getThemeResId(this,
		R.attr.toolbar_theme);

	    if (paletteTheme != 0) {
		activeColor =
		    ThemeUtils.getPrimaryTextColor(
			ThemeUtils.getThemedContext(this, paletteTheme));
	    }
	} else {
	    activeColor = color;
	}

	// The inactive color starts equal to the active one and is replaced by the theme's secondary
	// text color when a toolbar theme is set. Shuffle and repeat icons start in the inactive
	// color.
	inactiveColor = activeColor; // Start these the same

	// Adjust inactiveColor for theme if necessary
	int paletteTheme = ThemeUtils.getThemeResId(this,
	    R.attr.toolbar_theme);

	if (paletteTheme != 0) {
	    inactiveColor = ThemeUtils.getSecondaryTextColor(
		ThemeUtils.getThemedContext(this, paletteTheme), activeColor);
	}

	// Color all the img object colors directly

	ImageView tmpImg = (ImageView) findViewById(R.id.play);

	if (tmpImg != null) {
	    tmpImg.setColorFilter(
		activeColor, PorterDuff.Mode.SRC_IN); 
	}

	tmpImg = (ImageView) findViewById(R.id.pause);

	if (tmpImg != null) {
	    tmpImg.setColorFilter(
		activeColor, PorterDuff.Mode.SRC_IN); 
	}

	TextView trackTitleView = (TextView) findViewById(
					R.id.track_title);
	if (trackTitleView != null) {
	    trackTitleView.setTextColor(activeColor);
	}

	TextView currentTime = (TextView) findViewById(R.id.time_current);

	if (currentTime != null) {
	    currentTime.setTextColor(activeColor);
	}

	tmpImg = (ImageView) findViewById(R.id.prev);

	if (tmpImg != null) {
	    tmpImg.setColorFilter(
		activeColor, PorterDuff.Mode.SRC_IN); 
	}

	tmpImg = (ImageView) findViewById(R.id.next);

	if (tmpImg != null) {
	    tmpImg.setColorFilter(
		activeColor, PorterDuff.Mode.SRC_IN); 
	}

	tmpImg = (ImageView) findViewById(R.id.indicator_shuffle);

	if (tmpImg != null) {
	    tmpImg.setColorFilter(
		inactiveColor, PorterDuff.Mode.SRC_IN); 
	}

	tmpImg = (ImageView) findViewById(R.id.indicator_repeat);

	if (tmpImg != null) {
	    tmpImg.setColorFilter(
		inactiveColor, PorterDuff.Mode.SRC_IN); 
	}

	TextView totalTime = (TextView) findViewById(R.id.time_total);

	if (totalTime != null) {
	    totalTime.setTextColor(activeColor);
	}
    }

    ///////////////////////////////////////////////////////////////////////////
    // Dynamic ringtone creation

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and for ringtones that the device has telephony. Only
     * then is the item, its folder and the ringtone type sent to SetRingtoneService.
     */
    private void startSetRingtoneService(int trackIndex,
					     int type) {
	String externalStorage =
	    Environment.getExternalStorageState();

	if (Environment.MEDIA_MOUNTED.equals(externalStorage)) {
	    if (playlist == null) {
		Toast.makeText(this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		return;
	    }

	    AudioItem audioItem = null;

	    if (playlist.isValidIndex(trackIndex)) {
		audioItem = playlist.getItem(trackIndex);
	    }

	    if (audioItem != null) {
		if (audioItem.type.isLiveStream()) {
		    // Live streams can't be used for ringtones, alarm or 
		    //  notification sounds
		    Toast.makeText(
			this,
			getString(
			    R.string.unable_to_set_live_stream,
			    getRingtoneTypeLabel(type)
			),
			Toast.LENGTH_LONG
		    ).show();
		    return;
		} else if (!hasTelephony() &&
		    type == RingtoneManager.TYPE_RINGTONE) {
		    Toast.makeText(
			this,
			R.string.unable_to_set_ringtone_on_wifi,
			Toast.LENGTH_LONG
		    ).show();
		    return;
		}

		Intent inRingtone = new Intent(this, SetRingtoneService.class);
		inRingtone.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_ITEM", audioItem);
		inRingtone.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		inRingtone.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_TYPE", type);
		startService(inRingtone);
	    } else {
		Toast.makeText(this,
			R.string.error_could_not_get_selected_item,
			Toast.LENGTH_LONG).show();
	    }
	} else {
	    Toast.makeText(this,
		    getString(
		    R.string.unable_to_set_no_external_storage,
		    getRingtoneTypeLabel(type)),
		    Toast.LENGTH_LONG).show();
	}
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
	int typeResId = 0;

	switch (type) {
	case RingtoneManager.TYPE_RINGTONE:
	    typeResId = R.string.ringtone;
	    break;
	case RingtoneManager.TYPE_NOTIFICATION:
	    typeResId = R.string.notification_sound;
	    break;
	case RingtoneManager.TYPE_ALARM:
	    typeResId = R.string.alarm_sound;
	    break;
	default:
	    throw new IllegalArgumentException(
				"Invalid type: " + type);
	}

	return getString(typeResId);
    }

    /**
     * The pending code and index are stored before the dialog so onActivityResult can continue the
     * action after the settings screen.
     */
    private void requestWriteSettingsPermission(int requestCode,
						    final int trackIndex) {
	pendingRequestCode = requestCode;
	pendingTrackIndex = trackIndex;

	showConfirmDialog(
		getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog,
					int clickedButton) {
			switch (clickedButton) {
			case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
				Settings.ACTION_MANAGE_WRITE_SETTINGS);
			    // The package URI opens the write-settings page for this app directly.
			    intent.setData(Uri.parse(
					    "package:com.mivorio.dev547329.app554478"));
                            startActivityForResult(intent,
				    REQUEST_WRITE_SETTINGS);
			    break;
			case DialogInterface.BUTTON_NEGATIVE:
			default:

			    pendingRequestCode = -1;
			    pendingTrackIndex = -1;
			    break;
			}
		    }
		},
		new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		    }
		}
	);
    }

    /**
     * Stores the pending action, then asks for storage permission, with an explanation dialog
     * first when the platform recommends one. With permission already held, the action runs at
     * once and the pending values are cleared.
     */
    private void requestStoragePermissionThen(int requestCode,
							final int trackIndex) {
	this.pendingRequestCode = requestCode;
	this.pendingTrackIndex = trackIndex;

	if (ContextCompat.checkSelfPermission(this,
	    Manifest.permission.WRITE_EXTERNAL_STORAGE)
		!= PackageManager.PERMISSION_GRANTED) {
	    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		// Show an explanation to the user *asynchronously*
		// -- don't block this thread waiting for the user's response!
		// After the user sees the explanation, try again to request
		// the permission.

		showConfirmDialog(
			getString(
			R.string.file_save_permission_request),
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
						int clickedButton) {
				switch (clickedButton) {
				case DialogInterface.BUTTON_POSITIVE:
				    ActivityCompat.requestPermissions(Audio104971.this,
					new String[] 
					{
					    Manifest.permission.
						WRITE_EXTERNAL_STORAGE
					},
					pendingRequestCode);
				    break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:

				    pendingRequestCode = -1;
				    pendingTrackIndex = -1;
				    break;
				}
			    }
			},
			new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			    }
			}
		);
	    } else {
		// No explanation needed, we can request the permission.
		ActivityCompat.requestPermissions(this,
			new String[] 
			{
			    Manifest.permission.
				WRITE_EXTERNAL_STORAGE
			},
			requestCode);
	    }
	} else {
	    // Permission has already been granted

	    switch (requestCode) {
	    // Maps the group id to the RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
	    case 1:
		startSetRingtoneService(trackIndex,
		    RingtoneManager.TYPE_RINGTONE);
		break;
	    case 2:
		startSetRingtoneService(trackIndex,
		    RingtoneManager.TYPE_NOTIFICATION);
		break;
	    case 3:
		startSetRingtoneService(trackIndex,
		    RingtoneManager.TYPE_ALARM);
		break;
	    default:

		break;
	    }

	    pendingRequestCode = -1;
	    pendingTrackIndex = -1;
	}
    }

    /**
     * A granted result runs the action for pendingTrackIndex, which requestStoragePermissionThen
     * stored. An empty grant array, as on an interrupted request, counts as denied. The pending
     * values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
	String[] permissions, int[] grantResults) {
	// Handle the result of the permission request: it could
	// have been granted or denied.
	switch (requestCode) {
	case 1:

	    if (grantResults.length > 0 &&
		grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		startSetRingtoneService(pendingTrackIndex,
					RingtoneManager.TYPE_RINGTONE);
	    }
	    break;
	case 2:

	    if (grantResults.length > 0 &&
		grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		startSetRingtoneService(pendingTrackIndex,
					RingtoneManager.TYPE_NOTIFICATION);
	    }
	    break;
	case 3:
	    if (grantResults.length > 0 &&
		grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		startSetRingtoneService(pendingTrackIndex,
					RingtoneManager.TYPE_ALARM);
	    }
	    break;
	default:

	    super.onRequestPermissionsResult(requestCode, 
				permissions, grantResults);
	    break;
	}

	pendingRequestCode = -1;
	pendingTrackIndex = -1;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Seek bar and time display

    private final Handler handler = new Handler();
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;

    private int displayRotation = -1;

    /**
     * While the service is playing, the runnable posts itself again on the seek bar every second,
     * so the bar and time text keep moving. It stops once playback stops or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
	@Override
	public void run() {
	    if (playerService != null) {
		if (seekBar != null) {
		    int position = playerService.getPosition();

		    if (position != -1) {
			seekBar.setProgress(position);
			setCurrentTimeText(formatTime(position));
		    } else {
			seekBar.setProgress(position);
			setCurrentTimeText("0:00");
		    }

		    if (playerService.isPlaying()) {
			seekBar.postDelayed(progressUpdater,
					DateUtils.SECOND_IN_MILLIS);
		    }
		    return;
		}
		traceSeek();
	    }
	}
    };

    /**
     * The seek bar is looked up again on each call, since onStop cleared it. It is disabled unless
     * the service plays this activity's list, and the maximum is the track duration.
     */
    private void updateSeekBar() {
	seekBar = (SeekBar) findViewById(R.id.seekbar);
	if (seekBar == null) return;

	if (playerService == null || !isPlaylistPlaying()) {
	    seekBar.setEnabled(false);
	    return;
	}

	seekBar.setEnabled(true);

	if (playerService.isTrackLoaded()) {
	    seekBar.setMax(playerService.getDuration());

	    if (titleView == null) {
		setTrackTitle(playerService.getNowPlayingText());
	    }

	    int currentPosition = playerService.getPosition();

	    if (currentPosition != -1) {
		seekBar.setProgress(currentPosition);
		setCurrentTimeText(TimeFormat.format(currentPosition));
	    } else {
		seekBar.setProgress(0); // Unknown
		setCurrentTimeText("0:00");
	    }

	    int duration = playerService.getDuration(); // may be -1

	    // A duration of -1 from the service shows "0:00" as the total time.
	    setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");

	    if (playerService.isPlaying()) {
		seekBar.postDelayed(progressUpdater,
					DateUtils.SECOND_IN_MILLIS);
	    }
	} else {
	    seekBar.setProgress(0);
	}

	// The listener is set again on each call so it works on the seek bar just found.
	seekBar.setOnSeekBarChangeListener(
	    new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(
			SeekBar seekBar,
			int progress,
			boolean fromUser) {

		    // Changes made in code, such as the updater's setProgress, also reach this method;
		    // only changes by the user send a seek, which avoids seeking back to the reported
		    // position.
		    if (fromUser) {
			if (playerService != null) {
			    if (isPlaylistPlaying()) {
				playerService.seekTo(progress);
			    }
			    setCurrentTimeText(formatTime(progress));
			}
		    }
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { }

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) { }
	    }
	);

	// The play and pause buttons follow the service's playing state whenever the seek bar is set
	// up.
	updatePlayPauseButtons(playerService.isPlaying());
    }

    private void setCurrentTimeText(String newText) {
	// The view is looked up once and cached; onStop does not clear this field.
	if (currentTimeView == null) {
	    currentTimeView = (TextView)findViewById(R.id.time_current);
	}
	if (currentTimeView != null) {
	    currentTimeView.setText(newText);
	}
    }

    private void setTotalTimeText(String newText) {
	if (totalTimeView == null) {
	    totalTimeView = (TextView)findViewById(R.id.time_total);
	}
	if (totalTimeView != null) {
	    totalTimeView.setText(newText);
	}
    }


}
