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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so taps on rows lead into playTrackAt and long presses into
 * onCreateItemContextMenu.
 */
public class Audio104983 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes are shared by runtime-permission requests and startActivityForResult.
     * RINGTONE, NOTIFICATION and ALARM map one to one onto RingtoneManager types in
     * setToneWithPermission and onRequestPermissionsResult, and NONE means that no tone request is
     * pending.
     */
    private static final int RequestCode_NONE = -1;
    private static final int RequestCode_RINGTONE = 1;
    private static final int RequestCode_NOTIFICATION = 2;
    private static final int RequestCode_ALARM = 3;
    /**
     * Kept apart from the tone codes so onActivityResult can tell a return from the system
     * write-settings screen apart from a runtime-permission result.
     */
    private static final int RequestCode_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog flow. The progress dialog
     * comes first and starts the lookup, and the info dialog replaces it once a loader reports.
     */
    static final int DialogIndex_TRACK_INFO = 2;
    static final int DialogIndex_GETTING_TRACK_INFO = 3;

    /**
     * The group id selects the action in onContextItemSelected, and each entry's item id carries
     * the track index it was built for.
     */
    private static final int MenuGroup_RINGTONE = 1;
    private static final int MenuGroup_NOTIFICATION_SOUND = 2;
    private static final int MenuGroup_ALARM_SOUND = 3;
    private static final int MenuGroup_SHARE = 4;
    private static final int MenuGroup_TRACK_INFO = 6;
    private static final int MenuGroup_QUEUE_DOWNLOAD = 11;
    private static final int MenuGroup_JUST_DOWNLOAD = 12;
    private static final int MenuGroup_CANCEL_DOWNLOAD = 13;
    private static final int MenuGroup_PLAY_RESUME = 14;
    private static final int MenuGroup_PLAY = 15;
    private static final int MenuGroup_PLAY_PAUSE = 16;
    private static final int MenuGroup_PLAY_STOP = 17;
    private static final int MenuGroup_PLAY_RESTART = 18;
    private static final int MenuGroup_DELETE_DOWNLOAD = 19;

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). It is passed to the manager as
     * the maximum age of the saved playlist file on a fresh launch and on restart.
     */
    private static final long PlaylistMaxAge_MILLISECONDS = 86400000L;

    /**
     * The last text given to setTrackTitleText. It is saved across recreation, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handling compares it with the no_track string.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. bindPending is set as soon as
     * bindService is called, so onStart does not bind a second time while the connection is still
     * coming up.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * True only on a fresh launch with no saved state. It is cleared by the first of
     * onServiceConnected or refreshPlaylistView that finds both a playlist and a service.
     */
    private boolean pendingAutoPlay;
    /**
     * The list this screen shows. onServiceConnected may swap it for the service's own instance,
     * and PlaylistManagerReceiver swaps it for the manager's result, so identity and isSameAs
     * checks against the service depend on which of these ran last.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu shows the spinner as soon as the refresh item is found, and
     * onSaveInstanceState keeps the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * These flags gate the context-menu entries and their handlers. All start true and are not
     * changed anywhere in this class.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareItem = true;
    /**
     * These two fields remember which tone is being set and for which track while a permission
     * prompt or the settings screen is open. RequestCode_NONE and -1 mean that nothing is pending.
     */
    private int pendingPermissionRequest = RequestCode_NONE;
    private int pendingTrackIndex = -1;
    /**
     * Tints for active and inactive control icons. applyThemeColor replaces both, and onCreate
     * calls it before any icon update that reads them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The phase flag the blinker flips on each tick. It is not reset by stopBlinking, which only
     * forces the view visible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted to it
     * runs on the UI thread, where dialogs and toasts can be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Compared by isNewUri, so a stream whose lookup failed is not fetched again. It is saved and
     * restored under the LastBad7Html key.
     */
    volatile String lastBadUri;
    /**
     * True while the info dialog is meant to be on screen. It is set by showTrackInfo, cleared by
     * the dialog's OK and cancel handlers, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info lookup is in progress. It must be set before
     * showDialog(DialogIndex_GETTING_TRACK_INFO), because onPrepareDialog reads it to start the
     * loader.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup task. It is kept so that cancelling the progress dialog or onDestroy can
     * cancel it.
     */
    InfoLoader infoLoader;
    /**
     * Text for the info dialog's sections, filled by populateTrackInfo and read in
     * onPrepareDialog. All of it is saved in onSaveInstanceState so the dialog can be redrawn
     * after recreation.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is read from the live view when state is saved
     * and applied by a posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Inflated anew each time onCreateDialog builds the info dialog. It is null until then.
     */
    private View trackInfoView;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * needRefreshAction keeps the refresh item in the options menu, and it is set only for
     * expandable playlists. playlistExpandable decides whether onStop saves the list and whether
     * onRestart reloads or re-expands it.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The display rotation recorded in onCreate. It stays -1 if no display was returned.
     */
    private int rotation = -1;
    private int toolbarColor;
    /**
     * Cancelled and cleared in onStop. Its background loop checks isCancelled, so the cancel stops
     * it between items.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private AudioCache cache;
    private boolean cacheBound;
    /**
     * -1 means unset, and onCreate fills it from AppInfo.getAccentColor. Both share paths pass it
     * to AppInfo.getAppName for the fallback text.
     */
    int themeId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean initialized = true;

    /**
     * A single helper shared by all instances. isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityParentChecker parentHelper = new MivorioActivity.ActivityParentChecker();

    /**
     * Playback-service connection. On connect it stores the service, refreshes the controls,
     * reconciles the service's list with this screen's list and may start auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cast relies on the service's onBind returning a ServiceBinder that holds a
            // reference to the service.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // This runs before the hand-off below, so isPlayingThisPlaylist compares against
            // whatever list the service already held.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, adopts this screen's list and starts
                // from position 0 without restoring a saved position.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // pendingAutoPlay is consumed here only when a playlist already exists. If the
                // playlist arrives later, refreshPlaylistView consumes the flag instead. Both paths
                // start track 0 only on a stopped service, or one paused on a different playlist.
                if (pendingAutoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    pendingAutoPlay = false;
                }
            }
            // Icons are drawn only after the service is known. Both getters read the stored
            // preferences first and fall back to the service only when none are available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // When bound, this stores the cache service and switches it to this screen's own cache
            // file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchToCacheFile("Audio104983_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cache = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible, which marks a paused player.
     * stopBlinking puts the view back to VISIBLE so the time is not left hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while isPlaying holds, so
     * pausing or stopping ends the loop on its next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position. The time text then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Formats the given item as Now Playing text.
     * @param item the item to describe
     * @return The formatted Now Playing text
     */
    private String formatNowPlaying(AudioItem item){
        String text = "";
        if (item != null) {
            // By default use title
            String title = item.title;
            if(title != null && title.length() > 0){
                // Add album, artist and/or year if present
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Details in brackets follow the title in the order album, artist, year, separated
                // by commas. Example: title "Song", album "A", no artist and year "1999" give
                // "Song (A, 1999)". Title "Song" with only an artist "B" gives "Song (B)".
                if(haveAlbum || haveArtist || haveYear){
                    title += " (";
                    if(haveAlbum){
                        title += album;
                        if(haveArtist){
                            title += ", " + artist;
                        }
                        if(haveYear){
                            title += ", " + year;
                        }
                    } else if(haveArtist){
                        title += artist;
                        if(haveYear){
                            title += ", " + year;
                        }
                    } else if(haveYear){
                        title += year;
                    }
                    title += ")";
                }
                // Items for which hasWebLink is true get their URI appended after a space, for
                // example "Song (B) " followed by the URI.
                if(item.hasWebLink()){
                    if(title.length() > 0){
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                // No title, use the URI
                text = item.uri;
            }
        }
        // A non-empty text is wrapped in the listening_to string. A null item, or one with neither
        // title nor URI, yields an empty text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    // Prompt for permission to write settings; the result arrives in onActivityResult
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        // Recorded before the prompt, so that onActivityResult can resume the same tone type and
        // track when the settings screen returns.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case Dialog.BUTTON_POSITIVE:
                                // Request permission to write settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI naming the
                                // app, so that the system opens this app's own toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev547329.app554478"));
                                // The result comes back under RequestCode_WRITE_SETTINGS.
                                // onActivityResult checks canWriteSettings again rather than
                                // reading the result code.
                                startActivityForResult(intent, RequestCode_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Cancel permission request
                                pendingPermissionRequest = RequestCode_NONE;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    // Dismissing the prompt with back or an outside tap clears the pending request
                    // just as Cancel does.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = RequestCode_NONE;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of setting a tone, reached once settings access is known to be available. It
     * checks WRITE_EXTERNAL_STORAGE next. The pending fields are set first because the permission
     * callback gets only the request code and takes the track index from pendingTrackIndex.
     */
    private void setToneWithPermission(int requestCode, int trackIndex) {
        // Set the tone, requesting permission first if necessary
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(Audio104983.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permission == PackageManager.PERMISSION_GRANTED){
            // Have permission; set the tone
            switch(requestCode){
                case RequestCode_RINGTONE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RequestCode_NOTIFICATION:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RequestCode_ALARM:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared at once after a direct set, because no callback will follow on this path.
            pendingPermissionRequest = RequestCode_NONE;
            pendingTrackIndex = -1;
        } else {
            // Request permission from the user
            if(ActivityCompat.shouldShowRequestPermissionRationale(Audio104983.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which){
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still holds the tone code here
                                        // unless a cancel cleared it, so
                                        // onRequestPermissionsResult sends the answer to the
                                        // matching tone type.
                                        ActivityCompat.requestPermissions(Audio104983.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel permission request
                                        pendingPermissionRequest = RequestCode_NONE;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = RequestCode_NONE;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The answer arrives in onRequestPermissionsResult under the same tone code.
                ActivityCompat.requestPermissions(Audio104983.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Starts a new expansion in the manager service. The expander's key, modes and parent class go
     * into the manager's static current-playlist slot before startService, and the intent names
     * the resource arrays and the JSON file. The outcome comes back as a PLAYLIST_EXPANDED or
     * ERROR broadcast to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // Kick off the expansion service
        Intent intent = new Intent("com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio104983_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // onCreate builds its direct list with the same internal key.
        expander.internalKey = "Audio104983/playlist_554478_547329_104983";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The modes are read from preferences now, so the expanded list starts with the user's
        // current shuffle and repeat choice.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.parentClass = getClass().getName();
        Audio104983_PlaylistManager.setCurrentPlaylist(expander.create());
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID", R.array.Audio104983_track_files);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio104983_track_titles);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio104983_track_descriptions);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio104983_track_types);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "Audio104983_playlist.json");

        // Automatically save the expanded playlist
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The manager works asynchronously. The spinner shown next stays until
        // PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startService(intent);

        // Show the refresh icon
        showRefreshAction();
    }

    /**
     * The list reaches the manager through its static current-playlist slot, not through the
     * intent, so the slot must be set before startService. The manager writes the same JSON file
     * that loadPlaylistFile reads.
     */
    private void savePlaylist() {
        // Kick off the save service
        Intent intent = new Intent("com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.action.SAVE", null, this, Audio104983_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "Audio104983_playlist.json");
        Audio104983_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved JSON file, passing maxAgeMillis as MAX_AGE_MILLISECS.
     * PLAYLIST_LOADED applies the result, and PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver
     * fall back to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        // Kick off the load service
        Intent intent = new Intent("com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.action.LOAD", null, this, Audio104983_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "Audio104983_playlist.json");
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Binds the current playlist to the list view, restores the saved scroll row and, if auto-play
     * is still pending and the service is bound, starts the first track. It does nothing until
     * onCreate has set recyclerView.
     */
    private void refreshPlaylistView() {
        // Return if view isn't ready yet
        if(recyclerView == null){
            return;
        }

        // Create playlist adapter if it's not already set
        if(recyclerView.getAdapter() == null){
            // The adapter is created once. Later calls only swap its playlist, so the same adapter
            // and its listeners stay attached.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio104983);
            recyclerView.setAdapter(adapter);
        } else {
            // Adapter is already created, use it
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null){
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last stored index
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaylistState from the first fully visible row, so the
            // list reopens where it was left. It defaults to row 0.
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null){
                layoutManager.scrollToPosition(index);
            }
        }
        if(pendingAutoPlay && playlist != null && audioService != null){
            boolean differentPlaylists = !playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && differentPlaylists)){
                playTrackAt(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Looks the seek bar up again and acts only while the service plays this screen's list. It
     * then enables the bar, sets the maximum to the track duration, shows the position and total
     * time, starts polling when playing and installs the drag listener. In every other case the
     * bar is disabled.
     */
    private void updateSeekBar() {
        // Find the SeekBar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is taken from the service only when no title view is cached yet,
                    // for example right after playTrackAt has cleared it.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    String timeText = null;
                    int pos = audioService.getPosition();
                    // getPosition and getDuration both use -1 for unknown, and each then shows
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int dur = audioService.getDuration();
                    timeText = null;
                    if (dur != -1) {
                        timeText = TimeFormat.format(dur);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    // Start position polling if playing
                    if (audioService.isPlaying()) {
                        // The first poll fires one second later. progressUpdater then keeps
                        // reposting itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on every call, so only the latest listener is attached. The fromUser
                // check skips the setProgress calls made by the poller and the broadcasts, which
                // would otherwise seek the player to where it already is.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar){

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                        // Only seek if change was from the user, not the player
                        if (fromUser && audioService != null) {
                            // When another list is playing, dragging only moves the bar and the
                            // time text and does not seek.
                            if(isPlayingThisPlaylist()){
                                audioService.seekTo(progress);
                            }

                            // Update seek time
                            String currentTime = TimeFormat.format(progress);
                            setCurrentTimeText(currentTime);
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar){

                    }
                });
                // audioService is not null here because this branch required it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when both lists exist and isSameAs holds. A null service or playlist counts as not
     * playing this list. The seek bar, the play and pause buttons and every broadcast handled by
     * AudioServiceReceiver are gated by it.
     */
    private boolean isPlayingThisPlaylist(){
        boolean playingThisPlaylist = false;
        if(audioService != null){
            if(playlist != null && playlist.isSameAs(audioService.getPlaylist())){
                // Same playlist
                playingThisPlaylist = true;
            }
        }
        return playingThisPlaylist;
    }

    /**
     * playing is combined with isPlayingThisPlaylist, so a service busy with another list shows
     * the play button. When both buttons are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show play state if it's the same playlist - otherwise show as stopped
        playing = playing && isPlayingThisPlaylist();

        // Play button will show only when stopped or paused
        // Find play button if necessary
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show pause button when playing
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts the bar and the time back to zero, looking the bar up if onStop cleared it. The
     * total-time text is left as it was.
     */
    private void resetProgress() {
        // Find the SeekBar
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        // Blink the time view
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs currentTimeView so it can force the view back to VISIBLE, since the blinker may have
     * left it invisible mid-cycle.
     */
    private void stopBlinking() {
        // Stop blinking the time view
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved across
     * recreation.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up lazily and cached. A missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Handles the control-strip buttons by view id. Play, pause and stop go to the service as
     * start-service intents. Previous and next talk to the service only when it plays this list,
     * and otherwise only move this list's cursor.
     */
    @Override
    public void onClick(View v) {
        if(v != null){
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's list to the service first, so pressing it
                    // takes over from any other list the service was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    int position = 0;
                    if(playlist != null){
                        // Playback resumes at the list's current index, or at 0 when there is no
                        // playlist.
                        position = playlist.getCurrentIndex();
                    }

                    // Send intent to play from current track
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev547329.app554478.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Stopped, just update the position
                    // Show a message if no playlist
                    if (playlist != null) {
                        playlist.previous();
                        // Rows are redrawn so the list reflects the moved index.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    // Stopped, just update the position
                    // Show a message if no playlist
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than
                // SEQUENTIAL turns into SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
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

    @Override
    public final void onItemClick(int position) {
        // A negative position means no row, and it is ignored.
        if(position < 0){
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list cursor. Then, only if the adapter has an item at that position and a service
     * reference exists, it hands the list to the service and sends a play intent carrying the
     * index. If the connection flag is down, the same intent is used to bind again.
     */
    private void playTrackAt(int position) {
        // Set the list index within the playlist
        if(playlist != null){
            // The cursor moves even when nothing is played below, for example before the service
            // has connected.
            playlist.setCurrentIndex(position);
        }

        // Get the item at this index, if it exists
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev547329.app554478.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar fill the title from the
            // service's now-playing text.
            trackTitleView = null;

            // Bind if necessary
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Each entry uses the track position as its item id, which onContextItemSelected reads back as
     * the track index. Ringtone also needs a phone radio. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MenuGroup_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhoneRadio()) {
                menu.add(MenuGroup_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(MenuGroup_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(MenuGroup_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(MenuGroup_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the track index and the group id is the action. An index of -1 and unknown
     * groups go to the superclass. Groups whose conditions fail break out of the switch and reach
     * the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if(trackIndex != -1){
            switch (item.getGroupId()) {
                case MenuGroup_TRACK_INFO:
                    // Show track info
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            // The lookup starts in onPrepareDialog for
                            // DialogIndex_GETTING_TRACK_INFO, which reads gettingTrackInfo, so the
                            // field is set before showDialog.
                            showDialog(DialogIndex_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MenuGroup_RINGTONE:
                    if (canSetRingtone) {
                        // Two grants are needed, in order: settings access through the system
                        // screen (always granted below API 23), then WRITE_EXTERNAL_STORAGE in
                        // setToneWithPermission. If settings access is missing, the flow resumes
                        // in onActivityResult.
                        if (canWriteSettings()) {
                            setToneWithPermission(RequestCode_RINGTONE, trackIndex);
                        } else {
                            requestSettingsPermission(RequestCode_RINGTONE, trackIndex);
                        }
                        return true;
                    }
                    break;
                case MenuGroup_NOTIFICATION_SOUND:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setToneWithPermission(RequestCode_NOTIFICATION, trackIndex);
                        } else {
                            requestSettingsPermission(RequestCode_NOTIFICATION, trackIndex);
                        }
                        return true;
                    }
                    break;
                case MenuGroup_ALARM_SOUND:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setToneWithPermission(RequestCode_ALARM, trackIndex);
                        } else {
                            requestSettingsPermission(RequestCode_ALARM, trackIndex);
                        }
                        return true;
                    }
                    break;
                case MenuGroup_SHARE:
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                // An item with neither title nor URI gives empty text, which is
                                // replaced by the app name inside the listening_to string.
                                String text = formatNowPlaying(audioItem);
                                if (text.length() == 0) {
                                    String appName = AppInfo.getAppName(this, themeId);
                                    text = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio104983.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio104983.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            // Done handling this menu item
                            return true;
                        }
                    }
                    break;
                case MenuGroup_QUEUE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only cacheable items that are not live streams can be downloaded.
                        // Without a bound cache service the request goes through a start-service
                        // intent instead, with AUTOPLAY true for this queue variant.
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()){
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev547329.app554478.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case MenuGroup_JUST_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Same checks and routing as MenuGroup_QUEUE_DOWNLOAD, except that false
                        // is passed where that case passes true, and the intent sends AUTOPLAY
                        // false.
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()){
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev547329.app554478.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case MenuGroup_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service. Without it there is no intent
                    // fallback, and the case breaks.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case MenuGroup_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            if (cacheService != null) {
                                // Deletion goes to the bound service directly or, if there is
                                // none, through a DELETE intent to AudioCacheService.
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev547329.app554478.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case MenuGroup_PLAY_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when this row is the current track of the list
                        // the service is playing. Any other row falls through to the final return
                        // true and nothing happens.
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentTrack(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                case MenuGroup_PLAY_STOP:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentTrack(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                case MenuGroup_PLAY_RESUME:
                // Resume and play both call playTrackAt, which starts the row from position 0
                // because setRestorePosition(false) is applied there.
                case MenuGroup_PLAY:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case MenuGroup_PLAY_RESTART: {
                    // For the current track of the playing list, the player seeks to 0 and, when
                    // the cache service is bound, the track's stored progress is set to 0. For any
                    // other track only the stored progress is reset, which needs the cache
                    // service. Rows are redrawn whenever something changed.
                    boolean handled = false;
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentTrack(trackIndex)) {
                            // Restart the player from the beginning
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getCacheKey(trackIndex), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getCacheKey(trackIndex), 0);
                            handled = true;
                        }
                        if (handled) {
                            // A visible item was changed - refresh list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable,
     * so only the tint (inactive or active) tells them apart.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Update the repeat icon
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, to this list, to the icon and to the app preferences, in
     * that order. The preference is what getRepeatMode returns next time, and commit writes it
     * synchronously. A null or empty toastText skips the toast, as the options-menu entries do.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Set repeat mode on service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set on playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat icon if necessary
        updateRepeatIcon(repeatMode);

        // Save to shared preferences
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Preferences take priority: the stored name, or OFF when none is stored, goes through
     * valueOf. With preferences available mode is never null, so the playlist and service
     * fallbacks apply only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get repeat mode from saved preferences
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String mode_str = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(mode_str);
        }

        // If mode was not set in preferences, get it from the playlist or service
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            // If mode was not set elsewhere, use OFF
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * The SHUFFLE case changes only the tint and keeps whatever drawable is set, the shuffle
     * drawable from the SEQUENTIAL case or the layout.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Update shuffle icon
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Turning shuffle on reshuffles this activity's playlist. The service's list is reshuffled
     * only if it is another instance than this one. When both are the same instance, as after
     * onServiceConnected adopts the service's list, the shuffle therefore happens just once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Set on playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Shuffle whenever turning on shuffle mode
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list gets the same mode even when it is not this screen's list.
        Playlist servicePlaylist = null;
        if(audioService != null){
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null){
            // Set on audio service playlist as well
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE){
                boolean differentPlaylist = true;
                if(playlist != null){
                    differentPlaylist = !servicePlaylist.isSameInstance(playlist);
                }
                if(differentPlaylist){
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the icon
        updateShuffleIcon(shuffleMode);

        // Save to shared preference
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same order as getRepeatMode: the PLAYLIST_MODE preference (SEQUENTIAL when none is stored),
     * then the playlist, then the service, and SEQUENTIAL last.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get shuffle mode from saved preferences
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String mode_str = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(mode_str);
        }

        // If mode was not set in preferences, get it from the playlist or service
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            // If mode was not set elsewhere, use SEQUENTIAL
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * When showShareItem is set, share always sits in the toolbar as an icon. The refresh item is
     * kept only when needRefreshAction is set, and it is cached in refreshItem so the spinner can
     * be attached. A spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareItem){
            MenuItem share = menu.findItem(R.id.share);
            if(share != null){
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction){
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()){
            case R.id.goto_current_track:
                // This entry shows the no_current_track toast and does nothing else.
                Toast.makeText(Audio104983.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String status = "";
                // With a track loaded, the service's now-playing text is used unless it is the
                // no_track placeholder, and the URI is appended for items where hasWebLink is
                // true. Without a loaded track, this list's current item is formatted. Empty text
                // falls back to the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    // Use the current track name if present
                    String trackname = audioService.getNowPlayingText();
                    if (trackname != null && trackname.length() > 0 && !trackname.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, trackname);
                    }

                    // Include URI if playing a streaming URI
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebLink()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = formatNowPlaying(playlist.getCurrentItem());
                }
                if (status.length() == 0) {
                    String appName = AppInfo.getAppName(this, themeId);
                    status = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle entries set the mode without a toast and leave handled false, so the
            // superclass also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries apply only when a playlist exists. Without one, the item goes
                // to the superclass.
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll row and player state are saved before expanding, so the rebuilt list
                // can scroll back to them.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                // Done handling this menu item
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                // Done handling this menu item
                handled = true;
                break;
        }
        // When unhandled, the superclass's result is returned. Otherwise true.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Only the return from the write-settings screen is handled. If access is now granted and a
     * tone request is pending, the flow continues into setToneWithPermission. Otherwise the
     * pending request is dropped. Every code still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case RequestCode_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if(pendingPermissionRequest != RequestCode_NONE && pendingTrackIndex != -1){
                        setToneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = RequestCode_NONE;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, and earlier versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true when no telephony service is available. Only PHONE_TYPE_NONE counts as no
     * radio.
     */
    private boolean hasPhoneRadio() {
        boolean phoneRadioPresent = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                // There is no phone radio
                phoneRadioPresent = false;
            }
        }
        return phoneRadioPresent;
    }

    /**
     * The activity caches a managed dialog once it is created. removeDialog drops that cache, so
     * the next showDialog comes back here. Each info dialog inflates a new trackInfoView for
     * onPrepareDialog to fill.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DialogIndex_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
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
            case DialogIndex_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the loader and forgets the item. With no loader
                // running, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop loading the track info
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            gettingTrackInfo = null;
                            // Dropping the cached instance means the next lookup gets a new
                            // progress dialog.
                            removeDialog(DialogIndex_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog, not only the first. The info dialog is filled from the trackInfo
     * fields here, and showing the progress dialog is what starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DialogIndex_TRACK_INFO:
                // Nothing is filled unless showingTrackInfo is set, as showTrackInfo does before
                // calling showDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional section (artist, album, year, stream status, description) has
                    // a heading, a divider line and a text view. All three are shown when its text
                    // is non-empty and set to GONE otherwise.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the description's
                            // height is known. trackInfoScrollY is 0 for a new dialog and the
                            // saved offset after recreation.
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DialogIndex_GETTING_TRACK_INFO:
                // Starts the lookup. A live stream goes to an HTTP info task unless its URI failed
                // last time. An asset is opened from the playlist folder. Any other item goes to a
                // remote cache task. Each task is kept in infoLoader.
                AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // It's a live stream
                        if (isNewUri(item.uri)) {
                            gettingTrackInfo = item;
                            final Audio104983StatusCallback listener = new Audio104983StatusCallback(this, item);
                            InfoLoader.Callback receiver = new InfoLoader.Callback() {
                                @Override
                                public void onResult(String html, ItemResult info) {
                                    // The receiver drops the progress dialog and any cached info
                                    // dialog, so the next showDialog inflates a new trackInfoView.
                                    removeDialog(DialogIndex_GETTING_TRACK_INFO);
                                    removeDialog(DialogIndex_TRACK_INFO);
                                    if (info != ItemResult.none()) {
                                        listener.onTrackSelected(info);
                                        return;
                                    }
                                    // A page that could not be read (-1) or parsed (-3): the
                                    // stream's URI is kept in lastBadUri, so it is not fetched
                                    // again, and the lookup ends with a toast.
                                    listener.onError(item.uri, html == null ? -1 : -3);
                                    infoLoader = null;
                                    gettingTrackInfo = null;
                                    handler.post(new Audio104983ToastTask(Audio104983.this));
                                }
                            };
                            HttpInfoTask task = new HttpInfoTask(receiver);
                            infoLoader = task;
                            // The task gets the stream URI as its only argument and reports
                            // through receiver.
                            task.execute(new String[]{item.uri});
                        } else {
                            // Same stream failed last time
                            // Show filename with no details
                            handler.post(new Audio104983ShowInfoTask(this, item));
                        }
                    } else {
                        // Probably a file
                        gettingTrackInfo = item;
                        // Both file paths, asset and remote, report through the same
                        // Audio104983TrackInfoCallback.
                        TrackInfoListener receiver = new Audio104983TrackInfoCallback(this, item);
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(receiver);
                            infoLoader = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
                                // Asset path example: folder "music" and uri "a.mp3" open
                                // "music/a.mp3"; a null or empty folder opens the uri as it is.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                // openFd throws an IOException when the asset is missing or cannot
                                // be opened as a descriptor, and the catch below then shows the
                                // basic info.
                                AssetFileDescriptor file = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{file});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoLoader = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    // The failure is posted to the handler, so the progress dialog
                                    // is removed after onPrepareDialog has returned rather than
                                    // from inside it; the info dialog shows title and description.
                                    handler.post(new Audio104983ShowInfoTask(this, item));
                                }
                            }
                        } else {
                            RemoteCacheTask task = new RemoteCacheTask(receiver);
                            infoLoader = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no track pending there is nothing to fetch; the progress dialog is
                    // taken down on the next pass of the main loop, with the
                    // unable_to_get_track_info toast.
                    if (handler != null) {
                        // The posted task runs after onPrepareDialog has returned.
                        handler.post(new Audio104983ToastTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Runs before each display of the menu, so the checked items always match the stored
     * preferences. Example: a stored PLAYLIST_MODE of SHUFFLE checks shuffle_mode_on, and any
     * repeat mode other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the checked item for Shuffle Mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int view_id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(view_id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set the checked item for Repeat Mode
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int view_id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        view_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        view_id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(view_id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted tone code sets that tone for pendingTrackIndex. An empty grantResults or a denial
     * sets nothing. The pending state is cleared for every code, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RequestCode_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RequestCode_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RequestCode_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Let superclass handle it
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = RequestCode_NONE;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is reloaded into the same layout onCreate fills.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns true if the given HTML is not the same as the last bad HTML
     * attempted.  This prevents re-looking up HTML that is known to fail.
     * @param html the HTML source to check
     * @return True if the given HTML is not the same as the last bad HTML
     */
    private boolean isNewUri(String uri){
        // A null URI counts as not new, so such a stream skips the HTTP lookup and shows only
        // basic info.
        return uri != null && !uri.equals(lastBadUri);
    }

    // True if the cache service has a downloaded file for the given URI
    private boolean isCached(String uri) {
        // Checks the file on disk at the path the cache service gives for the URI. The result is
        // false whenever the service is unbound or the URI is null or empty.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Called when a lookup has info ready. It clears the loader state at once and posts the dialog
     * swap to the UI thread, where the progress dialog is removed, the fields are filled, the
     * scroll offset is reset and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ItemResult info){
        // Track info procedure completed - clear the cached loading data
        infoLoader = null;
        gettingTrackInfo = null;

        // Show the dialog on the UI thread
        if(handler != null){
            handler.post(new Runnable(){
                @Override
                public void run(){
                    removeDialog(DialogIndex_GETTING_TRACK_INFO);
                    populateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogIndex_TRACK_INFO);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * info is compared with != against ItemResult.none(), so only the exact instance none()
     * returns counts as no info. getSongTitle must not return null.
     */
    void populateTrackInfo(AudioItem item, ItemResult info){
        // With stream info, the song title is added under the item title after a blank line, so
        // title "Show" and song "Track" give "Show", an empty line, then "Track". Without info
        // only the item title is used and the status section is empty.
        if(info != null && info != ItemResult.none()){
            // Title - append title fetched from the stream if present
            String newline = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0){
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Five lines: online or offline, current and unique listeners, peak, maximum and
            // bitrate, each from its own format string.
            String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = status;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so those sections are hidden. The description
        // comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Last step of the tone flow. The checks run in order: storage mounted, playlist present,
     * valid index with an item, not a live stream, and a phone radio for ringtones. If all pass,
     * SetRingtoneService is started with the item, folder and type. Each failure shows its own
     * toast.
     */
    private void setTrackAs(int trackIndex, int ringtoneType){
        // Set the indicated track as a ringtone, notification or alarm sound
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Make sure we've got a playlist
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Ringtones can't be set to streams
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Audio104983.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Don't set Ringtone on devices without a phone radio
                        if(hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE){
                            Intent intent = new Intent(Audio104983.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio104983.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio104983.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio104983.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio104983.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than ringtone, notification or alarm, and those three are the only
     * types setTrackAs is given here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceID = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceID);
    }

    @Override
    protected void onPause() {
        // The scroll row is saved on every pause so refreshPlaylistView can restore it.
        super.onPause();

        // Save the scroll index
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Writes listIndex from the first fully visible row, using 0 when no row is fully visible
     * (-1). It also writes playerState and currentTrack when a playlist exists. Nothing is written
     * before onCreate has created the layout manager.
     */
    private void savePlaylistState() {
        // Save the playlist state
        if(layoutManager != null){
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1){
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null){
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. Suppose the service's playlist
     * does not match this activity's playlist but is the same list as newPlaylist: the service's
     * current track is carried into newPlaylist. If it is a different list, the method returns
     * before touching the service, so that playback continues. A service with no playlist simply
     * receives newPlaylist.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null){
            Playlist audioPlaylist = audioService.getPlaylist();

            if(audioPlaylist != null){
                Playlist.initialize();
                if(!audioPlaylist.matches(playlist)){
                    // Only apply if the player's playlist contents match the new playlist
                    if(!audioPlaylist.isSameAs(newPlaylist)){
                        return;
                    }
                    // The stored index is trusted only while it still points at the item the
                    // service is actually playing. Otherwise the playing item is searched for in
                    // newPlaylist, first as an item and then by URI. -1 means no match, and only a
                    // valid index is applied to newPlaylist.
                    int index = audioPlaylist.getCurrentIndex();
                    // Example: the service's stored index is 3, but its current item is the one
                    // newPlaylist holds at 5. The item check fails, indexOf finds 5, and
                    // newPlaylist's cursor moves to 5.
                    if(index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())){
                        // Find a track in newPlaylist that matches the current player track
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null){
                            index = newPlaylist.indexOf(audioItem);
                            if(index == -1){
                                index = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)){
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Set status on new playlist
                newPlaylist.state = audioService.getPlaybackState();
            }
            // This is reached when the service holds no playlist, or when the lists match or are
            // the same. By then newPlaylist carries the service's player state, and startPosition
            // is reset to 0 as at every other hand-off.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void setContentView() {
        // Inflates the audio_main layout that onCreate then searches for the list and the control
        // stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        // Binds only once per start. The START intent with BIND_AUTO_CREATE creates the service if
        // needed. Receivers are registered only when absent and are removed in onStop, so each
        // start and stop pair registers and unregisters each one once.
        super.onStart();

        // Set the preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if(!serviceBound && !bindPending){
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev547329.app554478.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        if(audioServiceReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev547329.app554478.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null){
                registerAppReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(ringtoneReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev547329.app554478.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null){
                registerAppReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if(playlistReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null){
                registerAppReceiver(playlistReceiver, intentFilter);
            }
        }
        // The bar is refreshed with whatever service reference survives. onServiceConnected
        // refreshes it again when the bind completes.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves the list unless the manager is already saving or expanding, cancels cache sync,
        // unbinds, unregisters the receivers and drops cached views, so onStart can rebuild all of
        // it.
        super.onStop();

        // Save the playlist if not being saved or expanded now
        if(playlistExpandable && !Audio104983_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop any active cache synchronization task
        if(cacheSyncTask != null){
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindPending) {
            // Unbind and stop listening for updates
            unbindService(playerConnection);
            // Clearing both flags lets the next onStart bind again.
            serviceBound = false;
            bindPending = false;
        }

        // Unregister the broadcast receivers
        if(audioServiceReceiver != null){
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null){
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null){
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear cached controls
        trackTitleView = null;
        // Cleared so updateSeekBar and the title setter look them up again in the current view
        // tree.
        seekBar = null;

        // Hide refresh icon
        hideRefreshAction();
    }

    /**
     * Saves what is needed to reopen the info dialog or resume a lookup after recreation. The
     * scroll offset is read from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (gettingTrackInfo != null) {
            savedState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedState.putString("LastBad7Html", lastBadUri);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Coming back to an expandable list: an EXPANDED status expands again, and a SAVED status
        // reloads from file with the one-day limit. Any other status does nothing here.
        super.onRestart();
        if(playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio104983_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Playlist is already expanded, expand anyway
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Need to load the playlist
                loadPlaylistFile(PlaylistMaxAge_MILLISECONDS);
            }
        }
    }

    /**
     * Shows the refresh visual action (spinner)
     */
    private void showRefreshAction() {
        // Begin the progress now if the refreshItem was set, otherwise once it is ready
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Hides the refresh visual action (spinner)
     */
    private void hideRefreshAction() {
        // Hide the refresh icon if the refreshItem was set
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached for this activity.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio104983_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // "Audio" in lower case joined to "event" gives audio_event.
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup and drops the item and service references.
        super.onDestroy();

        // Stop any loader
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        gettingTrackInfo = null;

        // Clear cached variables
        audioService = null;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Background pass over the playlist that reconciles each item's cache record. Downloaded flags
     * for missing files are cleared, queued items may start downloading, stale PLAYING or
     * STREAMING states are reset, and the item the service is playing gets its live state.
     * activity must be set before execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio104983 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                boolean autoCacheEnabled = CachePrefs.isAutoCacheEnabled();
                boolean autoDeleteEnabled = CachePrefs.isAutoDeleteEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another list the playing item is AudioItem.empty(), and the checks below
                    // also require samePlaylist.
                    AudioItem playing = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass, so the cancel in onStop stops the loop
                    // between items.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String id = item.uri;
                            boolean isPlayingFile = item.isSameItem(playing);
                            if (activity.cacheService.hasItem(id)) {
                                CacheItem cachedItem = activity.cacheService.getItem(id);

                                // If the cached file has been deleted, clear "Downloaded" state
                                if (cachedItem.isDownloaded && !(autoCacheEnabled && activity.isCached(id))) {
                                    activity.cacheService.setDownloaded(id, false);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cachedItem.state;
                                // With auto-delete enabled, a QUEUED record starts downloading if
                                // the item allows it. Otherwise, a record marked PLAYING or
                                // STREAMING is reset to STOPPED unless it belongs to the item
                                // playing in this playlist.
                                if (autoDeleteEnabled && status == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download if it's downloadable
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                // If file appears playing or buffering but isn't in the player, it must not be - clear it
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingFile)) {
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // A playing service maps to STREAMING or PLAYING depending on
                            // isStreaming, and a paused one to PAUSED. Any other player state
                            // leaves the record as it is.
                            if (samePlaylist && isPlayingFile) {
                                // This is the currently loaded item; sync with current player state
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    status = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(id, status);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setStatus(id, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String id = item.uri;
                            if (activity.cacheService.hasItem(id)) {
                                CacheItem cachedItem = activity.cacheService.getItem(id);

                                // If the cached file has been deleted, clear "Downloaded" state
                                if (cachedItem.isDownloaded && !(autoCacheEnabled && activity.isCached(id))) {
                                    activity.cacheService.setDownloaded(id, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }
            // The change flag is boxed for the untyped AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when not cancelled and something changed. onPostExecute runs on the UI
            // thread, where adapter updates must happen.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts into the control strip. Every broadcast is ignored unless the
     * service is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()){
                // Ignore broadcast from different playlists
                return;
            }
            if("com.mivorio.dev547329.app554478.broadcast.STATE_CHANGED".equals(action)){
                String state_name = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.STATE");
                intent.getIntExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_name);
                switch(state){
                    case Stopped:
                        // Reset seekbar and time
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title only when it does not already show the no_track
                        // text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))){
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // Set seekbar and time, start updating
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Preparing:
                        // Preparing shows the new track's text and treats the player as playing
                        // for the buttons, while the bar and the time restart at 0:00.
                        if(audioService != null){
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev547329.app554478.broadcast.POSITION_CHANGED".equals(action)){
                // Sync the seek bar
                if(seekBar != null){
                    int position = intent.getIntExtra("com.mivorio.dev547329.app554478.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormat.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if("com.mivorio.dev547329.app554478.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                String text = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the player is stopped, other text is blanked
                // unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Keep the Now Playing text blank while stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if("com.mivorio.dev547329.app554478.broadcast.TRACK_CHANGED".equals(action)){
            } else if("com.mivorio.dev547329.app554478.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.ERROR_MESSAGE");
                if(errorMessage != null){
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts. Neither branch takes any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev547329.app554478.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both take the manager's current playlist,
     * copy the user's modes onto it, hand it to the service through applyPlaylist and redraw.
     * LOADED also saves it back and refreshes the seek bar, and EXPANDED hides the spinner.
     * NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean shouldPlay;
            if ("com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist was loaded from file, apply it if it should be applied
                shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Save current modes before overwriting
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the loaded playlist
                Playlist loadedPlaylist = Audio104983_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Apply the playlist and related data to UI and service
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);

                    // Update the display
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist to file now that properties have been applied
                    savePlaylist();

                    // When shouldPlay is true, the service is given the new list outright after
                    // applyPlaylist.
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update UI
                    updateSeekBar();
                    // A paused player of this list restarts the blinking time, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist was not loaded; expand it
                expandPlaylist();
            } else if ("com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded playlist - update local data, reset player, hide refresh icon
                shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Save current modes before overwriting
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the expanded playlist
                Playlist expandedPlaylist = Audio104983_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Apply the playlist and related data to UI and service
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);

                    // Update the display
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager had no expanded playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Was saved to file - no playlist update
            } else if ("com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status_text = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS");
                if (status_text != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect, which is hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(status_text);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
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
     * Its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reuses a single Toast, so quick mode changes replace its text rather than queueing new
     * toasts.
     */
    private void showToast(String text) {
        // Show the toast only if text is present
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
     * -1 means the toolbar has no colour. The control strip's background is set only for a real
     * colour, while applyThemeColor runs either way, with a textColor of -1 meaning take it from
     * the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // If toolbarColor is specified, apply it to the music controls
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * The active colour is the given colour or, for -1, the primary text colour of the toolbar
     * theme when one exists. Otherwise the previous activeColor stays. The inactive colour is the
     * theme's secondary text colour derived from the active one, or the active colour itself
     * without a theme. Shuffle and repeat start with the inactive tint until their update methods
     * run.
     */
    private void applyThemeColor(int color) {
        // If color is not specified (-1), use the toolbar theme color
        if(color == -1){
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(resId != 0){
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // Inactive color defaults to the active color
        inactiveColor = activeColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(resId != 0){
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        // Apply theme color to UI elements
        ImageView view = (ImageView) findViewById(R.id.play);
        if(view != null){
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if(view != null){
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if(tv != null){
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if(tv != null){
            tv.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if(view != null){
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if(view != null){
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if(view != null){
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if(view != null){
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if(tv != null){
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Builds the control strip and the list and restores dialog and refresh state. It then gets a
     * playlist in one of three ways: load a saved file through the manager, build it at once from
     * the arrays, or, while the manager is busy, wait for its broadcast. Binding to the service
     * happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio104983_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so RecyclerView can skip
        // re-measuring on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppInfo.getAccentColor(this);
        }

        // Restore saved state if any exists
        boolean showTrackInfo;
        if(savedInstanceState != null){
            // The local flag also becomes true when a lookup was in progress, so the load below
            // uses a maxAge of 0 in either case. The field reflects only a visible info dialog.
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null){
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        // Auto-play is set only on a fresh launch and never after recreation, so rotating the
        // screen does not restart playback.
        pendingAutoPlay = (savedInstanceState == null);
        // With the manager idle, an expandable list (the track count matches the type count) is
        // loaded from file. Otherwise the list is built at once from the resource arrays and
        // shown.
        if (!Audio104983_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.numberOfTracksMatchesNumberOfTypes(this, R.array.Audio104983_track_types, R.array.Audio104983_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch loads with the 86,400,000 ms limit, while a recreation
                // with an info dialog or a lookup pending passes 0.
                long maxAge = (!showingTrackInfo && !showTrackInfo) ? PlaylistMaxAge_MILLISECONDS : 0L;
                loadPlaylistFile(maxAge);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.internalKey = "Audio104983/playlist_554478_547329_104983";
                expander = expander.addTrackDetailsFromResources(this, R.array.Audio104983_track_files, R.array.Audio104983_track_titles,
                        R.array.Audio104983_track_descriptions, R.array.Audio104983_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.parentClass = getClass().getName();
                playlist = expander.create();
                refreshPlaylistView();
            }
        } else {
            // Loading or expanding - display status when ready
            if(savedInstanceState == null) {
                // Recomputed only on a fresh launch. After recreation both flags were restored
                // above.
                needRefreshAction = playlistExpandable = Playlist.numberOfTracksMatchesNumberOfTypes(this, R.array.Audio104983_track_types, R.array.Audio104983_track_files);
            }
            if(Audio104983_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Check the rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColor take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyThemeColor(-1);
    }

    /**
     * App-wide preferences holding the shuffle and repeat modes. They are separate from
     * getPreferences, which holds the scroll row and player state for this activity.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev547329.app554478.AudioActivity", MODE_PRIVATE);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Back or an
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }
}
