/*
 * Shows a playlist of audio tracks with transport buttons, a seek bar and shuffle and repeat
 * indicators, and drives a bound AudioService by sending it play, pause, stop, previous and next
 * intents. The playlist is built from resource arrays, or loaded and expanded by a playlist
 * manager service whose broadcasts reach PlaylistManagerReceiver, which merges the result into the
 * service. AudioServiceReceiver turns playback broadcasts into seek bar, title and button updates,
 * but only while the service plays this activity's playlist. Row context menus offer track info,
 * setting a track as a system sound, sharing and cache actions. onStart binds and registers
 * receivers; onStop saves, unbinds and unregisters.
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

public class Audio104986 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    private static MivorioActivity.ActivityParentChecker parentChecker = new MivorioActivity.ActivityParentChecker();
    /**
     * Background color of the music controls, taken from onToolbarSwatchReady when it reports a
     * color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText. It survives recreation through the StatusText key,
     * and the receivers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set when audioConnection connects and cleared in onDestroy, not on disconnect. Nearly every
     * control path checks it for null, because taps and broadcasts can arrive before binding
     * finishes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Tracks the cacheConnection binding. The cache service itself is reached through
     * audioCacheService, which several cache actions check before calling it directly, sending an
     * intent to the service instead when it is null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop, so a running reconciliation does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState, which look up the text and scroll views inside it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live scroll
     * view, onCreate restores it, and onPrepareDialog scrolls back to it after layout;
     * showTrackInfoDialog resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content. fillTrackInfo writes them and they are saved
     * and restored by key, so the dialog can be rebuilt after recreation without repeating the
     * lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog. It is saved as a parcelable, so
     * after recreation onCreate sees it and treats the lookup as still wanted; it is cleared when
     * the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed and drop the reference.
     */
    InfoLoader infoTask;
    /**
     * Url whose info page could not be read or parsed. isNewUri compares against it to skip a
     * second HTTP lookup, and it is saved under the LastBad7Html key. Being volatile, a write on
     * one thread is visible to reads on others.
     */
    volatile String lastBadUri;
    /**
     * True when the track type array and track file array have matching counts. It selects loading
     * from a saved file over building from resources, keeps the refresh action, and drives saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only after a launch without saved state. The first of onServiceConnected and
     * refreshPlaylistView that runs with both a playlist and a service may start track 0, and then
     * clears it, so auto-play happens once.
     */
    private boolean pendingLoad;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found, and the flag is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It is set when the
     * playlist is expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown. onPrepareDialog fills the dialog only when it is
     * set, the dialog's button and cancel listener clear it, and onCreate uses it to choose a load
     * age limit of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCache cache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Accent color used when looking up the app name for share text; -1 means not yet read, and
     * onCreate fills it from AppInfo.getAccentColor.
     */
    int themeColor = -1;
    /**
     * Request code 1, 2 or 3 and row index of a sound setting that waits for a permission; -1 in
     * either means nothing is pending. The permission callbacks and onActivityResult read them,
     * and the dialogs and callbacks reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the controls and for active mode indicators. applyToolbarColors replaces it with
     * the color it is given, or with the toolbar theme's primary text color when that theme
     * resolves.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive mode indicators, derived from primaryColor in applyToolbarColors.
     */
    private int indicatorColor = -536870913;
    /**
     * serviceBound is true while audioConnection is connected; serviceBinding is true from
     * bindService until onStop. Together they keep onStart and playTrack from binding twice, and
     * onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context menu entries and the matching actions in onContextItemSelected;
     * showShareAction gates the share item of the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Blink phase: true means the time view was last made invisible, so the next tick shows it
     * again.
     */
    private boolean timeHidden = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread; lookup
     * callbacks use it to reach dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    // Toggles the current time view on every tick
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The time view is cached only after setCurrentTimeText has run, so ticks before that
            // change nothing.
            if (currentTimeView != null) {
                // Visibility is chosen from the old phase before the phase flips: starting from
                // false, the first tick hides the view and the second shows it again.
                currentTimeView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Builds the share text for a track: its title with artist, album and year,
     * followed by its URL when it has one.
     */
    private String buildTrackLabel(AudioItem item) {
        // Builds the share text for one track. It starts with the title, then adds artist, album
        // and year in parentheses, separated by commas, skipping any that are empty, and then the
        // url when the item has one. For example, title "Song", artist "Band", empty album and
        // year "1999" give "Song (Band, 1999)". With no title, only the url is used. A non-empty
        // label is wrapped in the listening_to string.
        String label = "";
        if (item != null) {
            final String titleText = item.title;
            if (titleText != null && titleText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Each part counts only when it is non-null and non-empty, so an empty string
                // behaves exactly like a missing field.
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                label = titleText;
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else {
                        // Without an artist the album opens the parentheses, so album "Live" and
                        // year "1999" give "(Live, 1999)" with no leading comma.
                        if (hasAlbum) {
                            label += album;
                            if (hasYear) {
                                label += ", " + year;
                            }
                        } else if (hasYear) {
                            label += year;
                        }
                    }
                    label += ")";
                }
                if (item.hasWebLink()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                final String path = item.uri;
                if (path != null && path.length() > 0) {
                    label = item.uri;
                }
            }
        }
        if (label.length() > 0) {
            label = getString(R.string.listening_to, label);
        }
        return label;
    }

    /**
     * Sets an item as a ringtone, notification sound, or alarm sound once the
     * permission to write external storage is granted, asking for it first if needed.
     *
     * @param requestCode indicates whether a ringtone, notification sound, or alarm sound
     *                    is being set
     * @param index index of the item to use as a ringtone, notification sound, or alarm sound
     */
    private void setSoundWithPermission(int requestCode, int index) {
        // Sets a track as a ringtone, notification sound or alarm once storage permission is held.
        // The request code must be 1, 2 or 3. When permission is missing, the request code doubles
        // as the permission request code, so onRequestPermissionsResult can map it back to a sound
        // type.
        // These are stored before any prompt, because the rationale dialog and the permission
        // callback run later and need the request code and the index.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial that did not block further prompts; the explanation
            // dialog comes first and the system prompt follows only on the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request file save permission
                                        ActivityCompat.requestPermissions(Audio104986.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Anything but the positive button cancels the request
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
                // No explanation is needed, so the system prompt appears at once. Its answer
                // arrives in onRequestPermissionsResult under this same code, where
                // pendingTrackIndex supplies the row.
                ActivityCompat.requestPermissions(this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        } else {
            // Storage permission is already granted, so set the sound right away
            switch (requestCode) {
                // Code 1 maps to the ringtone, 2 to the notification sound and 3 to the alarm; any
                // other code sets nothing but still clears the pending state below.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing freshnessMs as
     * the maximum age extra. The answer comes back as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist. onCreate passes one day, or 0 while
     * track info is showing or pending, and onRestart passes one day.
     */
    private void loadPlaylistFile(long freshnessMs) {
        Intent intent = new Intent(
                "com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.action.LOAD",
                null,
                this,
                Audio104986_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "Audio104986_playlist.json");
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessMs);
        startService(intent);
    }

    /**
     * Fills the fields that onPrepareDialog shows in the track info dialog. The emptiness test
     * compares references, so only the exact object returned by ItemResult.none() counts as
     * empty. Artist, album and year are always blanked, so their sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, ItemResult result) {
        String shoutcast;
        if (result != null && result != ItemResult.none()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the heading stacks both names: title "Radio One" and song "Tune"
            // give "Radio One", a blank line, then "Tune". An empty song title leaves the item
            // title alone.
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator
                        + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The shoutcast text has five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each filled from the
            // result's counters.
            shoutcast = getString((result.online != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item in both branches, so it is shown even when the
        // lookup returned nothing.
        trackInfoDescription = item.description;
    }

    /**
     * Entry point once a lookup finishes, reached through the listener objects. The task and
     * pending item are cleared at once, so a recreation after this point does not restart the
     * lookup. The dialog work is posted to handler, so it runs on the main thread whichever thread
     * delivered the result.
     */
    void showTrackInfoDialog(final AudioItem item, final ItemResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed first, then the fields are filled and
                    // showingTrackInfo is set, because onPrepareDialog for dialog 2 fills the
                    // views only when that flag is true.
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUri(item.uri);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // default is listed above SEQUENTIAL, so any other mode falls through into the
            // sequential branch, which also restores the plain shuffle drawable. SHUFFLE only
            // changes the tint and keeps whatever drawable is already set.
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, refreshes the icon,
     * and stores the mode name under PLAYLIST_MODE, which getShuffleMode reads back later.
     * Switching to SEQUENTIAL only sets the mode; no method is called on the playlist to undo an
     * earlier shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffles on each call with SHUFFLE, including when the mode was already
                // SHUFFLE, as happens from the options menu.
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is shuffled only when there is no local playlist or
            // isSameInstance reports that the copy is another instance.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new value is stored before the toast appears
                // and before any later read of the mode.
                prefsEditor.commit();
            }
        }
        // Options menu paths pass null and stay silent; button taps pass a message and show it.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF and any other unlisted mode use the plain repeat drawable in the inactive tint;
            // ALL_TRACKS keeps that drawable in the active tint, and ONE_TRACK switches to the
            // repeat-one drawable.
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service through its setter and to the local playlist, refreshes the
     * icon, and stores the name under REPEAT_MODE for getRepeatMode. As with shuffle, a null
     * message from the options menu shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value; the cancel
     * listener covers back presses and touches outside, so callers can clear their pending state
     * on every way out of the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when playing is true and the service holds this activity's playlist;
     * every other case shows play. Button views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((playingPlaylist) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playingPlaylist) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not connected or the path is null or empty; otherwise maps
     * the track path through the service's getPath and checks that file on storage.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Returns false for a null url or for the url stored in lastBadUri. onPrepareDialog then
     * skips the HTTP lookup and shows the dialog with an empty result.
     */
    private boolean isNewUri(String uri) {
        return (uri != null && !uri.equals(lastBadUri));
    }

    /**
     * First step for setting a sound when writing system settings still needs user approval. The
     * request is stored before the dialog, and the positive button opens the system write-settings
     * screen for this package with request code 50; onActivityResult then rechecks
     * canWriteSettings and continues with setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev547329.app554478");
                                settingsIntent.setData(uri);
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Anything but the positive button cancels the request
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
     * Merges a freshly loaded or expanded playlist into the bound service. Callers in
     * PlaylistManagerReceiver have already set the playlist field to newPlaylist, so the equality
     * test below compares the service's list with the new one. If the service holds a list that
     * neither equals nor matches the new one, the method returns early and the service keeps its
     * own list. Otherwise the new list gets the service's playback state and replaces the
     * service's list, and startPosition is reset to 0.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service plays another playlist, so leave it alone
                        return;
                    }
                    // Try to restore the current track in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item, then by its uri; an item moved from row 4 to row 2 is found and
                    // restored at 2.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            // There's no current item
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Get the playback state from the service
                newPlaylist.state = audioService.getPlaybackState();
            }
            // Set the playlist in the service
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast, so quick taps replace the text on screen instead of queuing several
     * toasts; null or empty text shows nothing.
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
     * Resolves the control colors and tints the controls. A color of -1 means none was given: the
     * toolbar theme's primary text color is used, or primaryColor stays as it was when no theme
     * resolves. indicatorColor, for inactive mode icons, becomes the theme's secondary text color
     * derived from primaryColor, or equals primaryColor without a theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        indicatorColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Each view is looked up by id and skipped when absent, so a layout lacking some controls
        // still gets the rest tinted.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Final step of setting a sound, reached once permissions are settled. Checks run in order:
     * external storage mounted, playlist present, valid row with an item, not a live stream, and
     * for ringtones a device with phone service. The work goes to SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type; each failed check shows a long toast
     * instead.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Connection callbacks run on the main thread; the binder is a ServiceBinder whose serviceRef
     * yields the AudioService instance.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // We've bound to the service, cast the IBinder and get its instance
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            // A paused service restores the blinking time display after rebinding.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty list that isSameAs this one is adopted as the local
                // list, so activity and service share one object and its current index. An empty
                // or missing service list is replaced with the local one. A different non-empty
                // list keeps playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopt the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        // recyclerView is dereferenced directly; onCreate sets it before onStart
                        // starts any binding.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }
                // pendingLoad is set only on a fresh launch, never on recreation from saved state.
                // It auto-plays the first track once, the first time both the playlist and the
                // service are available, if the service is stopped or paused on a different list.
                if (pendingLoad) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    pendingLoad = false;
                }
            }
            // Icons are redrawn from the stored preferences, not from the service's modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // We've bound to the service, cast the IBinder and get its instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Points the cache service at this activity's own cache file as soon as it connects.
            audioCacheService.switchToCacheFile("Audio104986_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cache = null;
        }
    };

    /**
     * Looks the view up on first use and caches it for later calls.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one row. The local current index moves first, even without a service. The
     * item comes from the adapter, so nothing plays before refreshPlaylistView has attached one.
     * With an item and a service, the service gets this playlist and a play intent carrying the
     * row, and is bound if not already.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView must already exist; onCreate sets it before any path that reaches here.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio104986.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev547329.app554478.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar look it up again and set
            // the service's now playing text, since updateSeekBar sets the title only when this
            // field is null.
            trackTitleView = null;
            // A play before binding completes binds with the same intent; otherwise the seek bar
            // is synced at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event": the base word lowercased with a fixed suffix appended.
     */
    private static String getEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts. Callers pass only the three
     * handled types; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative rows, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is stored even when the view is missing, so the text still reaches saved
        // state and the receivers' comparisons.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts the blinker; its callers use it when playback is paused.
     */
    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinker and leaves the time visible; its callers use it when playback prepares,
     * plays or stops. Does nothing until the current time view has been looked up.
     */
    private void stopBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when playback stops: progress goes to zero and the current time reads "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reads the stored modes, so the icons follow preferences even before a playlist or a service
     * exists.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row, which onContextItemSelected splits apart again: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm, 4 share. Nothing is added for an invalid row, and track info
     * appears only when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int row) {
        if (playlist != null && playlist.isValidIndex(row)) {
            AudioItem item = playlist.getItem(row);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, row, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that hasPhoneService accepts.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(1, row, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, row, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, row, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, row, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio104986_activity_title);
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
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays. A new
     * playlist carrying the current modes and the internal key is registered with the manager
     * first, the intent then names the four arrays and asks for a save after expanding, and the
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // Ask for a refresh
        Intent intent = new Intent(
                "com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio104986_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.internalKey = "Audio104986/playlist_554478_547329_104986";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.parentClass = getClass().getName();
        // Registered through the manager's static setter; PlaylistManagerReceiver later reads the
        // manager's current playlist back with getCurrentPlaylist.
        Audio104986_PlaylistManager.setCurrentPlaylist(expander.create());
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio104986_track_files);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio104986_track_titles);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio104986_track_descriptions);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio104986_track_types);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "Audio104986_playlist.json");
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Installs the current playlist in the list view, creating the adapter on the first call and
     * swapping its playlist afterwards, then scrolls to the row saved by savePlaybackState. It
     * also holds the second half of the pendingLoad rule shared with onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            // We can call here before the recycler view has been initialized
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist, R.layout.audio_list_row_audio104986));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex defaults to 0, so a first run starts at the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            // Set the list position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a connected service; whichever of this method and
        // onServiceConnected sees both first may play track 0 and clears pendingLoad.
        if (pendingLoad && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            pendingLoad = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, while list position and player
     * state use the activity's own getPreferences file.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev547329.app554478.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because a missing key yields "OFF", the fallbacks to the
     * playlist, then the service, then OFF run only when no preferences object is returned. A
     * stored name matching no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * -1 because no row is fully visible, plus the playlist's state name and current index.
     * Nothing is saved before onCreate creates the layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Central guard: true only when a service is connected and its playlist isSameAs this one.
     * Broadcast handling, the seek bar, the play and pause buttons and previous and next all
     * depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 writing system settings needs no runtime approval, so this returns true there;
     * from API 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE, as on
     * devices without a phone radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Swaps the refresh item for a progress view. When the menu has not been built yet, it records
     * startProgressWhenReady so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean startProgressed = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressed = false;
        }
        startProgressWhenReady = startProgressed;
    }

    /**
     * Restores the refresh icon and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-syncs the seek bar, time texts and play and pause buttons from the service. The bar is
     * enabled only while the service plays this playlist; otherwise it is disabled and the texts
     * are left as they are.
     */
    private void updateSeekBar() {
        // The view is looked up anew on each call, since onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The bar's maximum is the track duration and its progress comes from
                    // getPosition, which TimeFormat formats the same way, so the thumb and the
                    // time texts move together.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // -1 from getPosition means no position yet, so the bar and text show 0 and
                    // "0:00"; the same -1 check guards the total time below.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    currentPosition = audioService.getDuration();
                    setTotalTimeText((currentPosition != -1) ? TimeFormat.format(currentPosition) : "0:00");

                    // While playing, progressUpdater is scheduled one second out and then re-posts
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is the one playing; the time
                // text follows the thumb for any user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks for it to be
     * written to the same JSON file that loadPlaylistFile reads.
     */
    private void savePlaylist() {
        // Ask for a save
        Intent intent = new Intent(
                "com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.action.SAVE",
                null,
                this,
                Audio104986_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "Audio104986_playlist.json");
        Audio104986_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen. The result code is not used;
        // the grant is checked through canWriteSettings, and a granted retry moves on to the
        // storage permission step with the stored code and row.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Retry setting this item as a ringtone, notification sound, or alarm sound
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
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
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this playlist to the service and plays from its current
                        // index, or row 0 without a playlist, so pressing play after another list
                        // was playing switches the service to this one.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                Audio104986.this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev547329.app554478.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio104986.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio104986.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the local cursor moves and the list redraws, with no playback started;
                // without a playlist a toast explains.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                Audio104986.this, audioService.getClass());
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
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                Audio104986.this, audioService.getClass());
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
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between the two modes and shows a toast naming the new
                    // state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each step.
                    switch (repeatMode) {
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
                    break;
            }
        }
    }

    /**
     * Dispatches context menu choices by group id, with the row in the item id. An id of -1 or an
     * unknown group goes to super; each handled group returns true even when its preconditions
     * fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        boolean isLive = audioItem.type.isLiveStream();
                        // Storing the item and showing dialog 3 starts the lookup: onPrepareDialog
                        // for dialog 3 reads pendingItem and launches the task.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Ringtone
                if (ringtoneMenuEnabled) {
                    // Two permission steps: writing system settings first, through
                    // requestWriteSettingsPermission, then external storage inside
                    // setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    String label = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            label = buildTrackLabel(audioItem);
                            // An item that yields no label, one with neither title nor uri, shares
                            // the app name instead.
                            if (label.length() == 0) {
                                label = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Downloads are offered only for cacheable, non-live items. With a connected
                    // cache service the call is direct; otherwise an intent starts the service
                    // with the uri and an autoplay flag, true for group 11 and false for group 12.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev547329.app554478.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download for later
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev547329.app554478.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs a connected cache service; unlike the downloads there is no
                    // intent fallback.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    boolean fromPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; other rows are ignored.
                    if (fromPlaylist && playlist.isCurrentTrack(index)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio104986.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean fromPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (fromPlaylist && playlist.isCurrentTrack(index)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio104986.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Start over
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean fromPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Start over on the current track seeks playback to 0 and resets the cached
                    // progress; on any other row it resets only the stored progress, which needs a
                    // connected cache service. The list redraws only when one of these happened.
                    if (fromPlaylist && playlist.isCurrentTrack(index)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String path = playlist.getCacheKey(index);
                            audioCacheService.setProgress(path, 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        String path = playlist.getCacheKey(index);
                        audioCacheService.setProgress(path, 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded copy
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting goes through the connected cache service when present, or a
                        // DELETE intent otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev547329.app554478.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", audioItem.uri);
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

    /**
     * Builds the screen, restores saved fields, then picks where the playlist comes from. Binding
     * and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio104986_activity_title);
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            // The controls layout is inflated into the stub; with NO_ID the inflated view keeps
            // the id from its own layout instead of taking the stub's.
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                // Inflate failed, so hide the stub
                musicStub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler view; it is dereferenced without a null check here,
        // in playTrack and in the receivers.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        boolean infoScanWanted;
        if (savedInstanceState != null) {
            // A saved pending item also counts as a wanted info lookup, since the lookup it
            // belonged to has to restart.
            infoScanWanted = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = infoScanWanted;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                infoScanWanted = true;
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
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            infoScanWanted = false;
        }

        // Auto-play is armed only on a fresh launch, so recreation after a rotation does not
        // restart track 0.
        pendingLoad = (savedInstanceState == null);

        // When the manager is idle, the playlist is loaded from its file or built at once from
        // resources. When it is busy, the result will arrive as a broadcast, and only a fresh
        // launch recomputes the expandable and refresh flags.
        if (!Audio104986_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.numberOfTracksMatchesNumberOfTypes(
                    this,
                    R.array.Audio104986_track_types,
                    R.array.Audio104986_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal launch asks for a file no older than one day; with track info shown or
                // being fetched the age limit is 0.
                long maxAge = (!showingTrackInfo && !infoScanWanted)
                        ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylistFile(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.internalKey = "Audio104986/playlist_554478_547329_104986";
                expander = expander.addTrackDetailsFromResources(
                        this,
                        R.array.Audio104986_track_files,
                        R.array.Audio104986_track_titles,
                        R.array.Audio104986_track_descriptions,
                        R.array.Audio104986_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.parentClass = getClass().getName();

                // Built synchronously, so the list can appear before the service connects.
                playlist = expander.create();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.numberOfTracksMatchesNumberOfTypes(
                        this,
                        R.array.Audio104986_track_types,
                        R.array.Audio104986_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio104986_PlaylistManager.isExpanding(this)) {
                // If we are expanding, ensure the refresh animation shows
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's colors; onToolbarSwatchReady may retint later.
        applyToolbarColors(-1);
    }

    /**
     * Creates dialog 2, the track info view, and dialog 3, the indeterminate progress shown during
     * a lookup. Dismissing dialog 2 by its button or by cancelling clears showingTrackInfo, so
     * saved state does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            case 3:
                // Getting track info
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the task and forgets the item;
                        // removeDialog discards this dialog, so the next showDialog(3) creates a
                        // fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, keeps the share action visible when enabled, and keeps the
     * refresh item only when needRefreshAction is set, starting a deferred animation now that the
     * item exists. Without the refresh item refreshItem is null, so later start and stop requests
     * only adjust the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any lookup and drops the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles menu actions. The repeat items need a playlist; the shuffle items never set handled,
     * so after taking effect they are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String label = "";
                // Share prefers the service's now playing text, skipping the no_track placeholder,
                // plus the current item's web link; with no loaded track it builds the label from
                // the playlist's current row; with nothing at all it names the app.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebLink()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        label = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (label.length() == 0) {
                    label = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can scroll
                // back when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio104986.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        } else {
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // List position and player state are saved on every pause, which comes before any onStop.
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it copies the trackInfo fields
     * into the view; for dialog 3 it starts the lookup whose callbacks later replace the progress
     * dialog with dialog 2 or an error.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows one rule: a non-empty value shows heading, divider line
                    // and text, while null or empty hides all three. fillTrackInfo leaves artist,
                    // album and year blank, so those sections stay hidden after a lookup.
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
                    } else {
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
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    } else {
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
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    } else {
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
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    } else {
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
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the restored text has been
                                // laid out and the content height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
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
                break;
            case 3:
                AudioItem item = pendingItem;
                if (item != null) {
                    // Three routes: live streams go to an HTTP task, bundled assets to an asset
                    // task, and any other item to RemoteCacheTask; each stores itself in infoTask
                    // so it can be cancelled.
                    if (item.type.isLiveStream()) {
                        // A live stream is looked up over HTTP. A url stored as lastBadUri skips
                        // the lookup and shows the dialog with the title and description only.
                        if (isNewUri(item.uri)) {
                            pendingItem = item;

                            final TrackSelectionListener infoListener = new TrackSelectionListener(this, item);

                            HttpInfoTask task = new HttpInfoTask(new InfoLoader.Callback() {
                                @Override
                                public void onResult(String html, ItemResult result) {
                                    if (result != ItemResult.none()) {
                                        infoListener.onTrackSelected(result);
                                        return;
                                    }
                                    // A page that could not be read (-1) or parsed (-3): the
                                    // stream's url is kept in lastBadUri, so it is not fetched
                                    // again, and the progress dialog ends with a toast.
                                    infoListener.onError(item.uri, (html == null) ? -1 : -3);
                                    infoTask = null;
                                    pendingItem = null;
                                    handler.post(new TrackInfoErrorRunnable(Audio104986.this));
                                }
                            });
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A url known to fail skips the network, and the dialog is shown from
                            // the item alone.
                            handler.post(new TrackLoadRunnable(this, item));
                        }
                    } else {
                        pendingItem = item;
                        TrackTagsListener loadedListener = new TrackTagsListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(loadedListener);
                            infoTask = task;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder: folder "music"
                                // and uri "a.mp3" open "music/a.mp3", while a null or empty folder
                                // leaves the uri as it is.
                                String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup is abandoned and the
                                // dialog is shown from the item's own fields.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackLoadRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteCacheTask task = new RemoteCacheTask(loadedListener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item only the error runnable is posted.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * reflects preferences each time it is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                menuItem = shuffleMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        menuItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        menuItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission, and the index comes from pendingTrackIndex.
     * An empty grantResults, which means the request was interrupted, or a denial sets nothing.
     * The pending state is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Only expandable playlists are refreshed on return: status EXPANDED runs a new expansion,
     * SAVED reloads the file with a one-day limit, and other statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio104986_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks a configuration change in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup, dialog and refresh state under the keys onCreate reads. The scroll offset
     * is taken from the live scroll view only while dialog 2 is showing; otherwise it is not
     * written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the three receivers. Each receiver is created only
     * when its field is null, and onStop nulls them after unregistering, so a stop and start pair
     * registers each one once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so a second onStart or a playTrack during the
        // connect does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to service
            Intent intent = new Intent("com.mivorio.dev547329.app554478.audio.action.START", null,
                    Audio104986.this, AudioService.class);
            intent.putExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev547329.app554478.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Set up a broadcast receiver
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev547329.app554478.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Set up a broadcast receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Set up a broadcast receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, intentFilter);
            }
        }

        // The seek bar is synced now and again when the connection completes.
        updateSeekBar();
    }

    /**
     * Self-rescheduling tick: it copies the service position into the bar and text, then posts
     * itself one second later while the service is still playing. When playback ends it simply
     * does not re-post.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Undoes onStart. An expandable playlist is saved only when the manager is not already saving
     * or expanding; then the sync task is cancelled, the service unbound and the receivers
     * unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio104986_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so the next updateSeekBar and title update look them up again;
        // dropping trackTitleView also lets updateSeekBar refill the title after a restart.
        trackTitleView = null;
        seekBar = null;
        // Stops the refresh animation and clears any deferred start.
        stopRefreshAnimation();
    }

    /**
     * Reconciles the cache service's records with this playlist and the current playback on a
     * background thread, returning whether anything changed. activity must be set before execute,
     * since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio104986 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoCacheEnabled = CachePrefs.isAutoCacheEnabled();
                boolean autoDeleteEnabled = CachePrefs.isAutoDeleteEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, sameTrack does not matter, because each
                    // use combines it with samePlaylist.
                    AudioItem currentItem =
                            (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean sameTrack = item.isSameItem(currentItem);
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // A downloaded flag is kept only when auto-cache is on and the
                                // cached file still exists. In every other case the flag is
                                // cleared.
                                if (cacheItem.isDownloaded
                                        && !(autoCacheEnabled && activity.cachedFileExists(path))) {
                                    activity.audioCacheService.setDownloaded(path, false);
                                    result = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are downloaded only when auto-delete is on, and
                                // only for tracks that are downloadable and not live. A PLAYING or
                                // STREAMING mark on any other track is reset to STOPPED.
                                if (autoDeleteEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !sameTrack)) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track of this playlist is then marked STREAMING, PLAYING
                            // or PAUSED from the service; a stopped service leaves its mark
                            // unchanged.
                            if (samePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only stale downloaded flags are cleared.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.hasItem(path)
                                    && activity.audioCacheService.getItem(path).isDownloaded
                                    && !(autoCacheEnabled && activity.cachedFileExists(path))) {
                                activity.audioCacheService.setDownloaded(path, false);
                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task or an unchanged cache leaves the list as it is; otherwise every row
            // redraws to show the new cache states.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Colors the music controls with the swatch background when one is given, -1 meaning none, and
     * retints the controls with the text color; a -1 text color falls back to the theme inside
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the base class with the layout; onCreate expects it to contain the music control
     * stub and the recycler view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Inner classes ---------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev547329.app554478.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // same is computed before the field is replaced, so it asks whether the service
                // held nothing or the old local list; only then is the service switched to the new
                // list below.
                boolean same = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio104986_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // The loaded list takes the modes stored in preferences, replacing its own,
                    // before it is merged, shown and saved again.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();

                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // After loading, a service paused on this list resumes the blinking time
                    // display.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Expansion follows the loaded path but does not save here, because the expand
                // intent already asked the manager to save after expanding.
                Playlist newList = Audio104986_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by stopping the refresh animation. A
                // status string that names no PlaylistStatus makes valueOf throw
                // IllegalArgumentException.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns playback broadcasts into UI updates. Anything received while no service is connected,
     * or while the service plays another list, is dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev547329.app554478.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.STATE");
                intent.getIntExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
                switch (playerState) {
                    // Preparing shows the new title and the pause button with progress reset;
                    // Stopped clears progress and shows play; Playing re-syncs the bar, which
                    // restarts the one-second updates; Paused shows play and starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }

                // Update the playlist adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev547329.app554478.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int progress = intent.getIntExtra("com.mivorio.dev547329.app554478.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            } else if ("com.mivorio.dev547329.app554478.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text arriving while
                // stopped blanks the title instead, except that a title already showing the
                // placeholder is replaced by the new text.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitleText(newText);
            } else if (!"com.mivorio.dev547329.app554478.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev547329.app554478.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text; a broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
