/*
 * Fetches and parses a stream server's status page off the main thread. doInBackground reads the
 * page with read(), keeps the raw text in page, and turns it into an ItemResult with parse().
 * onPostExecute then hands both to the callback on the main thread, so page is written before it
 * is read. A failed read gives a null page and ItemResult.none(). A page that does not parse gives
 * its text with ItemResult.none().
 */
package com.mivorio.dev547329.app554478;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, scheme://host:port/7.html. The page
 * body is one comma list: current listeners, online, peak listeners, max listeners, unique
 * listeners, bitrate, then the song title, which may itself hold commas. For example
 * "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".
 */
public class HttpInfoTask extends InfoLoader<String, ItemResult> {

    private final InfoLoader.Callback callback;
    private String page; // the page as read, null if it could not be read

    public HttpInfoTask(InfoLoader.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ItemResult doInBackground(String... streamUrls) {
        try {
            // Only the first URL is used; an empty argument array throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into ItemResult.none().
            page = read(streamUrls[0]);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well: a URL whose scheme is not HTTP makes the cast to
            // HttpURLConnection throw ClassCastException.
            return ItemResult.none();
        }
        return parse(page);
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        callback.onResult(page, result);
    }

    private static String read(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Keeps the scheme, host and port and swaps only the path; a stream URL without a port has
        // getPort() -1, which this constructor takes as the scheme's default port.
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) status.openConnection();
        // Ten seconds for connecting and ten for each read, so a silent server ends the task with
        // an IOException instead of holding it open.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Stream servers answer a status page only to a browser; anything else gets the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            int code = connection.getResponseCode();
            // Integer division keeps only 2xx: 200 and 204 pass, 301 and 404 give 3 and 4 and
            // throw, and a -1 from an unreadable response gives 0 and throws.
            if (code / 100 != 2) {
                throw new IOException(status + ": HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies up to 4 KB at a time until read() reports the end with -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            // Runs on success and on every failure, after the input stream has been closed.
            connection.disconnect();
        }
    }

    private static ItemResult parse(String page) {
        // The text between the tags is the list; the title is everything after the sixth comma.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven pieces means fewer than six commas, e.g. "12,1,40" gives three, so
        // there is no title field.
        if (values.length < 7) {
            return ItemResult.none();
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // trim() allows spaces around each value; a non-number, or one beyond int range,
                // throws NumberFormatException and the whole result becomes none().
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return ItemResult.none();
        }
        return new ItemResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                values[6].trim());
    }
}
