/*
 * Drives AudioCacheService through intents, as the app would, against a local HTTP server, and
 * checks the files, states and broadcasts it leaves. Each test starts the service with a DOWNLOAD,
 * SAVE_CACHE, LOAD_CACHE or DELETE action through Host. Host then runs started services and the
 * main looper until the awaited state holds. The server sends /track.mp3 in full. It sends
 * /slow.mp3 as one chunk and holds the rest until the release latch opens, which keeps a download
 * in DOWNLOADING long enough to cancel it. Every DOWNLOADED, DELETED and SAVED broadcast is
 * recorded in arrival order for the checks.
 */
package com.mivorio.dev547329.app554478;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the service's actions, broadcasts and extras: action("DOWNLOAD", "FROM_URI", uri)
     * builds P + "AudioCache.action.DOWNLOAD" with extra P + "extra.FROM_URI".
     */
    private static final String P = "com.mivorio.dev547329.app554478.";
    /**
     * The exact body /track.mp3 sends; the first test compares the cached file with it byte for
     * byte.
     */
    private static final byte[] AUDIO = "RIFF-placeholder-audio".getBytes();

    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds /slow.mp3 after its first chunk; the cancel test opens it after cancelling, and
     * stopServer opens it so no handler thread sits out its 10 s wait.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, read back into base, so runs never clash on a
        // fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Length 0 makes the response chunked, so the client can't know how much is left and
            // keeps reading while the handler waits.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[8192]);
            // Flushing pushes the first 8192 bytes out, so the service gets data and reaches
            // DOWNLOADING before the latch opens.
            exchange.getResponseBody().flush();
            try {
                release.await(10, TimeUnit.SECONDS);
                exchange.getResponseBody().write(new byte[8192]);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addAction(P + "AudioCache.broadcast.SAVED");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stopServer() {
        // The latch opens before stop, so a /slow.mp3 handler still waiting returns; stop(0)
        // doesn't wait for open exchanges.
        release.countDown();
        server.stop(0);
    }

    private static Intent action(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    /**
     * Needs at least one recorded broadcast: on an empty list get(-1) throws, and runUntil lets
     * that exception through.
     */
    private String last() {
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    /**
     * Goes through Host, so a second call reaches the same running service with a new start id
     * instead of building another.
     */
    private AudioCacheService download(String uri) {
        return host.start(AudioCacheService.class, action("DOWNLOAD", "FROM_URI", uri));
    }

    @Test
    public void downloadLandsAtTheCachePath() throws Exception {
        String uri = base + "/track.mp3";
        AudioCacheService service = download(uri);
        host.runUntil(() -> service.getStatus(uri) == CacheItem.CacheState.DOWNLOADED);

        String path = service.getPath(uri);
        assertTrue(path.startsWith(service.getCachePath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        // This download is the only work started in the test, so its broadcast is the first one
        // recorded.
        Intent done = broadcasts.get(0);
        assertEquals(uri, done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void missingFileEndsInError() throws Exception {
        // The server has no context for /missing.mp3, so it answers 404.
        String uri = base + "/missing.mp3";
        AudioCacheService service = download(uri);
        host.runUntil(() -> service.getStatus(uri) == CacheItem.CacheState.ERROR);
        assertFalse(service.isCached(uri));
        // getPath still gives a path for the failed item; no file may be left there.
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void cancelStopsRunningDownloadAndDropsItsFile() throws Exception {
        String uri = base + "/slow.mp3";
        AudioCacheService service = download(uri);
        // Waiting for DOWNLOADING makes the cancel hit a running transfer, one stalled on the
        // latch.
        host.runUntil(() -> service.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(uri);
        // One Host round lets the cancel be handled before the transfer gets the rest of its data.
        host.runUntil(() -> true);
        // Sending the rest gives a download blocked on the stream data back, so it can see the
        // cancel and end.
        release.countDown();
        host.runUntil(() -> service.getStatus(uri) == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void savedIndexLoadsInNewServiceAndDeleteRemovesFile() throws Exception {
        String uri = base + "/track.mp3";
        AudioCacheService first = download(uri);
        host.runUntil(() -> first.isCached(uri));
        String path = first.getPath(uri);

        // SAVE_CACHE reaches the running service, which writes its index to test_cache.dat and
        // broadcasts SAVED.
        host.start(AudioCacheService.class, action("SAVE_CACHE", "FILENAME", "test_cache.dat"));
        host.runUntil(() -> last().equals(P + "AudioCache.broadcast.SAVED"));
        // Destroying it makes the LOAD_CACHE start build a new service with nothing in memory, so
        // the index can only come from the file.
        host.stop(AudioCacheService.class);

        AudioCacheService second = host.start(AudioCacheService.class, action("LOAD_CACHE", "FILENAME", "test_cache.dat"));
        host.runUntil(() -> second.hasItem(uri));
        assertTrue(second.isCached(uri));
        assertEquals(path, second.getPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getStatus(uri));

        // DELETE reaches second, since Host keeps one controller per class.
        host.start(AudioCacheService.class, action("DELETE", "FROM_URI", uri));
        host.runUntil(() -> !second.isCached(uri));
        assertFalse(new File(path).exists());
        // A deleted item stays known to the service but drops back to READY.
        assertEquals(CacheItem.CacheState.READY, second.getStatus(uri));
        assertEquals(P + "AudioCache.broadcast.DELETED", last());
    }
}
