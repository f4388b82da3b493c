/*
 * Runs PlayerScreenTest's shared checks against Audio104976, with its manager's broadcast prefix.
 */
package com.mivorio.dev547329.app554478;

/** Audio104976's jobs, from the app's start. */
public class Audio104976Test extends PlayerScreenTest<Audio104976> {

    public Audio104976Test() {
        super(Audio104976.class, "com.mivorio.dev547329.app554478.Audio104976.PlaylistManager.broadcast.");
    }
}
