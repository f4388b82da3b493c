/*
 * Runs each download request on one background thread in arrival order, streaming the HTTP
 * response into the target file and broadcasting progress and outcome to this app only.
 * Cancellation is shared through a concurrent set of URIs: the main thread adds to it and the
 * worker checks it between buffer writes. A file left behind by a cancel or an error is deleted.
 */
package com.mivorio.dev547329.app554478;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URI to a path, one request at a time in the background, and answers with the
 * DOWNLOADING, DOWNLOADED, CANCELLED and ERROR broadcasts. Its CANCEL action is taken at once and
 * stops the download of that URI, whether running or queued.
 */
public class FileDownloader extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A concurrent set because onStartCommand adds and removes on the main thread while download
     * reads it on the worker.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String uri = intent.getStringExtra("com.mivorio.dev547329.app554478.extra.FROM_URI");
        if ("com.mivorio.dev547329.app554478.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(uri);
        } else {
            // A new request clears any earlier cancel of the same URI, so a leftover cancel does
            // not stop it.
            cancelled.remove(uri);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(uri, intent);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow drops queued requests and interrupts the running one.
        executor.shutdownNow();
    }

    private Intent result(String action, String uri) {
        Intent intent = new Intent("com.mivorio.dev547329.app554478.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.mivorio.dev547329.app554478.extra.FROM_URI", uri);
        return intent;
    }

    private void download(String uri, Intent request) {
        String path = request.getStringExtra("com.mivorio.dev547329.app554478.extra.TO_PATH");
        File file = new File(path);
        Intent done;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra("com.mivorio.dev547329.app554478.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int code = connection.getResponseCode();
                // Integer division keeps only 200 to 299: 304 gives 3, and -1 (no valid response)
                // gives 0.
                if (code / 100 != 2) {
                    throw new IOException(uri + ": HTTP " + code);
                }
                ArrayList<String> refused = request.getStringArrayListExtra(
                        "com.mivorio.dev547329.app554478.extra.UNACCEPTABLE_MIME_TYPES");
                String type = connection.getContentType();
                // Parameters after the first semicolon are ignored: "audio/mpeg; charset=utf-8" is
                // checked as "audio/mpeg".
                if (refused != null && type != null && refused.contains(type.split(";")[0].trim())) {
                    throw new IOException(uri + ": " + type);
                }
                Intent downloading = result("DOWNLOADING", uri);
                downloading.putExtra("com.mivorio.dev547329.app554478.extra.TO_PATH", path);
                sendBroadcast(downloading);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // The cancel set is checked after each read, so a cancel stops the copy before
                    // the next write and drops that chunk; -1 at end of stream also ends the loop.
                    for (int n; (n = in.read(buffer)) > 0 && !cancelled.contains(uri); ) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // remove both tests and clears the cancel, so a cancel that came just after the copy
            // ended still makes the result CANCELLED and deletes the file.
            if (cancelled.remove(uri)) {
                file.delete();
                done = result("CANCELLED", uri);
            } else {
                done = result("DOWNLOADED", uri);
                done.putExtra("com.mivorio.dev547329.app554478.extra.TO_PATH", path);
                done.putExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY",
                        request.getBooleanExtra("com.mivorio.dev547329.app554478.extra.AUTOPLAY", false));
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a URL whose connection is not HTTP (a
            // ClassCastException on the cast) still ends in ERROR.
            file.delete();
            done = result("ERROR", uri);
            // The message is the exception's own, such as "<uri>: HTTP 404" for a refused status.
            done.putExtra("com.mivorio.dev547329.app554478.extra.ERROR_MESSAGE", e.getMessage());
        }
        sendBroadcast(done);
    }
}
