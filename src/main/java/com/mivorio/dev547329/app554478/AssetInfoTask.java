/*
 * Background loader that reads one asset track's tags with MediaMetadataRetriever and passes them
 * to a TrackInfoListener. doInBackground uses only the first descriptor. Its finally block always
 * releases the retriever and closes the descriptor. Any runtime failure becomes a null result,
 * which onPostExecute forwards to the listener like a normal one.
 */
package com.mivorio.dev547329.app554478;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset track. The task closes the descriptor it is
 * given.
 */
public class AssetInfoTask extends InfoLoader<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit reading to this track's bytes within the
            // descriptor returned by openFd.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
            try {
                file.close();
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
