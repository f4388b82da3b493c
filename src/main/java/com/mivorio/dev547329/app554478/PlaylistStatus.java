/*
 * Lists the states of loading, expanding and saving a playlist, with UNKNOWN before any is known.
 */
package com.mivorio.dev547329.app554478;

/**
 * Where a screen's playlist manager is with its list. The name is kept in SharedPreferences and
 * sent in broadcasts, so a stored or received name is turned back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Renaming or removing a constant makes valueOf fail on names already stored.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
