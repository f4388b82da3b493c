/*
 * Runs an audio playlist screen: a RecyclerView of tracks above a control bar with play, pause,
 * previous, next, shuffle and repeat controls, a seek bar and time labels. Playback goes to a
 * bound AudioService through start-service intents. The service reports its state back as
 * broadcasts, and AudioServiceReceiver turns them into title, button and seek-bar updates. When
 * track types match the file count, Audio104969_PlaylistManager loads, expands and saves the
 * playlist, handing it back through a static cache and a broadcast; otherwise the playlist is
 * built at once from resource arrays. onStart binds and registers receivers, and onStop saves,
 * unbinds and unregisters, with the playlist field as the state these paths share.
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
 * Acts as its own click listener for the control buttons. It also takes the row-click and
 * row-context-menu callbacks, because the PlaylistAdapter built in refreshList is given this
 * activity for both listener arguments.
 */
public class Audio104969
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //region Constants

    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate. A key
     * used on only one side would silently lose that value across a configuration change.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Unlike the mode keys, the list scroll index lives in the activity-private getPreferences
     * file. savePlaybackState writes it and refreshList reads it.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    /**
     * These values do two jobs. They are the group id of each context-menu entry, where the
     * entry's item id carries the list position. The first three are also the request codes for
     * the storage permission, so onRequestPermissionsResult can map a result back to the ringtone
     * type.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_CACHEDOWNLOAD = 11;
    private static final int CONTEXT_MENU_AUTOCACHE = 12;
    private static final int CONTEXT_MENU_CANCELCACHE = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_REMOVE_CACHED_FILE = 19;

    /**
     * Request code for the system write-settings screen. onActivityResult checks it before
     * continuing a pending ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the legacy showDialog/onCreateDialog mechanism. They are package-visible rather than
     * private.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shared-preferences file used by getPrefs for the shuffle and repeat modes.
     */
    private static final String PREFS_NAME = "com.mivorio.dev547329.app554478.AudioActivity";
    /**
     * Key given to each PlaylistExpander built here, in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_INTERNAL_KEY = "Audio104969/playlist_554478_547329_104969";
    /**
     * Playlist file name passed to the manager on load, save and expand.
     */
    private static final String PLAYLIST_FILENAME = "Audio104969_playlist.json";
    /**
     * Cache file the cache service is switched to as soon as it connects.
     */
    private static final String CACHE_FILENAME = "Audio104969_cache.dat";
    /**
     * 86,400,000 ms is 24 hours. It is the default age limit given to loadPlaylist, while onCreate
     * passes 0 when restoring with a track-info dialog open or a fetch pending.
     */
    private static final long MAX_PLAYLIST_AGE = 86400000L;

    /**
     * Action, extras and broadcast names shared with AudioService. Intents sent to the service use
     * the first names, and the broadcast names feed the filter registered for AudioServiceReceiver
     * in onStart.
     */
    private static final String ACTION_AUDIO_START = "com.mivorio.dev547329.app554478.audio.action.START";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev547329.app554478.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev547329.app554478.extra.TRACK_INDEX";
    private static final String EXTRA_STATE = "com.mivorio.dev547329.app554478.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev547329.app554478.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev547329.app554478.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev547329.app554478.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev547329.app554478.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev547329.app554478.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev547329.app554478.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev547329.app554478.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev547329.app554478.broadcast.ERROR";

    /**
     * Broadcasts and extras shared with SetRingtoneService. setRingtone sends the item, its folder
     * and the ringtone type, and SetRingtoneReceiver is registered for the two results.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev547329.app554478.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Actions sent to Audio104969_PlaylistManager and the broadcasts it answers with, which
     * PlaylistManagerReceiver handles. The resource-id extras tell the manager which arrays to
     * expand.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS";

    /**
     * Actions and extras for starting AudioCacheService directly when no bound cacheService
     * reference is available.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev547329.app554478.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev547329.app554478.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev547329.app554478.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev547329.app554478.extra.AUTOPLAY";

    private static boolean sDefaultsSet = true;
    /**
     * A single checker shared by every instance, queried by isParentReachable.
     */
    private static MivorioActivity.ActivityParentChecker sParentChecker = new MivorioActivity.ActivityParentChecker();

    //endregion

    //region Fields

    int accentColor = -1;

    /**
     * The context-menu action and list position waiting on a permission flow. The value -1 means
     * none. They are stored before a dialog or system screen opens and cleared once the flow ends,
     * is cancelled or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick successive mode messages replace each other instead
     * of queueing.
     */
    private Toast toast = null;
    /**
     * Last text put into the title view. It is saved in the bundle and compared against the
     * no_track string when the service stops.
     */
    private String statusText;

    /**
     * Default tints until applyToolbarColor works them out from the toolbar theme or the swatch
     * text colour. Main controls use normalTint and mode indicators use activeTint.
     */
    private int normalTint = 0xdfffffff;
    private int activeTint = 0xdfffffff;

    /**
     * Set only when onToolbarSwatchReady gets a colour other than -1, and used as the background
     * of the controls layout.
     */
    private int toolbarColor;

    private boolean cacheBound;
    /**
     * serviceBinding is true while a bind is in flight, and serviceBound once the connection
     * reports in. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind started but not yet connected is still released.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    /**
     * Flags that decide which context-menu entries appear. allowShareAction decides whether the
     * share item stays in the options menu.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean allowShareAction = true;

    /**
     * Found in onCreate and used without null checks by several handlers, so the layout has to
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped on each blinker tick to toggle the current-time label while paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the constructor, so it posts to the thread that built the activity.
     * showTrackInfo and the info callbacks rely on this to reach the UI.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    //endregion

    //region MivorioActivity Overrides

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A colour of -1 means no swatch colour, so the controls keep their background. The text
     * colour is passed on unchanged, where -1 again selects the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio104969_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio104969_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio104969_activity_title);

        // The stub is inflated with the music_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout instead of taking the stub's.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set, so they are looked up only when null.
        // updatePlayPauseButtons uses the same lazy pattern.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so layout passes after
        // notifyDataSetChanged stay cheap.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // createdFromSavedState is true only when a track-info fetch was pending at save time.
        // Together with showingTrackInfo, it forces a max age of 0 on the playlist load below.
        boolean createdFromSavedState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadUri = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            createdFromSavedState = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refreshVisible is restored so showRefreshAction can be replayed once
            // onCreateOptionsMenu creates the refresh item.
            refreshVisible = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Overwritten below when the manager is idle. It survives from the bundle only while a
            // load or expand is still running.
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // only a fresh start may begin playback automatically
        pendingAutoPlay = savedInstanceState == null;

        // When the manager is idle, the resource arrays decide the route. With one type per file,
        // the playlist comes from the saved file or an expansion and arrives through
        // PlaylistManagerReceiver. Otherwise it is built synchronously from the four arrays and
        // shown at once. When the manager is busy, its broadcast will deliver the list later.
        if (!Audio104969_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.numberOfTracksMatchesNumberOfTypes(this, R.array.Audio104969_track_types, R.array.Audio104969_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // For example, a fresh start passes 86,400,000, so a saved file up to a day old is
                // reused. A restore with the info dialog open passes 0.
                long maxAgeMillis = showingTrackInfo || createdFromSavedState ? 0 : MAX_PLAYLIST_AGE;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.internalKey = PLAYLIST_INTERNAL_KEY;
                Playlist.PlaylistExpander details = expander.addTrackDetailsFromResources(this, R.array.Audio104969_track_files, R.array.Audio104969_track_titles, R.array.Audio104969_track_descriptions, R.array.Audio104969_track_types);
                details.expandMode = Playlist.ExpandMode.AUTOMATIC;
                details.shuffleMode = getShuffleMode();
                details.repeatMode = getRepeatMode();
                details.parentClass = getClass().getName();
                playlist = details.create();
                refreshList();
            }
        } else {
            // On a fresh start during a running job, the flags are recomputed because no bundle
            // supplied them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.numberOfTracksMatchesNumberOfTypes(this, R.array.Audio104969_track_types, R.array.Audio104969_track_files);
                needsRefreshAction = playlistExpandable;
            }
            // The refresh spinner is shown only for an expansion in progress, not for a plain
            // load.
            if (Audio104969_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the tint from the toolbar theme until a swatch colour
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            // Indeterminate progress shown while track metadata loads. onPrepareDialog starts the
            // actual fetch.
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task and forgets the item, so no late
                        // callback opens the info dialog. removeDialog drops the cached instance,
                        // so the next showDialog builds and prepares a fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (allowShareAction) {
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
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshVisible) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.share: {
                String message = "";

                // A loaded service track wins. Its now-playing text, unless empty or the no_track
                // string, goes into listening_to, followed by a space and the item's uri when the
                // item has a web link. Without a loaded track, the playlist's current row goes
                // through describeItem instead.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeItem(currentItem);
                }
                // For example, a current track of "Song A" with no web link shares
                // listening_to("Song A"). With nothing found, the app name is shared in the same
                // format.
                String finalMessage = message.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : message;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, finalMessage);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop action name comes from the service, and the intent targets the
                    // service's own class.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position and playback state are written first so the list can be
                // restored once the expanded playlist replaces this one.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists. Otherwise they fall
                // through to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the track_has_no_title string instead of
                        // hiding the row, so the title section is always visible.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll offset saved in onSaveInstanceState is applied after a
                            // post, because the ScrollView has no laid-out height yet while the
                            // dialog is being prepared.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Copied into a final local so the callbacks below keep the item even after
                // pendingItem is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream is fetched only when its uri differs from lastBadUri.
                        // Otherwise the dialog opens at once with an empty result, showing just
                        // the title and description.
                        if (isNewUri(item.uri)) {
                            pendingItem = item;
                            // Reports results and errors for this stream item. A non-empty result
                            // goes to onTrackSelected.
                            final Audio104969StatusCallback listener = new Audio104969StatusCallback(this, item);
                            InfoLoader.Callback callback = new InfoLoader.Callback() {
                                @Override
                                public void onResult(String html, ItemResult result) {
                                    if (result != ItemResult.none()) {
                                        listener.onTrackSelected(result);
                                        return;
                                    }
                                    // An unreadable (-1) or unparsable (-3) page: the stream is
                                    // not fetched again, and the progress dialog ends with a toast.
                                    listener.onError(item.uri, html == null ? -1 : -3);
                                    currentTask = null;
                                    pendingItem = null;
                                    handler.post(new Audio104969ToastTask(Audio104969.this));
                                }
                            };
                            // Stored in currentTask so cancelling the progress dialog or
                            // destroying the activity can stop the request.
                            HttpInfoTask task = new HttpInfoTask(callback);
                            currentTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            // Posted instead of run inline so the progress dialog finishes
                            // preparing before the info dialog replaces it.
                            handler.post(new Audio104969ShowInfoTask(this, item));
                        }
                    } else {
                        // Non-stream items are read from the app's assets or through the remote
                        // cache, and both routes report to the same callback.
                        pendingItem = item;
                        TrackInfoListener callback = new Audio104969TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            currentTask = task;
                            try {
                                // The asset path is prefixed with the playlist folder, or
                                // Playlist.DEFAULT_FOLDER when there is no playlist, unless the
                                // folder is empty. For example, folder "audio" with uri "a.mp3"
                                // opens "audio/a.mp3".
                                String path = item.uri;
                                String parent = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
                                if (parent != null && !"".equals(parent)) {
                                    path = parent + '/' + path;
                                }
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio104969ShowInfoTask(this, item));
                                }
                            }
                        } else {
                            RemoteCacheTask task = new RemoteCacheTask(callback);
                            currentTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // With nothing to fetch, the progress dialog is removed, with a toast, on the
                    // next message-loop turn rather than while it is still being prepared.
                    if (handler != null) {
                        handler.post(new Audio104969ToastTask(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the context-menu action, and pendingPosition holds the list position
        // stored by requestRingtonePermission. A denied or empty result does nothing, and other
        // codes go to the superclass.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Runs after every result, handled here or passed to the superclass, so a pending action
        // is never replayed.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadUri);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshVisible);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the start action and player type 0, the same values later
            // play intents send.
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        bindSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save during a manager job stops a stale list from overwriting an expansion
        // that is still being written.
        if (playlistExpandable && !Audio104969_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //endregion

    //region ItemClickListener / ContextMenuListener Implementation

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            switch (groupId) {
                case CONTEXT_MENU_RINGTONE:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_ALARM:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_SHARE:
                    if (allowShare) {
                        intent = null;

                        // The error starts as "no playlist" and changes to "could not get item"
                        // when the playlist exists but the row does not. It is cleared to 0 only
                        // when a share intent is built, so exactly one of the toast and the share
                        // sheet appears.
                        int errorMessageId = R.string.error_no_playlist;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                errorMessageId = 0;
                                String message = describeItem(audioItem);
                                String finalMessage = message.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : message;
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, finalMessage);
                            } else {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        if (errorMessageId != 0) {
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to choose and start the fetch.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_CACHEDOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A bound cache service is called directly. Otherwise the download
                            // goes to AudioCacheService as a started-service intent. Explicit
                            // download asks for autoplay, and auto-cache does not.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case CONTEXT_MENU_AUTOCACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_CANCELCACHE:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_RESUME:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_PAUSE:
                    // Pause and stop act only when the service plays this same list and the row is
                    // its current track. Start position and restore flag are cleared so a later
                    // play does not jump back to a saved offset.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case CONTEXT_MENU_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        // For the playing row, the player seeks to 0 and any cached progress is
                        // reset. For other rows, only cached progress can be reset, which needs
                        // the cache service. Rows are redrawn only if one of these ran.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getCacheKey(position), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getCacheKey(position), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_REMOVE_CACHED_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    //endregion

    //region Event Handlers

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            Intent intent;

            if (id == R.id.play) {
                if (audioService != null) {
                    int trackIndex = 0;
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    //endregion

    //region Private Instance Methods

    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when its view reference was dropped, as onStop
                    // and playTrack do, so an error text already shown is not overwritten on every
                    // rebind.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Android 6.0 (API 23) and later need an explicit grant to modify system settings. Earlier
     * versions count as always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds a template playlist with the current modes and parks it in the manager's static
     * cache. The service then receives the resource array ids to expand, with a request to save
     * afterwards. The spinner stays until PlaylistManagerReceiver sees EXPANDED or an expand
     * error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio104969_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.internalKey = PLAYLIST_INTERNAL_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.parentClass = getClass().getName();
        Audio104969_PlaylistManager.setCachedPlaylist(expander.create());
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio104969_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio104969_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio104969_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio104969_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It scrolls to the row saved
     * by savePlaybackState, defaulting to 0. When a fresh start is waiting and the service is
     * connected, row 0 plays if the service is stopped or paused on a different list, and the wait
     * is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio104969));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int selectedIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectedIndex);
            }
        }

        if (pendingAutoPlay && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored name is turned back into the enum. With no stored value the default is OFF, and a
     * stored string that is not a constant name makes valueOf throw. The playlist and service
     * fallbacks apply only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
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

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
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

    /**
     * Removes the spinner view and clears the pending-show flag, so a later onCreateOptionsMenu
     * does not bring it back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshVisible = false;
    }

    /**
     * True only for a non-null value that differs from lastBadUri. A null value counts as not
     * new.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * True when the service's playlist is the same list as this screen's. Most playback controls
     * and broadcasts are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A non-empty uri counts as cached only if the file at the cache service's path for it exists
     * on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only phone type NONE, such as a
     * Wi-Fi-only tablet, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The manager answers with LOADED if a file younger than maxAge exists, or NOT_LOADED, which
     * PlaylistManagerReceiver turns into an expansion. With maxAge 0 the file is accepted
     * regardless of age.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio104969_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // hands the freshly loaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.initialize();
                // If the service plays neither the previous list nor the new one, it is left
                // untouched. Otherwise the current track is located in the new list. For example,
                // an item at index 3 before reload that now sits at index 5 is found by item or by
                // uri, and 5 becomes current.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // look for the current track in the loaded list
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = loadedPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOf(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so the new list's rows show the right
                // play or pause marker.
                loadedPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The first fully visible row is stored, or 0 when none is fully visible, as during a layout
     * pass. With a playlist, its state name and current index are also stored. commit writes
     * synchronously before the pause continues.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is passed through the manager's static cache because the intent carries only
     * the file name. It has to be set before the service starts reading it.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio104969_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio104969_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The view is looked up lazily, so these setters work before and after the controls are
     * rebound.
     */
    private void setCurrentTime(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forces the label visible, because the blinker may stop during its hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks run in order: mounted external storage, then a valid row, then not a live stream,
     * then telephony for the ringtone type only. Each failure ends with a toast naming the sound
     * type. On success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!hasExternalStorage) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, audioItem);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);

                        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the action, then asks for storage permission, with a rationale dialog first when
     * Android suggests one. The action constant is the request code, so onRequestPermissionsResult
     * maps the answer back. When the permission is already granted, the ringtone is set at once
     * and the pending pair cleared.
     */
    private void requestRingtonePermission(int type, int position) {
        pendingRequestCode = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio104969.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case CONTEXT_MENU_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Explains the need, then opens the system's manage-write-settings screen for this app. The
     * answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS, where the pending
     * pair continues. Declining or cancelling clears the pair.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev547329.app554478"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside tap goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    /**
     * Applies the mode to the service and the local list, updates the icon and persists the name,
     * so getRepeatMode returns it from then on. A null or empty message skips the toast, as the
     * menu entries do.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Only the three RingtoneManager types have a name. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * The local list is reshuffled when shuffle is switched on. The service's list is reshuffled
     * too, unless it is the same instance, which would shuffle one object twice. The mode is then
     * shown and persisted like the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist relatedPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (relatedPlaylist != null) {
            relatedPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!relatedPlaylist.isSameInstance(playlist)) {
                        relatedPlaylist.shuffle();
                    }
                } else {
                    relatedPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTotalTime(String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }

    /**
     * Marks the row current and looks up its item through the adapter. With an item and a
     * connected service, it starts playback of that index on this playlist. The title reference is
     * dropped so bindSeekBar refreshes it. If the service is not bound, it binds with the same
     * intent and the connection callback rebinds the seek bar.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            bindSeekBar();
        }
    }

    /**
     * refreshVisible ends up true only when the menu item does not exist yet. onCreateOptionsMenu
     * then replays this call, and once the spinner is in place the flag is cleared.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // the menu is not ready yet, show it once it is created
            pending = true;
        }
        refreshVisible = pending;
    }

    /**
     * Keeps statusText in step with the view so the bundle and the Stopped checks see the visible
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 takes the primary text colour of the toolbar theme. Any other value is used
     * directly as normalTint. activeTint is the theme's secondary text colour derived from
     * normalTint, or equals normalTint when no toolbar theme is set. Play, pause, prev, next and
     * both time labels get normalTint, while the two mode indicators get activeTint.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            normalTint = color;
        }
        activeTint = normalTint;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }
    }

    /**
     * The pause button shows only when playing is true and the service plays this list. Otherwise
     * play shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean controlPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (controlPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (controlPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in activeTint, ONE_TRACK the repeat-one icon in normalTint,
     * and ALL_TRACKS the plain icon in normalTint. Every mode then ends with the SRC_IN filter set
     * on the last line.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int iconId = R.drawable.ic_repeat_black_24dp;
            int tint = activeTint;
            switch (mode) {
                case OFF:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    tint = activeTint;
                    break;
                case ONE_TRACK:
                    iconId = R.drawable.ic_repeat_one_black_24dp;
                    tint = normalTint;
                    break;
                case ALL_TRACKS:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = normalTint;
                    break;
            }
            indicator.setImageDrawable(getResources().getDrawable(iconId));
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffle on keeps the current icon in normalTint. Sequential, or any other value, resets the
     * icon and uses activeTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tint;
            switch (mode) {
                case SHUFFLE:
                    tint = normalTint;
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = activeTint;
                    break;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With a real result, the title gets two line separators and the song title appended, for
     * example "Station" plus "Song". trackInfoShoutcast gets five lines: online or offline status,
     * listeners, peak, maximum and bitrate. Artist, album and year are blanked, so onPrepareDialog
     * hides those sections. Without a result, only title and description remain.
     */
    private void fillTrackInfo(AudioItem item, ItemResult result) {
        String statusData;
        if (result != null && result != ItemResult.none()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            statusData = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            statusData = "";
        }
        trackInfoShoutcast = statusData;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then does the dialog work through the handler so it runs on
     * the UI thread even when called from a task callback. The scroll offset is reset to 0 because
     * this is new content.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * The title gets a bracketed suffix of whichever of album, artist and year are non-empty,
     * comma-separated in that order, plus the uri when it is a web link. For example, title
     * "Song", album "A" and artist "B" give "Song (A, B)". Without a title, the non-empty uri
     * alone is used.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String albumSuffix = item.album;
                String artistSuffix = item.artist;
                String yearSuffix = item.year;
                boolean hasAlbum = albumSuffix != null && albumSuffix.length() > 0;
                boolean hasArtist = artistSuffix != null && artistSuffix.length() > 0;
                boolean hasYear = yearSuffix != null && yearSuffix.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += albumSuffix;
                        if (hasArtist) {
                            text += ", " + artistSuffix;
                        }
                        if (hasYear) {
                            text += ", " + yearSuffix;
                        }
                    } else if (hasArtist) {
                        text += artistSuffix;
                        if (hasYear) {
                            text += ", " + yearSuffix;
                        }
                    } else if (hasYear) {
                        text += yearSuffix;
                    }
                    text += ")";
                }
                String linkSuffix = item.uri;
                if (item.hasWebLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += linkSuffix;
                }
            } else {
                text = "";
                String linkSuffix = item.uri;
                if (linkSuffix != null && linkSuffix.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to format. An empty one stays empty, so
        // the callers share the app name instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    //endregion

    //region Static Methods

    private static String getEventName() {
        String component = "Audio";

        return component.toLowerCase() + "_event";
    }

    //endregion

    //region Private Fields

    private boolean playlistExpandable;

    /**
     * Set only while the menu keeps a refresh item, and null otherwise, so the show and hide
     * helpers skip the spinner.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshVisible;
    /**
     * Set only on a fresh start. Whichever of refreshList and onServiceConnected first sees both
     * the playlist and the service may play row 0, and then clears it.
     */
    private boolean pendingAutoPlay;
    private boolean needsRefreshAction;
    private boolean retainingConfig;
    /**
     * True while the track-info dialog is open. It is saved so a recreated activity can tell the
     * dialog was showing.
     */
    boolean showingTrackInfo;

    private View trackInfoView;
    /**
     * Scroll offset of the description area. It is read from the live view in onSaveInstanceState
     * and applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * A live stream whose uri equals this value is not fetched again. It survives recreation
     * through the bundle and is volatile, so its value is seen across threads.
     */
    volatile String lastBadUri;

    /**
     * The item whose metadata is being fetched, or null. A restored non-null value tells onCreate
     * a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so dialog cancellation and onDestroy can cancel it.
     */
    InfoLoader currentTask;

    private Playlist playlist;
    /**
     * Set by playerConnection when it connects and cleared in onDestroy. Most handlers check it
     * for null, because the service connects asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private CacheSyncTask cacheSyncTask;

    private AudioCache cache;

    //endregion

    //region Private Classes

    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio104969 activity;

        @Override protected Boolean doInBackground(Object... params) {
            boolean modifiedCacheItem = false;
            Playlist itemPlaylist = activity.playlist;

            if (itemPlaylist != null && activity.cacheService != null) {
                boolean autoCacheEnabled = CachePrefs.isAutoCacheEnabled();
                boolean autoDeleteEnabled = CachePrefs.isAutoDeleteEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in, so no row here
                    // is treated as the playing one.
                    AudioItem playingItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The size is read once, and the loop checks for cancellation on each row so
                    // onStop can stop it part-way.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemId = item.uri;
                        boolean isPlayingItem = item.isSameItem(playingItem);

                        if (activity.cacheService.hasItem(itemId)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemId);

                            // a downloaded item whose cached file is no longer kept is marked as not downloaded
                            if (cacheItem.isDownloaded && !(autoCacheEnabled && activity.isCachedFileAvailable(itemId))) {
                                activity.cacheService.setDownloaded(itemId, false);
                                modifiedCacheItem = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-delete on, a queued entry starts its download. Otherwise a
                            // PLAYING or STREAMING mark left on a row that is no longer playing is
                            // reset to STOPPED.
                            if (autoDeleteEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false); // start auto-caching
                                }
                            } else {
                                if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingCurrentPlaylist || !isPlayingItem) {
                                        activity.cacheService.setStatus(itemId, CacheItem.CacheState.STOPPED);
                                        modifiedCacheItem = true;
                                    }
                                }
                            }
                        }
                        // The playing row takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other service state leaves it
                        // unchanged.
                        if (isPlayingCurrentPlaylist && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(itemId, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(itemId, CacheItem.CacheState.PLAYING);
                                }
                                modifiedCacheItem = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(itemId, CacheItem.CacheState.PAUSED);
                                modifiedCacheItem = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked against the files
                    // on disk.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemId = item.uri;
                        if (activity.cacheService.hasItem(itemId)
                                && activity.cacheService.getItem(itemId).isDownloaded
                                && !(autoCacheEnabled && activity.isCachedFileAvailable(itemId))) {
                            activity.cacheService.setDownloaded(itemId, false);
                            modifiedCacheItem = true;
                        }
                    }
                }
            }

            return modifiedCacheItem;
        }

        @Override protected void onCancelled() {
        }

        /**
         * Rows are redrawn only when an entry changed and the task was not cancelled.
         */
        @Override protected void onPostExecute(Boolean modifiedCacheItem) {
            if (!isCancelled() && modifiedCacheItem && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is dropped while the service plays a different playlist. State changes
     * update the title, buttons, seek bar and blinking, then redraw the rows. Position, text and
     * error broadcasts update only their own views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // if we're serving another playlist, ignore it
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // Preparing shows the new title and the pause button and zeroes the bar. Stopped
                // resets the bar and clears the title unless it already reads no_track. Playing
                // rebinds the bar, which restarts the progress loop. Paused starts blinking the
                // time.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        bindSeekBar();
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes the no_track string. Text arriving while the service is
                // stopped is blanked, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // nothing to update here
            } else if (BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // A non-null error message is shown in place of the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the playlist with the one in the manager's static cache, apply
     * the stored modes, sync the service and redraw. NOT_LOADED starts an expansion. Errors hide
     * the spinner only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Worked out before playlist is replaced, so it compares the service with the
                // previous list. A service with no playlist also counts as playing this one.
                boolean isPlayingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio104969_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Writes the list back, including the modes just applied, to the playlist
                    // file.
                    savePlaylist();
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    bindSeekBar();
                    // Checked after bindSeekBar so a paused track blinks on the reloaded screen as
                    // well.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();

            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {

                boolean isPlayingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Unlike LOADED, this does not save here, because expandPlaylist already asked the
                // manager to save after expanding.
                Playlist loadedPlaylist = Audio104969_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back, so the refresh action
                // does not keep spinning.
                hideRefreshAction();

            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // nothing to update here
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BROADCAST_RINGTONE_SET.equals(action)) {
            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    //endregion

    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips the current-time label between visible and invisible. It does nothing
        // once the view reference is gone.
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's reference and marks it bound, rebinds the seek bar
        // and blinks if paused. If the service holds the same list, this screen adopts that
        // instance so both share one object. If the service has no list or an empty one, it gets
        // this one.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            bindSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }
                if (pendingAutoPlay) {
                    // As in refreshList, row 0 plays only on a stopped service, or one paused on
                    // a different list.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        // Only the bound flag changes, and audioService stays set until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the service at this activity's cache file as soon as it connects.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchToCacheFile(CACHE_FILENAME);
        }

        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the cache reference. cacheService itself stays set.
            cacheBound = false;
            cache = null;
        }
    };

    /**
     * Updates the bar and time once and posts itself again after 1000 ms while the service is
     * playing. The loop ends when playback stops or when onStop has cleared seekBar. A position of
     * -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

}
