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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
 * Registered as the OnClickListener of each transport button, and passed to PlaylistAdapter as
 * both its item-click and its context-menu listener, so row taps land in onItemClick and row menus
 * in onCreateItemContextMenu.
 */
public class Audio104987 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are set up first, then the way the playlist is obtained is decided, and only after
        // that are the volume stream, ad and theme applied; binding to the playback service waits
        // for onStart.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio104987_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility later and repeats the same lazy lookup.
        if (playButton == null) {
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
        // Previous, next, shuffle and repeat are only wired to onClick here; they are looked up
        // again by id whenever they are recoloured.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, because this and many later calls use
        // recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the accent colour as not yet read, so it is fetched once per instance.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean gettingTrackInfo;
        // When restoring from a bundle, gettingTrackInfo starts as the saved dialog flag and is
        // also set when a track-info fetch was still pending, shown by a saved trackInfoItem.
        // These keys must stay in step with onSaveInstanceState.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = gettingTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes straight into the title view, so the now-playing line
            // survives recreation before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh and spinner state are restored so that the options menu, built after
            // onCreate, shows the same refresh item and spinner as before.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        // Only a fresh start asks for auto-play; after recreation the current playback is left
        // alone. The flag is consumed by refreshPlaylistView or onServiceConnected, whichever
        // first runs with both a playlist and a service.
        pendingAutoPlay = savedInstanceState == null;
        // When the manager is not loading or expanding, the playlist is built here. Otherwise the
        // manager is still at work on one. In that case the refresh flags are recomputed only on a
        // fresh start, and the spinner is restarted if expansion is still under way.
        if (!Audio104987_PlaylistManager.isLoadingOrExpanding(this)) {
            // Chooses between the managed path, where the list is loaded from a saved file and
            // expanded if needed, and building the list straight from resources.
            playlistExpandable = Playlist.numberOfTracksMatchesNumberOfTypes(this, R.array.Audio104987_track_types,
                    R.array.Audio104987_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // A saved file may be up to 86400000 ms old, which is 24 × 60 × 60 × 1000, one
                // day. The maximum age is 0 instead when the track-info dialog was showing or its
                // fetch was pending. The list arrives later through PlaylistManagerReceiver.
                loadPlaylist(!trackInfoShowing && !gettingTrackInfo ? DEFAULT_EXPANDED_PLAYLIST_EXPIRY_MILLISECS : 0L);
            } else {
                // On the direct path the list is built from the file, title, description and type
                // arrays, then stamped with the persisted modes and this class name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.internalKey = PLAYLIST_STORAGE_KEY;
                Playlist.PlaylistExpander loaded = expander.addTrackDetailsFromResources(this, R.array.Audio104987_track_files,
                        R.array.Audio104987_track_titles,
                        R.array.Audio104987_track_descriptions,
                        R.array.Audio104987_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.parentClass = getClass().getName();
                // create() yields the list at once; refreshPlaylistView then builds the adapter,
                // and it may auto-play if the service is already bound.
                playlist = loaded.create();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.numberOfTracksMatchesNumberOfTypes(this, R.array.Audio104987_track_types,
                        R.array.Audio104987_track_files);
            }
            if (Audio104987_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the listening_to text for an item. For example, title "Song", artist "A", no album
     * and year "1999" give "Song (A, 1999)", followed by a space and the url when the item shows
     * its url. Without a title only the url is used. A null item, or one with neither title nor
     * url, gives an empty string.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showArtist || showAlbum || showYear) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showAlbum) {
                        // Without an artist the album leads; for example title "Song", album "B"
                        // and year "2001" give "Song (B, 2001)", and a year alone gives "Song
                        // (2001)".
                        title += album;
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result is returned without the listening_to wrapper, which lets the share code
        // test its length and fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio104987_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Determines whether this activity is a "detail" activity.
     *
     * @return  True if this is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ActivityParentChecker reachabilityChecker = new MivorioActivity.ActivityParentChecker();

    /**
     * The item whose info is being fetched for DIALOG_GET_TRACK_INFO. It is non-null only while a
     * fetch is pending, and it is saved so a recreated activity can restart the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    InfoLoader infoTask;
    /**
     * The trackInfo strings are filled by showTrackInfo, written into trackInfoView by
     * onPrepareDialog, and carried through onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel. onSaveInstanceState
     * uses it to decide whether to record the scroll offset.
     */
    boolean trackInfoShowing;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView, applied again by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Content view of DIALOG_TRACK_INFO, inflated in onCreateDialog; it stays null until that
     * dialog is first created.
     */
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // primary data

    private Playlist playlist;
    /**
     * True only on a fresh start, until the first chance to play track 0 has been taken.
     */
    private boolean pendingAutoPlay;
    private boolean retaining;
    /**
     * Url of the last live stream whose info page could not be used; isNewUri compares against it
     * so that stream is not queried again. Being volatile, a write from another thread becomes
     * visible to the UI thread.
     */
    volatile String lastBadUri;
    /**
     * True when the playlist goes through Audio104987_PlaylistManager. It controls whether onStop
     * saves the list and whether onRestart reloads or expands it again.
     */
    private boolean playlistExpandable;

    // UI

    private MenuItem refreshItem;
    /**
     * Set when a spinner is requested before refreshItem exists. onCreateOptionsMenu honours it,
     * and startRefreshSpinner and stopRefreshSpinner clear it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; only managed playlists get one.
     */
    private boolean refreshAvailable;
    /**
     * seekBar and titleView are dropped in onStop and looked up again on demand; the time views
     * and buttons are cached lazily by their setters.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last toolbar background colour from onToolbarSwatchReady, which is also painted on the music
     * controls.
     */
    private int toolbarColor;
    int accentColor = -1;
    /**
     * The pending sound request (1 to 3) and its playlist index; -1 in either means nothing is
     * pending. Together they carry the request across the settings screen, the rationale dialog
     * and the permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private int displayRotation = -1;
    /**
     * Phase of the blinking elapsed time while paused; it flips on each blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Write-settings access is checked again with canWriteSettings instead of reading resultCode.
     * If it is allowed and a request is pending, the flow moves on to the storage-permission step;
     * if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_REQUEST_PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        applySoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles click events for widgets in this view.
     *
     * @param view	Widget that was clicked
     */
    @Override
    public void onClick(View view) {
        // Every transport action needs a bound service, except previous and next, which fall back
        // to moving the local playlist's current index when the service is on another list.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over this playlist and starts from position 0 at the playlist's
                    // current index, or at index 0 when no playlist exists yet.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev547329.app554478.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are forwarded as intents whichever list the service is
                    // playing.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list it moves itself; otherwise only the
                // highlighted row changes, and the adapter is redrawn to show it.
                if (isServiceOnPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServiceOnPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // A two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, updates the indicator,
     * persists the mode and shows an optional toast. Menu callers pass a null toast so no toast
     * appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles the local list at once; turning it off only changes
            // the mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same instance as the local list, that list was just
                // shuffled above. So the service list is shuffled only when it is a different
                // object or there is no local list.
                boolean needShuffle = playlist != null ? !pl.isSameInstance(playlist) : true;
                if (needShuffle) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name, which getShuffleMode reads back with valueOf; commit
                // writes synchronously.
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same shape as setShuffleMode: the service, the local list, the indicator, the preference
     * under KEY_REPEAT_MODE, then the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * One Toast is created lazily and reused, so successive mode changes update its text and show
     * it again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shuffle on keeps the current drawable and takes activeColor. Sequential and any other mode
     * restore the plain shuffle icon and take inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            int colorFilter;
            switch (mode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case SHUFFLE:
                    colorFilter = activeColor;
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon, while OFF and ALL_TRACKS use the plain repeat icon.
     * Only OFF and unknown modes end with inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            int colorFilter;
            switch (mode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeColor;
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorFilter = activeColor;
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service is playing this list; in every other case play shows,
        // so one of the two is visible whenever both exist.
        boolean isPlayingThisPlaylist = playing && isServiceOnPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Populates a menu for the given item in the playlist.
     *
     * @param menu	Menu to populate
     * @param index	Index in the playlist (NOT the view)
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Each entry's group id names the action and its item id carries the playlist
                // index, which is how onContextItemSelected recovers both. Track info is offered
                // only when the item exists.
                menu.add(MENU_ITEM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; notification, alarm and share depend
            // only on their flags.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(MENU_ITEM_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_ITEM_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ITEM_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_ITEM_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles context menu item selection.
     *
     * @param item	Selected MenuItem
     * @return	True if the item was handled here
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // handled starts true, so a known group returns true even when its branch does nothing.
        // Only an item id of -1 or an unknown group is passed to super.
        boolean handled = true;

        // The item id is read as the playlist index that onCreateItemContextMenu put there.
        int index = item.getItemId();
        switch (index) {
            case -1:
                handled = super.onContextItemSelected(item);
                return handled;
            default:
                int id = item.getGroupId();
                switch (id) {
                    case MENU_ITEM_RINGTONE:
                        // For each sound type the write-settings check comes first. Without that
                        // access the user is asked to open the system screen, and onActivityResult
                        // resumes with the stored request.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                applySoundWithPermission(REQUEST_CODE_REQUEST_PERMISSION_RINGTONE, index);
                            } else {
                                requestWriteSettings(REQUEST_CODE_REQUEST_PERMISSION_RINGTONE, index);
                            }
                            handled = true;
                        }
                        break;
                    case MENU_ITEM_NOTIFICATION:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                applySoundWithPermission(REQUEST_CODE_REQUEST_PERMISSION_NOTIFICATION, index);
                            } else {
                                requestWriteSettings(REQUEST_CODE_REQUEST_PERMISSION_NOTIFICATION, index);
                            }
                            handled = true;
                        }
                        break;
                    case MENU_ITEM_ALARM:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                applySoundWithPermission(REQUEST_CODE_REQUEST_PERMISSION_ALARM, index);
                            } else {
                                requestWriteSettings(REQUEST_CODE_REQUEST_PERMISSION_ALARM, index);
                            }
                            handled = true;
                        }
                        break;
                    // trackInfoItem must be set before showDialog, because onPrepareDialog reads
                    // it to choose and start the fetch task.
                    case MENU_ITEM_TRACK_INFO:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                handled = true;
                                audioItem.type.isLiveStream();
                                trackInfoItem = audioItem;
                                showDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                        break;
                    case MENU_ITEM_SHARE:
                        if (shareEnabled) {
                            handled = true;
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    // An item with no title and no url yields an empty string,
                                    // which is replaced by the app-name message.
                                    String text = buildTrackText(audioItem);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    case MENU_ITEM_PLAY_AS_AUDIO:
                    case MENU_ITEM_PLAY_AS_PODCAST:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        handled = true;
                        break;
                    // A bound cache service is called directly; otherwise the DELETE action is
                    // sent to AudioCacheService by intent with the uri, which starts the service
                    // if needed.
                    case MENU_ITEM_REMOVE_FROM_CACHE:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteItem(audioItem.uri);
                                    handled = true;
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev547329.app554478.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                    handled = true;
                                }
                            }
                        }
                        break;
                    case MENU_ITEM_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            // Only cacheable, non-live items are downloaded. The third download
                            // argument and the AUTOPLAY extra are true here and false for plain
                            // MENU_ITEM_DOWNLOAD.
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                    handled = true;
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev547329.app554478.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", true);
                                    startService(intent);
                                    handled = true;
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    case MENU_ITEM_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                    handled = true;
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev547329.app554478.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", false);
                                    startService(intent);
                                    handled = true;
                                }
                            }
                        }
                        break;
                    case MENU_ITEM_CANCEL_DOWNLOAD:
                        // Cancelling happens only through a bound cache service.
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                handled = true;
                            }
                        }
                        break;
                    // For the service's current track of this list, playback is moved to 0 with
                    // position restore off, and the cached progress is cleared too. Any other track only
                    // has its cached progress cleared, which needs the cache service. The list is
                    // redrawn only after a reset.
                    case MENU_ITEM_RESET_PROGRESS:
                        if (audioService != null && playlist != null) {
                            boolean reset = false;
                            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index);
                            if (isCurrentTrack) {
                                audioService.startPosition = 0;
                                audioService.setRestorePosition(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getCacheKey(index), 0);
                                }
                                reset = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getCacheKey(index), 0);
                                reset = true;
                            }
                            if (reset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    handled = true;
                                }
                            }
                        }
                        break;
                    case MENU_ITEM_STOP_PLAYBACK:
                        if (audioService != null && playlist != null) {
                            // Stop and pause act only on the service's current track of this list;
                            // both first set startPosition to 0 and turn off position restore.
                            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index);
                            if (isCurrentTrack) {
                                audioService.startPosition = 0;
                                audioService.setRestorePosition(false);
                                Intent intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                                handled = true;
                            }
                        }
                        break;
                    case MENU_ITEM_PAUSE_PLAYBACK:
                        if (audioService != null && playlist != null) {
                            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index);
                            if (isCurrentTrack) {
                                audioService.startPosition = 0;
                                audioService.setRestorePosition(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                                handled = true;
                            }
                        }
                        break;
                    default:
                        handled = super.onContextItemSelected(item);
                        break;
                }
        }

        return handled;
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The request and item index are stored before anything else, because the dialog callbacks and
     * onRequestPermissionsResult have only these fields to resume from. When storage permission is
     * already granted, the sound is applied at once and the pending state is cleared. Otherwise
     * the runtime request is made with requestCode (1–3), which onRequestPermissionsResult maps
     * back to a sound type. pendingItemIndex holds the playlist index of the item, not a
     * RingtoneManager type.
     */
    private void applySoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_CODE_REQUEST_PERMISSION_RINGTONE:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_REQUEST_PERMISSION_NOTIFICATION:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_REQUEST_PERMISSION_ALARM:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        } else {
            // When the system wants a rationale shown, a confirm dialog explains it first. OK
            // launches the request with pendingRequestCode as read at click time; Cancel,
            // dismissal or any other button clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio104987.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // Otherwise the system prompt appears directly with the same request code,
                // answered in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Stores the request, then asks the user for write-settings access. OK opens the system screen
     * for this package with code 50, which returns to onActivityResult; Cancel or dismissal clears
     * the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev547329.app554478"));
                        startActivityForResult(intent, REQUEST_CODE_REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Result code for the system write-settings screen; the runtime storage-permission requests
     * use 1 to 3, one per sound type.
     */
    private static final int REQUEST_CODE_REQUEST_PERMISSION_WRITE_SETTINGS = 50;
    private static final int REQUEST_CODE_REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_CODE_REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_CODE_REQUEST_PERMISSION_ALARM = 3;

    /**
     * Context menu group ids; onContextItemSelected switches on these, so each must be distinct.
     */
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION = 2;
    private static final int MENU_ITEM_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_PLAY_AS_AUDIO = 14;
    private static final int MENU_ITEM_PLAY_AS_PODCAST = 15;
    private static final int MENU_ITEM_PAUSE_PLAYBACK = 16;
    private static final int MENU_ITEM_STOP_PLAYBACK = 17;
    private static final int MENU_ITEM_RESET_PROGRESS = 18;
    private static final int MENU_ITEM_REMOVE_FROM_CACHE = 19;

    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * One day in milliseconds, 24 × 3,600,000.
     */
    private static final long DEFAULT_EXPANDED_PLAYLIST_EXPIRY_MILLISECS = 86400000L;
    /**
     * File name the playlist manager loads from and saves to.
     */
    private static final String MUSIC_PLAYLIST_FILENAME = "Audio104987_playlist.json";
    /**
     * Key given to every expander built here as its internalKey.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio104987/playlist_554478_547329_104987";

    /**
     * Before Android 6.0 (API 23) there is no separate write-settings grant to check, so access
     * counts as allowed; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which switches on the button; a back press or outside
        // tap goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code maps to its RingtoneManager type and uses pendingItemIndex for the
        // track. An empty grantResults, as when the prompt is interrupted, counts as refused.
        switch (requestCode) {
            case REQUEST_CODE_REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, whatever the code or outcome.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is created once and reused until removeDialog, and its content
        // is filled in onPrepareDialog on every show.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait interrupts the fetch, forgets the item and removes the
                // dialog, so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Sets the menu options for this activity.
     *
     * @param menu	Options menu for this view
     * @return	True if the menu could be populated
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is forced onto the toolbar with its icon; otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for a managed playlist, and a spinner requested before the
        // menu was built starts now.
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout once ads load late.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The binding itself is undone in onStop; here only the fetch task and the object
        // references are dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles menu item selections.
     *
     * @param item	MenuItem that was selected
     * @return	True if the selection was handled here
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // Share prefers what the service is playing: its now-playing text unless that is
                // the no_track placeholder, plus the item's uri for web links. Without a loaded
                // track the local current item is described instead.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.hasWebLink()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += trackItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            text = buildTrackText(playlist.getCurrentItem());
                        }
                    }
                }
                // With nothing to describe, the share text names the app.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only tells the user there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Scroll position and state are saved before expanding, so refreshPlaylistView can
                // restore the scroll when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // These two cases leave handled false, so super.onOptionsItemSelected also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu apply only once a playlist exists.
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
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position, playlist state and current index are saved on every pause for
        // refreshPlaylistView to use.
        savePlaybackState();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider line and text together when its value is non-empty, and hides
                // all three otherwise.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String text;
                        // An empty or missing title is shown as the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        title.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the text just set has
                            // been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // The fetch task depends on the source of trackInfoItem. A live stream is queried over
            // HTTP, unless its url equals lastBadUri, in which case the title and description are
            // shown straight away. An asset goes to AssetInfoTask, and anything else to RemoteCacheTask.
            // The task is stored in infoTask so the progress dialog's cancel listener and
            // onDestroy can cancel it.
            case DIALOG_GET_TRACK_INFO:
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        final AudioItem item = trackInfoItem;
                        if (isNewUri(item.uri)) {
                            trackInfoItem = item;
                            final Audio104987StatusCallback listener = new Audio104987StatusCallback(this, item);
                            InfoLoader.Callback itemHandler = new InfoLoader.Callback() {
                                public void onResult(String html, ItemResult result) {
                                    // A real result goes to Audio104987StatusCallback; the empty
                                    // result is recognised by identity with ItemResult.none().
                                    if (result != ItemResult.none()) {
                                        listener.onTrackSelected(result);
                                        return;
                                    }
                                    // An unreadable (-1) or unparsable (-3) page: the stream's url
                                    // is kept in lastBadUri, so it is not fetched again, and the
                                    // progress dialog ends with a toast.
                                    listener.onError(item.uri, html == null ? -1 : -3);
                                    infoTask = null;
                                    trackInfoItem = null;
                                    handler.post(new Audio104987ToastTask(Audio104987.this));
                                }
                            };
                            HttpInfoTask httpTask = new HttpInfoTask(itemHandler);
                            infoTask = httpTask;
                            httpTask.execute(item.uri);
                        } else {
                            // A url already known to fail is not fetched; the item's own title and
                            // description are shown through Audio104987ShowInfoTask.
                            handler.post(new Audio104987ShowInfoTask(this, item));
                        }
                    } else {
                        final AudioItem item = trackInfoItem;
                        trackInfoItem = item;
                        TrackInfoListener itemHandler = new Audio104987TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(itemHandler);
                            infoTask = assetTask;
                            try {
                                String assetFilename = item.uri;
                                // Assets are looked up under the playlist's folder, or under
                                // Playlist.DEFAULT_FOLDER without a playlist. For example, folder
                                // "music" and uri "a.mp3" open "music/a.mp3", while a null or
                                // empty folder leaves the uri as is.
                                String parent = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
                                if (parent != null && !"".equals(parent)) {
                                    assetFilename = parent + "/" + assetFilename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // item's own details are shown instead.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio104987ShowInfoTask(this, item));
                                }
                            }
                        } else {
                            RemoteCacheTask remoteTask = new RemoteCacheTask(itemHandler);
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, which happens after a cancel or a restore without a
                    // pending fetch, the progress dialog is removed, with a toast. The removal is
                    // posted rather than done inside onPrepareDialog.
                    if (handler != null) {
                        handler.post(new Audio104987ToastTask(this));
                    }
                }
                break;
        }
    }

    void showTrackInfo(final AudioItem trackItem, final ItemResult trackInfo) {
        // The fetch fields are cleared at once; everything that touches dialogs is posted to the
        // handler, which runs on the UI thread.
        this.infoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // The empty result is recognised by identity with ItemResult.none(). For a
                    // real result the title becomes the item title, two line separators, then the
                    // result name. For example, "Track" and "Station" give "Track\n\nStation" on a
                    // system whose separator is "\n". An empty name leaves just the item title.
                    if (trackInfo == null || trackInfo == ItemResult.none()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String title = trackInfo.getSongTitle();
                        final String newline = System.getProperty("line.separator");
                        if (title.length() > 0) {
                            title = trackItem.title + newline + newline + title;
                        } else {
                            title = trackItem.title;
                        }
                        trackInfoTitle = title;
                        StringBuilder b = new StringBuilder();
                        // online is read as a flag, so any non-zero value counts as online. The
                        // stream block lists status, current and unique listeners, peak, maximum
                        // and bitrate, one per line.
                        String status = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        b.append(status).append(newline)
                                .append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(newline)
                                .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(newline)
                                .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(newline)
                                .append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        trackInfoShoutcast = b.toString();
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUri(trackItem.uri);
                }
            });
        }
    }

    /**
     * Returns false for null, and true for any url other than lastBadUri.
     */
    private boolean isNewUri(String url) {
        boolean result = false;
        if (url != null) {
            if (!url.equals(lastBadUri)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entry matching the persisted mode; any mode other than SEQUENTIAL
        // ticks shuffle_mode_on.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                final MenuItem modeItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at the OFF entry in case the mode matches no case below.
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem modeItem = repeatMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion, SAVED reloads the file with the one-day limit, and any other status leaves
        // the list as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio104987_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_EXPANDED_PLAYLIST_EXPIRY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // trackInfoItem is saved only while a fetch is pending, which is how onCreate tells that a
        // fetch should resume.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate reads 0.
        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still waiting for
        // onServiceConnected; onStop resets both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev547329.app554478.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and is unregistered and nulled in onStop, so
        // these null checks keep onStart from registering it twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app554478.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev547329.app554478.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev547329.app554478.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev547329.app554478.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev547329.app554478.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev547329.app554478.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app554478.Audio104987.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev547329.app554478.Audio104987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev547329.app554478.Audio104987.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev547329.app554478.Audio104987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev547329.app554478.Audio104987.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not connected yet or is on another list, this only disables the seek
        // bar; onServiceConnected runs it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A managed playlist is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Audio104987_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // syncTask is cancelled so it does not touch the list after the activity stops.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding happens even when only a bind was requested, since bindService has already
        // been called by then.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping titleView and seekBar makes the next updateSeekBar look them up again and
        // refresh the title.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background swatch came; the text colour is still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void applyToolbarTheme(int textColor) {
        // With -1 the active colour becomes the primary text colour of the toolbar theme; if no
        // theme is found, activeColor keeps its previous value.
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = primaryColor;
                activeColor = primaryColor;
            }
        } else {
            activeColor = textColor;
        }
        // The inactive colour is the theme's secondary text colour derived from the active one, or
        // simply the active colour when no toolbar theme exists.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive colour; updateShuffleIndicator and
        // updateRepeatIndicator recolour them once the modes are known.
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    private void startSetRingtone(int itemIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, index valid and item
        // found, item not a live stream, and for a ringtone a phone radio. The first failure shows
        // its toast; passing all of them starts SetRingtoneService with the item, folder and type.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                boolean hasTrack = playlist.isValidIndex(itemIndex);
                if (hasTrack) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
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
                // Only the three RingtoneManager types used by the context menu are accepted; any
                // other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeResId);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev547329.app554478.Audio104987.PlaylistManager.action.SAVE", null,
                this, Audio104987_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", MUSIC_PLAYLIST_FILENAME);
        // The playlist travels through the manager's static setCurrentPlaylist, not the intent, so
        // it must be set before startService.
        Audio104987_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev547329.app554478.Audio104987.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio104987_PlaylistManager.class);
        // The expander gets no track details here; it only carries the key, modes and parent
        // class, while the resource array ids in the intent name the tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.internalKey = PLAYLIST_STORAGE_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.parentClass = getClass().getName();
        Audio104987_PlaylistManager.setCurrentPlaylist(expander.create());
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID", R.array.Audio104987_track_files);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio104987_track_titles);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio104987_track_descriptions);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio104987_track_types);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", MUSIC_PLAYLIST_FILENAME);
        // The manager is asked to save the expanded list as well. The spinner runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second and posts itself again only while the service is
            // playing; a position of -1 shows 0:00. updateSeekBar and the Playing broadcast
            // restart the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormat.format(position);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as context, item-click listener
        // and context-menu listener; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio104987);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll position is read from this activity's private preferences, written by
        // savePlaybackState under "listIndex".
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }

        // Auto-play happens here only if the service is already connected; otherwise
        // onServiceConnected takes it. Track 0 plays when the service is stopped, or when it is
        // paused on another list.
        if (pendingAutoPlay && playlist != null && audioService != null) {
            boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The mode preferences live in this named file, separate from the getPreferences file used for
     * scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev547329.app554478.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // The default keeps this non-null whenever prefs exist, so the fallbacks below are
            // reached only without prefs. A stored name that is not a RepeatMode constant makes
            // valueOf throw.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // Same rules as getRepeatMode, with SEQUENTIAL as the default.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, as with an empty list, and is stored as
            // 0.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        // Playlist state is stored by enum name, along with the current index.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isServiceOnPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    private boolean hasPhoneRadio() {
        // A radio is assumed unless TelephonyManager reports PHONE_TYPE_NONE; a missing
        // TelephonyManager also counts as having one.
        boolean result = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null) {
            if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Before the options menu has created refreshItem, the request is remembered in
     * startProgressWhenReady. onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // Also drops a pending start, so a later onCreateOptionsMenu does not show a stale
        // spinner.
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up afresh each time and is enabled only while the service plays
        // this playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enabled = audioService != null && isServiceOnPlaylist();
            if (!enabled) {
                seekBar.setEnabled(false);
                return;
            } else {
                seekBar.setEnabled(true);
            }
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The title is refreshed only when titleView has been dropped, as playTrack and
                // onStop do.
                if (titleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = TimeFormat.format(position);
                    setCurrentTimeText(time);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // A total of -1 shows 0:00.
                int total = audioService.getDuration();
                if (total != -1) {
                    setTotalTimeText(TimeFormat.format(total));
                } else {
                    setTotalTimeText("0:00");
                }
                // Polling starts only while playing; the runnable stops reposting itself once
                // playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A drag by the user seeks the service only while it is still on this list, but the
            // elapsed-time text follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServiceOnPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String timeString = TimeFormat.format(progress);
                        setCurrentTimeText(timeString);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing, so onSaveInstanceState can carry it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Flips the elapsed-time view between visible and invisible on each tick; it is started while
     * paused and stopped on Stopped, Preparing and Playing.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private void playTrack(int index) {
        if (playlist != null) {
            // The local current index is set first, then the item is read from the adapter;
            // nothing is sent when the adapter gives no item or the service is not connected.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev547329.app554478.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updateSeekBar refresh the title for the new track.
            titleView = null;
            // If the binding was lost, the play intent also serves as the bind intent; otherwise
            // the seek bar is refreshed straight away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The binder is a ServiceBinder, and the service instance is reached through its serviceRef.
     * If the service has no tracks, it is given the local playlist without position restore. If it
     * already holds a matching list, the activity adopts the service's instance, so both share one
     * current index and state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service starts the blink at once, as the Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // An empty or missing service list is replaced by the local one, while a matching
                // list replaces the local one so the adapter shows the service's own instance.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                } else if (playlist.isSameAs(pl)) {
                    playlist = pl;
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }
                // On a fresh start (no saved state), track 0 plays as soon as the service connects
                // with a playlist present, if it is stopped or paused on a different list. The flag
                // is then cleared so it happens only once.
                if (pendingAutoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
            // Indicators are refreshed after connecting because the mode lookups can fall back to
            // the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; cacheService stays null until it connects, which is
     * why the cache menu actions have intent fallbacks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.loadCache("Audio104987_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    /**
     * Hands the given playlist to the audio service, carrying over the
     * service's current track position when it plays the same list.
     */
    private void syncServicePlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service list the given one is handed over directly, without copying state.
            if (servicePlaylist != null) {
                Playlist.initialize();
                // If the service list matches the activity's playlist field, no index work is done
                // and only the playback state is copied. If it is not the same list as pl, nothing
                // is handed over at all.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(pl)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is used unless it is -1 or points at an item other
                    // than the one the service is playing. In that case the playing item is looked
                    // up in pl, first by item and then by uri. For example, a service at index 3
                    // whose playing item sits at index 5 of pl moves pl to 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = pl.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = pl.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside pl, leaves pl's own current index unchanged.
                    if (pl.isValidIndex(currentIndex)) {
                        pl.setCurrentIndex(currentIndex);
                    }
                }
                // pl takes the service's playback state before the hand-over.
                pl.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts it is registered for in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev547329.app554478.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread. owner must
     * be set before execute, and the result is a Boolean telling onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio104987 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // cleanCache follows CachePrefs.isAutoCacheEnabled and queueCache follows
                // CachePrefs.isAutoDeleteEnabled, as named here.
                boolean cleanCache = CachePrefs.isAutoCacheEnabled();
                boolean queueCache = CachePrefs.isAutoDeleteEnabled();
                if (owner.audioService != null) {
                    AudioItem current = null;
                    boolean isThisList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // The service has a current track only when it plays this list; otherwise
                    // AudioItem.empty() is used, so no row matches.
                    if (isThisList) {
                        current = owner.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    for (int j = 0; j < count; j++) {
                        // Cancellation is checked before each track, so the loop stops between
                        // items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = owner.playlist.getItem(j);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameItem(current);
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem trackInCache = owner.cacheService.getItem(url);
                                // A downloaded entry stays downloaded only if cleanCache is on and
                                // its file exists; otherwise it is marked as not downloaded. With
                                // cleanCache off, every downloaded entry is reset.
                                if (trackInCache.isDownloaded) {
                                    boolean cached = false;
                                    if (cleanCache && owner.cacheService != null &&
                                            url != null && url.length() > 0) {
                                        String filePathname = owner.cacheService.getPath(url);
                                        File file = new File(filePathname);
                                        if (file.exists()) {
                                            cached = true;
                                        }
                                    }
                                    if (!cached) {
                                        owner.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = trackInCache.state;
                                // Queued, cacheable, non-live entries are downloaded when
                                // queueCache is on. A PLAYING or STREAMING entry that is not the
                                // service's current track of this list becomes STOPPED.
                                if (queueCache && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        owner.cacheService.download(track.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isThisList || !isCurrent) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched otherwise.
                            if (isThisList && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled.
                    int count = owner.playlist.size();
                    for (int j = 0; j < count; j++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = owner.playlist.getItem(j);
                        if (track != null) {
                            String url = track.uri;
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem trackInCache = owner.cacheService.getItem(url);
                                if (trackInCache.isDownloaded) {
                                    boolean cached = false;
                                    if (cleanCache && owner.cacheService != null &&
                                            url != null && url.length() > 0) {
                                        String filePathname = owner.cacheService.getPath(url);
                                        File file = new File(filePathname);
                                        if (file.exists()) {
                                            cached = true;
                                        }
                                    }
                                    if (!cached) {
                                        owner.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            boolean changed = ((Boolean)object).booleanValue();
            // A cancelled task does not redraw, even if entries changed.
            if (!isCancelled()) {
                if (changed) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved file with the given maximum age. It answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long expiry) {
        Intent intent = new Intent("com.mivorio.dev547329.app554478.Audio104987.PlaylistManager.action.LOAD", null,
                this, Audio104987_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", MUSIC_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev547329.app554478.Audio104987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isRunning is computed before the local playlist is replaced: the service is
                // connected and either has no list or holds one that isSameAs the old local list.
                boolean isRunning = audioService != null &&
                        (audioService.getPlaylist() != null ? audioService.getPlaylist().isSameAs(playlist) : true);
                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();
                // The loaded list comes from the manager's static slot and takes the persisted
                // repeat and shuffle modes before it reaches the service and the adapter.
                Playlist pl = Audio104987_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Unlike the expanded branch, the loaded list is saved again here.
                    savePlaylist();
                    if (isRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // Once the list is in place, a paused service playing it starts the blink.
                    if (audioService != null && isServiceOnPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev547329.app554478.Audio104987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev547329.app554478.Audio104987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save, the seek-bar refresh or the
                // blink; the spinner is stopped whether or not a playlist came back.
                boolean isRunning = audioService != null &&
                        (audioService.getPlaylist() != null ? audioService.getPlaylist().isSameAs(playlist) : true);
                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();
                Playlist pl = Audio104987_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev547329.app554478.Audio104987.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error is acted on, by stopping the spinner. A status name that
                // is not a PlaylistStatus constant makes valueOf throw.
                String statusExtra = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (!isServiceOnPlaylist()) {
                return;
            }
            if ("com.mivorio.dev547329.app554478.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.STATE");
                intent.getIntExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the seek bar and time and shows play. It also stops the blink
                    // with the time left visible, and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (currentTimeView != null && blinker != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // playback starts.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (currentTimeView != null && blinker != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes the seek bar, which also restarts the one-second poll.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (currentTimeView != null && blinker != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so each row can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev547329.app554478.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are applied only while a seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev547329.app554478.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormat.format(position);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.mivorio.dev547329.app554478.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While stopped, a real text is replaced by an
                // empty one if the title currently shows anything other than no_track; for
                // example, stopped with title "Song" and new text "Song 2", the title is cleared.
                String text = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev547329.app554478.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and statusText keeps it.
                String message = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Current title text, set by setTrackTitle and carried across recreation.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound is set on connect and cleared on disconnect or in onStop; bindRequested marks a
     * bind call that has not been undone yet.
     */
    private boolean serviceBound;
    private boolean bindRequested = false;
    /**
     * Set only when cacheConnection connects; the context menu uses intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation, cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint colours, replaced with theme colours when applyToolbarTheme runs from
     * onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Feature switches for the context menu entries and the toolbar share item; all of them start
     * on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
}
