/*
 * Opens each screen as a user would, from MainActivity's list, and watches what it leaves behind:
 * the PlaylistManager broadcasts it causes, the bound AudioService, dialogs and toasts. setUp
 * makes every track prepare at once and last 5 s. It also binds the service through Host and
 * records each manager broadcast by its last part, so tests compare short lists. openScreen is
 * where every test starts. It returns only once the rows are filled and, for a managed playlist,
 * the manager's load or save has ended. The status-page tests serve the live stream's page from a
 * local HTTP server on the tracks' fixed port and count its requests.
 */
package com.mivorio.dev547329.app554478;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a screen from the app's start, as its user would, with Robolectric as the host; the screen
 * and its PlaylistManager's broadcast prefix are the parameters. The tests here are the jobs every
 * screen offers: its playlist (job 1) and track info from a row (job 6). Every screen's arrays hold
 * the same four tracks: two asset tones, a remote file and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest<A extends MivorioActivity> {

    // the context-menu group of track info, and the rows of the tracks
    static final int INFO = 6;
    static final int REMOTE_ROW = 2;
    static final int STREAM_ROW = 3;
    static final int GETTING_TRACK_INFO = 3; // the screens' progress dialog id

    /**
     * A new Host per test instance, so no service controller outlives its test.
     */
    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions with managerPrefix removed, in arrival order, e.g. "PLAYLIST_SAVED".
     */
    final List<String> managerBroadcasts = new ArrayList<>();
    final Class<A> screenClass;
    private final String managerPrefix;
    /**
     * Bound in setUp through Host, so it is the instance the screen's bindService connects to.
     */
    AudioService audio;
    private HttpServer server;
    /**
     * Counts hits on the status page; the tests use it to show the page is fetched only once.
     */
    final AtomicInteger statusRequests = new AtomicInteger();
    // whether the screen's playlist comes through its manager (it does when it is expandable)
    boolean managed = true;

    /** managerPrefix: the manager's broadcast actions less their last part, e.g. "….Audio104969.PlaylistManager.broadcast." */
    ScreenTest(Class<A> screenClass, String managerPrefix) {
        this.screenClass = screenClass;
        this.managerPrefix = managerPrefix;
    }

    @Before
    public void setUp() {
        // every track prepares at once and lasts 5 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Bound before any screen opens, so the screen's bind finds this instance and not a new
        // one.
        audio = host.bindable(AudioService.class);
        IntentFilter filter = new IntentFilter(managerPrefix + "PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "PLAYLIST_EXPANDED");
        filter.addAction(managerPrefix + "PLAYLIST_SAVED");
        // A filter matches only if it holds every category the intent has, so this also admits
        // broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the last part, e.g. "PLAYLIST_LOADED".
                managerBroadcasts.add(intent.getAction().substring(managerPrefix.length()));
            }
        }, filter);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void launcherOpensScreenWhichLoadsItsPlaylist() throws Exception {
        ActivityController<A> first = openScreen();
        // A first start finds no saved playlist, so the manager expands the playlist and then
        // saves it.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        A screen = first.get();
        assertEquals(4, rows(screen).getChildCount());
        assertEquals("First Tone", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());

        // Up returns to the start
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up's start of MainActivity is only recorded; the test checks the intent without running
        // it.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        managerBroadcasts.clear();
        // Destroying the screen makes the manager save; waiting for that keeps the next open from
        // racing the save.
        first.pause().stop().destroy();
        host.runUntil(() -> managerBroadcasts.contains("PLAYLIST_SAVED"));
        managerBroadcasts.clear();
        openScreen();
        // the saved file is fresh, so it is loaded and not expanded again
        assertEquals(reopenBroadcasts(), managerBroadcasts);
    }

    @Test
    public void expandAfterACancelIsReportedOnceAsCancelled() throws Exception {
        openScreen();
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(managerPrefix + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        // The manager class is looked up as the screen's class name plus "_PlaylistManager".
        Class<? extends Service> manager = Class.forName(screenClass.getName() + "_PlaylistManager").asSubclass(Service.class);
        // Turns "….broadcast." into "….action." to address the manager's commands.
        String actions = managerPrefix.replace(".broadcast.", ".action.");
        managerBroadcasts.clear();
        // Sent in this order to the one running manager with the same file name; a single
        // CANCELLED_EXPANDING shows the earlier cancel still ends the expand sent after it.
        for (String action : List.of("CANCEL", "EXPAND", "SAVE")) {
            host.start(manager, new Intent(actions + action, null, app, manager)
                    .putExtra("com.mivorio.dev547329.app554478.PlaylistManager.extra.FILENAME", "after-cancel"));
        }
        // the save, which a cancel does not stop, tells when the expand before it has ended
        host.runUntil(() -> managerBroadcasts.contains("PLAYLIST_SAVED"));
        assertEquals(List.of("CANCELLED_EXPANDING"), errors);
    }

    /** What the manager tells when the screen opens again on its saved file: a player screen saves it again. */
    List<String> reopenBroadcasts() {
        // openScreen also takes exactly this list as the sign that a reopened screen is ready.
        return List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED");
    }

    @Test
    public void trackInfoOfAnAssetRowShowsItsTags() throws Exception {
        // the asset reaches the retriever as a descriptor into the resource package, keyed here by its offset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opens the same asset's descriptor to get its offset, which builds the key the screen's
        // retriever will produce.
        DataSource firstTone = DataSource.toDataSource("asset@" + app.getAssets().openFd("audio/track1.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(firstTone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(firstTone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(firstTone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        A screen = openScreen().get();

        chooseFromRowMenu(screen, 0, INFO);
        // The progress dialog shows first, while the info is fetched.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = awaitInfoDialog();
        assertEquals("First Tone", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("Test Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A short tone stored with the app.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    // A second info dialog in the same screen can't be checked here: Robolectric's showDialog
    // skips onPrepareDialog for a dialog it already holds.
    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
        // From the expected text: field 1 gives 12 listeners, field 3 peak 40, field 4 maximum
        // 100, field 5 9 unique, field 6 128 kbps, and field 7 the song.
        serveStatusPage(200, "<html><body>12,1,40,100,9,128,Artist - Song</body></html>");
        A screen = openScreen().get();

        chooseFromRowMenu(screen, STREAM_ROW, INFO);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = awaitInfoDialog();
        // The dialog joins lines with the system separator, so the expected text uses it too.
        String nl = System.lineSeparator();
        assertEquals("Live Stream" + nl + nl + "Artist - Song", text(info, R.id.title_text));
        assertEquals("The stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A live stream from the local server.", text(info, R.id.description_text));
        // Only one fetch of the status page was made.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void unreadableStatusPageIsNotFetchedAgain() throws Exception {
        // A 404 leaves the status page unreadable.
        serveStatusPage(404, "not here");
        A screen = openScreen().get();

        chooseFromRowMenu(screen, STREAM_ROW, INFO);
        host.runUntil(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        // the progress dialog is removed (Robolectric's removeDialog forgets it without dismissing it)
        assertNull(shadowOf(screen).getDialogById(GETTING_TRACK_INFO));
        assertEquals(1, statusRequests.get());

        // the stream is remembered as bad: the next request shows title and description at once
        chooseFromRowMenu(screen, STREAM_ROW, INFO);
        Dialog info = awaitInfoDialog();
        assertEquals("Live Stream", text(info, R.id.title_text));
        assertEquals("A live stream from the local server.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // Still 1: the second request didn't reach the server.
        assertEquals(1, statusRequests.get());
    }

    /** Opens the launcher, checks it lists the screen by its title, taps it and waits for the playlist rows. */
    ActivityController<A> openScreen() throws Exception {
        // setup takes the launcher through create, start and resume, so its list is filled.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        CharSequence title = app.getPackageManager().getActivityInfo(new ComponentName(app, screenClass), 0)
                .loadLabel(app.getPackageManager());
        int position = 0;
        // Linear search by label; if it isn't found, position ends at getCount and the assert
        // below fails.
        while (position < list.getCount() && !title.toString().equals(list.getAdapter().getItem(position))) {
            position++;
        }
        assertTrue("the launcher lists " + title, position < list.getCount());
        shadowOf(list).performItemClick(position);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screenClass.getName(), next.getComponent().getClassName());
        // Robolectric only records started activities, so the screen is built from the launcher's
        // own intent.
        ActivityController<A> screen = Robolectric.buildActivity(screenClass, next).setup();
        RecyclerView rows = screen.get().findViewById(R.id.recycler);
        // Waits for all 4 rows and, for a managed playlist, for the manager to finish: a save, or
        // exactly the reopen list.
        host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4
                && (!managed || managerBroadcasts.contains("PLAYLIST_SAVED") || managerBroadcasts.equals(reopenBroadcasts())));
        return screen;
    }

    static String text(MivorioActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The playlist's rows, laid out. */
    static RecyclerView rows(MivorioActivity screen) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480x800 makes the RecyclerView create its child rows;
        // without it getChildAt can return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    static View row(MivorioActivity screen, int position) {
        return rows(screen).getChildAt(position);
    }

    /** Long-presses a row and returns the entry of the action (the menu group) in the menu it builds. */
    static MenuItem rowMenuItem(MivorioActivity screen, int row, int action) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Item ids are row positions and group ids are actions, so both must match.
            if (item.getGroupId() == action && item.getItemId() == row) {
                return item;
            }
        }
        // fail throws, so the return below it is never reached.
        fail("row " + row + " has no menu entry " + action);
        return null;
    }

    static void chooseFromRowMenu(MivorioActivity screen, int row, int action) {
        screen.onContextItemSelected(rowMenuItem(screen, row, action));
    }

    Dialog awaitInfoDialog() throws Exception {
        // Both checks are needed: while info loads the latest dialog is the ProgressDialog, which
        // is not this AlertDialog type.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field fails here, so tests check GONE views through findViewById instead.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /** The stream's server, which answers its status page on the tracks' own address. */
    void serveStatusPage(int code, String body) throws Exception {
        // Binds the fixed port 8765 the tracks' URLs use, so it fails if that port is already
        // taken.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] page = body.getBytes(StandardCharsets.UTF_8);
            // The exact length is sent, so the client reads the whole page.
            exchange.sendResponseHeaders(code, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }
}
