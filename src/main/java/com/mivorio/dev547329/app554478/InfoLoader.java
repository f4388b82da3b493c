/*
 * Base type for the background detail fetches, an AsyncTask with no progress values, plus the
 * Callback through which the status fetch reports its page and parsed result.
 */
package com.mivorio.dev547329.app554478;

import android.os.AsyncTask;

/**
 * A background fetch of a track's details for the track info dialog. The screen keeps the running
 * one so that it can cancel it when the progress dialog is dismissed or the screen goes away.
 */
public abstract class InfoLoader<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Receives a live stream's status: the page as read (null when it could not be read) and what
     * was parsed from it (ItemResult.none() when nothing was).
     */
    public interface Callback {
        void onResult(String html, ItemResult result);
    }
}
