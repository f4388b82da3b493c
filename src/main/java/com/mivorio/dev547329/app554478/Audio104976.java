/*
 * Screen that lists a fixed set of audio tracks and drives playback through a bound AudioService.
 * The list is either built from resource arrays or loaded, expanded and saved by
 * Audio104976_PlaylistManager, whose results arrive as broadcasts and are handed over through its
 * static current playlist. onStart binds the service and registers three receivers, and onStop
 * saves the list, unbinds and unregisters them, so service and broadcast state are live only
 * between the two. Row context menus set a track as ringtone, notification or alarm after a
 * permission round trip held in m_trackRequestCode and m_trackRequestExtra, share it, manage its
 * cached download, or show a track-info dialog filled by background loaders.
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
 * The activity is its own click, row-click and row-context-menu listener: PlaylistAdapter calls
 * onItemClick and onCreateItemContextMenu with row positions, and the same positions come back as
 * menu item ids in onContextItemSelected.
 */
public class Audio104976 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultsEnabled = true;

	/**
	 * Last text put in the title view; it is saved in onSaveInstanceState and compared with the
	 * no_track string when playback stops, so it must be set through setStatusText.
	 */
	private String statusText;
	/**
	 * True when the track-type and track-file resource arrays line up; then the list goes through
	 * the playlist manager, is saved in onStop and is reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh action in the options menu; it is set together with playlistExpandable and
	 * carried across recreation in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh spinner is asked for before the menu exists; onCreateOptionsMenu starts
	 * the spinner once refreshItem is known.
	 */
	private boolean startProgress;
	/**
	 * Accent color passed to AppInfo.getAppName for share text; -1 means not read yet, and
	 * onCreate fills it.
	 */
	int themeColor = -1;

	/**
	 * True only on a fresh start with no saved state; refreshList or onServiceConnected, whichever
	 * first sees both the list and the service, may auto-play track 0 and then clears it.
	 */
	private boolean pendingRefresh;
	private boolean retaining;

	// Set in onCreate()
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Set when menu is inflated
	private MenuItem refreshItem;

	/**
	 * List shown by the adapter; broadcast results replace it, and onServiceConnected swaps in the
	 * service's own object when both are the same list.
	 */
	private Playlist playlist;
	/**
	 * Bound player service, set in playerConnection and cleared in onDestroy; it is null-checked
	 * before use because it stays null until binding completes.
	 */
	private AudioService audioService;
	/**
	 * Receivers created and registered in onStart and unregistered and nulled in onStop, so each
	 * is registered at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Flags controlling which row-menu entries appear; onContextItemSelected checks the same flag
	 * again before acting, and showShareMenu governs the toolbar share action.
	 */
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = true;
	private boolean showShareMenu = true;

	/**
	 * Background pass that reconciles the cache service's per-uri records with files on disk and
	 * with the service's playback state for this list. It returns whether any record changed, so
	 * onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio104976 activity;
		@Override protected Object doInBackground(Object[] params)
		{
			boolean didSomething = false;
			if ((activity.playlist != null) && (activity.audioCache != null))
			{
				// When cleanup is false, every downloaded entry is marked not downloaded; when it
				// is true, only entries whose cached file is missing are. autoDl decides whether
				// queued entries start downloading.
				boolean cleanup = CachePrefs.isAutoCacheEnabled();
				boolean autoDl = CachePrefs.isAutoDeleteEnabled();
				if (activity.audioService != null)
				{
					// The service's current item is used only when the service plays this same
					// list; otherwise AudioItem.empty() is compared instead.
					final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size();
					// The loop checks isCancelled on each row, so the cancel(true) in onStop ends
					// the pass early.
					for (int i = 0; (i < size) && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameItem(currentItem);
							if (activity.audioCache.hasItem(uri))
							{
								final CacheItem cacheItem = activity.audioCache.getItem(uri);
								if (cacheItem.isDownloaded)
								{
									boolean delete = !cleanup;
									if (!delete)
									{
										if (!activity.hasCachedFile(uri))
											delete = true;
									}
									if (delete)
									{
										didSomething = true;
										activity.audioCache.setDownloaded(uri, false);
									}
								}
								CacheItem.CacheState prevState = cacheItem.state;
								// QUEUED entries are downloaded when autoDl is set, skipping items
								// that are not cacheable and live streams; the download call
								// passes false for both flags.
								if (autoDl && (prevState == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCache.download(item.uri, false, false);
								}
								else if (((prevState == CacheItem.CacheState.PLAYING) || (prevState == CacheItem.CacheState.STREAMING)) && (!isCurrentPlaylist || !isCurrentItem))
								{
									// A row still marked PLAYING or STREAMING that is no longer
									// the service's current item in this list is set to STOPPED,
									// clearing states left over from earlier playback.
									didSomething = true;
									activity.audioCache.setStatus(uri, CacheItem.CacheState.STOPPED);
								}
							}
							// The current row becomes STREAMING or PLAYING while the service plays
							// and PAUSED while it is paused; in any other state newState is null
							// and the record is left as it is.
							if (isCurrentPlaylist && isCurrentItem)
							{
								CacheItem.CacheState newState = activity.audioService.isPlaying() ?
									(activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING) :
									(activity.audioService.isPaused() ? CacheItem.CacheState.PAUSED : null);
								if (newState != null)
								{
									didSomething = true;
									activity.audioCache.setStatus(uri, newState);
								}
							}
						}
					}
				}
				else
				{
					// With no service bound, play states are not touched; only the downloaded flag
					// is reconciled, using the same rule as above.
					final int size = activity.playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							if (activity.audioCache.hasItem(uri) && activity.audioCache.getItem(uri).isDownloaded && !(cleanup && activity.hasCachedFile(uri)))
							{
								activity.audioCache.setDownloaded(uri, false);
								didSomething = true;
							}
						}
					}
				}
			}
			// The result is boxed because the raw AsyncTask passes results as Object.
			return new Boolean(didSomething);
		}

		@Override protected void onCancelled()
		{
		}

		@Override protected void onPostExecute(Object result)
		{
			boolean didSomething = ((Boolean) result).booleanValue();
			// Skipped after cancellation or when nothing changed, so an idle pass does not redraw
			// the list.
			if (!isCancelled() && didSomething && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private CacheSyncTask cacheSyncTask;
	/**
	 * Found again by updateSeekBar and nulled in onStop; progressUpdater stops rescheduling itself
	 * once it is null.
	 */
	private SeekBar seekBar;
	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, followed by the uri for
	 * shareable links, and wraps a non-empty result in listening_to. Example: title "Song", album "Live",
	 * year "1999" and no artist give "Song (Live, 1999)". An item with no title uses its uri
	 * alone, whether or not it is a shareable link. A null item gives an empty status.
	 */
	private String getShareText(AudioItem item)
	{
		String status = "";
		if (item != null)
		{
			String text = item.title;
			if ((text == null) || (text.length() == 0))
			{
				final String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
					status = item.uri;
			}
			else
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
						{
							text += ", ";
							text += artist;
						}
						if (hasYear)
						{
							text += ", ";
							text += year;
						}
					}
					else
					{
						if (hasArtist)
						{
							text += artist;
							if (hasYear)
							{
								text += ", ";
								text += year;
							}
						}
						else
						{
							if (hasYear)
								text += year;
						}
					}
					text += ")";
				}
				if (item.hasWebLink())
					status = ((text.length() > 0) ? text + " " : text) + item.uri;
				else
					status = text;
			}
		}
		return (status.length() > 0) ? getString(R.string.listening_to, status) : status;
	}

	/**
	 * Records the action and row in m_trackRequestCode and m_trackRequestExtra, then either asks
	 * for storage write permission, with an explanation dialog first when the platform says one is
	 * due, or sets the sound at once if permission is already held. The request code doubles as
	 * the permission request code, so onRequestPermissionsResult can tell which sound type was
	 * asked for.
	 */
	private void checkStoragePermission(int requestCode, int extra)
	{
		m_trackRequestCode = requestCode;
		m_trackRequestExtra = extra;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user; the permission is requested again if the user agrees.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// showPermissionDialog wires the Cancel button to this same listener,
							// so a Cancel tap arrives here and drops the pending action.
							case  DialogInterface.BUTTON_NEGATIVE:
								m_trackRequestCode = REQUEST_NONE;
								m_trackRequestExtra = EXTRA_NONE;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// The answer arrives in onRequestPermissionsResult under this
								// code, which reads the row back from m_trackRequestExtra.
								ActivityCompat.requestPermissions(Audio104976.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, m_trackRequestCode);
								break;

							case DialogInterface.BUTTON_NEUTRAL:
							default:
								m_trackRequestCode = REQUEST_NONE;
								m_trackRequestExtra = EXTRA_NONE;
								break;
						}
					}
				},
					new DialogInterface.OnCancelListener()
					{
						@Override public void onCancel(DialogInterface dialog)
						{
							// Back or a tap outside the dialog also drops the pending action.
							m_trackRequestCode = REQUEST_NONE;
							m_trackRequestExtra = EXTRA_NONE;
						}
					}
				);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				// Example: alarm for row 4 with permission held gives setRingtone(4, TYPE_ALARM).
				// An unknown code sets nothing but still clears the pending fields below.
				case REQUEST_SET_AS_RINGTONE:
					setRingtone(extra, ELITE_RINGTONE_TYPE_RINGTONE);
					break;
				case REQUEST_SET_AS_NOTIFICATION:
					setRingtone(extra, ELITE_RINGTONE_TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_AS_ALARM:
					setRingtone(extra, ELITE_RINGTONE_TYPE_ALARM);
					break;
			}
			m_trackRequestCode = REQUEST_NONE;
			m_trackRequestExtra = EXTRA_NONE;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON list. It answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the latter falls back
	 * to expandPlaylist. onCreate passes 0 while track info is showing or pending and DAY_MS
	 * otherwise; onRestart passes DAY_MS.
	 */
	private void loadPlaylist(long i_maxAgeMs)
	{
		final Intent loadIntent = new Intent("com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.action.LOAD", null, this, Audio104976_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "Audio104976_playlist.json");
		loadIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.MAX_AGE_MILLISECS", i_maxAgeMs);
		startService(loadIntent);
	}

	/**
	 * Fills the trackInfo fields that onPrepareDialog displays and onSaveInstanceState keeps. With
	 * a real result, the song title is appended after a blank line: item "Radio" and song "Tune"
	 * give "Radio", two line separators, then "Tune". The shoutcast section lists online state,
	 * listeners, peak, maximum and bitrate. Artist, album and year stay empty on both paths.
	 */
	private void setTrackInfo(final AudioItem item, final ItemResult result)
	{
		String title = "", artist = "", album = "", year = "", shoutcast = "", description = "";
		// The empty result is compared by reference, so only the instance returned by
		// ItemResult.none() takes the else branch.
		if ((result != null) && (result != ItemResult.none()))
		{
			final String newline = System.getProperty("line.separator");
			title = result.getSongTitle();
			// An empty song title leaves the item title alone, without trailing blank lines.
			if (title.length() > 0)
				title = item.title + newline + newline + title;
			else
				title = item.title;
			String status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast = status + newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
				getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
				getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
				getString(R.string.metadata_bitrate, result.bitrate);

			artist = "";
			album = "";
			year = "";
			description = item.description;
		}
		else
		{
			title = item.title;
			description = item.description;
		}

		trackInfoTitle = title;
		trackInfoArtist = artist;
		trackInfoAlbum = album;
		trackInfoYear = year;
		trackInfoShoutcast = shoutcast;
		trackInfoDescription = description;
	} // setTrackInfo()


	/**
	 * Called from the live-stream helper when a stream's status was read. The loader and pending item are
	 * cleared first, so onSaveInstanceState does not save a finished lookup and onDestroy has
	 * nothing to cancel. The dialog work is posted to the handler created with the activity, so it
	 * runs on that thread.
	 */
	void showTrackInfo(final AudioItem item, final ItemResult result)
	{
		infoLoader = null;
		this.pendingItem = null;
		if (handler != null)
		{
			final Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed rather than dismissed, so onCreateDialog
					// builds a new one the next time it is shown.
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfo(item, result);
					// New info opens scrolled to the top; onPrepareDialog scrolls the description
					// to this value.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUri(item.uri);
				}
			};
			handler.post(r);
		}
	}

	/**
	 * Tints the shuffle button with activeColor in SHUFFLE mode and with inactiveColor otherwise;
	 * the SHUFFLE case keeps whatever icon is already set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode i_mode)
	{
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			switch (i_mode)
			{
				case SHUFFLE:
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	/**
	 * Applies the mode to this activity's list and to the service's list, reshuffling on SHUFFLE.
	 * It then updates the button and stores the mode name under PLAYLIST_MODE, which
	 * getShuffleMode reads back. A toast appears only for non-empty text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode i_mode, String i_toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = i_mode;
			if (i_mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		final Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = i_mode;
			if (i_mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					// The service's list is reshuffled only when it is not this list's own
					// object, so a shared list is not shuffled a second time.
					if (!audioServicePlaylist.isSameInstance(playlist))
						audioServicePlaylist.shuffle();
				}
				else
					audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(i_mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, i_mode.name());
				editor.commit();
			}
		}
		if ((i_toast != null) && (i_toast.length() > 0))
			showToast(i_toast);
	}


	/**
	 * Shows the repeat-one icon only for ONE_TRACK. ONE_TRACK and ALL_TRACKS get activeColor; OFF
	 * and any other value get inactiveColor.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode i_mode)
	{
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			switch (i_mode)
			{
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	/**
	 * Works like setShuffleMode but for repeat: the service gets setRepeatMode, the activity
	 * list's field is set directly, and the name is stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode i_mode, String i_toast)
	{
		if (audioService != null)
			audioService.setRepeatMode(i_mode);
		if (playlist != null)
			playlist.repeatMode = i_mode;
		updateRepeatIndicator(i_mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, i_mode.name());
				editor.commit();
			}
		}
		if ((i_toast != null) && (i_toast.length() > 0))
			showToast(i_toast);
	}

	/**
	 * Both buttons share okCallback, which tells them apart by its which argument; cancelCallback
	 * runs only when the dialog is cancelled without a button.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okCallback, DialogInterface.OnCancelListener cancelCallback)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okCallback)
			.setNegativeButton(android.R.string.cancel, okCallback)
			.setOnCancelListener(cancelCallback)
			.create()
			.show();
	}

	/**
	 * At most one of play and pause is visible. Pause shows only when playing is true and the
	 * service plays this list; play shows otherwise. Both buttons are looked up once and cached in
	 * fields.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False for null and for the uri held in lastBadUri, so onPrepareDialog skips the HTTP fetch
	 * for a stream that already failed and posts the show-info task instead.
	 */
	private boolean isNewUri(String uri)
	{
		return (uri != null) && !uri.equals(lastBadUri);
	}

	/**
	 * Like checkStoragePermission, stores the pending action first. OK opens the system
	 * write-settings screen for this package, and its return lands in onActivityResult under
	 * REQUEST_WRITE_SYSTEM_SETTINGS, which continues to the storage check.
	 */
	private void requestWriteSettings(int requestCode, int extra)
	{
		m_trackRequestCode = requestCode;
		m_trackRequestExtra = extra;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case  DialogInterface.BUTTON_NEGATIVE:
						m_trackRequestCode = REQUEST_NONE;
						m_trackRequestExtra = EXTRA_NONE;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev547329.app554478"));
						startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEUTRAL:
					default:
						m_trackRequestCode = REQUEST_NONE;
						m_trackRequestExtra = EXTRA_NONE;
						break;
				}
			}
		},
			new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel(DialogInterface dialog)
				{
					m_trackRequestCode = REQUEST_NONE;
					m_trackRequestExtra = EXTRA_NONE;
				}
			}
		);
	}

	/**
	 * Hands a freshly loaded list to the service while keeping the service's position in it. The
	 * receivers call this after assigning playlist, so the activity list and newPlaylist are the
	 * same object here. If the service plays a list that isSameAs neither, the method returns
	 * without touching the service.
	 */
	private void syncPlaylist(final Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.initialize();
				if (!audioServicePlaylist.matches(playlist))
				{
					// The service is playing another list; leave it alone.
					if (!audioServicePlaylist.isSameAs(newPlaylist))
						return;
					int index = audioServicePlaylist.getCurrentIndex();
					// Example: a service list at index 3 that still holds its current item gives
					// index 3. If index 3 now holds another item and the current item's uri sits
					// at 5 in the new list, the index becomes 5. If nothing matches, it is -1.
					if ((index == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOf(item.uri);
						}
						else
							index = -1;
					}
					// setCurrentIndex runs only when isValidIndex accepts the index, so an
					// unmatched item leaves the new list's index as it was loaded.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied whenever the service has a list, including when the
				// lists already match.
				newPlaylist.state = audioService.getPlaybackState();
			}
			// Also reached when the service has no list yet; it then receives newPlaylist and
			// starts from position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}


//////////////////////////////////////////////////////////////////////////////////////////////////
// Private utility methods
//

	private void showToast(String i_message)
	{
		// One Toast is created lazily and reused; each call sets its text and shows it again. Null
		// or empty messages are ignored.
		if ((i_message != null) && (i_message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(Audio104976.this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(i_message);
				toast.show();
			}
		}
	}


	/**
	 * Sentinel passed to applyControlColors and onToolbarSwatchReady meaning "use the theme's
	 * colors".
	 */
	private final static int COLOR_NOT_SET = -1;
	/**
	 * Starting tint colors, overwritten by applyControlColors at the end of onCreate and again
	 * when the toolbar swatch arrives.
	 */
	private int activeColor = -536870913, inactiveColor = -536870913;

	/**
	 * Takes activeColor from the given toolbar text color, or from the toolbar theme's primary
	 * text color when COLOR_NOT_SET is passed; with no toolbar theme, activeColor keeps its
	 * previous value. inactiveColor is the theme's secondary text color derived from activeColor,
	 * or activeColor itself when there is no theme.
	 */
	private void applyControlColors(int toolbarText)
	{
		if (toolbarText == COLOR_NOT_SET)
		{
			final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if  (theme != 0)
			{
				toolbarText = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
				activeColor = toolbarText;
			}
		}
		else
			activeColor = toolbarText;
		inactiveColor = activeColor;
		final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if  (theme != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		// The playback buttons, title and times get activeColor. Shuffle and repeat are reset to
		// inactiveColor, so their mode colors return only when updateShuffleIndicator and
		// updateRepeatIndicator run again.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * Checks in order: external storage mounted, a list present, a valid row, not a live stream,
	 * and telephony unless the type is notification or alarm. Each failure shows a long toast.
	 * Success starts SetRingtoneService with the item, the list's folder and the RingtoneManager
	 * type.
	 */
	private void setRingtone(int i_pos, int i_ringtoneType)
	{
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(i_pos))
					item = playlist.getItem(i_pos);
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (hasTelephony() || (i_ringtoneType != ELITE_RINGTONE_TYPE_RINGTONE))
						{
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_TYPE", i_ringtoneType);
							startService(intent);
						}
						else
							Toast.makeText(Audio104976.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(Audio104976.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(i_ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(Audio104976.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

			}
			else
				Toast.makeText(Audio104976.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(Audio104976.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(i_ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the view up once and caches it; setCurrentTime follows the same pattern.
	 */
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Moves the list to the row. Then, when the adapter has an item there and the service is
	 * known, it hands the list to the service and sends a play intent carrying TRACK_INDEX.
	 * Without a service, only the list index changes. recyclerView must already be set by
	 * onCreate.
	 */
	private void playTrack(int i_pos)
	{
		if (playlist != null)
			playlist.setCurrentIndex(i_pos);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(i_pos) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			// Start position 0 and no restored position make the track play from its beginning.
			audioService.setRestorePosition(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio104976.this,  audioService.getClass());
			playIntent.putExtra("com.mivorio.dev547329.app554478.extra.TRACK_INDEX", i_pos);
			startService(playIntent);
			// Clearing titleView makes updateSeekBar, whether called on connect or below, pull the
			// service's now-playing text into the title.
			titleView = null;
			// While unbound, binds with the same intent. bindPending stops onStart from binding a
			// second time, and onServiceConnected then refreshes the seek bar.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types used here to their names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int i_ringtoneType)
	{
		int resId;
		switch (i_ringtoneType)
		{
			case ELITE_RINGTONE_TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case ELITE_RINGTONE_TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case ELITE_RINGTONE_TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + i_ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Stores the text in statusText before updating the view, so it is saved and compared even
	 * while the title view is missing.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Has the playlist manager rebuild the list from the track resource arrays. An empty expander
	 * carrying the stored shuffle and repeat modes is published through the static
	 * setCurrentPlaylist before the EXPAND intent is sent. The refresh spinner runs until a
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist()
	{
		// Start PlaylistManagerService to expand the playlist
		final Intent expandIntent = new Intent("com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio104976_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio104976.this);
		expander.internalKey = "Audio104976/playlist_554478_547329_104976";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.parentClass = Audio104976.this.getClass().getName();
		Audio104976_PlaylistManager.setCurrentPlaylist(expander.create());

		expandIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILES_RES_ID", R.array.Audio104976_track_files);
		expandIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio104976_track_titles);
		expandIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio104976_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio104976_track_types);
		expandIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "Audio104976_playlist.json");
		expandIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current list, then scrolls
	 * to the row saveListState stored as listIndex (0 if none). Returns at once if onCreate has
	 * not yet set recyclerView.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			final PlaylistAdapter adapter = new PlaylistAdapter(this, Audio104976.this, Audio104976.this, playlist, R.layout.audio_list_row_audio104976);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// getPreferences is this activity's own file, separate from the PREFERENCES_FILE store
		// used for the modes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		if (pendingRefresh && (playlist != null) && (audioService != null))
		{
			boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
				playTrack(0);
			// Cleared whether or not a track starts, so the fresh-start auto-play is tried at most
			// once.
			pendingRefresh = false;
		}
	}

	/**
	 * Keys for the shuffle and repeat mode names in the PREFERENCES_FILE store.
	 */
	final static String PLAYLIST_MODE = "PLAYLIST_MODE";
	final static String REPEAT_MODE = "REPEAT_MODE";
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat name, defaulting to OFF. valueOf never returns null, so the
	 * fallbacks below run only when getSharedPreferences gives null; a stored name that RepeatMode
	 * does not know makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else
			{
				if (audioService != null)
					repeatMode = audioService.getRepeatMode();
				else
					repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else
			{
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row (0 when there is none) for refreshList, plus the list's
	 * state name and current index. Runs from onPause and before a refresh, and does nothing
	 * before the layout manager exists.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the bound service's list isSameAs this list; this gates AudioServiceReceiver, the
	 * prev and next routing and the seek bar.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 system settings need no runtime grant, so the result is true; from API 23 on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Counts as telephony unless the phone type is PHONE_TYPE_NONE; a missing TelephonyManager
	 * also counts as telephony.
	 */
	private boolean hasTelephony()
	{
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Shows the spinner in the refresh action when it exists. Otherwise it sets startProgress so
	 * onCreateOptionsMenu starts it later, and that flag survives recreation through the saved
	 * state.
	 */
	private void startRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgress = false;
		}
		else
			startProgress = true;
	}

	/**
	 * Removes the spinner and clears any deferred request for one.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);
		startProgress = false;
	}

	/**
	 * Re-finds the seek bar and enables it only when the service plays this list. With a loaded
	 * track it sets max to the duration and fills progress and both time labels, showing "0:00"
	 * where the service reports -1. While playing, it starts the one-second progressUpdater. The
	 * seek listener is set again on each call.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());
					// Fills the title only when titleView was cleared, as playTrack and onStop do.
					if (titleView == null)
						setStatusText(audioService.getNowPlayingText());
					int progress = audioService.getPosition();
					String timeString;
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						timeString = TimeFormat.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					progress = audioService.getDuration();
					timeString = (progress != -1) ? TimeFormat.format(progress) : "0:00";
					setTotalTime(timeString);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, MILLISECS_PER_SECOND);
				}
				else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only within this list's track; the
						// current-time label follows the thumb either way.
						if (fromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * The list travels through the manager's static setCurrentPlaylist; only the file name goes in
	 * the SAVE intent.
	 */
	private void savePlaylist()
	{
		// Start PlaylistManagerService
		final Intent saveIntent = new Intent("com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.action.SAVE", null, this, Audio104976_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "Audio104976_playlist.json");
		Audio104976_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	} // savePlaylist()

	/**
	 * Delay between progressUpdater reposts.
	 */
	private final static long MILLISECS_PER_SECOND = 1000L;

	// Toggles the visibility of the current time view on each tick.
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// Flipping after each tick alternates the label between visible and invisible.
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reposts itself every second while the service plays; the loop ends when playback stops or
	 * when onStop nulls seekBar. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(Audio104976.this.progressUpdater, MILLISECS_PER_SECOND);
				}
			}
		}
	};

	/**
	 * Halts the blinker and leaves the current time visible; used for the playing, preparing and
	 * stopped states.
	 */
	private void blinkerStart()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	} // blinkerStart()

	/**
	 * Starts the blinker; used when the service is paused, so the current time flashes.
	 */
	private void blinkerStop()
	{
		if (blinker != null)
			blinker.start();
	} // blinkerStop()

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	} // resetProgress()

	/**
	 * True only with a cache service bound and a non-empty uri whose cache path exists as a file.
	 */
	private boolean hasCachedFile(String uri)
	{
		return (audioCache != null) && (uri != null) && (uri.length() > 0) && new File(audioCache.getPath(uri)).exists();
	} // hasCachedFile()

	/** Updates the shuffle and repeat indicators. */
	private void refreshStateViews()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	} // refreshStateViews()

	@Override
	public void onItemClick(int i_position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (i_position < 0)
			return;
		playTrack(i_position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	} // onItemClick()

	/**
	 * Each added entry uses its context group as the action and the row position as its item id;
	 * onContextItemSelected reads both back. Track info is offered only when the row has an item,
	 * and the ringtone entry only on devices with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CONTEXT_GROUP_TRACK_INFO, position, NO_ORDER, R.string.audio_context_menu_track_info);
			}
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			if (showRingtone && hasTelephony())
				contextMenu.add(CONTEXT_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (showNotification)
				contextMenu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (showAlarm)
				contextMenu.add(CONTEXT_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (showShare)
				contextMenu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The types are RingtoneManager's own constants, so they go straight into the RINGTONE_TYPE
	 * extra of SetRingtoneService.
	 */
	private static final int ELITE_RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	private static final int ELITE_RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	private static final int ELITE_RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

	/**
	 * Group ids for the row menu. They share one switch in onContextItemSelected with the
	 * CACHE_MENU ids 11 to 19, so all of them must stay distinct.
	 */
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int NO_ORDER = Menu.NONE;
	private Toast toast = null;
	final private static String PREFERENCES_FILE = "com.mivorio.dev547329.app554478.AudioActivity";
	/**
	 * The set-as codes double as the permission request codes given to requestPermissions.
	 * REQUEST_NONE and EXTRA_NONE (-1) mark no pending action; row 0 is a valid extra, which is
	 * why -1 is used.
	 */
	final static int REQUEST_NONE = -1;
	final static int REQUEST_SET_AS_RINGTONE = 1;
	final static int REQUEST_SET_AS_NOTIFICATION  = 2;
	final static int REQUEST_SET_AS_ALARM  = 3;
	private final static int REQUEST_WRITE_SYSTEM_SETTINGS = 50;
	private final static int EXTRA_NONE = -1;
	/**
	 * Pending action and row carried through the explanation dialog, the settings screen and the
	 * permission request; each path resets both to -1 when it ends.
	 */
	private int m_trackRequestCode = REQUEST_NONE;
	private int m_trackRequestExtra = EXTRA_NONE;

	/**
	 * On return from the write-settings screen: if the permission is now held and an action is
	 * still pending, continues to the storage check; otherwise drops the action. Example: alarm
	 * for row 4, then granted, leads to checkStoragePermission(REQUEST_SET_AS_ALARM, 4).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SYSTEM_SETTINGS:
				if (canWriteSettings())
				{
					if ((m_trackRequestCode != REQUEST_NONE) && (m_trackRequestExtra != EXTRA_NONE))
						checkStoragePermission(m_trackRequestCode, m_trackRequestExtra);
				}
				else
				{
					m_trackRequestCode = REQUEST_NONE;
					m_trackRequestExtra = EXTRA_NONE;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	} // onActivityResult()

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Called when a button (including ImageButton) is clicked.
	 *
	 * Handles click events for the music control buttons.
	 *
	 * @param button
	 *        Button/ImageButton clicked.
	 */
	@Override
	public void onClick(View button)
	{
		if (button == null)
			return;
		final int id = button.getId();
		// Play hands this list to the service and starts it at the list's current index (0 with no
		// list), with player type 0.
		if (id == R.id.play)
		{
			// play
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio104976.this,  audioService.getClass());
				final int currentPos = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.mivorio.dev547329.app554478.extra.TRACK_INDEX", currentPos);
				playIntent.putExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			// pause
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio104976.this,  audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			// Stop button clicked
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio104976.this,  audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Prev button clicked

			// If audio service not playing or not playing this playlist, advance within playlist.
			// Otherwise send to audio service.
			if (isPlayingThisPlaylist())
			{
				Intent previousIntent = new Intent(audioService.getPreviousAction(), null, Audio104976.this,  audioService.getClass());
				startService(previousIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			// Next button clicked

			// If audio service not playing or not playing this playlist, advance within playlist.
			// Otherwise send to audio service.
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio104976.this,  audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode rather than the
			// list's field.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			final Playlist.RepeatMode currentMode = getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
			switch (currentMode)
			{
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
	} // onClick()

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateItemContextMenu; -1 means no row, and
		// such items go to the superclass.
		final int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);
		final int group = item.getGroupId();
		switch (group)
		{
			case CONTEXT_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// onPrepareDialog reads pendingItem to start the info loader for this row,
						// so it must be set before showDialog.
						pendingItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;

			case CONTEXT_GROUP_ALARM_SOUND:
				if (showAlarm)
				{
					// System write-settings comes first; requestWriteSettings resumes into
					// checkStoragePermission through onActivityResult. The notification and
					// ringtone entries below follow the same flow.
					if (!canWriteSettings())
						requestWriteSettings(REQUEST_SET_AS_ALARM, index);
					else
						checkStoragePermission(REQUEST_SET_AS_ALARM, index);
				}
				break;

			case CONTEXT_GROUP_NOTIFICATION_SOUND:
				if (showNotification)
				{
					if (!canWriteSettings())
						requestWriteSettings(REQUEST_SET_AS_NOTIFICATION, index);
					else
						checkStoragePermission(REQUEST_SET_AS_NOTIFICATION, index);
				}
				break;

			case CONTEXT_GROUP_RINGTONE:
				if (showRingtone)
				{
					if (!canWriteSettings())
						requestWriteSettings(REQUEST_SET_AS_RINGTONE, index);
					else
						checkStoragePermission(REQUEST_SET_AS_RINGTONE, index);
				}
				break;

			case CONTEXT_GROUP_SHARE:
				if (showShare)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String text = getShareText(audioItem);
							// An item with neither title nor uri gives empty text, which is
							// replaced by a message naming the app.
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;

			// Downloads with autoplay through the bound cache service, or through a DOWNLOAD
			// intent to AudioCacheService when none is bound; items that are not cacheable and
			// live streams are skipped. CACHE_MENU_DOWNLOAD below does the same without autoplay.
			case CACHE_MENU_AUTODOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (audioCache != null)
							audioCache.download(audioItem.uri, false, true);
						else
						{
							final Intent cacheIntent = new Intent("com.mivorio.dev547329.app554478.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			case CACHE_MENU_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (audioCache != null)
							audioCache.download(audioItem.uri, false, false);
						else
						{
							final Intent cacheIntent = new Intent("com.mivorio.dev547329.app554478.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; there is no intent fallback here.
			case CACHE_MENU_CANCEL:
				if ((playlist != null) && (audioCache != null))
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						audioCache.cancelDownload(audioItem.uri);
				}
				break;

			// Play now and resume both start the row through playTrack.
			case CACHE_MENU_PLAY_NOW:
			case CACHE_MENU_RESUME:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only on the track the service is currently playing from this
			// list.
			case CACHE_MENU_PAUSE:
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index))
				{
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio104976.this,  audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case CACHE_MENU_STOP:
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index))
				{
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio104976.this,  audioService.getClass());
					startService(stopIntent);
				}
				break;

			// Restarts the row from zero. On the current track of this list it seeks the player to
			// 0 and clears the cached progress; on another row it only clears the cached progress.
			// The list is redrawn when either happened.
			case CACHE_MENU_PLAY:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean didSomething = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index))
					{
						audioService.startPosition = 0;
						audioService.setRestorePosition(false);
						audioService.seekTo(0);
						if (audioCache != null)
							audioCache.setProgress(playlist.getCacheKey(index), 0);
						didSomething = true;
					}
					else if (audioCache != null)
					{
						audioCache.setProgress(playlist.getCacheKey(index), 0);
						didSomething = true;
					}
					if (didSomething)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			// Deletes the row's cached file through the bound cache service, or through a DELETE
			// intent to AudioCacheService when none is bound.
			case CACHE_MENU_DELETE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCache != null)
							audioCache.deleteItem(audioItem.uri);
						else
						{
							final Intent cacheIntent = new Intent("com.mivorio.dev547329.app554478.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	} // onContextItemSelected()

	/**
	 * Called when the activity is starting.  This is where most initialization
	 * should go: inflating the activity's UI and using {@link #findViewById}
	 * to programmatically interact with widgets in the UI.
	 *
	 * @param savedInstanceState
	 *        If the activity is being re-initialized after
	 *        previously being shut down then this Bundle contains the data it most
	 *        recently supplied in {@link #onSaveInstanceState}.  <b><i>Note: Otherwise it is null.</i></b>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio104976_activity_title);

		// Inflates the music controls into the stub. NO_ID leaves the inflated root with the id
		// from its own layout, and a failed inflate hides the stub.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null)
				musicControls.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// playTrack, onClick and the receivers dereference recyclerView without a null check, so
		// the layout must provide R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AppInfo.getAccentColor(this);

		boolean trackInfoPending = false;
		if (savedInstanceState != null)
		{
			// A pending item or a showing dialog marks track info as in progress, which later
			// makes onCreate pass 0 to loadPlaylist instead of DAY_MS.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start may auto-play track 0.
		pendingRefresh = (savedInstanceState == null);

		// While the manager is busy, its broadcast will deliver the list, so only the flags are
		// set and the spinner is shown if it is expanding. Otherwise an expandable list is loaded
		// through the manager, and a plain one is built synchronously from the resource arrays and
		// shown at once.
		boolean isLoading = Audio104976_PlaylistManager.isLoading(this);
		if (!isLoading)
		{
			// Not loading, just check if it's expandable and initialize the album  list
			playlistExpandable = Playlist.numberOfTracksMatchesNumberOfTypes(Audio104976.this, R.array.Audio104976_track_types, R.array.Audio104976_track_files);
			if (playlistExpandable)
			{
				// Start PlaylistManagerService
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DAY_MS : 0);
			}
			else
			{
				// Not expandable, make playlist and initialize list.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio104976.this);
				expander.internalKey = "Audio104976/playlist_554478_547329_104976";
				final Playlist.PlaylistExpander resourceExpander = expander.addTrackDetailsFromResources(Audio104976.this, R.array.Audio104976_track_files, R.array.Audio104976_track_titles, R.array.Audio104976_track_descriptions, R.array.Audio104976_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.parentClass = Audio104976.this.getClass().getName();
				playlist = resourceExpander.create();
				refreshList();
			}
		}
		else
		{
			// After recreation these flags come from the saved state instead.
			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.numberOfTracksMatchesNumberOfTypes(Audio104976.this, R.array.Audio104976_track_types, R.array.Audio104976_track_files);
			if (Audio104976_PlaylistManager.isExpanding(Audio104976.this))
				startRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The current rotation is stored in lastRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// Applies theme colors now; onToolbarSwatchReady repeats this with the swatch colors.
		applyControlColors(COLOR_NOT_SET);
	}  // onCreate()

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, computed in long.
	 */
	final static long DAY_MS = (long) 24 * (long) 60 * (long) 60 * (long) 1000;

	/**
	 * Group ids of the cache actions, handled in the same switch as the CONTEXT_GROUP ids.
	 */
	private final static int CACHE_MENU_AUTODOWNLOAD = 11;
	private final static int CACHE_MENU_DOWNLOAD = 12;
	private final static int CACHE_MENU_CANCEL = 13;
	private final static int CACHE_MENU_PLAY_NOW = 14;
	private final static int CACHE_MENU_RESUME = 15;
	private final static int CACHE_MENU_PAUSE = 16;
	private final static int CACHE_MENU_STOP = 17;
	private final static int CACHE_MENU_PLAY = 18;
	private final static int CACHE_MENU_DELETE = 19;

	/**
	 * Text for the track-info dialog, filled by setTrackInfo or the info callbacks and carried
	 * across recreation by onSaveInstanceState and onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog, saved from the view in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;

	// Set while the track info dialog is showing, cleared when dismissed
	boolean showingTrackInfo;

	/**
	 * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Creates a managed dialog.
	 *
	 * See onPrepareDialog() for showing-time initialization.
	 *
	 * @param id
	 *        Number used to identify which dialog to show.
	 *
	 * @return The instantiated dialog, or the superclass's dialog for unknown IDs.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// Track info dialog
			case DIALOG_TRACK_INFO:
				// Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate( R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// Clearing the flag makes onPrepareDialog and onSaveInstanceState stop
							// treating the dialog as open.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			// Progress while getting track info
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog pdlg = new ProgressDialog(this);
				pdlg.setMessage(getString(R.string.getting_track_info));
				pdlg.setIndeterminate(true);
				pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the spinner cancels a running loader and drops the pending
						// item so it is not saved; with no loader, the cancel only closes the
						// dialog.
						if (infoLoader != null)
						{
							infoLoader.cancel(true);
							infoLoader = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				dialog = pdlg;
			    break;

			default:
				dialog = super.onCreateDialog(id);
				break;

		}
		return dialog;
	} // onCreateDialog(int)


	View trackInfoView;

	/**
	 * Uri of a live stream whose info could not be read; it is kept across recreation, and
	 * isNewUri compares against it.
	 */
	volatile String lastBadUri;

	/**
	 * Item whose info is being loaded; it is saved in onSaveInstanceState so the progress dialog
	 * can start the load again after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, cancelled by the progress dialog's cancel and by onDestroy.
	 */
	InfoLoader infoLoader;

	/**
	 * Inflates the audio list options menu.
	 *
	 * @param menu
	 *        The options menu in which you place your items.
	 *
	 * @return True for the menu to be displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With showShareMenu set, the share item is shown as an action with the share icon;
		// otherwise it is removed.
		if (showShareMenu)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// The refresh action exists only for an expandable list; a spinner requested before the
		// menu existed is started now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgress)
				startRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	} // onCreateOptionsMenu(Menu)


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the content ad into the same layout used in onCreate.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Perform any final cleanup before an activity is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels any running info loader, then drops the pending item and the service reference.
		if (infoLoader != null)
		{
			infoLoader.cancel(true);
			infoLoader = null;
		}
		pendingItem = null;
		audioService = null;
	} // onDestroy()


	/**
	 * A hook for handling a menu item selection for an options menu.
	 *
	 * @param item
	 *        The menu item that was selected. This value cannot be null.
	 *
	 * @return True if the selection was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Playlist.RepeatMode repeatMode = null;
		switch (item.getItemId())
		{
			// goto_current_track only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The visible row is saved first, so refreshList scrolls back to it once the
				// expanded list arrives.
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_off:
				// Repeat entries act only with a list present; otherwise they fall through to the
				// superclass.
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio104976.this,  audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			// Shuffle entries do not mark the selection handled, so the superclass also receives
			// them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.share:
			{
				String text = "";
				// Prefers the service's now-playing text, unless it is the no_track text, plus the
				// current item's uri for web links. Otherwise it uses the share text of this
				// list's current item, and with nothing at all a message naming the app.
				if ((audioService != null) && audioService.isTrackLoaded())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasWebLink())
					{
						if (text.length() > 0)
							text = text + " ";
						text = text + currentItem.uri;
					}
				}
				else
				{
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
						text = getShareText(playlist.getCurrentItem());
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			}

		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				handled = true;
		}
		return handled;
	} // onOptionsItemSelected(MenuItem)


	/**
	 * Called as part of the activity lifecycle when an activity is about
	 * to go into the background.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Always persist the last position of the list and player's status.
		saveListState();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it when the instance is
		// retained across a configuration change.
		retaining = false;
	} // onPause()


	/**
	 * Update the contents of a managed dialog just before it is displayed.
	 *
	 * For the track info dialog, fills its views from the stored track info; for the
	 * progress dialog, starts loading the track info of the pending item.
	 *
	 * @param id
	 *        ID of dialog to initialize.
	 * @param dialog
	 *        Dialog to initialize.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Each section is hidden when its text is empty. setTrackInfo always leaves artist,
			// album and year empty, so those sections show only the tags the tags helper fills.
			if (showingTrackInfo && (trackInfoView != null))
			{
				View divider;
				// Title
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					// An empty or missing title shows the track_has_no_title text.
					String title = ((trackInfoTitle != null) &&  (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
					text.setText(title);
				}
				// Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				divider = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				// Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text is in place,
						// restoring trackInfoScrollY.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams are read over HTTP unless their uri already failed; other items
				// read tags from the asset or through RemoteCacheTask.
				if (item.type.isLiveStream())
				{
					final String uri = item.uri;
					if (isNewUri(uri))
					{
						pendingItem = item;
						final Audio104976StatusCallback listener = new Audio104976StatusCallback(this, item);
						final InfoLoader.Callback callback = new InfoLoader.Callback() {
							@Override
							public void onResult(final String html, final ItemResult result)
							{
								if (result != ItemResult.none())
								{
									listener.onTrackSelected(result);
									return;
								}
								// A page that could not be read (-1) or parsed (-3): the uri is
								// recorded, so the next request for the same uri skips the fetch,
								// and the progress dialog ends with a toast.
								listener.onError(uri, (html == null) ? -1 : -3);
								infoLoader = null;
								pendingItem = null;
								handler.post(new Audio104976ToastTask(Audio104976.this));
							}
						};
						final HttpInfoTask loader = new HttpInfoTask(callback);
						infoLoader  = loader;
						loader.execute(new String[]{ uri });
					}
					else
						handler.post(new Audio104976ShowInfoTask(this, item));
				}
				else
				{
					pendingItem = item;
					final TrackInfoListener listener = new Audio104976TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						final AssetInfoTask loader = new AssetInfoTask(listener);
						infoLoader = loader;
						String filename;
						try
						{
							filename = item.uri;
							// Asset names get the list's folder as a prefix when it is non-empty:
							// folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
							if ((folder != null) && !"".equals(folder))
								filename = folder + "/" + filename;

							AssetFileDescriptor fd = getAssets().openFd(filename);
							loader.execute(new AssetFileDescriptor[]{ fd });
						} catch (IOException e)
						{
							// If the asset cannot be opened, the dialog still opens with the
							// title and description. The helper is posted so it runs after this
							// prepare call returns.
							e.printStackTrace();
							infoLoader = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Audio104976ShowInfoTask(this, item));
							}
						}
					}
					else
					{
						// Items that are not assets go through RemoteCacheTask with the item uri.
						final RemoteCacheTask loader = new RemoteCacheTask(listener);
						infoLoader = loader;
						loader.execute(new String[]{ item.uri });
					}
				}
			}
			else
			{
				// With no pending item, for example after the info was already shown, the progress
				// dialog is removed rather than left up, with a toast.
				if (handler != null)
				{
					handler.post(new Audio104976ToastTask(this));
				}
			}
		}
	} // onPrepareDialog(int, Dialog)

	/**
	 * Prepare the options menu to be displayed: checks the current shuffle and repeat modes.
	 *
	 * @param menu
	 *        The activity's options menu.
	 *
	 * @return True to enable the menu for selection.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu subMenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			subMenu =  item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				// Unknown modes fall to the OFF entry.
				switch (repeatMode)
				{
					case OFF:
					default:
						repeatModeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(repeatModeId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	} // onPrepareOptionsMenu(Menu)


	/**
	 * Runs the pending sound action only when the first result is granted; empty results mean the
	 * request was cancelled. The pending fields are reset afterwards for every code, including
	 * codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_SET_AS_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(m_trackRequestExtra, ELITE_RINGTONE_TYPE_ALARM);
				break;
			}

			case REQUEST_SET_AS_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(m_trackRequestExtra, ELITE_RINGTONE_TYPE_NOTIFICATION);
				break;
			}

			case REQUEST_SET_AS_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(m_trackRequestExtra, ELITE_RINGTONE_TYPE_RINGTONE);
				break;
			}


			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}
		m_trackRequestCode = REQUEST_NONE;
		m_trackRequestExtra = EXTRA_NONE;
	} // onRequestPermissionsResult()

	/**
	 * Called after {@link #onStop} when the activity is being displayed to the user again.
	 * Reloads or re-expands an expandable playlist.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Applies to expandable lists only: an EXPANDED status re-expands from resources, SAVED
		// reloads the file with DAY_MS as the age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.reset();
			final PlaylistStatus status = Audio104976_PlaylistManager.readStatus(Audio104976.this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DAY_MS);
		}
	} // onRestart()

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	} // onRestoreInstanceState()

	@Override
	protected void onResume()
	{
		super.onResume();
	} // onResume()


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is retained across a configuration change; onPause clears it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	} // onRetainCustomNonConfigurationInstance()

	/**
	 * Saves the track info dialog state, the status text and the playlist flags.
	 *
	 * @param outState
	 *        Bundle in which the state of the activity is saved so that it
	 *        can be restored by onCreate(android.os.Bundle). <b><i>Note: This is
	 *        never null.</i></b>
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Written only when non-null, so getParcelable in onCreate returns null otherwise.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{

				final View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					// The scroll is read from the live view only while the dialog shows; otherwise
					// no value is written and onCreate falls back to 0.
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	} // onSaveInstanceState(Bundle)

	/**
	 * Binds to the audio service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is re-read on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds once: bindPending covers the gap until onServiceConnected sets serviceBound, and
		// onStop clears both when it unbinds.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent startIntent = new Intent("com.mivorio.dev547329.app554478.audio.action.START", null, Audio104976.this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			// Service broadcasts handled by AudioServiceReceiver.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app554478.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev547329.app554478.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev547329.app554478.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev547329.app554478.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev547329.app554478.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerAppReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev547329.app554478.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerAppReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			// Manager broadcasts for load, save, expand and error, handled by
			// PlaylistManagerReceiver.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerAppReceiver(playlistReceiver, filter);
		}

		// With a service already known, this refreshes the controls at once; with none, it only
		// disables the seek bar until onServiceConnected.
		updateSeekBar();
	} // onStart()


	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable list is saved on each stop unless the manager is already saving.
		if (playlistExpandable && !Audio104976_PlaylistManager.isSaving(Audio104976.this))
			savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Also unbinds while a bind is pending, since bindService has already been called.
		if (serviceBound || bindPending)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// A null titleView forces a fresh lookup, and a null seekBar ends the progressUpdater
		// loop.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	} // onStop()


	@Override
	protected void onToolbarSwatchReady(int i_mainBackColor, int i_titleTextColor)
	{
		// COLOR_NOT_SET means no swatch background, so only the text-color path runs and
		// applyControlColors may fall back to the theme.
		if (i_mainBackColor != COLOR_NOT_SET)
		{
			toolbarColor = i_mainBackColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyControlColors(i_titleTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	} // onUserLeaveHint()

	/**
	 * Sets the layout of this activity's main view.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	} // setContentView()

	private TextView currentTimeView, totalTimeView;
	private TextView titleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private boolean serviceBound = false;
	private boolean bindPending = false;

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
		return getString(R.string.Audio104976_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Parent activity class names come from a string array resource.
	 */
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

	private static MivorioActivity.ActivityParentChecker parentChecker = new MivorioActivity.ActivityParentChecker();

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	private AudioCacheService audioCache;
	private boolean cacheBound;
	private AudioCache cache;

	/**
	 * Stores the cache service taken from the binder's serviceRef and switches it to this screen's
	 * cache file; a disconnect clears cacheBound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCache.switchToCacheFile("Audio104976_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cache = null;
		}
	};

	private int toolbarColor;

//////////////////////////////////////////////////
// Inner classes
//

//
// Connection with AudioService
//

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service object, which gives direct method
			// calls on the service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Controls refresh as soon as the service is known; a paused service starts the time
			// blinking.
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				blinkerStop();

			if ((playlist != null) && (audioService != null))
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
				{
					// The service has no playlist yet; give it this one.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
				}
				else
				{
					// When both are the same list, the activity adopts the service's object, so
					// the list and the service share current index and state, and the adapter is
					// pointed at it.
					if (playlist.isSameAs(audioServicePlaylist))
					{
						// Same playlist, keep playing it, but update the Activity's playlist
						// to what the AudioService is using.
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setRestorePosition(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}
				}
				// Auto-play of track 0 on a fresh start happens here or in refreshList, whichever
				// first finds both the list and the service present. Both play only on a stopped
				// service, or one paused on a different list.
				if (pendingRefresh)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						Audio104976.this.playTrack(0);
					pendingRefresh = false;
				}
			}
			// The shuffle and repeat indicators refresh from the stored modes.
			refreshStateViews();
		} // onServiceConnected()

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	}; // new ServiceConnection()

	private boolean blinkOn = false;
	/**
	 * Created with the activity, so tasks posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are dropped unless the bound service plays this list.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev547329.app554478.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.STATE");
				intent.getIntExtra("com.mivorio.dev547329.app554478.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						blinkerStart();
						break;

					// Preparing resets progress to 0 and shows the service's now-playing text
					// while the track loads.
					case Preparing:
						if (audioService != null)
							setStatusText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						blinkerStart();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Paused:
						updatePlayPauseButtons(false);
						blinkerStop();
						break;

					// Stopped clears progress and the title, but keeps a title that already shows
					// no_track.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						blinkerStart();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setStatusText("");
						break;

					default:
						break;
				}
				// The rows are redrawn after each STATE_CHANGED broadcast that passes the check
				// above.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} // state changed
			else if ("com.mivorio.dev547329.app554478.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra gives 0.
					final int spos = intent.getIntExtra("com.mivorio.dev547329.app554478.extra.SEEK_POSITION", 0);
					seekBar.setProgress(spos);
					setCurrentTime(TimeFormat.format(spos));
				}
			} // POSITION_CHANGED
			else if ("com.mivorio.dev547329.app554478.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, any other title is cleared instead of
				// showing the new text.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}

				setStatusText(text);
			}
			else if ("com.mivorio.dev547329.app554478.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.mivorio.dev547329.app554478.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.ERROR_MESSAGE");
				if (text != null)
					setStatusText(text);
			}
		} // onReceive(Context, Intent)
	} // class AudioServiceReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev547329.app554478.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} // RINGTONE_SET
			else if ("com.mivorio.dev547329.app554478.SetRingtoneService.ERROR".equals(action))
			{
			} // ERROR
		} // onReceive(Context, Intent)
	} // class SetRingtoneReceiver

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// isSameList is computed before playlist is replaced, against the old list, so a
				// service that was playing the old list, or had no list, is given the reloaded
				// one.
				boolean isSameList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio104976_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// The stored modes override those read from the file.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					refreshStateViews();
					// The list is saved again right after loading.
					savePlaylist();
					if (isSameList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
						blinkerStop();
				}
			} // PLAYLIST_LOADED
			else if ("com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved list, the list is built from resources instead.
				expandPlaylist();
			} // PLAYLIST_NOT_LOADED
			else if ("com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isSameList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio104976_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					refreshStateViews();
					if (isSameList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager delivered no list.
				stopRefreshProgress();
			} // PLAYLIST_EXPANDED
			else if ("com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} // PLAYLIST_SAVED
			else if ("com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS");
				if (text != null)
				{
					// valueOf throws on unknown status names. ERROR_EXPANDING stops the spinner;
					// loading and saving errors are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			} // ERROR
		} // onReceive(Context, Intent)
	} // class PlaylistManagerReceiver
}
