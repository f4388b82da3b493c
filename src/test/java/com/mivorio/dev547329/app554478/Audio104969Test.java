/*
 * Runs PlayerScreenTest's shared checks against Audio104969, with its manager's broadcast prefix.
 */
package com.mivorio.dev547329.app554478;

/** The reference screen's jobs, from the app's start. */
public class Audio104969Test extends PlayerScreenTest<Audio104969> {

    public Audio104969Test() {
        super(Audio104969.class, "com.mivorio.dev547329.app554478.Audio104969.PlaylistManager.broadcast.");
    }
}
