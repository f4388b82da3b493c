/*
 * Lookups and setters for cached audio items, all keyed by the item's name. Each item has a state,
 * a download flag, a progress value and a local file path. A single CacheStatusListener can be
 * attached to receive state changes.
 */
package com.mivorio.dev547329.app554478;

/**
 * The audio cache's items, keyed by the name (URI) of each item: implemented by the cache map
 * itself and by AudioCacheService, which passes every call on to its current map.
 */
public interface AudioCache {

    /**
     * Receives an item's name together with its new CacheState. It is installed through
     * setListener.
     */
    interface CacheStatusListener {
        void onStatusChanged(String name, CacheItem.CacheState state);
    }

    CacheItem getItem(String name);

    // The folder that downloaded files are kept in
    String getCachePath();

    boolean hasItem(String name);

    // True when the item has been downloaded
    boolean isCached(String name);

    CacheItem.CacheState getStatus(String name);

    String getPath(String name);

    String getLocalName(String name);

    // A new, unique path in the cache folder for the item's file
    String generatePath(String name);

    /**
     * Sets progress and status in one call instead of separate setProgress and setStatus calls.
     */
    void setProgressStatus(String name, int progress, CacheItem.CacheState status);

    void setStatus(String name, CacheItem.CacheState status);

    void setPath(String name, String path);

    void setDownloaded(String name, boolean downloaded);

    void setProgress(String name, int progress);

    void setListener(CacheStatusListener listener);
}
