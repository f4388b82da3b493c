/*
 * Adds to ScreenTest the tests that only a playing screen needs. Each opens the screen from the
 * launcher and then watches the bound AudioService, the screen's views and Robolectric's shadows.
 * Playback is paced by the 5 s tracks ScreenTest sets up: endTrack and the repeat test move the
 * main looper 5.1 s so a track ends, and waitFor polls until the service plays a given row. Mode
 * checks read both the screen's playlist field by reflection and the service, so each change must
 * reach both. The ringtone test takes the two grants in order and reads the new sound back through
 * MediaStoreStandIn.
 */
package com.mivorio.dev547329.app554478;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;

/**
 * The jobs of a screen that plays its playlist, beside those of every screen: playback (job 2),
 * shuffle and repeat (job 3), the menu (job 4), share (job 5) and ringtone, notification or alarm
 * sound (job 7).
 */
public abstract class PlayerScreenTest<A extends MivorioActivity> extends ScreenTest<A> {

    // the context-menu groups of ringtone and share
    static final int RINGTONE = 1;
    /**
     * rowMenuItem also needs the item id to equal the row, so each constant picks one entry per
     * row.
     */
    static final int SHARE = 4;

    /**
     * The prefix must end in "broadcast.": ScreenTest strips it from received actions and turns it
     * into ".action." to address the manager.
     */
    PlayerScreenTest(Class<A> screenClass, String managerPrefix) {
        super(screenClass, managerPrefix);
    }

    /** The screen's own playlist. */
    Playlist playlistOf(A screen) {
        // Reads the private field by its name, so renaming the screen's playlist field breaks
        // every mode check.
        return ReflectionHelpers.getField(screen, "playlist");
    }

    @Test
    public void rowTapPlaysAndTheControlsPausePlaySkipAndSeek() throws Exception {
        A screen = openScreen().get();
        waitFor(AudioService.PlaybackState.Playing, 0); // the fresh start plays row 0

        // row() lays out the rows first, so the click reaches a real child view and its listener.
        row(screen, 1).performClick();
        waitFor(AudioService.PlaybackState.Playing, 1);
        assertEquals("Second Tone", text(screen, R.id.track_title));
        // 0:05 follows from setUp's media info, where every track lasts 5000 ms.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:05", text(screen, R.id.time_total));

        screen.findViewById(R.id.pause).performClick();
        waitFor(AudioService.PlaybackState.Paused, 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        waitFor(AudioService.PlaybackState.Playing, 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.next).performClick();
        // Next from row 1 lands on REMOTE_ROW, 2, the remote file.
        waitFor(AudioService.PlaybackState.Playing, REMOTE_ROW);
        assertEquals("Remote Tone", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        waitFor(AudioService.PlaybackState.Playing, 1);
        assertEquals("Second Tone", text(screen, R.id.track_title));

        // the user drags the seek bar to 2.5 s
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener in the order a real drag does: start, a user change to 2500 ms with
        // fromUser true, then stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        drag.onProgressChanged(seekBar, 2500, true);
        drag.onStopTrackingTouch(seekBar);
        host.runUntil(() -> true);
        // the host's clock may move on a little while it runs the looper
        int position = audio.getPosition();
        assertTrue("position " + position, position >= 2500 && position < 3000);
        assertEquals(2500, seekBar.getProgress());
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    // Under "eo" the screens' track types are one more than their tracks: the playlist is not
    // expandable, so the screen builds it itself and holds it when the service connects.
    @Test
    @Config(qualifiers = "eo")
    public void freshStartLeavesAPlayingServiceAlone() throws Exception {
        // openScreen then waits only for the four rows, not for manager broadcasts.
        managed = false;
        ActivityController<A> first = openScreen();
        waitFor(AudioService.PlaybackState.Playing, 0); // a stopped service plays row 0
        row(first.get(), 1).performClick();
        waitFor(AudioService.PlaybackState.Playing, 1);
        // Takes the first screen fully through pause, stop and destroy before a second one opens.
        first.pause().stop().destroy();

        openScreen();
        // One round lets the new screen bind and act on the service before the checks.
        host.runUntil(() -> true);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        // Row 1 still being current shows the new screen didn't restart playback from row 0.
        assertEquals(audio.getPlaylist().getItem(1), audio.getCurrentItem());
    }

    @Test
    public void menuRefreshesTheListStopsAndGoesToTheCurrentTrack() throws Exception {
        A screen = openScreen().get();
        waitFor(AudioService.PlaybackState.Playing, 0);

        // Cleared so the list below holds only what the refresh caused.
        managerBroadcasts.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runUntil(() -> managerBroadcasts.contains("PLAYLIST_SAVED"));
        // Refresh expands and saves with no load before it, and the list is rebuilt with the same
        // four rows.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        assertEquals(4, rows(screen).getChildCount());
        assertEquals("First Tone", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runUntil(() -> audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With the service stopped there is no current track, so this entry only shows the
        // no_current_track toast.
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.no_current_track)));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreShownToldAndKept() throws Exception {
        ActivityController<A> first = openScreen();
        A screen = first.get();

        // assertModes follows without a looper round, so these menu choices must change the
        // screen's playlist and the service at once.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertModes(screen, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK, R.drawable.ic_repeat_one_black_24dp);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertModes(screen, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS, R.drawable.ic_repeat_black_24dp);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertModes(screen, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, R.drawable.ic_repeat_black_24dp);

        // Each indicator tap moves one step: shuffle toggles, and repeat goes OFF, ONE_TRACK,
        // ALL_TRACKS, then OFF again, as these toasts and those of the second screen show.
        tap(screen, R.id.indicator_shuffle, "Shuffle is on");
        tap(screen, R.id.indicator_repeat, "Repeating the current track");
        assertModes(screen, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK, R.drawable.ic_repeat_one_black_24dp);
        tap(screen, R.id.indicator_repeat, "Repeating all tracks");
        assertModes(screen, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, R.drawable.ic_repeat_black_24dp);

        // a new screen from the launcher shows the modes left behind
        managerBroadcasts.clear();
        // Destroying the screen saves its playlist with the modes; waiting for PLAYLIST_SAVED
        // makes the second screen load that saved file.
        first.pause().stop().destroy();
        host.runUntil(() -> managerBroadcasts.contains("PLAYLIST_SAVED"));
        managerBroadcasts.clear();
        A second = openScreen().get();
        assertModes(second, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, R.drawable.ic_repeat_black_24dp);

        tap(second, R.id.indicator_repeat, "Repeat is off");
        tap(second, R.id.indicator_shuffle, "Shuffle is off");
        assertModes(second, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, R.drawable.ic_repeat_black_24dp);
    }

    @Test
    public void repeatModeDecidesWhereTrackEndGoes() throws Exception {
        A screen = openScreen().get();
        host.runUntil(() -> audio.isPlaying());

        tap(screen, R.id.indicator_repeat, "Repeating the current track");
        // ONE_TRACK replays row 0 when its 5 s are up.
        assertEquals(0, endTrack());
        tap(screen, R.id.indicator_repeat, "Repeating all tracks");
        // ALL_TRACKS moves on from row 0 to row 1.
        assertEquals(1, endTrack());
        assertEquals("Second Tone", text(screen, R.id.track_title));
        row(screen, STREAM_ROW).performClick();
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == STREAM_ROW);
        // From the last row, STREAM_ROW, ALL_TRACKS wraps to row 0.
        assertEquals(0, endTrack());

        tap(screen, R.id.indicator_repeat, "Repeat is off");
        row(screen, STREAM_ROW).performClick();
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == STREAM_ROW);
        // idleFor moves the looper clock 5.1 s, past the 5 s track; with repeat off the last row's
        // end stops the service and leaves index -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        host.runUntil(() -> audio.isStopped());
        assertEquals(-1, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shareFromMenuAndRowSendsListeningToText() throws Exception {
        A screen = openScreen().get();
        // The menu share takes its track from the service, so it waits until one is loaded.
        host.runUntil(() -> audio.isTrackLoaded());

        // the menu shares the track the service has loaded (row 0, an asset: no link)
        shadowOf(screen).clickMenuItem(R.id.share);
        // Row 0 is an asset with no web link, so only the title is sent.
        assertSent(screen, "Listening to First Tone");

        // the row's context menu shares that row, with its web link
        MenuItem share = rowMenuItem(screen, REMOTE_ROW, SHARE);
        assertEquals("Share", share.getTitle().toString());
        screen.onContextItemSelected(share);
        assertSent(screen, "Listening to Remote Tone http://127.0.0.1:8765/music/remote_track.wav");
    }

    @Test
    public void ringtoneFromRowMenuAsksBothGrantsThenSetsTheTrack() throws Exception {
        // the phone: a GSM phone (Robolectric's default too), storage mounted, a media store, and the
        // app not yet allowed to change settings
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers MediaStoreStandIn under the media store authority, so the app's insert and
        // write land in its cache-dir files.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // MODE_DEFAULT means write-settings isn't allowed yet, so the screen has to ask for it
        // first.
        setWriteSettingsMode(AppOpsManager.MODE_DEFAULT);
        A screen = openScreen().get();

        chooseFromRowMenu(screen, 0, RINGTONE);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts the system settings screen for a result; the test polls until
        // that start is recorded.
        host.runUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // the user allows it on the system screen and comes back
        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Only after the settings grant does the screen ask for storage, the second grant.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        // Grants storage to the app before reporting it to the screen, so a check made on the
        // result already sees it granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // The copy and the setting happen after the grant in started work, so the test polls for
        // the default ringtone.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Row 0 is asset audio/track1.wav; the sound must hold exactly its bytes, read back
        // through MediaStoreStandIn.openFile.
        assertArrayEquals(bytes(app.getAssets().open("audio/track1.wav")),
                bytes(app.getContentResolver().openInputStream(sound)));
    }

    @Test
    public void liveStreamIsRefusedAsASound() throws Exception {
        // Storage is mounted and granted, so the toast checked below comes from the row being a
        // live stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        A screen = openScreen().get();

        chooseFromRowMenu(screen, STREAM_ROW, RINGTONE);
        assertEquals("Unable to set a live stream as the ringtone", ShadowToast.getTextOfLatestToast());
        // Drains every start the app queued; none may be the ringtone service.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(started.getComponent().getClassName().endsWith("SetRingtoneService"));
        }
    }

    private void waitFor(AudioService.PlaybackState state, int row) throws Exception {
        // Compares items by identity against the service's own playlist, so the service must hold
        // the item at that row.
        host.runUntil(() -> audio.getPlaybackState() == state
                && audio.getCurrentItem() == audio.getPlaylist().getItem(row));
    }

    // Lets the playing track run to its end (5 s) and returns the row playing after it
    private int endTrack() throws Exception {
        // 5100 ms is 100 ms past the 5000 ms each track lasts, so the track's end is due when
        // idleFor returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        host.runUntil(() -> audio.isPlaying());
        return audio.getPlaylist().getCurrentIndex();
    }

    void tap(A screen, int id, String toast) throws Exception {
        screen.findViewById(id).performClick();
        // One round lets the click's work finish before the latest toast is read.
        host.runUntil(() -> true);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    // The mode in the screen's and the service's playlist, and the indicators: an active mode is
    // tinted like the other controls (the play button), OFF / sequential in the dimmer tint.
    private void assertModes(A screen, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat, int repeatIcon) {
        Playlist playlist = playlistOf(screen);
        assertEquals(shuffle, playlist.shuffleMode);
        assertEquals(repeat, playlist.repeatMode);
        assertEquals(shuffle, audio.getShuffleMode());
        assertEquals(repeat, audio.getRepeatMode());

        // The play button's tint is the active colour each indicator is compared with.
        int normal = tint(screen, R.id.play);
        ImageView shuffleIndicator = screen.findViewById(R.id.indicator_shuffle);
        // The shuffle icon never changes; only its tint shows the mode, while the repeat icon also
        // switches for ONE_TRACK.
        assertEquals(R.drawable.ic_shuffle_black_24dp, shadowOf(shuffleIndicator.getDrawable()).getCreatedFromResId());
        if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
            assertEquals(normal, tint(screen, R.id.indicator_shuffle));
        } else {
            assertNotEquals(normal, tint(screen, R.id.indicator_shuffle));
        }
        ImageView repeatIndicator = screen.findViewById(R.id.indicator_repeat);
        assertEquals(repeatIcon, shadowOf(repeatIndicator.getDrawable()).getCreatedFromResId());
        if (repeat != Playlist.RepeatMode.OFF) {
            assertEquals(normal, tint(screen, R.id.indicator_repeat));
        } else {
            assertNotEquals(normal, tint(screen, R.id.indicator_repeat));
        }
    }

    private static int tint(MivorioActivity screen, int id) {
        // Throws NullPointerException if the view has no colour filter and ClassCastException if
        // it isn't a PorterDuffColorFilter.
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }

    static void assertSent(MivorioActivity screen, String text) {
        // Takes the next started activity off the queue, so each call consumes one share.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void setWriteSettingsMode(int mode) {
        // Sets the write-settings op for this app's own uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static byte[] bytes(InputStream in) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** The phone's media store, as far as a new sound needs it: an entry per insert, its bytes in a file. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Counts inserts, so each new entry gets its own id, starting at 1.
         */
        private long lastId;

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The first insert returns the given uri with /1 appended, the second with /2.
            return ContentUris.withAppendedId(uri, ++lastId);
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Each entry's bytes live in the cache dir as "media-" plus the uri's last segment,
            // its id; a write mode from parseMode creates the file.
            File file = new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
