package com.mivorio.dev547329.app554478;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info (job 6) and ringtone, notification or alarm sound (job 7) from a row's context menu. */
public class Audio104969InfoRingtoneTest extends Audio104969TestBase {

    // A's context-menu groups
    private static final int RINGTONE = 1;
    private static final int INFO = 6;
    private static final int STREAM_ROW = 3;
    private static final int GETTING_TRACK_INFO = 3; // A's progress dialog id

    private HttpServer server;
    private final AtomicInteger statusRequests = new AtomicInteger();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoOfAnAssetRowShowsItsTags() throws Exception {
        // the asset reaches the retriever as a descriptor into the resource package, keyed here by its offset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource firstTone = DataSource.toDataSource("asset@" + app.getAssets().openFd("audio/track1.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(firstTone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(firstTone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(firstTone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio104969 screen = openScreen().get();

        chooseFromRowMenu(screen, 0, INFO);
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
        serveStatusPage(200, "<html><body>12,1,40,100,9,128,Artist - Song</body></html>");
        Audio104969 screen = openScreen().get();

        chooseFromRowMenu(screen, STREAM_ROW, INFO);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = awaitInfoDialog();
        String nl = System.lineSeparator();
        assertEquals("Live Stream" + nl + nl + "Artist - Song", text(info, R.id.title_text));
        assertEquals("The stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A live stream from the local server.", text(info, R.id.description_text));
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void unreadableStatusPageEndsInToastAndIsNotFetchedAgain() throws Exception {
        serveStatusPage(404, "not here");
        Audio104969 screen = openScreen().get();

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
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void ringtoneFromRowMenuAsksBothGrantsThenSetsTheTrack() throws Exception {
        // the phone: a GSM phone (Robolectric's default too), storage mounted, a media store, and the
        // app not yet allowed to change settings
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        setWriteSettingsMode(AppOpsManager.MODE_DEFAULT);
        Audio104969 screen = openScreen().get();

        chooseFromRowMenu(screen, 0, RINGTONE);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // the user allows it on the system screen and comes back
        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertArrayEquals(bytes(app.getAssets().open("audio/track1.wav")),
                bytes(app.getContentResolver().openInputStream(sound)));
    }

    @Test
    public void liveStreamIsRefusedAsASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio104969 screen = openScreen().get();

        chooseFromRowMenu(screen, STREAM_ROW, RINGTONE);
        assertEquals("Unable to set a live stream as the ringtone", ShadowToast.getTextOfLatestToast());
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(started.getComponent().getClassName().endsWith("SetRingtoneService"));
        }
    }

    /** Long-presses a row and picks the entry of the action from the menu it builds. */
    private static void chooseFromRowMenu(Audio104969 screen, int row, int action) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == action && item.getItemId() == row) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        fail("row " + row + " has no menu entry " + action);
    }

    private Dialog awaitInfoDialog() throws Exception {
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /** The stream's server, which answers its status page on A's own address. */
    private void serveStatusPage(int code, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] page = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    private void setWriteSettingsMode(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static byte[] bytes(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** The phone's media store, as far as a new sound needs it: an entry per insert, its bytes in a file. */
    public static class MediaStoreStandIn extends ContentProvider {
        private long lastId;

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++lastId);
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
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
