package com.mivorio.dev547329.app554478;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class Audio104969PlaybackTest extends Audio104969TestBase {

    private void waitFor(AudioService.PlaybackState state, int row) throws Exception {
        host.runUntil(() -> audio.getPlaybackState() == state
                && audio.getCurrentItem() == audio.getPlaylist().getItem(row));
    }

    @Test
    public void rowTapPlaysAndTheControlsPausePlaySkipAndSeek() throws Exception {
        Audio104969 screen = openScreen().get();
        waitFor(AudioService.PlaybackState.Playing, 0); // the fresh start plays row 0

        RecyclerView rows = screen.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(1).performClick();
        waitFor(AudioService.PlaybackState.Playing, 1);
        assertEquals("Second Tone", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:05", text(screen, R.id.time_total));

        screen.findViewById(R.id.pause).performClick();
        waitFor(AudioService.PlaybackState.Paused, 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        waitFor(AudioService.PlaybackState.Playing, 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.next).performClick();
        waitFor(AudioService.PlaybackState.Playing, 2);
        assertEquals("Remote Tone", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        waitFor(AudioService.PlaybackState.Playing, 1);
        assertEquals("Second Tone", text(screen, R.id.track_title));

        // the user drags the seek bar to 2.5 s
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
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

    @Test
    public void menuRefreshesTheListStopsAndGoesToTheCurrentTrack() throws Exception {
        Audio104969 screen = openScreen().get();
        waitFor(AudioService.PlaybackState.Playing, 0);
        RecyclerView rows = screen.findViewById(R.id.recycler);

        managerBroadcasts.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runUntil(() -> managerBroadcasts.contains("PLAYLIST_SAVED"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("First Tone", ((PlaylistAdapter) rows.getAdapter()).getItem(0).title);

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runUntil(() -> audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.no_current_track)));
    }
}
