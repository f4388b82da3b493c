/*
 * Each check returns a constant, so callers' branches on caching, auto-caching and auto-deletion
 * always go the same way.
 */
package com.mivorio.dev547329.app554478;

/**
 * The audio cache's settings. No screen offers a way to change them, so they keep their
 * defaults: caching is on, cached files are kept, and nothing is deleted or fetched on its own.
 */
final class CachePrefs {

    private CachePrefs() {
    }

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isAutoCacheEnabled() {
        return true;
    }

    static boolean isAutoDeleteEnabled() {
        return false;
    }
}
