package com.mivorio.dev547329.app554478;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class Audio104969ModesShareTest extends Audio104969TestBase {

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreShownToldAndKept() throws Exception {
        ActivityController<Audio104969> first = openScreen();
        Audio104969 screen = first.get();

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertModes(screen, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK, R.drawable.ic_repeat_one_black_24dp);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertModes(screen, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS, R.drawable.ic_repeat_black_24dp);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertModes(screen, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, R.drawable.ic_repeat_black_24dp);

        tap(screen, R.id.indicator_shuffle, "Shuffle is on");
        tap(screen, R.id.indicator_repeat, "Repeating the current track");
        assertModes(screen, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK, R.drawable.ic_repeat_one_black_24dp);
        tap(screen, R.id.indicator_repeat, "Repeating all tracks");
        assertModes(screen, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, R.drawable.ic_repeat_black_24dp);

        // a new screen from the launcher shows the modes left behind
        first.pause().stop().destroy();
        host.runUntil(() -> Audio104969_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        managerBroadcasts.clear();
        Audio104969 second = openScreen().get();
        assertModes(second, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, R.drawable.ic_repeat_black_24dp);

        tap(second, R.id.indicator_repeat, "Repeat is off");
        tap(second, R.id.indicator_shuffle, "Shuffle is off");
        assertModes(second, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, R.drawable.ic_repeat_black_24dp);
    }

    @Test
    public void shareFromMenuAndRowSendsListeningToText() throws Exception {
        Audio104969 screen = openScreen().get();
        host.runUntil(() -> audio.isTrackLoaded());

        // the menu shares the track the service has loaded (row 0, an asset: no link)
        shadowOf(screen).clickMenuItem(R.id.share);
        assertSent(screen, "Listening to First Tone");

        // the row's context menu shares that row, with its web link
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, 2).createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 4) {
                share = menu.getItem(i);
            }
        }
        assertNotNull(share);
        assertEquals("Share", share.getTitle().toString());
        screen.onContextItemSelected(share);
        assertSent(screen, "Listening to Remote Tone http://127.0.0.1:8765/music/remote_track.wav");
    }

    @Test
    public void repeatModeDecidesWhereTrackEndGoes() throws Exception {
        Audio104969 screen = openScreen().get();
        host.runUntil(() -> audio.isPlaying());

        tap(screen, R.id.indicator_repeat, "Repeating the current track");
        assertEquals(0, endTrack());
        tap(screen, R.id.indicator_repeat, "Repeating all tracks");
        assertEquals(1, endTrack());
        assertEquals("Second Tone", text(screen, R.id.track_title));
        row(screen, 3).performClick();
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 3);
        assertEquals(0, endTrack());

        tap(screen, R.id.indicator_repeat, "Repeat is off");
        row(screen, 3).performClick();
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        host.runUntil(() -> audio.isStopped());
        assertEquals(-1, audio.getPlaylist().getCurrentIndex());
    }

    // Lets the playing track run to its end (5 s) and returns the row playing after it
    private int endTrack() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        host.runUntil(() -> audio.isPlaying());
        return audio.getPlaylist().getCurrentIndex();
    }

    private static View row(Audio104969 screen, int position) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows.getChildAt(position);
    }

    private void tap(Audio104969 screen, int id, String toast) throws Exception {
        screen.findViewById(id).performClick();
        host.runUntil(() -> true);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    // The mode in the screen's and the service's playlist, and the indicators: an active mode is
    // tinted like the other controls (the play button), OFF / sequential in the dimmer tint.
    private void assertModes(Audio104969 screen, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat, int repeatIcon) {
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        assertEquals(shuffle, playlist.shuffleMode);
        assertEquals(repeat, playlist.repeatMode);
        assertEquals(shuffle, audio.getShuffleMode());
        assertEquals(repeat, audio.getRepeatMode());

        int normal = tint(screen, R.id.play);
        ImageView shuffleIndicator = screen.findViewById(R.id.indicator_shuffle);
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

    private static int tint(Audio104969 screen, int id) {
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }

    private static void assertSent(Audio104969 screen, String text) {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
