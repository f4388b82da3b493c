/*
 * Runs the shared player-screen and screen tests on Audio104987, matching its PlaylistManager
 * broadcasts by prefix.
 */
package com.mivorio.dev547329.app554478;

/** Audio104987's jobs, from the app's start. */
public class Audio104987Test extends PlayerScreenTest<Audio104987> {

    public Audio104987Test() {
        super(Audio104987.class, "com.mivorio.dev547329.app554478.Audio104987.PlaylistManager.broadcast.");
    }
}
