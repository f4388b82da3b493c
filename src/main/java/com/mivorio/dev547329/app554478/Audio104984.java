/*
 * Shows a playlist built from bundled track resources as a scrolling list with playback controls,
 * and drives a separately bound playback service that does the actual playing. The playlist
 * arrives in one of two ways. For expandable lists, a playlist-manager service loads it from a
 * saved JSON file or expands it from resource arrays, and the manager's broadcasts swap the new
 * list in. Otherwise it is built directly in onCreate. Each new list is reconciled with whatever
 * list the playback service already holds. Broadcasts from the playback service keep the seek bar,
 * title, play/pause buttons and list rows in step, and per-track context menus set sounds (after
 * permission checks), share, show track info, and manage cached downloads. onStart binds the
 * service and registers the receivers; onStop saves the list, unbinds and unregisters, so the
 * service and receiver fields are only live between those two calls.
 */
package com.mivorio.dev547329.app554478;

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
 * The main activity for an audio player app
 */
public class Audio104984
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle keys for the track-info dialog fields. onSaveInstanceState writes them and onCreate
     * reads them back, so an open info dialog keeps its text across rotation.
     */
    private static final String SAVED_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    /**
     * Key under which lastBadUri is saved and restored, so a stream address that already failed is
     * remembered after the activity is recreated.
     */
    private static final String SAVED_INFO_BAD_HTML = "LastBad7Html";


    /**
     * Key for the parcelled trackInfoItem. If onCreate finds it, a lookup was in progress, and the
     * playlist is then loaded with a max age of 0 instead of a day.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Key for playlistExpandable. It is restored so a recreated activity skips recomputing it
     * while the manager is still loading.
     */
    private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Context-menu group ids. Each entry's item id is the track index. Groups 1 to 3 also serve as
     * runtime-permission request codes: ensureStorageAndSet passes them to requestPermissions, and
     * onRequestPermissionsResult matches them to pick the sound type.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
    private static final int NOTIFICATION_SOUND_CONTEXT_MENU_GROUP = 2;
    private static final int ALARM_SOUND_CONTEXT_MENU_GROUP = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;
    private static final int CACHE_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int CACHE_DOWNLOAD_GROUP = 12;
    private static final int CACHE_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int CACHE_DELETE_GROUP = 19;
    private static final int PLAYLIST_PLAY_ITEM_CONTEXT_MENU_GROUP = 14;
    private static final int PLAYLIST_REPEAT_ITEM_CONTEXT_MENU_GROUP = 15;
    private static final int PLAYLIST_PAUSE_ITEM_CONTEXT_MENU_GROUP = 16;
    private static final int PLAYLIST_STOP_ITEM_CONTEXT_MENU_GROUP = 17;
    private static final int PLAYLIST_RESET_ITEM_CONTEXT_MENU_GROUP = 18;

    //Dialog ids
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    //Activity result request codes
    private static final int REQUEST_PERMISSIONS_SETTINGS = 50;

    /**
     * Handler for timed events
     */
    private final Handler handler = new Handler();

    //UI elements
    private TextView totalTimeView;
    /**
     * Each of these views is found lazily on first use and cached. trackTitleView and seekBar are
     * cleared in onStop, and trackTitleView also in playTrackAt, so the next updateSeekBar looks
     * them up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private View trackInfoView;

    /**
     * Set in onCreate before anything uses it; most code calls getAdapter on it without a null
     * check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Only one of the two buttons is visible at a time; updatePlayPauseButtons chooses which.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    //Properties for storing data when device rotates and activity is recreated
    private boolean retainingInstance;

    /**
     * Playback service reference taken from the binder. onServiceDisconnected leaves it in place
     * and only onDestroy clears it, so code guards on null rather than on serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Reconciles the activity's playlist with the service's list once the bind completes, then
     * refreshes the seek bar, blinking state and mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef read; a different binder type
            // would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Called only after audioService is set, because updateSeekBar reads position,
            // duration and state from it.
            updateSeekBar();

            if (AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
                startBlinking();
            }

            if (null != playlist && null != audioService) {
                Playlist serviceList = audioService.getPlaylist();

                // Three cases. If the service has no list, it takes ours. If it holds an equal
                // list, the activity adopts the service's instance, so both share one current
                // index and state. Otherwise the service keeps its own list, which happens when
                // another playlist is playing.
                if (null == serviceList || 0 == serviceList.size()) {
                    //No list, so pass the current one to the service
                    audioService.setPlaylist(playlist);
                    // Every handover to the service in this class sets startPosition to 0 and
                    // turns off position restore, so the chosen track plays from its start.
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                } else if (playlist.isSameAs(serviceList)) {
                    //Received list is the same as the one we have, so use the retrieved one
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A fresh activity plays the first track once the service is connected, if it is
                // stopped or paused on a different playlist. The flag is cleared so refreshAdapter
                // does not start it a second time.
                if (pendingExpand) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    pendingExpand = false;
                }
            }

            // Reads the stored shuffle and repeat modes, which may have changed while unbound.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; onStart rebinds when both serviceBound and bindingPending
            // are false.
            serviceBound = false;
        }
    };

    private boolean cacheBound = false;
    /**
     * Cache service reference set by cacheConnection; null until that connection arrives. Other
     * code falls back to starting the cache service with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Loads the cache index for this activity from its fixed data file name as soon as the
            // service is reachable.
            cacheService.loadCache("Audio104984_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping cache on disconnect keeps stale cache data from being used after the
            // service goes away.
            cache = null;
        }
    };

    /**
     * True from the moment bindService is called until onStop. It stops onStart from binding twice
     * while a connection is in flight, and lets onStop unbind even if onServiceConnected never
     * ran.
     */
    private boolean bindingPending = false;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing another.
     */
    private Toast toast = null;

    /**
     * Blinks the current time while playback is paused
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeVisible = !timeVisible;
            }
        }
    });

    private boolean timeVisible = false;

    /**
     * Self-rescheduling updater. While the service reports playing, it refreshes the bar and time
     * text and posts itself again after 1000 ms. The first tick after playback stops does not
     * repost, and that ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService && null != seekBar) {
                int position = audioService.getPosition();

                // A position of -1 means the service has none, so the text falls back to 0:00.
                if (-1 != position) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Playlist displayed in this activity
     */
    private Playlist playlist;

    /**
     * True if playlist is expandable
     */
    private boolean playlistExpandable;

    /**
     * User's chosen color for custom actionbars
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * True only on a fresh start, when there is no saved state. It is consumed by whichever of
     * onServiceConnected or refreshAdapter first has both a playlist and a bound service; either
     * one may then start track 0 and clears the flag.
     */
    private boolean pendingExpand;

    /**
     * Contents of the track-info dialog. fillTrackInfo fills them, onPrepareDialog displays them,
     * and they are saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Records that the refresh spinner should show while the refresh menu item does not exist yet.
     * onCreateOptionsMenu replays it once the item is created.
     */
    private boolean progressActive = false;
    /**
     * Keeps the refresh menu item. It is set for expandable playlists only, since only those can
     * be refreshed through the manager.
     */
    private boolean needRefreshAction = false;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation, and compared with the no_track string to decide when to blank the title.
     */
    private String statusText;
    /**
     * isNewUri compares addresses against this value. It is volatile so that a write from another
     * thread, such as a loader callback, is seen by the UI thread.
     */
    volatile String lastBadUri;
    /**
     * The item whose details are being fetched. It is non-null while the progress dialog is up,
     * and it is cleared on success, failure or cancel. If it survives into saved state, the
     * restarted activity reloads the playlist.
     */
    AudioItem trackInfoItem;
    /**
     * The running details loader, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    InfoLoader trackInfoTask;

    /**
     * Null before the options menu exists and whenever the refresh entry is removed; the show and
     * hide progress helpers check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Switches that decide which context-menu entries are added and acted on. All start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private AudioCache cache;

    /**
     * Read from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean sFirstRun = true;
    /**
     * Shared by all instances, so the reachability check in isParentReachable uses one checker
     * object.
     */
    private static MivorioActivity.ActivityParentChecker sParentChecker = new MivorioActivity.ActivityParentChecker();

    //Colors used when highlighting buttons
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Action to be taken when ready to request permission to write settings or a file
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The display rotation when the activity was created.
     */
    private int displayRotation = -1;
    /**
     * The cache-state sync task, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Runs the sound action right away if storage write permission is already granted. Otherwise
     * it asks for permission, showing a rationale dialog first when the platform says one is due.
     * The pending fields are set first so a later grant in onRequestPermissionsResult can finish
     * the same track.
     */
    private void ensureStorageAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int rc = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio104984.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A declined rationale drops the pending action entirely;
                                        // the user must pick the menu entry again.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already held. Codes other than the three sound groups fall through
            // without action, and the pending state is cleared in either case.
            switch (requestCode) {
                case RINGTONE_CONTEXT_MENU_GROUP:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_CONTEXT_MENU_GROUP:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    //Do nothing
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Launch a request to have the track resources expanded into a playlist
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.action.EXPAND",
                                    null,
                                    getApplicationContext(),
                                    Audio104984_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.internalKey = "Audio104984/playlist_554478_547329_104984";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.parentClass = getClass().getName();

        // Must come before startService, because the manager expands the list it finds stored
        // here.
        Audio104984_PlaylistManager.setCurrentPlaylist(expander.create());

        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID", R.array.Audio104984_track_files);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio104984_track_titles);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio104984_track_descriptions);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio104984_track_types);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "Audio104984_playlist.json");
        // The manager is asked to save right after expanding, so a later load can find the JSON
        // file.
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Turns a RingtoneManager type into its display name for messages. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException; the callers in this class
     * pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        //Construct messages
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds.
     * The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers a fresh expansion. A
     * day is 1000 * 60 * 60 * 24 = 86,400,000 ms.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.action.LOAD", null, this, Audio104984_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "Audio104984_playlist.json");
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Mirrors the playback service's broadcasts onto the controls. Everything is skipped unless
     * the service is playing this activity's playlist, so playback started elsewhere does not
     * change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //Ignore messages not related to the current playlist
            if(!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev547329.app554478.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.STATE");
                intent.getIntExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A track is being prepared, so the pause button shows, blinking stops and the
                    // position resets to zero before playback begins.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked after a stop unless it already shows the no_track
                        // text, which is left in place.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        //Ensure we are getting updates as the track plays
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

                //Ensure the list shows the latest state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev547329.app554478.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar may be null after onStop; the broadcast is then ignored.
                if (null != seekBar) {
                    int position = intent.getIntExtra("com.mivorio.dev547329.app554478.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if("com.mivorio.dev547329.app554478.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A real text is blanked
                // instead when the service is stopped and the current status is something other
                // than no_track.
                if(null == text || 0 == text.length()) {
                    text = getString(R.string.no_track);
                } else {
                    boolean serviceStopped = null != audioService && AudioService.PlaybackState.Stopped == audioService.getPlaybackState();
                    boolean textChanged = null != statusText && !statusText.equals(getString(R.string.no_track));
                    if(serviceStopped && textChanged) {
                        //Blank the title while stopped
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if("com.mivorio.dev547329.app554478.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.ERROR_MESSAGE");
                if(null != message) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ring-tone-set and error broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!"com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev547329.app554478.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded lists replace the activity's
     * playlist, a missing saved list starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no list or holds one equal to the old list, meaning the service should receive
                // the new list too.
                boolean playingSamePlaylist = null != audioService &&
                        (null == audioService.getPlaylist() ||
                        audioService.getPlaylist().isSameAs(playlist));

                // The modes stored in preferences override whatever the loaded list carried, so
                // the user's last choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempList = Audio104984_PlaylistManager.getCurrentPlaylist();

                if (null != tempList) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called after the field assignment, so inside syncServicePlaylist the
                    // activity's playlist is already the new list.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    //Write out the loaded playlist
                    savePlaylist();

                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A list loaded while paused on this playlist restarts the blinking time,
                    // which a fresh activity would otherwise not show.
                    if (null != audioService && isPlayingThisPlaylist() && AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingSamePlaylist = null != audioService &&
                                                (null == audioService.getPlaylist() ||
                                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempList = Audio104984_PlaylistManager.getCurrentPlaylist();

                if (null != tempList) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS");

                if (null != statusName) {
                    // valueOf throws for a status name it does not know. Only an expansion error
                    // ends the spinner; load and save errors leave the screen unchanged.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

    /**
     * Show the shuffle indicator in the correct way for the current mode
     *
     * @param shuffleMode Mode to show
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (null != shuffleIndicator) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the mode of the playlist
     *
     * @param shuffleMode New mode
     * @param message     Message to show after changing mode. Skipped if null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;

            if (Playlist.ShuffleMode.SHUFFLE == shuffleMode) {
                playlist.shuffle();
            }
        }

        Playlist listCopy = null != audioService ? audioService.getPlaylist() : null;

        if (null != listCopy) {
            listCopy.shuffleMode = shuffleMode;

            if (Playlist.ShuffleMode.SHUFFLE == shuffleMode) {
                // When the service shares this very instance, it was already shuffled above;
                // shuffling it again here would reorder it twice.
                if (null == playlist || !listCopy.isSameInstance(playlist)) {
                    //Only shuffle the service's list if we don't have a playlist or it's a different list
                    listCopy.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        //Store current mode
        SharedPreferences prefs = getPrefs();

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode right after this sees the new
                // value.
                editor.commit();
            }
        }

        if (null != message && 0 < message.length()) {
            showToast(message);
        }
    }

    /**
     * Update the indicator for the repeat mode.
     * <p>
     * Changes image and color based on the specified mode.
     *
     * @param mode Mode to describe
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (null != repeatIndicator) {
            int color;

            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int defaultColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(defaultColor);
                    color = activeColor;
                    break;
                }
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set repeat mode for current playlist
     *
     * @param newMode New repeat mode
     * @param message Message to display after updating
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(newMode);
        }
        if (null != playlist) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (null != message && 0 < message.length()) {
            showToast(message);
        }
    }

    /**
     * Display a rationale dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Show the pause button while this list is playing, otherwise the play button
     *
     * @param playing True if playback is running
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisList = playing && isPlayingThisPlaylist();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton) {
            if (playingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            if (playingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check whether an address differs from the last one that returned bad HTML
     *
     * @param uri Address to check
     */
    private boolean isNewUri(String uri) {
        return null != uri && !uri.equals(lastBadUri);
    }

    /**
     * Request Activity start to change permission levels so we can write system settings
     *
     * @param requestCode Code matching action that needs permissions changed
     * @param trackIndex  Index of item for menu action
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);

        showPermissionDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Try launching manage settings screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev547329.app554478"));
                                startActivityForResult(intent, REQUEST_PERMISSIONS_SETTINGS);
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
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Display a message as a toast
     *
     * @param message Message to show. Is ignored if it is null or 0 length.
     */
    private void showToast(String message) {
        if (null != message && 0 < message.length()) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Update colors for the playback controls to match the toolbar theme
     *
     * @param accentColor Accent color for toolbar, or -1 to use the toolbar theme's color
     */
    private void applyToolbarColors(int accentColor) {
        int defaultColor = -1;

        if (accentColor == -1) {
            //No color was picked, so use the default from the toolbar theme
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (0 != resId) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, resId);
                defaultColor = ThemeUtils.getPrimaryTextColor(toolbarTheme);
                activeColor = defaultColor;
            }
        } else {
            activeColor = accentColor;
        }

        inactiveColor = activeColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (0 != resId) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, resId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(toolbarTheme, activeColor);
        }

        ImageView control = (ImageView) findViewById(R.id.play);

        if (null != control) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView) findViewById(R.id.pause);

        if (null != control) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textControl = (TextView) findViewById(R.id.track_title);

        if (null != textControl) {
            textControl.setTextColor(activeColor);
        }

        textControl = (TextView) findViewById(R.id.time_current);

        if (null != textControl) {
            textControl.setTextColor(activeColor);
        }

        control = (ImageView) findViewById(R.id.prev);

        if (null != control) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView) findViewById(R.id.next);

        if (null != control) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView) findViewById(R.id.indicator_shuffle);

        if (null != control) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView) findViewById(R.id.indicator_repeat);

        if (null != control) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textControl = (TextView) findViewById(R.id.time_total);

        if (null != textControl) {
            textControl.setTextColor(activeColor);
        }
    }

    /**
     * Set the requested track as a ringtone
     *
     * @param trackIndex      Index of the track in the current playlist that should be set as the sound
     * @param ringtoneSetting Constant from RingtoneManager that specifies the type of sound to set
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneSetting) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (null != playlist) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (null != item) {
                    if (item.type.isLiveStream()) {
                        //Cannot cache a stream URL, so we can't use it as a ringtone
                        String ringtoneName = getRingtoneTypeLabel(ringtoneSetting);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneName), Toast.LENGTH_LONG).show();
                    } else {
                        //User does not have telephony, so they cannot set a ringtone but can set
                        //the others
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && RingtoneManager.TYPE_RINGTONE == ringtoneSetting) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio104984.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_TYPE", ringtoneSetting);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneName = getRingtoneTypeLabel(ringtoneSetting);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the text of the total track time
     *
     * @param text Text to show
     */
    private void setTotalTimeText(String text) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (null != totalTimeView) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Play the specified track index
     *
     * @param trackIndex Index of the track in the list
     */
    private void playTrackAt(int trackIndex) {
        if (null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null != adapter ? adapter.getItem(trackIndex) : null;

        if (null != trackItem && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);

            //Issue play
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio104984.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev547329.app554478.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar read the now-playing
            // text from the service.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind.
            // onServiceConnected then refreshes the seek bar instead of this call.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Set the text of the current track time
     *
     * @param text Text to show
     */
    private void setCurrentTimeText(String text) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Remember and show the status text for the current track
     *
     * @param title Text to show
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Check if the current list is being played by the service
     *
     * @return True if service is playing the current list.
     */
    private boolean isPlayingThisPlaylist() {
        return null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Get a reference to the prefs for this activity
     *
     * @return Prefs to read or change
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev547329.app554478.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get the shuffle mode from the preferences, falling back to the playlist or the service.
     *
     * @return Mode for the current list
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (null != prefs) {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString("PLAYLIST_MODE", defaultMode);
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                //Default to sequential order if no shuffle mode has been specified
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Get the repeat mode from the preferences, falling back to the playlist or the service.
     *
     * @return Mode for the current list
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (null != prefs) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString("REPEAT_MODE", defaultMode);
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Build a text describing what the user is listening to so it can be shared
     *
     * @param item Audio track the user is listening to
     * @return Text for a share message
     */
    private String buildTrackDescription(AudioItem item) {
        // For example, title "Song" with artist "Band" and year "1999" gives "Song (Band, 1999)",
        // and a stream address follows after a space. Without a title, the item's address alone is
        // used. A non-empty result is wrapped in the listening_to text.
        String text = "";

        if (null != item) {
            String title = item.title;

            if (null == title || 0 == title.length()) {
                //Try to use a URL
                String url = item.uri;

                if (null != url && 0 < url.length()) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = null != artist && 0 < artist.length();
                boolean hasAlbum = null != album && 0 < album.length();
                boolean hasYear = null != year && 0 < year.length();

                text = title;

                //Add any available details to the title
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // A web link adds the item's address after a space, for example "Song (Band) "
                // followed by the address.
                if (item.hasWebLink()) {
                    if (0 < text.length()) {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
        }

        // An empty result stays empty, so callers can tell nothing was found and use the app name
        // instead.
        if (0 < text.length()) {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    /**
     * Gives "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The share entry is pinned to the action bar, or removed when disabled. The refresh entry is
     * kept only when needRefreshAction is set. A spinner requested before the menu existed is
     * shown now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if(null != shareMenuItem) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != shareMenuItem) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Inflates the controls and wires their clicks, then sets up the list. It restores saved
     * state, then starts or waits for the playlist. An already-loading manager is left alone; an
     * expandable list is loaded through the manager; a plain list is built here from the resource
     * arrays. Last, it sets the volume stream, loads the ad, records the rotation and applies the
     * toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio104984_activity_title);
        //Inflate the playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id of the inflated layout's root instead of assigning a new one.
            stub.setInflatedId(View.NO_ID);

            // If inflation gives no view, the stub is hidden so it takes no space.
            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (null != shuffleIndicator) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (null != repeatIndicator) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain this view. Fixed size tells the RecyclerView its own size does
        // not change with the adapter's contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean savedShowingTrackInfo = false;

        // Restores the dialog fields and flags. A restored status text is applied to the title
        // straight away, before any service broadcast arrives.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadUri = savedInstanceState.getString(SAVED_INFO_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if (null != trackInfoItem) {
                savedShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVED_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);

            if(null != statusText) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
        }

        // If the manager is already loading, no new request is sent; its broadcast will deliver
        // the list. Only a fresh start recomputes expandability here, since a recreated activity
        // restored it from the bundle.
        boolean loading = Audio104984_PlaylistManager.isLoading(this);
        // A saved bundle means the activity is being recreated, so playback must not auto-start
        // again.
        pendingExpand = null == savedInstanceState;

        if(loading) {
            if(null == savedInstanceState) {
                playlistExpandable = Playlist.numberOfTracksMatchesNumberOfTypes(this, R.array.Audio104984_track_types, R.array.Audio104984_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress shows the spinner again, or flags it for when the
            // menu appears.
            if(Audio104984_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.numberOfTracksMatchesNumberOfTypes(this, R.array.Audio104984_track_types, R.array.Audio104984_track_files);

            if(playlistExpandable) {
                needRefreshAction = true;

                // A day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
                long maxAge = 1000 * 60 * 60 * 24;

                // While the info dialog is showing or a lookup was in flight, a max age of 0 is
                // passed instead of a day.
                if(showingTrackInfo || savedShowingTrackInfo) {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            } else {
                // Non-expandable path: the list is built in one step from the same resource
                // arrays, then shown at once. No manager broadcast follows for it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.internalKey = "Audio104984/playlist_554478_547329_104984";
                Playlist.PlaylistExpander builder = expander.addTrackDetailsFromResources(
                        this,
                        R.array.Audio104984_track_files,
                        R.array.Audio104984_track_titles,
                        R.array.Audio104984_track_descriptions,
                        R.array.Audio104984_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.parentClass = getClass().getName();

                playlist = builder.create();
                refreshAdapter();
            }
        }

        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (null != display) {
            displayRotation = display.getRotation();
        }

        // Colors from the toolbar theme are applied first; onToolbarSwatchReady repeats the call
        // later with the accent it is given.
        applyToolbarColors(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The visible row and track state are stored on every pause, so refreshAdapter can scroll
        // back after recreation or a later load.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the platform asks for retained state during a configuration change; onPause
        // sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info fields and UI flags. The fields are saved whether or not the dialog is
     * open, so a recreated activity can rebuild it from the same values.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (null != trackInfoItem) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        savedInstanceState.putString(SAVED_INFO_BAD_HTML, lastBadUri);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // previous trackInfoScrollY is not written.
        if (showingTrackInfo && null != trackInfoView) {
            //Remember the scroll position of the track info
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVED_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(SAVED_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean(EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback service unless a bind is live or pending, and registers the three
     * receivers. It then updates the seek bar, which stays disabled until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        //Start the service if it is not running
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            // Binding with AUTO_CREATE creates the service if needed. The intent carries player
            // type 0.
            Intent startIntent = new Intent("com.mivorio.dev547329.app554478.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Registration goes through the base class's registerAppReceiver; onStop undoes it with
        // unregisterReceiver.
        if (null == audioServiceReceiver) {
            //Register a broadcast listener so we know what is going on
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev547329.app554478.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (null != audioServiceReceiver) {
                registerAppReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (null == setRingtoneReceiver) {
            //Register a broadcast listener to know when a ringtone has been set
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev547329.app554478.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (null != setRingtoneReceiver) {
                registerAppReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (null == playlistManagerReceiver) {
            //Register a broadcast listener to know when a playlist has been saved or loaded
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (null != playlistManagerReceiver) {
                registerAppReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Order matters. The playlist is saved before unbinding, and only when the manager is not
     * already saving or expanding, so a running job's output is not overwritten. The sync task is
     * then cancelled, the service unbound and the receivers removed. Cached views are dropped, and
     * the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        //Save the playlist so it will always reflect the current state when we show again
        if (playlistExpandable && !Audio104984_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even if only a bind is pending, since bindService was called either way.
        if (serviceBound || bindingPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (null != audioServiceReceiver) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Negative positions are ignored. Otherwise the tapped row starts playing.
     */
    @Override
    public void onItemClick(int position) {
        if(0 <= position) {
            //Play the selected item
            playTrackAt(position);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the list to the service and plays the list's current
     * index, or 0 with no list. Pause and stop go straight to the service. Previous and next act
     * on the service when it plays this list, and otherwise only move the list's current index.
     */
    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev547329.app554478.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (null != audioService) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (null != audioService) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (null != playlist) {
                // Without playback of this list, the selection moves locally and the rows are
                // redrawn to show the new current track.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (null != playlist) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // A tap on the shuffle indicator flips between SEQUENTIAL and SHUFFLE; any mode other
            // than SEQUENTIAL counts as on.
            if (Playlist.ShuffleMode.SEQUENTIAL == getShuffleMode()) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A tap on the repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // with a toast for each step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The menu item id is the track index set in onCreateItemContextMenu, and the group picks the
     * action. An id of -1 and any unknown group are passed to the base class. Every handled group
     * returns true even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (-1 == trackIndex) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case RINGTONE_CONTEXT_MENU_GROUP:
                if (ringtoneMenuEnabled) {
                    //Download the file and use it as a ringtone
                    if (canWriteSettings()) {
                        ensureStorageAndSet(RINGTONE_CONTEXT_MENU_GROUP, trackIndex);
                    } else {
                        requestSettingsPermission(RINGTONE_CONTEXT_MENU_GROUP, trackIndex);
                    }
                }
                break;
            case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAndSet(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP, trackIndex);
                    } else {
                        requestSettingsPermission(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP, trackIndex);
                    }
                }
                break;
            case ALARM_SOUND_CONTEXT_MENU_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAndSet(ALARM_SOUND_CONTEXT_MENU_GROUP, trackIndex);
                    } else {
                        requestSettingsPermission(ALARM_SOUND_CONTEXT_MENU_GROUP, trackIndex);
                    }
                }
                break;
            case SHARE_CONTEXT_MENU_GROUP:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (null != playlist) {
                        AudioItem trackItem = playlist.getItem(trackIndex);

                        if (null != trackItem) {
                            String description = buildTrackDescription(trackItem);

                            //If we get nothing useful on the item, use the app title
                            if (0 == description.length()) {
                                String appName = AppInfo.getAppName(this, accentColor);
                                description = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only records the item and opens the progress dialog. The lookup itself starts in
            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO_ID.
            case TRACK_INFO_CONTEXT_MENU_GROUP:
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (null != trackItem) {
                        trackItem.type.isLiveStream();
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;
            // Cacheable, non-stream items only. A connected cache service is called directly.
            // Otherwise the service is started with a download intent whose AUTOPLAY flag matches
            // the direct call's last argument (true here, false for plain download).
            case CACHE_DOWNLOAD_AND_PLAY_GROUP:
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (null != trackItem && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (null != cacheService) {
                            cacheService.download(trackItem.uri, false, true);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev547329.app554478.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", trackItem.uri);
                            startIntent.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", true);
                            startService(startIntent);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case CACHE_DOWNLOAD_GROUP:
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (null != trackItem && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (null != cacheService) {
                            cacheService.download(trackItem.uri, false, false);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev547329.app554478.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", trackItem.uri);
                            startIntent.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;
            // A cancel is sent only when the cache service is connected; without one, nothing
            // happens.
            case CACHE_CANCEL_DOWNLOAD_GROUP:
                if (null != playlist && null != cacheService) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (null != trackItem) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Delete works with or without a connected cache service, falling back to a delete
            // intent for the address.
            case CACHE_DELETE_GROUP:
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (null != trackItem) {
                        if (null != cacheService) {
                            cacheService.deleteItem(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev547329.app554478.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Play and repeat entries both just play the track.
            case PLAYLIST_PLAY_ITEM_CONTEXT_MENU_GROUP:
            case PLAYLIST_REPEAT_ITEM_CONTEXT_MENU_GROUP:
                playTrackAt(trackIndex);

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case PLAYLIST_PAUSE_ITEM_CONTEXT_MENU_GROUP:
                if (null != audioService && null != playlist) {
                    // Pause and stop only act when the chosen row is the service's current track
                    // on this playlist; for other rows they do nothing.
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex);

                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                Audio104984.this,
                                audioService.getClass());

                        startService(pauseIntent);
                    }
                }
                break;
            case PLAYLIST_STOP_ITEM_CONTEXT_MENU_GROUP:
                if (null != audioService && null != playlist) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex);

                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);

                        //Send the stop command to the service
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                Audio104984.this,
                                audioService.getClass());

                        startService(stopIntent);
                    }
                }
                break;
            // For the playing track, the service seeks to 0 and any saved cache progress is
            // zeroed. For other tracks only the cache progress is zeroed, which needs a connected
            // cache service. Rows are redrawn only if something changed.
            case PLAYLIST_RESET_ITEM_CONTEXT_MENU_GROUP:
                if (null != audioService && null != playlist) {
                    boolean changed = false;
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex);

                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (null != cacheService) {
                            cacheService.setProgress(playlist.getCacheKey(trackIndex), 0);
                        }
                        changed = true;
                    } else if (null != cacheService) {
                        cacheService.setProgress(playlist.getCacheKey(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Handles the return from the write-settings screen. If access is now granted and a sound
     * action is pending, it continues to the storage check; if not, the pending action is dropped.
     * All results still go to the base class afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_PERMISSIONS_SETTINGS == requestCode) {
            //Now that user has unlocked the setting, do the pending operation that requires it
            if (canWriteSettings()) {
                if (-1 != pendingRequestCode && -1 != pendingTrackIndex) {
                    ensureStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                //Reset values
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        //Pass to base class intent processor
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the per-track menu, with each entry's id set to the track index. An invalid index or
     * missing playlist gives an empty menu. Track info is offered only when the item exists, and
     * the ringtone entry only on devices with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (null != playlist && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                //User does not have phone services available, so they cannot set a ringtone
                boolean hasTelephony = hasTelephony();

                if (hasTelephony) {
                    menu.add(RINGTONE_CONTEXT_MENU_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(ALARM_SOUND_CONTEXT_MENU_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(SHARE_CONTEXT_MENU_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Loads the content ad again when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running details lookup and drops the service reference, which
     * onServiceDisconnected leaves in place.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Options-menu actions. Any item not marked handled is also given to the base class, including
     * the shuffle entries, which change the mode without setting result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Saves the scroll and track state first, then rebuilds the list from resources
            // through the manager.
            case R.id.refresh:
                    savePlaybackState();
                    expandPlaylist();

                    buildEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                break;
            // The share text prefers the service's now-playing text, plus the stream address for
            // web links. Without a loaded track it describes the list's current item. If both give
            // nothing, it names the app.
            case R.id.share: {
                String description = "";

                if (null != audioService && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (null != nowPlayingText && 0 < nowPlayingText.length() && !nowPlayingText.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlayingText);
                    }

                    //Add the stream address if we have one
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (null != currentItem && currentItem.hasWebLink()) {
                        if (0 < description.length()) {
                            description += " ";
                        }

                        description += currentItem.uri;
                    }
                } else if (null != playlist && -1 != playlist.getCurrentIndex()) {
                    //If the user has not been playing anything, describe the current track
                    AudioItem currentItem = playlist.getCurrentItem();
                    description = buildTrackDescription(currentItem);
                }

                //If we get nothing useful, use the app title
                if (0 == description.length()) {
                    String appName = AppInfo.getAppName(this, accentColor);
                    description = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                //Send the stop command to the service
                if (null != audioService) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Repeat entries count as handled only when a playlist exists; otherwise the base
            // class gets them.
            case R.id.repeat_mode_off:
                result = null != playlist;
                if (result) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                result = null != playlist;
                if (result) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                result = null != playlist;
                if (result) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            default:
                break;
        }

        //If we haven't handled the click, let the base class give it a shot
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * For the info dialog it fills the inflated view from the trackInfo fields. For the progress
     * dialog it starts the lookup that will later replace it with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                //Update the given dialog with track details
                if (showingTrackInfo && null != trackInfoView) {
                    //Set the title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (null != textView) {
                        String trackTitle = trackInfoTitle;

                        // A missing title shows the track_has_no_title text, so the heading is
                        // never blank.
                        if (null == trackTitle || 0 == trackTitle.length()) {
                            trackTitle = getString(R.string.track_has_no_title);
                        }

                        textView.setText(trackTitle);
                    }

                    View headingView;
                    View lineView;
                    TextView infoTextView;

                    //Setup display of track artist
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (null != trackInfoArtist && 0 < trackInfoArtist.length()) {
                        if (null != headingView) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (null != lineView) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (null != infoTextView) {
                            infoTextView.setText(trackInfoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != headingView) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (null != lineView) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (null != infoTextView) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    //Setup display of track album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (null != trackInfoAlbum && 0 < trackInfoAlbum.length()) {
                        if (null != headingView) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (null != lineView) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (null != infoTextView) {
                            infoTextView.setText(trackInfoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != headingView) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (null != lineView) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (null != infoTextView) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    //Setup display of track year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (null != trackInfoYear && 0 < trackInfoYear.length()) {
                        if (null != headingView) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (null != lineView) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (null != infoTextView) {
                            infoTextView.setText(trackInfoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != headingView) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (null != lineView) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (null != infoTextView) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    //Setup display of shoutcast status
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (null != trackInfoShoutcast && 0 < trackInfoShoutcast.length()) {
                        if (null != headingView) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (null != lineView) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (null != infoTextView) {
                            infoTextView.setText(trackInfoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != headingView) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (null != lineView) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (null != infoTextView) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    //Setup display of track description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (null != trackInfoDescription && 0 < trackInfoDescription.length()) {
                        if (null != headingView) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (null != lineView) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (null != infoTextView) {
                            infoTextView.setText(trackInfoDescription);
                            infoTextView.setVisibility(View.VISIBLE);

                            //Scroll to the previous position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling now could be clamped to the old content height.
                            if (null != scrollView) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != headingView) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (null != lineView) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (null != infoTextView) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams are looked up over HTTP, unless their address is the one in lastBadUri,
            // which goes straight to the fallback dialog. Bundled assets are read from the APK
            // through a file descriptor, and anything else goes to RemoteCacheTask. Each started
            // task is kept in trackInfoTask so cancel and onDestroy can stop it.
            case DIALOG_GETTING_TRACK_INFO_ID: {
                final AudioItem requestedItem = trackInfoItem;

                if (null != requestedItem) {
                    if (requestedItem.type.isLiveStream()) {
                        if (isNewUri(requestedItem.uri)) {
                            trackInfoItem = requestedItem;
                            final ItemListenerAdapter statusListener = new ItemListenerAdapter(this, requestedItem);
                            InfoLoader.Callback metadataListener = new InfoLoader.Callback() {
                                @Override
                                public void onResult(String html, ItemResult result) {
                                    // Any result other than ItemResult.none() goes to the status
                                    // listener, which shows the details.
                                    if (result != ItemResult.none()) {
                                        statusListener.onTrackSelected(result);
                                        return;
                                    }
                                    // A page that could not be read (-1) or parsed (-3): the
                                    // stream's address is kept in lastBadUri, so it is not
                                    // fetched again, and the progress dialog ends with a toast.
                                    statusListener.onError(requestedItem.uri, null == html ? -1 : -3);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    handler.post(new TrackInfoFailureTask(Audio104984.this));
                                }
                            };
                            HttpInfoTask task = new HttpInfoTask(metadataListener);
                            trackInfoTask = task;
                            task.execute(requestedItem.uri);
                        } else {
                            handler.post(new TrackInfoFallbackTask(this, requestedItem));
                        }
                        break;
                    }

                    trackInfoItem = requestedItem;
                    TrackInfoListener infoListener = new TrackInfoLoadedListener(this, requestedItem);

                    if (requestedItem.isAsset()) {
                        //Read the details from the bundled asset
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;

                        try {
                            String fromUrl = requestedItem.uri;
                            // The asset path joins folder and file name, for example folder
                            // "audio" and file "a.mp3" give "audio/a.mp3". A null or empty folder
                            // leaves just "a.mp3".
                            String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
                            String path = null != folder && !"".equals(folder) ? folder + "/" + fromUrl : fromUrl;

                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // On failure the task state is cleared, and the dialog with only the
                            // title and description is posted so it opens after onPrepareDialog
                            // returns.
                            if (null != handler) {
                                //Push a failure event to the UI thread
                                handler.post(new TrackInfoFallbackTask(this, requestedItem));
                            }
                        }
                        break;
                    }

                    RemoteCacheTask loader = new RemoteCacheTask(infoListener);
                    trackInfoTask = loader;
                    loader.execute(requestedItem.uri);
                } else {
                    //Cancel showing the dialog
                    if (null != handler) {
                        // Without an item, the progress dialog is removed, with a toast, on a later
                        // pass of the loop, not while it is being prepared.
                        handler.post(new TrackInfoFailureTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the two dialogs once each; the platform keeps them until removeDialog. Both ways of
     * closing the info dialog clear showingTrackInfo, so its state is not saved again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                //Track info as a scrolling dialog box
                LayoutInflater inflater = LayoutInflater.from(this);

                // The view is kept in a field because onPrepareDialog and onSaveInstanceState read
                // from it after creation.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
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
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // A cancel stops the lookup and removes the dialog, so the next request builds a
                // fresh one. Without a running task it does nothing more.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        //Ensure we stop retrieving data and clean up when user cancels
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });

                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Ticks the submenu entries matching the stored shuffle and repeat modes; a repeat mode other
     * than ONE_TRACK or ALL_TRACKS ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);

        if (null != mode) {
            SubMenu subMenu = mode.getSubMenu();

            if (null != subMenu) {
                int itemId = Playlist.ShuffleMode.SEQUENTIAL == getShuffleMode() ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);

                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        mode = menu.findItem(R.id.repeat_mode);

        if (null != mode) {
            SubMenu subMenu = mode.getSubMenu();

            if (null != subMenu) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(itemId);

                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant runs the sound action for the stored track index; a denial or empty result does
     * nothing. Unknown codes go to the base class. The pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_CONTEXT_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_CONTEXT_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A swatch other than -1 also colors the controls' background so it matches the toolbar. The
     * accent is then reapplied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (-1 != swatchColor) {
            toolbarColor = swatchColor;
            //Ensure our bottom bar matches
            LinearLayout parentLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (null != parentLayout) {
                parentLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Refreshes an expandable list on return from the background, based on the manager's last
     * status. EXPANDED re-expands from resources, and SAVED reloads a file up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus state = Audio104984_PlaylistManager.getStatus(this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Show the track info dialog for the given track.
     *
     * @param item Track to display
     * @param result Result with details about the track
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Store the details of a track so the info dialog can show them
     *
     * @param item Track to describe
     * @param result Stream status for the track, if any
     */
    private void fillTrackInfo(AudioItem item, ItemResult result) {
        String shoutcastText;

        // For example, item title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
        // An online value of 0 reads as offline; any other value reads as online.
        if (null != result && result != ItemResult.none()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newline + newline + result.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Check whether the cached file for an address exists
     *
     * @param url Address of the track
     * @return True if the cached file exists
     */
    private boolean isCachedFileAvailable(String url) {
        return null != cacheService && null != url && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Hand a playlist to the service, keeping its current track if the service already plays it
     *
     * @param newList Playlist to pass to the service
     */
    private void syncServicePlaylist(Playlist newList) {
        if (null != audioService && null != newList) {
            Playlist serviceList = audioService.getPlaylist();

            if (null != serviceList) {
                Playlist.initialize();

                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }

                    // The service's index is trusted only if its item is still the one being
                    // played. Otherwise the playing item is looked up in newList, first as an item
                    // and then by address. For example, a track that moved from index 3 to 5 in
                    // the new list is found at 5.
                    int index = serviceList.getCurrentIndex();

                    if (-1 == index || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (null != currentItem) {
                            index = newList.indexOf(currentItem);

                            if (-1 == index) {
                                index = newList.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, so its rows show the right
                // state after the swap.
                newList.state = audioService.getPlaybackState();
            }

            // Also reached when the service had no list. startPosition is reset to 0 here, as at
            // every other handover to the service.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    private void startBlinking() {
        if (null != titleBlinker) {
            titleBlinker.start();
        }
    }

    /**
     * The time is made visible again so stopping never leaves it hidden mid-blink.
     */
    private void stopBlinking() {
        if (null != titleBlinker && null != currentTimeView) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and shows 0:00 without touching the service.
     */
    private void resetSeekBar() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (null != seekBar) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Ask the playlist manager to save the current playlist
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.action.SAVE", null, this, Audio104984_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "Audio104984_playlist.json");
        Audio104984_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the list's state and current
     * index, in this activity's own preferences. refreshAdapter reads the row back to restore the
     * scroll position.
     */
    private void savePlaybackState() {
        if (null != layoutManager) {
            //Save the index of the current visible item so we can scroll to it when we return
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (-1 == index) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();

                if (null != editor) {
                    editor.putInt("listIndex", index);

                    if (null != playlist) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The check applies from API 23 on; on older versions writing settings needs no runtime
     * approval, so it returns true.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    /**
     * A missing telephony service is treated as having a phone; only a reported PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return null == telephonyManager || TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType();
    }

    /**
     * With the menu item present, the spinner is shown and the flag cleared. Without it, the flag
     * stays set and onCreateOptionsMenu shows the spinner once the item exists.
     */
    private void showRefreshProgress() {
        progressActive = true;

        if(null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressActive = false;
        }
    }

    private void hideRefreshProgress() {
        if(null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressActive = false;
    }

    /**
     * Looks up the seek bar again on every call. It is enabled only while the service holds this
     * playlist. For a loaded track it sets max, position and total time and restarts the 1-second
     * updater if playing. Otherwise the bar is zeroed or disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (null != seekBar) {
            if (null != audioService && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    //Set the track title if it wasn't provided via the receiver
                    if (null == trackTitleView) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }

                    int position = audioService.getPosition();

                    if (-1 != position) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    //Set the total time
                    int duration = audioService.getDuration();

                    if (-1 != duration) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    //Keep the seek bar updated if track is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                //Allow user to fast forward and rewind track
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        //If user is changing position, show it and if the current track is playing, go there
                        if (fromUser && null != audioService) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        //Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        //Do nothing
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Creates the adapter on first use and later just swaps its list, then scrolls to the row
     * saved by savePlaybackState. On a fresh start with both a list and a service, it may start
     * track 0 and clear pendingExpand.
     */
    private void refreshAdapter() {
        if(null == recyclerView) {
            return;
        }

        if(null == recyclerView.getAdapter()) {
            int layoutResId = R.layout.audio_list_row_audio104984;
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                                                    this,
                                                    this,
                                                    playlist,
                                                    layoutResId);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        //Scroll back to what item the list was showing last
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if(null != preferences) {
            int trackIndex = preferences.getInt("listIndex", 0);

            if(null != layoutManager) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }

        if(pendingExpand && null != playlist && null != audioService) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // && binds tighter than ||, so this reads "stopped, or paused on a different
            // playlist". A stopped service starts the first track even when it already holds
            // this list; a paused one does so only when its list differs.
            if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                //Play the first item if it is stopped or it was paused on a different playlist
                playTrackAt(0);
            }

            pendingExpand = false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio104984_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent activity can be reached for this activity.
        return sParentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Brings the cache states of the playlist's items in line with the player and the stored files
     */
    final class CacheSyncTask extends AsyncTask {
        Audio104984 activity;

        CacheSyncTask(Audio104984 activity) {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;

            if (null != list && null != activity.cacheService) {
                boolean autoCacheEnabled = CachePrefs.isAutoCacheEnabled();
                boolean autoDeleteEnabled = CachePrefs.isAutoDeleteEnabled();

                if (null != activity.audioService) {
                    // Without a match, the current item is the empty item, so no track counts as
                    // current and every playing or streaming record gets stopped.
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    // The loop checks for cancel on each step, so onStop's cancel ends it at the
                    // next track.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (null != trackItem) {
                            String url = trackItem.uri;
                            boolean isCurrent = trackItem.isSameItem(currentItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                //Clear the cached flag when the file is gone
                                if (cacheItem.isDownloaded && !(autoCacheEnabled && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (autoDeleteEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.download(trackItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (playingThisList && isCurrent) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused gets no
                                    // new state and no change is counted.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (null != trackItem) {
                            String url = trackItem.uri;

                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).isDownloaded
                                    && !(autoCacheEnabled && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task or an unchanged list leaves the rows as they are.
            if (!isCancelled() && changed && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
