/*
 * Declares the callback a status lookup reports to: a parsed reading on success, or the stream's
 * uri with a negative error code on failure.
 */
package com.mivorio.dev547329.app554478;

/**
 * Holds the listener for the outcome of a live stream's status lookup.
 */
public final class ItemSearch {

    public interface ItemListener {
        /** The stream's status was read. */
        void onTrackSelected(ItemResult result);

        /**
         * The lookup of the stream at uri failed: code -1 when the page could not be read, -3 when it
         * could not be parsed.
         */
        void onError(String uri, int code);
    }
}
