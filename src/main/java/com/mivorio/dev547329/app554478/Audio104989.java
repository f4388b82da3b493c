/*
 * Runs one audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, all driving a bound AudioService. The playlist is either built
 * straight from string-array resources or, when those allow expansion, obtained from a playlist
 * manager service that loads, expands and saves a JSON copy and answers by broadcast. onStart
 * binds the player and registers three receivers; onStop saves an expandable list, unbinds and
 * unregisters. Shuffle and repeat modes live in shared preferences and are copied onto both the
 * activity's and the service's list. Context menu actions set system sounds, drive the cache
 * service, share text or open a track info dialog.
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
import android.graphics.PorterDuff.Mode;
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
 * Acts as its own click, item-click and context-menu listener: onCreate hands itself to the
 * control buttons, and refreshList hands itself three times to the PlaylistAdapter, so row taps
 * land in onItemClick and long-press menus in onCreateItemContextMenu.
 */
public class Audio104989 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean firstUse = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
   * can be reached, passing the key "material".
   */
  private static MivorioActivity.ActivityParentChecker parentChecker = new MivorioActivity.ActivityParentChecker();
  /**
   * -1 means not yet read; onCreate fills it once from AppInfo.getAccentColor, and both share
   * paths pass it to AppInfo.getAppName for their fallback text.
   */
  int accentColor = -1;
  /**
   * pendingType and pendingIndex hold a sound request (type 1 ringtone, 2 notification, 3 alarm,
   * plus the row) while a permission dialog or the system settings screen is open; -1 in either
   * means nothing is pending. pendingType doubles as the permission request code, which
   * onRequestPermissionsResult maps back to a RingtoneManager type.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;
  private int toolbarColor;
  private Playlist playlist;
  private AudioCache cache;
  private boolean playlistExpandable;
  /**
   * True only when onCreate ran without saved state. Whichever of refreshList or
   * onServiceConnected first finds both a playlist and a bound service may start track 0 and then
   * clears it, so autoplay happens at most once per fresh launch.
   */
  private boolean needsInitialLoad;
  private boolean retainingInstance;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * themeColor colours the main controls and time texts, tintColor the shuffle and repeat
   * indicators when inactive; both keep these initial values until applyThemeColors runs at the
   * end of onCreate.
   */
  private int themeColor = 0xDFFFFFFF;
  private int tintColor = 0xDFFFFFFF;
  /**
   * serviceBound turns true only in onServiceConnected, while bindingRequested marks that
   * bindService was already called. onStart binds only when both are false, and onStop unbinds
   * when either is true, so a binding that has not connected yet is released as well.
   */
  private boolean serviceBound = false;
  private boolean bindingRequested = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped on each blinkTimer tick so the current-time text alternates between visible and
   * invisible while playback is paused.
   */
  private boolean blinkVisible = false;
  /**
   * Created together with the activity, which Android constructs on the main thread, so runnables
   * posted here run on the main thread; the info lookup paths use it to move dialog work there.
   */
  private final Handler handler = new Handler();
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  /**
   * Last text given to setTitleText, kept even when the view is missing. It is saved in the
   * instance state, reapplied in onCreate, and compared with the no_track string to decide whether
   * a stop should blank the title.
   */
  private String statusText;
  /**
   * Set when updateRefreshItem runs before the options menu exists; onCreateOptionsMenu then
   * applies the spinner once refreshItem is found. It is saved and restored across recreation.
   */
  private boolean startProgressWhenReady;
  private MenuItem refreshItem;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
   * playlistExpandable, and it is saved across recreation.
   */
  private boolean needRefreshAction;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * Screen rotation read from the default display at the end of onCreate; -1 until then.
   */
  private int lastRotation = -1;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheTask;
  /**
   * Receives the AudioService binding started from onStart or playTrackAt; Android delivers both
   * connection callbacks on the main thread, so they may touch views directly.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Binding can finish before or after the playlist arrives, and both orders are handled. If
      // the service already plays a non-empty list matching this one, the activity adopts the
      // service's instance, so index and state are shared. Otherwise the service gets this
      // activity's list. In both cases startPosition is set to 0 and position restore is turned off.
      ServiceBinder binder = (ServiceBinder) service;
      // The binder carries a reference to the service object; it is cast to AudioService and used
      // directly for later calls instead of going through intents.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      // Runs before the playlist is matched below, so the seek bar reflects the service at once;
      // updateSeekBar enables it only if the service already holds this screen's list.
      updateSeekBar();

      // The blink timer is started here as well as in the Paused broadcast handler, so a screen
      // that binds to an already paused service also shows the blinking time.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setRestorePosition(false);
        }

        // Plays the first track once, and only after a fresh start, because needsInitialLoad is
        // set only when there is no saved state; and only on a stopped service, or one paused on
        // another list.
        if (needsInitialLoad) {
          if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
            playTrackAt(0);
          }
          needsInitialLoad = false;
        }
      }

      // Both getters read the shared preferences first, so the icons show the stored modes rather
      // than those of whichever playlist was adopted above.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService still points at the old service object until
      // onDestroy sets it to null.
      serviceBound = false;
    }

  };
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      // Selects the cache file named for this screen as soon as the cache service is bound.
      cacheService.switchToCacheFile("Audio104989_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cache = null;
    }

  };
  /**
   * True while the track info dialog (id 2) is meant to be visible; cleared by its OK button or by
   * cancelling. It is saved in the instance state, and a true value makes onCreate load the
   * playlist with a maximum age of 0.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's ScrollView: read from the live view in
   * onSaveInstanceState and reapplied in onPrepareDialog through a posted scrollTo.
   * showTrackInfoDialog resets it to 0 for a new track.
   */
  int trackInfoScrollY;
  /**
   * Texts for the info dialog's sections; onPrepareDialog hides each section whose text is null or
   * empty, and all of them are saved and restored with the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info lookup is running behind the progress dialog (id 3). It is saved as a
   * parcelable, so after recreation onCreate still knows a lookup was pending; it is cleared when
   * a result is shown or the lookup fails or is cancelled.
   */
  AudioItem pendingItem;
  /**
   * volatile, so a value written on another thread is seen by the main thread; isNewUri compares
   * against it, and it is saved under the key "LastBad7Html".
   */
  volatile String lastBadUri;
  /**
   * Lookup task currently running, if any; the progress dialog's cancel listener and onDestroy
   * cancel it with interruption allowed and drop the reference.
   */
  InfoLoader infoTask;
  /**
   * Moves the seek bar and current-time text once a second. It reschedules itself with postDelayed
   * only while the service reports playing, so pausing or stopping ends the loop and updateSeekBar
   * restarts it. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int pos = audioService.getPosition();
        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormat.format(pos));
        }
        else {
          seekBar.setProgress(pos);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  
  /**
   * Each tick flips the visibility of the current-time text. The Playing, Preparing and Stopped
   * broadcasts stop the timer and force the text visible again, so it never stays hidden after a
   * pause ends.
   */
  private Blinker blinkTimer = new Blinker(new Runnable() {
    
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Builds the share text: the title, then the non-empty album, artist and year in parentheses,
   * then, for streams, a space and the uri. Example: title "Intro", artist "Band", no album or
   * year gives "Intro (Band)"; adding album "Live" gives "Intro (Live, Band)". Without a title,
   * the uri alone is used. A non-empty result passes through R.string.listening_to.
   */
  private String formatNowPlaying(AudioItem item) {
    String result = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;

            if (hasArtist) {
              title += ", " + artist;
            }

            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasArtist) {
            title += artist;
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasYear) {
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

        result = title;
      }
      else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          result = item.uri;
        }
      }
    }

    // An empty result stays empty, so callers can swap in their own fallback; otherwise "Intro
    // (Band)" is formatted into the listening_to string.
    return result.length() > 0 ? getString(R.string.listening_to, result) : result;
  }

  /**
   * Runs a ringtone, notification or alarm request once storage write permission is held. Without
   * it, the request is remembered in pendingType and pendingIndex and either a rationale dialog or
   * the system prompt is shown, and onRequestPermissionsResult finishes it. With permission, the
   * sound is set at once and the pending values are cleared.
   */
  private void setSoundWithPermission(int type, int index) {
    pendingType = type;
    pendingIndex = index;

    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is pendingType (1, 2 or 3), which onRequestPermissionsResult
                // turns back into the matching RingtoneManager type.
                ActivityCompat.requestPermissions(Audio104989.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                break;
              // showConfirmDialog gives OK and Cancel the same listener, so any button other than
              // OK drops the pending request.
              default:
                pendingType = -1;
                pendingIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
          }
        });
      }
      else {
        // No rationale is needed, so the system prompt is shown directly, again with the type as
        // request code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    }
    else {
      // request types 1, 2 and 3 map to ringtone, notification and alarm sounds
      switch(type) {
        case 1:
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingType = -1;
      pendingIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON, accepting it only if it is at most
   * `maxAgeMillis` milliseconds old.
   */
  private void loadPlaylist(long maxAgeMillis) {
    // The manager runs as a started service; its answer comes back as a PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver while the screen is
    // started.
    Intent intent = new Intent("com.mivorio.dev547329.app554478.Audio104989.PlaylistManager.action.LOAD", null, this, Audio104989_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "Audio104989_playlist.json");
    intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Turns a finished lookup into the info dialog. The task and pending item are cleared first, so
   * a later onSaveInstanceState no longer stores the lookup as pending. The dialog work is posted
   * to handler, so it runs on the main thread even when the caller is not.
   */
  void showTrackInfoDialog(final AudioItem item, final ItemResult result) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          // Closes and forgets the progress dialog, so the next showDialog(3) builds a fresh one
          // through onCreateDialog.
          removeDialog(3);

          String shoutcast = "";
          String title = "";
          // ItemResult.none() is compared by identity and carries no stream metadata. In that
          // case only the item title is shown and the stream block stays empty.
          if (result != null && result != ItemResult.none()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Radio One" and song title "Song" give "Radio One", two line
            // separators, then "Song"; an empty song title leaves only the item title.
            if (result.getSongTitle().length() > 0) {
              title = item.title + newline + newline + result.getSongTitle();
            }
            else {
              title = item.title;
            }

            // Each stream statistic gets its own line, with online != 0 picking the online status
            // string; the text fills the dialog's stream section.
            shoutcast = getString(result.online != 0
                ? R.string.metadata_status_online 
                    : R.string.metadata_status_offline) + newline
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                + getString(R.string.metadata_bitrate, result.bitrate);
          }
          else {
            title = item.title;
          }
          trackInfoTitle = title;
          trackInfoShoutcast = shoutcast;
          // Artist, album and year are blanked here, so onPrepareDialog hides those three sections
          // for a track shown through this method.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          // showDialog builds dialog 2 once through onCreateDialog and then calls onPrepareDialog,
          // which copies the fields set above into the view.
          showDialog(2);
          isNewUri(item.uri);
        }
      });
    }
  }

  /**
   * SHUFFLE keeps the current drawable and colours it with themeColor; SEQUENTIAL and any other
   * mode reset the plain shuffle drawable and use tintColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleBtn != null) {
      int color;
      switch(mode) {
        case SEQUENTIAL:
          shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = tintColor;
          break;
        case SHUFFLE:
          color = themeColor;
          break;
        default:
          shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleBtn.setColorFilter(tintColor, Mode.SRC_IN);
          return;
      }

      shuffleBtn.setColorFilter(color, Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode everywhere it is kept: the activity's playlist, the service's playlist,
   * the icon and the PLAYLIST_MODE preference, which getShuffleMode reads back first. Turning
   * shuffle on reorders the activity's list at once. A null or empty message skips the toast, as
   * the options-menu paths do.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    
    Playlist servicePlaylist = null;

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // Skips the second shuffle when isSameInstance reports that the service holds this same list, so
        // the list is not shuffled twice.
        if (playlist == null || servicePlaylist.isSameInstance(playlist) == false) {
          servicePlaylist.shuffle();
        }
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

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
   * drawable. Through the filter set after the switch, the two active modes end up coloured with
   * themeColor and OFF with tintColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatBtn = (ImageView)findViewById(R.id.indicator_repeat);
    int color = 0;
    if (repeatBtn != null) {
      switch(mode) {
        case ALL_TRACKS:
          repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = themeColor;
          int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
          repeatBtn.setColorFilter(primaryColor);
          break;
        case ONE_TRACK:
          repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = themeColor;
          break;
        case OFF:
        default:
          repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = tintColor;
          break;
      }

      repeatBtn.setColorFilter(color, Mode.SRC_IN);
    }
  }

  /**
   * Same order as setShuffleMode: service, activity playlist, icon, then the REPEAT_MODE
   * preference that getRepeatMode reads first, and an optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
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

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * One listener serves both buttons and has to check which; cancelListener covers the back key or
   * a touch outside, which produce no button click.
   */
  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause is visible and play hidden only while the service is playing this screen's list;
   * otherwise the reverse, so exactly one of the two shows when both views exist. Both buttons are
   * looked up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean show = isPlaying && isPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (show) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (show) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False without a bound cache service or with a null or empty uri; otherwise asks the cache
   * service for the uri's file path and checks that the file exists on disk.
   */
  private boolean isCacheFilePresent(String uri) {
    return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
  }

  /**
   * True for any non-null uri other than lastBadUri. onPrepareDialog uses this to decide whether
   * a live stream's info is fetched over HTTP.
   */
  private boolean isNewUri(String uri) {
    return uri != null && !uri.equals(lastBadUri);
  }

  private String getTimeFormatted(int ms) {
    return TimeFormat.format(ms);
  }

  /**
   * Used when the app may not change system settings. After OK, the system screen for this package
   * opens with request code 50, and onActivityResult rechecks the grant and replays the stored
   * request through setSoundWithPermission. Any other button or a cancel drops it.
   */
  private void requestWriteSettings(final int type, final int index) {
    pendingType = type;
    pendingIndex = index;

    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {

      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev547329.app554478"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingType = -1;
            pendingIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {

      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingIndex = -1;
      }
    });
  }

  /**
   * Hands a newly loaded or expanded list to the service while keeping playback in place. When the
   * service already has a list, the new list takes over its current track and playback state, and
   * the early return leaves the service's list alone when it matches neither list. Callers assign
   * playlist = newPlaylist first, so both refer to the same object here.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.initialize();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // carry the service's current track over to the new playlist
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is kept only if it still points at the item the service is
          // playing. Otherwise the current item is looked up in the new list, first as an item and
          // then by uri; with no current item the index becomes -1. Example: service index 4 but
          // its item now sits at row 2, so 2 is used.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOf(current.uri);
              }
            }
            else {
              index = -1;
            }
          }

          // An index of -1 or outside the new list leaves that list's own current index untouched.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied both when the lists matched and when the track was carried
        // over.
        newPlaylist.state = audioService.getPlaybackState();
      }
      // A service with no list reaches here directly and simply receives the new one.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * One Toast is created lazily and reused: each message replaces its text and shows it again, so
   * quick taps on shuffle or repeat do not queue a series of toasts.
   */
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
   * swatchColor -1 means no toolbar swatch: themeColor then becomes the primary text colour of the
   * toolbar theme, or keeps its previous value if that attribute is missing. tintColor is the
   * theme's secondary text colour for themeColor, falling back to themeColor itself. Main buttons
   * and time texts take themeColor, the shuffle and repeat indicators tintColor.
   */
  private void applyThemeColors(int swatchColor) {
    if (swatchColor == -1) {
      int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {
        themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeAttr));
      }
    }
    else {
      themeColor = swatchColor;
    }

    tintColor = themeColor;
    int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeAttr != 0) {
      tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), themeColor);
    }

    ImageView playBtn = (ImageView)findViewById(R.id.play);
    if (playBtn != null) {
      playBtn.setColorFilter(themeColor, Mode.SRC_IN);
    }

    ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
    if (pauseBtn != null) {
      pauseBtn.setColorFilter(themeColor, Mode.SRC_IN);
    }

    TextView title = (TextView)findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(themeColor);
    }

    TextView time = (TextView)findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(themeColor);
    }

    ImageView prevBtn = (ImageView)findViewById(R.id.prev);
    if (prevBtn != null) {
      prevBtn.setColorFilter(themeColor, Mode.SRC_IN);
    }

    ImageView nextBtn = (ImageView)findViewById(R.id.next);
    if (nextBtn != null) {
      nextBtn.setColorFilter(themeColor, Mode.SRC_IN);
    }

    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(tintColor, Mode.SRC_IN);
    }

    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(tintColor, Mode.SRC_IN);
    }

    time = (TextView)findViewById(R.id.time_total);
    if (time != null) {
      time.setTextColor(themeColor);
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and for
   * ringtones a phone radio. Each failure shows a long toast, naming the sound type where
   * relevant; otherwise SetRingtoneService is started with the item, its playlist folder and the
   * type.
   */
  private void setRingtone(int position, int type) {
    String extState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(extState)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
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
      String typeName = getSoundTypeName(type);
      String message = getString(R.string.unable_to_set_no_external_storage, typeName);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * The item comes from the adapter, so the row must exist there; without an item or a service
   * reference nothing starts. The service gets this playlist with position restore off, then a
   * play intent carrying the row index.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(index);
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setRestorePosition(false);

      String action = audioService.getPlayAction();
      Intent intent = new Intent(action, null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev547329.app554478.extra.TRACK_INDEX", index);
      startService(intent);

      // updateSeekBar reloads the title from the service only while titleView is null, so clearing
      // it makes the new track's text appear.
      titleView = null;
      // A play before binding completes also binds, so onServiceConnected later runs
      // updateSeekBar; once bound, the seek bar is refreshed right away.
      if (!serviceBound) {
        bindingRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }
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

  /**
   * Starts a rebuild of the list from the track resources. An expander carrying the stored modes
   * and this class as parent is stored as the manager's current playlist before the EXPAND intent
   * is sent, and the intent asks the manager to save the result to the JSON file.
   * PlaylistManagerReceiver handles the PLAYLIST_EXPANDED answer; meanwhile the refresh item shows
   * a spinner.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev547329.app554478.Audio104989.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio104989_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.internalKey = "Audio104989/playlist_554478_547329_104989";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.parentClass = getClass().getName();

    Audio104989_PlaylistManager.setCurrentPlaylist(builder.create());

    intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID", R.array.Audio104989_track_files);
    intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio104989_track_titles);
    intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio104989_track_descriptions);
    intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio104989_track_types);
    intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "Audio104989_playlist.json");
    intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    
    updateRefreshItem();
  }

  /**
   * Shows the current playlist: the adapter is created on first use and re-pointed at the list
   * afterwards. The scroll row comes from the per-activity preferences written by savePosition,
   * defaulting to row 0. It then tries the one-time autoplay guarded by needsInitialLoad.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio104989);
      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if (needsInitialLoad && playlist != null && audioService != null) {
      boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
      // This reads as isStopped() || (isPaused() && !isSameList). The first track starts only
      // when the service is stopped, or when it is paused on another list.
      if (audioService.isStopped() || audioService.isPaused() && isSameList == false) {
        playTrackAt(0);
      }

      needsInitialLoad = false;
    }
  }

  /**
   * True when the service holds a list that isSameAs this screen's list, whatever its play state;
   * play, seek, previous, next and the player broadcasts all key on it.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Named preference file for the shuffle and repeat modes, separate from the per-activity file
   * from getPreferences that keeps the scroll row and current track.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev547329.app554478.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The REPEAT_MODE preference wins and defaults to OFF when absent; valueOf throws
   * IllegalArgumentException for a stored name that is not a RepeatMode. The playlist and service
   * fallbacks are reached only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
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
   * Same lookup as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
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
   * From API 23 on, changing system sound settings needs the special WRITE_SETTINGS grant checked
   * here; earlier releases grant it at install, so true is returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    else {
      return true;
    }
  }

  /**
   * Assumes telephony when no TelephonyManager is available; a device whose phone type is
   * PHONE_TYPE_NONE, such as a tablet without a phone radio, counts as having none, which hides
   * and refuses the ringtone option.
   */
  private boolean hasTelephony() {
    boolean result = true;
    TelephonyManager tm = 
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    return result;
  }

  /**
   * Replaces the refresh action with the refresh_progress layout as a spinner. Before the menu
   * exists, the request is only recorded in startProgressWhenReady.
   */
  private void updateRefreshItem() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Restores the plain refresh action and drops any recorded spinner request.
   */
  private void hideRefreshItem() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION). With a
   * playlist, it also stores its playback state and current track.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          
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
   * Looks the seek bar up again on every call, since onStop clears the field. It is enabled only
   * while the service holds this screen's list; then max becomes the track duration, -1 positions
   * or durations show "0:00", the per-second updater starts if playing, and a fresh change
   * listener is attached. Otherwise the bar is disabled.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {        

      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);

        if (audioService.isTrackLoaded()) {
          seekBar.setMax(audioService.getDuration());

          if (titleView == null) {
            setTitleText(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();

          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(getTimeFormatted(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(getTimeFormatted(duration));
          }
          else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            return;
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            return;
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only while this list is in the service; setProgress calls
            // from the updater and the broadcasts arrive with fromUser false.
            if (fromUser && audioService != null) {
              if (isPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(getTimeFormatted(progress));
            }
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
   * The playlist object is passed through the manager's static current-playlist slot, and the SAVE
   * intent only names the file. onStop calls this for expandable lists, and the PLAYLIST_LOADED
   * handler after adopting a loaded list.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev547329.app554478.Audio104989.PlaylistManager.action.SAVE", null, this, Audio104989_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "Audio104989_playlist.json");
    Audio104989_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }

    playTrackAt(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Lowercases "Audio" and appends "_event", giving "audio_event".
   */
  private static String getEventName() {
    String typeName = "Audio";
    String name = typeName.toLowerCase() + "_event";
    return name;
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts. Any other value throws
   * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
   */
  private String getSoundTypeName(int type) {
    int id = 0;
    switch(type) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(id);
  }

  private void setTitleText(String title) {
    statusText = title;

    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Menu entries carry the action in their group id and the row position in their item id, and
   * onContextItemSelected decodes both. The ringtone entry needs telephony as well as
   * ringtoneEnabled. An invalid position yields an empty menu.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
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

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio104989_activity_title);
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
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request 50 comes from requestWriteSettings. If the grant now holds and a request is stored, it
   * is replayed, continuing with the storage permission check; a refused grant drops it.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch(requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingType != -1 && pendingIndex != -1) {
            setSoundWithPermission(pendingType, pendingIndex);
          }
        }
        else {
          pendingType = -1;
          pendingIndex = -1;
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
   * Play re-sends this screen's playlist to the service and starts the current row, or row 0
   * without a playlist. Pause and stop are sent as service intents. Previous and next go to the
   * service while it holds this list; otherwise they only move this list's current row and
   * repaint, without playing.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int id = view.getId();

    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        String action = audioService.getPlayAction();
        Intent intent = new Intent(action, null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev547329.app554478.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
        intent.putExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        String action = audioService.getPauseAction();
        Intent intent = new Intent(action, null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        String action = audioService.getStopAction();
        Intent intent = new Intent(action, null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      if (isPlaylistPlaying()) {
        String action = audioService.getPreviousAction();
        Intent intent = new Intent(action, null, this, audioService.getClass());
        startService(intent);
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
    else if (id == R.id.next) {
      if (isPlaylistPlaying()) {
        String action = audioService.getNextAction();
        Intent intent = new Intent(action, null, this, audioService.getClass());
        startService(intent);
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
    else if (id == R.id.indicator_shuffle) {
      // Toggles: SEQUENTIAL goes to SHUFFLE, any other stored mode back to SEQUENTIAL, each with a
      // toast.
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
      Playlist.RepeatMode mode = getRepeatMode();
      switch(mode) {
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
   * The item id is the row position set in onCreateItemContextMenu; -1 goes to the superclass.
   * Cases that break out of the switch still return true, so among valid positions only unknown
   * group ids reach super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position != -1) {
      int groupId = item.getGroupId();
      // group ids: 6 track info, 1-3 sounds, 4 share, 11-19 cache and playback actions
      switch (groupId) {
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              pendingItem = audioItem;
              // Dialog 3 is the progress dialog; its onPrepareDialog branch starts the lookup for
              // pendingItem.
              showDialog(3);
            }
          }
          break;
        case 1:
          if (ringtoneEnabled) {
            // The write-settings grant is checked first, then setSoundWithPermission handles
            // storage permission. Example: on API 23 without the grant, choosing ringtone on row 5
            // stores type 1 and row 5 and opens the system settings screen.
            if (canWriteSettings()) {
              setSoundWithPermission(1, position);
              return true;
            }
            else {
              requestWriteSettings(1, position);
              return true;
            }
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(2, position);
              return true;
            }
            else {
              requestWriteSettings(2, position);
              return true;
            }
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(3, position);
              return true;
            }
            else {
              requestWriteSettings(3, position);
              return true;
            }
          }
          break;
        // Groups 14 and 15 both start the row from the beginning through playTrackAt.
        case 14:
        case 15:
          playTrackAt(position);
          {
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        case 16:
          // Pause (16) and stop (17) act only when the row is the current track of the list the
          // service holds; other rows fall through with no action.
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);

            String action = audioService.getPauseAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());

            startService(intent);
          }
          break;
        case 17:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);

            String action = audioService.getStopAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());

            startService(intent);
          }
          break;
        case 18:
          // Group 18 rewinds: for the service's current row it seeks to 0 and clears the cached
          // progress; for another row only the cached progress, which needs a bound cache service.
          // The list repaints when anything changed.
          if (audioService != null && playlist != null) {
            boolean repaint = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
              audioService.startPosition = 0;
              audioService.setRestorePosition(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setProgress(playlist.getCacheKey(position), 0);
              }

              repaint = true;
            }
            else if (cacheService != null) {
              cacheService.setProgress(playlist.getCacheKey(position), 0);
              repaint = true;
            }
            if (repaint) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
        // Groups 11 and 12 download a cacheable, non-live item, with autoplay true and false
        // respectively. The bound cache service is called directly; without it, a DOWNLOAD intent
        // starts the cache service with the same autoplay choice.
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true);
              }
              else {
                Context context = getApplicationContext();
                Intent intent = new Intent("com.mivorio.dev547329.app554478.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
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
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, false);
              }
              else {
                Context context = getApplicationContext();
                Intent intent = new Intent("com.mivorio.dev547329.app554478.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                intent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case 13:
          // Cancelling needs the bound cache service; without it the selection does nothing.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 19:
          // Deletes the cached copy, through the bound service or, without one, a DELETE intent.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteItem(audioItem.uri);
              }
              else {
                Context context = getApplicationContext();
                Intent intent = new Intent("com.mivorio.dev547329.app554478.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                intent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        case 4:
          // Shares the text built by formatNowPlaying, or the listening_to string with the app
          // name when that text is empty.
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String shareText = formatNowPlaying(audioItem);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
              return true;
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

  /**
   * Order matters: the controls stub is inflated before the buttons are looked up, the
   * RecyclerView and layout manager exist before refreshList may run, and saved state is read
   * before the playlist source is chosen, since showingTrackInfo changes the load.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio104989_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated root keeps the id from its own layout.
      stub.setInflatedId(View.NO_ID);

      View inflatedView = stub.inflate();
      // A null inflated view hides the stub, leaving the screen without controls.
      if (inflatedView == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton buttonHandle = (ImageButton)findViewById(R.id.prev);
    if (buttonHandle != null) {
      buttonHandle.setOnClickListener(this);
    }

    buttonHandle = (ImageButton)findViewById(R.id.next);
    if (buttonHandle != null) {
      buttonHandle.setOnClickListener(this);
    }

    buttonHandle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (buttonHandle != null) {
      buttonHandle.setOnClickListener(this);
    }

    buttonHandle = (ImageButton)findViewById(R.id.indicator_repeat);
    if (buttonHandle != null) {
      buttonHandle.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppInfo.getAccentColor(this);
    }

    boolean trackInfoPending = false;
    // Restores the dialog and menu state written by onSaveInstanceState under the same keys. A
    // saved pendingItem counts as a pending lookup.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadUri = savedInstanceState.getString("LastBad7Html");

      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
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
        setTitleText(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    needsInitialLoad = (savedInstanceState == null);

    // Skipped while the manager is already loading, since its broadcast will deliver the list. An
    // expandable list is loaded from the saved JSON if it is at most one day old: 24 * 60 * 60 *
    // 1000 = 86,400,000 ms; with track info shown or pending the limit is 0. A non-expandable list
    // is built from the resource arrays and shown at once.
    if (!Audio104989_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.numberOfTracksMatchesNumberOfTypes(this, R.array.Audio104989_track_types, R.array.Audio104989_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : 24 * 60 * 60 * 1000);
      }
      else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.internalKey = "Audio104989/playlist_554478_547329_104989";
        builder.addTrackDetailsFromResources(this, R.array.Audio104989_track_files, R.array.Audio104989_track_titles, R.array.Audio104989_track_descriptions, R.array.Audio104989_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.parentClass = getClass().getName();
        playlist = builder.create();

        refreshList();
      }
    }
    else {
      // While a load is running, the flags are recomputed only on a fresh start, because after
      // recreation they came from the saved state. A running expansion shows the refresh spinner
      // again.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.numberOfTracksMatchesNumberOfTypes(this, R.array.Audio104989_track_types, R.array.Audio104989_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio104989_PlaylistManager.isExpanding(this)) {
        updateRefreshItem();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    
    // Initial colours from the toolbar theme; onToolbarSwatchReady may recolour the controls
    // later.
    applyThemeColors(-1);
  }

  /**
   * Builds the managed dialogs once per id: 2 is the info dialog, whose inflated view is kept in
   * trackInfoView for onPrepareDialog and onSaveInstanceState; 3 is the indeterminate progress
   * dialog. Other ids go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch(id) {
      case 2:
        {
          View view = 
              LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
          trackInfoView = view;

          dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }).create();
        }

        break;

      case 3:
        {
          final ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
              // Cancelling the progress dialog stops the lookup and removes the dialog so it is
              // rebuilt next time; with no task running, nothing is cleared.
              if (infoTask != null) {
                infoTask.cancel(true);

                infoTask = null;
                pendingItem = null;
                removeDialog(3);
              }
            }
          });

          dialog = progressDialog;
        }
        break;

      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Removes the share and refresh items when their features are off. refreshItem is kept for
   * updateRefreshItem and hideRefreshItem, and a spinner requested before the menu existed is
   * applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        updateRefreshItem();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);
  }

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
   * Share builds its text from the service when a track is loaded there, skipping the no_track
   * placeholder and appending a web uri; otherwise from this list's current row; otherwise from
   * the app name. The shuffle entries leave handled false, so they also reach the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int id = item.getItemId();

    switch(id) {
      case R.id.share:
        {
          String message = "";
          if (audioService != null && audioService.isTrackLoaded()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
              message = getString(R.string.listening_to, title);
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.hasWebLink()) {
              if (message.length() > 0) {
                message += " ";
              }
              message += audioItem.uri;
            }
          }
          else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            message = formatNowPlaying(currentItem);
          }

          if (message.length() == 0) {
            message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
          }

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, message);
          startActivity(intent);
          handled = true;
          break;
        }
      case R.id.refresh:
        {
          // The scroll row is saved first so refreshList can restore it when the expanded list
          // arrives.
          savePosition();
          expandPlaylist();

          getEventName();
          getActivityTitleForAnalytics();

          handled = true;
          break;
        }
      case R.id.stop:
        if (audioService != null) {
          String action = audioService.getStopAction();
          Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
          startService(serviceIntent);
        }
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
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
    }

    if (!handled) {
      boolean superHandled = super.onOptionsItemSelected(item);
      if (superHandled) {
        return true;
      }
      else {
        return false;
      }
    }

    return true;
  }

  /**
   * Saves the scroll row and play state each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Runs on every showDialog: dialog 2 is filled from the trackInfo fields, and dialog 3 starts
    // the lookup for pendingItem.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        {
          TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (v != null) {
            // A missing or empty title shows the track_has_no_title string instead.
            String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
            v.setText(trackTitle);
          }
        }

        {
          // This and the album, year, stream and description blocks follow one rule: heading,
          // divider and text are visible only for a non-empty value and set to GONE otherwise.
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView v = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (v != null) {
              v.setText(trackInfoArtist);
              v.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (v != null) {
              v.setVisibility(View.GONE);
            }
          }
        }

        {
          View heading = trackInfoView.findViewById(R.id.album_heading);
          View line = trackInfoView.findViewById(R.id.album_line);
          TextView v = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (v != null) {
              v.setText(trackInfoAlbum);
              v.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (v != null) {
              v.setVisibility(View.GONE);
            }
          }
        }

        {
          View heading = trackInfoView.findViewById(R.id.year_heading);
          View line = trackInfoView.findViewById(R.id.year_line);
          TextView v = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (v != null) {
              v.setText(trackInfoYear);
              v.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (v != null) {
              v.setVisibility(View.GONE);
            }
          }
        }

        {
          View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View line = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView v = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (v != null) {
              v.setText(trackInfoShoutcast);
              v.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (v != null) {
              v.setVisibility(View.GONE);
            }
          }
        }

        {
          View heading = trackInfoView.findViewById(R.id.description_heading);
          View line = trackInfoView.findViewById(R.id.description_line);
          TextView v = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (v != null) {
              v.setText(trackInfoDescription);
              v.setVisibility(View.VISIBLE);

              // Scrolling is posted so it runs after the new text is laid out; ScrollView clamps
              // scrollTo to the content height, so an earlier call could stop short.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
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
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (v != null) {
              v.setVisibility(View.GONE);
            }
          }
        }
      }
    }
    else if (id == 3) {
      final AudioItem item = pendingItem;
      if (item != null) {
        // Live streams are queried over HTTP unless the uri equals lastBadUri. In that case the
        // title and description are shown at once.
        if (item.type.isLiveStream()) {
          if (isNewUri(item.uri)) {
            pendingItem = item;
            // A found result goes to the listener; a failed lookup records the uri through onError
            // and closes the progress dialog with a toast.
            final TrackInfoLookupListener listener = new TrackInfoLookupListener(this, item);
            HttpInfoTask httpTask = new HttpInfoTask(new InfoLoader.Callback() {

              @Override
              public void onResult(String html, ItemResult result) {
                if (result != ItemResult.none()) {
                  listener.onTrackSelected(result);
                  return;
                }
                // A page that could not be read (-1) or parsed (-3): the stream's uri is kept in
                // lastBadUri, so it is not fetched again, and the progress dialog ends with a toast.
                listener.onError(item.uri, html == null ? -1 : -3);
                infoTask = null;
                pendingItem = null;
                handler.post(new TrackInfoErrorRunnable(Audio104989.this));
              }
            });
            // Stored before execute so the dialog's cancel listener can reach the task.
            infoTask = httpTask;
            httpTask.execute(new String[]{ item.uri });
          }
          else {
            handler.post(new ShowTrackInfoRunnable(this, item));
          }
        }
        else {
          pendingItem = item;
          final TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);

          // Asset tracks are read through a file descriptor from the app's assets; other
          // non-stream items go through RemoteCacheTask by uri.
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            infoTask = assetTask;

            String path;
            try {
              String name = item.uri;
              // Example: folder "music" and uri "intro.mp3" give "music/intro.mp3"; a null or
              // empty folder leaves the bare uri. Without a playlist, Playlist.DEFAULT_FOLDER is
              // used.
              String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
              if (folder == null || "".equals(folder)) {
                path = name;
              }
              else {
                path = folder + "/" + name;
              }

              AssetFileDescriptor fd = getAssets().openFd(path);
              assetTask.execute(new AssetFileDescriptor[]{ fd });
            }
            catch(IOException e) {
              e.printStackTrace();

              infoTask = null;
              pendingItem = null;

              // The progress dialog is swapped for the info dialog with the title and description,
              // posted rather than done here, so it runs after onPrepareDialog has returned.
              if (handler != null) {
                handler.post(new ShowTrackInfoRunnable(this, item));
              }
              return;
            }

          }
          else {
            RemoteCacheTask remoteTask = new RemoteCacheTask(listener);
            infoTask = remoteTask;
            remoteTask.execute(new String[]{ item.uri });
          }
        }

      }
      else if (handler != null) {
        // With no pending item left, the progress dialog is closed with a toast instead of
        // starting a lookup.
        handler.post(new TrackInfoErrorRunnable(this));
      }
    }
  }

  /**
   * Checks the submenu entry matching the stored mode each time the menu opens; any mode other
   * than SEQUENTIAL counts as shuffle on, and unknown repeat modes count as off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
    if (modeMenu != null) {
      SubMenu modeSubmenu = modeMenu.getSubMenu();
      if (modeSubmenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int id = R.id.shuffle_mode_off;
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          id = R.id.shuffle_mode_off;
        }
        else {
          id = R.id.shuffle_mode_on;
        }

        MenuItem item = modeSubmenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    modeMenu = menu.findItem(R.id.repeat_mode);
    if (modeMenu != null) {
      SubMenu modeSubmenu = modeMenu.getSubMenu();
      if (modeSubmenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch(mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          case OFF:
            default:
              id = R.id.repeat_mode_off;
        }

        MenuItem item = modeSubmenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 come from setSoundWithPermission; a grant sets the stored row as the
   * matching sound. The pending values are cleared for every code, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * For expandable lists, the manager's status decides on returning to the screen: EXPANDED
   * triggers a new expansion, SAVED a reload that accepts a file up to one day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.reset();

      PlaylistStatus status = Audio104989_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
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
   * Set when the framework asks for a retained instance; onPause clears it again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys read back in onCreate. The scroll offset is taken from the live view only
   * while the dialog shows; otherwise the key is left out and onCreate falls back to 0.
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
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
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
   * Binds to AudioService with the START action and player type 0 unless a binding exists or is
   * pending, then registers receivers for player, ringtone and playlist manager broadcasts. Each
   * receiver field is null here unless already registered, which keeps registration single.
   * updateSeekBar then reflects whatever the service already holds.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindingRequested) {
      bindingRequested = true;
      Intent intent = new Intent("com.mivorio.dev547329.app554478.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app554478.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev547329.app554478.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev547329.app554478.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev547329.app554478.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev547329.app554478.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerAppReceiver(audioServiceReceiver, filter);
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app554478.Audio104989.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev547329.app554478.Audio104989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev547329.app554478.Audio104989.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev547329.app554478.Audio104989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

      filter.addAction("com.mivorio.dev547329.app554478.Audio104989.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerAppReceiver(playlistReceiver, filter);
      }
    }

    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the cache sync
   * task, unbinds the player, unregisters the receivers and forgets cached views, so onStart can
   * set all of it up again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio104989_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || bindingRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindingRequested = false;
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

    // Cleared so the next start looks the views up again; with titleView null, updateSeekBar
    // reloads the title from the service.
    titleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  /**
   * A swatch colour of -1 leaves the controls' background alone. The title text colour becomes
   * themeColor through applyThemeColors, where -1 falls back to the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;

      LinearLayout root = (LinearLayout)findViewById(R.id.music_controls);
      if (root != null) {
        root.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(titleTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev547329.app554478.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Reconciles cache entries with files on disk and with the player in the background. It returns
   * whether anything changed, and onPostExecute repaints the list only for a true result of a task
   * that was not cancelled. isCancelled is checked before each row, so cancelling stops the loop
   * early.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio104989 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;

      if (activity.playlist != null && activity.cacheService != null) {
        boolean autoCacheEnabled = CachePrefs.isAutoCacheEnabled();
        boolean autoDeleteEnabled = CachePrefs.isAutoDeleteEnabled();

        // With the service available, each row's cache state is also matched to playback; without
        // it only the downloaded flags are checked.
        boolean inService = activity.audioService != null;
        if (inService) {
          boolean inPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service holds another list, playing is AudioItem.empty(), and isPlaying
          // matters below only together with inPlaylist.
          AudioItem playing = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int index = 0; index < count; index++) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              boolean isPlaying = item.isSameItem(playing);

              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // The downloaded flag is cleared unless auto-cache is enabled and the file is still
                // present. With auto-cache disabled it is always cleared. Example: downloaded,
                // auto-cache on, file missing, so the flag is cleared.
                if (cacheItem.isDownloaded && !(autoCacheEnabled && activity.isCacheFilePresent(uri))) {
                  activity.cacheService.setDownloaded(uri, false);
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;

                // Queued entries are resubmitted only while the auto-delete preference is on, and never
                // for live streams or items that cannot be downloaded.
                if (autoDeleteEnabled && state == CacheItem.CacheState.QUEUED) {
                  boolean downloadable = item.isCacheable() && !item.type.isLiveStream();
                  if (downloadable) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!inPlaylist || !isPlaying) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current row mirrors the service: STREAMING or PLAYING while playing, PAUSED
              // while paused; a stopped service leaves the status as it is.
              if (inPlaylist && isPlaying) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          int count = activity.playlist.size();
          for (int index = 0; index < count; index++) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;

              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.isDownloaded && !(autoCacheEnabled && activity.isCacheFilePresent(uri))) {
                  activity.cacheService.setDownloaded(uri, false);
                  changed = true;
                }
              }
            }
          }
        }
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      if (!isCancelled()) {
        if (changed) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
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
   * Applies playlist manager answers. A loaded or expanded list replaces this screen's list, keeps
   * the stored shuffle and repeat modes, is synced to the service, shown and given fresh icons.
   * NOT_LOADED falls back to expandPlaylist, and an expansion error only removes the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev547329.app554478.Audio104989.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the list is replaced: true when the service has no list or holds the old
        // one, so the service is then pointed at the new list whatever syncServicePlaylist did.
        boolean reset = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio104989_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshList();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Writes the loaded copy back to the file; the EXPANDED branch below has no such call,
          // because expandPlaylist already sends SAVE_AFTER_EXPANDING.
          savePlaylist();

          if (reset) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          
          updateSeekBar();

          // A paused service on this list makes the time blink, as after binding.
          if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }          

        }
      }
      else if ("com.mivorio.dev547329.app554478.Audio104989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.mivorio.dev547329.app554478.Audio104989.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean reset = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio104989_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshList();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (reset) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

        }

        hideRefreshItem();
      }
      else if ("com.mivorio.dev547329.app554478.Audio104989.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev547329.app554478.Audio104989.PlaylistManager.broadcast.ERROR".equals(action)) {
        String code = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS");
        if (code != null) {
          // valueOf throws IllegalArgumentException for a status name outside PlaylistStatus.
          PlaylistStatus status = PlaylistStatus.valueOf(code);
          if (status == PlaylistStatus.ERROR_EXPANDING) {
            hideRefreshItem();
          }
          else if (status == PlaylistStatus.ERROR_SAVING) {
          }
          else if (status == PlaylistStatus.ERROR_LOADING) {
          }
        }
      }
    }
  }

  /**
   * Mirrors player broadcasts onto the controls. Every broadcast is ignored unless the service
   * holds this screen's list, so playback of another list does not move these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlaylistPlaying()) {
        return;
      }

      if ("com.mivorio.dev547329.app554478.broadcast.STATE_CHANGED".equals(action)) {
        String stateCode = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.STATE");
        intent.getIntExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
        // Preparing resets the time to 0:00 and shows pause; Playing restarts the seek bar
        // updates; Paused shows play and blinks the time; Stopped resets the bar and blanks a real
        // title. Each state change also repaints the list.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);
        switch(state) {
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);

            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(TextView.VISIBLE);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");

            break;
          case Playing:

            updateSeekBar();

            updatePlayPauseButtons(true);

            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(TextView.VISIBLE);
            }

            break;
          case Paused:
            updatePlayPauseButtons(false);

            if (blinkTimer != null) {
              blinkTimer.start();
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

            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(TextView.VISIBLE);
            }

            // A title that is already the no_track placeholder is kept; any other title is
            // blanked.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }

            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev547329.app554478.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev547329.app554478.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
      }
      else if ("com.mivorio.dev547329.app554478.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. While the service is stopped, a real title already shown
        // gives way to an empty one, matching the Stopped case above.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null) {
          AudioService.PlaybackState state = audioService.getPlaybackState();
          if (state == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
        }
        setTitleText(text);
      }
      else if ("com.mivorio.dev547329.app554478.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev547329.app554478.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing message leaves the title as it is.
        String message = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.ERROR_MESSAGE");
        if (message != null) {
          setTitleText(message);
        }
      }
    }
  }

}
