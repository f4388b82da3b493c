/*
 * Runs the shared player-screen and screen tests on Audio104989, matching its PlaylistManager
 * broadcasts by prefix.
 */
package com.mivorio.dev547329.app554478;

/** Audio104989's jobs, from the app's start. */
public class Audio104989Test extends PlayerScreenTest<Audio104989> {

    public Audio104989Test() {
        super(Audio104989.class, "com.mivorio.dev547329.app554478.Audio104989.PlaylistManager.broadcast.");
    }
}
