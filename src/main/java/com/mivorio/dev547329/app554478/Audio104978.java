/*
 * Runs a screen that lists a fixed set of audio tracks and drives a separately bound AudioService
 * that does the playing. In onCreate the playlist is either built at once from resource arrays or
 * requested from the Audio104978_PlaylistManager service, whose LOADED, NOT_LOADED and EXPANDED
 * broadcasts reach PlaylistManagerReceiver, which adopts the playlist, syncs it to the player and
 * refreshes the RecyclerView. onStart binds the player through playerConnection and registers
 * three receivers, and onStop undoes both, so service callbacks and broadcasts only arrive between
 * those two calls. Buttons and context-menu entries send started-service intents to the player,
 * the cache service or SetRingtoneService, and state broadcasts come back through
 * AudioServiceReceiver to update the seek bar, title and play/pause buttons. Shuffle and repeat
 * modes persist in one preferences file, and list scroll position and current track in the
 * activity's own preferences.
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

public class Audio104978 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity, since it is static; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ActivityParentChecker parentChecker = new MivorioActivity.ActivityParentChecker();

    /**
     * permRequestCode and permRequestPosition carry a pending set-as-sound request across the
     * permission dialog, the system settings screen and their callbacks. The value -1 in either
     * field means nothing is pending, and every exit path resets both to -1.
     */
    private int permRequestCode = -1;
    private int permRequestPosition = -1;

    /**
     * Name of the shared preferences file that holds only the shuffle and repeat modes. List
     * position, player state and current track go instead to getPreferences, the activity-private
     * file, in savePlaybackState.
     */
    private static final String PREFS_NAME = "com.mivorio.dev547329.app554478.AudioActivity";
    /**
     * Key for the ShuffleMode enum name; getSavedShuffleMode reads it back with valueOf, so only
     * names of that enum may be stored here.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Key for the RepeatMode enum name, written by setRepeatMode and read back by
     * getSavedRepeatMode.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids for the managed-dialog calls. DIALOG_TRACK_INFO is the finished info sheet and
     * DIALOG_GET_TRACK_INFO is the progress dialog shown while the info is fetched;
     * onPrepareDialog starts the fetch for the latter.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * bindRequested goes true as soon as bindService is called and serviceBound only when
     * playerConnection connects. onStop unbinds when either is set, so a bind still in flight is
     * also released, and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    /**
     * True when the count of track types matches the count of track files. When true the playlist
     * goes through the PlaylistManager load, expand and save cycle instead of being built in
     * place, and onStop and onRestart act on it. Kept across recreation in instance state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a launch without saved state. Whichever of onServiceConnected or refreshList
     * first sees both a playlist and a connected service uses it to start track 0 and then clears
     * it, so the auto-start happens once.
     */
    private boolean needsInitialSync;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * True from showTrackInfo until the info dialog's OK button or cancel clears it; saved in
     * instance state so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description inside the info dialog. onSaveInstanceState reads it from
     * the view while the dialog shows, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. Non-null only between the context-menu choice and
     * showTrackInfo or a failure path; saved as a parcelable so a fetch in progress restarts after
     * recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Stream uri whose info page could not be read, so isNewUri skips fetching it again. Declared
     * volatile so a write made off the UI thread is seen by the UI thread that reads it.
     */
    volatile String lastBadUri;
    /**
     * The running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo sets it back to null.
     */
    InfoLoader infoTask;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so null means "not registered".
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Taken from the binder in playerConnection; null until the first connection and again after
     * onDestroy. Nearly every method checks it before use.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in cacheConnection; null means cache requests go out as
     * started-service intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private AudioCache cache;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh entry, kept only when needRefresh is true so updateRefreshItem and
     * stopRefreshSpinner can swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner should show but the menu item did not exist yet;
     * onCreateOptionsMenu shows it once the item is created. Saved in instance state.
     */
    private boolean progressVisible;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; true for playlists that go
     * through the PlaylistManager.
     */
    private boolean needRefresh;
    /**
     * The playlist the list shows. When the service already holds a playlist that isSameAs this
     * one, the service's instance replaces it, so both then share one object and one current
     * index.
     */
    private Playlist playlist;

    /**
     * These three views are looked up lazily by their setters. titleView is set back to null in
     * playTrack and onStop so setupSeekBar fetches the now-playing text again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colours start equal and are replaced by applyThemeColors, which onCreate calls with -1
     * and onToolbarSwatchReady calls with the toolbar text colour.
     */
    private int themeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * -1 means not yet read; onCreate fills it from AppInfo, and the share paths pass it to
     * AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the old one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Background colour for the music controls, set from the toolbar palette in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * These flags gate both the context-menu entries that onCreateItemContextMenu adds and the
     * matching handlers in onContextItemSelected. shareMenuEnabled decides whether the toolbar
     * share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled by the blinker runnable to flash the elapsed-time text while paused.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on that
     * thread's looper; the info-dialog paths post through it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Text shown in the info dialog. showTrackInfo fills the fields, onPrepareDialog displays each
     * non-empty one, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Last text passed to setTrackTitle, saved in instance state and compared with the no_track
     * string by the stop handling to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Refreshes the seek bar and elapsed time once a second. Each run reposts itself only while
     * the service reports it is playing, so pausing or stopping ends the chain; setupSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // seekBar is nulled in onStop, which ends the chain on its next run.
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // getPosition returns -1 when there is no position; the text then reads 0:00
                // instead of a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Null or empty messages are ignored. The Toast is made once with empty text and then only
     * retexted and shown.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True only when the service and the playlist both exist and the service is playing this same
     * playlist. It decides whether prev, next, seeking and service broadcasts apply to this
     * screen.
     */
    private boolean isPlayingThisPlaylist() {
        boolean ret;
        ret = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return ret;
    }

    /**
     * Builds the lower-case event name "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Example: title "Song", artist "A", album empty, year "2001" gives "Song (A, 2001)". Without
     * an artist it gives "Song (Album, 2001)". The url is appended for shareable items. An
     * untitled item uses its url, and a null item gives empty text. A non-empty result is wrapped
     * by the listening_to format.
     */
    private String describeItem(final AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String info = item.title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean artistValid = artist != null && artist.length() > 0;
                final boolean albumValid = album != null && album.length() > 0;
                final boolean yearValid = year != null && year.length() > 0;
                if (artistValid || albumValid || yearValid) {
                    info += " (";
                    if (artistValid) {
                        info += artist;
                        if (albumValid) {
                            info += ", " + album;
                        }
                        if (yearValid) {
                            info += ", " + year;
                        }
                    }
                    else {
                        if (albumValid) {
                            info += album;
                            if (yearValid) {
                                info += ", " + year;
                            }
                        }
                        else if (yearValid) {
                            info += year;
                        }
                    }
                    info += ")";
                }
                if (item.hasWebLink()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
                text = info;
            }
            else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The listening_to format is applied only to a non-empty result, so callers can test for
        // empty text and substitute the app name instead, as the share paths do.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Stores the first fully visible row under listIndex, using 0 when no row is fully visible,
     * together with the playlist state name and current index. refreshList reads listIndex back to
     * scroll there. Does nothing before onCreate has made the layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
            if (listPrefs != null) {
                SharedPreferences.Editor listEditor = listPrefs.edit();
                if (listEditor != null) {
                    listEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        listEditor.putString(PLAYER_STATE, playlist.state.name());
                        listEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    listEditor.commit();
                }
            }
        }
    }

    /**
     * From Android 6.0 changing system sounds needs the user-granted WRITE_SETTINGS access; on
     * older versions it is always allowed, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean ret;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }
        else {
            ret = true;
        }
        return ret;
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL when the key is missing. valueOf
     * throws for a stored name that is not a ShuffleMode. The fallbacks to the playlist, the
     * service and SEQUENTIAL apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL, and any other mode besides SHUFFLE, resets the icon and dims it with
     * inactiveColor; SHUFFLE keeps the current icon and tints it with themeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = themeColor;
            switch (mode) {
                case SHUFFLE:
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist. The service's copy is
     * shuffled separately only when it is a different instance, so a shared instance is not
     * shuffled twice. The indicator is updated, the mode persisted, and msg shown as a toast when
     * non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as getSavedShuffleMode, with OFF as the default for a missing key.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * OFF uses the plain repeat icon dimmed with inactiveColor. ONE_TRACK and ALL_TRACKS pick the
     * repeat-one or plain icon, and the filter set after the switch applies themeColor to both.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = themeColor;
            switch (mode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, then refreshes the
     * indicator, persists the mode under REPEAT_MODE and shows msg when given.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Stores the request before any dialog opens, because the dialog and permission callbacks run
     * later and read only the fields. requestCode 1, 2 and 3 stand for ringtone, notification
     * sound and alarm. The same code goes to requestPermissions so that onRequestPermissionsResult
     * can route the answer back. position is the list position taken from the context menu, and it
     * reaches setAsSound as the track index.
     */
    private void handlePermissionForSound(final int requestCode, final int position) {
        permRequestCode = requestCode;
        permRequestPosition = position;
        // Storage permission is needed before SetRingtoneService can write the file; when it is
        // missing the sound is set later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains the request
            // first. OK requests the permission with the stored code, and Cancel or dismissal
            // clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio104978.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permRequestCode = -1;
                                permRequestPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permRequestCode = -1;
                        permRequestPosition = -1;
                    }
                });
            }
            else {
                // No rationale needed: ask at once with requestCode, which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Permission already held: map the request code to a RingtoneManager type and act now,
            // then clear the pending request. A code other than 1, 2 or 3 only clears the fields.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permRequestCode = -1;
            permRequestPosition = -1;
        }
    }

    /**
     * Saves the pending request, then offers to open the system screen where the user grants
     * WRITE_SETTINGS to this package. Request code 50 brings control back to onActivityResult,
     * which resumes with the storage permission step when access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permRequestCode = requestCode;
        permRequestPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev547329.app554478"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permRequestCode = -1;
                        permRequestPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permRequestCode = -1;
                permRequestPosition = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a tap
     * outside goes to cancelListener instead, so callers reset pending state in both places.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Makes index the playlist's current track, then, only when the adapter has an item there and
     * the service is connected, hands the playlist to the service with start position 0 and no
     * position restore, and sends the play action with TRACK_INDEX. An out-of-range index changes
     * only the playlist cursor.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setRestorePosition(false);
                Intent startIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev547329.app554478.extra.TRACK_INDEX", index);
                startService(startIntent);
                // Dropping titleView makes the next setupSeekBar fetch the now-playing text for
                // the new track.
                titleView = null;
                // If the service is not bound yet, the same intent binds it and playerConnection
                // sets up the seek bar; otherwise the seek bar is set up here.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    setupSeekBar();
                }
            }
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file, passing maxAgeMillis as
     * the age limit. onCreate passes 0 when an info dialog is pending and one day otherwise. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.action.LOAD", null,
                this, Audio104978_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "Audio104978_playlist.json");
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * toolbarColor -1 means derive themeColor from the primary text colour of the toolbar theme;
     * any other value is used as is. inactiveColor is the theme's secondary text colour, derived
     * with themeColor as its base. Controls and times get themeColor, while shuffle and repeat
     * start dimmed until their update methods recolor them.
     */
    private void applyThemeColors(final int toolbarColor) {
        if (toolbarColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            themeColor = toolbarColor;
        }
        inactiveColor = themeColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeText = (TextView)findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, so the
     * RecyclerView keeps one adapter. The list then scrolls to the row saved by savePlaybackState,
     * 0 if none was saved. Returns early before onCreate has found the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio104978);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
        if (listPrefs != null) {
            final int index = listPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // The initial sync for the case where the playlist arrives after the service has
        // connected. Track 0 starts when the service is stopped, or when it is paused on a
        // different playlist. The flag is cleared either way, so the check runs only once.
        if (needsInitialSync && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            needsInitialSync = false;
        }
    }

    /**
     * Checks in order: external storage is mounted, the index is valid for the playlist, the item
     * is not a live stream, and a ringtone needs a phone. Each failure shows a long toast and
     * stops. On success SetRingtoneService receives the item, the playlist folder and the sound
     * type.
     */
    private void setAsSound(int index, final int soundType) {
        final String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts. Any other value
     * throws IllegalArgumentException, and the only callers pass one of those three types.
     */
    private String getSoundTypeName(int soundType) {
        int nameId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * True only for a non-null uri that differs from lastBadUri.
     */
    private boolean isNewUri(String uri) {
        boolean result = uri != null && !uri.equals(lastBadUri);
        return result;
    }

    /**
     * Reports true when no TelephonyManager is returned and false only when the phone type is
     * NONE. This hides the ringtone entry in the context menu and blocks ringtones in setAsSound
     * on such devices.
     */
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * The three view setters look their view up once and cache it; a missing view makes the call a
     * no-op.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is recorded even when the title view is missing, so instance state still
        // holds the latest text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Hands the given playlist to the service, keeping the service's current track where the playlists match
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // From here the service's own playlist decides what happens: matching playlists
                // keep their index, and a playlist that is not the same as newPlaylist makes the
                // method return without handing anything over.
                Playlist.initialize();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item equals the service's current item.
                    // Otherwise the current item is looked up in newPlaylist, first as an item and
                    // then by uri. Example: the service reports index 3, but that slot no longer
                    // holds its current item, which sits at 5 in newPlaylist, so 5 is used.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside newPlaylist, leaves newPlaylist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the list shows the service's playing or paused
                // state on the new playlist object.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio104978_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Asks the shared checker whether the "material" parent activity can be reached from here.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of possible parent activities, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. With access now granted and a
     * request still pending, the flow resumes at the storage-permission step; without access the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permRequestCode != -1 && permRequestPosition != -1) {
                    handlePermissionForSound(permRequestCode, permRequestPosition);
                }
            }
            else {
                permRequestCode = -1;
                permRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            // Play hands this playlist to the service and starts at its current index, or 0
            // without a playlist, so pressing play switches the service to this list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startIntent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev547329.app554478.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service plays this list, prev and next go to the service. Otherwise
                // only the local playlist cursor moves and the list redraws to show the new
                // current row.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles against the persisted mode, not the playlist's field, so the button and
                // the options menu read the same source.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // persisting each step with a toast.
                Playlist.RepeatMode mode = getSavedRepeatMode();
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
    public boolean onContextItemSelected(MenuItem item) {
        // In the context menu the item id is the list position and the group id is the action.
        // onCreateItemContextMenu builds groups 1 to 4 and 6, and groups 11 to 19 are handled here as
        // well. Position -1 and unknown groups go to the superclass.
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Track info: the item is stored in trackInfoItem and the progress dialog shown;
                // onPrepareDialog for that dialog starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null) {
                            selItem.type.isLiveStream();
                            trackInfoItem = selItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                case 1:
                    // Set as ringtone, notification or alarm: without WRITE_SETTINGS access the
                    // settings screen is offered first; with it, the storage permission step runs.
                    // The codes 1, 2 and 3 carry through both flows.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handlePermissionForSound(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handlePermissionForSound(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handlePermissionForSound(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    // Shares describeItem's text for the chosen row, or a listening_to line with
                    // the app name when the item describes to empty text. A missing item or
                    // playlist shows an error toast and no intent starts.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selItem = playlist.getItem(position);
                            if (selItem != null) {
                                String info = describeItem(selItem);
                                if (info.length() == 0) {
                                    String appName = AppInfo.getAppName(this, accentColor);
                                    info = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, info);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Groups 11 and 12 download the item for caching, 11 with autoplay and 12 without.
                // Live streams and items that are not cacheable are skipped. A bound cache service
                // is called directly; otherwise the request goes as a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null && selItem.isCacheable() && !selItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev547329.app554478.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", selItem.uri);
                                intent.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null && selItem.isCacheable() && !selItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev547329.app554478.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", selItem.uri);
                                intent.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancel download works only with a bound cache service; there is no intent
                // fallback here.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null) {
                            cacheService.cancelDownload(selItem.uri);
                        }
                    }
                    break;

                // Both groups play the chosen row through playTrack.
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; otherwise the choice is consumed without effect.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        Intent pauseIntent;
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Resets listening progress. For the playing track the service seeks to 0 and the
                // cache progress is zeroed; for any other row only the cache progress is zeroed,
                // which needs a bound cache service. The list redraws only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            int msecs = 0;
                            audioService.seekTo(msecs);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getCacheKey(position), msecs);
                            }
                            updated = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getCacheKey(position), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete the cached copy, directly through a bound cache service or as a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev547329.app554478.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", selItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group reports the item as handled, even when its guard skipped the
            // action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio104978_activity_title);

        // Inflates the music controls into the stub's place and hides the stub when nothing
        // inflated. The NO_ID inflated id keeps the ids from the inflated layout, which the
        // findViewById calls below rely on.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // All six control buttons route to this activity's onClick, which switches on the view id.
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

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // An info dialog counts as pending when it was showing or when a fetch was in progress,
        // which a non-null saved trackInfoItem shows. A pending dialog makes the playlist load
        // without an age limit below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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
                setTrackTitle(statusText);
            }
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        needsInitialSync = savedInstanceState == null;

        // When the PlaylistManager is not already loading, an expandable playlist is requested
        // from it and a plain one is built here from the resource arrays, with the saved shuffle
        // and repeat modes, and shown at once. When it is loading, its broadcast will deliver the
        // playlist, so only the flags are set.
        if (!Audio104978_PlaylistManager.isLoading(this)) {
            boolean hasExpandableItems = Playlist.numberOfTracksMatchesNumberOfTypes(
                    this,
                    R.array.Audio104978_track_types,
                    R.array.Audio104978_track_files);
            playlistExpandable = hasExpandableItems;
            if (playlistExpandable) {
                needRefresh = true;
                if (showingTrackInfo || trackInfoPending) {
                    loadPlaylistFile(0);
                }
                else {
                    final long playlistExpirationMilliseconds = 1000 * 60 * 60 * 24; // 1 day
                    loadPlaylistFile(playlistExpirationMilliseconds);
                }
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.internalKey = "Audio104978/playlist_554478_547329_104978";
                expander = expander.addTrackDetailsFromResources(this,
                        R.array.Audio104978_track_files,
                        R.array.Audio104978_track_titles,
                        R.array.Audio104978_track_descriptions,
                        R.array.Audio104978_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                expander.shuffleMode = shuffleMode;
                expander.repeatMode = repeatMode;
                expander.parentClass = getClass().getName();
                playlist = expander.create();
                refreshList();
            }
        }
        else {
            // After recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                boolean hasExpandableItems = Playlist.numberOfTracksMatchesNumberOfTypes(
                        this,
                        R.array.Audio104978_track_types,
                        R.array.Audio104978_track_files);
                playlistExpandable = hasExpandableItems;
                needRefresh = playlistExpandable;
            }
            // An expansion already in progress shows the refresh spinner, or marks it pending
            // until the menu exists.
            if (Audio104978_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = windowManager.getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }

        // -1 makes applyThemeColors derive the colours from the toolbar theme;
        // onToolbarSwatchReady later applies the palette colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then refilled in onPrepareDialog, which is
        // why the info view is kept in trackInfoView.
        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();

            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog builds a fresh one. Nothing is cancelled when no task is running.
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                return dlg;

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on the share action always shows in the toolbar with its icon; with it off
        // the entry is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only when needRefresh is set. A spinner that was requested
        // before the menu existed is shown now, since refreshItem is found.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                updateRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels any info fetch and drops the service reference, so a late callback sees a null
     * service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            // The shuffle items leave handled false, so the base class also receives them after
            // the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off:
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

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The shared text comes from the service's now-playing text plus the web link when a
            // track is loaded, otherwise from describeItem of the current track. With nothing
            // found it falls back to a listening_to line with the app name.
            case R.id.share:
                String info = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebLink()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    info = describeItem(playlist.getCurrentItem());
                }
                if (info.length() == 0) {
                    String appName = AppInfo.getAppName(this, accentColor);
                    info = getString(R.string.listening_to, appName);
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the scroll and track state, then asks the PlaylistManager to expand
            // the playlist again; the spinner runs until PLAYLIST_EXPANDED or an expand error
            // arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and current track for the next refreshList.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is refilled only while the dialog should show. Each section below
                // shows its heading, line and text only when its string is non-empty and hides all
                // three otherwise.
                if (showingTrackInfo) {
                    View trackInfoView = this.trackInfoView;
                    if (trackInfoView != null) {
                        View view;
                        TextView tv;
                        view = trackInfoView.findViewById(R.id.title_text);
                        if (view != null) {
                            tv = (TextView)view;
                            // An empty or missing title shows the track_has_no_title string
                            // instead of a blank line.
                            final String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                            tv.setText(title);
                        }
                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog lays out
                                    // the new text; scrolling before layout would have no height
                                    // to scroll into.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Live streams are queried over HTTP. Assets are read from the APK assets, and any
            // other item goes through RemoteCacheTask. Each path finishes in showTrackInfo or in
            // one of the helpers, which dismisses this progress dialog.
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // isNewUri is false for a null url or one equal to lastBadUri. In that
                        // case the dialog opens with title and description only and no fetch is
                        // made.
                        if (isNewUri(item.uri)) {
                            trackInfoItem = item;
                            final Audio104978StatusCallback statusListener = new Audio104978StatusCallback(this, item);
                            InfoLoader.Callback listener = new InfoLoader.Callback() {
                                @Override
                                public void onResult(String html, ItemResult result) {
                                    if (result != ItemResult.none()) {
                                        statusListener.onTrackSelected(result);
                                        return;
                                    }
                                    // A page that could not be read (-1) or parsed (-3): the
                                    // stream's uri is kept in lastBadUri, so it is not fetched
                                    // again, and the dialog opens with title and description only.
                                    statusListener.onError(item.uri, html == null ? -1 : -3);
                                    handler.post(new Audio104978ShowInfoTask(Audio104978.this, item));
                                }
                            };
                            HttpInfoTask httpTask = new HttpInfoTask(listener);
                            infoTask = httpTask;
                            httpTask.execute(new String[] { item.uri });
                        }
                        else {
                            handler.post(new Audio104978ShowInfoTask(this, item));
                        }
                        break;
                    }
                    trackInfoItem = item;
                    final TrackInfoListener itemListener = new Audio104978TrackInfoCallback(this, item);
                    // Asset items open a descriptor inside the app's assets, prefixed with the
                    // playlist folder, or the default folder without a playlist, when that folder
                    // is non-empty. If the file cannot be opened the dialog is shown with the
                    // basic item info.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(itemListener);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio104978ShowInfoTask(this, item));
                            }
                        }
                        break;
                    }
                    // Any other item is queued through RemoteCacheTask with its uri, reporting to
                    // the same callback as the asset path.
                    RemoteCacheTask remoteTask = new RemoteCacheTask(itemListener);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[] { item.uri });
                }
                else {
                    // Without an item there is nothing to fetch, so this progress dialog is
                    // removed with a toast.
                    if (handler != null) {
                        handler.post(new Audio104978ToastTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the persisted modes, so the menu agrees with the
     * indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int checkedId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: checkedId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: checkedId = R.id.repeat_mode_all; break;
                    case OFF: checkedId = R.id.repeat_mode_off; break;
                }
                MenuItem item = repeatSubMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * permRequestPosition carries the list position of the pending request. Both fields are reset
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permRequestPosition, RingtoneManager.TYPE_RINGTONE);
                } // else - the user denied the permission
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                } // else - the user denied the permission
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permRequestPosition, RingtoneManager.TYPE_ALARM);
                } // else - the user denied the permission
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permRequestCode = -1;
        permRequestPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on return. An EXPANDED status from the manager
        // triggers a fresh expansion, SAVED triggers a load with a one-day limit, and any other
        // status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus storeState = Audio104978_PlaylistManager.readStatus(this);
            if (storeState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (storeState == PlaylistStatus.SAVED) {
                final long playlistExpirationMilliseconds = 1000 * 60 * 60 * 24; // 1 day
                loadPlaylistFile(playlistExpirationMilliseconds);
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
        // Marks that the activity is going through a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys mirror the reads in onCreate. The scroll offset is read live from the view
        // only while the dialog shows; otherwise no offset is stored and onCreate restores 0.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // The two flags keep the player from being bound twice when onStart runs again before the
        // connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev547329.app554478.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The three receivers share one pattern: build the filter, create the receiver, register
        // it, and keep it in a field that onStop clears.
        if (serviceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev547329.app554478.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev547329.app554478.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev547329.app554478.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev547329.app554478.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev547329.app554478.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerAppReceiver(serviceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev547329.app554478.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Runs before the service connects too; without the service it disables the seek bar, and
        // playerConnection calls it again once connected.
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The current playlist is saved through the PlaylistManager unless a save is already
        // running.
        if (playlistExpandable && !Audio104978_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when a bind was requested even if it never connected, then clears both flags so
        // the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Views are dropped so they are looked up fresh after restart; the null seekBar also ends
        // the progressUpdater chain.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int textColor) {
        // A palette colour of -1 leaves the controls' background unchanged; the text colour always
        // goes to applyThemeColors, where -1 means derive from the theme.
        if (themeColor != -1) {
            toolbarColor = themeColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The pause button shows only when the argument is true and the service is playing this
     * playlist; in every other case the play button shows. Callers pass isPlaying or the new
     * state, so the argument means "playing now".
     */
    private void updatePlayPauseButtons(boolean forceUpdate) {
        boolean playing = forceUpdate && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the seek bar again each call. It is enabled only when the service plays this playlist;
     * then its max is the duration, its progress the current position, and the total time reads
     * 0:00 when the duration is -1. The updater starts only while playing.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView, set in playTrack and onStop, makes this call refresh the
                    // title from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totTime = audioService.getDuration();
                    final String totalText = totTime != -1 ? TimeFormat.format(totTime) : "0:00";
                    setTotalTimeText(totalText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this list,
                        // so calls to setProgress from code never feed back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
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
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setLoadedPlaylist rather than in the
     * intent; the intent only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.action.SAVE", null, this, Audio104978_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "Audio104978_playlist.json");
        Audio104978_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an expander with the saved modes but no track details and hands it to the manager
     * through setLoadedPlaylist. The intent carries the resource ids of the files, titles,
     * descriptions and types, plus the flag to save after expanding. The result comes back as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio104978_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.internalKey = "Audio104978/playlist_554478_547329_104978";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = repeatMode;
        expander.parentClass = getClass().getName();
        Audio104978_PlaylistManager.setLoadedPlaylist(expander.create());
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID", R.array.Audio104978_track_files);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio104978_track_titles);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio104978_track_descriptions);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio104978_track_types);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "Audio104978_playlist.json");
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * With the menu item present the spinner replaces it now and progressVisible ends false;
     * without it progressVisible becomes true so onCreateOptionsMenu shows the spinner later.
     */
    private void updateRefreshItem() {
        boolean updateNeeded = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            updateNeeded = false;
        }
        progressVisible = updateNeeded;
    }

    /**
     * Restores the normal icon when the item exists and clears any pending spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressVisible = false;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceRef field, so it is used
            // directly by method calls.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            setupSeekBar();
            // A paused service starts the blinker on the elapsed-time text.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this one. When the two are
                // the same playlist, this activity adopts the service's instance and gives it to
                // the adapter, so both sides share one current index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // On a fresh launch (no saved state) track 0 starts as soon as the service
                // connects and a playlist exists, if the service is stopped or paused on a
                // different playlist. The flag is cleared, so this happens once per launch.
                if (needsInitialSync) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    needsInitialSync = false;
                }
            }
            // The indicators show the persisted modes once the service is available.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The connected cache service is pointed at this screen's own cache file.
            cacheService.switchToCacheFile("Audio104978_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cache = null;
        }
    };

    @Override
    public void onItemClick(int pos) {
        // Negative positions, for example when no row is resolved, are ignored.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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

    /**
     * Ends an info fetch: the task and pending item are cleared at once, and the dialog work is
     * posted to the handler's thread. Without a result the dialog shows the item title and an
     * empty stream status; with one the song title follows the item title after a blank line, and
     * the stream status lists online state, listeners and bitrate.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    if (result == null || result == ItemResult.none()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSep = System.getProperty("line.separator");
                        String trackInfo = item.title;
                        if (result.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "Song" give "Radio", a
                            // blank line, then "Song"; an empty song title leaves just "Radio".
                            trackInfo += lineSep + lineSep + result.getSongTitle();
                        }
                        trackInfoTitle = trackInfo;
                        int resId = result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String statusInfo = getString(resId) + lineSep;
                        statusInfo += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep;
                        statusInfo += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep;
                        statusInfo += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep;
                        statusInfo += getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = statusInfo;
                    }
                    // Artist, album and year are cleared here, so those sections of the dialog
                    // stay hidden for items shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService broadcasts, success and error.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev547329.app554478.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean loaded = "com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (loaded) {
                // resumeNeeded is computed before the playlist is replaced below: the service gets
                // the loaded playlist only when it had none or was on the same playlist as this
                // screen.
                boolean resumeNeeded = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        resumeNeeded = true;
                    }
                }
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio104978_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the persisted modes, so a saved file never
                    // overrides the user's current shuffle and repeat choice.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Saved straight away so the manager's stored status reflects this playlist.
                    savePlaylist();
                    if (resumeNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    setupSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
                // Playlist has been read into memory
            }
            else if ("com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist to load: build one by expansion, which reports back as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, without the save, since the expand
                // request already asks the manager to save; the refresh spinner stops afterwards.
                boolean resumeNeeded = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        resumeNeeded = true;
                    }
                }
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio104978_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (resumeNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; only an expansion error needs
                // action, stopping the spinner.
                final String statusString = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
     * Every broadcast is ignored unless the service plays this playlist, so another list's
     * playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev547329.app554478.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.STATE");
                intent.getIntExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                // Playing sets up the seek bar, shows pause and stops blinking. Paused shows play
                // and blinks the time. Stopped resets to 0:00 and blanks the title unless it reads
                // no_track. Preparing shows the new title and resets the position. Each state then
                // redraws the list.
                switch (state) {
                    case Playing:
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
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

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev547329.app554478.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra, default 0, is in the same unit as the seek bar's progress
                // and is shown formatted as elapsed time.
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.mivorio.dev547329.app554478.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            }
            else if ("com.mivorio.dev547329.app554478.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and the title is not
                // already no_track, the title is blanked instead. Example: a stopped service
                // sending "Song" while the title reads "Song" leaves an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev547329.app554478.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev547329.app554478.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a broadcast without a message changes
                // nothing.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Each tick flips the elapsed-time text between visible and invisible; Paused states start it
     * and Playing, Stopped and Preparing stop it and show the text.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reconciles the cache service's records with the playlist and the player on a background
     * thread, reading the activity's fields directly, and returns a Boolean telling whether any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio104978 activity;

        CacheSyncTask(final Audio104978 activity) {
            this.activity = activity;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cleanupEnabled = CachePrefs.isAutoCacheEnabled();
                final boolean queueEnabled = CachePrefs.isAutoDeleteEnabled();
                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, samePlaylist is false, so the current-item
                    // checks below treat every row as not current, whatever AudioItem.empty()
                    // compares equal to.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String filePath = item.uri;
                            final boolean isCurrentItem = item.isSameItem(current);
                            // Clear the downloaded flag when the cached file is missing on disk
                            if (activity.cacheService.hasItem(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filePath);
                                if (cacheItem.isDownloaded) {
                                    // A downloaded flag stays set only when the isAutoCacheEnabled
                                    // setting is on and the cached file exists on disk; in every
                                    // other case it is cleared.
                                    final boolean reallyDownloaded = cleanupEnabled && activity.cacheService != null && filePath != null && filePath.length() > 0 && new File(activity.cacheService.getPath(filePath)).exists();
                                    if (!reallyDownloaded) {
                                        activity.cacheService.setDownloaded(filePath, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With isAutoDeleteEnabled on, queued cacheable entries that are
                                // not live streams are sent to download without autoplay.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()){
                                    activity.cacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected player only the downloaded flags are checked.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String filePath = item.uri;
                            // Clear the downloaded flag when the cached file is missing on disk
                            if (activity.cacheService.hasItem(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filePath);
                                if (cacheItem.isDownloaded) {
                                    final boolean reallyDownloaded = cleanupEnabled && activity.cacheService != null && filePath != null && filePath.length() > 0 && new File(activity.cacheService.getPath(filePath)).exists();
                                    if (!reallyDownloaded) {
                                        activity.cacheService.setDownloaded(filePath, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list redraws only when the task was not cancelled and a record changed.
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
