package com.mivorio.dev547329.app554478;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Runs the reference screen from the app's start, as its user would, with Robolectric as the host. */
@RunWith(RobolectricTestRunner.class)
public abstract class Audio104969TestBase {

    private static final String MANAGER = "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.broadcast.";

    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> managerBroadcasts = new ArrayList<>();
    AudioService audio;

    @Before
    public void setUp() {
        // every track prepares at once and lasts 5 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audio = host.bindable(AudioService.class);
        IntentFilter filter = new IntentFilter(MANAGER + "PLAYLIST_LOADED");
        filter.addAction(MANAGER + "PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "PLAYLIST_EXPANDED");
        filter.addAction(MANAGER + "PLAYLIST_SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerBroadcasts.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);
    }

    /** Opens the launcher, checks it lists the screen, taps it and waits for the playlist rows. */
    ActivityController<Audio104969> openScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        assertEquals(main.getString(R.string.Audio104969_activity_title), list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityController<Audio104969> screen = Robolectric.buildActivity(Audio104969.class, next).setup();
        RecyclerView rows = screen.get().findViewById(R.id.recycler);
        host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4
                && managerBroadcasts.contains("PLAYLIST_SAVED"));
        return screen;
    }

    static String text(Audio104969 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
