/*
 * Runs ScreenTest's shared checks against Audio104974 under its manager's broadcast prefix.
 * Because the screen has no player, it uses ScreenTest, and reopenBroadcasts expects only
 * PLAYLIST_LOADED.
 */
package com.mivorio.dev547329.app554478;

import java.util.List;

/** Audio104974's jobs, from the app's start: its playlist and track info (it has no player). */
public class Audio104974Test extends ScreenTest<Audio104974> {

    public Audio104974Test() {
        super(Audio104974.class, "com.mivorio.dev547329.app554478.Audio104974.PlaylistManager.broadcast.");
    }

    /** The screen does not save the list it has loaded: a reopen is one LOAD. */
    @Override
    List<String> reopenBroadcasts() {
        return List.of("PLAYLIST_LOADED");
    }
}
