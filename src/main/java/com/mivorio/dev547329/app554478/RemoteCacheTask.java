/*
 * Reads a remote track's tags in two steps. doInBackground gets the tags of the first URL into a
 * TrackInfo, and onPostExecute hands that result, or null, to the listener given at construction.
 */
package com.mivorio.dev547329.app554478;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote track from its URL.
 */
public class RemoteCacheTask extends InfoLoader<String, TrackInfo> {

    private final TrackInfoListener listener;

    public RemoteCacheTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map adds no request headers to the fetch.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release runs after success and after failure alike, so the retriever is freed
                // either way.
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onMetadataLoaded(info);
    }
}
