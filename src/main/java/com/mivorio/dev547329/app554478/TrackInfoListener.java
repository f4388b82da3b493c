/*
 * RemoteCacheTask's onPostExecute calls this with the tags of the first URL it was given.
 */
package com.mivorio.dev547329.app554478;

/**
 * Receives a file's tags on the main thread; info is null when they could not be read.
 */
public interface TrackInfoListener {
    void onMetadataLoaded(TrackInfo info);
}
