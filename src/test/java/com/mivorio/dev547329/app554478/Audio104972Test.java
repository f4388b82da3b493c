/*
 * Runs ScreenTest's shared checks against Audio104972 under its manager's broadcast prefix;
 * reopenBroadcasts narrows the expected reopen to the single PLAYLIST_LOADED action.
 */
package com.mivorio.dev547329.app554478;

import java.util.List;

/** Audio104972's jobs, from the app's start. */
public class Audio104972Test extends ScreenTest<Audio104972> {

    public Audio104972Test() {
        super(Audio104972.class, "com.mivorio.dev547329.app554478.Audio104972.PlaylistManager.broadcast.");
    }

    /** The screen does not write the loaded list back. */
    @Override
    List<String> reopenBroadcasts() {
        return List.of("PLAYLIST_LOADED");
    }
}
