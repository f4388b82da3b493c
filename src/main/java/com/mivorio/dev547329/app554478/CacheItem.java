/*
 * A plain mutable record of one cached item, blank by default: empty path, no progress, not
 * downloaded, state NONE.
 */
package com.mivorio.dev547329.app554478;

/**
 * One entry of the audio cache: where the item's file is kept, whether it has been downloaded,
 * its playback position in milliseconds and its state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    String path = "";
    int progress;
    public boolean isDownloaded;
    public CacheState state = CacheState.NONE;

    // The value for a name the cache does not hold
    public static CacheItem empty() {
        // A new object each time, so changes to it reach no stored entry.
        return new CacheItem();
    }
}
