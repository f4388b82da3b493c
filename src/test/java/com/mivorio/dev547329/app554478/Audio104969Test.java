package com.mivorio.dev547329.app554478;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class Audio104969Test extends Audio104969TestBase {

    @Test
    public void launcherOpensScreenWhichLoadsItsPlaylist() throws Exception {
        ActivityController<Audio104969> first = openScreen();
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        Audio104969 screen = first.get();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals(4, rows.getChildCount());
        assertEquals("First Tone", ((TextView) rows.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

        // Up returns to the start
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        managerBroadcasts.clear();
        first.pause().stop().destroy();
        host.runUntil(() -> managerBroadcasts.contains("PLAYLIST_SAVED"));
        managerBroadcasts.clear();
        openScreen();
        // the saved file is fresh, so it is loaded and not expanded again
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts);
    }
}
