/*
 * Runs PlayerScreenTest's shared checks against Audio104971, with its manager's broadcast prefix.
 */
package com.mivorio.dev547329.app554478;

/** Audio104971's jobs, from the app's start. */
public class Audio104971Test extends PlayerScreenTest<Audio104971> {

    public Audio104971Test() {
        super(Audio104971.class, "com.mivorio.dev547329.app554478.Audio104971.PlaylistManager.broadcast.");
    }
}
